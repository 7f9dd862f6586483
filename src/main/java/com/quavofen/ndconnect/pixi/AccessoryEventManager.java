/*
 * Keeps two records per uuid in a private SharedPreferences file, both stored as Gson JSON. A
 * video sync PixiEntry is stored under the 002_ prefix, and an EventCounter under the 001_ prefix.
 * Counters are cached in a map on first load, so later reads and increments use the cached object
 * and write its JSON back. A counter record that fails to parse is deleted from both the cache and
 * the preferences, and the call then returns its default result. Video sync info is never cached
 * and is read from preferences on each call.
 */
package com.quavofen.ndconnect.pixi;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class AccessoryEventManager {

    private final String TAG = "AccessoryEventManager";
    private final String PREF_NAME = "ACCESSORY_EVENT_PREF";
    private final int VERSION = 0;

    private final String COUNTER_KEY_PREFIX = "001_";
    private final String VIDEO_SYNC_KEY_PREFIX = "002_";

    /**
     * Counter cache keyed by uuid. Only the two getters and incrementEventCount add to it, and
     * removeEventCounter removes entries. setLastEventKeyId updates an entry that is already
     * cached but never adds one.
     */
    private Map<String, EventCounter> eventCounters = new HashMap<String, EventCounter>(0);
    private Map<String, PixiEntry> videoSyncInfos = new HashMap<String, PixiEntry>(0);

    private static AccessoryEventManager instance = null;
    private Context context;

    public AccessoryEventManager(Context context) {
        // Keeping the application context means the shared instance does not hold on to the
        // activity or service that created it.
        this.context = context.getApplicationContext();
    }

    /**
     * The first caller's context is used. Later calls return the same instance and ignore their
     * argument. The public constructor can still create separate instances, each with its own
     * cache.
     */
    public static AccessoryEventManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccessoryEventManager(context);
        }

        return instance;
    }

    public boolean setVideoSyncInfo(String uuid, PixiEntry syncInfo) {
        boolean returnValue = false;

        String key = VIDEO_SYNC_KEY_PREFIX + uuid;
        Gson gson = new Gson();

        String json = gson.toJson(syncInfo);

        Log.d(TAG, "setVideoSyncInfo(): " + key + ": " + json);

        // commit writes synchronously and returns whether the write succeeded, and that becomes
        // the result.
        returnValue = (getPreferencesEditor().putString(key, json).commit()) ? true : false;

        return returnValue;
    }

    public PixiEntry getVideoSyncInfo(String uuid) {
        String key = VIDEO_SYNC_KEY_PREFIX + uuid;

        // With no stored JSON the caller gets a fresh entry for the uuid instead of null.
        PixiEntry entry = new PixiEntry(uuid);

        String json = getPreferences().getString(key, null);
        if (json != null) {
            Gson gson = new Gson();
            entry = gson.fromJson(json, PixiEntry.class);
        }

        Log.d(TAG, "getVideoSyncInfo(): " + json + " / " + entry.getValues().length);
        return entry;
    }

    public long getLastEventKeyId(String uuid) {
        long returnValue = -1;

        // On a cache miss the counter is loaded from preferences. A missing record yields the
        // default counter with key id -1, and that default is cached as well. A corrupt record is
        // removed and -1 is returned.
        EventCounter counter = eventCounters.get(uuid);
        if (counter == null) {
            try {
                counter = loadEventCounter(uuid);
                returnValue = counter.getLastEventKeyId();
                eventCounters.put(uuid, counter);
            } catch (JsonSyntaxException e) {
                removeEventCounter(uuid);
            }
        } else {
            returnValue = counter.getLastEventKeyId();
        }

        return returnValue;
    }

    public int getEventCount(String uuid) {
        int returnValue = 0;

        // Uses the same load-and-cache path as getLastEventKeyId. The result is 0 both for a
        // missing record and for a corrupt one, and a corrupt one is removed.
        EventCounter counter = eventCounters.get(uuid);
        if (counter == null) {
            try {
                counter = loadEventCounter(uuid);
                returnValue = counter.getCount();
                eventCounters.put(uuid, counter);
            } catch (JsonSyntaxException e) {
                removeEventCounter(uuid);
            }
        } else {
            returnValue = counter.getCount();
        }

        return returnValue;
    }

    public boolean incrementEventCount(String uuid) {
        String key = COUNTER_KEY_PREFIX + uuid;
        boolean returnValue = false;

        Gson gson = new Gson();
        EventCounter counter = eventCounters.get(uuid);

        // On a miss the loaded counter is incremented before it is cached and written, so a
        // missing record is stored as count 1 with key id -1.
        if (counter == null) {
            try {
                counter = loadEventCounter(uuid);
                counter.incrementCount();

                String json = gson.toJson(counter);
                eventCounters.put(uuid, counter);
                returnValue = (getPreferencesEditor().putString(key, json).commit()) ? true : false;
            } catch (JsonSyntaxException e) {
                // A corrupt record is dropped rather than incremented, and the call still reports
                // true.
                returnValue = true;
                removeEventCounter(uuid);
            }
        } else {
            counter.incrementCount();
            String json = gson.toJson(counter);
            returnValue = (getPreferencesEditor().putString(key, json).commit()) ? true : false;
        }

        return returnValue;
    }

    /**
     * With a cached counter, the count is reset to 0 and keyId is stored. Without one, a record
     * with count 0 and keyId is written, and the cache stays empty.
     */
    public boolean setLastEventKeyId(String uuid, long keyId) {
        boolean returnValue = false;
        String key = COUNTER_KEY_PREFIX + uuid;

        Gson gson = new Gson();
        String json = null;
        EventCounter counter = eventCounters.get(uuid);

        if (counter != null) {
            counter.resetCount();
            counter.setLastEventKeyId(keyId);
            json = gson.toJson(counter);
        } else {
            json = gson.toJson(new EventCounter(uuid, 0, keyId));
        }

        returnValue = (getPreferencesEditor().putString(key, json).commit()) ? true : false;
        return returnValue;
    }

    public void removeEventCounter(String uuid) {
        String key = COUNTER_KEY_PREFIX + uuid;
        eventCounters.remove(uuid);

        Log.d(TAG, "removeAccessoryEventCounter():" + key);

        // apply writes asynchronously and reports nothing, so this method has no result. The cache
        // entry is removed before the preference is.
        getPreferencesEditor().remove(key).apply();
    }

    public void removeVideoSyncInfo(String uuid) {
        String key = VIDEO_SYNC_KEY_PREFIX + uuid;

        getPreferencesEditor().remove(key).commit();

        Log.d(TAG, "removeVideoSyncInfo():" + key);
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getPreferencesEditor() {
        return getPreferences().edit();
    }

    private EventCounter loadEventCounter(String uuid) {
        String key = COUNTER_KEY_PREFIX + uuid;
        SharedPreferences preferences = getPreferences();
        // The default JSON is used when no record exists. For uuid abc it is
        // {"uid":"abc","count":0,"last_event_keyid":-1}, which parses to count 0 and key id -1.
        String json = preferences.getString(key, String.format("{\"uid\":\"%s\",\"count\":%d,\"last_event_keyid\":%d}", uuid, 0, -1));

        Gson gson = new Gson();
        EventCounter counter = gson.fromJson(json, EventCounter.class);

        // Gson can return null rather than throw for some inputs, so a null parse also falls back
        // to a new counter with count 0 and key id -1.
        return (counter == null) ? new EventCounter(uuid, 0, -1L) : counter;
    }
}
