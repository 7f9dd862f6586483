package com.quavofen.ndconnect.pixi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quavofen.ndconnect.PixiTestWorld;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.database.EventItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.mqtt.HubStandIn;

/** Job 1: the motion sensor's event list shows a motion event with its recording's thumbnail. */
@RunWith(RobolectricTestRunner.class)
public class PixiMotionTest {
    private final PixiTestWorld world = new PixiTestWorld();

    @Before
    public void setUp() throws Exception {
        world.start();
    }

    @After
    public void tearDown() {
        world.stop();
    }

    @Test
    public void motionEventListedWithRecordingThumbnail() throws Exception {
        HubStandIn.Accessory sensor = world.hub.addPairedAccessory("pg-1", "Door", "Pixi-G");
        world.storeAccessory(sensor, "23", "22", "25", "fe01", "68");

        // as LauncherActivity.openPixiMotion opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PixiMotionActivity.class);
        intent.putExtra("uuid", "pg-1");
        PixiMotionActivity activity = Robolectric.buildActivity(PixiMotionActivity.class, intent).setup().get();
        final EventListFragment list = activity.eventListFragment;
        final com.quavofen.ndconnect.mqttclient.MqttConnection connection = activity.mqttClientManager
                .getTunnelConnection(world.device.uuid(), world.device.host(), world.broker.port(), true);
        PixiTestWorld.waitFor("the hub connection", 20000, () -> connection.isConnected());
        final long subscribed = System.currentTimeMillis() + 1500;
        PixiTestWorld.waitFor("the subscriptions", 5000, () -> System.currentTimeMillis() > subscribed);

        long eventId = world.hub.trigger("pg-1", "22");
        File video = Files.createTempFile("motion", ".mp4").toFile();
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        world.hub.recordVideo(video, 3000, eventId);
        PixiTestWorld.waitFor("the event with its thumbnail", 20000, () -> {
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
        for (int p = 0; p < adapter.getItemCount() && snapshot == null; p++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(p));
            adapter.bindViewHolder(holder, p);
            snapshot = holder.itemView.findViewById(R.id.imgSnapshot);
        }
        assertEquals(View.VISIBLE, snapshot.getVisibility());
    }
}
