/*
 * Reports the abort button of ConfirmDialogFragment to its target fragment as RESULT_CANCELED.
 * This is the same code the dialog's onCancel sends, so the target cannot tell abort from cancel.
 */
package com.quavofen.ndconnect;

import android.app.Activity;
import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener
{   final ConfirmDialogFragment fragment;

    NegativeClickListener(ConfirmDialogFragment father)
    {
        fragment = father;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {   fragment.getTargetFragment().onActivityResult(fragment.getTargetRequestCode(),
                             Activity.RESULT_CANCELED, null);
    } // onClick
} // NegativeClickListener
