/*
 * Translates unit codes between the scale's broadcast numbering and the BLE numbering used in
 * configuration, plus two mappings for the foodiet codes. Each method is a plain switch; the first
 * three fall back to 1 for unknown input, while foodietBleToFoodietProtocol returns -1.
 */
package com.dravanex.scale.decoder.utils;

public class UnitTransform {

    private UnitTransform() {
    }

    /**
     * The optional flag matters only for input 8: true gives 0, otherwise 2, so without it 8 and 2
     * give the same broadcast code.
     */
    public static int bleToBroadcast(int unit, boolean... isSupportStUnit) {
        int result;
        switch (unit) {
            case 2:
                result = 2;
                break;
            case 8:
                result = 2;
                if (isSupportStUnit.length > 0 && isSupportStUnit[0]) {
                    result = 0;
                }
                break;
            case 4:
                result = 3;
                break;
            default:
                //其余按默认单位处理
                result = 1;

        }

        return result;
    }

    /**
     * Broadcast 0 becomes 8 only when the flag is true, else 2, so a round trip 8 to 0 to 8 holds
     * only when the flag is passed both ways.
     */
    public static int broadcastToBle(int unit, boolean... isSupportStUnit) {
        int result;
        switch (unit) {
            case 2:
                result = 2;
                break;
            case 3:
                result = 4;
                break;
            case 0:
                result = 2;
                if (isSupportStUnit.length > 0 && isSupportStUnit[0]) {
                    result = 8;
                }
                break;
            default:
                //其余按默认单位处理
                result = 1;
        }
        return result;
    }

    public static int foodietToBleProtocol(int unit) {
        int result;
        switch (unit) {
            case 2:
                result = 2;
                break;
            case 3:
                result = 8;
                break;
            case 4:
                result = 16;
                break;
            case 5:
                result = 4;
                break;
            default:
                result = 1;//其余按默认单位处理
        }

        return result;
    }

    /**
     * Codes outside 1, 2, 4, 8 and 16 yield -1 instead of a default; inputs 2, 4, 8 and 16 invert
     * foodietToBleProtocol, and 1 maps to 1.
     */
    public static int foodietBleToFoodietProtocol(int unit) {
        int result = -1;
        switch (unit) {
            case 1:
                result = 1;
                break;
            case 2:
                result = 2;
                break;
            case 4:
                result = 5;
                break;
            case 8:
                result = 3;
                break;
            case 16:
                result = 4;
                break;
        }
        return result;
    }
}
