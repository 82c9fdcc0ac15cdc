package com.dravanex.utils;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Number formatting for weights shown to the user.
 */
public class NumberUtils {

    private NumberUtils() {
    }

    /**
     * The value rounded half up to the given number of decimals, as text with a dot, e.g.
     * (11.028, 2) gives "11.03".
     */
    public static String getPrecisionShow(double value, int precision) {
        return new BigDecimal(String.valueOf(value)).setScale(precision, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /**
     * The value with two decimals and a dot, e.g. 0.5f gives "0.50".
     */
    public static String format(float value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Rounded half up to a whole number, e.g. 529.5 gives 530.
     */
    public static int roundToInt(double value) {
        return (int) Math.round(value);
    }
}
