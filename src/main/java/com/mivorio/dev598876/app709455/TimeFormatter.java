/*
 * Turns milliseconds into whole minutes and seconds: negative input counts as 0, 65000 gives 1:05,
 * and minutes never roll into hours, so 3600000 gives 60:00.
 */
package com.mivorio.dev598876.app709455;

/**
 * Formats a player position or duration in milliseconds as "m:ss".
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        int totalSeconds = Math.max(millis, 0) / 1000;
        int seconds = totalSeconds % 60;
        return (totalSeconds / 60) + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
