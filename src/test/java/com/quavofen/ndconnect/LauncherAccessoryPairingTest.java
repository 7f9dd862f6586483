/*
 * Walks the accessory flow screen by screen. Each step's started Intent, fetched with
 * LauncherTestSupport.startedBy or the shadow's result-for record, is used to build the next
 * activity: ChooseNewDeviceTypeActivity, then ChoosePixiActivity, then
 * ChooseAssociateDeviceActivity, then LauncherActivity. Work that the app hands to services or the
 * looper only moves when the test idles the looper or calls runStartedServices. After pairing, the
 * test checks the hub's side (paired, sensitivity written) and the app's stored side (event link,
 * characteristics, launcher page).
 */
package com.quavofen.ndconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.quavofen.ndconnect.camerastream.NextCamActivity;
import com.quavofen.ndconnect.database.AssociateDbHelper;
import com.quavofen.ndconnect.pixi.PixiMotionActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.device.DeviceStandIn;
import standin.mqtt.HubStandIn;

/**
 * Adding a sensor accessory through the plug's MQTT hub, from the device list's add screen: the
 * hub answers the scan, the accessory is paired and stored with its characteristics, the app's
 * setting reaches it, a camera is linked to it, and the launcher shows its page, which opens the
 * sensor's screen and its camera.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherAccessoryPairingTest {

	/**
	 * Supplies the hub and the device that hosts it. As a Rule, it is set up before the test body
	 * runs.
	 */
	@Rule
	public final PixiTestWorld world = new PixiTestWorld();
	/**
	 * Kept in fields so tearDown can close whichever screen is still open when an assertion fails
	 * part way through.
	 */
	private ActivityController<ChoosePixiActivity> chooseController;
	private ActivityController<LauncherActivity> launcherController;
	@Rule
	public final LauncherTestSupport.Plugs plugs = new LauncherTestSupport.Plugs();

	@After
	public void tearDown() {
		if (launcherController != null) {
			launcherController.pause().stop().destroy();
		}
		if (chooseController != null) {
			chooseController.pause().stop().destroy();
		}
	}

	@Test
	public void pairAccessoryThroughHub() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HubStandIn.Accessory sensor = world.hub.addAccessory("g-1", "Hallway", "Pixi-G");
		// the hub holds another sensitivity than the one the app sets after pairing
		sensor.get("fe01").value = 3;
		LauncherTestSupport.phoneOnWifi(app, "HomeWiFi");
		// a camera the phone already paired, to film the sensor's events
		DeviceStandIn camera = plugs.paired(0x40000L);
		// Makes the host device known to the app before the add flow starts.
		PixiTestWorld.discover(world.device);

		// the device list's add button opens ChooseNewDeviceTypeActivity; the first tap on the
		// accessory button shows the firmware notice, the second the switch-on guide
		ActivityController<ChooseNewDeviceTypeActivity> types = Robolectric.buildActivity(ChooseNewDeviceTypeActivity.class).setup();
		// Under Robolectric, dialogs are recorded, so the notice can be read back through
		// ShadowAlertDialog.
		types.get().findViewById(R.id.device_pixi).performClick();
		assertEquals(types.get().getString(R.string.msg_check_fw_uptodate),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the click's posted work before the second tap. Without it, the guide
		// fragment may not exist yet.
		shadowOf(Looper.getMainLooper()).idle();
		types.get().findViewById(R.id.device_pixi).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The guide is found by its fragment tag; its Next button is what starts
		// ChoosePixiActivity.
		SwitchOnGuideDialog guide = (SwitchOnGuideDialog) types.get().getFragmentManager().findFragmentByTag("SwitchOnGuide");
		guide.getView().findViewById(R.id.textview_next).performClick();
		Intent toChoose = LauncherTestSupport.startedBy(types.get(), 2000);

		// the hub answers the scan with the accessory in range
		chooseController = Robolectric.buildActivity(ChoosePixiActivity.class, toChoose).setup();
		final ChoosePixiActivity choose = chooseController.get();
		final ListView rows = choose.getListView();
		// Each round announces the device again and runs services the app started, until exactly
		// one row is listed. It gives up after 30000 ms.
		LauncherTestSupport.waitFor("the accessory offered", 30000, () -> {
			world.device.announce();
			PixiTestWorld.runStartedServices();
			return rows.getAdapter().getCount() == 1;
		});
		shadowOf(rows).performItemClick(0);
		// Picks the first choice in the dialog that the row click opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Waits past the progress dialog for a showing dialog whose message is the pairing success
		// text.
		LauncherTestSupport.waitFor("the pairing result", 30000, () -> {
			PixiTestWorld.runStartedServices();
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			return !(latest instanceof ProgressDialog) && latest.isShowing()
					&& choose.getString(R.string.pixi_pair_success).equals(String.valueOf(shadowOf(latest).getMessage()));
		});
		// link a camera: the plugs that are cameras are offered
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the button's posted work so the request for ChooseAssociateDeviceActivity is
		// recorded.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult toLink = shadowOf(choose).getNextStartedActivityForResult();
		ChooseAssociateDeviceActivity link = Robolectric.buildActivity(ChooseAssociateDeviceActivity.class, toLink.intent).setup().get();
		// Only the camera plug paired earlier is offered, so the list has exactly one row.
		assertEquals(1, link.getListView().getAdapter().getCount());
		shadowOf(link.getListView()).performItemClick(0);
		// A picked row ends the link screen, and its result is then delivered to choose by hand,
		// because each screen here is built on its own.
		assertTrue(link.isFinishing());
		shadowOf(choose).receiveResult(toLink.intent, shadowOf(link).getResultCode(), shadowOf(link).getResultIntent());
		// Event "22" of accessory "g-1" must now point at the camera's uuid.
		assertEquals(camera.uuid(), AssociateDbHelper.getInstance(app).getAssociatedEvents("g-1", "22").get(0).associatedDevice);
		Intent toLauncher = LauncherTestSupport.startedBy(choose, 2000);
		assertEquals(LauncherActivity.class.getName(), toLauncher.getComponent().getClassName());
		// it finished itself
		chooseController.pause().stop().destroy();
		// Nulled so tearDown does not destroy this screen a second time.
		chooseController = null;

		assertTrue(world.hub.isPaired("g-1"));
		// Waits up to 10000 ms for the hub to hold 9 under fe01, replacing the 3 set at the start.
		assertEquals("9", String.valueOf(world.hub.awaitValue("g-1", "fe01", 9, 10000)));

		launcherController = Robolectric.buildActivity(LauncherActivity.class, toLauncher).setup();
		LauncherActivity launcher = launcherController.get();
		// The launcher opens on the new accessory's page.
		assertEquals(DeviceManager.getInstance(app).indexOfDevice("g-1"), launcher.currentIndex);
		assertEquals("Hallway", ((TextView) launcher.findViewById(R.id.textview_device_name)).getText().toString());
		AccessoryDeviceManager accessories = AccessoryDeviceManager.getInstance(app);
		// The accessory is stored under the device whose hub paired it.
		assertEquals(world.device.uuid(), AccessoryDeviceManager.devices.get(accessories.indexOfDevice("g-1")).hostUuid);
		// The stored iid must match the one the hub reported for characteristic "22".
		assertEquals(sensor.get("22").iid, accessories.getCharacteristic("g-1", "ff01", "22").iid);
		assertTrue(accessories.isCharacteristicEnabled("g-1", "ff01", "22"));

		// its page opens what the app paired it as: the icon the motion sensor's events, the camera
		// button the linked camera
		LauncherPageFragment page = (LauncherPageFragment) launcher.pagerAdapter.getExistingItem(launcher.currentIndex);
		page.getView().findViewById(R.id.textview_device_icon).performClick();
		Intent events = shadowOf(launcher).getNextStartedActivity();
		assertEquals(PixiMotionActivity.class.getName(), events.getComponent().getClassName());
		assertEquals("g-1", events.getStringExtra("uuid"));
		launcher.findViewById(R.id.textview_pixi_camera).performClick();
		Intent film = shadowOf(launcher).getNextStartedActivity();
		assertEquals(NextCamActivity.class.getName(), film.getComponent().getClassName());
		// The camera screen gets the camera plug's index in the device list, not the accessory's.
		assertEquals(DeviceManager.getInstance(app).indexOfDevice(camera.uuid()), film.getIntExtra("index", -1));
	}
}
