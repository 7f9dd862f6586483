/*
 * Stores one paired plug, then opens DeviceListActivity twice: once to pick the plug's row and
 * read back its result, and once to swipe the row open and delete it. Rows are looked up by
 * matching the plug's uuid against items, since their order is not assumed. After deletion, the
 * plug must be gone from both DeviceManager and the list's items.
 */
package com.quavofen.ndconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.device.DeviceStandIn;

/**
 * The device list the launcher opens (request 3, no extras): one row per stored device, picking
 * one returns its index, deleting one removes it (with what belongs to it) from the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherDeviceListTest {

	@Rule
	public final LauncherTestSupport.Plugs standIns = new LauncherTestSupport.Plugs();

	@Test
	public void pickAndDeleteDevice() throws Exception {
		DeviceStandIn device = standIns.start("adminpass1");
		DeviceManager deviceManager = DeviceManager.getInstance(RuntimeEnvironment.getApplication());
		LauncherTestSupport.storePairedDevice(deviceManager, device, "admin");

		// rows: the phone itself and the plug
		ActivityController<DeviceListActivity> first = Robolectric.buildActivity(DeviceListActivity.class).setup();
		// The phone's own row and the plug's row make two items.
		DeviceListActivity list = first.get();
		assertEquals(2, list.items.size());
		// Finds the plug's row by address and takes the other row if it is not at 1.
		int plugRow = device.uuid().equals(list.items.get(1).address) ? 1 : 0;
		shadowOf(list.getListView()).performItemClick(plugRow);
		// A pick finishes the screen with RESULT_OK and the plug's DeviceManager index as "index".
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		Intent result = shadowOf(list).getResultIntent();
		assertEquals(deviceManager.indexOfDevice(device.uuid()), result.getIntExtra("index", -1));
		first.pause().stop().destroy();

		// swipe the plug's row open, tap delete and confirm
		ActivityController<DeviceListActivity> second = Robolectric.buildActivity(DeviceListActivity.class).setup();
		DeviceListActivity again = second.get();
		SwipeMenuListView rows = again.swipeListView;
		// The list is laid out at 480 by 800 so openMenu has children to open. Without a layout it
		// has no row views.
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 480, 800);
		// Opens the swipe menu; the menu's first button is the delete action clicked next.
		rows.openMenu(plugRow);
		((SwipeMenuLayout) rows.getChildAt(plugRow - rows.getFirstVisiblePosition())).getMenuView().getChildAt(0).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm dialog names the plug by its device name.
		assertTrue(shadowOf(confirm).getMessage().toString().contains(device.deviceName()));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the deletion that the confirm posts.
		shadowOf(Looper.getMainLooper()).idle();

		// The plug is gone from DeviceManager's index, from the list's items, and from every
		// stored entry.
		assertEquals(-1, deviceManager.indexOfDevice(device.uuid()));
		assertEquals(1, again.items.size());
		for (AssociatedClass stored : deviceManager.getDevices()) {
			assertTrue(!device.uuid().equals(stored.device.uuid));
		}
		second.pause().stop().destroy();
	}
}
