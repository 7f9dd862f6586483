/*
 * On the IntentService worker thread, builds a GattServiceInfo from the intent's extras and
 * message JSON, and posts it in a DeviceDataEvent on the default EventBus.
 */
package com.quavofen.ndconnect.mqttclient;

import android.app.IntentService;
import android.content.Intent;

import de.greenrobot.event.EventBus;
import com.quavofen.ndconnect.model.GattServiceInfo;

import org.json.JSONException;

public class ServicesEventHandler extends IntentService
{
	public ServicesEventHandler() { super("ServicesEventHandler"); }

	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			// Extras are read with these exact key spellings, "cliendHandle" and "cliendId"
			// included.
			final String clientHandle = intent.getStringExtra("cliendHandle");
			final String clientId = intent.getStringExtra("cliendId");
			String deviceUID = intent.getStringExtra("deviceUID");
			String gatewayUID = intent.getStringExtra("gatewayUID");
			String messageJson = intent.getStringExtra("message");
			try
			{
				// If GattServiceInfo throws JSONException, it is printed and no event is posted.
				GattServiceInfo gattInfo = new GattServiceInfo(clientHandle, clientId, gatewayUID, deviceUID, messageJson.toString());
				DeviceDataEvent event = new DeviceDataEvent(clientHandle, gattInfo);
				EventBus.getDefault().post(event);
			}
			catch (JSONException e) { e.printStackTrace(); }
		}
	}
}
