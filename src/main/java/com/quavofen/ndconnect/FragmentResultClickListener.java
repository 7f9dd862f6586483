/*
 * Sends a dialog button press to the fragment's target fragment as an OK result, with the target
 * request code and no data intent.
 */
package com.quavofen.ndconnect;

import android.app.Activity;
import android.content.DialogInterface;

class FragmentResultClickListener implements DialogInterface.OnClickListener {

	final GrantUriDialogFragment fragment;

	FragmentResultClickListener(GrantUriDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment
				.getTargetFragment()
				.onActivityResult(fragment.getTargetRequestCode(),
						Activity.RESULT_OK, null);
	}

}
