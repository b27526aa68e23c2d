package com.drarivex.saahosongs;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, m:ss (0:00, 3:07, 61:40).
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
