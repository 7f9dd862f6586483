/*
 * Handles a tap on the mask of one device row, either toggling an accessory's opt-in state or
 * pairing a new accessory. Known PixiG and PixiHt accessories go through subscribeThing behind a
 * DeviceWaitDialog whose timeout reports failure, except an opt-out with none of their
 * characteristics enabled. Other known accessories are updated directly in the database, the
 * device cache and memory, then announced through the activity's handler. Unknown addresses are
 * paired through the hub matched by pnsType, reached over local MQTT or a relay tunnel, and a
 * connection is started first when one is missing.
 */
package com.quavofen.ndconnect;

import android.content.ContentValues;
import android.os.Message;
import android.view.View;

import com.quavofen.ndconnect.database.Accessory;
import com.quavofen.ndconnect.mqttclient.MqttConnection;
import com.quavofen.ndconnect.util.ConnectivityUtil;
import com.quavofen.ndconnect.util.ToastHelper;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.eclipse.paho.client.mqttv3.MqttException;

class DeviceMaskClickListener implements View.OnClickListener {
	final public DeviceListActivity activity;
	/**
	 * Adapter position fixed when the listener was built; onClick reads the item at this position
	 * on each tap.
	 */
	public final int position;

	public DeviceMaskClickListener(DeviceListActivity activity, int position) {
		this.activity = activity;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		DeviceItem item = (DeviceItem)activity.adapter.getItem(position);
		// With no connection, every branch below is skipped and only the no-Wi-Fi toast is shown.
		if (!ConnectivityUtil.isConnected(activity.context)) {
			ToastHelper.showToast(activity.context, activity.getString(R.string.no_wifi));
			return;
		}
		// A match means the row is an existing accessory whose opt-in is toggled, and -1 means it
		// is a new one to pair through its hub.
		int index = activity.accessoryManager.indexOfDevice(item.address);
		if (index != -1) {			
			Accessory accessory = AccessoryDeviceManager.devices.get(index);
			// The requested new state, the inverse of the current one.
			boolean optIn = !accessory.optIn;
			if(AccessoryDeviceManager.devices.get(index).isPixiG()) {
				// Each flag tells whether that ff01 characteristic is enabled for this accessory,
				// which decides whether an opt-out needs a round trip to the device.
				boolean pns22 = activity.accessoryManager.isCharacteristicEnabled(accessory.uuid, "ff01", "22");
				boolean pns25 = activity.accessoryManager.isCharacteristicEnabled(accessory.uuid, "ff01", "25");
				// Opting in always goes through subscribeThing behind a 10-second wait dialog.
				if (optIn) {
					activity.deviceWaitDialog = new DeviceWaitDialog(activity);
					activity.deviceWaitDialog.show(item.address, 10000, activity.getString(R.string.accessory_option_in), activity.getString(R.string.activate_pns_failed));
					activity.subscribeThing(item.address, optIn, new String[] {"FF01|22", "FF01|25"});
				} else if (pns22 | pns25) {
					activity.deviceWaitDialog = new DeviceWaitDialog(activity);
					activity.deviceWaitDialog.show(item.address, 10000, activity.getString(R.string.accessory_option_out), activity.getString(R.string.inactivate_pns_failed));
					activity.subscribeThing(item.address, optIn, new String[] {"FF01|22", "FF01|25"});
				} else {
					// With nothing enabled there is nothing to unsubscribe, so the opt-out is
					// applied locally to the database row, the device cache and the in-memory
					// accessory, then announced with the uuid.
					ContentValues initialValues = new ContentValues();
					initialValues.put("uuid", accessory.uuid);
					initialValues.put("opt_in", false);
					activity.deviceManager.addOrUpdateAccessory(initialValues);
					activity.deviceManager.updateDeviceCache(accessory.uuid, false);
					accessory.optIn = false;
					// The message is what 1, arg1 12, with the accessory uuid as obj, the same
					// opt-out message the plain-accessory path sends.
					Message message = activity.handler.obtainMessage(1, 12, 0);
					message.obj = accessory.uuid;
					activity.handler.sendMessage(message);
				}
			} else if (AccessoryDeviceManager.devices.get(index).isPixiHt()){
				// PixiHt accessories use the three characteristics 25, 11 and 10, where PixiG uses
				// 22 and 25.
				boolean pns25 = activity.accessoryManager.isCharacteristicEnabled(accessory.uuid, "ff01", "25");
				boolean pns11 = activity.accessoryManager.isCharacteristicEnabled(accessory.uuid, "ff01", "11");
				boolean pns10 = activity.accessoryManager.isCharacteristicEnabled(accessory.uuid, "ff01", "10");
				if (optIn) {
					activity.deviceWaitDialog = new DeviceWaitDialog(activity);
					activity.deviceWaitDialog.show(item.address, 10000, activity.getString(R.string.accessory_option_in), activity.getString(R.string.activate_pns_failed));
					activity.subscribeThing(item.address, optIn, new String[] {"FF01|25", "FF01|10", "FF01|11"});
				} else if (pns25 | pns11 | pns10) {
					activity.deviceWaitDialog = new DeviceWaitDialog(activity);
					activity.deviceWaitDialog.show(item.address, 10000, activity.getString(R.string.accessory_option_out), activity.getString(R.string.inactivate_pns_failed));
					activity.subscribeThing(item.address, optIn, new String[] {"FF01|25", "FF01|10", "FF01|11"});
				} else {
					ContentValues initialValues = new ContentValues();
					initialValues.put("uuid", accessory.uuid);
					initialValues.put("opt_in", false);
					activity.deviceManager.addOrUpdateAccessory(initialValues);
					activity.deviceManager.updateDeviceCache(accessory.uuid, false);
					accessory.optIn = false;
					Message message = activity.handler.obtainMessage(1, 12, 0);
					message.obj = accessory.uuid;
					activity.handler.sendMessage(message);
				}
			} else {
				// Other accessories have no characteristics to subscribe, so both directions apply
				// the new state locally and at once.
				ContentValues initialValues = new ContentValues();
				initialValues.put("uuid", accessory.uuid);
				initialValues.put("opt_in", optIn);
				activity.deviceManager.addOrUpdateAccessory(initialValues);
				activity.deviceManager.updateDeviceCache(accessory.uuid, optIn);
				accessory.optIn = optIn;
				Message message;
				// Opting in sends arg1 11 with no obj, and opting out sends arg1 12 with the uuid.
				if (optIn) {
					message = activity.handler.obtainMessage(1, 11, 0);
					activity.handler.sendMessage(message);
				} else {
					message = activity.handler.obtainMessage(1, 12, 0);
					message.obj = accessory.uuid;
					activity.handler.sendMessage(message);
				}
			}
		} else {
			// item.pnsType is the key into DeviceManager.associatedList, and index is reused for
			// that list. With no match, the tap does nothing.
			index = activity.deviceManager.indexOfDevice(item.pnsType);
			if (index != -1) {
				AssociatedClass ac = DeviceManager.associatedList.get(index);
				// A hub reachable on the local network is tried before a remote tunnel.
				if (ac.device.isLocalReachable()) {
					MqttConnection mqc = activity.mqttClientManager.createConnection(ac.device.uuid, ac.device.ip, true);
					// Pairing starts only over an already connected session, behind a 30-second
					// wait. Otherwise this tap only starts connecting, and pairing is not started.
					if (mqc.isConnected()) {
						activity.deviceWaitDialog = new DeviceWaitDialog(activity);
						activity.deviceWaitDialog.show(item.address, 30000, activity.getString(R.string.accessory_option_in), activity.getString(R.string.pixi_pair_failed));
						activity.pairAccessory(mqc.getKey(), item.address);
					} else {
						try {
							// Connects with the app uuid and the hub's auth token. The connecting
							// toast appears only if connect() returns without throwing, and
							// exceptions are just printed.
							activity.mqttClientManager.connect(mqc, NextDriveApplication.appUuid, ac.authToken);
							ToastHelper.showToast(activity.context, activity.getString(R.string.connecting));
						} catch (KeyManagementException e) {
							e.printStackTrace();
						} catch (NoSuchAlgorithmException e) {
							e.printStackTrace();
						} catch (MqttException e) {
							e.printStackTrace();
						}
					}
				} else if (ac.device.isRemote()) {
					// Tunnels are looked up by device uuid and port 8883.
					RemoteTunnel rt = activity.remoteManager.getTunnel(ac.device.uuid, 8883);
					// A null tunnel means none exists yet for this hub and port.
					if (rt != null) {
						if (rt.isConnected()) {
							// The MQTT connection runs through the tunnel's local proxy host and
							// port rather than the hub's IP.
							MqttConnection mqc = activity.mqttClientManager.getTunnelConnection(ac.device.uuid, rt.getHost(), rt.getProxyPort(), true);
							if (mqc.isConnected()) {
								activity.deviceWaitDialog = new DeviceWaitDialog(activity);
								activity.deviceWaitDialog.show(item.address, 30000, activity.getString(R.string.accessory_option_in), activity.getString(R.string.pixi_pair_failed));
								activity.pairAccessory(mqc.getKey(), item.address);
							} else if (!mqc.isActive()) {
								try {
									activity.mqttClientManager.connect(mqc, NextDriveApplication.appUuid, ac.authToken);
									ToastHelper.showToast(activity.context, activity.getString(R.string.connecting));
								} catch (KeyManagementException e) {
									e.printStackTrace();
								} catch (NoSuchAlgorithmException e) {
									e.printStackTrace();
								} catch (MqttException e) {
									e.printStackTrace();
								}
							}
						} else {
							// The same rule applies to the tunnel, which is connected in relay
							// mode only when not already active.
							if (!rt.isActive()) {
								activity.remoteManager.connectTunnel(rt, ConnectionMode.Relay);
							}
						}
					} else {
						 // The missing tunnel is created from the hub's associatedList index and
						 // port 8883, then connected in relay mode.
						 rt = activity.remoteManager.getOrCreateTunnel(index, 8883);
						 activity.remoteManager.connectTunnel(rt, ConnectionMode.Relay);
						 ToastHelper.showToast(activity.context, activity.getString(R.string.connecting));
					}
				} else {
					// The hub is neither local nor remote, so it cannot be reached and only a
					// toast is shown.
					ToastHelper.showToast(activity.context, activity.getString(R.string.pixi_not_found_1));
				}
			}
		}
	}
}
