/*
 * Converts kilogram weights to display strings in kilograms, pounds, jin or stone plus pounds,
 * chosen by a unit code, with half-up decimal rounding done through BigDecimal; it also rounds
 * Doubles to int and draws bounded random integers.
 */
package com.yolanda.health.qnblesdk.utils;

import com.dravanex.qnble.utils.QNLogUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Random;

/**
 * 数字格式化工具类
 */
public class NumberUtils {

    private static final DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
    private static final DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");

    private static String formatOneDecimal(double num) {
        return oneDecimalFormat.format(num);
    }

    private static String formatTwoDecimals(double num) {
        return twoDecimalFormat.format(num);
    }

    private static double roundOneDecimal(double num) {
        return roundTo(num, 1);
    }

    private static double roundTwoDecimals(double num) {
        return roundTo(num, 2);
    }

    /**
     * Going through the decimal string makes 2.675 round to 2.68 instead of following binary
     * error; NaN and infinities fail to parse and return 0.0.
     */
    private static double roundTo(double num, int place){
        try {
            BigDecimal b = new BigDecimal(String.valueOf(num));
            return b.setScale(place, BigDecimal.ROUND_HALF_UP).doubleValue();
        }catch (NumberFormatException e){
            return 0.0;
        }
    }

    private static double toJin(double num){
        // Two rounding steps: 70.123 kg gives 140.246, then 140.25, then 140.3 jin.
        return roundOneDecimal(roundTwoDecimals(num * 2.0));
    }

    private static double toPound(double kg){
        // Counts steps of 0.2 lb using 1 kg = 2.2046 lb: for 70 kg, (7000 * 11023 + 50000) /
        // 100000 truncates to 772, which doubles to 1544, and dividing by ten gives 154.4 lb.
        int steps = (int) (((roundTwoDecimals(kg * 100.0) * 11023.0 + 50000.0) / 100000.0));
        return roundOneDecimal(((float)(steps << 1)/10));
    }

    private static String toStonePounds(double kg){
        double pound = toPound(kg);
        // For example 10.0 lb gives "10.0lb", 28.0 gives "2st" and 154.4 gives "11st0.4lb".
        if (pound < 14.0) {
            return formatOneDecimal(pound) + "lb";
        } else if (pound % 14.0 == 0.0) {
            return (int)(pound / 14.0) + "st";
        } else {
            return (int)(pound / 14.0) + "st" + roundOneDecimal(pound % 14.0) + "lb";
        }
    }

    public static String formatWithUnit(double num, int unit){
        String numStr;
        switch (unit) {
            case 1:
                numStr = formatTwoDecimals(num) + "kg";
                break;
            case 2:
                numStr = toPound(num) + "lb";
                break;
            case 4:
                numStr = toJin(num) + "斤";
                break;
            case 8:
                numStr = toStonePounds(num);
                break;
            // Any code other than 1, 2, 4 or 8 falls back to kilograms and is logged.
            default:
                numStr = formatTwoDecimals(num) + "kg";
                QNLogUtils.logAndWrite("QNNumberUtils", "getValueStrWithUnit--unit:" + unit);
                break;
        }

        return numStr;
    }

    public static int toInt(Double value) {
        return (int) Math.round(value);
    }

    /**
     * 取 min 到 max（含两端）之间的随机整数
     */
    public static int getRandom(int min, int max) {
        // max must be at least min; for 3 and 5, nextInt(3) yields 0 to 2, giving 3 to 5.
        return min + new Random().nextInt(max - min + 1);
    }
}
