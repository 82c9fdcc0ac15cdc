/*
 * Converts tape-measure readings between centimetres and inches and parses hex-encoded ASCII
 * digits into numbers, truncating instead of rounding at every step. It also reads a model code
 * from a scan result whose device name is exactly "QN-Tape". The code comes from manufacturer data
 * only when the advertised service UUIDs include TapeConst.NEW_SCAN_RESULT_UUID.
 */
package com.dravanex.tape.util;

import android.os.ParcelUuid;
import android.util.SparseArray;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.tape.constant.TapeConst;

import java.math.BigDecimal;
import java.util.List;

/**
 * 卷尺公共单位转换工具
 */
public class TapeUtils {
    private static final String TAG = TapeUtils.class.getSimpleName();
    public static final int DECIMAL_DIGITS = 2;
    public final static double inchUnit = 2.54;//1inch = 2.54cm

    /**
     * Divides by 2.54 and truncates toward zero to two decimals, e.g. 10.0 cm gives 3.937… and
     * then 3.93 inch.
     */
    public static Double cmToInch(Double cm) {
       return   new BigDecimal(cm / inchUnit).setScale(DECIMAL_DIGITS, BigDecimal.ROUND_DOWN).doubleValue();
    }

    /**
     * Keeps one decimal only, e.g. 3.93 inch times 2.54 is 9.9822, truncated to 9.9 cm.
     */
    public static Double inchToCm(Double inch) {
       return  new BigDecimal(inch * inchUnit).setScale(DECIMAL_DIGITS - 1, BigDecimal.ROUND_DOWN).doubleValue();
    }

    /**
     * 将16进制字符串转为具体的浮点数
     *
     * @param unit 0=cm , 1=inch
     */
    public static Double convertToTapeValue(String hex, int unit) {
        StringBuilder sb = new StringBuilder();
        //将16进制数字解码成字符，即一个16进制字符串被转换成一个ascii字符串
        for (int i = 0; i < hex.length(); i += 2) {
            String str = hex.substring(i, i + 2);
            sb.append((char) Integer.parseInt(str, 16));
        }
        // The decimal point goes after three characters for cm and after two for inch, so "0123"
        // reads as 12.3 cm or 1.23 inch; too few characters or non-digit characters throw.
        if (unit == 0) {//cm
            String value = sb.insert(3, ".").toString();
            return new BigDecimal(value).setScale(DECIMAL_DIGITS - 1, BigDecimal.ROUND_DOWN).doubleValue();//cm保留一位小数
        } else {//inch
            String value = sb.insert(2, ".").toString();
            return new BigDecimal(value).setScale(DECIMAL_DIGITS, BigDecimal.ROUND_DOWN).doubleValue();//inch保留两位小数
        }


    }

    public static String decodeInternalModel(ScanResult scanResult) {

        String internalModel;
        // A null device name also fails this comparison, so it returns an empty string.
        if (!"QN-Tape".equals(scanResult.getDevice().getName())) {
            return "";
        }
        SparseArray<byte[]> datas = scanResult.getScanRecord().getManufacturerSpecificData();
        /**
         * 含有新广播UUID的是新广播
         */
        List<ParcelUuid> parcelUuidList = scanResult.getScanRecord().getServiceUuids();
        if (null != parcelUuidList && parcelUuidList.contains(new ParcelUuid(TapeConst.NEW_SCAN_RESULT_UUID))) {
            if (datas != null && datas.size() > 0) {
                byte[] values = datas.valueAt(0);
                if (values != null && values.length > 1) {

                    // Formats the first two bytes of the first manufacturer data entry as four
                    // uppercase hex digits, e.g. 0x12 and 0x0A give "120A".
                    internalModel = String.format("%02X%02X", values[0], values[1]);

                } else {
                    internalModel = "";
                }
            } else {
                internalModel = "";
            }
            QNLogUtils.logAndWrite(TAG, "decodeInternalModel:" + internalModel);

        } else {
            // Without the UUID the fixed code "0001" is returned and nothing is logged.
            internalModel = "0001";
        }
        return internalModel;
    }

}
