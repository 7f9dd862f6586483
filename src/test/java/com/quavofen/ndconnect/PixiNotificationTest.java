/*
 * Drives one motion event from the hub to the phone's notification shade. Before the test, the
 * PixiTestWorld rule starts the device, broker and hub. The test pairs an accessory and opens
 * LauncherActivity until its MQTT connection to the hub is up, then pauses it. The hub then
 * publishes an event, and the test checks the NotificationManager, the event counter and the
 * notification database. JUnit runs tearDown before the rule's own cleanup, so the screen is
 * destroyed before the world's pieces are stopped.
 */
package com.quavofen.ndconnect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.quavofen.ndconnect.database.NotificationDbHelper;
import com.quavofen.ndconnect.mqttclient.MqttClientManager;
import com.quavofen.ndconnect.mqttclient.MqttConnection;
import com.quavofen.ndconnect.pixi.AccessoryEventManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * With the home screen connected to the hub and the app then left, a motion event the hub
 * publishes over MQTT is stored, counted and shown as a system notification that opens the home
 * screen at the sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class PixiNotificationTest {
    @Rule
    public final PixiTestWorld world = new PixiTestWorld();
    /**
     * Kept so tearDown can stop and destroy the screen; it stays null when the test fails before
     * the activity is built, hence the null check there.
     */
    private ActivityController<LauncherActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.stop().destroy();
        }
        LauncherTestSupport.cleanUp(RuntimeEnvironment.getApplication());
    }

    @Test
    public void motionEventBecomesSystemNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        world.pairAccessory(world.hub.addPairedAccessory("pg-4", "Door", "Pixi-G"));
        LauncherTestSupport.phoneOnWifi(app, "HomeWiFi");
        controller = Robolectric.buildActivity(LauncherActivity.class, new Intent(app, LauncherActivity.class)).setup();
        // The test only polls isConnected on the connection returned for the device's uuid and
        // host; it never connects it itself.
        final MqttConnection hub = MqttClientManager.getInstance(app).getConnection(world.device.uuid(), world.device.host(), true);
        // Announces on every poll because the world starts the device with announcing off, so its
        // address only reaches the app through these packets; gives up after 20 s.
        LauncherTestSupport.waitFor("the home screen's hub connection", 20000, () -> {
            world.device.announce();
            return hub.isConnected();
        });
        // No event reports the subscriptions as made, so the test lets 1.5 s pass after the
        // connection is up before the hub publishes.
        final long subscribed = System.currentTimeMillis() + 1500;
        LauncherTestSupport.waitFor("the subscriptions", 5000, () -> System.currentTimeMillis() > subscribed);
        // the user leaves the app
        controller.pause();

        // trigger returns the id of the published event, compared at the end with the msgId the
        // app stored.
        long eventId = world.hub.trigger("pg-4", "22");
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until exactly one notification is posted; none, or more than one, keeps the wait
        // going until its 10 s run out.
        LauncherTestSupport.waitFor("the system notification", 10000, () -> shadowOf(manager).size() == 1);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The text is the accessory's name "Door", a tab, then the motion string resource.
        assertEquals("Door\t" + app.getString(R.string.event_motion_detected), shown.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent recovers the intent wrapped in the PendingIntent, so its target and its
        // "notification" extra, the accessory uuid, can be checked.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("pg-4", open.getStringExtra("notification"));
        // The one event must be both counted once for pg-4 and stored under the id the hub sent.
        assertEquals(1, AccessoryEventManager.getInstance(app).getEventCount("pg-4"));
        assertEquals(eventId, NotificationDbHelper.getInstance(app).getLatestNotification("pg-4").msgId);
    }
}
