/*
 * Builds an alert dialog with an animated guide image, a message, and OK and Cancel buttons,
 * taking the title and message from the argument keys "title" and "message". The animation is
 * created with the dialog in onCreateDialog and started in onStart, which the framework calls
 * afterwards.
 */
package com.quavofen.ndconnect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class GrantUriDialogFragment extends DialogFragment {

	AnimationDrawable animation;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		String title = null;
		String message = null;
		// Without arguments, the title and message stay null.
		if (args != null) {
			title = args.getString("title");
			message = args.getString("message");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_grant_uri, null);
		builder.setView(view);
		builder.setTitle(title);
		builder.setPositiveButton(R.string.ok, new FragmentResultClickListener(this));
		builder.setNegativeButton(R.string.cancel, new NoopDialogClickListener(this));

		ImageView img = ((ImageView) view.findViewById(R.id.img_guide));
		TextView tv = ((TextView) view.findViewById(R.id.message));

		img.setImageResource(R.drawable.choose_grant_uri);
		// The drawable set just above must be an AnimationDrawable, or this cast throws.
		animation = (AnimationDrawable) img.getDrawable();

		tv.setText(message);

		AlertDialog dialog = builder.create();
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		animation.start();
	}

}
