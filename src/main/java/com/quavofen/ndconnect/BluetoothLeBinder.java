/*
 * Binder returned to clients that bind the BLE service, giving them the service instance for
 * direct calls.
 */
package com.quavofen.ndconnect;

import android.os.Binder;

public class BluetoothLeBinder extends Binder {
	final BluetoothLeService service;

	public BluetoothLeBinder(BluetoothLeService service) {
		this.service = service;
	}

	BluetoothLeService getService() {
		return service;
	}
}
