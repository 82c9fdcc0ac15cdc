/*
 * Builds the command frames sent to a scale. buildFrame produces every frame: a first byte, a
 * length byte, a command byte, the payload and an additive checksum. The other methods only choose
 * the first byte and the payload. Times become four little-endian bytes of seconds past a base
 * constant, and the MAC and user-info commands mix those bytes with MAC bytes into one value.
 */
package com.dravanex.scale.decoder;

import static com.dravanex.scale.constant.DecoderConst.BASE_TIME_2000_YEAR_SECONDS;

import com.dravanex.scale.utils.ConvertUtils;

public class ScaleCommandBuilder {

    /**
     * The length byte equals the whole frame size, 4 plus the payload length. Every int is cast to
     * byte, keeping its low 8 bits. For example, buildFrame(0x1F, 0x05, 0x01) gives 1F 05 05 01
     * 2A.
     */
    public static byte[] buildFrame(int msgId, int cmd, int... payload) {
        int length = 4 + payload.length;
        int totalLen = 1 + 1 + payload.length + 2;
        byte[] result = new byte[totalLen];
        int index = 0;
        result[index++] = (byte) msgId;
        result[index++] = (byte) length;
        result[index++] = (byte) cmd;
        for (int b : payload) {
            result[index++] = (byte) b;
        }
        // 最后一个字节为前面所有字节之和的校验位
        int checkIndex = result.length - 1;
        // The checksum slot starts at zero and byte addition wraps, so it ends as the sum of all
        // earlier bytes modulo 256.
        for (int i = 0; i < checkIndex; i++) {
            result[checkIndex] += result[i];
        }
        return result;
    }


    public static byte[] buildSettingCommand(int msgId, int value) {
        // The fixed value fills the first byte and the msgId argument fills the command byte.
        return buildFrame(0x1F, msgId, value);
    }

    public static byte[] buildTimeCommand(int msgId, long time) {
        return buildFrame(0x20, msgId, toTimeBytes(time));
    }


    public static int[] toTimeBytes(long timestamp) {
        // Milliseconds are cut to whole seconds before the base is subtracted; a difference of
        // 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
        long time = timestamp / 1000 - BASE_TIME_2000_YEAR_SECONDS;
        int[] t = new int[4];
        for (int i = 0; i < t.length; i++) {
            t[i] = (int) (time >> (8 * i)) & 0xff;
        }
        return t;
    }


    public static byte[] buildMacCommand(int msgId, String mac, long time) {

        int[] timeBytes = toTimeBytes(time);
        int[] macBytes = ConvertUtils.convertMacToInts(mac);

        // The sum can exceed 255; buildFrame keeps only its low 8 bits as the single payload byte.
        int c = (timeBytes[0]
                ^ timeBytes[1]
                ^ timeBytes[2]
                ^ timeBytes[3])
                + (macBytes[5] << 1) +
                (macBytes[4] << 1) +
                (macBytes[3] << 1) +
                (macBytes[2] << 2) +
                (macBytes[1] << 2) +
                (macBytes[0] << 2);
        return buildFrame(0x40, msgId, c);
    }


    public static byte[] buildQueryCommand(int msgId) {
        return buildFrame(0x32, msgId);
    }


    /**
     * auth user
     *
     * @return user info command
     */
    public static byte[] buildUserInfoCommand(
            boolean isBleVersionNew, int msgId, String mac, boolean isLib, long currentTime,
            String minStr, String maxStr,
            String bleHeightCm, String bleInchHeight, int lastSportType, int bleSex) {
        int[] timeBytes = toTimeBytes(currentTime);
        int[] macBytes = ConvertUtils.convertMacToInts(mac);
        // Becomes the first frame byte, truncated to 8 bits; unlike buildMacCommand, the time
        // bytes are incremented before the XOR and the MAC bytes are shifted right.
        int comPsw = ((timeBytes[0] + 1)
                ^ (timeBytes[1] + 1)
                ^ (timeBytes[2] + 1)
                ^ (timeBytes[3] + 1))
                + (macBytes[5] >> 1) + (macBytes[4] >> 1) + (macBytes[3] >> 1)
                + (macBytes[2] >> 2) + (macBytes[1] >> 2) + (macBytes[0] >> 2);
        // Parsed as hexadecimal, so non-hex or null strings throw NumberFormatException. The
        // height pair is always zero, and bleHeightCm fills the setMinHeight slot.
        byte[] setAge = ConvertUtils.int2Bytes(Integer.parseInt(minStr, 16), 2);


        byte[] setHeight = ConvertUtils.int2Bytes(Integer.parseInt("0000", 16), 2);

        byte[] setMinHeight = ConvertUtils.int2Bytes(Integer.parseInt(bleHeightCm, 16), 2);
        byte[] setMaxHeight = ConvertUtils.int2Bytes(Integer.parseInt(maxStr, 16), 2);
        byte[] setInchHeight = ConvertUtils.int2Bytes(Integer.parseInt(bleInchHeight, 16), 2);

        // Any bleSex other than 1 maps to 2.
        byte unit = bleSex == 1 ? (byte) 0x01 : (byte) 0x02;
        if (isLib) {
            int sportType = 0;
            // Sport types other than 2, 3 and 9 fall back to 0.
            switch (lastSportType) {
                case 2:
                    sportType = 2;
                    break;
                case 3:
                    sportType = 1;
                    break;
                case 9:
                    sportType = 0;
                    break;
            }
            if (isBleVersionNew) {

                byte[] result = buildFrame(comPsw, msgId, setAge[0], setAge[1], setHeight[0], setHeight[1]
                        , setMinHeight[0], setMinHeight[1], setMaxHeight[0], setMaxHeight[1]
                        , setInchHeight[0], setInchHeight[1]
                        , sportType, unit);
                return result;

            } else {
                // When isBleVersionNew is false, the unit byte is dropped only for unit 0x01,
                // giving 11 payload bytes instead of 12.
                if (unit == 0x01) {

                    byte[] result = buildFrame(comPsw, msgId, setAge[0], setAge[1], setHeight[0], setHeight[1]
                            , setMinHeight[0], setMinHeight[1], setMaxHeight[0], setMaxHeight[1]
                            , setInchHeight[0], setInchHeight[1]
                            , sportType);
                    return result;

                } else {
                    byte[] result = buildFrame(comPsw, msgId, setAge[0], setAge[1], setHeight[0], setHeight[1]
                            , setMinHeight[0], setMinHeight[1], setMaxHeight[0], setMaxHeight[1]
                            , setInchHeight[0], setInchHeight[1]
                            , sportType, unit);
                    return result;
                }

            }

        } else {
            // Without isLib no sport byte is sent, and both branches build the same 11-byte
            // payload ending with the unit.
            if (unit == 0x01) {
                byte[] result = buildFrame(comPsw, msgId, setAge[0], setAge[1], setHeight[0], setHeight[1]
                        , setMinHeight[0], setMinHeight[1], setMaxHeight[0], setMaxHeight[1]
                        , setInchHeight[0], setInchHeight[1]
                        , unit);
                return result;

            } else {
                byte[] result = buildFrame(comPsw, msgId, setAge[0], setAge[1], setHeight[0], setHeight[1]
                        , setMinHeight[0], setMinHeight[1], setMaxHeight[0], setMaxHeight[1]
                        , setInchHeight[0], setInchHeight[1]
                        , unit);
                return result;

            }
        }

    }


}
