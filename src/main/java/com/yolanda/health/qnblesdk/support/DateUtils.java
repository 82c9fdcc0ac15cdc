package com.yolanda.health.qnblesdk.support;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 操作 Date 的工具类
 */
public class DateUtils {

    /**
     * 算两个日期年份差值。
     *
     * @param birthday 就用生日算。
     * @return 年份差值
     */
    public static int getYearDifference(Date birthday) {
        // Only calendar years are compared. Month and day are ignored, so a birthday later this
        // year already counts as a full year.
        return new Date().getYear() - birthday.getYear();
    }

    /**
     * 指定年份前的指定Date
     *
     * @param yearInterval 要往前推的年数
     * @return Date 往前的时间
     */
    public static Date getDateYearsAgo(int yearInterval) {
        Calendar cal = Calendar.getInstance();
        // Keeps today's month, day and time of day; only the year moves back.
        cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - yearInterval);
        return cal.getTime();
    }

    /**
     * 格式化日期
     *
     * @param date 日期
     * @return String
     */
    public static String formatDateTime(Date date) {
        // A new formatter is made per call because SimpleDateFormat keeps mutable state and is not
        // thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return format.format(date);
    }
}
