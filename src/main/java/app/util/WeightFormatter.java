/*
 * Converts a weight into a display string or a rounded number for a numeric unit code.
 * formatWithUnit and parseForUnit switch on the same codes and share the rounding helpers.
 * Kilogram-style codes keep two decimals, pound and stone codes go through toPoundsRounded, code 4
 * rounds the doubled value to one decimal, and the ounce codes multiply by a grams-to-ounces
 * factor. Unknown codes fall back to two-decimal kilograms and log the code.
 */
package app.util;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.utils.NumberUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class WeightFormatter {
    private static final Double GRAMS_TO_OUNCES = 0.03527;
    /**
     * These use the default locale's symbols, unlike the US-locale formats in parseForUnit, so the
     * separator in display strings follows the device.
     */
    private static final DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
    private static final DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");

    private static String formatOneDecimal(double num){
        return oneDecimalFormat.format(num);
    }

    private static String formatTwoDecimal(double num){
        return twoDecimalFormat.format(num);
    }

    private static double roundOneDecimal(double num){
        return roundTo(num, 1);
    }

    private static double roundTwoDecimal(double num){
        return roundTo(num, 2);
    }

    private static double roundTo(double num, int precision){
        try {
            // String.valueOf keeps the shortest decimal form, so 2.675 rounds to 2.68 instead of
            // rounding its binary expansion. NaN or infinity makes the constructor throw
            // NumberFormatException, which returns 0.0.
            BigDecimal b = new BigDecimal(String.valueOf(num));
            return b.setScale(precision, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (NumberFormatException exception){
            return 0.0d;
        }
    }

    private static double roundToHalfUnit(double num){
        // Doubles the input and then rounds twice; for example, 70.26 becomes 140.52 and then
        // 140.5.
        num = num * 2;
        num = roundTwoDecimal(num);
        return roundOneDecimal(num);
    }

    private static double toPoundsRounded(double kg){
        kg = roundTwoDecimal(kg * 100);
        // 以0.2lb为步长四舍五入
        double lbs = ((int) ((kg * 11023.0 + 50000.0) / 100000.0) << 1) / 10.0F;
        return roundOneDecimal(lbs);
    }

    private static String formatStones(double kg, boolean shouldBeFormat){
        Double lbs = toPoundsRounded(kg);
        double st = 14.0D;
        String stoneText;
        if (shouldBeFormat) {
            // Below 14 lb only pounds are shown. Otherwise the result is whole stones plus the
            // remaining pounds; for example, 154.4 lb gives 11 st with a 0.4 lb remainder,
            // "11st0.4lb".
            if (lbs < st) {
                stoneText = formatOneDecimal(lbs) + "lb";
            } else {
                Double remainder = lbs % st;
                if (remainder == 0.0d) {
                    stoneText = (int)(lbs / st) + "st";
                } else {
                    stoneText = (int)(lbs / st) + "st" + roundOneDecimal(remainder) + "lb";
                }
            }
        } else {
            // The unformatted mode shows total stones: the pounds divided by 14, with 2 passed as
            // the precision.
            stoneText = NumberUtils.getPrecisionShow(lbs / st, 2) + "st";
        }
        return stoneText;
    }

    public static String formatWithUnit(double weight, int unit){
        String result;
        Double totalOunces;
        switch (unit){
            case 1:
                result = formatTwoDecimal(weight) + "kg";
                break;
            case 2:
                // Concatenating the double prints it through Double.toString, e.g. "154.4lb",
                // without the locale formatting used for kg.
                result = toPoundsRounded(weight) + "lb";
                break;
            case 4:
                result = roundToHalfUnit(weight) + "斤";
                break;
            case 8:
                // Code 8 gives the stone-and-pound text and code 16 gives decimal stones.
                result = formatStones(weight, SEND_ORG);
                break;
            case 16:
                result = formatStones(weight, not_SEND_ORG);
                break;
            case 10:
                result = formatTwoDecimal(weight) + "g";;
                break;
            case 11:
                result = formatTwoDecimal(weight) + "ml";
                break;
            case 13:
                // 16 oz per lb, e.g. 1000 g gives 35.27 oz, shown as "2lb:3.3oz".
                totalOunces = weight * GRAMS_TO_OUNCES;
                int wholePounds = (int) (totalOunces / 16);
                String pound = wholePounds + "lb";
                String ounces = formatDouble(totalOunces % 16, 1) + "oz";
                result = pound + ":" + ounces;
                break;
            case 12:
                result = formatDouble((weight * GRAMS_TO_OUNCES), 1) + "oz";
                break;
            case 14:
                result = formatTwoDecimal(weight / 1.03) + "ml(milk)";
                break;
            default:
                result = formatTwoDecimal(weight)  + "kg";
                QNLogUtils.logAndWrite("QNNumberUtils", "getValueStrWithUnit--unit:" + unit);
                break;
        }
        return result;
    }

    public static double parseForUnit(double weight, int unit){
        double weightWithUnit;
        switch (unit){
            case 1:
            case 10:
            case 11:
                // US symbols guarantee a '.' separator, so parseDouble accepts the formatted text.
                weightWithUnit = Double.parseDouble(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(weight));
                break;
            case 2:
                weightWithUnit = toPoundsRounded(weight);
                break;
            case 4:
                weightWithUnit = roundToHalfUnit(weight);
                break;
            case 8:
                // The stone codes return pounds here, not stones.
                weightWithUnit = toPoundsRounded(weight);
                break;
            case 16:
                weightWithUnit = toPoundsRounded(weight);
                break;
            case 13:
                weightWithUnit = roundDouble(weight * GRAMS_TO_OUNCES, 1);
                break;
            case 12:
                weightWithUnit = roundDouble((weight * GRAMS_TO_OUNCES), 1);
                break;
            case 14:
                weightWithUnit = Double.parseDouble(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(weight / 1.03));
                break;
            default:
                weightWithUnit = Double.parseDouble(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(weight));
                QNLogUtils.logAndWrite("QNNumberUtils", "getValueStrWithUnit--unit:" + unit);
                break;
        }
        return weightWithUnit;
    }

    /**
     * 四舍五入 保留point位小数
     */
    public static Double roundDouble(Double value, int point) { // 四舍五入算法
        // Formats to one extra decimal before the half-up step. For example, 35.2749 at point 1
        // becomes "35.27" and then 35.3.
        String temp = String.format(Locale.US, "%." + (point + 1) + "f", value);
        BigDecimal results = new BigDecimal(temp).setScale((point), BigDecimal.ROUND_HALF_UP);
        return results.doubleValue();
    }

    public static String formatDouble(Double value, int point) {
        value = roundDouble(value, point);
        // This uses the default locale, so the decimal separator follows the device.
        return String.format("%." + point + "f", value);
    }

    public static int roundToInt(Double keyValue) {
        // Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2. A null argument throws on
        // unboxing.
        return (int) Math.round(keyValue);
    }

    private static final boolean not_SEND_ORG = false;
    private static final boolean SEND_ORG = true;
}
