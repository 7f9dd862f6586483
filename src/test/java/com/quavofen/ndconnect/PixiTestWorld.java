/*
 * Builds and tears down, as a JUnit rule, everything the sensor tests talk to. In before, start
 * binds Paho's MqttService, starts a DeviceStandIn with an added capability bit, a Broker that
 * trusts it and a HubStandIn, and stores the plug as paired. In after, stop ends them in reverse
 * order. The public fields hand these objects to the test. pairAccessory, pairInList and discover
 * walk the app's own screens and LAN discovery, and runStartedServices executes the
 * AccessoryEventHandler intents the app queued meanwhile.
 */
package com.quavofen.ndconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.quavofen.ndconnect.mqttclient.MqttClientManager;

import org.eclipse.paho.android.service.MqttService;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;

import standin.device.DeviceStandIn;
import standin.mqtt.HubStandIn;
import standin.mqtt.Broker;

/**
 * The sensor tests' world: the device stand-in as the hub (plug with the MQTT capability), the
 * mosquitto broker the app reaches on the hub's discovered address and the hub/accessory
 * stand-in; accessories are paired through the app's device list. Paho's MqttService is bound
 * the way MqttAndroidClient binds it.
 */
public final class PixiTestWorld extends ExternalResource {
    public DeviceStandIn device;
    public Broker broker;
    public HubStandIn hub;
    /**
     * The token storePairedDevice returned for the admin login; it is also registered with the
     * broker for the device's uuid.
     */
    public String token;

    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    /** Starts device, broker and hub stand-ins and stores the hub as an associated, discovered plug. */
    private void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Done first, so any bind the app makes later receives the registered binder.
        bindMqttService(app);
        // Each run gets a fresh temporary directory for the device's files; "adminpass1" is the
        // admin password the device starts with.
        device = DeviceStandIn.start(Files.createTempDirectory("pixi-dev").toFile(), "adminpass1");
        // With announcing off, the plug is only found when a caller invokes announce, as discover
        // and the notification test do.
        device.setAnnouncing(false);
        // The same capability value is passed to storePairedDevice below, so the stored entry and
        // the running device agree.
        device.setCapability(DeviceStandIn.DEFAULT_CAPABILITY | 0x200000L);
        broker = Broker.start().trust(device);
        token = LauncherTestSupport.storePairedDevice(DeviceManager.getInstance(app), device, "admin", DeviceStandIn.DEFAULT_CAPABILITY | 0x200000L);
        // the sensor screens log in with the hub's uid and the same token
        broker.login(device.uuid(), token);
        // A static field, so the port applies to every client MqttClientManager creates from here
        // on; stop never resets it.
        MqttClientManager.mqttPort = broker.port();
        // Started last because it needs the running broker and the device.
        hub = HubStandIn.start(broker, device);
    }

    /**
     * Pairs an accessory the hub reports (paired with the hub, not yet with the phone) as a user
     * does: the device list, opened as the launcher opens it, shows it as a grey row whose mask
     * pairs it through the hub; back on the launcher the list is reloaded. Runs LAN discovery.
     */
    public void pairAccessory(HubStandIn.Accessory accessory) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Discovery runs first, so the plug's entry holds its LAN address before the list screen
        // is opened.
        discover(device);
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class).setup();
        pairInList(list.get(), accessory.uuid);
        // Leaves the list through pause, stop and destroy, as leaving the screen would.
        list.pause().stop().destroy();
        // what the test starts itself comes next
        shadowOf(app).clearStartedServices();
        // Reloads the devices, as the launcher does on return, so the new accessory is in
        // DeviceManager's data.
        DeviceManager.getInstance(app).refresh();
    }

    /** Taps the mask of the accessory's grey row in the device list; waits until the app stored it. */
    public static void pairInList(final DeviceListActivity list, final String uuid) throws Exception {
        // Each poll first runs the services the app has queued, because Robolectric does not run
        // started services by itself, and then scans the rows again.
        LauncherTestSupport.waitFor("the grey row of " + uuid, 20000, () -> {
            runStartedServices();
            return row(list, uuid) != -1;
        });
        // Builds the row's view through the adapter with no recycled view and clicks its
        // item_mask, the control that starts pairing through the hub.
        list.adapter.getView(row(list, uuid), null, list.getListView()).findViewById(R.id.item_mask).performClick();
        // the wait dialog closes once the push subscription is answered or has timed out
        LauncherTestSupport.waitFor("the accessory " + uuid + " stored", 20000, () ->
                AccessoryDeviceManager.getInstance(list).indexOfDevice(uuid) != -1 && list.deviceWaitDialog.cancelled);
    }

    /**
     * Returns the first row whose address equals the uuid and whose kind is 3, or -1 when none
     * matches, for example while the list is still loading.
     */
    private static int row(DeviceListActivity list, String uuid) {
        for (int i = 0; i < list.items.size(); i++) {
            if (uuid.equals(list.items.get(i).address) && list.items.get(i).kind == 3) {
                return i;
            }
        }
        return -1;
    }

    /** The app's LAN discovery receives the plug's packet, so its entry gets the plug's address. */
    public static void discover(DeviceStandIn plug) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The poll below reads the entry at this index, so the plug must already be stored in
        // DeviceManager's associated list.
        final int index = DeviceManager.getInstance(app).indexOfDevice(plug.uuid());
        CentralServiceDiscovery discovery = CentralServiceDiscovery.getInstance(app);
        discovery.register();
        discovery.startDiscovery();
        // Announces on every poll, so a packet sent before the app listens cannot leave the wait
        // hanging; the loop ends once the entry reports isLocalReachable.
        LauncherTestSupport.waitFor("the discovery packet of " + plug.uuid(), 10000, () -> {
            plug.announce();
            return DeviceManager.associatedList.get(index).device.isLocalReachable();
        });
        discovery.unregister();
        discovery.stopDiscovery();
    }

    /**
     * Stops the hub before the broker it publishes to, and releases the app's MQTT clients while
     * the broker is still up. The broker and device are stopped after that. Each null check covers
     * a start that failed partway.
     */
    private void stop() {
        if (hub != null) {
            hub.stop();
        }
        MqttClientManager.getInstance(RuntimeEnvironment.getApplication()).release();
        if (broker != null) {
            broker.stop();
        }
        if (device != null) {
            device.stop();
        }
        // the screens register the discovery monitor in onResume; a test ends without pausing them
        LauncherTestSupport.stopDiscovery(RuntimeEnvironment.getApplication());
    }

    /**
     * MqttAndroidClient starts and binds org.eclipse.paho.android.service.MqttService (declared in
     * the manifest); Robolectric hands the bind the service's own binder.
     */
    public static void bindMqttService(Application app) {
        // setupService creates the service, and the binder its onBind returns is registered for
        // the service's component, so the app's bindService calls receive it.
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                service.onBind(new Intent(app, MqttService.class)));
    }

    /** Runs the IntentServices the app started (e.g. AccessoryEventHandler) as Android would. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains the queue of started services. Only AccessoryEventHandler intents are run; any
        // other intent is taken off the queue and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName()
                    .equals(com.quavofen.ndconnect.mqttclient.AccessoryEventHandler.class.getName())) {
                // Builds, creates and handles the intent on the calling thread, one intent at a
                // time, so its work is done when this returns.
                Robolectric.buildIntentService(com.quavofen.ndconnect.mqttclient.AccessoryEventHandler.class, intent)
                        .create().handleIntent();
            }
        }
    }
}
