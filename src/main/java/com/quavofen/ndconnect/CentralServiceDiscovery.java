/*
 * Process-wide singleton that keeps the associated device list current from two sources:
 * ServiceDiscoveryEvent packets delivered over EventBus, and results from a ServiceDiscoveryTask
 * it runs while holding a Wi-Fi multicast lock. Both sources resolve a StorageClass, look up its
 * uuid in DeviceManager and pass it to updateDevice. updateDevice saves changed columns, replaces
 * the list entry, posts a DeviceChangeEvent and copies addressing fields to hosted accessories.
 * register must be called before EventBus events are received. startDiscovery and stopDiscovery
 * pair the lock with the task.
 */
package com.quavofen.ndconnect;

import de.greenrobot.event.EventBus;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;

import com.quavofen.cloudclient.CloudClientManager.ServiceDiscoveryEvent;
import com.quavofen.ndconnect.database.Accessory;
import com.quavofen.ndconnect.provider.StorageClass;
import com.quavofen.ndconnect.util.DeviceUtil;
import com.quavofen.ndconnect.util.NdLog;

import java.io.IOException;

public class CentralServiceDiscovery {

    /**
     * Created on the first getInstance call and never replaced; contexts passed on later calls are
     * ignored.
     */
    private static CentralServiceDiscovery instance = null;
    /**
     * Holds the application context, so the singleton does not keep an activity alive.
     */
    private static Context appContext;

    DeviceManager store;

    /**
     * True from startDiscoveryTask until stopDiscoveryTask, whatever the task itself does in
     * between.
     */
    private boolean discovering;
    private WifiManager.MulticastLock multicastLock;

    private ServiceDiscoveryTask discoveryTask;

    /**
     * EventBus path: an associated device is refreshed from the packet only when its current entry
     * is not wireless or has gone stale. DiscoveryResultListener makes no such check. Parse
     * failures are logged and the packet is dropped.
     */
    public void onEvent(ServiceDiscoveryEvent event) {
        NdLog.logDebug("CentralServiceDiscovery", "onEvent()");
        StorageClass sc;
        try {
            // parse the packet and decide
            sc = ServiceDiscoveryTask.parseServicePacket(event.data);
            if (sc != null) {
                // send event if it is in the list of current associates
                int index = store.indexOfDevice(sc.uuid);
                if (index != -1) {
                    if (!DeviceManager.associatedList.get(index).device.isWireless() || DeviceManager.associatedList.get(index).device.isStale()) {
                        updateDevice(sc);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static CentralServiceDiscovery getInstance(Context context) {
        if (instance == null) {
            // Must be set before the constructor runs, because the constructor reads appContext.
            appContext = context.getApplicationContext();
            instance = new CentralServiceDiscovery();
        }
        return instance;
    }

    private CentralServiceDiscovery() {
        NdLog.logDebug("CentralServiceDiscovery", "CentralServiceDiscovery()");
        // Get a device manager
        store = DeviceManager.getInstance(appContext);
        WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        // The lock is created once and reused by each start and stop.
        multicastLock = wifi.createMulticastLock("multicast.lock");
    }

    public void register() {
        EventBus.getDefault().register(this);
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    public boolean isDiscovering() {
        return discovering;
    }

    public void startDiscovery() {
        acquireMulticastLock();
        startDiscoveryTask();
    }

    public void stopDiscovery() {
        stopDiscoveryTask();
        releaseMulticastLock();
    }

    private void acquireMulticastLock() {
        multicastLock.acquire();
        NdLog.logDebug("CentralServiceDiscovery", "MulticastLock acquire");
    }

    private void releaseMulticastLock() {
        // Release is attempted only while the lock is held, so calling stopDiscovery before any
        // start is harmless.
        if (multicastLock.isHeld()) {
            multicastLock.release();
            NdLog.logDebug("CentralServiceDiscovery", "MulticastLock release");
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startDiscoveryTask() {
        discoveryTask = new ServiceDiscoveryTask(new DiscoveryResultListener(this));
        // From Honeycomb on, execute runs AsyncTasks one at a time, so the thread pool keeps this
        // long-running task from holding up other AsyncTasks.
        if (DeviceUtil.isHoneycombOrLater()) {
            discoveryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            discoveryTask.execute();
        }
        discovering = true;
    }

    private void stopDiscoveryTask() {
        if (discoveryTask != null) {
            // The socket is closed first to unblock a pending receive, which cancel(true) alone
            // may not interrupt.
            if (discoveryTask.socket != null)
                discoveryTask.socket.close();
            discoveryTask.cancel(true);
            discovering = false;
        }
    }

    /**
     * Only the first associatedList entry with the same uuid is updated, and the event carries its
     * index. Each changed field is saved before the entry is replaced, so the comparisons run
     * against the old object.
     */
    void updateDevice(StorageClass newSC) {
        for (int i = 0; i < DeviceManager.associatedList.size(); i++) {
            if (newSC.uuid.equals(DeviceManager.associatedList.get(i).device.uuid)) {
                // persist name, type and capability changes
                if (!newSC.name.equals(DeviceManager.associatedList.get(i).device.name)) {
                    NdLog.logDebug("CentralServiceDiscovery", "Device name changed: " + newSC.name);
                    saveDeviceName(newSC);
                }
                if (newSC.deviceType != DeviceManager.associatedList.get(i).device.deviceType) {
                    NdLog.logDebug("CentralServiceDiscovery", "Device type changed: " + newSC.deviceType);
                    saveDeviceType(newSC);
                }
                if (newSC.capabilityFlag != DeviceManager.associatedList.get(i).device.capabilityFlag) {
                    NdLog.logDebug("CentralServiceDiscovery", "Device capability_flag changed: " + newSC.capabilityFlag);
                    saveCapabilityFlag(newSC);
                }
                DeviceManager.associatedList.get(i).device = newSC;
                DeviceChangeEvent update = new DeviceChangeEvent(this, i, newSC);
                EventBus.getDefault().post(update);
                break;
            }
        }

        // Accessories hosted by this device take the host's type, port, priority, IPv4 and IPv6
        // addresses and timestamp.
        for (int j = 0; j < AccessoryDeviceManager.devices.size(); j++) {
            Accessory accessory = AccessoryDeviceManager.devices.get(j);
            if (newSC.uuid.equals(accessory.hostUuid)) {
                // An accessory whose own uuid is not associated is skipped.
                int index = DeviceManager.getInstance(appContext).indexOfDevice(accessory.uuid);
                if (index != -1) {
                    DeviceManager.associatedList.get(index).device.type = newSC.type;
                    DeviceManager.associatedList.get(index).device.port = newSC.port;
                    DeviceManager.associatedList.get(index).device.priority = newSC.priority;
                    DeviceManager.associatedList.get(index).device.ip = newSC.ip;
                    DeviceManager.associatedList.get(index).device.ipv6 = newSC.ipv6;
                    DeviceManager.associatedList.get(index).device.timestamp = newSC.timestamp;
                }
            }
        }
    }

    /**
     * Each save passes the uuid plus only the changed column to addOrUpdateNextDrive.
     */
    private void saveDeviceName(StorageClass sc) {
        ContentValues values = new ContentValues();
        values.put("uuid", sc.uuid);
        values.put("name", sc.name);
        store.addOrUpdateNextDrive(values);
    }

    private void saveDeviceType(StorageClass sc) {
        ContentValues values = new ContentValues();
        values.put("uuid", sc.uuid);
        values.put("device_type", Integer.valueOf(sc.deviceType));
        store.addOrUpdateNextDrive(values);
    }

    private void saveCapabilityFlag(StorageClass sc) {
        ContentValues values = new ContentValues();
        values.put("uuid", sc.uuid);
        values.put("capability_flag", Long.valueOf(sc.capabilityFlag));
        store.addOrUpdateNextDrive(values);
    }

}
