/*
 * Formats a weight as text in the unit selected by an integer code, rounding half up through
 * BigDecimal. formatByUnit dispatches on the code: 1, 10, 11 and unknown codes print two decimals
 * with kg, g or ml; 4 and 2 use toCatty and toPound; 8 and 16 go through toStone; 12 and 13 scale
 * by GRAM_TO_OUNCE; 14 divides by 1.03.
 */
package app.util;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.utils.NumberUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Locale;

public class WeightUnitUtils {

    /**
     * Built with the default locale's symbols, so the decimal separator follows the device locale.
     */
    private static DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
    private static DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    private static final Double GRAM_TO_OUNCE = 0.03527;

    private static String oneDecimal(double value) {
        return oneDecimalFormat.format(value);
    }

    private static String format(double value) {
        return twoDecimalFormat.format(value);
    }

    /**
     * A double argument selects the private round(double, int), not the public Double overload.
     */
    private static double formatOneDecimal(double value) {
        return round(value, 1);
    }

    private static double formatTwoDecimal(double value) {
        return round(value, 2);
    }

    private static double round(double value, int scale) {
        try {
            // Rounding the decimal string avoids binary error, e.g. 2.675 gives 2.68; NaN or
            // infinity make BigDecimal throw, which yields 0.
            return new BigDecimal(value + "").setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 公斤转为斤
     */
    private static double toCatty(double weight) {
        return formatOneDecimal(formatTwoDecimal(weight * 2));
    }

    /**
     * 公斤转换为磅
     */
    private static double toPound(double weight) {
        double hundredthsKg = formatTwoDecimal(weight * 100);
        // Counts fifths of a pound, rounding half up: 70 kg gives 7000 hundredths, and (50000 +
        // 77161000) / 100000 = 772, so the result is 154.4 lb.
        int poundFifths = (int) ((50000 + hundredthsKg * 11023) / 100000);
        return formatOneDecimal((poundFifths * 2) / 10f);
    }

    /**
     * 公斤转为斯东
     */
    private static String toStone(double weight, boolean isSs) {
        double pound = toPound(weight);
        if (isSs) {
            if (pound < 14) {
                return oneDecimal(pound) + "lb";
            }
            double stone = (pound / 14);
            int stoneA = (int) stone;
            // E.g. 154.4 lb gives 11 st with a remainder near 0.4, shown as "11st0.4lb"; an exact
            // multiple such as 154.0 shows "11st".
            double p = pound % 14;
            if (p == 0) {
                return stoneA + "st";
            }
            return stoneA + "st" + formatOneDecimal(p) + "lb";
        } else {
            return NumberUtils.getPrecisionShow(pound / 14.0, 2) + "st";
        }

    }


    /**
     * 根据所选用单位转为重量
     *
     * @param weightKg 公斤
     * @param unit     qn_unit参数
     */
    public static String formatByUnit(double weightKg, int unit) {
        String result = "";
        switch (unit) {
            case 1:
                result = format(weightKg) + "kg";
                break;
            case 4:
                result = toCatty(weightKg) + "斤";
                break;
            case 2:
                result = toPound(weightKg) + "lb";
                break;
            case 8:
                result = toStone(weightKg, true);
                break;
            case 10:
                result = format(weightKg) + "g";
                break;
            case 11:
                result = format(weightKg) + "ml";
                break;
            case 12:
                // Codes 12 and 13 multiply the input by GRAM_TO_OUNCE directly, e.g. 1000 gives
                // 35.27, shown as "35.3oz".
                double weightOZ = (weightKg * GRAM_TO_OUNCE);
                result = formatFixed(weightOZ, 1) + "oz";
                break;
            case 13:
                double tempweightOZ = (weightKg * GRAM_TO_OUNCE);
                // Whole pounds plus the remaining ounces, e.g. 35.27 oz gives "2lb:3.3oz".
                int lb = (int) (tempweightOZ / 16);
                String LB = lb + "lb";
                double tempOz = (tempweightOZ % 16);
                String OZ = formatFixed(tempOz, 1) + "oz";
                result = LB + ":" + OZ;
                break;
            case 14:
                result = format(weightKg / 1.03) + "ml(milk)";
                break;
            case 16:
                result = toStone(weightKg, false);
                break;
            default:
                result = format(weightKg) + "kg";
                QNLogUtils.logAndWrite("QNNumberUtils", "getValueStrWithUnit--unit:" + unit);
                break;
        }
        return result;
    }

    public static Double round(Double value, int newScale) {
        // Rounds twice, first to newScale + 1 digits and then half up, e.g. 0.0496 at scale 1
        // becomes "0.05" and then 0.1.
        String tempStr = String.format(Locale.US, "%." + (newScale + 1) + "f", value);
        BigDecimal bigDecimal = new BigDecimal(tempStr);
        bigDecimal = bigDecimal.setScale(newScale, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.doubleValue();
    }

    public static String formatFixed(Double value, int newScale) {
        Double tempDouble = round(value, newScale);
        // No locale is passed, so the separator follows the default locale; 1.25 at scale 1 gives
        // "1.3".
        String formatStr = String.format("%." + newScale + "f", tempDouble);
        return formatStr;
    }

    public static int toInt(Double value) {
        // Math.round rounds halves toward positive infinity, so -2.5 gives -2.
        return (int) Math.round(value);
    }
}
