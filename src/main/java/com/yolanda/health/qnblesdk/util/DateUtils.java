/*
 * Date helpers that work on the device's default calendar and time zone.
 */
package com.yolanda.health.qnblesdk.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    /**
     * Compares only the year fields, so a date in December of last year gives 1 even in January.
     */
    public static int getYearsSince(Date date) {
        return new Date().getYear() - date.getYear();
    }

    /**
     * Month, day and time stay as they are. With the lenient default Calendar, 29 February moved
     * into a non-leap year becomes 1 March.
     */
    public static Date getDateYearsAgo(int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.set
                (Calendar.YEAR, calendar.get(Calendar.YEAR) - years);
        return calendar.getTime();
    }

    /**
     * A new SimpleDateFormat is created on each call, so no instance is shared between threads.
     */
    public static String formatDateTime(Date date) {
        return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(date);
    }
}
