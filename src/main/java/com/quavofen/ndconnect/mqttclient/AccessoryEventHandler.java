/*
 * On the IntentService worker thread, parses the message extra into AccessoryDeviceManager, then
 * posts a DeviceAddedEvent with that gateway's accessories on the default EventBus.
 */
package com.quavofen.ndconnect.mqttclient;

import android.app.IntentService;
import android.content.Intent;

import de.greenrobot.event.EventBus;
import com.quavofen.ndconnect.AccessoryDeviceManager;

import org.json.JSONException;

public class AccessoryEventHandler extends IntentService
{
	public AccessoryEventHandler() { super("AccessoryEventHandler"); }

	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			// Senders must use these exact key strings, "cliendHandle" and "cliendId" included.
			final String clientHandle = intent.getStringExtra("cliendHandle");
			String clientId = intent.getStringExtra("cliendId");
			String gatewayUID = intent.getStringExtra("gatewayUID");
			String messageJson = intent.getStringExtra("message");
			AccessoryDeviceManager manager = AccessoryDeviceManager.getInstance(this);
			try
			{
				// A JSONException from parsing is printed, and no event is posted.
				manager.parseAccessories(messageJson.toString());
				DeviceAddedEvent event = new DeviceAddedEvent(clientHandle, gatewayUID);
				event.accessories = manager.getAccessories(gatewayUID);
				EventBus.getDefault().post(event);
			}
			catch (JSONException e) { e.printStackTrace(); }
		}
	}
}
