/*
 * Reports a confirmed deletion to the dialog's target fragment by calling that fragment's
 * onActivityResult directly. It passes the target request code, result code -1 (the value of
 * Activity.RESULT_OK) and an Intent holding the positions list, so a target fragment must have
 * been set on the dialog.
 */
package com.quavofen.ndconnect;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;

class DeleteOkListener
  implements DialogInterface.OnClickListener
{
  final DeleteConfirmDialog dialog;
  private final ArrayList positions;
  
  DeleteOkListener(DeleteConfirmDialog paramDeleteConfirmDialog, ArrayList paramArrayList)
  {
    this.dialog = paramDeleteConfirmDialog;
    this.positions = paramArrayList;
  }
  
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    Intent localIntent = new Intent();
    localIntent.putIntegerArrayListExtra("positions", this.positions);
    this.dialog.getTargetFragment().onActivityResult(this.dialog.getTargetRequestCode(), -1, localIntent);
  }
}
