/*
 * Reports the retry button to the dialog's target fragment with result code 1. That value equals
 * Activity.RESULT_FIRST_USER and is distinct from RESULT_OK and RESULT_CANCELED.
 */
package com.quavofen.ndconnect;

import android.content.DialogInterface;

class NeutralClickListener implements DialogInterface.OnClickListener
{   final ConfirmDialogFragment fragment;

    NeutralClickListener(ConfirmDialogFragment father)
    {
        fragment = father;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {   fragment.getTargetFragment().onActivityResult(fragment.getTargetRequestCode(),
                             1, null);
            
    } // onClick
} // NeutralClickListener
