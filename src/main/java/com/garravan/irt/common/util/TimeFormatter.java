/*
 * Turns a millisecond count into text for logs. Below one second it shows plain milliseconds;
 * above that it shows hours, minutes and seconds, drops the leftover milliseconds and omits zero
 * units.
 */
package com.garravan.irt.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Human-readable durations for logs: 450 gives "450 ms", 3723000 gives "1 h 2 min 3 s".
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String formatTime(long millis) {
        if (millis < 1000) {
            return millis + " ms";
        }
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = totalSeconds % 3600 / 60;
        long seconds = totalSeconds % 60;
        List<String> parts = new ArrayList<>();
        if (hours > 0) {
            parts.add(hours + " h");
        }
        if (minutes > 0) {
            parts.add(minutes + " min");
        }
        // Seconds appear when nonzero or as the only unit. So 60000 gives "1 min", 3600000 gives
        // "1 h" and 1999 gives "1 s".
        if (seconds > 0 || parts.isEmpty()) {
            parts.add(seconds + " s");
        }
        return String.join(" ", parts);
    }
}
