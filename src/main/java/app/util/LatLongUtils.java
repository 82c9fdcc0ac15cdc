/*
 * Latitude/longitude helpers: a delegated check and signed, fixed-width formatting of a numeric
 * string.
 */
package app.util;

import com.dravanex.scale.wsp.utils.WspUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class LatLongUtils {

    public static boolean isLatOrLong(String value){
        return WspUtils.isLatOrLong(value);
    }
    /**
     * Prints at least three integer and four fraction digits with ROOT symbols, so "12.3" gives
     * "+012.3000", "-7.5" gives "-007.5000" and zero gets a plus; non-numeric input throws
     * NumberFormatException.
     */
    public static String formatSigned(String value){
        Double doubleValue = Double.valueOf(value);
        DecimalFormat df = new DecimalFormat("000.0000", DecimalFormatSymbols.getInstance(Locale.ROOT));
        String res = df.format(doubleValue);
        if (doubleValue >= 0) {
            res = "+" + res;
        }
        return res;
    }
}
