/*
 * Builds the byte frames sent to the scale. Every frame passes through buildCmd, which lays out
 * command byte, total length, protocol key, payload and a trailing additive checksum. The other
 * builders only compute payloads: a clamped user profile, seconds from a base time split into four
 * low-first bytes, check values that mix time bytes with MAC bytes, and configuration values
 * parsed from hex strings. Every int is cut to its low byte when it is placed in the frame.
 */
package com.dravanex.scale.decoder;

import com.dravanex.scale.BuildConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ConvertUtils;

public class CmdBuilder {

    /**
     * 命令打包
     *
     * @param cmd         控制字
     * @param protocolKey 秤类型
     * @param s           参数列表
     * @return
     */
    public static byte[] buildCmd(int cmd, int protocolKey, int... s) {
        //命令总个数 = 命令头(1个) + 长度(1个) + 秤类型(1个) + 多个命令 + CS校验码(1个)
        int len = 4 + s.length;
        //对命令地址索引
        int index = 0;
        // The frame length is 4 plus the payload count. Four payload values give an 8-byte frame,
        // and the length byte counts the checksum too.
        byte[] cmds = new byte[len];
        //设置命令头,对应不同的命令
        cmds[index++] = (byte) cmd;
        //记录长度包含CS校验码的长度
        cmds[index++] = (byte) len;
        //秤的类型
        cmds[index++] = (byte) protocolKey;
        for (int a : s) {
            // The cast keeps only the low 8 bits, so 300 is stored as 44.
            cmds[index++] = (byte) a;
        }
        //计算校验码CS的位置
        int codeLen = cmds.length - 1;
        //校验码CS在命令中的索引
        index = codeLen;
        //计算校验码CS
        for (int i = 0; i < codeLen; i++) {
            // The last slot starts at 0 and accumulates the byte sum of all earlier bytes,
            // wrapping mod 256. For 0x1F, 0x05, 0x02, 0x01 the checksum is 0x27.
            cmds[index] += cmds[i];
        }
        return cmds;
    }

    /**
     * 组合结束命令
     *
     * @param protocolKey
     * @return
     */
    public static byte[] buildOverCmd(int protocolKey, int dataType) {
        // Produces a 5-byte frame whose single payload byte is dataType.
        return buildCmd(0x1f, protocolKey, dataType);
    }

    /**
     * 用户身体信息命令
     *
     * @param user 用户信息
     * @return
     */
    public static byte[] buildUserInfoCmd(int cmd, int protocolKey, BleUser user) {
        int h = user.getHeight();
        int a = user.calcAge();
        int g = user.getGender();
        //身高限制在60~220
        h = h < 60 ? 60 : h > 220 ? 220 : h;
        //年龄限制在6~80
        a = a < 6 ? 6 : a > 80 ? 80 : a;

        //单位，固定传1
        int um = 1;
        // Payload order is height, age, gender, unit. After clamping, height and age always fit in
        // one byte.
        int[] list = new int[]{h, a, g, um};
        return CmdBuilder.buildCmd(cmd, protocolKey, list);
    }

    /**
     * 时间校验命令
     *
     * @return
     */
    public static byte[] builderTimeCmd(int protocolKey, long timeMillis) {
        return CmdBuilder.buildCmd(0x20, protocolKey, CmdBuilder.builderTimeData(timeMillis));
    }

    /**
     * 将当前的时间偏移量转换为int[4]
     * 当前传入的时间偏移量以2000.1.1为起点开始计算
     *
     * @param timeMillis
     * @return
     */
    public static int[] builderTimeData(long timeMillis) {
        // Divides to whole seconds before subtracting, so sub-second precision is dropped.
        long time = (timeMillis / 1000 - 946656000);
        int[] timeByte = new int[4];
        for (int i = 0; i < timeByte.length; i++) {
            // Low byte first. A time of 0x01020304 gives {4, 3, 2, 1}, and bits above 32 are lost.
            timeByte[i] = (int) ((time >> (i * 8)) & 0xff);
        }
        return timeByte;
    }

    /**
     * 型号校验数据
     *
     * @param timeMillis
     * @return
     */
    public static byte[] buildModelData(int protocolKey, String mac, long timeMillis) {
        int[] time = builderTimeData(timeMillis);
        // The result is indexed 0 to 5, so it must hold at least six entries.
        int[] address = ConvertUtils.convertMacToInts(mac);
        //校验命令
        int r = (time[0] ^ time[1] ^ time[2] ^ time[3]) + (address[5] << 1) + (address[4] << 1) + (address[3] << 1) + (address[2] << 2) + (address[1] << 2) + (address[0] << 2);
        // r is usually larger than 255, and buildCmd keeps only its low byte as the single payload
        // value of command 0x40.
        return buildCmd(0x40, protocolKey, r);
    }

    /**
     * 测试
     *
     * @param protocolKey
     * @return
     */
    public static byte[] buildTestData(int protocolKey) {
        return buildCmd(0x32, protocolKey);
    }

    /**
     * 储存数据的测试命令
     *
     * @param isSupportHeartModify
     * @param protocolKey
     * @param mac
     * @param needBattery
     * @param timeMillis
     * @param model
     * @param max
     * @param min
     * @param scope
     * @param batteryType
     * @param heartFlag
     * @return
     */
    public static byte[] buildScaleData(boolean isSupportHeartModify, int protocolKey, String mac, boolean needBattery, long timeMillis, String model, String max, String min, String scope, int batteryType, int heartFlag) {
        int[] time = builderTimeData(timeMillis);
        int[] address = ConvertUtils.convertMacToInts(mac);
        // + binds tighter than ^, so each time byte is incremented before the XOR, and the MAC
        // bytes are shifted right here rather than left. The resulting r becomes the frame's
        // command byte, not payload.
        int r = (time[0] + 1 ^ time[1] + 1 ^ time[2] + 1 ^ time[3] + 1) + (address[5] >> 1) + (address[4] >> 1) + (address[3] >> 1) + (address[2] >> 2) + (address[1] >> 2) + (address[0] >> 2);
        //内部型号
        byte[] model_byte = ConvertUtils.int2Bytes(Integer.parseInt(model, 16), 2);
        //阿里ID
        byte[] ali_byte = ConvertUtils.int2Bytes(Integer.parseInt(BuildConfig.ali_id, 16), 2);
        // Each value is parsed as hex, so a null or non-hex string throws NumberFormatException
        // before any frame is built. The result is split into two bytes.
        byte[] min_byte = ConvertUtils.int2Bytes(Integer.parseInt(min, 16), 2);
        byte[] max_byte = ConvertUtils.int2Bytes(Integer.parseInt(max, 16), 2);
        byte[] scope_byte = ConvertUtils.int2Bytes(Integer.parseInt(scope, 16), 2);
        byte heart_hex = 0x01;
        // A heartFlag of 1 gives 0x01, and any other value gives 0x02.
        if (1 == heartFlag) {
            heart_hex = 0x01;
        } else {
            heart_hex = 0x02;
        }
        if (needBattery) {
            byte heart_type = 0x00;
            // Battery type 3 maps to 0x01, 2 maps to 0x02, and 9 or any unlisted value stays 0x00.
            switch (batteryType) {
                case 3:
                    heart_type = 0x01;
                    break;
                case 2:
                    heart_type = 0x02;
                    break;
                case 9:
                    heart_type = 0x00;
                    break;
            }
            // The ten config bytes plus the battery and heart bytes make a 16-byte frame. Dropping
            // either trailing byte gives 15 bytes, so the scale sees the shape through the length
            // byte.
            if (isSupportHeartModify) {
                return buildCmd(r, protocolKey, model_byte[0], model_byte[1], ali_byte[0], ali_byte[1], min_byte[0], min_byte[1], max_byte[0], max_byte[1], scope_byte[0], scope_byte[1], heart_type, heart_hex);
            } else {
                if (heart_hex == 0x01) {
                    return buildCmd(r, protocolKey, model_byte[0], model_byte[1], ali_byte[0], ali_byte[1], min_byte[0], min_byte[1], max_byte[0], max_byte[1], scope_byte[0], scope_byte[1], heart_type);
                } else {
                    return buildCmd(r, protocolKey, model_byte[0], model_byte[1], ali_byte[0], ali_byte[1], min_byte[0], min_byte[1], max_byte[0], max_byte[1], scope_byte[0], scope_byte[1], heart_type, heart_hex);
                }
            }
        } else {
            return buildCmd(r, protocolKey, model_byte[0], model_byte[1], ali_byte[0], ali_byte[1], min_byte[0], min_byte[1], max_byte[0], max_byte[1], scope_byte[0], scope_byte[1], heart_hex);
        }
    }

    /**
     * 将重量乘以10后拆分为高位和低位
     *
     * @param f
     * @return
     */
    public static int[] codeWeight(float f) {
        //按编码要求转换成最低为小数
        int t = (int) (f * 10);
        // Truncates rather than rounds. 72.5f becomes 725 = 0x2D5, so the high part is 2 and the
        // low part is 213.
        int[] temp = new int[2];
        //高位
        temp[0] = t >> 8;
        //低位
        temp[1] = t % 256;
        return temp;
    }
}
