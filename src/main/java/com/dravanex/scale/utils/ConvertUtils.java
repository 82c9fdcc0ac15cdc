/*
 * Static helpers that turn bytes, ints, longs, hex text and MAC strings into one another, split a
 * payload into packets, and build checksummed command frames and MAC-derived UUIDs. Command frames
 * flow from the varargs builders through objectArrayConvertToByteArray and list2Bytes before the
 * trailing sum byte is added. Each UUID builder assembles a hex string, passes it to strToUuid for
 * dashes and then to UUID.fromString, returning null at any failed step. No mutable state is
 * shared; the only side effect is logging through QNLogUtils.
 */
package com.dravanex.scale.utils;

import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 类，用于转换数组
 */
public class ConvertUtils {
    /**
     * Log tag passed to every QNLogUtils call in this class.
     */
    private static final String TAG = "ConvertUtils";

    /**
     * Private so the class is used only through its static methods.
     */
    private ConvertUtils() {
    }

    /**
     * 格式化的mac地址转换成int数组
     *
     * @param mac 格式化的mac地址
     * @return 对应的int数组
     */
    public static int[] convertMacToInts(String mac) {
        // Each colon-separated part is parsed as hex, so "AA:0B" gives {170, 11}; the part count
        // is not checked, and a non-hex part throws NumberFormatException.
        String[] macs = mac.split(":");
        int[] values = new int[macs.length];
        for (int i = 0; i < macs.length; i++) {
            values[i] = Integer.parseInt(macs[i], 16);
        }
        return values;
    }

    /**
     * Big-endian: the last slot gets the lowest byte, so int2Bytes(0x1234, 2) gives {0x12, 0x34}
     * and a length of 3 gives {0x00, 0x12, 0x34}.
     */
    public static byte[] int2Bytes(int data, int intByteLen) {
        byte[] bytes = new byte[intByteLen];
        for (int i = 0; i < intByteLen; i++) {
            bytes[intByteLen - i - 1] = (byte) ((data >> (8 * i)) & 0xff);
        }
        return bytes;
    }

    /**
     * Same big-endian layout as int2Bytes, but shifting a long so up to eight bytes carry distinct
     * data.
     */
    public static byte[] long2Bytes(long data, int longByteLen) {
        byte[] bytes = new byte[longByteLen];
        for (int i = 0; i < longByteLen; i++) {
            bytes[longByteLen - i - 1] = (byte) ((data >> (8 * i)) & 0xff);
        }
        return bytes;
    }

    /**
     * 分包
     *
     * @param data      数据
     * @param firstSize 第一次分包大小
     * @param size      分包大小
     * @return 返回装有分包后数据的集合
     */
    public static ArrayList<byte[]> splitArray(byte[] data, int firstSize, int size) {
        // 计算要分包的总数
        int count = 1;
        // Packet count is one first packet plus ceil((length - firstSize) / size); for length 50,
        // firstSize 20 and size 20 that is 1 + 1 + 1 = 3. A zero size throws ArithmeticException
        // here only when the data exceeds firstSize.
        if (data.length > firstSize) {
            count += (data.length - firstSize) / size;
            if ((data.length - firstSize) % size != 0) {
                count += 1;
            }
        }

        ArrayList<byte[]> listArray = new ArrayList<>(count);
        // When everything fits in the first packet, the caller's array itself is returned, not a
        // copy.
        if (count == 1) {
            listArray.add(data);
            return listArray;
        }

        int position = 0;
        for (int i = 0; i < count; i++) {
            // 每个包的大小
            int pack;
            if (i == 0) {
                pack = firstSize;
            } else {
                if (i == count - 1) {
                    // The last packet takes the remainder; in the 50/20/20 case i = 2 gives 50 -
                    // 20 - 1 * 20 = 10 bytes.
                    pack = data.length - firstSize - Math.abs(i - 1) * size;
                } else {
                    pack = size;
                }
            }
            byte[] packBytes = new byte[pack];
            QNLogUtils.log(TAG, "splitArray--size:" + pack);
            // 当前包的数据
            System.arraycopy(data, position, packBytes, 0, packBytes.length);
            // Tracks the read offset in data so each packet copies the bytes right after the
            // previous one.
            position += packBytes.length;
            listArray.add(packBytes);
        }
        return listArray;
    }

    /**
     * 将一个字节转换成int
     *
     * @param data 字节
     * @return int
     */
    public static int byte2Int(byte data) {
        // Masking drops sign extension, so (byte) 0xF0 gives 240 instead of -16.
        return data & 0xff;
    }

    /**
     * 取字节的某一位 (0 为最低位), e.g. getBit((byte) 0x05, 2) gives 1.
     */
    public static int getBit(byte data, int index) {
        // The shift sign-extends, so for a negative byte any index above 7 returns 1.
        return (data >> index) & 1;
    }

    /**
     * 将byte数组转换为int
     *
     * @param data byte 数组
     * @return int 数组
     */
    public static int[] bytes2Ints(byte[] data) {
        // Null in gives null out, while an empty array gives an empty int array.
        if (data == null) {
            return null;
        }
        int[] metrics = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            // Copied signed with no mask, so 0xFF becomes -1, unlike byte2Int.
            metrics[i] = data[i];
        }
        return metrics;
    }

    /**
     * 将两个字节转换成int
     *
     * @param highByte 高字节
     * @param lowByte  低字节
     * @return 转换后的int
     */
    public static int bytes2Int(byte highByte, byte lowByte) {
        // Unsigned big-endian 16-bit value: 0x01, 0x2C gives 300.
        return ((highByte & 0xff) << 8) + (lowByte & 0xff);
    }

    /**
     * The raw value is scaled by coe and rounded through String.format: one decimal when coe is
     * exactly 0.1, otherwise two. For 0x01, 0x2C and coe 0.1, 30.000000000000004 becomes "30.0"
     * and then 30.0.
     */
    public static double twoByte2Double(byte highByte, byte lowByte, double coe) {
        int value = ((highByte & 0xff) << 8) + (lowByte & 0xff);
        String formatStr = "%.2f";
        // Uses exact == on doubles, so only the literal values 0.01 and 0.1 match.
        if (coe == 0.01) {
            formatStr = "%.2f";
        } else if (coe == 0.1) {
            formatStr = "%.1f";
        }

        // Locale.US keeps '.' as the decimal separator so Double.parseDouble accepts the text
        // whatever the device locale.
        return Double.parseDouble(String.format(Locale.US, formatStr, value * coe));
    }

    /**
     * 将三个字节转换成int
     *
     * @param highByte 高字节
     * @param midByte  中字节
     * @param lowByte  低字节
     * @return 转换后的int
     */
    public static int bytes2Int(byte highByte, byte midByte, byte lowByte) {
        // Unsigned 24-bit big-endian value: 0x01, 0x00, 0x00 gives 65536.
        return ((highByte & 0xff) << 16) + ((midByte & 0xff) << 8) + (lowByte & 0xff);
    }

    /**
     * 将四个字节转换成long
     *
     * @param b3 3字节
     * @param b2 2字节
     * @param b1 1字节
     * @param b0 0字节
     * @return 转换后的long
     */
    public static long bytes2Long(byte b3, byte b2, byte b1, byte b0) {
        // The 0xffL mask makes the top shift long arithmetic, so 0xFF, 0, 0, 0 gives 4278190080
        // rather than a negative number. The lower terms stay below 2^24 and cannot overflow int.
        return ((b3 & 0xffL) << 24) + ((b2 & 0xff) << 16) + ((b1 & 0xff) << 8) + (b0 & 0xff);
    }

    /**
     * 组成2个字节的int
     * 例如 0x0f, 0xf0 合并之后为0x0ff0
     *
     * @param highByte 高位
     * @param lowByte  低位
     * @return 合成后的int
     */
    public static int twoByte2Int(byte highByte, byte lowByte) {
        // Same computation as the two-byte bytes2Int.
        return ((highByte & 0xff) << 8) + (lowByte & 0xff);
    }

    /**
     * 通过mac、固定部分以及命令码转换成对应的属性UUID
     * 组成: fefe + mac对调顺序 + headLength + 命令码 + 固定后缀 0000000000
     *
     * @param mac        格式化的mac地址
     * @param headLength 拼接在mac之后的固定部分
     * @param cmd        命令码
     * @return 转换后的UUID
     */
    public static UUID buildUuid(String mac, String headLength, int cmd) {
        // An empty or null MAC yields null before any parsing.
        if (TextUtils.isEmpty(mac)) {
            QNLogUtils.log(TAG, "buildUuid时mac为空");
            return null;
        }
        String[] macs = mac.split(":");
        // split never returns null, so the real check is that the MAC has exactly six octets.
        if (macs != null && macs.length == 6) {
            String header = "fefe";
            // Octets are appended in reverse: "AA:BB:CC:DD:EE:FF" becomes "fefeFFEEDDCCBBAA".
            for (int i = macs.length - 1; i >= 0; i--) {
                header += macs[i];
            }
            header += headLength;
            // cmd becomes lowercase hex padded to at least two digits, so 5 gives "05". A negative
            // cmd gives eight digits and shifts the layout.
            String hexCmd = Integer.toHexString(cmd);
            if (hexCmd.length() == 1) {
                hexCmd = "0" + hexCmd;
            }
            // 4 + 12 + 2 + 10 = 28 characters plus headLength, so a four-character headLength
            // yields the 32 hex digits of a UUID.
            String uuidStr = header + hexCmd + "0000000000";
            String formattedUuid = strToUuid(uuidStr);
            if (TextUtils.isEmpty(formattedUuid)) {
                return null;
            }
            QNLogUtils.logAndWrite(TAG, "buildUuid时数据为:" + formattedUuid);
            UUID uuid;
            try {
                // A malformed string makes fromString throw; the catch logs the undashed string
                // and returns null.
                uuid = UUID.fromString(formattedUuid);
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite(TAG, "buildUuid时总数据异常:" + uuidStr);
                return null;
            }

            return uuid;
        } else {
            QNLogUtils.log(TAG, "buildUuid时mac数据异常:" + mac);
            return null;
        }
    }

    /**
     * Each insert index counts the dashes already added, so a 32-digit string becomes the
     * 8-4-4-4-12 form. Input under 20 characters returns "", which callers treat as failure.
     */
    public static String strToUuid(String str) {
        if (TextUtils.isEmpty(str) || str.length() < 20) {
            QNLogUtils.log(TAG, "strToUuid时数据异常:" + str);
            return "";
        }
        StringBuilder sb = new StringBuilder(str);
        sb.insert(8, "-");
        sb.insert(13, "-");
        sb.insert(18, "-");
        sb.insert(23, "-");
        return sb.toString();
    }

    /**
     * list数组转换为byte数组
     *
     * @param list array list
     * @return byte 数组
     */
    public static byte[] listToBytes(List<Byte> list) {
        // Returns null, not an empty array, for a null or empty list.
        if (list == null || list.isEmpty()) {
            return null;
        }
        byte[] bytes = new byte[list.size()];
        for (int i = 0, length = bytes.length; i < length; i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }

    /**
     * byte数组转换为array list
     *
     * @param bytes byte 数组
     * @return array list
     */
    public static ArrayList<Byte> bytesToList(byte[] bytes) {
        // Null or empty input gives null rather than an empty list.
        if (bytes != null && bytes.length > 0) {
            int length;
            ArrayList<Byte> list = new ArrayList<>(length = bytes.length);
            for (int i = 0; i < length; i++) {
                list.add(bytes[i]);
            }
            return list;
        }
        return null;
    }

    /**
     * Each byte is written as two uppercase unsigned hex digits plus a space, so {0x0A, 0xFF}
     * gives "0A FF " with a trailing space; empty input gives "".
     */
    public static String bytesToHexStr(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : data) {
            stringBuilder.append(String.format("%02X ", b));
        }

        return stringBuilder.toString();
    }

    /**
     * 将字符串转成对应的 ASCII 码
     *
     * @param val 需要转换的字符串
     * @return ASCII码所对应的十进制数据
     */
    public static byte[] strToAscii(String val) {
        // Casting keeps only the low 8 bits of each char, so characters above 0xFF lose their
        // upper bits.
        char[] chars = val.toCharArray();
        byte[] ascii = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            ascii[i] = (byte) chars[i];
        }
        return ascii;
    }

    /**
     * ASCII码转换为字符
     *
     * @param ascii 十进制ASCII码
     * @return 对应的字符串
     */
    public static String asciiToStr(byte[] ascii) {
        // The char cast sign-extends, so bytes 0x80 to 0xFF map to U+FF80 to U+FFFF, not Latin-1
        // characters.
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < ascii.length; i++) {
            stringBuffer.append((char) ascii[i]);
        }
        return stringBuffer.toString();
    }

    /**
     * 通过mac、appMac以及信息字节转换成对应的属性UUID (QS1)
     * 组成: mac对调顺序 + headLength + 信息字节 1byte + appMac后3bytes(对调顺序) + 4bytes 时间(秒, 低位在前)
     *
     * @param mac         格式化的mac地址
     * @param appMac      app mac地址
     * @param headLength  拼接在mac之后的固定部分
     * @param infoByte    信息字节
     * @param unLockMuti  是否解锁多人
     * @param infoByteUse 是否使用人索引组成信息字节
     * @param index       人索引
     * @return 转换后的UUID
     */
    public static UUID buildUuidQS1(String mac, String appMac, String headLength, int infoByte, boolean unLockMuti, boolean infoByteUse, int index) {
        if (TextUtils.isEmpty(mac)) {
            QNLogUtils.log(TAG, "buildUuidQS1时mac为空");
            return null;
        }
        String[] macs = mac.split(":");
        if (macs != null && macs.length == 6) {
            // 3 byte 的 app mac
            String appMacStr = "";
            String[] appMacs = appMac.split(":");
            if (appMacs != null && appMacs.length == 6) {
                // The last three app MAC octets are reversed: "11:22:33:44:55:66" gives "665544".
                appMacStr += appMacs[5] + appMacs[4] + appMacs[3];
            } else {
                QNLogUtils.log(TAG, "buildUuidQS1时APPmca数据异常:" + mac);
                return null;
            }

            String header = "";
            for (int i = macs.length - 1; i >= 0; i--) {
                header += macs[i];
            }
            header += headLength;
            // 信息字节: 高4位为人索引或全1, 低2位取自 infoByte

            String unitStr;
            // infoByteUse takes precedence over unLockMuti. With infoByte 5 and index 2 it gives
            // (5 & 3) | 0x20 = 0x21.
            if (infoByteUse) {
                unitStr = Integer.toHexString(infoByte & 0x03 | ((index << 4) & 0xFF));
            } else if (unLockMuti) {
                // All-ones high nibble: infoByte 1 gives 0xF1.
                unitStr = Integer.toHexString(infoByte & 0x03 | 0xF0);
            } else {
                // Used raw, so a value above 0xFF produces more than two digits and shifts every
                // later field.
                unitStr = Integer.toHexString(infoByte);
            }
            QNLogUtils.log(TAG, "unitStr:" + unitStr);
            if (unitStr.length() == 1) {
                unitStr = "0" + unitStr;
            }
            header += unitStr;
            header += appMacStr;

            // The UUID embeds the current time, so calls made in different seconds return
            // different UUIDs.
            Calendar instance = Calendar.getInstance();
            // 以毫秒值做单位，转换成秒值为时间戳
            long time = instance.getTimeInMillis() / 1000L;

            int q1 = (int) ((time >> 24) & 0xFF);
            int q2 = (int) ((time >> 16) & 0xFF);
            int q3 = (int) ((time >> 8) & 0xFF);
            int q4 = (int) (time & 0xFF);
            // Low byte first: time 0x5F5E1000 is appended as "00105E5F", the same order
            // secondUtc2Bytes produces.
            header += String.format("%02X", q4);
            header += String.format("%02X", q3);
            header += String.format("%02X", q2);
            header += String.format("%02X", q1);

            // Length is 12 + headLength + 2 + 6 + 8, so again a four-character headLength gives 32
            // digits.
            String uuidStr = strToUuid(header);
            if (TextUtils.isEmpty(uuidStr)) {
                return null;
            }
            QNLogUtils.logAndWrite(TAG, "buildUuidQS1时数据为:" + uuidStr);
            UUID uuid;
            try {
                // On a parse failure the undashed header is logged and null is returned.
                uuid = UUID.fromString(uuidStr);
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.log(TAG, "buildUuidQS1时总数据异常:" + header);
                return null;
            }

            return uuid;
        } else {
            QNLogUtils.log(TAG, "buildUuidQS1时mac数据异常:" + mac);
            return null;
        }
    }

    /**
     * Layout is reversed MAC, fixed "02", headLength, cmd, three reversed app MAC octets, then
     * "000000". This is 28 characters plus headLength and, unlike buildUuidQS1, holds no time.
     */
    public static UUID buildUuidFoodiet(String mac, String appMac, String headLength, int cmd) {
        if (TextUtils.isEmpty(mac)) {
            QNLogUtils.log(TAG, "buildUuidFoodiet时mac为空");
            return null;
        }
        String[] macs = mac.split(":");
        if (macs != null && macs.length == 6) {
            // 1 byte, 拼接在mac之后
            String secondIndex = "02";
            // 3 byte 的 app mac
            String appMacStr = "";
            String[] appMacs = appMac.split(":");
            if (appMacs != null && appMacs.length == 6) {
                appMacStr += appMacs[5] + appMacs[4] + appMacs[3];
            } else {
                QNLogUtils.log(TAG, "buildUuidFoodiet时APPmca数据异常:" + mac);
                return null;
            }

            String header = "";
            for (int i = macs.length - 1; i >= 0; i--) {
                header += macs[i];
            }
            header += secondIndex;
            header += headLength;
            // Uppercase two-digit hex, so 0x0A gives "0A"; a negative cmd gives eight digits.
            header += String.format("%02X", cmd);

            header += appMacStr;
            header += "000000";

            String uuidStr = strToUuid(header);
            if (TextUtils.isEmpty(uuidStr)) {
                return null;
            }
            QNLogUtils.logAndWrite(TAG, "buildUuidFoodiet时数据为:" + uuidStr);
            UUID uuid;
            try {
                uuid = UUID.fromString(uuidStr);
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.log(TAG, "buildUuidFoodiet时总数据异常:" + header);
                return null;
            }

            return uuid;
        } else {
            QNLogUtils.log(TAG, "buildUuidFoodiet时mac数据异常:" + mac);
            return null;
        }
    }

    /**
     * 获取命令，并且计算最后一位校验位
     *
     * @param cmds 需要拼接的所有命令（可int、可byte、可byte和int混合的数组进行拼接，每一对象是1个byte）
     * @return 返回拼接好的数据（已经对数组的最后一位进行了求和的sum操作，该位就是校验位）
     */
    public static byte[] cmdWithCheckSum(Object... cmds) {
        // With no input bytes, body is null and the next line throws NullPointerException.
        byte[] body = objectArrayConvertToByteArray(cmds);
        byte[] cmd = new byte[body.length + 1];
        System.arraycopy(body, 0, cmd, 0, body.length);

        // 求和运算
        for (int i = 0; i < cmd.length - 1; i++) {
            // The byte compound assignment wraps, so the checksum is the sum mod 256: body {0x10,
            // 0xF5} gives 0x105 and stores 0x05.
            cmd[cmd.length - 1] += cmd[i];
        }

        return cmd;
    }

    /**
     * 获取命令，第二位为命令总长度，并计算最后一位校验位
     * （对前面所有字节求和，取低8位）
     *
     * @param cmds 需要拼接的所有命令（可int、可byte、可byte和int混合的数组进行拼接，每一对象是1个byte）
     * @return 返回拼接好的数据（已经对数组的最后一位进行了求和的sum操作，该位就是校验位）
     */
    public static byte[] cmdWithCntCheckSum(Object... cmds) {
        byte[] body = objectArrayConvertToByteArray(cmds);
        byte[] cmd = new byte[body.length + 2];
        // The first body byte stays at index 0, and index 1 holds the whole frame length, counting
        // itself and the checksum.
        cmd[0] = body[0];
        // For body {0xA0, 0x01, 0x02} the frame is {0xA0, 0x05, 0x01, 0x02, 0xA8}; frames over 255
        // bytes wrap in the cast.
        cmd[1] = (byte) cmd.length;
        System.arraycopy(body, 1, cmd, 2, body.length - 1);

        // 求和运算
        for (int i = 0; i < cmd.length - 1; i++) {
            cmd[cmd.length - 1] += cmd[i];
        }

        return cmd;
    }

    /**
     * 将int、byte、byte和int混合的数组项依次转换成byte数组
     * （目前仅支持：Byte、Integer、byte[]、int[]、Byte[]、Integer[]以及元素为Byte或Integer的List）
     *
     * @param o 需要转换的数据
     * @return 转换后的byte数组，没有数据时返回null
     * @throws RuntimeException 传入的数据类型错误
     */
    public static byte[] objectArrayConvertToByteArray(Object... o) {
        // Integers are truncated to their low byte, so 0x1FF adds 0xFF. A null element matches no
        // branch and throws RuntimeException.
        int asciiTemp;
        List<Byte> list = new ArrayList<>();
        for (Object object : o) {
            if (object instanceof Byte) {
                list.add((Byte) object);
            } else if (object instanceof Integer) {
                asciiTemp = (int) object;
                list.add((byte) asciiTemp);
            } else if (object instanceof byte[]) {
                byte[] objects = (byte[]) object;
                for (byte b : objects) {
                    list.add(b);
                }
            } else if (object instanceof Byte[]) {
                Byte[] objects = (Byte[]) object;
                // Elements are added as-is, so a null inside a Byte[] reaches list2Bytes and fails
                // on unboxing there.
                list.addAll(Arrays.asList(objects));
            } else if (object instanceof int[]) {
                int[] objects = (int[]) object;
                for (int ascii : objects) {
                    list.add((byte) ascii);
                }
            } else if (object instanceof Integer[]) {
                Integer[] objects = (Integer[]) object;
                for (int ascii : objects) {
                    list.add((byte) ascii);
                }
            } else if (object instanceof List) {
                List objects = (List) object;
                for (int i = 0; i < objects.size(); i++) {
                    Object o1 = objects.get(i);
                    if (o1 instanceof Byte) {
                        list.add((Byte) o1);
                    } else if (o1 instanceof Integer) {
                        list.add((byte) ((int) (Integer) o1));
                    } else {
                        // A nested List may hold only Byte or Integer; arrays or lists inside it
                        // are rejected.
                        throw new RuntimeException();
                    }
                }
            } else {
                throw new RuntimeException();
            }
        }

        // Returns null if nothing was collected, for example with no arguments or only empty
        // arrays.
        return list2Bytes(list);
    }

    /**
     * List<Byte> 转换成 byte[]
     *
     * @param list list<Byte> 的数据
     * @return byte[]
     */
    public static byte[] list2Bytes(List<Byte> list) {
        // Same behavior as listToBytes: null or empty gives null.
        if (list == null || list.isEmpty()) {
            return null;
        }
        byte[] bytes = new byte[list.size()];
        for (int i = 0, length = bytes.length; i < length; i++) {
            bytes[i] = list.get(i).byteValue();
        }

        return bytes;
    }

    /**
     * 将Unix时间戳(秒)分解为上送数据所需的四个字节
     *
     * @param second 秒级时间戳
     * @return 上送秒时间
     */
    public static byte[] secondUtc2Bytes(long second) {
        // Little-endian, lowest byte first, the reverse of long2Bytes: 0x5F5E1000 gives {0x00,
        // 0x10, 0x5E, 0x5F}. Bits above 32 are dropped.
        int asciiTemp;
        int position = 0;
        byte[] secondByte = new byte[4];
        for (int i = 0; i < 4; i++) {
            asciiTemp = (int) ((second >> (8 * i) & 0x00ff));
            secondByte[position++] = (byte) asciiTemp;
        }

        return secondByte;
    }

    /**
     * 将收取的四个字节分解还原为Unix时间戳(秒)
     *
     * @param secondByte1 第一个字节(低字节)
     * @param secondByte2 第二个字节
     * @param secondByte3 第三个字节
     * @param secondByte4 第四个字节(高字节)
     * @return Unix 时间戳
     */
    public static long secondBytes2Utc(byte secondByte1, byte secondByte2, byte secondByte3, byte secondByte4) {
        // Inverse of secondUtc2Bytes; the long masks keep the result within 0 to 2^32 - 1.
        return (0xffL & secondByte1) + ((0xffL & secondByte2) << 8) + ((0xffL & secondByte3) << 16) + ((0xffL & secondByte4) << 24);
    }

    /**
     * 将byte解析成double
     *
     * @param data      需要被解析的byte数据
     * @param precision 精度（0.1、0.01这类）
     * @return 解析完的double型数据
     */
    public static double byte2Double(byte data, double precision) {
        // Unsigned value scaled like twoByte2Double, comparing with Double.compare. Byte 200 with
        // precision 0.1 gives 20.0, and any precision other than 0.1 or 0.01 falls back to two
        // decimals.
        int weight = data & 0xff;
        String format = "%.2f";
        if (Double.compare(precision, 0.01) == 0) {
            format = "%.2f";
        } else if (Double.compare(precision, 0.1) == 0) {
            format = "%.1f";
        }

        return Double.parseDouble(String.format(Locale.US, format, weight * precision));
    }

    /**
     * 交换某一个int型的数据位
     *
     * @param p1 交换的位1
     * @param p2 交换的位2
     * @param n  需要进行交换的数值
     * @return 交换之后的int型数值
     */
    public static int swapBit(int p1, int p2, int n) {
        // Swapping two bits only changes n when they differ, and then both are flipped: swapBit(0,
        // 2, 0b001) gives 0b100 = 4.
        int bit1 = (n >> p1) & 1;
        int bit2 = (n >> p2) & 1;
        if (bit1 == bit2) {
            return n;
        }

        // 将第1位和第2位的值得到交换
        if (bit1 == 1) {
            // 提升了第2位的值，（第2位的值默认为0）
            n |= (1 << p2);
            // 降低了第1位的值
            n &= ~(1 << p1);
        } else {
            // 提升了第1位的值，（第1位的值默认为0）
            n |= (1 << p1);
            // 降低了第2位的值
            n &= ~(1 << p2);
        }

        return n;
    }

    /**
     * 将指定数值截取到小数点指定第n位
     *
     * @param value    需要截取的double数值
     * @param decimals 截取的位数
     * @return 返回截取的数值
     * @throws NumberFormatException 数值不合法
     */
    public static String splitDecimal(double value, int decimals) {
        // Infinities return "0", but NaN reaches BigDecimal and throws NumberFormatException.
        if (value == Double.NEGATIVE_INFINITY || value == Double.POSITIVE_INFINITY) {
            return "0";
        }
        // valueOf goes through Double.toString, so 0.1 stays 0.1; RoundingMode.DOWN truncates
        // toward zero, so 1.239 gives "1.23" and -1.239 gives "-1.23".
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.DOWN).toString();
    }
}
