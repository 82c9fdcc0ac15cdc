/*
 * Static helpers that convert MAC strings, numbers and byte arrays into one another, cut a byte
 * array into packets of set sizes, and build a UUID from a MAC, a mode string and a function
 * number. The methods keep no state; buildUuid assembles a hex string and passes it to strToUuid,
 * which adds hyphens before the string is parsed.
 */
package com.dravanex.scale.utils;

import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.ArrayList;
import java.util.UUID;

public class ConvertUtils {
    private static final String TAG = "ConvertUtils";

    private ConvertUtils() {

    }

    /**
     * 将mac转换为mac数组
     *
     * @param mac mac地址
     * @return mac数组
     */
    public static int[] convertMacToInts(String mac) {
        // Each colon-separated part is parsed as hex, so "AA:0B" gives {170, 11}. A part that
        // isn't hex throws NumberFormatException, and the result length follows the number of
        // parts, not a fixed six.
        String[] hexStrs = mac.split(":");
        int[] macValues = new int[hexStrs.length];
        for (int i = 0; i < hexStrs.length; i++) {
            int value = Integer.parseInt(hexStrs[i], 16);
            macValues[i] = value;
        }
        return macValues;
    }

    /**
     * 数字转换字节数组
     *
     * @param value 待转的数字
     * @param len   转换后的字节数组长度
     * @return 字节数组
     */
    public static byte[] int2Bytes(int value, int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            // Big-endian: the lowest byte goes to the last slot, so int2Bytes(0x1234, 2) gives
            // {0x12, 0x34} and len 3 gives {0x00, 0x12, 0x34}. Java masks int shift distances to
            // five bits, so only len up to 4 yields distinct bytes.
            bytes[len - i - 1] = (byte) ((value >> 8 * i) & 0xff);
        }
        return bytes;
    }

    /**
     * 数字转换字节数组
     *
     * @param value 待转的数字
     * @param len   转换后的字节数组长度
     * @return 字节数组
     */
    public static byte[] long2Bytes(long value, int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            // Same big-endian layout as int2Bytes, but shifting a long keeps the bytes distinct
            // for len up to 8.
            bytes[len - i - 1] = (byte) ((value >> 8 * i) & 0xff);
        }
        return bytes;
    }

    /**
     * 根据需要将数组刨分为多个数组，数组长度不能为0
     *
     * @param arr   待拆分数组
     * @param len1  第一个结果数组的长度
     * @param other 余下的结果数组长度
     * @return 多个数组
     */
    public static ArrayList<byte[]> splitArray(byte[] arr, int len1, int other) {
        int mgsSize = 1;
        // One packet covers the first len1 bytes, and enough further packets cover the rest,
        // rounded up. For example, 50 bytes with len1 20 and other 18 gives 1 + 30/18 = 2, plus 1
        // for the remainder 12, so 3. other must be nonzero once arr is longer than len1, or the
        // division throws.
        if (arr.length > len1) {
            mgsSize += (arr.length - len1) / other;
            if ((arr.length - len1) % other != 0) {
                mgsSize += 1;
            }
        }
        ArrayList<byte[]> bs = new ArrayList<>(mgsSize);
        // When everything fits in the first packet, the list holds the input array itself, not a
        // copy.
        if (mgsSize == 1) {
            bs.add(arr);
            return bs;
        }

        int curSize = 0;
        for (int i = 0; i < mgsSize; i++) {
            int size = other;
            if (i == 0) {
                size = len1;
            } else if (i == mgsSize - 1) {
                // The last packet takes what is left after the first packet and the i-1 full
                // middle packets; in the example above that is 50 - 20 - 1*18 = 12.
                size = arr.length - len1 - Math.abs(i - 1) * other;
            }
            byte[] temp = new byte[size];
            QNLogUtils.log(TAG, "splitArray--size:" + size);
            System.arraycopy(arr, curSize, temp, 0, size);

            bs.add(temp);
            curSize += size;
        }
        return bs;
    }

    public static int byte2Int(byte b) {
        // Masks to the unsigned value, so byte 0xFF gives 255.
        return ((int) b) & 0xff;
    }

    /**
     * 字节数组转换数字数组
     *
     * @param arr 字节数组
     * @return 数字数组
     */
    public static int[] bytes2Ints(byte[] arr) {
        if (arr == null) {
            return null;
        }
        int[] values = new int[arr.length];
        for (int i = 0; i < arr.length; i++) {
            // Keeps the sign, unlike byte2Int: byte 0xFF becomes -1 here.
            values[i] = arr[i];
        }
        return values;
    }

    /**
     * 字节转数字
     */
    public static int bytes2Int(byte high, byte low) {
        int hi = high & 0xff;
        int lo = low & 0xff;
        // Big-endian unsigned 16-bit value: high 0x01 and low 0x02 give 258, and 0xFF, 0xFF gives
        // 65535.
        int value = (hi << 8) + lo;
        return value;
    }

    public static UUID buildUuid(String mac, String modeId, int funcType) {
        if (TextUtils.isEmpty(mac)) {
            QNLogUtils.log(TAG, "buildUuid时mac为空");
            return null;
        }
        String[] macArr = mac.split(":");
        if (macArr == null || macArr.length != 6) {
            QNLogUtils.log(TAG, "buildUuid时mac数据异常:" + mac);
            return null;
        }
        String str = "fefe";
        // Appends the MAC parts in reverse order, so "AA:BB:CC:DD:EE:FF" contributes
        // "FFEEDDCCBBAA".
        for (int i = macArr.length - 1; i >= 0; i--) {
            String temp = macArr[i];
            str = str + temp;
        }
        str = str + modeId;
        String functionType = Integer.toHexString(funcType);
        // Pads a single hex digit, so funcType 5 becomes "05"; values above 255 add more digits.
        if (functionType.length() == 1) {
            functionType = "0" + functionType;
        }
        // With two-character MAC parts the string is 4 + 12 + modeId length + 2 + 10 characters
        // long. It reaches the 32 hex digits of a UUID only when modeId has four characters.
        str = str + functionType + "0000000000";
        String uuidStr = strToUuid(str);
        if (TextUtils.isEmpty(uuidStr)) {
            return null;
        }
        QNLogUtils.log(TAG, "buildUuid时数据为:" + uuidStr);
        // Parse errors are caught and logged with the raw string, and the method returns null.
        try {
            UUID uuid = UUID.fromString(uuidStr);
            return uuid;
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.log(TAG, "buildUuid时总数据异常:" + str);
            return null;
        }
    }

    public static String strToUuid(String str) {
        // At least 20 characters are needed because the first three inserts add 3, and the insert
        // at index 23 must not pass the end. Shorter input returns an empty string, which
        // buildUuid turns into null.
        if (TextUtils.isEmpty(str) || str.length() < 20) {
            QNLogUtils.log(TAG, "strToUuid时数据异常:" + str);
            return "";
        }
        StringBuilder builder = new StringBuilder(str);
        // Offsets 8, 13, 18 and 23 count the hyphens already inserted, which gives the 8-4-4-4-12
        // grouping for a 32-character input.
        builder.insert(8, "-");
        builder.insert(13, "-");
        builder.insert(18, "-");
        builder.insert(23, "-");
        return builder.toString();
    }
}
