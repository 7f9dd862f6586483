/*
 * Loads the device's current update interval in the background and shows it in the activity's
 * minute and second pickers. The constructor builds a cancelable progress dialog, which
 * onPreExecute shows and handleIntervalResponse dismisses; cancelling it runs
 * LoadIntervalCancelListener. loadInterval copies the storage UUID into activity.extraValue before
 * calling AccessoryEventCommands.getUpdateInterval, and UploadIntervalTask later reads that field.
 * A null response zeroes and disables the controls and shows an error dialog.
 */
package com.quavofen.ndconnect;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.quavofen.ndconnect.command.AccessoryEventCommands;
import com.quavofen.ndconnect.jsonparser.UpdateIntervalJsonParser.UpdateIntervalResponse;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;

class LoadIntervalTask extends AsyncTask<Void, Void, UpdateIntervalResponse> {
    final SettingsTHUIActivity activity;

    private final ProgressDialog dialog;

    @Override
    protected UpdateIntervalResponse doInBackground(Void... params) {
	return loadInterval(params);
    }

    @Override
    protected void onPostExecute(UpdateIntervalResponse result) {
	handleIntervalResponse(result);
    }

    @Override
    protected void onPreExecute() {
	dialog.show();
	super.onPreExecute();	
    }

    public LoadIntervalTask(SettingsTHUIActivity activity, Context context) {
	super();
	this.activity = activity;
	dialog = new ProgressDialog(context, 0);
	dialog.setMessage(context.getText(R.string.loading));
	dialog.setCanceledOnTouchOutside(false);
	dialog.setCancelable(true);
	dialog.setOnCancelListener(new LoadIntervalCancelListener(this));
    }

    protected UpdateIntervalResponse loadInterval(Void[] params) {
    UpdateIntervalResponse response = null;
	// With no storage the request is skipped and null is returned, which leads to the zeroed,
	// disabled controls.
	if(activity.storage != null) {
	    try {
		activity.extraValue = activity.storage.uuid;

		AccessoryEventCommands commands = new AccessoryEventCommands();
		response = commands.getUpdateInterval(activity.preferenceStore, activity.extraValue, activity.ipAddress, activity.port);
	    } catch (com.google.gson.JsonSyntaxException e) {
		e.printStackTrace();
	    } catch (IOException e) {
		e.printStackTrace();
	    } catch (UnauthorizedException e) {
		e.printStackTrace();
	    }
	}

	return response;
    }

    protected void handleIntervalResponse(UpdateIntervalResponse response) {
	dialog.dismiss();
	if(response == null) {
	    activity.minutePicker.setValue(0);
	    activity.secondPicker.setValue(0);
		    
	    activity.updateView.setEnabled(false);
	    activity.minutePicker.setEnabled(false);
	    activity.secondPicker.setEnabled(false);
	    DialogUtils.showDialog(activity.context, activity.context.getString(R.string.oops), "Failed to get current setting.", null);
	} else {
	    int interval = response.update_interval;
			    
	    // update_interval is split into whole minutes and leftover whole seconds, and any
	    // remainder under 1000 is dropped; for example, 95500 gives 1 minute and 35 seconds.
	    int minutes = interval / 60000;
	    int seconds = (interval % 60000) / 1000;
	    activity.minutePicker.setValue(minutes);
	    activity.secondPicker.setValue(seconds);
	    activity.updateView.setEnabled(true);
	    activity.minutePicker.setEnabled(true);
	    activity.secondPicker.setEnabled(true);
	}
    }
}
