/*
 * Two tests of how the app follows the hub in the background. The first opens the launcher from an
 * accessory's notification. Re-announcing the hub and running the started services on each waitFor
 * pass, it waits first for a motion event on the message bar and then for the out-of-range label
 * once the hub marks the accessory disconnected. The second shows that DeviceListActivity still
 * drops the hub's unpaired accessory when the broker stops after a pause and resume. tearDown
 * destroys the launcher and clears discovery and the stored plugs through
 * LauncherTestSupport.cleanUp.
 */
package com.quavofen.ndconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Background state on the home screen: once discovery finds the hub the launcher connects to its
 * broker, an accessory's event raises the message bar (a tap on it opens the sensor's camera), and an accessory the hub reports out of
 * range is labelled so.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherHubStateTest {

	@Rule
	public final PixiTestWorld world = new PixiTestWorld();
	private ActivityController<LauncherActivity> controller;

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		LauncherTestSupport.cleanUp(RuntimeEnvironment.getApplication());
	}

	@Test
	public void hubEventsAndStateReachHomeScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LauncherTestSupport.phoneOnWifi(app, "HomeWiFi");
		world.pairAccessory(world.hub.addPairedAccessory("g-1", "Hallway", "Pixi-G"));

		// opened from the accessory's notification
		Intent intent = new Intent(app, LauncherActivity.class).putExtra("notification", "g-1");
		controller = Robolectric.buildActivity(LauncherActivity.class, intent).setup();
		final LauncherActivity launcher = controller.get();
		// The notification extra selects the accessory's page on creation, so currentIndex is
		// already its index without any swipe.
		assertEquals(DeviceManager.getInstance(app).indexOfDevice("g-1"), launcher.currentIndex);

		// Each pass announces the hub, runs the services that announcement started and fires the
		// event again, so a trigger sent before the launcher listens is repeated on the next pass.
		LauncherTestSupport.waitFor("the motion event on the message bar", 20000, () -> {
			world.device.announce();
			PixiTestWorld.runStartedServices();
			world.hub.trigger("g-1", "22");
			return launcher.messageBar.getVisibility() == View.VISIBLE;
		});
		assertEquals("g-1", launcher.messageBar.getMessage().uuid);
		assertEquals("22", launcher.messageBar.getMessage().type);
		// a tap opens the sensor's camera; the device list linked it to its hub, which is none
		launcher.messageBar.performClick();
		// The tap produces the cam_unplugged toast instead of opening a camera.
		assertEquals(launcher.getString(R.string.cam_unplugged), ShadowToast.getTextOfLatestToast());

		world.hub.setConnected("g-1", false);
		final TextView label = (TextView) launcher.findViewById(R.id.textview_wifi_name);
		LauncherTestSupport.waitFor("the accessory out of range", 20000, () -> {
			world.device.announce();
			PixiTestWorld.runStartedServices();
			return launcher.getString(R.string.mqtt_connection_lost).equals(label.getText().toString());
		});
		// still paired: the hub reports it, so it stays on the phone
		assertEquals("Hallway", ((TextView) launcher.findViewById(R.id.textview_device_name)).getText().toString());
	}

	@Test
	public void deviceListFollowsHubAfterResume() throws Exception {
		// the hub reports an accessory the phone has not paired: a grey row under the hub
		world.hub.addPairedAccessory("g-1", "Hallway", "Pixi-G");
		PixiTestWorld.discover(world.device);
		ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class).setup();
		final DeviceListActivity screen = list.get();
		LauncherTestSupport.waitFor("the grey row of g-1", 20000, () -> {
			PixiTestWorld.runStartedServices();
			return hasRow(screen, "g-1");
		});

		// another screen covers the list and goes away again; then the hub's broker goes down
		list.pause().resume();
		world.broker.stop();
		// Polled without running services, so the list has to clear the hub's accessory rows by
		// itself; the hub's own row must remain.
		LauncherTestSupport.waitFor("the hub's accessories cleared", 20000, () -> !hasRow(screen, "g-1"));
		assertTrue(hasRow(screen, world.device.uuid()));
		list.pause().stop().destroy();
	}

	/**
	 * Matches rows by address, which holds the uuid for the hub and for its accessories alike.
	 */
	private static boolean hasRow(DeviceListActivity list, String uuid) {
		for (DeviceItem item : list.items) {
			if (uuid.equals(item.address)) {
				return true;
			}
		}
		return false;
	}
}
