/*
 * Hands state over through statics. Callers set the folder name, display names, queue, order and
 * listener, then play() copies the queue or the given paths into tracks and starts
 * MediaPlaybackService with the play action. The service reads tracks and startIndex when that
 * intent arrives, and calls back through getTrackName and notifyListener. Nothing is reset between
 * calls, so a queue or order set earlier still applies to later plays.
 */
package com.quavofen.ndconnect.musicplayer;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Front end of the music player: the file lists call these statics to hand over what to play, and
 * play() starts {@link MediaPlaybackService}, which reads the playlist from here.
 */
public final class MusicPlayerService {

    /**
     * Told of every change the playback service reports (e.g. ".metachanged").
     */
    public interface OnChangeListener {
        void onChange(String what);
    }

    static String folderName;
    static String deviceUid;
    static List<String> trackNames;
    static OnChangeListener onChangeListener;
    static List<String> queue;
    static List<Integer> playlistOrder;
    static List<String> tracks = new ArrayList<String>();
    static int startIndex;

    private MusicPlayerService() {
    }

    public static void setFolderName(String name) {
        folderName = name;
    }

    public static void setDeviceUid(String uid) {
        deviceUid = uid;
    }

    /**
     * Display names of the tracks, in the order of the paths given to play(); null shows the file
     * names of the paths.
     */
    public static void setTrackNames(List<String> names) {
        trackNames = names;
    }

    public static void setOnChangeListener(OnChangeListener listener) {
        onChangeListener = listener;
    }

    /**
     * A queue set here is played instead of the paths given to play(); null plays those paths.
     */
    public static void setQueue(List<String> list) {
        queue = list;
    }

    /**
     * Order in which the playlist positions are played (e.g. shuffled); null plays them in order.
     */
    public static void setPlaylistOrder(List<Integer> order) {
        playlistOrder = order;
    }

    /**
     * Plays the tracks (URLs or file paths) from the one at index, in the background.
     */
    public static void play(Context context, String[] paths, int index) {
        // A new list is built each time, so later changes to the caller's queue or array do not
        // affect what plays. When a queue is set, paths is not read.
        tracks = queue != null ? new ArrayList<String>(queue) : new ArrayList<String>(Arrays.asList(paths));
        startIndex = index;
        Intent intent = new Intent(context, MediaPlaybackService.class);
        intent.setAction(MediaPlaybackService.ACTION_PLAY);
        context.startService(intent);
    }

    /**
     * Name shown for the track at position i of the playlist.
     */
    static String getTrackName(int i) {
        // Names are matched by playlist slot. Beyond the end of trackNames, the name falls back to
        // the path.
        if (trackNames != null && i < trackNames.size()) {
            return trackNames.get(i);
        }
        String path = tracks.get(i);
        // Example: "/music/a/song.mp3" gives "song.mp3". A path without '/' is returned whole,
        // because lastIndexOf gives -1.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static void notifyListener(String what) {
        if (onChangeListener != null) {
            onChangeListener.onChange(what);
        }
    }
}
