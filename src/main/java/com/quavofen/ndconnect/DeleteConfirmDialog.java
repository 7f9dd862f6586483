/*
 * Builds a two-button delete confirmation from the integer list stored under "positions" in the
 * fragment arguments, so the arguments must carry that list before the dialog is created. The
 * message format receives the list size: three positions give 3. OK hands the list to
 * DeleteOkListener.
 */
package com.quavofen.ndconnect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.ArrayList;

public class DeleteConfirmDialog
  extends DialogFragment
{
  @Override
  public Dialog onCreateDialog(Bundle paramBundle)
  {
    ArrayList<Integer> localPositions = getArguments().getIntegerArrayList("positions");
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(getActivity());
    localBuilder.setMessage(String.format(getString(R.string.dialog_delete_message), new Object[] { Integer.valueOf(localPositions.size()) })).setPositiveButton(R.string.ok, new DeleteOkListener(this, localPositions)).setNegativeButton(R.string.cancel, new DeleteCancelListener(this));
    return localBuilder.create();
  }
}
