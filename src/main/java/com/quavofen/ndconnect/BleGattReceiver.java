/*
 * Drives a GATT exchange for AssociateActivity by reacting to broadcast events: a connect starts
 * service discovery, discovery leads to a read of one characteristic, and read and write results
 * go to the activity's handle and send methods, chosen by characteristic UUID. Connect, discovery,
 * write and read failures each have their own retry counter on activity.gattHelper. Below 4, the
 * receiver disconnects, raises the counter and calls activity.showMessage with the saved address
 * as the retry step. At 4 or more, it records an errorCode, dismisses the progress dialog and
 * shows the save-config error alert. The activity's bleService, progressDialog, gattHelper,
 * gattService, characteristic and received fields are shared state that the receiver reads and
 * writes.
 */
package com.quavofen.ndconnect;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;

/**
 * Holds the activity whose fields it changes; as a BroadcastReceiver it only gets callbacks for
 * the actions it was registered for.
 */
class BleGattReceiver extends BroadcastReceiver {
    final AssociateActivity activity;

    BleGattReceiver(final AssociateActivity activity) {
        super(
        );

        this.activity = activity;
    }

    /**
     * Dispatches on the intent action through a chain of equality checks, and an action that
     * matches none of them is ignored. The string literal is always the receiver of equals, so a
     * null action falls through every branch without throwing.
     */
    @Override
    @TargetApi(18)
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.quavofen.ndconnect.ACTION_GATT_CONNECTED".equals(action)) {
            NdLog.logDebug("BLE", "ACTION_GATT_CONNECTED");
            // A successful connect only starts discovery; the outcome arrives later as a
            // services-discovered broadcast or as a discovery failure or timeout broadcast.
            activity.bleService.discoverServices();
        } else {
            if ("com.quavofen.ndconnect.ACTION_GATT_CONNECTED_NOT_SUCCESS".equals(action) || "com.quavofen.ndconnect.ACTION_GATT_CONNECT_TIMEOUT".equals(action)) {
                NdLog.logWarn("BLE", "ACTION_GATT_CONNECTED_NOT_SUCCESS or ACTION_GATT_CONNECT_TIMEOUT");
                // Example: with connectRetryCount at 3, a failure raises it to 4 and retries; the
                // next failure sees 4, stores errorCode 1 and ends the flow with the alert.
                if (activity.gattHelper.connectRetryCount >= 4) {
                    activity.gattHelper.errorCode = 1;
                    activity.bleService.disconnect();
                    activity.progressDialog.dismiss();
                    DialogUtils.showAlert(activity.context, "", activity.getString(R.string.save_config_error), null);
                } else {
                    // The link is dropped before the counter is raised and showMessage is called
                    // with the saved address; nothing here resets the counter, so failures add up
                    // across retries.
                    activity.bleService.disconnect();
                    activity.gattHelper.connectRetryCount++;
                    activity.showMessage(activity.gattHelper.address);
                }
            } else {
                if ("com.quavofen.ndconnect.ACTION_GATT_DISCONNECTED".equals(action)) {
                    // A disconnect after the flow has given up is ignored. Otherwise it reconnects
                    // until connectRetryCount reaches the limit.
                    NdLog.logError("BLE", "ACTION_GATT_DISCONNECTED");
                    // The dialog's visibility acts as the flag for whether the flow is still
                    // running, and every give-up path in this receiver dismisses it.
                    if (!activity.progressDialog.isShowing()) {
                        return;
                    }
                    // Unlike the connect-failure branch, this one disconnects before the limit
                    // check, so both outcomes start from a dropped link.
                    activity.bleService.disconnect();
                    if (activity.gattHelper.connectRetryCount >= 4) {
                        activity.gattHelper.errorCode = 1;
                        activity.progressDialog.dismiss();
                        DialogUtils.showAlert(activity.context, "", activity.getString(R.string.save_config_error), null);
                    } else {
                        activity.gattHelper.connectRetryCount++;
                        activity.showMessage(activity.gattHelper.address);
                    }
                } else {
                    if ("com.quavofen.ndconnect.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                        NdLog.logDebug("BLE", "ACTION_GATT_SERVICES_DISCOVERED");
                        // Lookups by fixed UUIDs decide whether the peer offers the expected
                        // service and characteristic; the results are stored on the activity.
                        activity.gattService = activity.bleService.getService(UUID.fromString("4c80da20-4d4e-4aaa-8842-8b50e8635a9f"));
                        if (activity.gattService != null) {
                            NdLog.logDebug("BLE", "This's NextDrive Device!");
                            NdLog.logDebug("BLE", "Try to read authentication...");
                            activity.characteristic = activity.gattService.getCharacteristic(UUID.fromString("443d489c-dba1-46f1-9f6a-de8b948d6091"));
                            // When the characteristic lookup returns null, this branch issues no
                            // read and changes no counter.
                            if (activity.characteristic != null) {
                                activity.received = "";
                                activity.bleService.readCharacteristic(activity.characteristic);
                            }
                        } else {
                            // A missing service raises discoverRetryCount until it reaches the
                            // limit.
                            NdLog.logDebug("BLE", "Can not discover NextDrive service! Try to re-connect...");
                            activity.bleService.disconnect();
                            // This shares discoverRetryCount and errorCode 2 with the
                            // discovery-failure branch below, so a missing service and a failed
                            // discovery count against the same limit.
                            if (activity.gattHelper.discoverRetryCount >= 4) {
                                activity.gattHelper.errorCode = 2;
                                activity.progressDialog.dismiss();
                                DialogUtils.showAlert(activity.context, "", activity.getString(R.string.save_config_error), null);
                            } else {
                                activity.gattHelper.discoverRetryCount++;
                                activity.showMessage(activity.gattHelper.address);
                            }
                        }
                    } else {
                        if ("com.quavofen.ndconnect.ACTION_GATT_SERVICES_DISCOVERED_NOT_SUCCESS".equals(action) || "com.quavofen.ndconnect.ACTION_GATT_SERVICES_DISCOVER_TIMEOUT".equals(action)) {
                            NdLog.logWarn("BLE", "ACTION_GATT_SERVICES_DISCOVERED_NOT_SUCCESS or ACTION_GATT_SERVICES_DISCOVER_TIMEOUT");
                            if (activity.gattHelper.discoverRetryCount >= 4) {
                                activity.gattHelper.errorCode = 2;
                                activity.bleService.disconnect();
                                activity.progressDialog.dismiss();
                                DialogUtils.showAlert(activity.context, "", activity.getString(R.string.save_config_error), null);
                            } else {
                                activity.bleService.disconnect();
                                activity.gattHelper.discoverRetryCount++;
                                activity.showMessage(activity.gattHelper.address);
                            }
                        } else {
                            if ("com.quavofen.ndconnect.ACTION_GATT_WRITTEN".equals(action)) {
                                NdLog.logDebug("BLE", "ACTION_GATT_WRITTEN");
                                // Write completions are routed by the UUID string extra: each of
                                // the three known characteristics calls its own send method on the
                                // activity, and any other UUID is ignored. A completed write is
                                // what triggers the next send call.
                                if (intent.getStringExtra("com.quavofen.ndconnect.CHARACTERISTIC_UUID").equals("443d489c-dba1-46f1-9f6a-de8b948d6091")) {
                                    activity.sendAuthChunk();
                                } else {
                                    if (intent.getStringExtra("com.quavofen.ndconnect.CHARACTERISTIC_UUID").equals("7635a2a9-4435-4e2b-9058-32e0a1aa1232")) {
                                        activity.sendPasswordChunk();
                                    } else {
                                        if (intent.getStringExtra("com.quavofen.ndconnect.CHARACTERISTIC_UUID").equals("04af4c93-75c8-41fd-bfe4-6aba90bf20d6")) {
                                            activity.sendAssociationChunk();
                                        }
                                    }
                                }
                            } else {
                                if ("com.quavofen.ndconnect.ACTION_GATT_WRITE_NOT_SUCCESS".equals(action) || "com.quavofen.ndconnect.ACTION_GATT_WRITE_TIMEOUT".equals(action)) {
                                    NdLog.logWarn("BLE", "ACTION_GATT_WRITE_NOT_SUCCESS or ACTION_GATT_WRITE_TIMEOUT");
                                    // Write failures use writeRetryCount and errorCode 6, with the
                                    // same below-4 retry rule.
                                    if (activity.gattHelper.writeRetryCount >= 4) {
                                        activity.gattHelper.errorCode = 6;
                                        activity.bleService.disconnect();
                                        activity.progressDialog.dismiss();
                                        DialogUtils.showAlert(activity.context, "", activity.getString(R.string.save_config_error), null);
                                    } else {
                                        activity.bleService.disconnect();
                                        activity.gattHelper.writeRetryCount++;
                                        activity.showMessage(activity.gattHelper.address);
                                    }
                                } else {
                                    if ("com.quavofen.ndconnect.ACTION_GATT_READ".equals(action)) {
                                        NdLog.logDebug("BLE", "ACTION_GATT_READ");
                                        // Read results are routed the same way, passing the
                                        // byte-array extra to the matching handler; reads of any
                                        // other characteristic are ignored, including the one
                                        // whose writes go to sendPasswordChunk.
                                        if (intent.getStringExtra("com.quavofen.ndconnect.CHARACTERISTIC_UUID").equals("443d489c-dba1-46f1-9f6a-de8b948d6091")) {
                                            activity.handleAuthData(intent.getByteArrayExtra("com.quavofen.ndconnect.CHARACTERISTIC_DATA"));
                                        } else {
                                            if (intent.getStringExtra("com.quavofen.ndconnect.CHARACTERISTIC_UUID").equals("04af4c93-75c8-41fd-bfe4-6aba90bf20d6")) {
                                                activity.handleAssociationData(intent.getByteArrayExtra("com.quavofen.ndconnect.CHARACTERISTIC_DATA"));
                                            }
                                        }
                                    } else {
                                        if ("com.quavofen.ndconnect.ACTION_GATT_READ_NOT_SUCCESS".equals(action) || "com.quavofen.ndconnect.ACTION_GATT_READ_TIMEOUT".equals(action)) {
                                            NdLog.logWarn("BLE", "ACTION_GATT_READ_NOT_SUCCESS or ACTION_GATT_READ_TIMEOUT");
                                            // Read failures use readRetryCount and errorCode 4.
                                            if (activity.gattHelper.readRetryCount >= 4) {
                                                activity.gattHelper.errorCode = 4;
                                                activity.bleService.disconnect();
                                                activity.progressDialog.dismiss();
                                                DialogUtils.showAlert(activity.context, "", activity.getString(R.string.save_config_error), null);
                                            } else {
                                                activity.bleService.disconnect();
                                                activity.gattHelper.readRetryCount++;
                                                activity.showMessage(activity.gattHelper.address);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
