/*
 * Handles two kinds of messages for the remote activity. Message 1 asks the cloud for the selected
 * device's status, and message 2 starts network service discovery once Wi-Fi is up. Both cases
 * read state owned by the activity: the selected device index, the cloud client and the network
 * monitor. The no-argument Handler constructor binds to the looper of the thread that creates it,
 * so messages are handled on that thread.
 */
package com.quavofen.ndconnect.pixi;

import android.os.Handler;
import android.os.Message;

import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.util.ConnectivityUtil;
import com.quavofen.ndconnect.util.DeviceUtil;
import com.quavofen.ndconnect.util.NdLog;

class ConnectionHandler extends Handler {
    final PixiRemoteActivity connection;

    ConnectionHandler(PixiRemoteActivity pixiRemoteActivity) {
        super();
        connection = pixiRemoteActivity;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 1:
                // A selectedDevice of -1 means no device is chosen, and the associated list is
                // only indexed when one is set.
                if (connection.selectedDevice != -1) {
                    // Cloud status is requested only for a plug that cannot be reached on the
                    // local network and has cloud access enabled; otherwise the message does
                    // nothing.
                    if (DeviceManager.associatedList.get(connection.selectedDevice).device.isPlug()
                            && !DeviceManager.associatedList.get(connection.selectedDevice).device.isLocalReachable()) {
                        if (DeviceManager.associatedList.get(connection.selectedDevice).device.isCloudEnabled()) {
                            if (DeviceManager.associatedList.get(connection.selectedDevice).device
                                    .isStatusStale()) {
                                // A stale status resets the device type to unknown before the new
                                // status request is sent.
                                DeviceManager.associatedList.get(connection.selectedDevice).device.type = "unknown";
                            }
                            connection.cloudClientManager.getDeviceStatus(DeviceManager.associatedList.get(connection.selectedDevice).device.uuid);
                        }
                    }
                }
                break;
            case 2:
                // Where network callbacks are supported, Wi-Fi is detected by looking up the Wi-Fi
                // network object; otherwise the older connected check is used.
                if (DeviceUtil.supportsNetworkCallback()) {
                    // Discovery is started only when it is not already running, so repeated
                    // messages do not restart it.
                    if(!connection.networkMonitor.isDiscovering() && ConnectivityUtil.getWifiNetwork(connection.context) != null) {
                        NdLog.logDebug("Debug", "Wifi connected, start ServiceDiscovery...");
                        connection.networkMonitor.startDiscovery();
                    }


                } else {
                    if(!connection.networkMonitor.isDiscovering() && ConnectivityUtil.isWifiConnected(connection.context)) {
                        NdLog.logDebug("Debug", "Wifi connected, start ServiceDiscovery...");
                        connection.networkMonitor.startDiscovery();
                    }

                }
                break;
            default:
                break;
        }
    }
}
