/*
 * Reports the skip button to the dialog's target fragment as RESULT_OK, using the request code the
 * fragment was targeted with.
 */
package com.quavofen.ndconnect;

import android.app.Activity;
import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener
{   final ConfirmDialogFragment fragment;

    PositiveClickListener(ConfirmDialogFragment father)
    {
        fragment = father;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {   fragment.getTargetFragment().onActivityResult(fragment.getTargetRequestCode(),
                             Activity.RESULT_OK, null);
    }
}
