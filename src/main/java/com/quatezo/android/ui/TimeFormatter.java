/*
 * Formats a millisecond count as minutes and seconds; for example, 125000 becomes 02:05.
 */
package com.quatezo.android.ui;

public class TimeFormatter {
    // currentPosition is in milliseconds
    public static String formatDuration(int currentPosition) {
        int minute =  currentPosition/60000;
        return String.format("%02d:%02d", minute, (currentPosition%60000)/1000);
    }
}
