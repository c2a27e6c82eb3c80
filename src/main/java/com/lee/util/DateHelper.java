package com.lee.util;

import java.util.Calendar;

/**
 * Date rules for displaying events.
 */
public class DateHelper {

    private static final int SECONDS_PER_DAY = 24 * 60 * 60;

    private DateHelper() {
    }

    /**
     * True when the event starts at local midnight and lasts a positive whole number of days.
     */
    public static boolean isAllDay(int startSeconds, int endSeconds) {
        // Subtracting as long avoids int overflow, e.g. when end is near the int maximum and start
        // is negative.
        long duration = (long) endSeconds - startSeconds;
        // Whole days only: 86400 is one day, 90000 is not.
        if (duration <= 0 || duration % SECONDS_PER_DAY != 0) {
            return false;
        }
        // Midnight is checked in the device's default time zone.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(1000L * startSeconds);
        return start.get(Calendar.HOUR_OF_DAY) == 0
                && start.get(Calendar.MINUTE) == 0
                && start.get(Calendar.SECOND) == 0;
    }
}
