/*
 * Turns a weight in kilograms into display text for a unit code: 1 is kg, 2 is lb, 4 is jin, 8 is
 * stone and pounds, and any other code falls back to kg and is logged. Conversions round through
 * roundTo, which rounds decimal halves upward.
 */
package com.yolanda.health.qnblesdk.util;

import com.dravanex.qnble.utils.QNLogUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class UnitFormatter {
    private static final DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
    private static final DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");

    public UnitFormatter() {
    }

    private static String formatOneDecimal(double val) {
        return oneDecimalFormat.format(val);
    }

    private static String formatTwoDecimal(double val) {
        return twoDecimalFormat.format(val);
    }

    private static double roundOneDecimal(double val) {
        return roundTo(val, 1);
    }

    private static double roundTwoDecimal(double val) {
        return roundTo(val, 2);
    }

    /**
     * Rounds the decimal text rather than the binary double, so 1.005 becomes 1.01. NaN or
     * infinity gives 0.0.
     */
    private static double roundTo(double val, int decimals) {
        double result = 0.0D;

        try {
            BigDecimal decimal = new BigDecimal(String.valueOf(val));
            result = decimal.setScale(decimals, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (NumberFormatException e) {
        }

        return result;
    }

    // 1 kg = 2 jin, truncated to whole jin
    private static double toJin(double kg) {
        // Worked example: 60.37 kg gives 120.74, which is truncated to 120 and returned as 120.0.
        double bigKg = roundTwoDecimal(kg * 2.0D);
        int wholeJin = (int) bigKg;
        double resultJin = roundOneDecimal(wholeJin);
        return resultJin;
    }

    // kg to lb, rounded to steps of 0.2 lb
    private static double toPound(double kg) {
        // Scaling by 100 and then by 11023/100000 gives the weight in 0.2 lb steps, since 2.2046
        // lb per kg divided by 0.2 is 11.023. Adding 0.5 rounds half up before the int cast
        // truncates. Example: 70 kg gives 7000, then (7000 × 11023 + 50000) / 100000 = 772.11,
        // which becomes 772 steps.
        double bigKg = roundTwoDecimal(kg * 100.0D);
        bigKg = (bigKg * 11023.0D + 50000.0D) / 100000.0D;
        // Doubling 772 and dividing by ten gives 154.4. Widening the float gives
        // 154.39999389648438, which roundOneDecimal restores to 154.4.
        float tenLb = (((int) bigKg) << 1) / 10.0F;
        double pound = roundOneDecimal(tenLb);
        return pound;
    }

    /**
     * One stone is 14 lb. 154.4 lb gives "11st0.4lb", with the floating remainder
     * 0.4000000000000057 rounded to 0.4. Exactly 154.0 gives "11st", and anything under 14 lb
     * gives text such as "9.0lb".
     */
    private static String toStonePounds(double kg) {
        double pound = toPound(kg);
        String result;
        if (pound < 14.0D) {
            result = formatOneDecimal(pound) + "lb";
        } else if (pound % 14.0D == 0.0D) {
            result = (int) (pound / 14.0D) + "st";
        } else {
            result = (int) (pound / 14.0D) + "st" + roundOneDecimal(pound % 14.0D) + "lb";
        }

        return result;
    }

    /**
     * The kg branches use two fixed decimals ("70.00kg"), while lb and jin append the double as
     * Java prints it ("154.4lb", "120.0斤").
     */
    public static String formatWithUnit(double kg, int unitType) {
        String result = "";
        switch (unitType) {
            case 1:
                result = formatTwoDecimal(kg) + "kg";
                break;
            case 2:
                result = toPound(kg) + "lb";
                break;
            case 4:
                result = toJin(kg) + "斤";
                break;
            case 8:
                result = toStonePounds(kg);
                break;
            default:
                result = formatTwoDecimal(kg) + "kg";
                QNLogUtils.logAndWrite("QNNumberUtils", "getValueStrWithUnit--unit:" + unitType);
        }

        return result;
    }

}
