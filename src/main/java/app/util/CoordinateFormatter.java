/*
 * Checks latitude/longitude strings through an external helper, and renders a coordinate with an
 * explicit sign, three integer digits and four decimals.
 */
package app.util;

import com.dravanex.scale.wsp.utils.WspUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CoordinateFormatter {

    public static boolean isLatLng(String value) {
        return WspUtils.isLatOrLong(value);
    }

    public static String formatSignedCoord(String originValue) {
        Double d = Double.valueOf(originValue);
        // US symbols keep '.' as the separator. For example, "12.5" becomes "012.5000" and then
        // "+012.5000", while "-3.25" becomes "-003.2500".
        String digits = new DecimalFormat("000.0000", DecimalFormatSymbols.getInstance(Locale.US)).format(d);

        if (d >= 0) {
            digits = "+" + digits;
        }

        return digits;
    }
}
