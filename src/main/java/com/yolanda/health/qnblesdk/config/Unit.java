/*
 * Weight unit codes with their display strings and preference keys, plus converters that map
 * config-side and device-side unit numbers onto these codes.
 */
package com.yolanda.health.qnblesdk.config;

public class Unit {

    /**
     * kg, lb, jin and st use the bit values 1, 2, 4 and 8; the food units use the plain numbers 10
     * to 13.
     */
    public static final int WEIGHT_UNIT_KG = 1;
    public static final String WEIGHT_UNIT_KG_STR = "kg";
    public static final String SP_WEIGHT_UNIT_KG = "sp_weight_unit_kg";

    public static final int WEIGHT_UNIT_LB = 2;
    public static final String WEIGHT_UNIT_LB_STR = "lb";
    public static final String SP_WEIGHT_UNIT_LB = "sp_weight_unit_lb";

    public static final int WEIGHT_UNIT_JIN = 4;
    public static final String WEIGHT_UNIT_JIN_STR = "斤";
    public static final String SP_WEIGHT_UNIT_JIN = "sp_weight_unit_jin";

    public static final int WEIGHT_UNIT_ST = 8;
    public static final String WEIGHT_UNIT_ST_STR = "st";
    public static final String SP_WEIGHT_UNIT_ST = "sp_weight_unit_st";

    public static final int WEIGHT_UNIT_G = 10;
    public static final String WEIGHT_UNIT_G_STR = "g";

    public static final int WEIGHT_UNIT_ML = 11;
    public static final String WEIGHT_UNIT_ML_STR = "ml";

    public static final int WEIGHT_UNIT_OZ = 12;
    public static final String WEIGHT_UNIT_OZ_STR = "oz";

    public static final int WEIGHT_UNIT_LB_OZ = 13;


    // 配置单位(0-3)转换为实际单位值
    public static int getRealUnit(int unit) {
        // Any input outside 0 to 3 passes through unchanged, so a value that is already a real
        // unit code, such as 10 for g, comes back as is.
        int realUnit;
        switch (unit) {
            case 0:
                realUnit = WEIGHT_UNIT_KG;
                break;
            case 1:
                realUnit = WEIGHT_UNIT_LB;
                break;
            case 2:
                realUnit = WEIGHT_UNIT_JIN;
                break;
            case 3:
                realUnit = WEIGHT_UNIT_ST;
                break;
            default:
                realUnit = unit;
                break;

        }
        return realUnit;
    }

    /**
     * Maps device units 1 to 4 onto config units 0 to 3, and anything else to 0, the same as kg.
     * Chaining it after getRealUnit returns the start value only for 0 and 1; for example, 2
     * becomes 4 and then 3.
     */
    public static int BleToConfigUnit(int unit) {
        int realUnit = 0;
        switch (unit) {
            case 1:
                realUnit = 0;
                break;
            case 2:
                realUnit = 1;
                break;
            case 3:
                realUnit = 2;
                break;
            case 4:
                realUnit = 3;
                break;
            default:
                break;
        }
        return realUnit;
    }

    /**
     * Maps 1 to 4 onto g, ml, oz and lb_oz. Any other input returns 0, which matches none of the
     * unit constants.
     */
    public static int FoodideToConfigUnit(int unit) {
        int realUnit = 0;
        switch (unit) {
            case 1:
                realUnit = Unit.WEIGHT_UNIT_G;
                break;
            case 2:
                realUnit = Unit.WEIGHT_UNIT_ML;
                break;
            case 3:
                realUnit = Unit.WEIGHT_UNIT_OZ;
                break;
            case 4:
                realUnit = Unit.WEIGHT_UNIT_LB_OZ;
                break;
            default:
                break;
        }
        return realUnit;

    }
}
