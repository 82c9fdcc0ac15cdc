/*
 * Builds outgoing frames as header, total length, command byte, data bytes and a one-byte
 * checksum; the simple and time builders fill in the header and data.
 */
package com.dravanex.scale.command;

import static com.dravanex.scale.constant.DecoderConst.BASE_TIME_2000_YEAR_SECONDS;

/**
 * 称的通讯命令
 */

public class ScaleCommand {
    /**
     * 制定数据指令
     *
     * @param header 头字节
     * @param cmd    类型
     * @param data   数据
     */
    public static byte[] buildCommand(int header, int cmd, int... data) {
        // Each int is cast to byte, keeping its low 8 bits. The last byte starts at 0 and becomes
        // the low byte of the sum of all earlier bytes. For example, buildCommand(0x1F, 0x21,
        // 0x10) gives 1F 05 21 10 55.
        byte[] command = new byte[data.length + 4];
        command[0] = (byte) header;
        int length = data.length + 4;
        command[1] = (byte) length;

        command[2] = (byte) cmd;

        for (int i = 0; i < data.length; i++) {
            command[i + 3] = (byte) data[i];
        }
        //校验码
        for (int i = 0; i < command.length - 1; i++) {
            command[command.length - 1] += command[i];
        }
        return command;
    }

    public static byte[] buildSimpleCommand(int type, int subtype) {
        return buildCommand(0x1f, type, subtype);
    }

    public static byte[] buildTimeCommand(int type, long timestamp) {
        int[] timeArray = toTimeFields(timestamp);
        return buildCommand(0x20, type, timeArray);
    }

    /**
     * 时间戳转时间字节序列
     */
    public static int[] toTimeFields(long timestamp) {
        // This counts the seconds after the BASE_TIME_2000_YEAR_SECONDS offset and splits them
        // little-endian: 0x01020304 gives fields whose low bytes are 04, 03, 02, 01, and the byte
        // cast in buildCommand drops the higher bits.
        long time = timestamp / 1000 - BASE_TIME_2000_YEAR_SECONDS;
        int[] result = new int[4];
        for (int i = 0; i < result.length; i++) {
            result[i] = (int) (time >> 8 * i);
        }
        return result;
    }
}
