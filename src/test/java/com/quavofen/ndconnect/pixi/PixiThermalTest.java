package com.quavofen.ndconnect.pixi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavofen.ndconnect.NotificationCenterActivity;
import com.quavofen.ndconnect.PixiTestWorld;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.database.EventItem;
import com.quavofen.ndconnect.database.NotificationDbHelper;
import com.quavofen.ndconnect.mqttclient.MqttClientManager;
import com.quavofen.ndconnect.mqttclient.MqttConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.mqtt.HubStandIn;

/** Job 3: the temperature/humidity sensor screen shows the readings its accessory publishes. */
@RunWith(RobolectricTestRunner.class)
public class PixiThermalTest {
    private final PixiTestWorld world = new PixiTestWorld();

    @Before
    public void setUp() throws Exception {
        world.start();
    }

    @After
    public void tearDown() {
        world.stop();
    }

    @Test
    public void liveReadingsArriveOverMqtt() throws Exception {
        HubStandIn.Accessory sensor = world.hub.addPairedAccessory("ht-1", "Kitchen", "Pixi-HT");
        world.storeAccessory(sensor, "23", "10", "11", "fe02", "fe03", "68");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PixiThermalActivity.class);
        intent.putExtra("uuid", "ht-1");
        final PixiThermalActivity activity = Robolectric.buildActivity(PixiThermalActivity.class, intent).setup().get();

        final TextView temperature = (TextView) activity.findViewById(R.id.textview_temprature);
        final TextView humidity = (TextView) activity.findViewById(R.id.textview_humidity);
        PixiTestWorld.waitFor("a reading shown", 20000, () -> {
            world.hub.publishReading("ht-1", "11", 23.46);
            world.hub.publishReading("ht-1", "10", 41.25);
            return temperature.getText().toString().contains("23.5");
        });
        assertTrue(humidity.getText().toString().startsWith("41.3"));
    }

    /**
     * Job 5: a threshold crossing is stored and counted once until a reading re-arms it, and the
     * notification centre lists what was stored.
     */
    @Test
    public void thresholdCrossingNotifiesOncePerCrossing() throws Exception {
        HubStandIn.Accessory sensor = world.hub.addPairedAccessory("ht-2", "Hall", "Pixi-HT");
        world.storeAccessory(sensor, "23", "10", "11", "fe02", "fe03", "68");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PixiThermalActivity.class);
        intent.putExtra("uuid", "ht-2");
        PixiThermalActivity activity = Robolectric.buildActivity(PixiThermalActivity.class, intent).setup().get();
        final TextView temperature = (TextView) activity.findViewById(R.id.textview_temprature);
        PixiTestWorld.waitFor("the first reading", 20000, () -> {
            world.hub.publishReading("ht-2", "11", 20.0);
            return temperature.getText().toString().contains("20.0");
        });

        // the temperature threshold as the settings screen publishes it
        MqttClientManager manager = MqttClientManager.getInstance(activity);
        MqttConnection connection = manager.getTunnelConnection(world.device.uuid(), world.device.host(),
                world.broker.port(), true);
        manager.publish(connection, "ht-2/" + sensor.get("fe02").iid,
                "{\"value\":{\"type\":\"trigger\", \"bounds\":[30], \"limit\":\"greater\"}}");
        PixiTestWorld.waitFor("the hub to take the threshold", 10000,
                () -> world.hub.value("ht-2", "fe02").toString().contains("greater"));

        final AccessoryEventManager counter = AccessoryEventManager.getInstance(activity);
        final NotificationDbHelper events = NotificationDbHelper.getInstance(activity);
        reading(temperature, 31.0);
        PixiTestWorld.waitFor("the crossing stored", 10000, () -> counter.getEventCount("ht-2") == 1);
        EventItem stored = events.getLatestNotification("ht-2");
        assertEquals("11", stored.type);
        assertTrue(stored.message.contains("\"triggered\":true"));

        reading(temperature, 32.0);
        assertEquals(1, counter.getEventCount("ht-2"));
        reading(temperature, 25.0);
        reading(temperature, 33.0);
        PixiTestWorld.waitFor("the second crossing stored", 10000, () -> counter.getEventCount("ht-2") == 2);

        // Job 5: the notification centre lists both crossings with their reading
        NotificationCenterActivity center = Robolectric.buildActivity(NotificationCenterActivity.class).setup().get();
        ListView list = (ListView) center.findViewById(R.id.listview_notifications);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.item_message)).getText().toString().contains("33.0"));
    }

    private void reading(final TextView temperature, final double value) throws Exception {
        world.hub.publishReading("ht-2", "11", value);
        PixiTestWorld.waitFor("reading " + value, 10000,
                () -> temperature.getText().toString().contains(String.valueOf(value)));
    }
}
