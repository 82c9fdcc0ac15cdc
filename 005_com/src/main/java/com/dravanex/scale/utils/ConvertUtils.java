/*
 * Static helpers that convert between BLE byte data and Java values: hex MAC text to ints, numbers
 * to and from big-endian bytes, byte arrays to and from Byte lists and to spaced hex text, and
 * splitting a payload into a first chunk plus fixed-size chunks. Two builders join a reversed MAC,
 * a model id, a unit byte and a tail into one hex string. strToUuid then adds the dashes and
 * UUID.fromString parses the result. Each failed step is logged through QNLogUtils and returns
 * null.
 */
package com.dravanex.scale.utils;

import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class ConvertUtils {


    private static final String TAG = "ConvertUtils";

    private ConvertUtils() {
    }

    /**
     * 将MAC地址转化为int数组
     *
     * @param addr
     * @return
     */
    public static int[] convertMacToInts(String addr) {
        // Each colon-separated part is parsed as base 16, so "AA:0B" gives {170, 11}. The array
        // has one entry per part rather than a fixed six, and a part that is not hex throws
        // NumberFormatException.
        String[] strs = addr.split(":");
        int[] mac = new int[strs.length];
        for (int i = 0; i < strs.length; i++) {
            int m = Integer.parseInt(strs[i], 16);
            mac[i] = m;
        }
        return mac;
    }

    /**
     * 将整形转换为字节数据
     *
     * @param total
     * @param len
     * @return
     */
    public static byte[] int2Bytes(int total, int len) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            // The lowest byte of total goes into the last slot, which makes the result big-endian.
            // int2Bytes(0x1234, 2) gives {0x12, 0x34}, and a len shorter than the value drops its
            // high bytes.
            b[len - i - 1] = (byte) ((total >> (8 * i)) & 0xFF);
        }
        return b;
    }

    /**
     * 将长整形转换为字节数据
     *
     * @param total
     * @param len
     * @return
     */
    public static byte[] long2Bytes(long total, int len) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            // Same layout as int2Bytes but shifting a long, so long2Bytes(0x0102030405L, 5) gives
            // {1, 2, 3, 4, 5}.
            b[len - i - 1] = (byte) ((total >> (8 * i)) & 0xFF);
        }
        return b;
    }

    /**
     * 根据指定数组长度 拼接后的数组长度 拆分为多个数组（消息）返回
     *
     * @param src
     * @param firstSize 第一条消息的长度（会命令的长度）
     * @param otherSize 其他消息的长度
     * @return
     */
    public static ArrayList<byte[]> splitArray(byte[] src, int firstSize, int otherSize) {
        // Count is one for the first chunk plus the rest divided by otherSize, rounded up. A
        // 25-byte src with firstSize 10 and otherSize 8 gives 1 + 1 + 1 = 3 chunks of 10, 8 and 7
        // bytes. otherSize must be non-zero whenever src is longer than firstSize.
        int mgsSize = 1;
        if (src.length > firstSize) {
            mgsSize += (src.length - firstSize) / otherSize;
            if ((src.length - firstSize) % otherSize != 0) {
                mgsSize += 1;
            }
        }

        ArrayList<byte[]> list = new ArrayList<>(mgsSize);
        if (mgsSize == 1) {
            // When everything fits in one message, the list holds src itself rather than a copy.
            list.add(src);
        } else {
            int curSize = 0;
            for (int i = 0; i < mgsSize; i++) {
                int size = otherSize;
                if (i == 0) {
                    size = firstSize;
                } else if (i == mgsSize - 1) {
                    // The last chunk takes what is left after the first chunk and i - 1 middle
                    // chunks. In the example, i = 2 gives 25 - 10 - 8 = 7.
                    size = src.length - firstSize - Math.abs(i - 1) * otherSize;
                }
                byte[] dst = new byte[size];
                QNLogUtils.log(TAG, "splitArray--size:" + size);
                System.arraycopy(src, curSize, dst, 0, size);
                list.add(dst);
                curSize += size;
            }
        }

        return list;
    }

    /**
     * 一个字节转10进制int
     *
     * @param data
     * @return
     */
    public static int byte2Int(byte data) {
        // The mask removes sign extension, so (byte) 0xF0 becomes 240 rather than -16.
        return data & 0x000000FF;
    }
    /**
     * 将蓝牙取回的byte数组 转换为int数组
     *
     * @param data
     * @return
     */
    public static int[] bytes2Ints(byte[] data) {
        if (data == null) {
            return null;
        }
        int[] value = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            // Unlike byte2Int, this keeps the sign, so 0xF0 is stored as -16.
            value[i] = data[i];
        }
        return value;
    }
    /**
     * 两个字节转换为int
     *
     * @param a
     * @param b
     * @return
     */
    public static int bytes2Int(byte a, byte b) {
        int a1 = a & 0x000000FF;
        int b1 = b & 0x000000FF;
        // The first byte is the high byte: 0x01, 0x02 gives 258.
        int d = a1 << 8 | b1;
        return d;
    }

    /**
     * 三个字节转换为int
     *
     * @param a
     * @param b
     * @param c
     * @return
     */
    public static int bytes2Int(byte a, byte b, byte c) {
        int a1 = a & 0x000000FF;
        int b1 = b & 0x000000FF;
        int c1 = c & 0x000000FF;
        int d = a1 << 16
                | b1 << 8
                | c1 << 0;
        return d;
    }

    /**
     * 四个字节转换为long
     *
     * @param e
     * @param a
     * @param b
     * @param c
     * @return
     */
    public static long bytes2Long(byte e, byte a, byte b, byte c) {
        int x1 = e & 0x000000FF;
        int a1 = a & 0x000000FF;
        int b1 = b & 0x000000FF;
        int c1 = c & 0x000000FF;
        // The top byte is widened to long before the shift, so 0xFF, 0x00, 0x00, 0x00 gives
        // 4278190080 instead of a negative int.
        long d = (long) x1 << 24
                | a1 << 16
                | b1 << 8
                | c1 << 0;
        return d;
    }

    /**
     * 用mac+modelId+单位 生产一个uuid
     * mac地址反序表示
     *
     * @param baseMac
     * @param modelId
     * @param unit
     * @return
     */
    public static UUID buildUuid(String baseMac, String modelId, int unit) {
        if (TextUtils.isEmpty(baseMac)) {
            QNLogUtils.log(TAG, "buildUuid时mac为空");
            return null;
        }
        String[] macs = baseMac.split(":");
        if (macs == null || macs.length != 6) {
            QNLogUtils.log(TAG, "buildUuid时mac数据异常:" + baseMac);
            return null;
        }

        String total = "fefe";         //类型
        // The MAC parts follow the fixed prefix in reverse order, so "11:22:33:44:55:66" adds
        // "665544332211".
        for (int i = macs.length - 1; i >= 0; i--) {
            String mac = macs[i];
            total += mac;
        }
        total += modelId;
        // Integer.toHexString gives lowercase digits and is padded only when it has one digit. A
        // unit of 5 becomes "05", 0x1A becomes "1a", and a unit above 255 adds more digits.
        String hexString = Integer.toHexString(unit);
        if (hexString.length() == 1) {
            hexString = "0" + hexString;
        }
        // With a four-character modelId the parts add up to 4 + 12 + 4 + 2 + 10 = 32 hex digits,
        // which fits the 8-4-4-4-12 UUID shape.
        total += hexString + "0000000000";
        String uuid = strToUuid(total);
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        QNLogUtils.log(TAG, "buildUuid时数据为:" + uuid);
        try {
            return UUID.fromString(uuid);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.log(TAG, "buildUuid时总数据异常:" + total);
            return null;
        }
    }

    /**
     * uuid格式化
     *
     * @param uuid
     * @return
     */
    public static String strToUuid(String uuid) {
        if (TextUtils.isEmpty(uuid) || uuid.length() < 20) {
            QNLogUtils.log(TAG, "strToUuid时数据异常:" + uuid);
            return "";
        }
        StringBuilder sb = new StringBuilder(uuid);
        // Each insert shifts later characters right by one, so offsets 8, 13, 18 and 23 already
        // count the earlier dashes. A 32-digit input comes out 36 characters long.
        sb.insert(8, "-");
        sb.insert(13, "-");
        sb.insert(18, "-");
        sb.insert(23, "-");
        return sb.toString();
    }

    /**
     * list转数组
     *
     * @param list
     * @return
     */
    public static byte[] listToBytes(List<Byte> list) {
        // A null or empty list gives null, not an empty array.
        byte[] res = null;
        if (list != null && !list.isEmpty()) {
            int size = list.size();
            res = new byte[size];
            for (int i = 0; i < size; i++) {
                byte b = list.get(i);
                res[i] = b;
            }
        }
        return res;
    }

    /**
     * byte数组转list
     *
     * @param bytes
     * @return
     */
    public static ArrayList<Byte> bytesToList(byte[] bytes) {
        ArrayList<Byte> res = null;
        if (bytes != null && bytes.length > 0) {
            int size = bytes.length;
            res = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                byte b = bytes[i];
                res.add(b);
            }
        }
        return res;
    }

    /**
     * byte 数组转16进制字符串
     *
     * @param bytes
     * @return 指令详细日志
     */
    public static String bytesToHexStr(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two uppercase hex digits and a space, including after the last
            // byte: {0x0A, (byte) 0xFF} gives "0A FF ".
            stringBuilder.append(String.format("%02X ", b));
        }

        return stringBuilder.toString();
    }

    /**
     * 字符串转换为ascii码 (字符串只能包含数字和字母)
     *
     * @param content
     * @return
     */
    public static byte[] strToAscii(String content) {
        char[] chars = content.toCharArray();
        byte[] result = new byte[chars.length];
        for (int i = 0; i < chars.length ; i++) {
            // The cast keeps only the low 8 bits of each char, so the result matches ASCII only
            // for characters below 128.
            result[i] = (byte) chars[i];
        }
        return result;
    }

    /**
     * Builds a UUID from the reversed scale MAC, modelId, a two-digit unit byte, the last three
     * APPMac octets reversed, and the current time in seconds as four bytes, low byte first. It
     * returns null for an empty baseMac, for either MAC not splitting into six parts, and for text
     * that strToUuid or UUID.fromString rejects.
     */
    public static UUID buildUuidQS1(String baseMac, String APPMac, String modelId, int unit, boolean isSteady, boolean isStoreData, int currentCount) {
        if (TextUtils.isEmpty(baseMac)) {
            QNLogUtils.log(TAG, "buildUuidQS1时mac为空");
            return null;
        }
        String[] macs = baseMac.split(":");
        if (macs == null || macs.length != 6) {
            QNLogUtils.log(TAG, "buildUuidQS1时mac数据异常:" + baseMac);
            return null;
        }
        String[] appMacs = APPMac.split(":");
        if (appMacs == null || appMacs.length != 6) {
            QNLogUtils.log(TAG, "buildUuidQS1时APPmca数据异常:" + baseMac);
            return null;
        }

        // "A1:B2:C3:D4:E5:F6" gives "F6E5D4".
        String appMac = appMacs[5] + appMacs[4] + appMacs[3];

        String total = "";
        for (int i = macs.length - 1; i >= 0; i--) {
            String mac = macs[i];
            total += mac;
        }
        total += modelId;

        String hexString = null;
        if (isStoreData) {
            // The stored-data form keeps the low two bits of unit and puts the low four bits of
            // currentCount in the high nibble. unit 1 with currentCount 3 gives 0x31, written
            // "31".
            int compareUnit = (unit & 0x03) | ((currentCount << 4) & 0xFF);
            hexString = Integer.toHexString(compareUnit);
        } else {
            if (isSteady) {
                // The steady form sets the high nibble to all ones: unit 2 gives "f2".
                int compareUnit = (unit & 0x03) | 0xF0;
                hexString = Integer.toHexString(compareUnit);
            } else {
                hexString = Integer.toHexString(unit);
            }
        }

        QNLogUtils.log("ConvertUtils", "unitStr:" + hexString);


        if (hexString.length() == 1) {
            hexString = "0" + hexString;
        }
        total += hexString + appMac;
        long timeInMillis = Calendar.getInstance().getTimeInMillis() / 1000;
        int one = (int) ((timeInMillis >> 24) & 0xFF);
        int two = (int) ((timeInMillis >> 16) & 0xFF);
        int three = (int) ((timeInMillis >> 8) & 0xFF);
        int forth = (int) ((timeInMillis >> 0) & 0xFF);
        // The time bytes are appended low byte first, so 0x01020304 seconds becomes "04030201".
        total += String.format("%02X", forth) + String.format("%02X", three) + String.format("%02X", two) + String.format("%02X", one);
        String uuid = strToUuid(total);
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        QNLogUtils.logAndWrite(TAG, "buildUuidQS1时数据为:" + uuid);
        try {
            return UUID.fromString(uuid);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.log(TAG, "buildUuidQS1时总数据异常:" + total);
            return null;
        }
    }


}
