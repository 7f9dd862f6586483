/*
 * Drives one LauncherActivity through every kind of page and checks which activity or service each
 * home-screen control starts, and with which extras. Setup happens before the launcher is built:
 * the phone is put on Wi-Fi, a push gateway's URL is stored in default preferences, a disks-only
 * plug is paired, and two accessories are reported by the hub. The test then runs the push
 * registration service by hand, waits until both plugs answer on the LAN, and pairs both
 * accessories through pairFromDeviceList before any page is visited. Each check uses show to
 * select a page, click or clickIcon to act, and assertStarted or started to read what Robolectric
 * recorded.
 */
package com.quavofen.ndconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.quavofen.ndconnect.activity.FileListActivity;
import com.quavofen.ndconnect.activity.LocalEntryActivity;
import com.quavofen.ndconnect.gcm.RegistrationIntentService;
import com.quavofen.ndconnect.gcm.SubscribeIntentService;
import com.quavofen.ndconnect.pixi.PixiMotionActivity;
import com.quavofen.ndconnect.pixi.SettingsPixiActivity;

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
import standin.push.PushGatewayStandIn;

/**
 * The home screen's buttons on each kind of page (phone, plug, accessory) start the screen or
 * service the app pairs with them, with the extras it passes; the alarm switch mutes an accessory
 * through the push gateway. The accessories are those the hub reports, paired from the device list
 * the home screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherHomeActionsTest {

	/**
	 * Both fields are JUnit rules, so their setup and teardown wrap the test; world supplies the
	 * world.device and world.hub used below.
	 */
	@Rule
	public final PixiTestWorld world = new PixiTestWorld();
	@Rule
	public final LauncherTestSupport.Plugs plugs = new LauncherTestSupport.Plugs();
	private PushGatewayStandIn push;
	private ActivityController<LauncherActivity> controller;
	private LauncherActivity launcher;

	/**
	 * Destroys the launcher before stopping the push gateway. Each field stays null if the test
	 * fails before creating it, hence the null checks.
	 */
	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		if (push != null) {
			push.stop();
		}
	}

	@Test
	public void homeButtonsOpenTheirScreens() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DeviceManager devices = DeviceManager.getInstance(app);
		LauncherTestSupport.phoneOnWifi(app, "HomeWiFi");
		push = PushGatewayStandIn.start();
		// Stored before the launcher is built, so the registration and the later mute both go to
		// this gateway, whose requests are read at the end.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("push_gateway_url", push.url()).commit();
		// world.device is the hub with an optical drive (eject); one plug has disks only (photo
		// backup); the hub reports a motion sensor and a meter that were paired with it elsewhere
		DeviceStandIn disks = plugs.paired(0x10000L);
		world.hub.addPairedAccessory("g-1", "Hallway", "Pixi-G");
		world.hub.addPairedAccessory("m-1", "Meter", "SmartMeterDemo");

		// as IntroActivity opens it
		controller = Robolectric.buildActivity(LauncherActivity.class, new Intent(app, LauncherActivity.class)).setup();
		launcher = controller.get();
		// the push registration the launcher starts, run as Android runs it
		Robolectric.buildIntentService(RegistrationIntentService.class, started(RegistrationIntentService.class)).create().handleIntent();
		final DeviceStandIn[] all = {world.device, disks};
		// Each pass re-announces every plug and needs all of them reachable; the &= keeps one
		// unreachable plug from being hidden by a later reachable one. Both plugs must already be
		// stored, since an index of -1 would make the get fail.
		LauncherTestSupport.waitFor("the plugs reachable", 15000, () -> {
			boolean reachable = true;
			for (DeviceStandIn plug : all) {
				plug.announce();
				reachable &= DeviceManager.associatedList.get(devices.indexOfDevice(plug.uuid())).device.isLocalReachable();
			}
			return reachable;
		});
		// the device list opened from here pairs each accessory with its grey row's mask, one on
		// each opening
		pairFromDeviceList("g-1");
		pairFromDeviceList("m-1");

		// the phone: its own files
		show(0);
		clickIcon();
		// Request code -1 is what a plain startActivity records, so the phone's own files open
		// without expecting a result.
		assertStarted(LocalEntryActivity.class, -1, "index", 0);

		// the hub: its files, its settings, eject, the notification centre
		int hub = show(devices.indexOfDevice(world.device.uuid()));
		clickIcon();
		// The hub's file list is started with request code 1 and its settings with 4; each carries
		// the hub's page index as index.
		assertStarted(FileListActivity.class, 1, "index", hub);
		click(R.id.imageview_device_list);
		assertStarted(SettingsMainActivity.class, 4, "index", hub);
		click(R.id.textview_eject);
		// EjectService is a service, so it is read from the application's started services rather
		// than the launcher's started activities; click cleared that list just before.
		Intent eject = started(EjectService.class);
		assertEquals(hub, eject.getIntExtra("index", -1));
		click(R.id.imageview_notification_center);
		// A null extra makes assertStarted check only the class and the request code.
		assertStarted(NotificationCenterActivity.class, -1, null, null);

		// the disks-only plug: photo backup, after the one-time warning
		show(devices.indexOfDevice(disks.uuid()));
		click(R.id.textview_photo_backup);
		// Confirms the one-time warning; idling the main looper lets the confirmation's work run
		// before the service start is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent backup = started(PBUService.class);
		assertEquals(disks.uuid(), backup.getStringArrayListExtra("uuids").get(0));
		// The default of true means a missing auto extra fails this check, as does a true one.
		assertTrue(!backup.getBooleanExtra("auto", true));

		// the motion sensor: its events, its settings, its alarm switch
		show(devices.indexOfDevice("g-1"));
		clickIcon();
		assertStarted(PixiMotionActivity.class, -1, "uuid", "g-1");
		// The camera shortcut is visible on a Pixi's page; the meter's page below requires it to
		// be GONE.
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.textview_pixi_camera).getVisibility());
		click(R.id.imageview_device_list);
		// SettingsPixiActivity gets request code 6 and the current page index, not the uuid.
		assertStarted(SettingsPixiActivity.class, 6, "index", launcher.currentIndex);
		TextView alarm = (TextView) launcher.findViewById(R.id.textview_pixi_notification_switch);
		assertEquals(launcher.getString(R.string.pixi_alarm_switch_on), alarm.getText().toString());
		click(R.id.textview_pixi_notification_switch);
		Intent mute = started(SubscribeIntentService.class);
		assertEquals("mute", mute.getStringExtra("action"));
		// The mute intent is handled by hand, which sends it to the push gateway. The last request
		// the gateway recorded must carry action mute, and the switch label must flip from on to
		// off.
		Robolectric.buildIntentService(SubscribeIntentService.class, mute).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("mute", push.requests().get(push.requests().size() - 1).getString("action"));
		assertEquals(launcher.getString(R.string.pixi_alarm_switch_off), alarm.getText().toString());

		// the meter: no camera or alarm switch of a Pixi on its page; its screen
		show(devices.indexOfDevice("m-1"));
		assertEquals(View.GONE, launcher.findViewById(R.id.textview_pixi_camera).getVisibility());
		assertEquals(View.GONE, launcher.findViewById(R.id.textview_pixi_notification_switch).getVisibility());
		clickIcon();
		assertStarted(SmartMeterActivity.class, -1, "uuid", "m-1");
	}

	/**
	 * The home screen's device list (request 3) pairs the accessory the hub reports; back on the
	 * home screen, which was paused meanwhile.
	 */
	private void pairFromDeviceList(String uuid) throws Exception {
		click(R.id.textview_settings);
		ShadowActivity.IntentForResult open = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), open.intent.getComponent().getClassName());
		assertEquals(3, open.requestCode);
		// The launcher is paused while the list is built and used, and it is resumed before the
		// result is delivered.
		controller.pause();
		ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, open.intent).setup();
		PixiTestWorld.pairInList(list.get(), uuid);
		list.get().onBackPressed();
		// The result code and intent the list left behind are read from its shadow after it is
		// destroyed, and they are passed to the launcher's receiveResult together with the
		// request's intent.
		list.pause().stop().destroy();
		controller.resume();
		shadowOf(launcher).receiveResult(open.intent, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
		// Lets whatever the result handling posted to the main thread run before the next page is
		// shown.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Swipes to the page, as the pager's indicator reports it. */
	private int show(int index) {
		// With false there is no scroll animation, so after one idle currentIndex must already
		// equal the requested index; a mismatch fails here rather than in a later click.
		launcher.viewPager.setCurrentItem(index, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(index, launcher.currentIndex);
		return index;
	}

	private void clickIcon() {
		// The fragment is looked up through the adapter by the current index, so show must come
		// first; the icon sits in the page's own view, not in the activity's layout.
		LauncherPageFragment page = (LauncherPageFragment) launcher.pagerAdapter.getExistingItem(launcher.currentIndex);
		page.getView().findViewById(R.id.textview_device_icon).performClick();
	}

	/** The next start of this service (hub events may start others meanwhile); fails if none. */
	private static Intent started(Class<?> service) {
		// Skips, in order, every started service of another class. Each call consumes the intents
		// it skips, so a second call for the same service only finds a later start.
		Intent next;
		while (!(next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).getComponent().getClassName()
				.equals(service.getName())) {
		}
		return next;
	}

	private void click(int id) {
		View button = launcher.findViewById(id);
		// A hidden control fails here, before it is clicked.
		assertEquals(View.VISIBLE, button.getVisibility());
		// only what this click starts
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		button.performClick();
	}

	private void assertStarted(Class<?> screen, int requestCode, String extra, Object value) {
		// Consumes the launcher's next started activity, so the calls must follow the order in
		// which the clicks started the activities. The value is compared with equals against the
		// boxed extra, so an int index must be passed as an int.
		ShadowActivity.IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		if (extra != null) {
			assertEquals(value, started.intent.getExtras().get(extra));
		}
	}
}
