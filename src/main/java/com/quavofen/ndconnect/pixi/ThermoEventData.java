/*
 * Holds one threshold event: a reading value, whether it triggered, and the trigger details.
 * fromJson fills it with org.json and toJson writes it with Gson.
 */
package com.quavofen.ndconnect.pixi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class ThermoEventData implements EventsListener {

	@SerializedName("trigger")
	EventTrigger trigger;

	@SerializedName("triggered")
	boolean triggered = false;

	@SerializedName("value")
	private double value;

	public ThermoEventData() {

	}

	public void fromJson(String jsonData) throws JSONException {
		JSONObject object = new JSONObject(jsonData);

		// optDouble yields NaN when "value" is absent, and optBoolean yields false.
		value = object.optDouble("value");
		triggered = object.optBoolean("triggered");

		if (triggered) {
			// Trigger details are read only for a triggered event; a missing trigger object or
			// field then throws JSONException.
			JSONObject triggerObj = object.getJSONObject("trigger");

			trigger = new EventTrigger();
			trigger.type = triggerObj.getString("type");
			trigger.limit = triggerObj.getString("limit");
			JSONArray boundsArray = triggerObj.getJSONArray("bounds");
			for (int i = 0; i < boundsArray.length(); i++) {
				trigger.bounds.add(boundsArray.getInt(i));
			}
		}
	}

	@Override
	public String toJson() {
		// Special float serialization lets a NaN value from a missing "value" be written instead
		// of Gson rejecting it.
		return new GsonBuilder().serializeSpecialFloatingPointValues().create().toJson(this);
	}

	public Double getValue() {
		return value;
	}

	public String getTriggerLimit() {
		// Returns null for an event that did not trigger.
		return triggered ? trigger.limit : null;
	}

	public ArrayList<Integer> getTriggerBounds() {
		return triggered ? trigger.bounds : null;
	}

	public boolean isTriggered() {
		return triggered;
	}

}
