/*
 * Runnable posted with a delay that makes the thermal activity reconnect MQTT.
 */
package com.quavofen.ndconnect.pixi;

class ThermalRefreshRunnable implements Runnable {
    final PixiThermalActivity activity;

    ThermalRefreshRunnable(PixiThermalActivity activity) {
        this.activity = activity;
    }

    public void run() {
        this.activity.reconnectMqtt();
    }
}
