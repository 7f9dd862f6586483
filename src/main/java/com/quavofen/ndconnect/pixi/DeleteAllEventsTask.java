/*
 * Calls the fragment's countEvents off the main thread behind a progress dialog that cannot be
 * dismissed. Afterwards it dismisses the dialog and moves the fragment back to today when the
 * returned number is above zero. A TaskCancelListener on the dialog cancels this task if the
 * dialog is cancelled.
 */
package com.quavofen.ndconnect.pixi;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.quavofen.ndconnect.R;

class DeleteAllEventsTask extends AsyncTask<Void, Void, Integer>{
    final ThermoEventsFragment fragment;
    private final ProgressDialog progressDialog;

    public DeleteAllEventsTask(ThermoEventsFragment thermoEventsFragment){
        super();
        fragment = thermoEventsFragment;

        progressDialog = new ProgressDialog(fragment.activity, 0);
        // Touches outside the dialog and the back key cannot close it, so it stays up until
        // onCountLoaded dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        DialogInterface.OnCancelListener l = new TaskCancelListener(this);
        progressDialog.setOnCancelListener(l);
    }

    @Override
    protected void onPreExecute() {
        // Skips showing the dialog again if it is already on screen.
        if (!progressDialog.isShowing()) {
            progressDialog.setTitle("");
            progressDialog.setMessage(fragment.getStringOrNull(R.string.delete_all_record));
            progressDialog.show();
        }
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return countEvents(params);
    }

    protected Integer countEvents(Void... params) {
        return fragment.countEvents();
    }

    @Override
    protected void onPostExecute(Integer result) {
        onCountLoaded(result);
    }

    /**
     * Runs on the main thread after the background step, so it may touch the dialog and the
     * fragment's views. With a count of 0 the view is left as it is.
     */
    protected void onCountLoaded(Integer num){
        progressDialog.dismiss();
        if (num > 0) {
            fragment.resetToToday();
        }
    }
}
