package com.taltalor.romexis.solanna.tools;

/**
 * This class provides program specific tools for dealing with dates and times.
 *
 *
 */
public class DateTimeTools {

    /**
     * Formats as h:mm.ss, e.g. 3725 gives "1:02.05"; hours are not wrapped at 24.
     */
    public static String formatTimeStringFromSecs(int sourceSeconds) {

        int hours = sourceSeconds / 3600;
        int currentSecondsLeft = sourceSeconds - hours * 3600;
        int minutes = currentSecondsLeft / 60;
        currentSecondsLeft -= minutes * 60;
        int seconds = currentSecondsLeft;

        return String.format("%d:%02d.%02d", hours, minutes, seconds);
    }


}
