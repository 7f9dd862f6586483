/*
 * Looks up the service name in the activity's device registry on a background thread, then asks
 * InfoCommands for the info of the matching DeviceManager.associatedList entry at its uuid, IP and
 * port. Back on the UI thread it stores the reported software version as that entry's
 * firmwareVersion. When that device is the one currently shown, it shows or hides the bottom
 * notification according to activity.matchesStatus. The service name is carried between the two
 * phases in a field, so each instance handles one execute.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.ndconnect.command.InfoCommands;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.DeviceInfo;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetches the info of a device and refreshes its status.
 */
class XmlServiceTask extends AsyncTask<String, Void, DeviceInfo>
{
	final LauncherActivity activity;
	private String serviceName;
	
	XmlServiceTask(LauncherActivity activity)
	{
		this.activity = activity;
	}

	@Override
	protected DeviceInfo doInBackground(String... strings)
	{
		DeviceInfo result = null;
		try
		{
			this.serviceName = strings[0];
			// An unknown service gives -1, and no request is made, so the result stays null.
			int index = this.activity.deviceRegistry.indexOfDevice(serviceName);
			if (index != -1)
			{
				InfoCommands infoCommands = new InfoCommands();
				result = infoCommands.getDeviceInfo(
						this.activity.settingsHelper,
						DeviceManager.associatedList.get(index).device.uuid,
						DeviceManager.associatedList.get(index).device.ip,
						String.valueOf(DeviceManager.associatedList.get(index).device.port));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (UnauthorizedException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(DeviceInfo deviceInfo)
	{
		// A failed request gives null, and a missing software field leaves nothing to store;
		// either way the list and the notification are left unchanged.
		if (deviceInfo != null && deviceInfo.software != null)
		{
			// The index is looked up again rather than carried over, so the entry's current
			// position is used; -1 means the service is no longer registered and nothing is
			// updated.
			int index = ((LauncherActivity) activity).deviceRegistry.indexOfDevice(this.serviceName);
			if (index != -1)
			{
				DeviceManager.associatedList.get(index).firmwareVersion = deviceInfo.software;
				// Only the currently shown device changes the bottom notification; for any other
				// device only the firmware version is stored.
				if (index == activity.currentIndex)
				{
					boolean foundStatus = activity.matchesStatus(DeviceManager.associatedList.get(index).device.model,
							DeviceManager.associatedList.get(index).firmwareVersion);
					if (foundStatus)
					{
						activity.showBottomNotification();
					}
					else
					{
						activity.hideBottomNotification();
					}
				}
			}
		}
		super.onPostExecute(deviceInfo);
	}

}
