/*
 * Holds one alert threshold as a type, a limit name and an array of integer bounds, and converts
 * it to and from the "fe03" characteristic's JSON. The fragment reads incoming values with
 * parseJson and uses equals to decide whether to store them. It builds outgoing settings with
 * setLimit and setBounds and serialises them with toJson.
 */
package com.quavofen.ndconnect.pixi;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ThresholdCondition {


    private String type;
    int[] bounds;
    private String limit;

    final HumiditySettingFragment owner;

    /**
     * Defaults are type "trigger", no bounds and limit "outside"; outgoing settings keep the
     * "trigger" type.
     */
    public ThresholdCondition(HumiditySettingFragment owner) {
        this.owner = owner;
        type = "trigger";
        bounds = new int[0];
        limit = "outside";
    }

    /**
     * Null or empty input sets type and limit to "" and empties bounds. Missing keys give "", and
     * a missing bounds key gives an empty array. Invalid JSON leaves everything unchanged. If an
     * element can't be read as an int, type, limit and a partly filled bounds array have already
     * been replaced.
     */
    public void parseJson(String json) {
        if (json == null || json.length() <= 0) {
            type = limit = "";
            bounds = new int[0];
            return;
        }
        try {
            final JSONObject object = new JSONObject(json);
            type = object.optString("type");
            limit = object.optString("limit");
            final JSONArray bounds_array = object.optJSONArray("bounds");
            if (bounds_array != null) {
                bounds = new int[bounds_array.length()];
                for (int i = 0; i < bounds_array.length(); i++) {
                    bounds[i] = bounds_array.getInt(i);
                }
            }
            else {
                bounds = new int[0];
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setBounds(int[] bounds) {
        // Accepts one or two bounds and stores the given array itself; null, empty or longer
        // arrays throw.
        if (bounds != null && bounds.length > 0 && bounds.length <= 2) {
            this.bounds = bounds;
        }
        else {
            throw new IllegalArgumentException("Bad bounds value: " + bounds);
        }
    }

    public void setLimit(String limit) {
        // Only the five names checked here are accepted; any other value throws, and a null limit
        // throws a NullPointerException.
        if (limit.equals("outside") || limit.equals("within")
                || limit.equals("samller") || limit.equals("greater")
                || limit.equals("equal"))
        {
            this.limit = limit;
        }
        else {
            throw new IllegalArgumentException("Bad limit value: " + limit);
        }
    }

    public int[] getBounds() {
        return bounds;
    }

    public boolean hasBounds() {
        return bounds != null  &&  bounds.length > 0;
    }

    /**
     * Bounds [30, 70] give {"type":"trigger", "bounds":[30,70], "limit":"outside"}; type and limit
     * are inserted exactly as stored.
     */
    public String toJson() {
        final JSONArray array = new JSONArray();
        if (bounds != null) {
            for (final int i : bounds) {
                array.put(i);
            }
        }
        return String.format("{\"type\":\"%s\", \"bounds\":%s, \"limit\":\"%s\"}",
                type, array.toString(), limit);
    }

    @Override
    public String toString() {
        return toJson();
    }

    @Override
    public boolean equals(Object object) {
        // Equal means the same bounds length, limit and type, plus equal values when there are one
        // or two bounds. When both bounds are null, only limit and type are compared. Bounds of
        // three or more elements never compare equal, and non-ThresholdCondition objects never do
        // either.
        if (object instanceof ThresholdCondition) {
            final ThresholdCondition that = (ThresholdCondition) object;
            if (bounds != null  &&  that.bounds != null) {
                if (bounds.length != that.bounds.length) {
                    return false;
                }
                if (bounds.length == 0) {
                    return Objects.equals(this.limit, that.limit) &&
                            Objects.equals(this.type, that.type);
                }
                else if (bounds.length == 1) {
                    return Objects.equals(this.limit, that.limit) &&
                            Objects.equals(this.type, that.type) &&
                            this.bounds[0] == that.bounds[0];
                }
                else if (bounds.length == 2) {
                    return Objects.equals(this.limit, that.limit) &&
                            Objects.equals(this.type, that.type) &&
                            this.bounds[0] == that.bounds[0] &&
                            this.bounds[1] == that.bounds[1];
                }
            }
            else if (bounds == null && that.bounds == null) {
                return Objects.equals(this.limit, that.limit) &&
                        Objects.equals(this.type, that.type);
            }
            return false;
        }
        return false;
    }
}
