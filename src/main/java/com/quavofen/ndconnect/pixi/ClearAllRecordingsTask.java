/*
 * Runs the fragment's orphan-event removal on a background thread behind a progress dialog, then
 * dismisses the dialog and resets the fragment's view to this week when the returned count is
 * above zero. The dialog is built and configured in the constructor. onPreExecute shows it, and
 * onPostExecute closes it.
 */
package com.quavofen.ndconnect.pixi;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.util.NdLog;

/** Removes all recordings and resets the view when any were removed */
class ClearAllRecordingsTask extends AsyncTask<Void, Void, Integer> {
    final EventListFragment fragment;
    private final ProgressDialog progressDialog;


    public ClearAllRecordingsTask(final EventListFragment fragment) {
        super();
        this.fragment = fragment;

        progressDialog = new ProgressDialog(fragment.activity, 0);
        progressDialog.setCanceledOnTouchOutside(false);
        // Neither outside touches nor back presses close the dialog, so it stays up until
        // onPostExecute dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(new ClearAllCancelListener(this));
    }

    @Override
    protected void onPreExecute() {
        // Guards against calling show on a dialog that is already on screen.
        if (!progressDialog.isShowing()) {
            progressDialog.setTitle("");
            progressDialog.setMessage(fragment.getStringIfAttached(R.string.delete_all_record));
            progressDialog.show();
        }
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(final Void... params) {
        return fragment.removeOrphanEvents();
    }

    @Override
    protected void onPostExecute (final Integer result) {
        progressDialog.dismiss();

        NdLog.logDebug(fragment.TAG, "ClearAllTask::onPostExecute(): result= "+result);
        // A count of 0 means nothing was removed, so the current view is left as it is.
        if (result > 0) {
            fragment.resetToThisWeek();
        }
    }
};
