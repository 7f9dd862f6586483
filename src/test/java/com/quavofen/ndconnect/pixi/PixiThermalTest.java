/*
 * Checks the temperature/humidity sensor screen, PixiThermalActivity, across live MQTT readings,
 * threshold events, history charts and the threshold-event list with its date picker. Readings
 * reach the screen only through world.hub.publishReading, so the waits republish until a view
 * shows the value. History is seeded as accessory events on world.device, and threshold events go
 * straight into NotificationDbHelper. shownRange waits for a chart tab's averages to change from
 * those of the previous tab. shownValues reads event rows by binding them through the list's
 * adapter. Live readings show rounded to one decimal, chart values to whole degrees.
 */
package com.quavofen.ndconnect.pixi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.NotificationCenterActivity;
import com.quavofen.ndconnect.LauncherTestSupport;
import com.quavofen.ndconnect.PixiTestWorld;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.database.EventItem;
import com.quavofen.ndconnect.datepicker.CalendarDay;
import com.quavofen.ndconnect.database.NotificationDbHelper;
import com.quavofen.ndconnect.mqttclient.MqttClientManager;
import com.quavofen.ndconnect.mqttclient.MqttConnection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.mqtt.HubStandIn;

/** The temperature/humidity sensor screen shows the readings its accessory publishes. */
@RunWith(RobolectricTestRunner.class)
public class PixiThermalTest {
    @Rule
    public final PixiTestWorld world = new PixiTestWorld();

    /** Opens the sensor's screen as the launcher does (extra "uuid"). */
    private static ActivityController<PixiThermalActivity> open(String uuid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PixiThermalActivity.class);
        intent.putExtra("uuid", uuid);
        // setup runs create, start and resume. The controller is returned so tests can pause and
        // resume the screen or read it.
        return Robolectric.buildActivity(PixiThermalActivity.class, intent).setup();
    }

    @Test
    public void liveReadingsArriveOverMqtt() throws Exception {
        HubStandIn.Accessory sensor = world.hub.addPairedAccessory("ht-1", "Kitchen", "Pixi-HT");
        world.pairAccessory(sensor);

        final PixiThermalActivity activity = open("ht-1").get();

        final TextView temperature = (TextView) activity.findViewById(R.id.textview_temprature);
        final TextView humidity = (TextView) activity.findViewById(R.id.textview_humidity);
        // Readings are republished on every poll because the screen may not be subscribed when the
        // first ones go out. 23.46 shows rounded to one decimal as 23.5.
        LauncherTestSupport.waitFor("a reading shown", 20000, () -> {
            world.hub.publishReading("ht-1", "11", 23.46);
            world.hub.publishReading("ht-1", "10", 41.25);
            return temperature.getText().toString().contains("23.5");
        });
        // 41.25 shows as 41.3. Only the prefix is checked, so any unit text after it does not
        // matter.
        assertTrue(humidity.getText().toString().startsWith("41.3"));
    }

    /**
     * A sensor without the battery characteristic ("68") shows its readings as well, also after the
     * user left its screen and came back.
     */
    @Test
    public void liveReadingsOfSensorWithoutBattery() throws Exception {
        // addPairedAccessoryWithout leaves characteristic "68" out of the accessory.
        world.pairAccessory(world.hub.addPairedAccessoryWithout("ht-nb", "Porch", "Pixi-HT", "68"));

        ActivityController<PixiThermalActivity> thermal = open("ht-nb");
        final TextView temperature = (TextView) thermal.get().findViewById(R.id.textview_temprature);
        LauncherTestSupport.waitFor("a reading shown", 20000, () -> {
            world.hub.publishReading("ht-nb", "11", 23.46);
            return temperature.getText().toString().contains("23.5");
        });
        // The pause and resume stand for leaving the screen and returning. The later value 24.46
        // differs from the first, so the wait cannot pass on the old text.
        thermal.pause().resume();
        LauncherTestSupport.waitFor("a later reading shown", 20000, () -> {
            world.hub.publishReading("ht-nb", "11", 24.46);
            return temperature.getText().toString().contains("24.5");
        });
    }

    /**
     * A threshold crossing is stored and counted once until a reading re-arms it, and the
     * notification centre lists what was stored.
     */
    @Test
    public void thresholdCrossingNotifiesOncePerCrossing() throws Exception {
        HubStandIn.Accessory sensor = world.hub.addPairedAccessory("ht-2", "Hall", "Pixi-HT");
        world.pairAccessory(sensor);
        PixiThermalActivity activity = open("ht-2").get();
        final TextView temperature = (TextView) activity.findViewById(R.id.textview_temprature);
        LauncherTestSupport.waitFor("the first reading", 20000, () -> {
            world.hub.publishReading("ht-2", "11", 20.0);
            return temperature.getText().toString().contains("20.0");
        });

        // the temperature threshold as the settings screen publishes it
        MqttClientManager manager = MqttClientManager.getInstance(activity);
        MqttConnection connection = manager.getTunnelConnection(world.device.uuid(), world.device.host(),
                world.broker.port(), true);
        manager.publish(connection, "ht-2/" + sensor.get("fe02").iid,
                "{\"value\":{\"type\":\"trigger\", \"bounds\":[30], \"limit\":\"greater\"}}");
        LauncherTestSupport.waitFor("the hub to take the threshold", 10000,
                () -> world.hub.value("ht-2", "fe02").toString().contains("greater"));

        // 31.0 is above the bound of 30, so one event is counted and stored for the sensor.
        final AccessoryEventManager counter = AccessoryEventManager.getInstance(activity);
        final NotificationDbHelper events = NotificationDbHelper.getInstance(activity);
        reading(temperature, 31.0);
        LauncherTestSupport.waitFor("the crossing stored", 10000, () -> counter.getEventCount("ht-2") == 1);
        // The stored event has type "11", the characteristic the readings were published on, and
        // its message marks it as triggered.
        EventItem stored = events.getLatestNotification("ht-2");
        assertEquals("11", stored.type);
        assertTrue(stored.message.contains("\"triggered\":true"));

        // 32.0 is still above 30, so it adds nothing. 25.0 falls below and re-arms the trigger,
        // and 33.0 then crosses again, making the count 2. Each reading waits until it is shown,
        // so they arrive in this order.
        reading(temperature, 32.0);
        assertEquals(1, counter.getEventCount("ht-2"));
        reading(temperature, 25.0);
        reading(temperature, 33.0);
        LauncherTestSupport.waitFor("the second crossing stored", 10000, () -> counter.getEventCount("ht-2") == 2);

        // The notification centre lists both crossings with their reading
        NotificationCenterActivity center = Robolectric.buildActivity(NotificationCenterActivity.class).setup().get();
        ListView list = (ListView) center.findViewById(R.id.listview_notifications);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.item_message)).getText().toString().contains("33.0"));
    }

    /**
     * A tap on the temperature row opens its history chart; the day, week and month tabs
     * show the highest and lowest averages of what the hub aggregates for their ranges, in the
     * unit chosen in the settings.
     */
    @Test
    public void historyChartsByDayWeekMonth() throws Exception {
        HubStandIn.Accessory sensor = world.hub.addPairedAccessory("ht-3", "Study", "Pixi-HT");
        world.pairAccessory(sensor);
        // setSoftware gives the hub a firmware version, and the chart is opened only after the app
        // has read that version into DeviceManager.
        world.device.setSoftware("2.0.1800");
        // hour is the start of the current hour and midnight the start of today; h and d are an
        // hour and a day in milliseconds.
        Calendar hour = Calendar.getInstance();
        hour.set(Calendar.MINUTE, 0);
        hour.set(Calendar.SECOND, 0);
        hour.set(Calendar.MILLISECOND, 0);
        Calendar midnight = (Calendar) hour.clone();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        long h = 3600000L, d = 24 * h;
        long[][] stored = { // time, reading: two in one hour (average 22), days back 2/3 (week), 20/25 (month)
                {hour.getTimeInMillis() - 2 * h + 60000, 20}, {hour.getTimeInMillis() - 2 * h + 120000, 24},
                {hour.getTimeInMillis() - 5 * h + 60000, 18},
                {midnight.getTimeInMillis() - 2 * d + h, 35}, {midnight.getTimeInMillis() - 3 * d + h, 5},
                {midnight.getTimeInMillis() - 20 * d + h, 40}, {midnight.getTimeInMillis() - 25 * d + h, -2}};
        // Each reading is stored as an accessory event of characteristic "11", with the reading as
        // its value text.
        for (long[] r : stored) {
            world.device.addAccessoryEvent("ht-3", "ff01", "11", String.valueOf(r[1]), r[0]);
        }

        ActivityController<PixiThermalActivity> thermal = open("ht-3");
        final PixiThermalActivity activity = thermal.get();
        // firmwareVersion on the hub's entry in associatedList stays null until the app has
        // fetched it.
        final int hub = DeviceManager.getInstance(activity).indexOfDevice(world.device.uuid());
        LauncherTestSupport.waitFor("the hub's firmware version", 10000,
                () -> DeviceManager.associatedList.get(hub).firmwareVersion != null);
        activity.findViewById(R.id.ll_temperature).performClick();

        // On the day tab the hourly averages are 22 (from 20 and 24) and 18, which gives "22°
        // 18°". An empty before accepts any loaded text.
        String day = shownRange(activity, "");
        assertEquals("22\u00b0 18\u00b0", day);
        // The chart's focus starts at the last point; a tap on the first shows its readings
        TextView detailHighest = (TextView) activity.findViewById(R.id.textview_detail_highest);
        TextView detailLowest = (TextView) activity.findViewById(R.id.textview_detail_lowest);
        // Focus starts at the last point, the hour holding 20 and 24, so the detail shows 24 and
        // 20.
        assertEquals("24\u00b0 20\u00b0", detailHighest.getText() + " " + detailLowest.getText());
        View chart = activity.findViewById(R.id.linechart);
        // A single ACTION_DOWN at 35 dp in pixels, half way down the chart, is the tap on the
        // first point. That hour holds only 18, so highest and lowest both read 18.
        float x = 35 * activity.getResources().getDisplayMetrics().density;
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, chart.getHeight() / 2f, 0));
        assertEquals("18\u00b0 18\u00b0", detailHighest.getText() + " " + detailLowest.getText());
        activity.findViewById(R.id.rb_interval_week).performClick();
        // Each tab's averages are awaited until they differ from the previous tab's text, so the
        // old tab's values are not read by mistake.
        String week = shownRange(activity, day);
        // The week holds the single readings 35 and 5 from two and three days back.
        assertEquals("35\u00b0 5\u00b0", week);
        activity.findViewById(R.id.rb_interval_month).performClick();
        // The month adds 40 and -2 from twenty and twenty-five days back.
        assertEquals("40\u00b0 -2\u00b0", shownRange(activity, week));
        assertEquals(activity.getString(R.string.temperature),
                ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.textview_title)).getText());

        // °F chosen in the sensor's settings: the day's averages and readings are converted as the points are
        thermal.pause();
        Intent settings = new Intent(activity, SettingsPixiActivity.class)
                .putExtra("index", DeviceManager.getInstance(activity).indexOfDevice("ht-3"));
        final ActivityController<SettingsPixiActivity> settingsScreen =
                Robolectric.buildActivity(SettingsPixiActivity.class, settings).setup();
        LauncherTestSupport.waitFor("the settings rows", 20000,
                () -> settingsScreen.get().findViewById(R.id.fl_settings_temprature).isEnabled());
        // The click adds the temperature fragment, and idling the main looper lets that happen
        // before its Fahrenheit radio button is looked up.
        settingsScreen.get().findViewById(R.id.fl_settings_temprature).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settingsScreen.get().findViewById(R.id.radiobutton_fahrenheit).performClick();
        settingsScreen.pause();
        final PixiThermalActivity inFahrenheit = open("ht-3").get();
        inFahrenheit.findViewById(R.id.ll_temperature).performClick();
        // The averages converted: 22 °C × 9/5 + 32 = 71.6 rounds to 72, and 18 °C gives 64.4, so
        // 64. The focused hour's 24 and 20 give 75.2, so 75, and 68.
        assertEquals("72\u00b0 64\u00b0", shownRange(inFahrenheit, ""));
        assertEquals("75\u00b0 68\u00b0", ((TextView) inFahrenheit.findViewById(R.id.textview_detail_highest)).getText()
                + " " + ((TextView) inFahrenheit.findViewById(R.id.textview_detail_lowest)).getText());
    }

    /**
     * The year tab shows its months in time order across the turn of the year (in January
     * both readings lie in one year), so its focus starts at the latest month.
     */
    @Test
    public void historyChartByYearInTimeOrder() throws Exception {
        world.pairAccessory(world.hub.addPairedAccessory("ht-y", "Loft", "Pixi-HT"));
        world.device.setSoftware("2.0.1800");
        // lastMonth is noon on the 10th one month back, and firstMonth is eleven months before
        // that. The two readings therefore sit in the first and twelfth of the year tab's twelve
        // months.
        Calendar lastMonth = Calendar.getInstance(); // noon on the 10th of last month
        lastMonth.set(Calendar.DAY_OF_MONTH, 10);
        lastMonth.set(Calendar.HOUR_OF_DAY, 12);
        lastMonth.add(Calendar.MONTH, -1);
        Calendar firstMonth = (Calendar) lastMonth.clone(); // the first month of the year tab
        firstMonth.add(Calendar.MONTH, -11);
        world.device.addAccessoryEvent("ht-y", "ff01", "11", "30", lastMonth.getTimeInMillis());
        world.device.addAccessoryEvent("ht-y", "ff01", "11", "10", firstMonth.getTimeInMillis());

        final PixiThermalActivity activity = open("ht-y").get();
        final int hub = DeviceManager.getInstance(activity).indexOfDevice(world.device.uuid());
        LauncherTestSupport.waitFor("the hub's firmware version", 10000,
                () -> DeviceManager.associatedList.get(hub).firmwareVersion != null);
        activity.findViewById(R.id.ll_temperature).performClick();
        String day = shownRange(activity, "");
        activity.findViewById(R.id.rb_interval_year).performClick();
        // Each month holds a single reading, so 30 and 10 are the highest and lowest averages.
        assertEquals("30\u00b0 10\u00b0", shownRange(activity, day));
        // The date label shows the focused month as "MMM, yyyy". It matches lastMonth only when
        // the months are in time order and the focus is on the latest.
        assertEquals(new SimpleDateFormat("MMM, yyyy").format(lastMonth.getTime()),
                ((TextView) activity.findViewById(R.id.textview_date)).getText().toString());
    }

    /**
     * The threshold-event list (opened from the sensor screen's menu icon) marks the days
     * with events in its date picker; a tap on one of them lists that day alone.
     */
    @Test
    public void datePickerSelectsADayOfThresholdEvents() throws Exception {
        HubStandIn.Accessory sensor = world.hub.addPairedAccessory("ht-d", "Attic", "Pixi-HT");
        world.pairAccessory(sensor);
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // There is one crossing at noon yesterday and two three days ago at 12:00 and 13:00. The
        // reading doubles as msg_id, which keeps the three ids distinct.
        long h = 3600000L, d = 24 * h, today = midnight.getTimeInMillis();
        // crossings stored earlier, as MqttCallbackHandler stores them
        long[][] stored = {{today - d + 12 * h, 31}, {today - 3 * d + 12 * h, 32}, {today - 3 * d + 13 * h, 33}};
        for (long[] r : stored) {
            // Each row carries the sensor uuid, the hub's gateway_uid and a message shaped like a
            // stored crossing: the value, triggered true and the trigger that was crossed.
            ContentValues values = new ContentValues();
            values.put("msg_id", r[1]);
            values.put("uuid", "ht-d");
            values.put("gateway_uid", world.device.uuid());
            values.put("name", "Attic");
            values.put("dev_type", 9);
            values.put("category", 1);
            values.put("srv_type", "ff01");
            values.put("type", "11");
            values.put("message", "{\"value\":" + r[1] + ".0,\"triggered\":true,\"trigger\":{\"type\":\"trigger\","
                    + "\"limit\":\"greater\",\"bounds\":[30]}}");
            values.put("timestamp", r[0]);
            NotificationDbHelper.getInstance(RuntimeEnvironment.getApplication()).addNotification(values);
        }
        try {
            // Running the checks inside the try lets the finally remove these rows even when an
            // assertion fails.
            eventsOfDays(today, d);
        } finally { // the notification store outlives the test
            NotificationDbHelper.getInstance(RuntimeEnvironment.getApplication()).deleteNotificationsByUuid("ht-d");
        }
    }

    private void eventsOfDays(long today, long d) throws Exception {
        ActivityController<PixiThermalActivity> thermal = open("ht-d");
        // The menu icon starts ThermoEventsActivity. The intent is taken from Robolectric's
        // record, and the thermal screen is paused as it would be behind the new one.
        thermal.get().getActionBar().getCustomView().findViewById(R.id.imageview_menu).performClick();
        Intent opened = shadowOf(thermal.get()).getNextStartedActivity();
        thermal.pause();
        ThermoEventsActivity events = Robolectric.buildActivity(ThermoEventsActivity.class, opened).setup().get();
        RecyclerView list = (RecyclerView) events.findViewById(R.id.recycler_view);
        // Newest first: yesterday's 31.0, then from three days ago 33.0 (13:00) before 32.0
        // (12:00).
        assertEquals("[31.0, 33.0, 32.0]", shownValues(list).toString());

        events.findViewById(R.id.textviewDate).performClick();
        GridView week = (GridView) events.findViewById(R.id.grid_date);
        // Every cell of the picker grid is checked: only the two days with events may be
        // available. The cell for three days ago is remembered so it can be tapped.
        int tapped = -1;
        for (int i = 0; i < week.getAdapter().getCount(); i++) {
            CalendarDay day = (CalendarDay) week.getAdapter().getItem(i);
            assertEquals(day.timestamp == today - d || day.timestamp == today - 3 * d, day.isAvailable());
            if (day.timestamp == today - 3 * d) {
                tapped = i;
            }
        }
        // Clicking that cell's position selects the day, after which the list holds only its two
        // events, 33.0 first.
        week.performItemClick(null, tapped, tapped);
        assertEquals("[33.0, 32.0]", shownValues(list).toString());
    }

    /** The readings of the event rows the list holds, top first. */
    @SuppressWarnings("unchecked")
    private static List<String> shownValues(RecyclerView list) {
        // Idling the main looper first lets posted list updates land before the rows are bound.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> values = new ArrayList<String>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            TextView value = (TextView) row.itemView.findViewById(R.id.textviewValue);
            // Rows whose view has no textviewValue are skipped, so only readings are collected.
            if (value != null) {
                values.add(value.getText().toString());
            }
        }
        return values;
    }

    /** Waits for the chart's highest and lowest averages (its load task runs off the main thread). */
    private static String shownRange(final PixiThermalActivity activity, final String before) throws Exception {
        // A one-element array lets the lambda pass out the last text it read, since a lambda can
        // capture only effectively final locals.
        final String[] shown = new String[1];
        LauncherTestSupport.waitFor("the chart's averages", 10000, () -> {
            TextView highest = (TextView) activity.findViewById(R.id.textview_highest);
            TextView lowest = (TextView) activity.findViewById(R.id.textview_lowest);
            // Until the chart shows, highest may be null. The wait passes only on non-empty text
            // that differs from before, so a tab switch counts only once its values have changed.
            shown[0] = highest == null ? "" : highest.getText() + " " + lowest.getText();
            return highest != null && highest.getText().length() > 0 && !shown[0].equals(before);
        });
        return shown[0];
    }

    private void reading(final TextView temperature, final double value) throws Exception {
        // The reading is always published for "ht-2". The wait looks for String.valueOf(value) in
        // the shown text, so 31.0 must appear as "31.0".
        world.hub.publishReading("ht-2", "11", value);
        LauncherTestSupport.waitFor("reading " + value, 10000,
                () -> temperature.getText().toString().contains(String.valueOf(value)));
    }
}
