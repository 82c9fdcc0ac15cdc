/*
 * Maps unit codes between the BLE side and the broadcast packet side, falling back to code 1 for
 * any unknown value.
 */
package com.dravanex.scale.decoder.utils;

public class UnitTransform {

    private UnitTransform() {

    }

    /**
     * BLE units 2 and 8 both become broadcast 2, so broadcastToBle(bleToBroadcast(8)) returns 2,
     * not 8.
     */
    public static int bleToBroadcast(int unit) {
        int cmd;
        switch (unit) {
            case 2:
            case 8:
                cmd = 2;
                break;
            case 4:
                cmd = 3;
                break;
            default:
                cmd = 1;
                break;
        }
        return cmd;
    }

    public static int broadcastToBle(int unitCmd) {
        int unit;
        switch (unitCmd) {
            case 1:
                unit = 1;
                break;
            case 2:
                unit = 2;
                break;
            case 3:
                unit = 4;
                break;
            default:
                unit = 1;
                break;
        }
        return unit;
    }
}
