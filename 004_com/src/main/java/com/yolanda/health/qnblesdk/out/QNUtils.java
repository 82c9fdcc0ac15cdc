/*
 * Turns a shared measurement string into a QNShareData holding a serial string and converted scale
 * data. The string may be a bare 24-character code, a link with a fixed share prefix, or a URL
 * whose query carries the code and an optional timestamp. decodeShareData first checks the
 * callback, SDK initialization, the user and the validity time. extractCode then pulls out the
 * 24-character code, parseMeasurement unscrambles its three 32-bit groups into weight and two
 * resistance readings, and buildScaleData derives the rest through ScaleMeasuredBean. After the
 * callback check, every failure reports a CheckStatus through the callback and returns null.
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
import com.yolanda.health.qnblesdk.internal.ScaleMethod;
import com.yolanda.health.qnblesdk.listener.QNResultCallback;

/**
 * 该类主要暴露公开的工具API
 */
public class QNUtils {

    /**
     * Only static methods are offered; the private constructor blocks instantiation.
     */
    private QNUtils() {
    }

    /**
     * 解码分享数据
     * 该方法同步返回结果，如需异步由开发者自行放入子线程
     * @return ShareData
     */
    public static QNShareData decodeShareData(final String content, final QNUser qnUser, final QNResultCallback qnResultCallback) {
        // Passes a validity time of 0, which makes extractCode skip both timestamp checks, so a
        // link decoded this way never expires.
        return decodeShareData(content, 0, qnUser, qnResultCallback);
    }

    /**
     * 解码分享数据
     * 注意时间参数容差，因为Url中时间单位是秒
     * @param content           data 字符串（二维码可识别）
     * @param qnResultCallback  结果回调
     * @return 解码后的分享数据，失败时返回null
     */
    public static QNShareData decodeShareData(final String content, final long validTime, final QNUser qnUser, final QNResultCallback qnResultCallback) {
        // Without a callback there is nowhere to report a status, so this path only logs; all
        // later failures go through the callback.
        if (qnResultCallback == null) {
            QNLogUtils.error("QNUtils", "decodeShareData:callback为null");
            return null;
        }

        // Reads the static initialization flag and status of QNBleApi, so initialization must have
        // finished before decoding; otherwise the stored init status is forwarded.
        if (!QNBleApi.initialized) {
            qnResultCallback.onResult(QNBleApi.initCheckStatus.getCode(), QNBleApi.initCheckStatus.getMsg());
            return null;
        }

        if (qnUser == null) {
            qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return null;
        }

        // The conversion goes through a throwaway QNUser instance, and a null result is treated
        // like an invalid user.
        BleUser bleUser = new QNUser().toBleUser(qnUser);
        if (bleUser == null) {
            qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return null;
        }

        // validTime is in seconds, to match the URL timestamp; 0 means no expiry check, and
        // negative values are rejected.
        if (validTime < 0) {
            QNLogUtils.error("QNUtils", "传递的有效时间异常");
            qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return null;
        }

        try {
            // When extractCode returns null it has already reported its own error, so no second
            // callback is sent here.
            String codeString = extractCode(content, validTime, qnResultCallback);
            if (codeString == null) {
                return null;
            }

            // Needed because the share-prefix path in extractCode returns the remainder without
            // checking its length.
            if (codeString.length() != 24) {
                qnResultCallback.onResult(CheckStatus.ERROR_CODER.getCode(), CheckStatus.ERROR_CODER.getMsg());
                return null;
            }

            // Non-hex characters make Long.parseLong throw inside parseMeasurement, which lands in
            // the catch below as ERROR_ILLEGAL_ARGUMENT.
            Pair<String, BleScaleData> scaleDataPair = parseMeasurement(codeString, bleUser, qnUser.getClothesWeight());
            if (scaleDataPair.second == null) {
                qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return null;
            }

            QNScaleData qnScaleData = new QNScaleData();
            qnScaleData.convertData(null, scaleDataPair.second, qnUser);

            //将数据保存在返回对象中
            QNShareData qnShareData = new QNShareData();
            qnShareData.setSn(scaleDataPair.first);
            qnShareData.setQNScaleData(qnScaleData);
            // OK is reported before the object is returned, so the callback fires before the
            // caller receives the data.
            qnResultCallback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
            return qnShareData;
        } catch (Exception e) {
            e.printStackTrace();
            qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
        }
        return null;
    }

    /**
     * Returns the 24-character code, or null after reporting why through the callback. Forms are
     * tried in order: exactly 24 characters, then the fixed share prefix, then a URL whose encoded
     * query holds c= or code= and optionally timestamp=.
     */
    private static String extractCode(String content, long validTime, QNResultCallback qnResultCallback) {
        try {
            if (TextUtils.isEmpty(content)  || content.length() < 24) {
                qnResultCallback.onResult(CheckStatus.ERROR_CODER_INVALID.getCode(), CheckStatus.ERROR_CODER_INVALID.getMsg());
                return null;
            }
            if (content.length() == 24) {
                return content;
            }
            // replace removes every occurrence of the prefix and the rest is trimmed; its length
            // is checked by the caller.
            if (content.startsWith("http://t.share-link.example/")) {
                return content.replace("http://t.share-link.example/", "").trim();
            }

            Uri uri = Uri.parse(content);
            String query = uri.getEncodedQuery();
            if (TextUtils.isEmpty(query)) {
                qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return null;
            }

            // The code is taken to end one character before timestamp= (its separator), and the
            // timestamp runs to the end of the query, so timestamp must be the last parameter. For
            // example, c=...&timestamp=5000 ends the code at the '&' and gives timestamp 5000; a
            // non-numeric tail throws and ends in ERROR_CODER.
            String timestampQueryKey = "timestamp=";
            int timestampStartIndex = query.indexOf(timestampQueryKey);
            int codeLength = query.length();
            long timestamp = -1;
            if (timestampStartIndex != -1) {
                codeLength = timestampStartIndex - 1;
                timestamp = Long.parseLong(query.substring(timestampStartIndex + timestampQueryKey.length()));
            }

            if (validTime != 0 && timestamp != -1 && timestamp < 0) {
                QNLogUtils.error("QNUtils", "解析的时间戳异常");
                qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return null;
            }
            // The expiry check works in seconds: timestamp 1000 with validTime 300 expires at
            // 1300, so a current time of 1400 seconds is reported as ERROR_CODER_INVALID.
            if (validTime != 0 && timestamp != -1 && validTime + timestamp < System.currentTimeMillis() / 1000) {
                qnResultCallback.onResult(CheckStatus.ERROR_CODER_INVALID.getCode(), CheckStatus.ERROR_CODER_INVALID.getMsg());
                return null;
            }

            String codeQueryKey = "c=";
            int codeStartIndex;
            String code = "";
            // c= is tried first, and code= only when c= is absent; if the code key sits after
            // timestamp=, the substring end precedes its start and the call throws.
            if ((codeStartIndex = query.indexOf(codeQueryKey)) == -1) {
                codeQueryKey = "code=";
                codeStartIndex = query.indexOf(codeQueryKey);
                if (codeStartIndex != -1) {
                    code = query.substring(codeStartIndex + codeQueryKey.length(), codeLength).trim();
                }
            } else {
                code = query.substring(codeStartIndex + codeQueryKey.length(), codeLength).trim();
            }

            if (codeStartIndex == -1) {
                qnResultCallback.onResult(CheckStatus.ERROR_CODER.getCode(), CheckStatus.ERROR_CODER.getMsg());
                return null;
            }
            // Only a code of exactly 24 characters after trimming is accepted.
            if (!TextUtils.isEmpty(code) && code.length() == 24) {
                return code;
            } else {
                qnResultCallback.onResult(CheckStatus.ERROR_CODER.getCode(), CheckStatus.ERROR_CODER.getMsg());
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        qnResultCallback.onResult(CheckStatus.ERROR_CODER.getCode(), CheckStatus.ERROR_CODER.getMsg());
        return null;
    }

    /**
     * Splits the code into three groups of 8 hex digits, each read as a 32-bit value. Each group
     * is rotated, XORed with fixed key bytes and byte-reordered. Three bytes of the first group
     * become the pair's first element, the second group yields weight and r5, and the third yields
     * r50.
     */
    private static Pair<String, BleScaleData> parseMeasurement(String codeString, BleUser user, double clothesWeight) {
        long rawSnAndValue1 = Long.parseLong(codeString.substring(0, 8), 16);
        long rawValue2 = Long.parseLong(codeString.substring(8, 16), 16);
        long rawSnAndValue3 = Long.parseLong(codeString.substring(16, 24), 16);

        byte[] bytesValue1 = ConvertUtils.long2Bytes(rotateBits(rawSnAndValue1), 4);
        byte[] bytesValue2 = ConvertUtils.long2Bytes(rotateBits(rawValue2), 4);
        byte[] bytesValue3 = ConvertUtils.long2Bytes(rotateBits(rawSnAndValue3), 4);

        //异或密钥
        int[] codeHead = new int[] {0x00, 0x00, 0x00, 0x00};
        int[] arrayCode = new int[] {0x00, 0x00, 0x00, 0x00};

        for (int i = 0; i < bytesValue1.length; i++) {
            bytesValue1[i] = (byte) (bytesValue1[i] ^ codeHead[i]);
        }
        for (int i = 0; i < bytesValue2.length; i++) {
            bytesValue2[i] = (byte) (bytesValue2[i] ^ arrayCode[i]);
        }
        for (int i = 0; i < bytesValue3.length; i++) {
            bytesValue3[i] = (byte) (bytesValue3[i] ^ codeHead[i]);
        }

        // Groups one and three are reordered as source bytes 1, 3, 0, 2, and group two as 1, 2, 3,
        // 0.
        byte[] two_bytesValue1 = new byte[4];
        two_bytesValue1[0] = bytesValue1[1];
        two_bytesValue1[1] = bytesValue1[3];
        two_bytesValue1[2] = bytesValue1[0];
        two_bytesValue1[3] = bytesValue1[2];

        byte[] two_bytesValue2 = new byte[4];
        two_bytesValue2[0] = bytesValue2[1];
        two_bytesValue2[1] = bytesValue2[2];
        two_bytesValue2[2] = bytesValue2[3];
        two_bytesValue2[3] = bytesValue2[0];

        byte[] two_bytesValue3 = new byte[4];
        two_bytesValue3[0] = bytesValue3[1];
        two_bytesValue3[1] = bytesValue3[3];
        two_bytesValue3[2] = bytesValue3[0];
        two_bytesValue3[3] = bytesValue3[2];

        //01 02 03 SN
        String mac = String.format("%02X%02X%02X", two_bytesValue1[1], two_bytesValue1[2], two_bytesValue1[3]);

        // Weight is in hundredths: bytes 0x1A and 0x2B give 26*256+43 = 6699, which becomes 66.99.
        double weight = ((ConvertUtils.byte2Int(two_bytesValue2[0]) << 8) + ConvertUtils.byte2Int(two_bytesValue2[1])) / 100.0;
        // The high byte is shifted as a signed byte, so a value of 0x80 or more makes r5 negative;
        // the same holds for r50 below.
        int r5 = (two_bytesValue2[2] << 8) + ConvertUtils.byte2Int(two_bytesValue2[3]);

        int r50 = (two_bytesValue3[1] << 8) + ConvertUtils.byte2Int(two_bytesValue3[2]);

        // Integer division truncates: r5 = 500 and r50 = 400 give (1000+1200)/13 = 169 and
        // (4500-2400)/39 = 53.
        int resistor50 = (2 * r5 + (3 * r50)) / 13;
        int resistor500 = ((9 * r5) - (6 * r50)) / 39;

        BleScaleData scaleData = buildScaleData(user, weight, resistor50, resistor500);
        return new Pair<>(mac, scaleData);
    }

    /**
     * The true and plain resistance fields get the same values. generate then works from this data
     * and the user, and the bean's data object is returned for the caller to null-check.
     */
    private static BleScaleData buildScaleData(BleUser user, double weight, int resistor50, int resistor500) {
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setTrueResistance50(resistor50);
        data.setTrueResistance500(resistor500);
        data.setResistance50(resistor50);
        data.setResistance500(resistor500);
        data.setMethod(ScaleMethod.SHARE);
        ScaleMeasuredBean bean = new ScaleMeasuredBean();
        bean.setData(data);
        bean.setUser(user);
        bean.generate();
        return bean.getData();
    }

    /**
     * Shifts left by 15 and right by 17 and ORs the results. Within the low 32 bits this is a
     * 32-bit right rotation by 17, while the left shift also sets bits above bit 31.
     */
    private static long rotateBits(final long data) {
        long result = (data << 32 - 17) | (data >> 17);
        return result;
    }
}
