package com.mivorio.dev598876.app709455;

/**
 * Formats a player position or duration in milliseconds as "m:ss".
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int secs = seconds % 60;
        return (seconds / 60) + (secs < 10 ? ":0" : ":") + secs;
    }
}
