/*
 * Handles each discovered service. For a plug already in the device table, it updates the
 * activity's record and indexes it by UUID. It reconnects brokers when the device is a hub and
 * starts a device-info fetch when the device has no display name yet.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.provider.StorageClass;

class PixiStorageCallback implements ServiceDiscoveryListener {

	final ChoosePixiActivity activity;

	PixiStorageCallback(ChoosePixiActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceFound(StorageClass device) {
		int index = activity.deviceTable.indexOfDevice(device.uuid);
		if (index != -1) {
			if (device.isPlug()) {
				activity.updateDeviceInfo(device);
				activity.associatedByUuid.put(device.uuid,
						DeviceManager.associatedList.get(index));

				String name = DeviceManager.associatedList.get(index).displayName;
				String uid = DeviceManager.associatedList.get(index).device.uuid;
				if (DeviceManager.associatedList.get(index).device.isHub()) {
					activity.connectBrokers();
				}
				// The pending set, keyed by IP, stops a second fetch for the same device while one
				// is running; PixiDeviceInfoTask removes the IP when it completes.
				if((name == null)
						&& !activity.pendingBrokerUuids
						.contains(DeviceManager.associatedList.get(index).device.ip)
						&& !activity.pendingBrokerUuids
						.contains(DeviceManager.associatedList.get(index).device.ip)) {
					activity.pendingBrokerUuids
							.add(DeviceManager.associatedList.get(index).device.ip);
					PixiDeviceInfoTask task = new PixiDeviceInfoTask(
							activity);
					task.execute(uid);
				}
			}
		}
	}
}
