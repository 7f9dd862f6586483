/*
 * Opens each accessory screen with only a uuid extra, the way the launcher starts it, after
 * pairing the accessory through the hub. Readings are republished on every waitFor pass until the
 * views show them, so the check does not depend on when the screen subscribes. open keeps the one
 * live controller in screen and close destroys it, so each screen is closed before the next one
 * opens, and tearDown closes whatever is left. The second test checks that the calibration dialog
 * leaves both the standard pressure and its preference untouched when given non-numeric text.
 */
package com.quavofen.ndconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.mqtt.HubStandIn;

/**
 * The smart meter, atmosphere sensor and smart switch screens, opened as the launcher opens them
 * ("uuid" of the accessory), show the live state their accessory publishes through the hub.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherSensorScreensTest {

	@Rule
	public final PixiTestWorld world = new PixiTestWorld();
	/**
	 * The one screen open at a time; set by open and cleared by close.
	 */
	private ActivityController<? extends Activity> screen;

	@After
	public void tearDown() {
		close();
		LauncherTestSupport.cleanUp(RuntimeEnvironment.getApplication());
	}

	@Test
	public void screensShowLiveValues() throws Exception {
		HubStandIn.Accessory meter = world.hub.addPairedAccessory("m-1", "Meter", "SmartMeterDemo");
		HubStandIn.Accessory air = world.hub.addPairedAccessory("a-1", "Air", "AtmosphereDemo");
		HubStandIn.Accessory lamp = world.hub.addPairedAccessory("s-1", "Lamp", "SwitchDemo");
		world.pairAccessory(meter);
		world.pairAccessory(air);
		world.pairAccessory(lamp);

		SmartMeterActivity meterScreen = open(SmartMeterActivity.class, "m-1");
		final TextView instant = (TextView) meterScreen.findViewById(R.id.textview_instant_energy);
		final TextView total = (TextView) meterScreen.findViewById(R.id.textview_cumulate_energy);
		LauncherTestSupport.waitFor("the meter readings", 20000, () -> {
			// Both readings are sent on every pass, and both texts must match in the same poll,
			// with the W and Wh units the screen appends.
			world.hub.publishReading("m-1", "de11", 120);
			world.hub.publishReading("m-1", "de12", 3456);
			return instant.getText().toString().equals("120 W") && total.getText().toString().equals("3456 Wh");
		});
		close();

		// 1003.25 hPa is 10 hPa under the standard pressure: 90 m; red 1000 -> 52, green 1000 -> 26
		AtmosphereSensorActivity airScreen = open(AtmosphereSensorActivity.class, "a-1");
		final TextView pressure = (TextView) airScreen.findViewById(R.id.textview_atmosphere);
		final TextView red = (TextView) airScreen.findViewById(R.id.textview_Red);
		LauncherTestSupport.waitFor("the atmosphere readings", 20000, () -> {
			world.hub.publishReading("a-1", "de13", 1003.25);
			world.hub.publishColor("a-1", 1000, 1000, 512, 3000);
			// startsWith leaves whatever follows the pressure value unchecked; the red channel
			// must match in the same poll.
			return pressure.getText().toString().startsWith("90.0 m / 1003.25") && red.getText().toString().equals("52");
		});
		// Read once after the wait, because green arrives in the same publish as red.
		assertEquals("26", ((TextView) airScreen.findViewById(R.id.textview_Green)).getText().toString());
		close();

		// the switch is usable once the hub's broker is reached
		final SmartSwitchActivity switchScreen = open(SmartSwitchActivity.class, "s-1");
		LauncherTestSupport.waitFor("the switch's hub connection", 20000,
				() -> switchScreen.mqttClient != null && switchScreen.mqttClient.isConnected());
		assertTrue(switchScreen.powerSwitch.isEnabled());
	}

	@Test
	public void atmosphereCalibrationRefusesNonNumber() throws Exception {
		world.pairAccessory(world.hub.addPairedAccessory("a-1", "Air", "AtmosphereDemo"));
		AtmosphereSensorActivity airScreen = open(AtmosphereSensorActivity.class, "a-1");

		// the action bar's menu icon opens the calibration dialog; the field takes any text
		airScreen.getActionBar().getCustomView().findViewById(R.id.imageview_menu).performClick();
		AlertDialog calibration = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(calibration).getView()).setText("abcd");
		calibration.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// refused like a too short entry; the standard pressure stays as it was
		assertEquals("Invalid input value !", ShadowToast.getTextOfLatestToast());
		// Compared with zero tolerance, so standardPressure must be exactly unchanged.
		assertEquals(1013.25f, airScreen.standardPressure, 0f);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(airScreen).contains("STANDARD_ATM"));
	}

	/**
	 * Records the controller before returning the activity, so close and tearDown can destroy it
	 * even if the test fails right after.
	 */
	private <T extends Activity> T open(Class<T> type, String uuid) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("uuid", uuid);
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screen = controller;
		return controller.get();
	}

	private void close() {
		if (screen != null) {
			screen.pause().stop().destroy();
			screen = null;
		}
	}
}
