package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.ndconnect.command.InfoCommands;
import com.quavofen.ndconnect.util.AppLog;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.DeviceInfo;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetches DeviceInfo for one associated device in the background and applies its name on
 * completion.
 */
class PixiDeviceInfoTask extends AsyncTask<String, Void, DeviceInfo> {

	final ChoosePixiActivity activity;

	/**
	 * Kept from doInBackground so applyResult can look the device up again.
	 */
	private String deviceUid;

	PixiDeviceInfoTask(ChoosePixiActivity activity) {
		this.activity = activity;
	}

	@Override
	protected DeviceInfo doInBackground(String... params) {
		return fetchDeviceInfo(params);
	}

	@Override
	protected void onPostExecute(DeviceInfo result) {
		applyResult(result);
	}

	protected DeviceInfo fetchDeviceInfo(String... params) {
		DeviceInfo result = null;

		try {
			// params[0] is the device uid; applyResult repeats the index lookup instead of reusing
			// this one.
			deviceUid = params[0];
			int index = activity.deviceTable.indexOfDevice(deviceUid);
			if (index != -1) {
				InfoCommands info = new InfoCommands();
				result = info.getDeviceInfo(activity.localStore, 
						DeviceManager.associatedList.get(index).device.uid, 
						DeviceManager.associatedList.get(index).device.brokerUuid,
						String.valueOf(DeviceManager.associatedList.get(index).device.deviceType));
			}else{
				AppLog.logDebug("ChoosePixiActivity", "????");
			}
		} catch (IOException e) {
			AppLog.logDebug("ChoosePixiActivity", "IOException:" + e.getMessage());
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			AppLog.logDebug("ChoosePixiActivity", "XmlPullParserException:" + e.getMessage());
			e.printStackTrace();
		} catch (UnauthorizedException e) {
			AppLog.logDebug("ChoosePixiActivity", "UnauthorizedException:" + e.getMessage());
			e.printStackTrace();
		}

		return result;
	}

	protected void applyResult(DeviceInfo result) {
		int index = activity.deviceTable.indexOfDevice(deviceUid);
		if(index != -1){
			// Only a non-null name replaces the display name.
			if ((result != null) && (result.name != null)) {
				// update device's display name with user friendly string
				DeviceManager.associatedList.get(index).displayName = result.name;
				
			}
		}
		// Clears the pending mark so a later service event can fetch again.
		activity.pendingBrokerUuids.remove(DeviceManager.associatedList.get(index).device.brokerUuid);
		super.onPostExecute(result);
	}

}
