/*
 * Static helpers for formatting dates and for computing dates relative to now in the device's
 * default time zone. The offset helpers all go through getDateAtOffsetAndHour, which shifts by
 * whole days, optionally sets the hour, and zeroes the minutes and seconds.
 */
package com.ralmetec.dailycuriosity.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtils {
    public static final String EMPTY = "";

    private static DateFormat dateFormat;

    public static DateFormat getDefaultDateFormat() {
        return getDateFormat("yyyy-MM-dd");
    }

    public static DateFormat getDateFormat(String format) {
        // One formatter is cached and is replaced whenever a different pattern is asked for. A
        // returned instance can therefore be swapped out by the next call that uses another
        // pattern.
        if (dateFormat == null || !((SimpleDateFormat) dateFormat).toPattern().equals(format)) {
            dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        }
        return dateFormat;
    }

    public static int getTimezoneOffsetSeconds() {
        return TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
    }

    public static Date getToday() {
        return getDateOffset(null, 0);
    }

    public static Date getDateOffset(Date date, int dayOffset) {
        // An hour of -1 means the current hour is kept.
        return getDateAtOffsetAndHour(date, dayOffset, -1);
    }

    public static Date getDateAtHour(int dayOffset, int hourOfDay) {
        return getDateAtOffsetAndHour(null, dayOffset, hourOfDay);
    }

    /**
     * Example: called at 15:42 with a null date, offset 1 and hour 0, it returns the next day at
     * 00:00 local time with seconds zeroed. Calendar.add rolls month and year boundaries
     * correctly.
     */
    public static Date getDateAtOffsetAndHour(Date date, int dayOffset, int hourOfDay) {
        Calendar calendar = Calendar.getInstance();

        if (date != null) {
            calendar.setTime(date);
        }

        // use the default time zone
        calendar.setTimeZone(TimeZone.getDefault());

        if (dayOffset != 0) {
            calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        }

        if (hourOfDay != -1) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        }

        // reset minutes and seconds
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        return calendar.getTime();
    }

    public static Date getTomorrow() {
        return getNextDay(null);
    }

    public static Date getNextDay(Date today) {
        Calendar calendar = Calendar.getInstance();
        // use the default time zone
        calendar.setTimeZone(TimeZone.getDefault());

        if (today != null) {
            calendar.setTime(today);
        }

        // add one day and set to midnight
        return DateUtils.getDateAtOffsetAndHour(calendar.getTime(), 1, 0);
    }

    /**
     * Computes first minus second, truncated toward zero. Dates 36 hours apart give 1, and a later
     * second date gives a negative count.
     */
    public static int daysBetween(long firstDate, long secondDate) {
        final long diff = firstDate - secondDate;
        return (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }
}
