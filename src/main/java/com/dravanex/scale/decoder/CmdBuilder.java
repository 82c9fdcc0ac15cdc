/*
 * Builds byte frames for the scale. Each frame is a head byte, a length byte equal to the whole
 * frame size, a type byte, any data bytes, and then a closing byte that holds the low 8 bits of
 * the sum of all earlier bytes. Most builders only derive data values (clamped user info, a
 * little-endian time offset, a code mixed from time and MAC bytes, hex-parsed weight limits) and
 * hand them to buildCmd, which does the framing and cuts each int to its low byte.
 */
package com.dravanex.scale.decoder;

import static com.dravanex.scale.constant.DecoderConst.BASE_TIME_2000_YEAR_SECONDS;

import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ConvertUtils;

public class CmdBuilder {

    public static byte[] buildEndAutomationCmd() {
        // app主动停止自动化测量指令；
        //FD 05 71 01  74
        byte[] bytes = new byte[5];
        bytes[0] = (byte) 0xFD;
        bytes[1] = (byte) 0x05;
        bytes[2] = (byte) 0x71;
        bytes[3] = (byte) 0x01;

        for (int i = 0; i < 4; i++) {
            bytes[4] += bytes[i];
        }

        return bytes;
    }


    /**
     * 校验和在最后一位
     */
    public static byte[] buildCmd(int cmdHead, int type, int... data) {
        // The frame is 4 bytes plus one per data value, so with no data buildCmd(19, 32) gives 19,
        // 4, 32, 55; the checksum slot starts at zero, so it collects only the earlier bytes.
        byte[] bytes = new byte[4 + data.length];
        bytes[0] = (byte) cmdHead;
        bytes[1] = (byte) bytes.length;
        bytes[2] = (byte) type;

        for (int i = 0; i < data.length; i++) {
            bytes[3 + i] = (byte) data[i];
        }

        for (int i = 0; i < bytes.length - 1; i++) {
            bytes[bytes.length - 1] += bytes[i];
        }

        return bytes;
    }


    /**
     * 校验和在最后一位
     */
    public static byte[] buildCmdOther(int cmdHead, int type, int... data) {
        // Produces the same layout and checksum as buildCmd for the same arguments.
        byte[] bytes = new byte[4 + data.length];
        bytes[0] = (byte) cmdHead;
        bytes[1] = (byte) bytes.length;
        bytes[2] = (byte) type;

        for (int i = 0; i < data.length; i++) {
            bytes[3 + i] = (byte) data[i];
        }

        for (int i = 0; i < bytes.length - 1; i++) {
            bytes[bytes.length - 1] += bytes[i];
        }

        return bytes;
    }

    /**
     * Uses 31 as the head byte; the argument named cmdHead goes into the type slot, and over is
     * the only data byte.
     */
    public static byte[] buildOverCmd(int cmdHead, int over) {
        return buildCmd(31, cmdHead, over);
    }


    /**
     * Clamps height to 60..220 and the calcAge result to 6..80 so each fits one byte, while gender
     * is passed unclamped; the payload is height, age, gender, then a constant 1, so height 250
     * and age 3 send 220 and 6.
     */
    public static byte[] buildUserInfoCmd(int id, int token, BleUser user) {
        int height = user.getHeight();
        int age = user.calcAge();
        int sex = user.getGender();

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

        return buildCmd(id, token, height, age, sex, 1);
    }

    public static byte[] builderTimeCmd(int cmd, long time) {
        return buildCmd(32, cmd, builderTimeData(time));
    }

    /**
     * Converts milliseconds to whole seconds, subtracts BASE_TIME_2000_YEAR_SECONDS and splits the
     * result low byte first, so an offset of 0x01020304 gives {4, 3, 2, 1}; a time before the base
     * gives a negative offset, and its two's-complement bytes are sent.
     */
    public static int[] builderTimeData(long time) {
        long ts = time / 1000L - BASE_TIME_2000_YEAR_SECONDS;
        int[] data = new int[4];
        for (int i = 0; i < 4; i++) {
            data[i] = (int) (ts >> (i * 8)) & 0xff;
        }
        return data;
    }


    /**
     * XORs the four time bytes, then adds the MAC values at indices 3 to 5 doubled and at 0 to 2
     * quadrupled, so convertMacToInts must yield at least six values; the sum can exceed 255, and
     * only its low byte reaches the frame.
     */
    public static byte[] buildModelData(int cmd, String mac, long time) {
        int[] timeData = builderTimeData(time);
        int[] macData = ConvertUtils.convertMacToInts(mac);

        int sumData = (timeData[0] ^ timeData[1] ^ timeData[2] ^ timeData[3]);

        sumData += (macData[5] << 1) + (macData[4] << 1) + (macData[3] << 1);
        sumData += (macData[2] << 2) + (macData[1] << 2) + (macData[0] << 2);

        return buildCmd(64, cmd, sumData);
    }

    public static byte[] buildTestData(int enable) {
        return buildCmd(50, enable);
    }

    /**
     * The derived sumData becomes the head byte and enable the type byte; sumData XORs the time
     * bytes each plus one, then adds MAC values 3 to 5 halved and 0 to 2 quartered. The payload is
     * ten weight-limit bytes, then a decode-model byte, a unit byte or both, where unit 1 sends 1
     * and any other unit sends 2.
     */
    public static byte[] buildScaleData(boolean lb, int enable, String mac, boolean isFatMode, long time, String internalModel, String maxWeight, String minWeight, String overWeight, int mDecodeMeasureFatMode, int unit) {
        int[] timeData = builderTimeData(time);
        int[] macData = ConvertUtils.convertMacToInts(mac);
        int sumData = ((timeData[0] + 1) ^ (timeData[1] + 1) ^ (timeData[2] + 1) ^ (timeData[3] + 1));
        sumData += (macData[5] >> 1) + (macData[4] >> 1) + (macData[3] >> 1);
        sumData += (macData[2] >> 2) + (macData[1] >> 2) + (macData[0] >> 2);
        // internalModel, maxWeight, minWeight and overWeight are parsed as hex, so a non-hex string
        // throws NumberFormatException.
        byte[] internalModelData = ConvertUtils.int2Bytes(Integer.parseInt(internalModel, 16), 2);
        // A fixed pair of zero bytes fills the slot between internalModel and minWeight.
        byte[] e00Data = ConvertUtils.int2Bytes(Integer.parseInt("0000", 16), 2);
        byte[] maxWeightData = ConvertUtils.int2Bytes(Integer.parseInt(maxWeight, 16), 2);
        byte[] minWeightData = ConvertUtils.int2Bytes(Integer.parseInt(minWeight, 16), 2);
        byte[] overWeightData = ConvertUtils.int2Bytes(Integer.parseInt(overWeight, 16), 2);
        byte pound = (byte) ((unit == 1) ? 1 : 2);
        if (isFatMode) {
            int decodeModel;

            // Maps fat-measure mode 2 to 2, 3 to 1, and 9 or any other value to 0.
            switch (mDecodeMeasureFatMode) {
                case 2:
                    decodeModel = 2;
                    break;
                case 3:
                    decodeModel = 1;
                    break;
                case 9:
                default:
                    decodeModel = 0;
                    break;
            }


            if (lb) {
                // Note the payload order is internalModel, zero pair, minWeight, maxWeight,
                // overWeight: maxWeight and minWeight are swapped relative to the parameter order.
                return buildCmd(sumData, enable,
                        internalModelData[0], internalModelData[1],
                        e00Data[0], e00Data[1],
                        minWeightData[0], minWeightData[1],
                        maxWeightData[0], maxWeightData[1],
                        overWeightData[0], overWeightData[1],
                        decodeModel, pound
                );
            } else {
                // Without lb, unit 1 drops the trailing unit byte, giving a 15-byte frame instead
                // of 16; the non-fat branch below is also 15 bytes, keeping the unit byte but with
                // no decode-model byte.
                if (pound == 1) {
                    return buildCmd(sumData, enable,
                            internalModelData[0], internalModelData[1],
                            e00Data[0], e00Data[1],
                            minWeightData[0], minWeightData[1],
                            maxWeightData[0], maxWeightData[1],
                            overWeightData[0], overWeightData[1],
                            decodeModel
                    );
                } else {
                    return buildCmd(sumData, enable,
                            internalModelData[0], internalModelData[1],
                            e00Data[0], e00Data[1],
                            minWeightData[0], minWeightData[1],
                            maxWeightData[0], maxWeightData[1],
                            overWeightData[0], overWeightData[1],
                            decodeModel, pound
                    );
                }
            }
        } else {
            return buildCmd(sumData, enable,
                    internalModelData[0], internalModelData[1],
                    e00Data[0], e00Data[1],
                    minWeightData[0], minWeightData[1],
                    maxWeightData[0], maxWeightData[1],
                    overWeightData[0], overWeightData[1],
                    pound
            );
        }
    }


    /**
     * Scales to tenths with truncation, then splits into a high part and a low byte, so 30.0
     * becomes 300 and gives {1, 44}.
     */
    public static int[] codeWeight(float weight) {
        int[] weightData = new int[2];
        int data = (int) (weight * 10);
        int high = data >> 8;
        int low = data % 256;
        weightData[0] = high;
        weightData[1] = low;
        return weightData;
    }

}
