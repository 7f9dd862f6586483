/*
 * EventBus payload posted by updateDevice. It carries the changed list index, the StorageClass now
 * stored there and the discovery instance that posted it.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.provider.StorageClass;

public class DeviceChangeEvent {

    public final int index;
    public final StorageClass device;

    final CentralServiceDiscovery outer;

    public DeviceChangeEvent(CentralServiceDiscovery centralServiceDiscovery, int index, StorageClass device) {
        this.outer = centralServiceDiscovery;
        this.index = index;
        this.device = device;
    }
}
