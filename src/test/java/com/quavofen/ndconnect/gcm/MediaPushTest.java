/*
 * Runs push registration and per-event mute and unmute against PushGatewayStandIn, whose URL is
 * stored in default SharedPreferences under push_gateway_url before each test.
 * RegistrationIntentService and SubscribeIntentService are built by Robolectric and their
 * onHandleIntent called directly. SubscribeIntentService reports each outcome as a SubscribeEvent
 * on the default EventBus, which this class receives through onEvent into a small queue read by
 * the subscribe helper. The second test also pushes events through the gateway and checks they are
 * saved to the notification database and shown as system notifications, while muted or malformed
 * ones are not.
 */
package com.quavofen.ndconnect.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GcmListenerService;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.NextDriveApplication;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.database.EventItem;
import com.quavofen.ndconnect.database.NotificationDbHelper;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.push.PushGatewayStandIn;

/** Register for push and mute/unmute an accessory's events at the push gateway. */
@RunWith(RobolectricTestRunner.class)
public class MediaPushTest {

    private PushGatewayStandIn gateway;
    private Application app;
    /**
     * Capacity 4 bounds the events waiting; add throws IllegalStateException if a fifth arrives
     * before any is polled.
     */
    private final BlockingQueue<SubscribeEvent> events = new ArrayBlockingQueue<SubscribeEvent>(4);

    /**
     * EventBus finds this handler by its onEvent name and delivers posted SubscribeEvent objects
     * to it.
     */
    public void onEvent(SubscribeEvent e) {
        events.add(e);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        gateway = PushGatewayStandIn.start();
        // commit writes synchronously, so the URL is in place before any service reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("push_gateway_url", gateway.url()).commit();
        // The default EventBus is process-wide, so this registration must be undone in tearDown or
        // a later test instance would still receive events here.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        gateway.stop();
    }

    /**
     * Sends one subscribe request with the event types as a String array extra and blocks up to 10
     * s for the resulting SubscribeEvent; assertNotNull fails the test if none was posted.
     */
    private SubscribeEvent subscribe(String action, String thing, String... types) throws Exception {
        // as the accessory list does
        Intent intent = new Intent(app, SubscribeIntentService.class);
        intent.putExtra("action", action);
        intent.putExtra("receiver_uuid", NextDriveApplication.receiverUuid);
        intent.putExtra("thing_uuid", thing);
        intent.putExtra("thing_event_type", types);
        // Calling onHandleIntent directly runs the request on the test thread instead of the
        // service's worker.
        Robolectric.buildService(SubscribeIntentService.class, intent).create().get().onHandleIntent(intent);
        SubscribeEvent e = events.poll(10, TimeUnit.SECONDS);
        assertNotNull(e);
        return e;
    }

    private void register() {
        // as the launcher does on start
        Intent intent = new Intent(app, RegistrationIntentService.class);
        Robolectric.buildService(RegistrationIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void registersTokenThenMutesAndUnmutes() throws Exception {
        // a subscription before the app registered its token is refused
        assertFalse(subscribe("unmute", "acc-1", "FF01|22").success);

        // After register the sentTokenToServer flag is set and the gateway holds a registration
        // under NextDriveApplication.uuid with a token and the app's package name.
        register();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
        PushGatewayStandIn.Registration r = gateway.registration(NextDriveApplication.uuid);
        assertNotNull(r.token);
        assertEquals(app.getPackageName(), r.appName);

        SubscribeEvent e = subscribe("unmute", "acc-1", "FF01|22", "FF01|25");
        assertTrue(e.success);
        assertEquals("acc-1", e.thingUuid);
        // The gateway is queried with the lowercase type ff01|25 although FF01|25 was sent, so the
        // check expects the type to arrive in lowercase.
        assertTrue(gateway.isUnmuted(NextDriveApplication.uuid, "acc-1", "ff01|25"));
        // Muting one type leaves the other: FF01|25 goes back to muted while FF01|22 stays
        // unmuted.
        assertTrue(subscribe("mute", "acc-1", "FF01|25").success);
        assertFalse(gateway.isUnmuted(NextDriveApplication.uuid, "acc-1", "ff01|25"));
        assertTrue(gateway.isUnmuted(NextDriveApplication.uuid, "acc-1", "ff01|22"));
    }

    @Test
    public void unmutedEventIsPushedSavedAndNotified() throws Exception {
        // the hub the accessory reports through, paired before
        ContentValues row = new ContentValues();
        // The row's fields are those of a paired hub; refresh follows so the in-memory device list
        // picks up hub-1 before any push names it.
        row.put("uuid", "hub-1");
        row.put("name", "Hub");
        row.put("device_type", 9);
        row.put("role", "admin");
        row.put("auth_token", "t");
        DeviceManager.getInstance(app).addOrUpdateNextDrive(row);
        DeviceManager.getInstance(app).refresh();
        register();
        assertTrue(subscribe("unmute", "acc-1", "FF01|22").success);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // push returns how many messages the gateway delivered: 1 for the unmuted FF01|22 Motion
        // event, which becomes the latest saved EventItem for acc-1 with the motion-detected
        // string and the only notification, whose text is the alert Motion.
        assertEquals(1, gateway.push(app, "hub-1", "acc-1", "FF01|22", "Motion", true));
        EventItem saved = NotificationDbHelper.getInstance(app).getLatestNotification("acc-1");
        assertEquals(app.getString(R.string.event_motion_detected), saved.message);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Motion", shadowOf(n).getContentText().toString());

        // a muted event type is not pushed; a category without '|' is dropped, not a crash
        assertEquals(0, gateway.push(app, "hub-1", "acc-1", "FF01|25", "Button", true));
        // Built by hand and handed straight to GcmListenerService.deliver, bypassing the gateway;
        // the JSON carries ts, aps and pixi blocks but a category with no type part.
        Bundle data = new Bundle();
        data.putString("message", "{\"ts\":\"1\",\"aps\":{\"alert\":\"A\",\"category\":\"ff01\"},"
                + "\"pixi\":{\"msg_id\":9,\"uuid\":\"hub-1\",\"accessory_uid\":\"acc-1\","
                + "\"gateway_uid\":\"hub-1\",\"iid\":1,\"value\":true}}");
        GcmListenerService.deliver(app, "push-gateway", data);
        // Still one notification: neither the muted push nor the malformed message added another.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
