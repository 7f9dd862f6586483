package com.quavofen.ndconnect.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.quavofen.ndconnect.NextDriveApplication;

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

/** Job 6: register for push and mute/unmute an accessory's events at the push gateway. */
@RunWith(RobolectricTestRunner.class)
public class MediaPushTest {

    private PushGatewayStandIn gateway;
    private Application app;
    private final BlockingQueue<SubscribeEvent> events = new ArrayBlockingQueue<SubscribeEvent>(4);

    public void onEvent(SubscribeEvent e) {
        events.add(e);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        gateway = PushGatewayStandIn.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("push_gateway_url", gateway.url()).commit();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        gateway.stop();
    }

    private SubscribeEvent subscribe(String action, String thing, String... types) throws Exception {
        // as the accessory list does
        Intent intent = new Intent(app, SubscribeIntentService.class);
        intent.putExtra("action", action);
        intent.putExtra("receiver_uuid", NextDriveApplication.receiverUuid);
        intent.putExtra("thing_uuid", thing);
        intent.putExtra("thing_event_type", types);
        Robolectric.buildService(SubscribeIntentService.class, intent).create().get().onHandleIntent(intent);
        SubscribeEvent e = events.poll(10, TimeUnit.SECONDS);
        assertNotNull(e);
        return e;
    }

    @Test
    public void registersTokenThenMutesAndUnmutes() throws Exception {
        // a subscription before the app registered its token is refused
        assertFalse(subscribe("unmute", "acc-1", "FF01|22").success);

        Intent intent = new Intent(app, RegistrationIntentService.class);
        Robolectric.buildService(RegistrationIntentService.class, intent).create().get().onHandleIntent(intent);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
        PushGatewayStandIn.Registration r = gateway.registration(NextDriveApplication.uuid);
        assertNotNull(r.token);
        assertEquals(app.getPackageName(), r.appName);

        SubscribeEvent e = subscribe("unmute", "acc-1", "FF01|22", "FF01|25");
        assertTrue(e.success);
        assertEquals("acc-1", e.thingUuid);
        assertTrue(gateway.isUnmuted(NextDriveApplication.uuid, "acc-1", "ff01|25"));
        assertTrue(subscribe("mute", "acc-1", "FF01|25").success);
        assertFalse(gateway.isUnmuted(NextDriveApplication.uuid, "acc-1", "ff01|25"));
        assertTrue(gateway.isUnmuted(NextDriveApplication.uuid, "acc-1", "ff01|22"));
    }
}
