/*
 * Cancel button handler for DeleteConfirmDialog; its onClick is empty, so pressing Cancel just
 * lets the dialog close and reports nothing back.
 */
package com.quavofen.ndconnect;

import android.content.DialogInterface;

class DeleteCancelListener
  implements DialogInterface.OnClickListener
{
  final DeleteConfirmDialog dialog;
  
  DeleteCancelListener(DeleteConfirmDialog paramDeleteConfirmDialog)
  {
    this.dialog = paramDeleteConfirmDialog;
  }
  
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt) {}
}
