/*
 * Pins the default zone to America/Chicago, turns one local midnight into epoch seconds and checks
 * that DateHelper.isAllDay accepts only spans that start there and last a positive whole number of
 * days.
 */
package com.lee.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

/** The "All Day" rule of the event rows. */
public class DateHelperTest {

    private final TimeZone original = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(original);
    }

    @Test
    public void allDayStartsAtLocalMidnightAndLastsWholeDays() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.MARCH, 20, 0, 0, 0);
        // Calendar.set keeps the current milliseconds; dividing by 1000 drops them, so midnight is
        // an exact second.
        int midnight = (int) (day.getTimeInMillis() / 1000);

        assertTrue(DateHelper.isAllDay(midnight, midnight + 86400));
        assertTrue(DateHelper.isAllDay(midnight, midnight + 2 * 86400));
        assertFalse("not whole days", DateHelper.isAllDay(midnight, midnight + 5400));
        assertFalse("no length", DateHelper.isAllDay(midnight, midnight));
        assertFalse("ends before it starts", DateHelper.isAllDay(midnight, midnight - 86400));
        assertFalse("starts at 9 AM", DateHelper.isAllDay(midnight + 9 * 3600, midnight + 9 * 3600 + 86400));
        // Chicago is on UTC-5 by this date, so local midnight is 05:00 UTC; midnight minus 5 h is
        // 00:00 UTC, which is 7 PM local on the day before.
        assertFalse("midnight in UTC, not here", DateHelper.isAllDay(midnight - 5 * 3600, midnight + 19 * 3600));
    }
}
