package com.quavofen.ndconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A DialogFragment asking the user to skip, retry or abort.
 * "getArguments" will get the passing argument data ("title" and "message").
 * The choice is reported to the fragment returned by "getTargetFragment"
 * through onActivityResult.
 */
public class ConfirmDialogFragment extends DialogFragment
{
    /**
     * Missing arguments leave the title and message null. Skip reports RESULT_OK, Retry reports 1
     * and Abort reports RESULT_CANCELED.
     */
    @Override 
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        String title = null, message = null;
        if (args != null)
        {
            title = args.getString("title");
            message = args.getString("message");
        }
        AlertDialog.Builder alertBox = new AlertDialog.Builder(getActivity());
        alertBox.setTitle(title);
        alertBox.setMessage(message);
        alertBox.setPositiveButton(R.string.skip, new PositiveClickListener(this));
        alertBox.setNeutralButton(R.string.retry, new NeutralClickListener(this));
        alertBox.setNegativeButton(R.string.abort, new NegativeClickListener(this));
        Dialog dialog = alertBox.create();
        dialog.setCanceledOnTouchOutside(false);  // disable cancel by touch outside of the dialog, force user to make decision
        return dialog;
    }

    /**
     * Back-button cancel reports RESULT_CANCELED, the same code as Abort, so the target always
     * gets a result. A target fragment must have been set.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {    super.onCancel(dialog);
         getTargetFragment().onActivityResult(getTargetRequestCode(),
                                        Activity.RESULT_CANCELED, null);
         
    }
} // ConfirmDialogFragment
