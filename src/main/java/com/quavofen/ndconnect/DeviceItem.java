/*
 * One row of the device list, holding an address, name, pnsType and a kind code. Rows of kind 3
 * are enabled only when the accessory manager knows the address and that accessory has opted in;
 * every other kind is always enabled.
 */
package com.quavofen.ndconnect;

public class DeviceItem {
	final public DeviceListActivity activity;

	public String address;
	public String name;
	public String pnsType;
	public int kind;
	public DeviceItem(DeviceListActivity activity, String address, String name, String pnsType, int kind) {
		this.activity = activity;
		this.address = address;
		this.name = name;
		this.pnsType = pnsType;
        this.kind = kind;
    }

    public boolean isEnabled() {
        if (kind != 3) {
            return true;
        }
        int index = activity.accessoryManager.indexOfDevice(address);
        return index != -1 && AccessoryDeviceManager.devices.get(index).optIn;
    }
}
