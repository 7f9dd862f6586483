/*
 * Keeps the app's list of associated devices and their accessories in memory, and passes reads and
 * writes through to the database helper. refresh rebuilds the static associatedList from stored
 * records and reloads AccessoryDeviceManager.devices along the way. Screens and tasks then address
 * entries by list index. The remove methods delete a device's rows, event counters,
 * characteristics and notifications, and drop it from both in-memory lists; disconnect closes its
 * MQTT connections and its tunnel. getInstance must run first, since it sets the application
 * context that the other calls depend on.
 */
package com.quavofen.ndconnect;

import android.content.ContentValues;
import android.content.Context;

import com.quavofen.ndconnect.database.Accessory;
import com.quavofen.ndconnect.database.AssociateDbHelper;
import com.quavofen.ndconnect.database.DeviceRecord;
import com.quavofen.ndconnect.database.NotificationDbHelper;
import com.quavofen.ndconnect.mqttclient.MqttConnection;
import com.quavofen.ndconnect.mqttclient.MqttConnectionRegistry;
import com.quavofen.ndconnect.pixi.AccessoryEventManager;
import com.quavofen.ndconnect.provider.StorageClass;
import com.quavofen.ndconnect.util.LogTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttException;

public class DeviceManager {
	
/*attributes------------------------------------------------*/
	private static Context appContext;
	private static DeviceManager instance = null;
	private AssociateDbHelper storage;
	/**
	 * Rows in display order, with each type 1 host followed directly by its opted-in accessories.
	 * Callers address entries by position, so any insert or removal shifts later indices.
	 */
	public static List<AssociatedClass> associatedList = new LinkedList<AssociatedClass>();

/*operation-------------------------------------------------*/
	public static synchronized DeviceManager getInstance(Context context) {
		if (null == instance) {
			// The application context is stored instead of the caller's, so an Activity passed in
			// is not kept alive. It must be set before the constructor runs, because the
			// constructor reads it. Contexts passed on later calls are ignored.
			appContext = context.getApplicationContext();
			instance = new DeviceManager();
		}
		return instance;
	}
	
	private DeviceManager() {
		LogTrace.logTrace();
		storage = AssociateDbHelper.getInstance(appContext);
	}
	
	/* 
	 * refresh all device records 
	 */
	public synchronized void refresh() {
		LogTrace.logTrace();
		// Storage type 0 adds the record alone. Type 1 adds the record followed by its opted-in
		// accessories. Other types are skipped.
		// A plug already listed keeps what discovery found (its address and kind), so that a
		// reload does not leave it unreachable until its next packet.
		Map<String, StorageClass> discovered = new HashMap<String, StorageClass>();
		for (AssociatedClass known : associatedList) {
			discovered.put(known.device.uuid, known.device);
		}
		associatedList.clear();
		List<DeviceRecord> records = storage.getDevices();
		// Reloads AccessoryDeviceManager.devices from storage before any children are looked up
		// for the rebuilt list.
		loadDeviceList();
		for (DeviceRecord record : records) {
			if (record.storageType == 0) {
				AssociatedClass obj = new AssociatedClass();
				obj.role = record.role;
				obj.authToken = record.authToken;
				obj.device = new StorageClass();
				obj.device.storageType = record.storageType;
				obj.device.uuid = record.uuid;
				obj.device.name = record.name;
				obj.device.deviceType = record.deviceType;
				obj.device.capabilityFlag = record.capabilityFlag;
				associatedList.add(obj);
			} else if (record.storageType == 1) {
				AssociatedClass obj = new AssociatedClass();
				obj.role = record.role;
				obj.authToken = record.authToken;
				// The existing StorageClass object is reused and its stored fields are
				// overwritten, so anything else holding that object also sees the new name and
				// flags.
				obj.device = discovered.containsKey(record.uuid) ? discovered.get(record.uuid) : new StorageClass();
				obj.device.storageType = record.storageType;
				obj.device.uuid = record.uuid;
				obj.device.name = record.name;
				obj.device.deviceType = record.deviceType;
				obj.device.capabilityFlag = record.capabilityFlag;
				associatedList.add(obj);
				List<Accessory> children = AccessoryDeviceManager.getInstance(appContext).getDevicesByType(obj.device.uuid);
				for (Accessory child : children) {
					// Characteristics are attached to every child, including children that the
					// next line skips because they are not opted in.
					child.characteristics = storage.getCharacteristics(child.uuid);
					if (child.optIn == false) continue;
					AssociatedClass child_obj = new AssociatedClass();
					child_obj.role = record.role;
					child_obj.authToken = record.authToken;
					child_obj.device = new StorageClass();
					child_obj.device.uuid = child.uuid;
					child_obj.device.name = child.name;
					child_obj.device.storageType = child.storageType;
					child_obj.device.deviceType = child.deviceType;
					child_obj.device.capabilityFlag = child.capabilityFlag;
					associatedList.add(child_obj);
				}
			}
		}
	}
	
	/**
	 * Returns null once position reaches the list size; for example, position 3 of a 3-entry list
	 * gives null.
	 */
	public AssociatedClass getAssociatedAt(int position) {
		if (associatedList != null && position < associatedList.size()) {
			return associatedList.get(position);
		} else {
			return null;
		}
	}
	
	/*
	 * get top_level devices--------------------
	 */
	public List<AssociatedClass> getDevices() {
		LogTrace.logTrace();
		// Built straight from storage: host records only, with no accessories and no discovery
		// data, and associatedList is left untouched.
		List<AssociatedClass> deviceList = new ArrayList<AssociatedClass>();
		for (DeviceRecord deviceRecord : storage.getDevices()) {
			if (deviceRecord.storageType == 0 || deviceRecord.storageType == 1) {
				AssociatedClass obj = new AssociatedClass();
				obj.role = deviceRecord.role;
				obj.authToken = deviceRecord.authToken;
				obj.device = new StorageClass();
				obj.device.storageType = deviceRecord.storageType;
				obj.device.uuid = deviceRecord.uuid;
				obj.device.name = deviceRecord.name;
				obj.device.deviceType = deviceRecord.deviceType;
				obj.device.capabilityFlag = deviceRecord.capabilityFlag;
				deviceList.add(obj);
			}
		}
		return deviceList;
	}
	
	public List<Accessory> loadDeviceList() {
		AccessoryDeviceManager.devices = storage.getAccessories();
		for (Accessory device : AccessoryDeviceManager.devices) {
			device.characteristics = storage.getCharacteristics(device.uuid);
		}
		return AccessoryDeviceManager.devices;
	}
	
	public void updateDeviceCache(String deviceId, boolean by_add) {
		if (by_add) {
			// Appends the stored accessory even if that uuid is already cached; if storage has no
			// such row, nothing changes.
			Accessory simpleDevice = storage.getAccessory(deviceId);
			if (simpleDevice != null) {
				simpleDevice.characteristics = storage.getCharacteristics(deviceId);
				AccessoryDeviceManager.devices.add(simpleDevice);
			}
		} else {
			if (AccessoryDeviceManager.devices != null) {
				for (int i=0;i<AccessoryDeviceManager.devices.size();i++) {
					if (AccessoryDeviceManager.devices.get(i).uuid.equals(deviceId)) {
						AccessoryDeviceManager.devices.remove(i);
						// Only the first matching entry is removed, and the break stops the scan
						// right after the indices shift.
						break;
					}
				}
			}
		}
	}
	
	public int indexOfDevice(String deviceId) {
		for (int i=0; i<associatedList.size(); i++) {
			// Entries with a null uuid are skipped so that equals is never called on null. The
			// first match wins, and -1 means the uuid is absent.
			if (associatedList.get(i).device.uuid == null) continue;
			if (associatedList.get(i).device.uuid.equals(deviceId)) return i;
		}
		return -1;
	}
	
	public void clearStorage() {
		storage.addOrUpdateLocalDevice();
	}
	
	public void addOrUpdateNextDrive(ContentValues values) {
		storage.addOrUpdateNextDrive(values);
	}
	
	public void addOrUpdateAccessory(ContentValues values) {
		storage.addOrUpdateAccessory(values);
	}
	
	public void addOrUpdateCharacteristic(ContentValues values) {
		storage.addOrUpdateCharacteristic(values);
	}
	
	public void addOrUpdateAssociatedEvent(ContentValues values) {
		storage.addOrUpdateAssociatedEvent(values);
	}
	
	public String getStringValue(String hostId, String columnName_storage) {
		return storage.getDeviceString(hostId, columnName_storage);
	}
	
	public int getIntValue(String hostId, String columnName_storage) {
		return storage.getDeviceInt(hostId, columnName_storage);
	}
	
	public long getLongValue(String hostId, String columnName_storage) {
		return storage.getDeviceLong(hostId, columnName_storage);
	}
	
	public void removeDevice(String deviceId) {
		final AccessoryDeviceManager accessoryDeviceManager = AccessoryDeviceManager.getInstance(appContext);
		final AccessoryEventManager eventManager = AccessoryEventManager.getInstance(appContext);
		int position = indexOfDevice(deviceId);
		if (position == -1) return;
		if (associatedList.get(position).device.isAccessory()) { // remove child
			associatedList.remove(position);
			// Looked up in the accessory cache, which is a separate list from associatedList, so
			// the removal above does not shift this index.
			int child_position = accessoryDeviceManager.indexOfDevice(deviceId);
			storage.deleteAccessory(deviceId);
			storage.deleteCharacteristics(deviceId);
			storage.deleteAssociatedEventsByUuid(deviceId);
			AccessoryDeviceManager.devices.remove(child_position);
			eventManager.removeEventCounter(deviceId);
			accessoryDeviceManager.removeCharacteristics(deviceId);
			NotificationDbHelper.getInstance(appContext).deleteNotificationsByUuid(deviceId);
		} else { // remove host and its children
			storage.deleteDevice(deviceId);
			associatedList.remove(position);
			storage.deleteAssociatedEventsByDevice(deviceId);
			eventManager.removeVideoSyncInfo(deviceId);
			List<Accessory> children = accessoryDeviceManager.getDevicesByType(deviceId);
			for (Accessory child : children) {
				// Only children whose hostUuid equals this host are removed.
				if (!child.hostUuid.equals(deviceId)) continue;
				// Taken before this child leaves the cache, because the removal further down
				// shifts later positions.
				int child_position = accessoryDeviceManager.indexOfDevice(child.uuid);
				storage.deleteAccessory(child.uuid);
				storage.deleteCharacteristics(child.uuid);
				eventManager.removeEventCounter(child.uuid);
				accessoryDeviceManager.removeCharacteristics(child.uuid);
				AccessoryDeviceManager.devices.remove(child_position);
				NotificationDbHelper.getInstance(appContext).deleteNotificationsByUuid(child.uuid);
				// Looked up again in associatedList, because the host and earlier children have
				// already been removed from it. Children that were not opted in were never listed
				// there and give -1.
				child_position = indexOfDevice(child.uuid);
				if (child_position == -1) continue;
				associatedList.remove(child_position);
			}
		}
	}
	
	/**
	 * Removes an accessory from storage and from the accessory cache only; associatedList is not
	 * touched. A uuid missing from the cache returns before anything is deleted.
	 */
	public void removeSimpleDevice(String deviceId) {
		final AccessoryDeviceManager accessoryDeviceManager = AccessoryDeviceManager.getInstance(appContext);
		int position = accessoryDeviceManager.indexOfDevice(deviceId);
		if (position == -1) return;
		storage.deleteAccessory(deviceId);
		storage.deleteCharacteristics(deviceId);
		storage.deleteAssociatedEventsByUuid(deviceId);
		AccessoryDeviceManager.devices.remove(position);		
		NotificationDbHelper.getInstance(appContext).deleteNotificationsByUuid(deviceId);
	}
	
	/**
	 * Closes what still links the app to the device: its MQTT connections (account = the device
	 * uuid) and its relay tunnel to the broker port.
	 */
	public void disconnect(String deviceId) {
		for (MqttConnection connection : MqttConnectionRegistry.getInstance(appContext).getConnections().values()) {
			// Only connections for this uuid that are still active are closed. A failing
			// disconnect is logged, and the loop goes on to the remaining connections.
			if (deviceId.equals(connection.getAccount()) && connection.isActive()) {
				try {
					connection.getClient().disconnect();
				} catch (MqttException e) {
					e.printStackTrace();
				}
			}
		}
		RemoteTunnel tunnel = RemoteConnectionManager.getInstance(appContext).getTunnel(deviceId, 8883);
		if (tunnel != null) {
			tunnel.hangup();
		}
	}

	public void close() {
		storage.close();
	}
	
	public int indexOfFirstPlug() {
		for (int i=0; i<associatedList.size(); i++) {
			// Returns the index of the first entry with storage type 0, or -1 if the list has
			// none.
			if (associatedList.get(i).device.storageType == 0) return i;
		}
		return -1;
	}

}
