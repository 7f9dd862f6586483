/*
 * Resolves the manifest's launcher activity from a MAIN/LAUNCHER intent, runs it, and follows the
 * intent it starts into LauncherActivity. Before that, one plug is started and stored as paired
 * with role admin, the phone is put on HomeWiFi, and the isrc_url preference is pointed at the
 * plug's host and port. The test then waits until the plug is reachable on the LAN, walks the
 * visible view tree to print every non-empty text, and requires the plug's name among them.
 */
package com.quavofen.ndconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.device.DeviceStandIn;

/**
 * Starts the app the way the launcher of the phone does (the manifest's MAIN/LAUNCHER intent,
 * the real NextDriveApplication and IntroActivity) with one plug paired and the device stand-in
 * running on this machine, and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

	@Rule
	public final LauncherTestSupport.Plugs standIns = new LauncherTestSupport.Plugs();
	private DeviceStandIn device;
	private ActivityController<LauncherActivity> launcherController;

	@After
	public void tearDown() {
		if (launcherController != null) {
			launcherController.pause().stop().destroy();
		}
	}

	@Test
	public void startShowsHomeScreen() throws Exception {
		device = standIns.start("adminpass1");
		// the disc lookup (rip) asks the device stand-in, which answers /ws/2/isrc/<ISRC>
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("isrc_url", "http://" + device.host() + ":" + device.port()).commit();
		// the phone already paired this plug (what AddDevice -> Associate leaves in the database)
		LauncherTestSupport.storePairedDevice(DeviceManager.getInstance(RuntimeEnvironment.getApplication()), device, "admin");
		LauncherTestSupport.phoneOnWifi(RuntimeEnvironment.getApplication(), "HomeWiFi");

		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		main.setClassName(RuntimeEnvironment.getApplication(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0).activityInfo.name);
		assertEquals(IntroActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(RuntimeEnvironment.getApplication() instanceof NextDriveApplication);

		ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class, main).setup();
		Intent next = LauncherTestSupport.startedBy(intro.get(), 2000);
		assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());

		launcherController = Robolectric.buildActivity(LauncherActivity.class, next).setup();
		final LauncherActivity launcher = launcherController.get();
		// the plug's page once its discovery packet arrived
		launcher.viewPager.setCurrentItem(DeviceManager.getInstance(launcher).indexOfDevice(device.uuid()));
		// Each pass re-announces the plug and refreshes the launcher page, so the view tree read
		// afterwards reflects the plug's current state; the check reads currentIndex, which the
		// line above set to the plug's page.
		LauncherTestSupport.waitFor("the plug reachable on the LAN", 10000, () -> {
			device.announce();
			launcher.refreshLauncherPage();
			return DeviceManager.associatedList.get(launcher.currentIndex).device.isLocalReachable();
		});

		List<String> texts = new ArrayList<String>();
		collectTexts(launcher.getWindow().getDecorView(), texts);
		System.out.println("First screen (" + launcher.getClass().getSimpleName() + "):");
		for (String text : texts) {
			System.out.println("  " + text);
		}
		assertTrue(texts.contains(device.deviceName()));
	}

	/**
	 * Depth first and parent before children: a view that is not VISIBLE is skipped together with
	 * all its children, and visible texts are collected in layout order, empty ones left out.
	 */
	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
