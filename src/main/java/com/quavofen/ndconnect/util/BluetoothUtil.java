/*
 * Static helpers that check for BLE support, fetch and switch the Bluetooth adapter, and search
 * raw advertising bytes for a service UUID. hasServiceUuid walks the length-prefixed AD structures
 * one block at a time; the other methods are thin wrappers over the platform managers.
 */
package com.quavofen.ndconnect.util;

import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/** Bluetooth LE availability, the adapter, and service UUIDs in advertising data. */
public class BluetoothUtil {

	/** Set when the app switched Bluetooth on itself, so that it switches it off again later. */
	public static boolean available;

	public static boolean isBleSupported(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public static boolean isSupported(Context context) {
		return isBleSupported(context);
	}

	public static BluetoothAdapter getBluetoothAdapter(Context context) {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		// Null when the Bluetooth service is missing, and setAdapterEnabled then returns false.
		return manager == null ? null : manager.getAdapter();
	}

	/** Turns the adapter on or off; false when there is no adapter or the request was refused. */
	public static boolean setAdapterEnabled(BluetoothAdapter adapter, boolean enabled) {
		if (adapter == null) {
			return false;
		}
		// When the adapter is already in the wanted state, this reports success without calling
		// enable or disable.
		if (adapter.isEnabled() == enabled) {
			return true;
		}
		return enabled ? adapter.enable() : adapter.disable();
	}

	/**
	 * True when the advertising data lists the given service UUID (16-, 32- or 128-bit service
	 * UUID AD structures, complete or incomplete lists).
	 */
	public static boolean hasServiceUuid(byte[] scanRecord, UUID uuid) {
		long msb = uuid.getMostSignificantBits();
		long lsb = uuid.getLeastSignificantBits();
		int pos = 0;
		while (scanRecord != null && pos < scanRecord.length) {
			int length = scanRecord[pos] & 0xFF;
			// Each structure is a length byte followed by that many bytes of type and data. A zero
			// length ends the data, and a block reaching past the array stops the walk.
			if (length == 0 || pos + length >= scanRecord.length) {
				break;
			}
			int type = scanRecord[pos + 1] & 0xFF;
			int dataStart = pos + 2;
			// dataEnd is exclusive: with length 5 at pos 0, the type is at 1 and the data spans
			// indexes 2 to 5.
			int dataEnd = pos + 1 + length;
			int size = 0;
			if (type == 0x02 || type == 0x03) {
				size = 2;
			} else if (type == 0x04 || type == 0x05) {
				size = 4;
			} else if (type == 0x06 || type == 0x07) {
				size = 16;
			}
			if (size > 0) {
				for (int i = dataStart; i + size <= dataEnd; i += size) {
					if (size == 16) {
						long l = 0, m = 0;
						// The UUID is stored little-endian: the first 8 bytes build the low half
						// and the next 8 the high half.
						for (int k = 0; k < 8; k++) {
							l |= (long) (scanRecord[i + k] & 0xFF) << (8 * k);
							m |= (long) (scanRecord[i + 8 + k] & 0xFF) << (8 * k);
						}
						if (m == msb && l == lsb) {
							return true;
						}
					} else {
						long shortId = 0;
						for (int k = 0; k < size; k++) {
							shortId |= (long) (scanRecord[i + k] & 0xFF) << (8 * k);
						}
						// Short UUIDs stand for xxxxxxxx-0000-1000-8000-00805F9B34FB.
						if (lsb == 0x800000805F9B34FBL && msb == ((shortId << 32) | 0x1000L)) {
							return true;
						}
					}
				}
			}
			// Skips the length byte plus the block, e.g. from pos 0 with length 3 to pos 4.
			pos += length + 1;
		}
		return false;
	}
}
