/*
 * Runs a scan-result request off the main thread and applies the result to SettingsWiFiActivity on
 * the main thread. The request uses the activity's preference store, storage uuid, address and
 * port. Any IO, XML or authorization failure is printed and becomes a null result, so the UI step
 * always runs and treats failure as an empty list.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.ndconnect.command.WifiStaCommands;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.StaModeGetScanResultXmlParser.StaModeScanResult;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetches scan results and rebuilds the activity's result list.
 */
class WifiScanResultsTask extends AsyncTask<Void, Void, List<StaModeScanResult>> {
    final SettingsWiFiActivity activity;

    @Override
    protected List<StaModeScanResult> doInBackground(Void... params) {
        // Runs on a worker thread, so the activity fields read by fetchScanResults must already be
        // set when the task is executed.
        return fetchScanResults(params);
    }

    @Override
    protected void onPostExecute(List<StaModeScanResult> result) {
        // Runs on the main thread, where touching the activity's list and views is allowed.
        handleScanResults(result);
        super.onPostExecute(result);
    }

    protected List<StaModeScanResult> fetchScanResults(Void[] params) {
        // Stays null when any of the three exceptions is caught, which handleScanResults shows as
        // no results.
        List<StaModeScanResult> result = null;

        try {
            WifiStaCommands commands = new WifiStaCommands();
            result = commands.getScanResults(activity.preferenceStore, activity.storage.uuid, activity.ipAddress, activity.port);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (UnauthorizedException e) {
            e.printStackTrace();
        }

        return result;
    }

	protected void handleScanResults(List<StaModeScanResult> result) {
    	// The list is cleared first, so a failed fetch shows an empty list rather than stale
    	// entries.
    	activity.scanResults.clear();
    	if(result != null) {
    		activity.scanResults.addAll(result);
    	}
    	if(activity.scanning) {
        	// A trailing null entry is added while scanning, so readers of scanResults must accept
        	// a null element.
        	activity.scanResults.add(null);
    	}
        // The list is redrawn after the trailing entry is added, so that entry is shown too.
        activity.updateList();

		// Runs after every fetch unless paused.
		if(!activity.paused) {
    		activity.updateHideSsid();
		}
    }

    WifiScanResultsTask(SettingsWiFiActivity activity) {
	this.activity = activity;
    }
}
