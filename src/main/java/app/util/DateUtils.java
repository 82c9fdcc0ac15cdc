package app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * 根据出生日期计算年龄
     *
     * @param date 出生日期
     * @return 年龄
     */
    public static int getAge(Date date) {
        Date nowDate = new Date();
        // Subtracts calendar years only, so someone born late in a year counts as a year older
        // until their birthday passes.
        return nowDate.getYear() - date.getYear();
    }

    /**
     * 根据今天的日期计算出指定岁数之前的时间
     *
     * @param years 需要生成的岁数
     * @return 符合条件的时间
     */
    public static Date getDateYearsAgo(int years) {
        // Only the year moves; on 29 February a target year without that day lets the lenient
        // Calendar roll the date to 1 March.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        c.set(Calendar.YEAR, year - years);
        return c.getTime();
    }

    /**
     * 格式化时间为 yyyy-MM-dd HH:mm:ss
     *
     * @param date 输入的时间
     * @return 格式化后的结果
     */
    public static String formatDateTime(Date date) {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date);
    }

}
