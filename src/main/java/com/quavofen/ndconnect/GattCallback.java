/*
 * Turns Bluetooth GATT callbacks into state changes and broadcasts on the owning
 * BluetoothLeService. Each response writes a numeric code into service.connectionState and sends a
 * matching action string, with characteristic payloads passed through
 * broadcastCharacteristicUpdate. Apart from disconnects and notifications, both successful and
 * failed responses first clear the service handler's queue, so delayed work posted there does not
 * run after the answer. GattTimeoutRunnable reads the same state field.
 */
package com.quavofen.ndconnect;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import com.quavofen.ndconnect.util.NdLog;

class GattCallback extends BluetoothGattCallback
{   final BluetoothLeService service;

    GattCallback(BluetoothLeService father)
    {
        service = father;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        String intentAction;
        // Only STATE_CONNECTED and STATE_DISCONNECTED are handled; intermediate states produce no
        // state change or broadcast.
        if (newState == BluetoothProfile.STATE_CONNECTED)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                // Successfully connected to the GATT Server
                NdLog.logInfo("BluetoothLeService", "Connected to GATT server.");
                service.handler.removeCallbacksAndMessages(null);
                // Code 2 marks a successful connect. A connect reported with a non-success status
                // gets 3 instead, along with a different action.
                service.connectionState = 2;
                intentAction = "com.quavofen.ndconnect.ACTION_GATT_CONNECTED";
            }
            else  // not successful, not sure possible or not
            {
                NdLog.logInfo("BluetoothLeService",
                        "connected to a GATT server but status is "+
                                "not BluetoothGatt.GATT_SUCCESS");
                service.handler.removeCallbacksAndMessages(null);
                service.connectionState = 3;
                intentAction = "com.quavofen.ndconnect.ACTION_GATT_CONNECTED_NOT_SUCCESS";
            }
            service.broadcastAction(intentAction);
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED)
        {   NdLog.logError("BluetoothLeService", "Disconnected from GATT server.");
            // Disconnect resets the state to 0 whatever the status. Unlike the other branches, it
            // does not clear the handler queue.
            service.connectionState = 0;
            intentAction = "com.quavofen.ndconnect.ACTION_GATT_DISCONNECTED";
            
            service.broadcastAction(intentAction);
        }
    } // onConnectionStateChange
 
    @Override
    // New services discovered
    public void onServicesDiscovered(BluetoothGatt gatt, int status)
    {   NdLog.logInfo("BluetoothLeService", "onServicesDiscovered received: " + status);
        String intentAction;
        
        // Discovery success sets 6 and failure sets 7. Both broadcast a plain action, since no
        // characteristic is involved.
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            service.handler.removeCallbacksAndMessages(null);
            service.connectionState = 6;
            intentAction = "com.quavofen.ndconnect.ACTION_GATT_SERVICES_DISCOVERED";
        }
        else
        {
            service.handler.removeCallbacksAndMessages(null);
            service.connectionState = 7;
            intentAction = "com.quavofen.ndconnect.ACTION_GATT_SERVICES_DISCOVERED_NOT_SUCCESS";
        }
        service.broadcastAction(intentAction);
    } // onServicesDiscovered

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,int status)
    {   NdLog.logInfo("BluetoothLeService", "onCharacteristicRead received: " + status);
        String intentAction;
        // A successful read broadcasts the characteristic with state 10. A failed read sets 11 and
        // broadcasts only the action.
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            service.handler.removeCallbacksAndMessages(null);
            service.connectionState = 10;
            intentAction = "com.quavofen.ndconnect.ACTION_GATT_READ";
            service.broadcastCharacteristicUpdate(intentAction, characteristic);
        }
        else
        {
            service.handler.removeCallbacksAndMessages(null);
            service.connectionState = 11;
            intentAction = "com.quavofen.ndconnect.ACTION_GATT_READ_NOT_SUCCESS";
            service.broadcastAction(intentAction);
        }
    } // onCharacteristicRead

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,int status)
    {   NdLog.logInfo("BluetoothLeService", "onCharacteristicWrite received: " + status);
        String intentAction;
        // Writes follow the same pattern as reads with codes 14 and 15, so listeners receive the
        // written characteristic on success.
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            service.handler.removeCallbacksAndMessages(null);
            service.connectionState = 14;
            intentAction = "com.quavofen.ndconnect.ACTION_GATT_WRITTEN";
            service.broadcastCharacteristicUpdate(intentAction, characteristic);
        }
        else
        {
            service.handler.removeCallbacksAndMessages(null);
            service.connectionState = 15;
            intentAction = "com.quavofen.ndconnect.ACTION_GATT_WRITE_NOT_SUCCESS";
            service.broadcastAction(intentAction);
        }
    } // onCharacteristicWrite

    /**
     * Notifications reuse the read action, so listeners handle pushed and read values the same
     * way. State and handler are left untouched, so anything still queued on the handler remains
     * pending.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        service.broadcastCharacteristicUpdate("com.quavofen.ndconnect.ACTION_GATT_READ", characteristic);
    }
} // GattCallback
