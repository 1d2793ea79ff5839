package com.dj.musik.remix.munduralon.viral.mothere;

import java.util.Locale;

/**
 * Formats a time in milliseconds as the player shows it: "0:00", "1:05", or "1:02:03" from an
 * hour on. A negative time shows as "0:00".
 */
public class TimeFormat {
    public static String format(int ms) {
        // Truncates to whole seconds: 1999 ms shows "0:01", and 3723000 ms gives "1:02:03".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        // Locale.US keeps the digits ASCII whatever the device language.
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
