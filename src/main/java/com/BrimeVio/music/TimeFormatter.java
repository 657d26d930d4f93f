/*
 * Formats playback times for display. Negative input counts as zero, and partial seconds are
 * dropped, not rounded.
 */
package com.BrimeVio.music;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    static String format(long millis) {
        long seconds = Math.max(0L, millis) / 1000L;
        long hours = seconds / 3600L;
        // For example, 3,725,999 ms gives 3725 s and "1:02:05", while 59,999 ms gives "0:59".
        long minutes = (seconds / 60L) % 60L;
        if (hours > 0L) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60L);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60L);
    }
}
