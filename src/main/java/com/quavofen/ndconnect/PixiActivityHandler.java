/*
 * Dispatches numbered messages posted to the activity's handler: pairing success (31), pairing
 * timeout (32), pruning stale plug devices (1), reconnecting brokers (4) and starting a
 * device-info fetch for one device UID (2).
 */
package com.quavofen.ndconnect;

import android.os.Handler;
import android.os.Message;

import com.quavofen.ndconnect.provider.StorageClass;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

class PixiActivityHandler extends Handler {

	final ChoosePixiActivity activity;

	PixiActivityHandler(ChoosePixiActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 31:
			activity.pairingSession.finishPairing();
			activity.handlePairResult(true);
			break;
		// startPairing sends this after a delay, so it arrives only if finishPairing has not
		// removed it first; MQTT failures while cancelling are only logged, so the session still
		// finishes and reports failure.
		case 32:
			try {
				if (true) {
					activity.mqttManager.cancelPairing(
							activity.pairingSession.deviceId,
							activity.pairingSession.deviceAddress);
				}
			} catch (MqttPersistenceException e) {
				e.printStackTrace();
			} catch (MqttException e) {
				e.printStackTrace();
			}
			activity.pairingSession.finishPairing();
			activity.handlePairResult(false);
			break;
		case 1:
			// Walks backward so that removing index i does not shift entries still to be checked;
			// with 3 entries it checks 2, then 1, then 0, and refreshes the list after each
			// removal.
			for (int i = activity.storageDevices.size() - 1; i > -1; i--) {
				if (activity.storageDevices.get(i).isPlug() &&
						activity.storageDevices.get(i).isStale()) {
					activity.storageDevices.remove(i);
					activity.refreshList();
				}
			}
			break;
		case 4:
			activity.connectBrokers();
			break;
		case 2:
			// The fetch runs off the UI thread; when it succeeds it posts message 4.
			String brokerUuid = msg.getData().getString("param_device_uid");
			PixiDeviceInfoTask task = new PixiDeviceInfoTask(activity);
			task.execute(brokerUuid);
			break;
		}
	}

}
