/*
 * Keeps process-wide static lookup tables for accessories behind a host: the shared devices list,
 * the accessory specs parsed per host from a JSON report, and characteristic event entries per
 * uuid. parseAccessories fills accessoryMap and, through updateAccessoryState, copies each
 * accessory's connected flag onto the matching entry in devices. The query methods answer from
 * devices first and fall back to accessoryMap. Because all tables are static, every caller of
 * getInstance sees the same data, and devices must be assigned a non-null list before any method
 * that loops over it directly.
 */
package com.quavofen.ndconnect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quavofen.ndconnect.database.Accessory;
import com.quavofen.ndconnect.database.EventItem;
import com.quavofen.ndconnect.model.GattServiceInfo;
import com.quavofen.ndconnect.mqttclient.ServerEndpoint;
import com.quavofen.ndconnect.util.LogTrace;
import com.quavofen.ndconnect.util.NdLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

public class AccessoryDeviceManager {

	/**
	 * Set once from the first caller's context, as its application context, and used only to reach
	 * DeviceManager.
	 */
	private static Context appContext;
	private static AccessoryDeviceManager instance = null;

	/**
	 * Shared list read by most methods here; only indexOfDevice checks it for null and
	 * synchronizes on it.
	 */
	public static List<Accessory> devices;

	/**
	 * Maps a host uuid to the accessory specs from its last parseAccessories call;
	 * isAccessoryEnabled and hasAccessoryService treat a host with no key as enabled and as having
	 * every service.
	 */
	public static Map<String, ArrayList<AccessorySpec>> accessoryMap = new HashMap<>();
	/**
	 * Maps a uuid to event entries, with at most one entry per srvType and type pair when the list
	 * is filled through putCharacteristic.
	 */
	public static Map<String, List<EventItem>> characteristicMap = new HashMap<>();

	private final String tag = "AccessoryDevices";

	private AccessoryDeviceManager() {
		LogTrace.logTrace();
	}

	/**
	 * Later calls return the same instance and ignore their context.
	 */
	public static synchronized AccessoryDeviceManager getInstance(Context context) {
		if (AccessoryDeviceManager.instance == null) {
			AccessoryDeviceManager.appContext = context.getApplicationContext();
			AccessoryDeviceManager.instance = new AccessoryDeviceManager();
		}
		return instance;
	}

	/**
	 * Returns the position of the first device whose uuid equals the argument, or -1 when devices
	 * is null or nothing matches; entries with a null uuid are skipped instead of compared.
	 */
	public int indexOfDevice(String uuid) {
		int index = -1;

		if (devices != null) {
			synchronized (devices) {
				for (int i = 0; i < devices.size(); i++) {
					if (devices.get(i).uuid == null)
						continue;

					if (devices.get(i).uuid.equals(uuid)) {
						index = i;
						break;
					}
				}
			}
		}

		return index;
	}

	/**
	 * Collects the devices whose hostUuid equals the argument, in list order, and returns an empty
	 * list when none do.
	 */
	public List<Accessory> getDevicesByType(String uuid) {
		List<Accessory> list = new ArrayList<Accessory>();
		for (Accessory device : devices) {
			if (device.hostUuid.equals(uuid)) {
				list.add(device);
			}
		}

		return list;
	}

	public ArrayList<AccessorySpec> getAccessories(String hostUuid) {
		return accessoryMap.get(hostUuid);
	}

	/**
	 * Returns a copy of the host's specs minus any spec whose uuid appears in devices, or null
	 * when the host has no entry. Example: specs A, B and C with B listed in devices gives A and
	 * C, and the stored list keeps all three.
	 */
	public List<AccessorySpec> getUnconnectedAccessories(String hostUuid) {
		List<AccessorySpec> specs = accessoryMap.get(hostUuid);
		if (specs != null) {
			List<AccessorySpec> accessories = new ArrayList<AccessorySpec>(specs);
			for (Accessory device : devices) {
				for (AccessorySpec spec : accessories) {
					if (spec.uuid.equals(device.uuid)) {
						// The break ends the inner loop right after the removal, so the copy is
						// not iterated again once changed; only the first matching spec per device
						// is removed.
						accessories.remove(spec);
						break;
					}
				}
			}

			return accessories;
		} else {
			return null;
		}
	}

	/**
	 * Expects an object with an "accessories" array whose first entry is the host. Each later
	 * entry gives one AccessorySpec per service of type "3e" that has characteristics. The host's
	 * previous spec list in accessoryMap is replaced, not merged.
	 */
	public void parseAccessories(String content) throws JSONException {
		int state;
		boolean connected;
		String uuid;
		String hostUuid = "";
		String serialNo;
		String firmwareRevision;
		String manufacturer;
		String model;
		String softwareRevision;
		String hardwareRevision;
		String bluetoothAddress;
		String name;

		ArrayList<AccessorySpec> accessories = new ArrayList<AccessorySpec>(4);

		JSONObject jsonObject = new JSONObject(content);

		JSONArray ja = jsonObject.optJSONArray("accessories");
		for (int i = 0; i < ja.length(); i++) {
			jsonObject = ja.getJSONObject(i);
			uuid = jsonObject.optString("uuid");
			connected = jsonObject.optBoolean("connected");

			// The first accessory is the host itself
			if (i == 0) {
				hostUuid = uuid;
			} else {
				// The defaults are reset for each accessory so that values from an earlier
				// accessory never carry over; the revision, firmware and address fields are never
				// filled here and stay empty.
				state = 0;
				serialNo = "";
				firmwareRevision = "";
				manufacturer = "";
				model = "";
				softwareRevision = "";
				hardwareRevision = "";
				bluetoothAddress = "";
				name = "";

				JSONArray services = jsonObject.optJSONArray("services");

				for (int j = 0; j < services.length(); j++) {
					JSONObject service = services.getJSONObject(j);

					if (service.optString("type").equalsIgnoreCase("3e")) {
						JSONArray array = service.getJSONArray("characteristics");
						// An empty characteristics array ends the loop over this accessory's
						// services, so its later services produce no spec.
						if (array == null || array.length() == 0) {
							break;
						}

						for (int k = 0; k < array.length(); k++) {
							JSONObject obj = array.optJSONObject(k);

							String type = obj.optString("type");
							// Types "14", "20", "21", "23" and "30" fill state, manufacturer,
							// model, name and serial number; any other type is ignored, and a
							// repeated type keeps its last value.
							if ("14".equalsIgnoreCase(type)) { // State
								state = obj.optBoolean("value") ? 1 : 0;
							} else if ("20".equalsIgnoreCase(type)) {
								manufacturer = obj.optString("value");
							} else if ("21".equalsIgnoreCase(type)) {
								model = obj.optString("value");
							} else if ("23".equalsIgnoreCase(type)) {
								name = obj.optString("value");
							} else if ("30".equalsIgnoreCase(type)) {
								serialNo = obj.optString("value");
							}
						}

						AccessorySpec as = new AccessorySpec(hostUuid, uuid, state == 1, firmwareRevision, manufacturer, serialNo, model, softwareRevision, hardwareRevision, bluetoothAddress);
						as.connected = connected;
						as.name = name;
						accessories.add(as);

						// Mirrors the reported connected flag onto the matching entry in devices,
						// if one is listed.
						updateAccessoryState(as);
					}
				}
			}
		}
		accessoryMap.put(hostUuid, accessories);
	}

	public void clearAccessories() {
		accessoryMap.clear();
	}

	/**
	 * Empties the host's list in place and keeps the key, so isAccessoryEnabled and
	 * hasAccessoryService then return false for that host instead of the true they give for an
	 * unknown host.
	 */
	public void clearAccessoriesFor(String uuid) {
		ArrayList<AccessorySpec> specs = accessoryMap.get(uuid);
		if (specs != null) {
			specs.clear();
		}
	}

	/**
	 * Updates the endpoints of the first device with a matching uuid from the reported services.
	 * Other devices are left unchanged.
	 */
	public void syncCharacteristics(GattServiceInfo info) {
		for (Accessory device : devices) {
			if (device.uuid.equals(info.uuid)) {
				// The settings screens hold these characteristics: a known one takes the reported
				// value in place (keeping its enabled state), a new one is added.
				for (ServerEndpoint reported : info.characteristics) {
					ServerEndpoint known = findCharacteristicGroup(reported.getTopic());
					if (known != null) {
						known.value = reported.value;
					} else {
						device.characteristics.add(reported);
					}
				}
				break;
			}
		}
	}

	/**
	 * Announces that the push subscription of an accessory changed: a DeviceChangeEvent for its row
	 * in the device list, posted on the main thread, so the screens showing it are redrawn.
	 */
	public void notifySubscriptionChanged(String uuid) {
		// The index comes from DeviceManager's list, not from devices, and the event carries that
		// list's entry at the same index.
		final int index = DeviceManager.getInstance(appContext).indexOfDevice(uuid);
		if (index != -1) {
			final DeviceChangeEvent event = new DeviceChangeEvent(null, index, DeviceManager.associatedList.get(index).device);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					EventBus.getDefault().post(event);
				}
			});
		}
	}

	/**
	 * Takes an opted-out accessory off the device list (DeviceManager.associatedList); its stored
	 * row, marked opted out, stays.
	 */
	public void removeDevice(String uuid) {
		int index = DeviceManager.getInstance(appContext).indexOfDevice(uuid);
		if (index != -1) {
			DeviceManager.associatedList.remove(index);
		}
	}

	private void updateAccessoryState(AccessorySpec spec) {
		int index = this.indexOfDevice(spec.uuid);
		if (index != -1) {
			AccessoryDeviceManager.devices.get(index).connected = spec.connected;
		}
	}

	/**
	 * The topic must split into exactly two parts, or null is returned. Example: "abc/1" finds
	 * device abc and returns the endpoint whose getTopic() equals "abc/1".
	 */
	public ServerEndpoint findCharacteristicGroup(String topic) {
		// A topic such as "abc/1/x", "abc/" or one without a slash does not split into two parts
		// and returns null. Only the first device with the matching uuid is searched.
		String key[] = topic.split("/");
		if (key == null || key.length != 2) {
			return null;
		}

		String uuid = key[0];

		for (Accessory device : devices) {
			if (device.uuid.equals(uuid)) {
				for (ServerEndpoint ep : device.characteristics) {
					if (ep.getTopic().equals(topic))
						return ep;
				}

				break;
			}
		}

		return null;
	}

	/**
	 * Matches serviceType and type ignoring case and returns that endpoint's enabled. Returns
	 * false when nothing matches.
	 */
	public boolean isCharacteristicEnabled(String uuid, String groupId, String subGroupId) {
		for (Accessory device : devices) {
			if (device.uuid.equals(uuid)) {

				for (ServerEndpoint ep : device.characteristics) {
					if (ep.serviceType.equalsIgnoreCase(groupId) && ep.type.equalsIgnoreCase(subGroupId)) {
						return ep.enabled;
					}
				}

				// Only the first device with that uuid is searched; a later device with the same
				// uuid is never checked.
				break;
			}
		}

		return false;
	}

	/**
	 * Returns true for a host with no entry in accessoryMap, the spec's connected flag when the
	 * uuid is listed, and false for a known host that lacks the uuid.
	 */
	public boolean isAccessoryEnabled(String hostUuid, String uuid) {
		ArrayList<AccessorySpec> accessories = accessoryMap.get(hostUuid);
		if (accessories != null) {
			for (AccessorySpec spec : accessories) {
				if (spec.uuid.equals(uuid)) {
					return spec.connected;
				}
			}
		} else {
			return true;
		}

		return false;
	}

	/**
	 * Gives the same three outcomes as isAccessoryEnabled, except that a listed uuid always gives
	 * true, whatever its connected flag.
	 */
	public boolean hasAccessoryService(String hostUuid, String uuid) {
		ArrayList<AccessorySpec> accessories = accessoryMap.get(hostUuid);
		if (accessories != null) {
			for (AccessorySpec spec : accessories) {
				if (spec.uuid.equals(uuid)) {
					return true;
				}
			}
		} else {
			return true;
		}

		return false;
	}

	/**
	 * Returns null when the uuid is not in devices; the two-argument overload also checks
	 * accessoryMap and returns "" instead.
	 */
	public String getDeviceName(String uuid) {
		String name = null;

		int index = this.indexOfDevice(uuid);
		if (index != -1) {
			name = AccessoryDeviceManager.devices.get(index).name;
		}

		return name;
	}

	/**
	 * Unlike isCharacteristicEnabled, compares serviceType and type case-sensitively. It logs
	 * every endpoint of the matched device while searching and returns null when nothing matches.
	 */
	public ServerEndpoint getCharacteristic(String uuid, String groupId, String subGroupId) {
		NdLog.logDebug(this.tag, "getCharacteristic(): uuid= " + uuid + " / " + groupId + " / " + subGroupId);

		for (Accessory device : devices) {
			if (device.uuid.equals(uuid)) {
				for (ServerEndpoint ep : device.characteristics) {
					NdLog.logDebug(this.tag, ep.uuid + ":" + ep.serviceType + "/" + ep.type + ":" + ep.enabled);
					if (ep.serviceType.equals(groupId) && ep.type.equals(subGroupId)) {
						return ep;
					}
				}

				break;
			}
		}

		return null;
	}

	/**
	 * Prefers the name from devices, then the name parsed for the spec under hostUuid, and
	 * otherwise returns "".
	 */
	public String getDeviceName(String uuid, String hostUuid) {
		int index = this.indexOfDevice(uuid);
		if (index != -1) {
			return AccessoryDeviceManager.devices.get(index).name;
		} else {
			List<AccessorySpec> accessories = getAccessories(hostUuid);
			if (accessories != null) {
				for (AccessorySpec spec : accessories) {
					if (spec.uuid.equals(uuid)) {
						return spec.name;
					}
				}
			}
		}

		return "";
	}

	/**
	 * A uuid present in devices returns its stored deviceType; every other path returns 9,
	 * including matched "Pixi-G" or "Pixi-HT" specs and unknown uuids.
	 */
	public int getDeviceType(String uuid, String hostUuid) {
		int index = this.indexOfDevice(uuid);
		if (index != -1) {
			return AccessoryDeviceManager.devices.get(index).deviceType;
		} else {
			List<AccessorySpec> accessories = this.getAccessories(hostUuid);
			if (accessories != null) {
				for (AccessorySpec spec : accessories) {
					if (spec.uuid.equals(uuid)) {
						if ("Pixi-G".equals(spec.model) || "Pixi-HT".equals(spec.model)) {
							return 9;
						}
					}
				}
			}
		}

		return 9;
	}

	/**
	 * An existing entry with equal srvType and type is removed and the new one appended, so a
	 * replacement moves to the end. Example: [X(a,1), Y(b,2)] plus Z(a,1) becomes [Y, Z]. A uuid
	 * with no list gets a new one.
	 */
	public void putCharacteristic(String uuid, EventItem entry) {
		List<EventItem> entries = characteristicMap.get(uuid);
		if (entries != null) {
			for (EventItem item : entries) {
				if (item.srvType.equals(entry.srvType) && item.type.equals(entry.type)) {
					entries.remove(item);
					break;
				}
			}
			entries.add(entry);
		} else {
			List<EventItem> list = new ArrayList<EventItem>();
			list.add(entry);
			characteristicMap.put(uuid, list);
		}
	}

	public EventItem getCharacteristicEntry(String uuid, String serviceId, String characteristicId) {
		List<EventItem> entries = characteristicMap.get(uuid);
		if (entries != null) {
			for (EventItem item : entries) {
				if (item.srvType.equals(serviceId) && item.type.equals(characteristicId)) {
					return item;
				}
			}
		}

		return null;
	}

	public List<EventItem> getCharacteristics(String hostUuid) {
		return characteristicMap.get(hostUuid);
	}

	/**
	 * Removes only the first entry that matches both ids and does nothing for an unknown uuid.
	 */
	public void removeCharacteristic(String uuid, String serviceId, String characteristicId) {
		List<EventItem> entries = characteristicMap.get(uuid);
		if (entries != null) {
			for (int i = 0; i < entries.size(); i++) {
				EventItem item = entries.get(i);
				if (item.srvType.equals(serviceId) && item.type.equals(characteristicId)) {
					entries.remove(i);
					break;
				}
			}
		} else {
			return;
		}
	}

	public void removeCharacteristics(String hostUuid) {
		characteristicMap.remove(hostUuid);
	}

	/**
	 * Each list is emptied before the map is cleared, so a list already handed out by
	 * getCharacteristics is also seen empty by whoever holds it.
	 */
	public void clearAllCharacteristics() {
		synchronized (characteristicMap) {
			for (Map.Entry<String, List<EventItem>> entry : characteristicMap.entrySet()) {
				entry.getValue().clear();
			}

			characteristicMap.clear();
		}
	}

}
