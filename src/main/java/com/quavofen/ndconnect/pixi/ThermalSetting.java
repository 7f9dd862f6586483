/*
 * Holds a temperature threshold rule (type, limit keyword and up to two integer bounds) for the
 * temperature-setting fragment. It is read from JSON with parseData, checked by the setters, and
 * written back with toJsonString. equals compares all three fields.
 */
package com.quavofen.ndconnect.pixi;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quavofen.ndconnect.util.NdLog;

class ThermalSetting {
    final TemperatureSettingFragment owner;
    String type;
    String limit;
    int[] bounds;

    public ThermalSetting(TemperatureSettingFragment fragment) {
        this.owner = fragment;
        // Defaults before any data arrives: a "trigger" type, no bounds, and the "outside" limit.
        this.type = "trigger";
        this.bounds = new int[0];
        this.limit = "outside";
    }

    public void parseData(String data) {
        NdLog.logDebug("Debug", "TemperatureSetting::setData(), " + data);
        // Null or empty input clears every field (else branch below), rather than keeping the
        // previous values.
        if (data != null && data.length() > 0) {
            try {
                JSONObject cfgObj = new JSONObject(data);
                // optString yields an empty string for a missing key, so absent fields become ""
                // rather than null.
                this.type = cfgObj.optString("type");
                this.limit = cfgObj.optString("limit");
                JSONArray boundsArr = cfgObj.optJSONArray("bounds");
                if (boundsArr != null) {
                    // The bounds array is sized from the JSON, so parsed data can hold more than
                    // the two bounds that setBounds allows.
                    this.bounds = new int[boundsArr.length()];

                    for (int idx = 0; idx < boundsArr.length(); ++idx) {
                        int bound = boundsArr.getInt(idx);
                        this.bounds[idx] = bound;
                    }

                } else {
                    this.bounds = new int[0];
                }
            } catch (JSONException exception) {
                // Fields assigned before the failure keep their new values. For example, a
                // non-integer bound leaves type and limit updated and bounds partly filled.
                exception.printStackTrace();
            }

        } else {
            this.limit = "";
            this.type = "";
            this.bounds = new int[0];
        }

    }

    public void setBounds(int[] bounds) {
        // Only one or two bounds are accepted; null, empty or three-element arrays throw.
        if (bounds == null || bounds.length <= 0 || bounds.length > 2) {
            throw new IllegalArgumentException("Bad bounds value: " + bounds);
        }
        // The caller's array is stored as is, so later changes to it show up here, and getBounds
        // hands out the same array.
        this.bounds = bounds;
    }

    public void setLimit(String limit) {
        // Exactly these five keywords are accepted, spelled as written; any other string throws,
        // and a null limit fails on the first equals call.
        if (limit.equals("outside") || limit.equals("within") || limit.equals("samller") || limit.equals("greater") || limit.equals("equal")) {
            this.limit = limit;
        } else {
            throw new IllegalArgumentException("Bad limit value: " + limit);
        }
    }

    public int[] getBounds() {
        return this.bounds;
    }

    public boolean hasBounds() {
        return this.bounds != null && this.bounds.length > 0;
    }

    public String toString() {
        return this.toJsonString();
    }

    public String toJsonString() {
        JSONArray boundsArr = new JSONArray();
        if (this.bounds != null) {
            int[] values = this.bounds;
            int len = values.length;

            for (int i = 0; i < len; ++i) {
                int value = values[i];
                boundsArr.put(value);
            }
        }

        // For example, type "trigger", bounds [20,30] and limit "within" produce
        // {"type":"trigger", "bounds":[20,30], "limit":"within"}.
        return String.format("{\"type\":\"%s\", \"bounds\":%s, \"limit\":\"%s\"}",
                this.type, boundsArr.toString(), this.limit);
    }

    public boolean equals(Object o) {
        boolean equal = false;
        // Each break jumps to return equal; falling out of the block without a break reaches
        // return false.
        label72:
        {
            if (o instanceof ThermalSetting) {
                ThermalSetting other = (ThermalSetting) o;
                if (this.bounds != null && other.bounds != null) {
                    // Different bound counts make the settings unequal, whatever their type and
                    // limit.
                    if (this.bounds.length != other.bounds.length) {
                        break label72;
                    }

                    if (this.bounds.length == 0) {
                        if (Objects.equals(this.limit, other.limit) && Objects.equals(this.type, other.type)) {
                            equal = true;
                        }
                        break label72;
                    }

                    if (this.bounds.length == 1) {
                        if (Objects.equals(this.limit, other.limit) && Objects.equals(this.type, other.type) && this.bounds[0] == other.bounds[0]) {
                            equal = true;
                        }
                        break label72;
                    }

                    if (this.bounds.length == 2) {
                        if (Objects.equals(this.limit, other.limit) && Objects.equals(this.type, other.type) && this.bounds[0] == other.bounds[0] && this.bounds[1] == other.bounds[1]) {
                            equal = true;
                        }
                        break label72;
                    }
                } else {
                    // When exactly one side has null bounds, the settings are unequal; when both
                    // are null, only type and limit are compared.
                    if (this.bounds == null && other.bounds == null) {
                        if (Objects.equals(this.limit, other.limit) && Objects.equals(this.type, other.type)) {
                            equal = true;
                        }
                    }
                    break label72;
                }
            }

            // Reached for non-ThermalSetting arguments, and for equal-length bounds of three or
            // more elements.
            return false;
        }

        return equal;
    }
}
