/*
 * Drives the BLE exchange of ChooseWifiActivity from broadcast actions sent by its bleService. A
 * connection triggers service discovery, and a discovered service leads to clearing the activity's
 * response and reading one characteristic. Read results and write acknowledgements are then routed
 * by the characteristic UUID extra to the activity's auth or scan handlers. Every failure, timeout
 * and disconnect action takes the same recovery path: disconnect bleService, then call
 * showStatusMessage with the address kept in bleCallbackHandler.
 */
package com.quavofen.ndconnect;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavofen.ndconnect.util.NdLog;

import java.util.UUID;

class GattEventReceiver
  extends BroadcastReceiver
{
  final ChooseWifiActivity activity;
  
  GattEventReceiver(ChooseWifiActivity paramChooseWifiActivity)
  {
    this.activity = paramChooseWifiActivity;
  }
  
  @Override
  @TargetApi(18)
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    String action = paramIntent.getAction();
    if ("com.quavofen.ndconnect.ACTION_GATT_CONNECTED".equals(action))
    {
      NdLog.logDebug("BLE", "ACTION_GATT_CONNECTED");
      // The discovery result comes back later as a SERVICES_DISCOVERED action or as one of the
      // failure actions handled below.
      this.activity.bleService.discoverServices();
    }
    else if (("com.quavofen.ndconnect.ACTION_GATT_CONNECTED_NOT_SUCCESS".equals(action)) || ("com.quavofen.ndconnect.ACTION_GATT_CONNECT_TIMEOUT".equals(action)))
    {
      NdLog.logWarn("BLE", "ACTION_GATT_CONNECTED_NOT_SUCCESS or ACTION_GATT_CONNECT_TIMEOUT");
      // Disconnect comes before showStatusMessage so the old link is dropped before a new attempt
      // starts.
      this.activity.bleService.disconnect();
      // The address passed here is the one kept in bleCallbackHandler, not one carried by the
      // intent.
      this.activity.showStatusMessage(this.activity.bleCallbackHandler.address);
    }
    else if ("com.quavofen.ndconnect.ACTION_GATT_DISCONNECTED".equals(action))
    {
      NdLog.logError("BLE", "ACTION_GATT_DISCONNECTED");
      this.activity.bleService.disconnect();
      this.activity.showStatusMessage(this.activity.bleCallbackHandler.address);
    }
    else if ("com.quavofen.ndconnect.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
    {
      NdLog.logDebug("BLE", "ACTION_GATT_SERVICES_DISCOVERED");
      // Looks up the one service this exchange uses. A null result means the connected peripheral
      // does not offer it, and the else branch then drops the link.
      BluetoothGattService service = this.activity.bleService.getService(UUID.fromString("4c80da20-4d4e-4aaa-8842-8b50e8635a9f"));
      if (service != null)
      {
        NdLog.logDebug("BLE", "This's Acmebox Device!");
        NdLog.logDebug("BLE", "Try to read authentication...");
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("443d489c-dba1-46f1-9f6a-de8b948d6091"));
        // If the service exists but lacks this characteristic, nothing is read and no recovery
        // call is made, so the link stays open.
        if (characteristic != null)
        {
          // Resets the activity's response just before the first read of this exchange starts.
          this.activity.response = "";
          this.activity.bleService.readCharacteristic(characteristic);
        }
      }
      else
      {
        NdLog.logDebug("BLE", "Can not discover Acmebox service! Try to re-connect...");
        this.activity.bleService.disconnect();
        this.activity.showStatusMessage(this.activity.bleCallbackHandler.address);
      }
    }
    else if (("com.quavofen.ndconnect.ACTION_GATT_SERVICES_DISCOVERED_NOT_SUCCESS".equals(action)) || ("com.quavofen.ndconnect.ACTION_GATT_SERVICES_DISCOVER_TIMEOUT".equals(action)))
    {
      NdLog.logWarn("BLE", "ACTION_GATT_SERVICES_DISCOVERED_NOT_SUCCESS or ACTION_GATT_SERVICES_DISCOVER_TIMEOUT");
      this.activity.bleService.disconnect();
      this.activity.showStatusMessage(this.activity.bleCallbackHandler.address);
    }
    else if ("com.quavofen.ndconnect.ACTION_GATT_WRITTEN".equals(action))
    {
      NdLog.logDebug("BLE", "ACTION_GATT_WRITTEN");
      // Calls sendAuthChunk or sendScanChunk for the characteristic that was just written, so each
      // further send starts only after the previous write is acknowledged. A UUID that matches
      // neither characteristic is ignored.
      if (paramIntent.getStringExtra("com.quavofen.ndconnect.CHARACTERISTIC_UUID").equals("443d489c-dba1-46f1-9f6a-de8b948d6091")) {
        this.activity.sendAuthChunk();
      } else if (paramIntent.getStringExtra("com.quavofen.ndconnect.CHARACTERISTIC_UUID").equals("fb74841f-d6c6-4ca9-a39d-95cdea9fcbaf")) {
        this.activity.sendScanChunk();
      }
    }
    else if (("com.quavofen.ndconnect.ACTION_GATT_WRITE_NOT_SUCCESS".equals(action)) || ("com.quavofen.ndconnect.ACTION_GATT_WRITE_TIMEOUT".equals(action)))
    {
      NdLog.logWarn("BLE", "ACTION_GATT_WRITE_NOT_SUCCESS or ACTION_GATT_WRITE_TIMEOUT");
      this.activity.bleService.disconnect();
      this.activity.showStatusMessage(this.activity.bleCallbackHandler.address);
    }
    else if ("com.quavofen.ndconnect.ACTION_GATT_READ".equals(action))
    {
      NdLog.logDebug("BLE", "ACTION_GATT_READ");
      // The value read arrives as a byte-array extra and goes to the handler for the
      // characteristic that was read. Reads on any other UUID are dropped.
      if (paramIntent.getStringExtra("com.quavofen.ndconnect.CHARACTERISTIC_UUID").equals("443d489c-dba1-46f1-9f6a-de8b948d6091")) {
        this.activity.handleAuthResponse(paramIntent.getByteArrayExtra("com.quavofen.ndconnect.CHARACTERISTIC_DATA"));
      } else if (paramIntent.getStringExtra("com.quavofen.ndconnect.CHARACTERISTIC_UUID").equals("fb74841f-d6c6-4ca9-a39d-95cdea9fcbaf")) {
        this.activity.handleScanResponse(paramIntent.getByteArrayExtra("com.quavofen.ndconnect.CHARACTERISTIC_DATA"));
      }
    }
    else if (("com.quavofen.ndconnect.ACTION_GATT_READ_NOT_SUCCESS".equals(action)) || ("com.quavofen.ndconnect.ACTION_GATT_READ_TIMEOUT".equals(action)))
    {
      NdLog.logWarn("BLE", "ACTION_GATT_READ_NOT_SUCCESS or ACTION_GATT_READ_TIMEOUT");
      this.activity.bleService.disconnect();
      this.activity.showStatusMessage(this.activity.bleCallbackHandler.address);
    }
  }
}
