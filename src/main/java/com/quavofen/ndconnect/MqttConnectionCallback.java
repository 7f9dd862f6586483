/*
 * Tunnel listener for LauncherActivity. When a tunnel with the given key comes up, it looks the
 * tunnel up in the relay manager and creates an MQTT connection under the tunnel's remote id,
 * aimed at its host and proxy port. It then attaches the activity's event listener and connects
 * with the application uuid and the tunnel secret, unless the connection is already active.
 * Disconnect and error events are only logged, and connect failures are printed or logged without
 * a retry.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.mqttclient.MqttConnection;
import com.quavofen.ndconnect.util.NdLog;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.eclipse.paho.client.mqttv3.MqttException;

class MqttConnectionCallback implements TunnelListener
{
	final LauncherActivity activity;
	
	MqttConnectionCallback(LauncherActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onConnected(String key)
	{
		NdLog.logDebug("LauncherActivity", "onConnectionEstablished():" + key);
		// A key the relay manager does not know gives null, and the event is dropped.
		RemoteTunnel tunnel = activity.relayManager.getTunnelByKey(key);
		if (tunnel != null)
		{
			MqttConnection connection = activity.mqttManager.createConnection(
					tunnel.getRemoteId(),
					tunnel.getHost(),
					tunnel.getProxyPort());
			// The listener is attached before connect is attempted, whether or not the connection
			// is already active.
			connection.addListener(activity.eventListener);
			if (!connection.isActive())
			{
				try
				{
					activity.mqttManager.connect(
							connection,
							NextDriveApplication.appUuid,
							tunnel.getSecret());
				}
				catch (MqttException e)
				{
					e.printStackTrace();
				}
				catch (KeyManagementException e)
				{
					NdLog.logWarn("LauncherActivity", "KeyManagementException " + e);
					e.printStackTrace();
				}
				catch (NoSuchAlgorithmException e)
				{
					NdLog.logWarn("LauncherActivity", "NoSuchAlgorithmException " + e);
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onDisconnected(String key)
	{
		NdLog.logDebug("LauncherActivity", "onConnectionReleased():" + key);
	}

	@Override
	public void onError(String error)
	{
		NdLog.logDebug("LauncherActivity", "onConnectionFailed():" + error);
	}
}
