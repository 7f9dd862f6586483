// Stand-in for Utils of the Cast Companion Library (com.google.sample.castcompanionlibrary; not served by any registry).
package com.google.sample.castcompanionlibrary.utils;

import java.util.Locale;

public class Utils {
    private Utils() {
    }

    /** A time in milliseconds as m:ss, or h:mm:ss from one hour on (e.g. 83000 gives "1:23"). */
    public static String formatMillis(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        return hours > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.ROOT, "%d:%02d", minutes, seconds);
    }
}
