/*
 * Builds its list in onResume from NotificationDbHelper. For a snapshot of
 * AccessoryDeviceManager.devices it gathers each accessory's notifications from time 0 up to now,
 * sorts them with EventItem.compareTime and refreshes the adapter. The adapter and the delete
 * listeners work on the same notifications list, and the listeners redraw through refreshList. The
 * static foreground flag is raised in onResume and dropped in onPause.
 */
package com.quavofen.ndconnect;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.quavofen.ndconnect.database.Accessory;
import com.quavofen.ndconnect.database.EventItem;
import com.quavofen.ndconnect.database.NotificationDbHelper;
import com.quavofen.ndconnect.pixi.ThermoEventData;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The notification centre: every stored accessory notification (motion, button, threshold),
 * newest first, with the unread count per accessory; a swipe (or long press) offers delete.
 */
public class NotificationCenterActivity extends Activity {

	/**
	 * Static, so other code can ask through isInForeground without a reference to the activity.
	 */
	private static boolean inForeground = false;

	Context context;
	/**
	 * This one list instance is given to the adapter and to the listeners, so it is always cleared
	 * and refilled in place and never replaced.
	 */
	List<EventItem> notifications = new ArrayList<EventItem>();
	NotificationDbHelper eventStore;
	SwipeMenuListView listView;
	private NotificationAdapter adapter;

	/**
	 * True while this screen is in front; new events are then shown here, not as system
	 * notifications.
	 */
	public static boolean isInForeground() {
		return inForeground;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept as a field because the helper listeners and the store lookup use it.
		context = this;
		setContentView(R.layout.activity_notification_center);
		eventStore = NotificationDbHelper.getInstance(context);

		findViewById(R.id.imageview_back).setOnClickListener(new NotificationCloseListener(this));
		listView = (SwipeMenuListView) findViewById(R.id.listview_notifications);
		adapter = new NotificationAdapter(this, context, notifications);
		listView.setAdapter(adapter);
		listView.setMenuCreator(new DeleteSwipeMenuCreator(this));
		listView.setOnMenuItemClickListener(new NotificationMenuListener(this));
		listView.setOnItemLongClickListener(new ItemLongClickListener(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is raised before the list loads, so events arriving during the reload already
		// count as shown here.
		inForeground = true;
		refreshNotifications();
	}

	@Override
	protected void onPause() {
		// The flag is lowered before super.onPause runs.
		inForeground = false;
		super.onPause();
	}

	/**
	 * Reloads the notifications of every known accessory from notification.db.
	 */
	final void refreshNotifications() {
		// Without this clear, each resume would append the same rows again.
		notifications.clear();
		AccessoryDeviceManager.getInstance(context);
		if (AccessoryDeviceManager.devices != null) {
			// The loop walks a copy, so a change to the shared devices list during the loop cannot
			// break the iteration.
			for (Accessory accessory : new ArrayList<Accessory>(AccessoryDeviceManager.devices)) {
				// Rows come from time 0 up to the current time, so every stored notification of
				// the accessory is included.
				notifications.addAll(eventStore.getNotificationsByUuidAndTime(accessory.uuid, 0, System.currentTimeMillis()));
			}
		}
		Collections.sort(notifications, new Comparator<EventItem>() {
			@Override
			public int compare(EventItem a, EventItem b) {
				return a.compareTime(b);
			}
		});
		refreshList();
	}

	final void refreshList() {
		// The adapter reads the shared list directly, so this notify is enough to redraw after any
		// change to it.
		adapter.notifyDataSetChanged();
		View empty = findViewById(R.id.textview_empty);
		// The empty text appears only when no notification is left, for example after the last one
		// is deleted.
		empty.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * The text of a row: threshold events are stored as their reading's JSON and shown as
	 * "Temperature 31.0" / "Humidity 80"; other events keep their stored text.
	 */
	final String getNotificationMessage(EventItem item) {
		if (("11".equals(item.type) || "10".equals(item.type)) && item.message != null
				&& item.message.startsWith("{")) {
			ThermoEventData data = new ThermoEventData();
			try {
				data.fromJson(item.message);
			} catch (JSONException e) {
				// A message that starts with "{" but is not valid JSON is shown as stored.
				return item.message;
			}
			// Type "11" is shown as a temperature and type "10" as a humidity, with the reading
			// taken from the parsed JSON.
			if ("11".equals(item.type)) {
				return getString(R.string.temperature) + " " + data.getValue() + Character.toString((char) 176);
			}
			// intValue drops any fraction, so a reading of 80.7 shows as 80%.
			return getString(R.string.humidity) + " " + data.getValue().intValue() + "%";
		}
		return item.message;
	}

	final int dp2px(int dp) {
		// Converts density-independent pixels for the current screen: 16 dp at density 2.0 gives
		// 32 px, and the cast truncates any fraction.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
}
