/*
 * Rounds numbers and formats a kilogram weight into a display string for a unit chosen by an
 * integer code. The rounding helpers pass values through their decimal String form into BigDecimal
 * with half-up rounding. The unit conversions chain these steps, so each result carries rounding
 * from every stage.
 */
package com.yolanda.health.qnblesdk.support;

import com.dravanex.qnble.utils.QNLogUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * 计算过程中 保留小数位的计算工具
 *
 */
public class WeightUnitUtils {
    private static final DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
    private static final DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    private static final Double ounceFactor = 0.03527;

    private static String formatOneDecimal(double data) {
        return oneDecimalFormat.format(data);
    }

    private static String formatTwoDecimal(double data) {
        return twoDecimalFormat.format(data);
    }

    private static double roundOneDecimal(double data) {
        return roundDecimal(data, 1);
    }

    private static double roundTwoDecimal(double data) {
        return roundDecimal(data, 2);
    }

    private static double roundDecimal(double data, int i) {
        double result = 0;
        try {
            // Going through String.valueOf rounds the shortest decimal form: 2.675 becomes 2.68
            // here, whereas a BigDecimal built from the raw double would give 2.67. NaN and
            // infinity make the constructor throw, which yields 0.
            BigDecimal decimal = new BigDecimal(String.valueOf(data));
            result = decimal.setScale(i, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (NumberFormatException e) {
            result = 0;
        }
        return result;
    }

    // 把kg转成斤
    private static double toCatty(double weight) {
        // 先保留两位小数再换算
        weight = roundTwoDecimal(weight * 2);
        // Example: 70.126 kg doubles to 140.252, which rounds to 140.25 and then, half-up, to
        // 140.3.
        return roundOneDecimal(weight);
    }

    // 把kg转成磅
    private static double toPound(double weight) {
        // 先保留两位小数再换算
        weight = roundTwoDecimal(weight * 100);

        // 利用量化系统把kg转成lb
        weight = ((int) ((weight * 11023 + 50000) / 100000) << 1) / 10.0f;
        // Example with 70 kg: 7000 × 11023 + 50000 = 77211000, divided by 100000 and truncated
        // gives 772, doubled gives 1544, and divided by 10 gives 154.4 as a float. This final
        // rounding removes the float's widening error. Because of the doubling, results move in
        // 0.2 lb steps.
        return roundOneDecimal(weight);
    }

    // 把kg转成英石
    private static String toStonePound(double weight) {
        weight = toPound(weight);

        String result;
        // From 154.4 lb, 154.4 / 14 truncates to 11 and the remainder rounds to 0.4, giving
        // 11st0.4lb. 154.0 gives 11st, and 10.0 gives 10.0lb.
        if (weight < 14.0) {
            // 不足14磅的转出来直接显示磅数
            result = formatOneDecimal(weight) + "lb";
        } else if (weight % 14 == 0) {
            // 正好是英石数,则只显示整的英石数+st
            result = (int) (weight / 14) + "st";
        } else {
            // 转出来告诉用户几英石几磅
            result = ((int) (weight / 14)) + "st" + roundOneDecimal(weight % 14) + "lb";
        }
        return result;
    }

    public static String formatWithUnit(double weight, int unit) {
        String value = "";
        switch (unit) {
            case 1:
                value = formatTwoDecimal(weight) + "kg";
                break;
            case 2:
                value = toPound(weight) + "lb";
                break;
            case 4:
                value = toCatty(weight) + "斤";
                break;
            case 8:
                value = toStonePound(weight);
                break;
            // Codes 10 and 11 change only the suffix; the number is not converted.
            case 10:
                value = formatTwoDecimal(weight) + "g";
                break;
            case 11:
                value = formatTwoDecimal(weight) + "ml";
                break;
            case 12:
                // Example: 100 × 0.03527 = 3.527, shown as 3.5oz.
                weight = weight * ounceFactor;
                value = formatDigits(weight, 1) + "oz";
                break;
            case 13:
                double originOz = weight * ounceFactor;
                // Example: 1000 gives 35.27 oz, which is 2 whole pounds with 3.27 oz left over,
                // shown as 2lb:3.3oz.
                int lbs = (int) (originOz / 16);
                String lbString = lbs + "lb";
                double ozValue = originOz % 16;
                String ozString = formatDigits(ozValue, 1) + "oz";
                value = lbString + ":" + ozString;
                break;
            default:
                value = formatTwoDecimal(weight) + "kg";
                QNLogUtils.logAndWrite("QNNumberUtils", "getValueStrWithUnit--unit:" + unit);
                break;
        }
        return value;
    }

    public static Double roundToDigits(Double num, int i) {
        // Formats to one extra digit first and then rounds half-up to i digits, so the value is
        // rounded twice: 3.449 becomes 3.45 and then 3.5. Locale.US keeps a dot separator, which
        // BigDecimal needs in order to parse the string.
        String format = String.format(Locale.US, "%." + (i + 1) + "f", num.doubleValue());
        BigDecimal b = new BigDecimal(format);
        b = b.setScale(i, BigDecimal.ROUND_HALF_UP);
        return b.doubleValue();
    }

    public static String formatDigits(Double num, int digit) {
        Double doubleValue = roundToDigits(num, digit);
        // Uses the default locale, so the separator may be a comma even though roundToDigits
        // parsed with a dot.
        String format = String.format("%." + digit + "f", doubleValue);
        return format;
    }

    public static int roundToInt(Double aDouble) {
        // Math.round rounds halves toward positive infinity: 2.5 gives 3 and −2.5 gives −2.
        return (int) Math.round(aDouble);
    }
}
