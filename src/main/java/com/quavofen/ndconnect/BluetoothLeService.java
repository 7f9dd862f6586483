package com.quavofen.ndconnect;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.quavofen.ndconnect.util.NdLog;

import java.lang.reflect.Method;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2) 
public class BluetoothLeService extends Service {	
	
	public static final UUID SERVICE_UUID = UUID.fromString("4c80da20-4d4e-4aaa-8842-8b50e8635a9f");
	
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private String bluetoothDeviceAddress;
	private BluetoothGatt bluetoothGatt;
	/**
	 * Besides the BluetoothProfile states, this also holds 5, 9 and 13, set by discoverServices,
	 * readCharacteristic and writeCharacteristic.
	 */
	int connectionState = BluetoothProfile.STATE_DISCONNECTED;
	
	Handler handler = new Handler();
	
	/**
	 * A single shared runnable is posted with an 8000 ms delay for every operation. close()
	 * cancels all pending posts at once.
	 */
	private Runnable timeoutRunnable = new GattTimeoutRunnable(this);
	
	// Implements callback methods for GATT events that the app cares about.  For example,
	// connection change and services discovered.
	private final BluetoothGattCallback gattCallback = new GattCallback(this);

	private final IBinder binder = new BluetoothLeBinder(this);

	/**
	 * Receivers only get the actions listed here, so any new action name must be added to match
	 * what is broadcast.
	 */
	public static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.quavofen.ndconnect.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.quavofen.ndconnect.ACTION_GATT_CONNECTED_NOT_SUCCESS");
    	intentFilter.addAction("com.quavofen.ndconnect.ACTION_GATT_CONNECT_TIMEOUT");
		intentFilter.addAction("com.quavofen.ndconnect.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.quavofen.ndconnect.ACTION_GATT_SERVICES_DISCOVERED");
    	intentFilter.addAction("com.quavofen.ndconnect.ACTION_GATT_SERVICES_DISCOVERED_NOT_SUCCESS");
		intentFilter.addAction("com.quavofen.ndconnect.ACTION_GATT_SERVICES_DISCOVER_TIMEOUT");
		intentFilter.addAction("com.quavofen.ndconnect.ACTION_GATT_READ");
		intentFilter.addAction("com.quavofen.ndconnect.ACTION_GATT_READ_NOT_SUCCESS");
		intentFilter.addAction("com.quavofen.ndconnect.ACTION_GATT_READ_TIMEOUT");
		intentFilter.addAction("com.quavofen.ndconnect.ACTION_GATT_WRITTEN");
    	intentFilter.addAction("com.quavofen.ndconnect.ACTION_GATT_WRITE_NOT_SUCCESS");
		intentFilter.addAction("com.quavofen.ndconnect.ACTION_GATT_WRITE_TIMEOUT");
		return intentFilter;
	}
	
	
	void broadcastAction(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}
	
	final void broadcastCharacteristicUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		final byte[] data = characteristic.getValue();
		// The extras are attached only for a non-null, non-empty value, so receivers must handle
		// their absence.
		if (data != null && data.length > 0) {
			intent.putExtra("com.quavofen.ndconnect.CHARACTERISTIC_UUID", characteristic.getUuid().toString());
			intent.putExtra("com.quavofen.ndconnect.CHARACTERISTIC_DATA", data);
		}
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// After using a given device, you should make sure that BluetoothGatt.close() is called   
		// such that resources are cleaned up properly.  In this particular example, close() is 
		// invoked when the UI is disconnected from the Service.
		close();
		// Unbinding drops the GATT, so the next connect() builds a new connection instead of
		// reusing it.
		return super.onUnbind(intent);
	}

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 *
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		// For API level 18 and above, get a reference to BluetoothAdapter through
		// BluetoothManager.
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				NdLog.logError("BluetoothLeService", "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		// The adapter is re-fetched on every call and is null on hardware without Bluetooth.
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			NdLog.logError("BluetoothLeService", "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 *
	 * @param address The device address of the destination device.
	 *
	 * @return Return true if the connection is initiated successfully. The connection result
	 *         is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */
	public boolean connect(String address) {
		if (bluetoothAdapter == null || address == null) {
			NdLog.logWarn("BluetoothLeService", "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Previously connected device.  Try to reconnect.
		if (bluetoothDeviceAddress != null && address.equals(bluetoothDeviceAddress)
				&& bluetoothGatt != null) {
			NdLog.logDebug("BluetoothLeService", "Trying to use an existing mBluetoothGatt for connection.");
			if (bluetoothGatt.connect()) {
				connectionState = BluetoothProfile.STATE_CONNECTING;
				return true;
			} else {
				return false;
			}
		}

		// getRemoteDevice throws IllegalArgumentException for a malformed address.
		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		
		if (device == null) {
			NdLog.logWarn("BluetoothLeService", "Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the autoConnect
		// parameter to false.
		
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
		}
		bluetoothGatt = device.connectGatt(this, false, gattCallback);
		/*Forcefully resetting the Bluetooth gatt cache*/
		refreshDeviceCache(bluetoothGatt);
		NdLog.logDebug("BluetoothLeService", "Trying to create a new connection.");
		bluetoothDeviceAddress = address;
		connectionState = BluetoothProfile.STATE_CONNECTING;
		handler.postDelayed(timeoutRunnable, 8000);
		return true;
	}
	
	private boolean refreshDeviceCache(BluetoothGatt gatt){
	    try {
	        BluetoothGatt targetGatt = gatt;
	        // getMethod throws NoSuchMethodException rather than returning null. The catch below
	        // handles that.
	        Method refreshMethod = targetGatt.getClass().getMethod("refresh", new Class[0]);
	        if (refreshMethod != null) {
	            boolean refreshed = ((Boolean) refreshMethod.invoke(targetGatt, new Object[0])).booleanValue();
	            return refreshed;
	        }
	    }
	    catch (Exception ex) {
	    	NdLog.logError("BluetoothLeService", "An exception occured while refreshing device");
	    }
	    return false;
	}

	/**
	 * Disconnects an existing connection or cancels a pending one. The result is reported
	 * asynchronously through the GATT callback.
	 */
	public void disconnect() {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			NdLog.logWarn("BluetoothLeService", "BluetoothAdapter not initialized");
			return;
		}
		bluetoothGatt.disconnect();
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure resources are
	 * released properly.
	 */
	public void close() {
		// Removing every pending callback stops stale timeouts from firing after the GATT is gone.
		handler.removeCallbacksAndMessages(null);
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
			bluetoothGatt = null;
		}
	}

	/**
	 * Starts service discovery on the connected device. The result is reported
	 * asynchronously through the GATT callback.
	 */
	public void discoverServices() {
		if (bluetoothGatt == null){
			NdLog.logWarn("BluetoothLeService", "BluetoothGatt not initialized");
			return;
		}else{
			// The discoverServices() result is only logged. The state and timeout are set even
			// when it returned false.
			NdLog.logInfo("BluetoothLeService", "Attempting to start service discovery:" + bluetoothGatt.discoverServices());
			// discovering services
			connectionState = 5;
			handler.postDelayed(timeoutRunnable, 8000);
		}

	}

	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
	 * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 *
	 * @param characteristic The characteristic to read from.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			NdLog.logWarn("BluetoothLeService", "BluetoothAdapter not initialized");
			return;
		}
		NdLog.logInfo("BluetoothLeService", "Attempting to read characteristic:" + bluetoothGatt.readCharacteristic(characteristic));
		// reading characteristic
		connectionState = 9;
		handler.postDelayed(timeoutRunnable, 8000);
	}

	/**
	 * Request write given {@code BluetoothGattCharacteristic}. The write result is reported
	 * asynchronously through the {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 *
	 * @param characteristic The characteristic to write.
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			NdLog.logWarn("BluetoothLeService", "BluetoothAdapter not initialized");
			return;
		}
		NdLog.logInfo("BluetoothLeService", "Attempting to write characteristic:" + bluetoothGatt.writeCharacteristic(characteristic));
		// writing characteristic
		connectionState = 13;
		handler.postDelayed(timeoutRunnable, 8000);
	}
   	
   	/**
	 * Retrieves the GATT service with the given UUID on the connected device. This should be
	 * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
	 *
	 * @return The service, or null if GATT is not initialized or the service is not found.
	 */
	public BluetoothGattService getService(UUID uuid) {
		// Returns null until service discovery has completed on this GATT.
		if (bluetoothGatt == null){
			NdLog.logWarn("BluetoothLeService", "BluetoothGatt not initialized");
			return null;
		}
		BluetoothGattService service = bluetoothGatt.getService(uuid);
		return service;
	}
}
