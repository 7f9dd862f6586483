/*
 * Reads and writes an integer temperature unit in the default shared preferences under
 * "temperature_unit", defaulting to 0.
 */
package com.quavofen.ndconnect.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class TemperatureSettings {
	
	public static int getTemperatureUnit(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("temperature_unit", 0);
	}
	
	// Only units 0 and 1 are accepted
	public static void setTemperatureUnit(Context context, int unit) {
		if (unit == 0
				|| unit == 1) {
			// commit writes synchronously; a rejected unit throws before anything is stored.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("temperature_unit", unit).commit();
		} else {
			throw new IllegalArgumentException("Bad parameter:" + unit);
		}
	}
}
