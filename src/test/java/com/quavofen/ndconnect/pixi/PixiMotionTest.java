/*
 * Drives the motion sensor's event list screen against the hub, device and broker that the
 * PixiTestWorld rule provides, and checks it from the user's side. Each test pairs its own
 * accessory on the world's hub and opens PixiMotionActivity. Events, thumbnails and older pages
 * arrive over the hub connection and from background work, so the tests poll with
 * LauncherTestSupport.waitFor. Assertions read the EventListFragment's eventList and the views its
 * adapter binds. The second test also checks the rows that the app's NotificationDbHelper keeps.
 */
package com.quavofen.ndconnect.pixi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quavofen.ndconnect.LauncherTestSupport;
import com.quavofen.ndconnect.PixiTestWorld;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.database.EventItem;
import com.quavofen.ndconnect.database.NotificationDbHelper;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import standin.mqtt.HubStandIn;

/**
 * The motion sensor's event list shows a motion event with its recording's thumbnail, loads
 * older events on a pull at its bottom and deletes all events. (Deleting one event goes through the
 * recording detail screen: PixiRecordingTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class PixiMotionTest {
    @Rule
    public final PixiTestWorld world = new PixiTestWorld();

    @Test
    public void motionEventListedWithRecordingThumbnail() throws Exception {
        // The accessory has to be added on the hub and then paired in the app, so the screen
        // opened below can find it by the uuid "pg-1".
        HubStandIn.Accessory sensor = world.hub.addPairedAccessory("pg-1", "Door", "Pixi-G");
        world.pairAccessory(sensor);

        // as LauncherActivity.openPixiMotion opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PixiMotionActivity.class);
        // The screen looks up its sensor by this "uuid" extra, which must match the id given to
        // addPairedAccessory.
        intent.putExtra("uuid", "pg-1");
        PixiMotionActivity activity = Robolectric.buildActivity(PixiMotionActivity.class, intent).setup().get();
        final EventListFragment list = activity.eventListFragment;
        // The test holds the activity's tunnel connection to the world's device host and broker
        // port so it can wait until that connection is up. The trigger below is sent only after
        // that.
        final com.quavofen.ndconnect.mqttclient.MqttConnection connection = activity.mqttClientManager
                .getTunnelConnection(world.device.uuid(), world.device.host(), world.broker.port(), true);
        LauncherTestSupport.waitFor("the hub connection", 20000, () -> connection.isConnected());
        // Nothing signals that the subscriptions are in place, so the test lets 1.5 s pass after
        // connecting. This waitFor serves only as a timed wait with a 5 s ceiling.
        final long subscribed = System.currentTimeMillis() + 1500;
        LauncherTestSupport.waitFor("the subscriptions", 5000, () -> System.currentTimeMillis() > subscribed);

        // trigger returns the new event's id. recordVideo ties a 3000 ms recording of the test
        // video to that id, and that recording gives the row its thumbnail.
        long eventId = world.hub.trigger("pg-1", "22");
        world.hub.recordVideo(PixiMotionSupport.videoFile(), 3000, eventId);
        LauncherTestSupport.waitFor("the event with its thumbnail", 20000, () -> {
            // Services the app started run only when runStartedServices is called, so each poll
            // runs them again until the row has its thumbnail.
            PixiTestWorld.runStartedServices();
            return list.eventList.size() == 1 && list.eventList.get(0).thumbnailUrl != null;
        });
        EventItem row = list.eventList.get(0);
        assertEquals(eventId, row.msgId);
        assertTrue(row.thumbnailUrl, row.thumbnailUrl.startsWith("http://" + world.device.host()));

        // the row as the list binds it shows the snapshot
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler_view);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        View snapshot = null;
        // Rows are created and bound directly through the adapter rather than read from the
        // RecyclerView's children, so the check does not depend on which rows have been laid out.
        // The loop stops at the first row whose view has an imgSnapshot.
        for (int p = 0; p < adapter.getItemCount() && snapshot == null; p++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(p));
            adapter.bindViewHolder(holder, p);
            snapshot = holder.itemView.findViewById(R.id.imgSnapshot);
        }
        assertEquals(View.VISIBLE, snapshot.getVisibility());
    }

    /**
     * A pull at the list's bottom loads the week before; the menu's "delete all" empties the
     * list. (The app's database helper outlives a test, so this sensor has its own uuid.)
     */
    @Test
    public void pullLoadsOlderEventsAndDeleteAllEmptiesList() throws Exception {
        world.pairAccessory(world.hub.addPairedAccessory("pg-2", "Door", "Pixi-G"));
        long now = System.currentTimeMillis();
        File video = PixiMotionSupport.videoFile();
        // the hub's store: a recording of nine days ago, one of a minute ago
        long old = now - 9 * 24 * 3600 * 1000L;
        // Each event is stamped one second after its recording starts. addAccessoryEvent returns
        // the event id that addRecording links the recording to.
        world.device.addRecording(video, old, 3000, world.device.addAccessoryEvent("pg-2", "ff01", "22", "true", old + 1000));
        world.device.addRecording(video, now - 60000, 3000, world.device.addAccessoryEvent("pg-2", "ff01", "22", "true", now - 59000));
        PixiMotionActivity activity = PixiMotionSupport.openList("pg-2", 1);
        final EventListFragment list = activity.eventListFragment;

        // pull up at the list's bottom: the week before is loaded
        SwipyRefreshLayout pull = (SwipyRefreshLayout) activity.findViewById(R.id.swipyrefreshlayout);
        // The layout is measured and laid out at 480 x 800 by hand, so the touch coordinates below
        // fall inside it and it knows its own height.
        pull.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pull.layout(0, 0, 480, 800);
        long t = SystemClock.uptimeMillis();
        // All four events share the down time t, so they form one gesture. It is a 400-pixel
        // upward drag from near the bottom, y 700 to 300, made in two moves.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 700, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 500, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 200, 300, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 200, 300, 0));
        // The older event is appended after the recent one, so index 1 holds it, stamped one
        // second after its recording began.
        LauncherTestSupport.waitFor("the older event", 20000, () -> list.eventList.size() == 2);
        assertEquals(old + 1000, list.eventList.get(1).timestamp);

        // menu > delete all > yes
        activity.getActionBar().getCustomView().findViewById(R.id.imageview_menu).performClick();
        // Robolectric keeps the last PopupMenu shown, and its click listener is called directly
        // with the "delete all" item rather than by tapping a drawn popup.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.item_delete_all));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LauncherTestSupport.waitFor("the emptied list", 10000, () -> list.eventList.isEmpty());
        // The app's stored notifications for the hub device, from time 0 up to now, must be gone
        // as well, not only the rows on screen.
        assertEquals(0, NotificationDbHelper.getInstance(activity).getNotificationsByGatewayUidAndTime(world.device.uuid(), 0, now).size());
    }
}
