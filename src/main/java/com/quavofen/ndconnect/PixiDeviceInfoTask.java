/*
 * Fetches device information for one device UID in the background and applies it on the UI thread.
 * The background step finds the device's index in the activity's device table, uses that index in
 * the shared associated list to query the device at its IP and port, and records the IP. The UI
 * step stores the reported software version as the firmware version, posts message 4 so brokers
 * are reconnected, and then removes the device's IP from the activity's pending set.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.ndconnect.command.InfoCommands;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.DeviceInfo;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class PixiDeviceInfoTask extends AsyncTask<String, Void, DeviceInfo> {

	final ChoosePixiActivity activity;

	/**
	 * Set in fetchDeviceInfo and read again in applyResult to find the device again, since the
	 * table can change between the two steps.
	 */
	private String deviceUid;

	/**
	 * Device ip seen in doInBackground, used when the device has left the table by completion.
	 */
	private String deviceIp;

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
			// An empty params array throws ArrayIndexOutOfBoundsException, which no catch clause
			// below handles.
			deviceUid = params[0];
			// The table index is used directly in DeviceManager.associatedList, so both must list
			// devices in the same order.
			int index = activity.deviceTable.indexOfDevice(deviceUid);
			if (index != -1) {
				deviceIp = DeviceManager.associatedList.get(index).device.ip;
				InfoCommands info = new InfoCommands();
				result = info.getDeviceInfo(activity.networkClient, 
						DeviceManager.associatedList.get(index).device.uuid, 
						DeviceManager.associatedList.get(index).device.ip,
						String.valueOf(DeviceManager.associatedList.get(index).device.port));
			}else{
				NdLog.logDebug("ChoosePixiActivity", "????");
			}
		} catch (IOException e) {
			NdLog.logDebug("ChoosePixiActivity", "IOException:" + e.getMessage());
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			NdLog.logDebug("ChoosePixiActivity", "XmlPullParserException:" + e.getMessage());
			e.printStackTrace();
		} catch (UnauthorizedException e) {
			NdLog.logDebug("ChoosePixiActivity", "UnauthorizedException:" + e.getMessage());
			e.printStackTrace();
		}

		return result;
	}

	protected void applyResult(DeviceInfo result) {
		int index = activity.deviceTable.indexOfDevice(deviceUid);
		if(index != -1){
			// Only a non-null software version replaces the firmware version.
			if ((result != null) && (result.software != null)) {
				// connectBrokers reads it to decide whether the broker can be used
				DeviceManager.associatedList.get(index).firmwareVersion = result.software;
				activity.uiHandler.sendEmptyMessage(4);
			}
		}
		// If the device has left the table, the IP seen in the background step is used so its
		// pending entry is still removed; if neither IP is known, nothing is removed.
		String ip = (index != -1) ? DeviceManager.associatedList.get(index).device.ip : deviceIp;
		if (ip != null) {
			activity.pendingBrokerUuids.remove(ip);
		}
		super.onPostExecute(result);
	}

}
