/*
 * Handles OK in the unlock code dialog. An empty code makes the target fragment show an error.
 * Otherwise the code, the selected positions and the open flag are delivered to the target
 * fragment's onActivityResult with RESULT_OK.
 */
package com.quavofen.ndconnect;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.quavofen.ndconnect.activity.StorageBrowserFragment;

import java.util.ArrayList;

class UnlockCodeConfirmListener implements DialogInterface.OnClickListener {
	
/*attributes------------------------------------------------*/
	final UnlockCodeDialogFragment fragment;
	private final EditText input;
	private final ArrayList positions;
	private final boolean open;

/*operation-------------------------------------------------*/
	UnlockCodeConfirmListener(UnlockCodeDialogFragment f, EditText i, ArrayList p, boolean o) {
		fragment = f;
		input = i;
		positions = p;
		open = o;
	}

	public void onClick(DialogInterface dialog, int which) {
		// The AlertDialog still closes in this case, so the user has to reopen it to try again.
		if (input.getText().toString().length() == 0) {
			((StorageBrowserFragment)fragment.getTargetFragment()).showSimpleDialog("", fragment.getString(R.string.unlock_code_empty));
		} else {
			Intent intent = new Intent();
			intent.putIntegerArrayListExtra("positions", positions);
			intent.putExtra("password", input.getText().toString());
			intent.putExtra("open", open);
			// The result is delivered by a direct call under the target request code, rather than
			// through an activity result.
			fragment.getTargetFragment().onActivityResult(fragment.getTargetRequestCode(), Activity.RESULT_OK, intent);
		}
	}

}
