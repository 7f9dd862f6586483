package com.quavofen.ndconnect;

import com.quavofen.ndconnect.provider.StorageClass;

/**
 * Receives the devices found by ServiceDiscoveryTask
 */
public interface ServiceDiscoveryListener {

    /**
     * Called on the UI thread and never with null.
     */
    public void onServiceFound(StorageClass value);

}
