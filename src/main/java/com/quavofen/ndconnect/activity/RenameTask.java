/*
 * Renames one entry on the device in the background behind a progress dialog. onPreExecute shows
 * the dialog. renameInBackground passes the first two arguments as Strings to renameFile, together
 * with the fragment's device fields and start directory. onRenameResult dismisses the dialog, then
 * reloads on success, reports access denied, or shows a rename error dialog.
 */
package com.quavofen.ndconnect.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.command.FileCommands;
import com.quavofen.ndconnect.util.ProgressDialogs;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class RenameTask extends AsyncTask<Object, Integer, Boolean> {
    /**
     * Set only on UnauthorizedException, to tell a refused request apart from other failures,
     * which all end as false.
     */
    private boolean accessDenied;
    final NextDriveFragment fragment;
    private ProgressDialog progressDialog;

    RenameTask(NextDriveFragment nextDriveFragment) {
        this.fragment = nextDriveFragment;
    }

    @Override // android.os.AsyncTask
    protected void onPreExecute() {
        this.progressDialog = ProgressDialogs.createProgressDialog(this.fragment.context, "", this.fragment.getStringSafe(R.string.processing), false, null);
        this.progressDialog.show();
        super.onPreExecute();
    }

    protected Boolean renameInBackground(Object... objArr) {
        try {
            // Both arguments must be Strings; any other type throws ClassCastException, which none
            // of the catches handle.
            return Boolean.valueOf(new FileCommands().renameFile(this.fragment.storageHelper, this.fragment.rootFolderName, this.fragment.filterText, this.fragment.previousFilterText, (String) objArr[0], (String) objArr[1], this.fragment.startDirectory));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e2) {
            e2.printStackTrace();
            return false;
        } catch (UnauthorizedException e3) {
            this.accessDenied = true;
            e3.printStackTrace();
            return false;
        }
    }

    @Override // android.os.AsyncTask
    protected Boolean doInBackground(Object... objArr) {
        return renameInBackground(objArr);
    }

    @Override // android.os.AsyncTask
    protected void onPostExecute(Boolean result) {
        onRenameResult(result);
    }

    protected void onRenameResult(Boolean bool) {
        // The dialog is dismissed on every outcome, before the reload, denial callback or error
        // dialog.
        this.progressDialog.dismiss();
        if (bool) {
            this.fragment.reload();
        } else if (this.accessDenied) {
            this.fragment.listener2.onAccessDenied();
        } else {
            this.fragment.showSimpleDialog(this.fragment.getStringSafe(R.string.error_rename), this.fragment.getStringSafe(R.string.failed_to_rename));
        }
        super.onPostExecute(bool);
    }
}
