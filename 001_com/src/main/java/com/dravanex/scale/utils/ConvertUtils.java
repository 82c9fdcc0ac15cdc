/*
 * Static helpers convert between MAC strings, big-endian byte arrays, integers, byte lists, hex
 * text and single-byte character text, and build BLE UUIDs from MAC addresses. The three UUID
 * builders share one path. Each splits a colon-separated MAC, appends its octets in reverse order,
 * adds flag and service-type hex and, in two of them, octets of a second MAC. strToUuid then
 * inserts the dashes, and UUID.fromString parses the result. Any failure is logged and returned as
 * null, so callers must check the result.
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
     * Each colon-separated part is parsed as base 16, so "0A:1B" gives {10, 27}; a part that is
     * not hex throws NumberFormatException.
     */
    public static int[] convertMacToInts(String mac) {
        String macs[] = mac.split(":");
        int reuslt[] = new int[macs.length];
        for (int i = 0; i < macs.length; i++) {
            reuslt[i] = Integer.parseInt(macs[i], 16);
        }
        return reuslt;
    }

    /**
     * Writes the low `length` bytes of number with the most significant byte first, e.g.
     * int2Bytes(0x1234, 2) gives {0x12, 0x34} and int2Bytes(0x1234, 3) gives {0x00, 0x12, 0x34}.
     */
    public static byte[] int2Bytes(int number, int length) {
        byte[] byteArray = new byte[length];
        for (int i = 0; i < length; i++) {
            byteArray[length - i - 1] = (byte) (number >> (i * 8) & 0xFF);
        }
        return byteArray;
    }

    public static byte[] long2Bytes(long number, int length) {
        byte[] byteArray = new byte[length];
        for (int i = 0; i < length; i++) {
            byteArray[length - i - 1] = (byte) (number >> (i * 8) & 0xFF);
        }
        return byteArray;
    }

    /**
     * The first chunk holds `count` bytes and later chunks hold `size` bytes, the last taking the
     * remainder. For length 25, count 10 and size 6, paramCount is 1 + 15/6 + 1 = 4, and the
     * chunks are 10, 6, 6 and 25-10-2*6 = 3 bytes.
     */
    public static ArrayList<byte[]> splitArray(byte[] array, int count, int size) {
        int paramCount = 1;
        if (array.length > count) {
            paramCount += (array.length - count) / size;
            if ((array.length - count) % size != 0) {
                paramCount += 1;
            }
        }

        ArrayList<byte[]> nums = new ArrayList<byte[]>(paramCount);

        // When the array fits in the first chunk, the list holds the caller's own array, not a
        // copy.
        if (paramCount == 1) {
            nums.add(array);
            return nums;
        }

        int index = 0;
        for (int j = 0; j < paramCount; j++) {

            byte[] arr3;

            int arr3Size;

            if (j == 0) {
                arr3Size = count;
            } else if (j == paramCount - 1) {

                arr3Size = array.length - count - Math.abs(j - 1) * size;
            } else {
                arr3Size = size;
            }

            arr3 = new byte[arr3Size];
            QNLogUtils.log(TAG, "splitArray--size:" + arr3Size);
            System.arraycopy(array, index, arr3, 0, arr3.length);
            nums.add(arr3);
            index += arr3Size;
        }


        return nums;
    }

    /**
     * Masks away sign extension, so (byte) 0xFE gives 254 rather than -2.
     */
    public static int byte2Int(byte data) {
        int number = data;
        number = number & 0xff;
        return number;
    }


    /**
     * Unlike byte2Int, no mask is applied, so bytes keep their sign: 0xFE becomes -2.
     */
    public static int[] bytes2Ints(byte[] data) {
        if (data == null) {
            return null;
        }
        int[] dataInt = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            dataInt[i] = data[i];
        }
        return dataInt;
    }

    /**
     * Big-endian unsigned: bytes 0x12, 0x34 give 0x1234 = 4660.
     */
    public static int bytes2Int(byte data1, byte data2) {
        return ((byte2Int(data1) << 8) + byte2Int(data2));
    }

    public static int bytes2Int(byte data1, byte data2, byte data3) {
        return ((byte2Int(data1) << 16) + (byte2Int(data2) << 8) + byte2Int(data3));
    }

    /**
     * The top byte is shifted in long arithmetic, so the result is an unsigned 32-bit value.
     */
    public static long bytes2Long(byte data1, byte data2, byte data3, byte data4) {
        return (((long) byte2Int(data1) << 24) + (byte2Int(data2) << 16) + (byte2Int(data3) << 8) + byte2Int(data4));
    }

    /**
     * With a four-character flag, the string is "fefe" plus the reversed MAC (12), flag (4),
     * service type (2) and ten zeros, 32 hex digits in all. MAC "AA:BB:CC:DD:EE:FF" contributes
     * "FFEEDDCCBBAA".
     */
    public static UUID buildUuid(String mac, String flag, int serviceType) {

        if (TextUtils.isEmpty(mac)) {
            QNLogUtils.log(TAG, "buildUuid时mac为空");
            return null;
        }


        String[] macStrs = mac.split(":");
        if (macStrs == null || macStrs.length != 6) {
            QNLogUtils.log(TAG, "buildUuid时mac数据异常:" + mac);
            return null;
        }

        String uuidStr = "fefe";

        for (int i = macStrs.length - 1; i >= 0; i--) {
            uuidStr += macStrs[i];
        }

        uuidStr += flag;

        // Pads one-digit values to two, e.g. 5 becomes "05". Values of 0x100 or more keep three or
        // more digits and lengthen the string.
        String serTypeStr = Integer.toHexString(serviceType);
        if (serTypeStr.length() == 1) {
            serTypeStr = "0" + serTypeStr;
        }

        uuidStr += serTypeStr + "0000000000";

        String uuidStr1 = strToUuid(uuidStr);

        if (TextUtils.isEmpty(uuidStr1)) {
            return null;
        }

        QNLogUtils.logAndWrite(TAG, "buildUuid时数据为:" + uuidStr1);
        try {

            return UUID.fromString(uuidStr1);

        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "buildUuid时总数据异常:" + uuidStr);
        }

        return null;
    }



    /**
     * Adds dashes after 8, 12, 16 and 20 source characters. Each insert position counts the dashes
     * already added, which gives the 8-4-4-4 grouping. The final insert at 23 needs the builder to
     * be at least 23 long after three dashes, so the source needs at least 20 characters; shorter
     * input returns "", which callers treat as failure.
     */
    public static String strToUuid(String uuidSrc) {
        if (TextUtils.isEmpty(uuidSrc) || uuidSrc.length() < 20) {
            QNLogUtils.log(TAG, "strToUuid时数据异常:" + uuidSrc);
            return "";
        }
        StringBuilder builder = new StringBuilder(uuidSrc);
        builder.insert(8, "-");
        builder.insert(13, "-");
        builder.insert(18, "-");
        builder.insert(23, "-");

        return builder.toString();
    }

    /**
     * Returns null, not an empty array, for a null or empty list. A null element would fail on
     * unboxing.
     */
    public static byte[] listToBytes(List<Byte> datas) {
        if (datas == null || datas.isEmpty()) {
            return null;
        }
        byte[] dataInBytes = new byte[datas.size()];
        for (int i = 0; i < datas.size(); i++) {
            dataInBytes[i] = (byte) datas.get(i);
        }
        return dataInBytes;
    }

    public static ArrayList<Byte> bytesToList(byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        ArrayList<Byte> listbyte = new ArrayList<>(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            listbyte.add(bytes[i]);
        }
        return listbyte;
    }

    /**
     * Each byte becomes two uppercase digits and a space, including after the last one, e.g.
     * {0x0A, 0xFF} gives "0A FF ". %X prints a negative byte as its unsigned value.
     */
    public static String bytesToHexStr(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : bytes) {

            stringBuilder.append(String.format("%02X ", b));
        }

        return stringBuilder.toString();
    }

    /**
     * Each char is cut to its low 8 bits, so only characters below U+0100 survive intact.
     */
    public static byte[] strToAscii(String txt) {
        byte[] ascii = new byte[txt.toCharArray().length];
        for (int i = 0; i < txt.toCharArray().length; i++) {
            ascii[i] = (byte) txt.toCharArray()[i];
        }

        return ascii;
    }

    /**
     * A byte is sign-extended when cast to char, so 0x00–0x7F map to the same characters, while
     * 0x80 becomes U+FF80.
     */
    public static String asciiToStr(byte asciiByte[]) {
        StringBuffer strBuf = new StringBuffer();
        for (int i = 0; i < asciiByte.length; i++) {
            char ch = (char) asciiByte[i];
            strBuf.append(ch);
        }

        return strBuf.toString();
    }

    /**
     * The hex string is the reversed device MAC (12), flag, one service byte, the last three
     * app-MAC octets reversed (6) and four time bytes (8). With a four-character flag that totals
     * 32 digits. appMac "11:22:33:44:55:66" contributes "665544".
     */
    public static UUID buildUuidQS1(String mac, String appMac, String flag, int serviceType, boolean contactFlag, boolean serviceFlag, int status) {

        if (TextUtils.isEmpty(mac)) {
            QNLogUtils.log(TAG, "buildUuidQS1时mac为空");
            return null;
        }


        String[] macStrs = mac.split(":");
        if (macStrs == null || macStrs.length != 6) {
            QNLogUtils.log(TAG, "buildUuidQS1时mac数据异常:" + mac);
            return null;
        }


        String[] APPMacStrs = appMac.split(":");

        if (APPMacStrs == null || APPMacStrs.length != 6) {
            QNLogUtils.log(TAG, "buildUuidQS1时APPmca数据异常:" + mac);
            return null;
        }
        String APPMac = APPMacStrs[5] + APPMacStrs[4] + APPMacStrs[3];

        String uuidStr = "";

        for (int i = macStrs.length - 1; i >= 0; i--) {
            uuidStr += macStrs[i];
        }

        uuidStr += flag;

        String serTypeStr = null;

        // With serviceFlag, status fills the high nibble and the low two bits of serviceType fill
        // the low ones, e.g. status 3 and serviceType 1 give 0x31. With only contactFlag the high
        // nibble is fixed at f, so serviceType 2 gives "f2".
        if (serviceFlag) {
            serTypeStr = Integer.toHexString((status << 4 & 0xff) | (serviceType & 0x3));

        } else {
            if (contactFlag) {
                serTypeStr = Integer.toHexString((serviceType & 0x3) | 0xf0);
            } else {
                serTypeStr = Integer.toHexString(serviceType);
            }
        }

        QNLogUtils.log(TAG, "unitStr:" + serTypeStr);
        if (serTypeStr.length() == 1) {
            serTypeStr = "0" + serTypeStr;
        }

        uuidStr += (serTypeStr + APPMac);


        Calendar calendar = Calendar.getInstance();
        // Current Unix time in seconds, appended least significant byte first, e.g. 0x12345678
        // becomes "78563412". The mixed letter case is accepted because UUID parsing is
        // case-insensitive.
        long timeMs = calendar.getTimeInMillis() / 1000;
        int b0 = (int) (timeMs & 0xff);
        int b1 = (int) ((timeMs >> 8) & 0xff);
        int b2 = (int) ((timeMs >> 16) & 0xff);
        int b3 = (int) ((timeMs >> 24) & 0xff);

        uuidStr += (String.format("%02X", b0) + String.format("%02X", b1) + String.format("%02X", b2) + String.format("%02X", b3));

        String uuidStr1 = strToUuid(uuidStr);
        if (TextUtils.isEmpty(uuidStr1)) {
            return null;
        }

        QNLogUtils.logAndWrite(TAG, "buildUuidQS1时数据为:" + uuidStr1);

        try {
            return UUID.fromString(uuidStr1);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.log(TAG, "buildUuidQS1时总数据异常:" + uuidStr);
        }

        return null;
    }


    /**
     * The layout is the reversed device MAC (12), "02", flag, service type (%02X, uppercase),
     * three reversed app-MAC octets (6) and six zeros. With a four-character flag that makes 32
     * digits.
     */
    public static UUID buildUuidFoodiet(String mac, String appMac, String flag, int serviceType) {

        if (TextUtils.isEmpty(mac)) {
            QNLogUtils.log(TAG, "buildUuidFoodiet时mac为空");
            return null;
        }


        String[] macStrs = mac.split(":");
        if (macStrs == null || macStrs.length != 6) {
            QNLogUtils.log(TAG, "buildUuidFoodiet时mac数据异常:" + mac);
            return null;
        }


        String[] APPMacStrs = appMac.split(":");

        if (APPMacStrs == null || APPMacStrs.length != 6) {
            QNLogUtils.log(TAG, "buildUuidFoodiet时APPmca数据异常:" + mac);
            return null;
        }
        String APPMac = APPMacStrs[5] + APPMacStrs[4] + APPMacStrs[3];

        String uuidStr = "";

        for (int i = macStrs.length - 1; i >= 0; i--) {
            uuidStr += macStrs[i];
        }

        uuidStr += "02";

        uuidStr += flag;

        String serTypeStr = String.format("%02X", serviceType);

        uuidStr += (serTypeStr + APPMac + "000000");



        String uuidStr1 = strToUuid(uuidStr);

        if (TextUtils.isEmpty(uuidStr1)) {
            return null;
        }

        QNLogUtils.logAndWrite(TAG, "buildUuidFoodiet时数据为:" + uuidStr1);

        try {
            return UUID.fromString(uuidStr1);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.log(TAG, "buildUuidFoodiet时总数据异常:" + uuidStr);
        }

        return null;
    }

}
