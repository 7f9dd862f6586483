/*
 * Helpers for this package's motion-sensor tests: a tiny video file to serve, opening
 * PixiMotionActivity for an accessory and waiting for its event list, and clicking a row as a user
 * would. openList polls the fragment's eventList until it has the expected size and, when not
 * empty, the first row's thumbnailUrl is set, so callers get a list that has finished loading.
 * tapRow forces a layout first, because without one the RecyclerView has no row views to click.
 */
package com.quavofen.ndconnect.pixi;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.quavofen.ndconnect.LauncherTestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Opens the motion sensor's event list as LauncherActivity.openPixiMotion does, once its hub holds events. */
final class PixiMotionSupport {
    private PixiMotionSupport() {
    }

    /** A small file the device stand-in serves as a recording. */
    static File videoFile() throws Exception {
        File video = Files.createTempFile("motion", ".mp4").toFile();
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        return video;
    }

    /** Starts PixiMotionActivity for the accessory and waits until its list shows the given number of rows. */
    static PixiMotionActivity openList(String uuid, final int rows) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PixiMotionActivity.class);
        intent.putExtra("uuid", uuid);
        PixiMotionActivity activity = Robolectric.buildActivity(PixiMotionActivity.class, intent).setup().get();
        final EventListFragment list = activity.eventListFragment;
        // With rows 0 the thumbnail check is skipped, since there is no first row to read.
        LauncherTestSupport.waitFor(rows + " listed events", 20000, () -> list.eventList.size() == rows
                && (rows == 0 || list.eventList.get(0).thumbnailUrl != null));
        return activity;
    }

    /** Taps the list row at the position as a user does (the row view the RecyclerView laid out). */
    static void tapRow(PixiMotionActivity activity, int position) throws Exception {
        final RecyclerView recycler = (RecyclerView) activity.findViewById(com.quavofen.ndconnect.R.id.recycler_view);
        // measure(0, 0) passes unspecified specs and layout forces a 480 by 800 box, so the
        // RecyclerView lays out its rows without a real window sizing it.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        LauncherTestSupport.waitFor("the laid out row", 5000, () -> recycler.findViewHolderForAdapterPosition(position) != null);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
    }
}
