/*
 * Converts whole seconds to minutes and zero-padded seconds. Locale.US keeps the digits ASCII
 * whatever the device locale.
 */
package com.jalrora.nurseryrhymes;

import java.util.Locale;

/**
 * Formats a time in seconds as "m:ss", for example 75 as "1:15". Zero and negative times,
 * including -1 for unknown, give "0:00".
 */
public final class TimeFormat {

    private TimeFormat() {}

    public static String format(int seconds) {
        if (seconds <= 0) {
            return "0:00";
        }
        // Minutes are not capped at 59: 3725 gives "62:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
