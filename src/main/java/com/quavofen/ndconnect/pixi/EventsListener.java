package com.quavofen.ndconnect.pixi;

import org.json.JSONException;

/**
 * The data of a notification message, read from and written back to its stored JSON.
 */
public interface EventsListener {
    void fromJson(String jsonData) throws JSONException;

    String toJson();
}
