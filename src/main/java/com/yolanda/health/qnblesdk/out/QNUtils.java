/*
 * Decodes a shared scale QR code into measurement data for a given user. decodeShareData checks
 * the callback, SDK state, user and validity window. buildCode then pulls a 24-character hex code
 * out of the raw string or URL, and decodeCode unpacks it into a six-hex-digit string, a weight
 * and two resistances. buildMeasureData lets ScaleMeasuredBean compute body data for the user.
 * Every failure after the callback check is reported through the callback with a CheckStatus and
 * returns null, while success reports OK and returns a QNShareData.
 */
package com.yolanda.health.qnblesdk.out;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listen.QNResultCallback;
import com.yolanda.health.qnblesdk.utils.QNFileDataUtils;

public class QNUtils {

    private static final String TAG = "QNUtils";
    private static final String OLD_CODE_KEY = "c=";
    private static final String NEW_CODE_KEY = "code=";
    private static final String VALID_TIME_KEY = "timestamp=";

    /**
     * A qrcode starting with this prefix is taken as prefix plus code. Whatever follows the prefix
     * is used without URI parsing.
     */
    private static final String ORIGINAL_QRCODE_PREFIX = "http://t.qrcode.example/";
    private static final long VALID_TIME_SECOND_DEFAULT = 0L;//默认不检测时间戳

    private QNUtils() {
    }

    
    /**
     * Delegates with VALID_TIME_SECOND_DEFAULT, so an embedded timestamp is parsed but never
     * compared with the clock.
     */
    public static QNShareData decodeShareData(String qrcode, QNUser user, QNResultCallback callback) {
        return decodeShareData(qrcode, VALID_TIME_SECOND_DEFAULT, user, callback);
    }

    
    /**
     * validTimeSecond is how many seconds after the embedded timestamp the code stays usable. 0
     * turns the check off, and negative values are rejected below.
     */
    public static QNShareData decodeShareData(String qrcode, long validTimeSecond, QNUser user, QNResultCallback callback) {

        // Without a callback nothing can be reported, so this path only logs and returns null.
        if (callback == null) {
            QNLogUtils.error(TAG, "decodeShareData:callback为null");
            return null;
        }
        // Before SDK initialisation, the last status kept by QNBleApi is passed on instead of a
        // local error.
        if (!QNBleApi.sdkInitialized) {
            callback.onResult(QNBleApi.lastStatus.getCode(), QNBleApi.lastStatus.getMsg());
            return null;
        }

        if (user == null) {
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return null;
        }
        // The profile must convert to a BleUser, the form the measuring code takes. A null result
        // is reported as an illegal argument.
        BleUser bleUser = new QNUser().toBleUser(user);
        if (bleUser == null) {
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return null;
        }
        if (validTimeSecond < 0) {
            QNLogUtils.error(TAG, "传递的有效时间异常");
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return null;
        }

        String code;
        try {
            code = buildCode(qrcode, validTimeSecond, callback);
            // buildCode has already sent its own error to the callback, so returning here avoids a
            // second report.
            if (code == null) {
                return null;
            }
            // This check is needed because the prefix path in buildCode returns whatever follows
            // the prefix without checking its length.
            if (code.length() != 24) {
                callback.onResult(CheckStatus.ERROR_CODER.getCode(), CheckStatus.ERROR_CODER.getMsg());
                return null;
            }
            //解析code，计算数据
            final Pair<String, BleScaleData> result = decodeCode(code, bleUser, user.getClothesWeight());
            if (result.second == null) {
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return null;
            }

            QNScaleData qnScaleData = new QNScaleData();
            qnScaleData.convertData(null, result.second, user);
            QNShareData shareData = new QNShareData();
            // The sn comes from the six hex digits decoded out of the code itself.
            shareData.setSn(result.first);
            shareData.setQNScaleData(qnScaleData);
            callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
            return shareData;
        } catch (Exception e) {
            e.printStackTrace();
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
        }

        return null;
    }

    /**
     * Returns the 24-character code, or null after sending a CheckStatus to resultCallback. It
     * accepts three forms: a bare 24-character code, the fixed prefix followed by the code, or a
     * URI whose query holds c= or code=, optionally followed by a final timestamp=.
     */
    private static String buildCode(String qrcode, long validTimeSecond, QNResultCallback resultCallback) {

        String result = null;
        try {
            // A string shorter than 24 characters can't hold a code, so it counts as an invalid
            // code rather than a format error.
            if (TextUtils.isEmpty(qrcode) || qrcode.length() < 24) {
                resultCallback.onResult(CheckStatus.ERROR_CODER_INVALID.getCode(), CheckStatus.ERROR_CODER_INVALID.getMsg());
                return null;
            }
            if (qrcode.length() == 24) {
                result = qrcode;
                return result;
            }

            if (qrcode.startsWith(ORIGINAL_QRCODE_PREFIX)) {
                result = qrcode.replace(ORIGINAL_QRCODE_PREFIX, "").trim();
                return result;
            }

            // Any other form is parsed as a URI, and only its encoded query part is searched.
            Uri parseUri = Uri.parse(qrcode);
            String query = parseUri.getEncodedQuery();
            if (TextUtils.isEmpty(query)) {
                resultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return null;
            }

            int queryLength = query.length();

            // timestamp= is treated as the last parameter: everything after it is parsed as
            // seconds, and the code is cut off at the character before it. In code=<24
            // chars>&timestamp=1000 the key starts at 30, so queryLength becomes 29 and
            // substring(5, 29) is exactly the 24 characters.
            int time = query.indexOf(VALID_TIME_KEY);
            long measureTimeSecond = -1;
            if (time != -1) {
                //有时间戳
                queryLength = time - 1;
                measureTimeSecond = Long.parseLong(query.substring(time + VALID_TIME_KEY.length()));
            }
            // Expiry is checked only when a window was given and a timestamp was found, so a query
            // without timestamp= passes whatever the window is. For example, timestamp 1000 with
            // window 300 gives 1300, and the code is rejected once the current epoch second passes
            // 1300.
            if (validTimeSecond != VALID_TIME_SECOND_DEFAULT && measureTimeSecond != -1) {
                if (measureTimeSecond < 0) {
                    QNLogUtils.error(TAG, "解析的时间戳异常");
                    resultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                    return null;
                }
                long msTimes = validTimeSecond + measureTimeSecond;
                long currentTimeSecond = System.currentTimeMillis() / 1000;
                if (msTimes < currentTimeSecond) {
                    resultCallback.onResult(CheckStatus.ERROR_CODER_INVALID.getCode(), CheckStatus.ERROR_CODER_INVALID.getMsg());
                    return null;
                }
            }
            // c= is searched before code=, and a query containing neither is a format error.
            int oldCodeKeyIndex = query.indexOf(OLD_CODE_KEY);

            if (oldCodeKeyIndex == -1) {
                oldCodeKeyIndex = query.indexOf(NEW_CODE_KEY);
                if (oldCodeKeyIndex != -1) {
                    result = query.substring(oldCodeKeyIndex + NEW_CODE_KEY.length(), queryLength).trim();
                }
            } else {
                result = query.substring(oldCodeKeyIndex + OLD_CODE_KEY.length(), queryLength).trim();
            }

            if (oldCodeKeyIndex == -1) {
                resultCallback.onResult(CheckStatus.ERROR_CODER.getCode(), CheckStatus.ERROR_CODER.getMsg());
                return null;
            }

            // Extra text between the code and timestamp= makes the slice longer than 24
            // characters, so it is rejected here.
            if (TextUtils.isEmpty(result) || result.length() != 24) {
                resultCallback.onResult(CheckStatus.ERROR_CODER.getCode(), CheckStatus.ERROR_CODER.getMsg());
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultCallback.onResult(CheckStatus.ERROR_CODER.getCode(), CheckStatus.ERROR_CODER.getMsg());
            return null;
        }
        return result;
    }

    /**
     * Splits the code into three words of 8 hex digits, runs each through decodeByMove, and
     * rearranges their bytes before reading the fields.
     */
    private static Pair<String, BleScaleData> decodeCode(String code, BleUser bleUser, double clothesWeight) {
        long valueA = Long.parseLong(code.substring(0, 8), 16);// 32 bit
        long valueB = Long.parseLong(code.substring(8, 16), 16);// 64 bit
        long valueC = Long.parseLong(code.substring(16, 24), 16);// 96 bit

        byte[] bytesA = ConvertUtils.long2Bytes(decodeByMove(valueA), 4);
        byte[] bytesB = ConvertUtils.long2Bytes(decodeByMove(valueB), 4);
        byte[] bytesC = ConvertUtils.long2Bytes(decodeByMove(valueC), 4);

        // XOR keys for the share code
        int[] xorKeyA = {0x00, 0x00, 0x00, 0x00};
        int[] xorKeyB = {0x00, 0x00, 0x00, 0x00};

        for (int i = 0; i < 4; i++) {
            bytesA[i] ^= xorKeyA[i];
            bytesB[i] ^= xorKeyB[i];
            bytesC[i] ^= xorKeyA[i];
        }

        // Puts each word's bytes back into field order. A and C share one order, and B uses
        // another.
        byte[] orderedA = {bytesA[1], bytesA[3], bytesA[0], bytesA[2]};
        byte[] orderedB = {bytesB[1], bytesB[2], bytesB[3], bytesB[0]};
        byte[] orderedC = {bytesC[1], bytesC[3], bytesC[0], bytesC[2]};

        // %02X prints a negative byte as its two's-complement value, so each of the three bytes
        // gives exactly two uppercase digits.
        String mac = String.format("%02X%02X%02X", orderedA[1], orderedA[2], orderedA[3]);
        // The weight is a 16-bit count of hundredths, so raw 6543 gives 65.43.
        int rawWeight = ((ConvertUtils.byte2Int(orderedB[0]) << 8) + ConvertUtils.byte2Int(orderedB[1]));
        int rawResistance = ((orderedB[2] << 8) + ConvertUtils.byte2Int(orderedB[3]));
        int rawResistance500 = ((orderedC[1] << 8) + ConvertUtils.byte2Int(orderedC[2]));

        double weight = rawWeight / 100.0;
        // These two lines invert the pair r = 2R + 3S, s = 3R − 2S. For example, R 500 and S 400
        // encode as 2200 and 700, and then (4400 + 2100) / 13 = 500 and (19800 − 4200) / 39 = 400.
        // Integer division drops any remainder.
        int resistance = (rawResistance * 2 + rawResistance500 * 3) / 13;
        int resistance500 = (rawResistance * 9 - rawResistance500 * 6) / 39;

        BleScaleData bleScaleData = QNUtils.buildMeasureData(bleUser, weight, resistance, resistance500);
        return new Pair<>(mac, bleScaleData);
    }

    /**
     * Stores the same resistance in both the true and plain fields and sets
     * QNFileDataUtils.defaultMethod. It returns the data as ScaleMeasuredBean holds it after
     * generate() has run with the user.
     */
    private static BleScaleData buildMeasureData(BleUser bleUser, double weight, int resistance, int resistance500) {
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setTrueResistance50(resistance);
        data.setTrueResistance500(resistance500);
        data.setResistance50(resistance);
        data.setResistance500(resistance500);
        data.setMethod(QNFileDataUtils.defaultMethod);

        ScaleMeasuredBean scaleMeasuredBean = new ScaleMeasuredBean();
        scaleMeasuredBean.setData(data);
        scaleMeasuredBean.setUser(bleUser);
        scaleMeasuredBean.generate();
        data = scaleMeasuredBean.getData();
        return data;
    }

    /**
     * Joins a right shift by 17 with a left shift by 15 (17 + 15 = 32), so the low 32 bits are the
     * input rotated right by 17. The left shift also leaves bits above bit 31. For example,
     * 0x00020000 gives 1 from the right shift and 0x100000000 from the left, so the low 32 bits
     * are 1.
     */
    private static long decodeByMove(long value) {
        long shiftedRight = value >> 17;
        long shiftedLeft = value << 15;
        return shiftedRight | shiftedLeft;
    }
}
