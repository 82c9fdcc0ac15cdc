/*
 * Builds the byte frames written to the scale. Most builders end in buildCmd, which lays out the
 * first id, the total length, the second id, the data bytes and a trailing one-byte additive
 * checksum. The other methods only prepare ids and data: clamped user values, a four-byte
 * little-endian time, or a check value derived from time and MAC. builderTimeData supplies the
 * time for the time command and for both MAC-based builders.
 */
package com.dravanex.scale.decoder;

import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ConvertUtils;

public class CmdBuilder {
    /**
     * The frame is cmdID1, length, cmdID2, data, checksum, and each int is cast to a byte, so only
     * its low 8 bits survive. For example, buildCmd(0x1F, 0x10, 1) gives 1F 05 10 01 35, because
     * 0x1F+0x05+0x10+0x01 = 0x35.
     */
    public static byte[] buildCmd(int cmdID1, int cmdID2, int... cmdData) {
        int cmdLen = 4 + cmdData.length;
        int cmdFinalIndex = cmdLen - 1;
        byte[] cmd = new byte[cmdLen];
        cmd[0] = (byte) cmdID1;
        cmd[1] = (byte) (cmdLen);
        cmd[2] = (byte) (cmdID2);
        for (int i = 0; i < cmdData.length; i++) {
            cmd[3 + i] = (byte) (cmdData[i]);
        }
        // 校验码
        for (int i = 0; i < cmdFinalIndex; i++) {
            cmd[cmdFinalIndex] += cmd[i];
        }
        return cmd;
    }

    /**
     * It uses the same layout and checksum as buildCmd, so it returns identical bytes for
     * identical arguments.
     */
    public static byte[] buildCmdOther(int cmdID1, int cmdID2, int... cmdData) {
        int cmdLen = 4 + cmdData.length;
        int cmdFinalIndex = cmdLen - 1;
        byte[] cmd = new byte[cmdLen];
        cmd[0] = (byte) cmdID1;
        cmd[1] = (byte) (cmdLen);
        cmd[2] = (byte) (cmdID2);
        for (int i = 0; i < cmdData.length; i++) {
            cmd[3 + i] = (byte) (cmdData[i]);
        }
        // 校验码
        for (int i = 0; i < cmdFinalIndex; i++) {
            cmd[cmdFinalIndex] += cmd[i];
        }
        return cmd;
    }

    /**
     * 构建结束测量命令
     */
    public static byte[] buildOverCmd(int cmdID2, int flag) {
        return buildCmd(0x1F, cmdID2, flag);
    }

    /**
     * Height is clamped to 60–220 and age to 6–80, so height 250 becomes 220 and age 3 becomes 6.
     * Gender is sent unchanged and the trailing flag is always 1.
     */
    public static byte[] buildUserInfoCmd(int cmdId1, int cmdId2, BleUser user) {
        // 判断参数合理性
        int height = user.getHeight();
        int age = user.calcAge();
        int sex = user.getGender();
        int flag = 1;
        if (height < 60) {
            height = 60;
        } else if (height > 220) {
            height = 220;
        }
        if (age < 6) {
            age = 6;
        } else if (age > 80) {
            age = 80;
        }
        return buildCmd(cmdId1, cmdId2, height, age, sex, flag);
    }

    /**
     * @param cmdId2    命令类型
     * @param timeStamp 当前时间戳
     */
    public static byte[] builderTimeCmd(int cmdId2, long timeStamp) {

        int[] timeArr = builderTimeData(timeStamp);
        return buildCmd(0x20, cmdId2, timeArr);
    }

    /**
     * Converts milliseconds to seconds, subtracts the fixed base and keeps the four low bytes,
     * least significant first. For example, 0x01020304 seconds after the base gives [0x04, 0x03,
     * 0x02, 0x01].
     */
    public static int[] builderTimeData(long timeStamp) {
        // 当前时间戳 转为 秒
        long seconds = timeStamp / 1000;
        // 更改基准时间 2000-1-1
        long base = 946656000;
        seconds -= base;

        // 低字节在前，高字节在后
        int[] result = new int[4];
        for (int i = 0; i < 4; ++i) {
            result[i] = (int) (seconds >> (i * 8)) & 0xFF;
        }
        return result;
    }


    public static byte[] buildModelData(int cmdId2, String MacId, long currentTime) {
        int[] times = builderTimeData(currentTime);
        int[] macIds = ConvertUtils.convertMacToInts(MacId);
        // 计算校验码
        int checkCode = times[0] ^ times[1] ^ times[2] ^ times[3];
        checkCode += macIds[5] << 1;
        checkCode += macIds[4] << 1;
        checkCode += macIds[3] << 1;
        checkCode += macIds[2] << 2;
        checkCode += macIds[1] << 2;
        checkCode += macIds[0] << 2;

        return buildCmd(0x40, cmdId2, checkCode);
    }

    public static byte[] buildTestData(int cmdId2) {
        return buildCmd(0x32, cmdId2);
    }

    public static byte[] buildScaleData(boolean isMultiFrequency, int cmdId2, String MacId, boolean isMulti,
                                        long currentTime, String unit, String unitTest60, String heart, String heartTest500, int sex,
                                        int uintFlag) {
        int[] times = CmdBuilder.builderTimeData(currentTime);
        int[] macIds = ConvertUtils.convertMacToInts(MacId);
        // 每个时间字节 +1
        times[0] = times[0] + 1;
        times[1] = times[1] + 1;
        times[2] = times[2] + 1;
        times[3] = times[3] + 1;
        // 计算校验码
        int checkCode = times[0] ^ times[1] ^ times[2] ^ times[3];
        checkCode += macIds[5] >> 1;
        checkCode += macIds[4] >> 1;
        checkCode += macIds[3] >> 1;
        checkCode += macIds[2] >> 2;
        checkCode += macIds[1] >> 2;
        checkCode += macIds[0] >> 2;

        // The strings are parsed as hexadecimal, so a null or non-hex string throws
        // NumberFormatException. The second byte pair is always built from zero, and unitTest60
        // fills the fourth pair.
        byte[] unitByte = ConvertUtils.int2Bytes(Integer.parseInt(unit, 16), 2);
        byte[] unitTest60Byte = ConvertUtils.int2Bytes(Integer.parseInt("0000", 16), 2);
        byte[] heartTest500Byte = ConvertUtils.int2Bytes(Integer.parseInt(heartTest500, 16), 2);
        byte[] heartByte = ConvertUtils.int2Bytes(Integer.parseInt(heart, 16), 2);
        byte[] heartTestByte = ConvertUtils.int2Bytes(Integer.parseInt(unitTest60, 16), 2);
        byte heartUnit = (byte) (uintFlag == 1 ? 1 : 2);
        if (isMulti) { // 多频
            int position = 0;
            // Sex 2 maps to position 2 and sex 3 to position 1. Sex 9, and any other value, leaves
            // position at 0.
            switch (sex) {
                case 2:
                    position = 2;
                    break;
                case 3:
                    position = 1;
                    break;
                case 9:
                    position = 0;
                    break;
            }
            // Multi-frequency frames, and multi frames whose heartUnit is 2, carry 12 data bytes
            // ending in position and heartUnit. Multi frames with heartUnit 1 drop heartUnit, and
            // non-multi frames put heartUnit where position would be.
            if (isMultiFrequency) {
                return CmdBuilder.buildCmd(checkCode, cmdId2, new int[]{
                        unitByte[0], unitByte[1], unitTest60Byte[0], unitTest60Byte[1],
                        heartByte[0], heartByte[1], heartTestByte[0], heartTestByte[1],
                        heartTest500Byte[0], heartTest500Byte[1], position, heartUnit
                });
            } else {
                if (heartUnit == 1) {
                    return CmdBuilder.buildCmd(checkCode, cmdId2, new int[]{
                            unitByte[0], unitByte[1], unitTest60Byte[0], unitTest60Byte[1],
                            heartByte[0], heartByte[1], heartTestByte[0], heartTestByte[1],
                            heartTest500Byte[0], heartTest500Byte[1], position
                    });
                } else {
                    return CmdBuilder.buildCmd(checkCode, cmdId2, new int[]{
                            unitByte[0], unitByte[1], unitTest60Byte[0], unitTest60Byte[1],
                            heartByte[0], heartByte[1], heartTestByte[0], heartTestByte[1],
                            heartTest500Byte[0], heartTest500Byte[1], position, heartUnit
                    });
                }
            }
        } else {
            return CmdBuilder.buildCmd(checkCode, cmdId2, new int[]{
                    unitByte[0], unitByte[1], unitTest60Byte[0], unitTest60Byte[1],
                    heartByte[0], heartByte[1], heartTestByte[0], heartTestByte[1],
                    heartTest500Byte[0], heartTest500Byte[1], heartUnit
            });
        }
    }

    // 对体重进行处理编码
    public static int[] codeWeight(float weight) {
        int[] result = new int[2];
        // 转为整数
        int weightInt = (int) (weight * 10);
        // Weight is scaled by ten, truncated and split into a high and a low byte. For example,
        // 60.5 gives 605, so high is 2 and low is 93.
        int high = weightInt >> 8;
        int low = weightInt % 256;
        result[0] = high;
        result[1] = low;
        return result;
    }
}
