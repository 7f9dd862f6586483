/*
 * Receives devices found by the discovery task. It passes any result whose uuid is already
 * associated to CentralServiceDiscovery.updateDevice and ignores null or unknown ones. Unlike
 * onEvent, it makes no wireless or stale check.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.provider.StorageClass;

class DiscoveryResultListener implements ServiceDiscoveryListener {

    final CentralServiceDiscovery outer;

    DiscoveryResultListener(CentralServiceDiscovery centralServiceDiscovery) {
        this.outer = centralServiceDiscovery;
    }

    @Override
    public void onServiceFound(StorageClass device) {
        if (device != null) {
            // send event if it is in the list of current associates
            int index = outer.store.indexOfDevice(device.uuid);
            if (index != -1)
                outer.updateDevice(device);
        }
    }
}
