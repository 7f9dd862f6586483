/*
 * Sends a new update interval to the device in the background through
 * AccessoryEventCommands.setUpdateInterval and reports the outcome in a dialog. The constructor
 * builds the cancelable uploading dialog, which onPreExecute shows and handleUploadResult
 * dismisses. The device id comes from activity.extraValue, which LoadIntervalTask sets from the
 * storage UUID.
 */
package com.quavofen.ndconnect;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.quavofen.ndconnect.command.AccessoryEventCommands;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;

class UploadIntervalTask extends AsyncTask<Integer, Void, Boolean> {
    final SettingsTHUIActivity activity;

    private final ProgressDialog dialog;

    @Override
    protected Boolean doInBackground(Integer... params) {
	return uploadInterval(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
	handleUploadResult(result);
    }

    @Override
    protected void onPreExecute() {
	dialog.show();
	super.onPreExecute();
    }

    public UploadIntervalTask(SettingsTHUIActivity activity, Context context) {
	super();
	this.activity = activity;
	dialog = new ProgressDialog(context, 0);
	dialog.setMessage(context.getText(R.string.uploading));
	dialog.setCanceledOnTouchOutside(false);
	dialog.setCancelable(true);
	dialog.setOnCancelListener(new UploadIntervalCancelListener(this));
    }

    protected Boolean uploadInterval(Integer[] params) {
	// The first parameter is unboxed to int and passed unchanged to setUpdateInterval as the new
	// interval.
	int selected = params[0];

	Boolean result = false;
	try {
	    AccessoryEventCommands commands = new AccessoryEventCommands();
	    result = commands.setUpdateInterval(activity.preferenceStore, activity.extraValue, activity.ipAddress, activity.port, selected);
	} catch (com.google.gson.JsonSyntaxException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	} catch (UnauthorizedException e) {
	    e.printStackTrace();
	}

	return result;
    }

    protected void handleUploadResult(Boolean result) {
	dialog.dismiss();
	// Only a true result gets the success dialog, whose confirm step finishes the activity; the
	// failure dialog has no confirm listener.
	if(result) {
	    DialogUtils.showDialog(activity, "", "Successfully updated.", new UploadSuccessListener(this));
	} else {
	    DialogUtils.showDialog(activity, activity.context.getString(R.string.oops), "Failed to update interval value.", null);
	}
    }
}
