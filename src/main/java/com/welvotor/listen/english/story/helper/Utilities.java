package com.welvotor.listen.english.story.helper;

import java.util.Locale;

/**
 * Text forms of durations and file sizes.
 */
public class Utilities {

    /**
     * [h:]mm:ss, for example 65000 gives "01:05" and 3725000 gives "1:02:05".
     */
    public String milliSecondsToTimer(long milliseconds) {
        long hours = milliseconds / 3600000;
        long minutes = milliseconds % 3600000 / 60000;
        long seconds = milliseconds % 60000 / 1000;
        String timer = String.format(Locale.US, "%02d:%02d", minutes, seconds);
        return hours > 0 ? hours + ":" + timer : timer;
    }

    public String SecondsToTimer(int seconds) {
        return milliSecondsToTimer(seconds * 1000L);
    }

    /**
     * A short size, for example 2500000 gives "2.4 MB"; no size gives "0 B".
     */
    public String fileSizeFormat(Long size) {
        if (size == null || size < 1024) {
            return (size == null ? 0 : size) + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
