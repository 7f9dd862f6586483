/*
 * Exercises SettingsPixiActivity for a temperature/humidity sensor and for a motion sensor. Each
 * change is checked twice: in the value the hub holds for the characteristic, read with
 * world.hub.value, and in the text the settings screen shows. The helpers open the screen by the
 * accessory's DeviceManager index, click views, pop detail fragments and feed drag gestures to
 * bars. click and back end in a waitFor whose condition is at once true, used only for the pass it
 * makes before returning. The motion test also runs the registration and subscribe intent services
 * against a PushGatewayStandIn and follows the chooser that links a camera.
 */
package com.quavofen.ndconnect.pixi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.quavofen.ndconnect.ChooseAssociateDeviceActivity;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.LauncherTestSupport;
import com.quavofen.ndconnect.PixiTestWorld;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.gcm.RegistrationIntentService;
import com.quavofen.ndconnect.gcm.SubscribeIntentService;
import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.mqtt.HubStandIn;
import standin.push.PushGatewayStandIn;

/** The accessory settings publish each change to the accessory and show it back. */
@RunWith(RobolectricTestRunner.class)
public class PixiSettingsTest {
    @Rule
    public final PixiTestWorld world = new PixiTestWorld();

    /** Opens the settings as the launcher does: extra "index" = the accessory's place in the list. */
    private SettingsPixiActivity open(String uuid) throws Exception {
        // The settings screen is addressed by position in DeviceManager's device list, not by
        // uuid, so the uuid is turned into that index first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsPixiActivity.class);
        intent.putExtra("index", DeviceManager.getInstance(RuntimeEnvironment.getApplication()).indexOfDevice(uuid));
        final SettingsPixiActivity activity = Robolectric.buildActivity(SettingsPixiActivity.class, intent).setup().get();
        // the rows are greyed out until the accessory's services arrive
        LauncherTestSupport.waitFor("the services", 20000, () -> activity.findViewById(R.id.ll_settings_general).isEnabled());
        return activity;
    }

    /**
     * Clicks the view with this id, then lets waitFor make one pass with an always-true condition
     * before the test reads the screen.
     */
    private static void click(SettingsPixiActivity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        LauncherTestSupport.waitFor("the screen", 2000, () -> true);
    }

    /**
     * Back from a detail screen: Activity.onBackPressed pops the fragment back stack on a device;
     * Robolectric's shadow of it finishes the activity instead, so the pop is done here.
     */
    private static void back(SettingsPixiActivity activity) throws Exception {
        // popBackStackImmediate runs the pop at once instead of queuing it, so the main screen's
        // views can be found right after.
        activity.getFragmentManager().popBackStackImmediate();
        LauncherTestSupport.waitFor("the screen below", 2000, () -> true);
    }

    /** A finger put down at fromX on the view, moved to toX and lifted. */
    private static void drag(View view, float fromX, float toX) throws Exception {
        // All four events share the down time t, follow in 50 ms steps and run along the view's
        // vertical middle. For example, fromX 10 and toX 90 give moves to 50 and then 90 before
        // the lift at 90.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void renameAndThresholdsOfThermoSensor() throws Exception {
        HubStandIn.Accessory sensor = world.hub.addPairedAccessory("ht-s", "Lounge", "Pixi-HT");
        world.pairAccessory(sensor);
        final SettingsPixiActivity activity = open("ht-s");

        // rename on the main screen; the general screen then shows the name the accessory reports
        ((EditText) activity.findViewById(R.id.edittext_device_name)).setText("Den");
        // The hub stores the name under the accessory's characteristic "23". The wait reads the
        // hub's value, not the screen.
        click(activity, R.id.textview_save_device_name);
        LauncherTestSupport.waitFor("the hub to take the name", 10000, () -> "Den".equals(world.hub.value("ht-s", "23")));
        click(activity, R.id.ll_settings_general);
        LauncherTestSupport.waitFor("the reported name", 10000, () -> {
            // The general screen is the fragment tagged "fragment_general". The wait requires its
            // name field to be enabled and to hold the reported name.
            EditText name = (EditText) activity.getFragmentManager().findFragmentByTag("fragment_general")
                    .getView().findViewById(R.id.edittext_device_name);
            return name.isEnabled() && name.getText().toString().equals("Den");
        });
        back(activity);

        // temperature: one "greater" bound from the seek bar
        click(activity, R.id.fl_settings_temprature);
        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar_temprature);
        // The drag starts only after the bar is enabled, once the accessory's current threshold
        // has been loaded.
        LauncherTestSupport.waitFor("the threshold the accessory holds", 10000, seekBar::isEnabled);
        // Drags from a tenth to three quarters of the bar's width.
        drag(seekBar, seekBar.getWidth() / 10f, seekBar.getWidth() * 3 / 4f);
        // The shown bound is the progress less 20, so a progress of 75 reads "> 55".
        final int bound = seekBar.getProgress() - 20;
        final TextView range = (TextView) activity.findViewById(R.id.textview_range);
        assertEquals("> " + bound, range.getText().toString());
        // back at once: the main screen shows the threshold when the hub's answer comes
        back(activity);
        LauncherTestSupport.waitFor("the hub to take the temperature bound", 10000, () ->
                world.hub.value("ht-s", "fe02").toString().equals("{\"type\":\"trigger\",\"bounds\":[" + bound
                        + "],\"limit\":\"greater\"}"));
        // The main screen adds the degree sign, so a bound of 55 reads "Alert when above 55°".
        LauncherTestSupport.waitFor("the main screen", 10000, () -> ((TextView) activity.findViewById(R.id.textview_temprature))
                .getText().toString().equals("Alert when above " + bound + "\u00b0"));

        // humidity: an "outside" pair from the range bar's two thumbs (each reported while dragging and on release)
        click(activity, R.id.fl_settings_humidity);
        final SeekBar humidity = (SeekBar) activity.findViewById(R.id.seekbar_humidity);
        LauncherTestSupport.waitFor("the threshold the accessory holds", 10000, humidity::isEnabled);
        @SuppressWarnings("unchecked")
        final RangeSeekBar<Integer> bar = (RangeSeekBar<Integer>) activity.findViewById(R.id.rangeseekbar_humidity);
        // r is 12 dp converted to pixels, and w is the bar's width less r at each side. The first
        // drag moves the lower thumb from the left end to 30% of w; the second moves the upper
        // thumb from the right end to 70%.
        float r = 12 * activity.getResources().getDisplayMetrics().density;
        float w = bar.getWidth() - 2 * r;
        drag(bar, r, r + 0.3f * w);
        drag(bar, r + w, r + 0.7f * w);
        final int bottom = bar.getSelectedMinValue();
        final int top = bar.getSelectedMaxValue();
        // The selected values are checked to lie near 30 and 70, strictly between 20 and 40 and
        // between 60 and 80, rather than exactly, leaving room for rounding.
        assertTrue(bottom > 20 && bottom < 40 && top > 60 && top < 80);
        assertEquals(top + "%", ((TextView) activity.findViewById(R.id.textview_range_upper)).getText().toString());
        back(activity);
        LauncherTestSupport.waitFor("the hub to take the humidity pair", 10000, () -> {
            // Characteristic "fe03" must hold the pair, bottom then top, with the limit "outside".
            JSONObject held = (JSONObject) world.hub.value("ht-s", "fe03");
            return held.toString().equals("{\"type\":\"trigger\",\"bounds\":[" + bottom + "," + top + "],\"limit\":\"outside\"}");
        });
        // With 30 and 70, the row reads "Alert when outside 30%-70%".
        LauncherTestSupport.waitFor("the main screen", 10000, () -> ((TextView) activity.findViewById(R.id.textview_humidity))
                .getText().toString().equals("Alert when outside " + bottom + "%-" + top + "%"));
    }

    /**
     * Motion sensor: the alert switch blocks the screen until the push gateway answers,
     * the sensitivity is published and shown back, and a camera is linked and unlinked.
     */
    @Test
    public void alertSensitivityAndLinkedCameraOfMotionSensor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PushGatewayStandIn gateway = PushGatewayStandIn.start();
        try {
            // The gateway URL is written before RegistrationIntentService runs, so registration
            // reaches the local gateway. commit writes it synchronously.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("push_gateway_url", gateway.url()).commit();
            Intent register = new Intent(app, RegistrationIntentService.class);
            Robolectric.buildIntentService(RegistrationIntentService.class, register).create().handleIntent();
            // The camera row is added to DeviceManager so the chooser opened later has an entry to
            // pick. Its type and flag values are passed as given.
            ContentValues camera = new ContentValues(); // a camera paired with the phone
            camera.put("uuid", "cam-1");
            camera.put("name", "Porch cam");
            camera.put("device_type", 7);
            camera.put("capability_flag", 0x40000L);
            camera.put("role", "admin");
            camera.put("auth_token", "t");
            DeviceManager.getInstance(app).addOrUpdateNextDrive(camera);
            HubStandIn.Accessory sensor = world.hub.addPairedAccessory("pg-s", "Porch", "Pixi-G");
            world.pairAccessory(sensor);
            final SettingsPixiActivity activity = open("pg-s");

            // the alert off: the overlay blocks the screen until the gateway's answer arrives
            Switch alert = (Switch) activity.findViewById(R.id.switch_motion_alert);
            // The alert switch starts checked. Turning it off shows the pdialog overlay at once,
            // before any answer arrives.
            assertTrue(alert.isChecked());
            alert.performClick();
            final View overlay = activity.findViewById(R.id.pdialog);
            assertEquals(View.VISIBLE, overlay.getVisibility());
            Intent started;
            // Earlier started services are still queued, so entries are taken until the
            // SubscribeIntentService intent that the switch click queued. The loop does not stop
            // on its own if that intent is absent.
            do { // the MQTT service was started before
                started = shadowOf(app).getNextStartedService();
            } while (!started.getComponent().getClassName().equals(SubscribeIntentService.class.getName()));
            // Robolectric does not run intent services by itself, so handleIntent runs this one
            // inline. Only after that can the gateway answer and the overlay close.
            Robolectric.buildIntentService(SubscribeIntentService.class, started).create().handleIntent();
            LauncherTestSupport.waitFor("the overlay hidden", 10000, () -> overlay.getVisibility() == View.GONE);
            // The last request the gateway received is the one for this switch: a "mute" action
            // naming the sensor by its uuid as thing_uuid.
            JSONObject sent = gateway.requests().get(gateway.requests().size() - 1);
            assertEquals("mute", sent.getString("action"));
            assertEquals("pg-s", sent.getString("thing_uuid"));

            // sensitivity low (15), shown back on the main screen
            click(activity, R.id.fl_settings_motion);
            // Clicking low publishes 15 to characteristic "fe01". String.valueOf lets the check
            // pass whether the hub holds the value as a number or as a string.
            final View low = activity.findViewById(R.id.radiobutton_sensitivity_low);
            LauncherTestSupport.waitFor("the sensitivity the accessory holds", 10000, low::isEnabled);
            low.performClick();
            LauncherTestSupport.waitFor("the hub to take the sensitivity", 10000,
                    () -> "15".equals(String.valueOf(world.hub.value("pg-s", "fe01"))));
            back(activity);
            // Only the ending of the row's text is compared with the localised "low" string.
            LauncherTestSupport.waitFor("the main screen", 10000, () -> ((TextView) activity.findViewById(R.id.textview_sensitivity))
                    .getText().toString().endsWith(activity.getString(R.string.pixi_sensitivity_low)));

            // linked device: the device list linked the sensor to its hub, "erase" unlinks it; "+"
            // opens the chooser and the camera picked there is shown
            click(activity, R.id.ll_settings_grouped_cam);
            // The linked-device row starts with the hub's name; after erase it shows the text
            // "Camera".
            final TextView linked = (TextView) activity.findViewById(R.id.textview_plug_name);
            assertEquals(world.device.deviceName(), linked.getText().toString());
            click(activity, R.id.textview_erase);
            assertEquals("Camera", linked.getText().toString());
            click(activity, R.id.imageview_add);
            // The "+" icon starts ChooseAssociateDeviceActivity. Built from that intent, its first
            // list item is the camera added above, and picking it finishes the chooser.
            Intent choose = shadowOf(activity).getNextStartedActivity();
            ChooseAssociateDeviceActivity chooser = Robolectric.buildActivity(ChooseAssociateDeviceActivity.class, choose).setup().get();
            ListView list = chooser.getListView();
            list.performItemClick(null, 0, 0);
            assertTrue(chooser.isFinishing());
            // The chooser's result is not delivered back, so the fragment tagged "frgment_host" is
            // resumed by hand, after which it shows the chosen camera.
            activity.getFragmentManager().findFragmentByTag("frgment_host").onResume();
            assertEquals("Porch cam", linked.getText().toString());
        } finally {
            // The gateway is stopped even when an assertion fails, so its server does not outlive
            // the test.
            gateway.stop();
        }
    }
}
