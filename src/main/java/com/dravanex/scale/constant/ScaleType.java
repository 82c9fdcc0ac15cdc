/*
 * Integer codes that name each kind of scale, kept as compile-time interface constants. All the
 * codes are distinct but not contiguous: -1 marks an error, 1 and 2 the old models, then 100 and
 * 101, 120 to 125 and 127 to 142, with 126 not used.
 */
package com.dravanex.scale.constant;

/**
 * scale type
 */
public interface ScaleType {


    /**
     * scale company error code
     */
    int SCALE_ERROR_COMPANY = -1;

    /**
     * old BLE scale, IoT
     */
    int YOLANDA_BLE_OLD_IOT = 1;
    /**
     * old BLE scale, Metal
     */
    int YOLANDA_BLE_OLD_METAL = 2;

    /**
     * default BLE scale
     */
    int SCALE_BLE_DEFAULT = 100;


    /**
     * Declared out of numeric order, since 130 comes before the 120s, so the order of the lines
     * implies no ranking.
     */
    int SCALE_BLE_DOUBLE = 130;

    int SCALE_BROADCAST_SINGLE = 120;

    int SCALE_BROADCAST_DOUBLE = 121;

    int SCALE_BROADCAST_SINGLE_OKOK = 122;

    int SCALE_BROADCAST_SINGLE_FOODIET = 123;

    int SCALE_BLE_FOODIET = 101;

    int SCALE_BLE_DOUBLE_WSP = 131;

    int SCALE_BLE_NEW_DOUBLE_WSP = 132;

    int SCALE_BROADCAST_DOUBLE_QS1 = 124;

    int SCALE_BROADCAST_DOUBLE_FOODIET = 125;

    int SCALE_BLE_EIGHT_ELECTRODES = 127;

    int SCALE_BLE_VA = 128;

    int SCALE_BLE_VA_TN = 129;

    /**
     * 支持8电极的浴室秤
     */
    int SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM = 133;

    /**
     * 八电极VA秤
     */
    int SCALE_BLE_VA_EIGHT = 134;

    /**
     * 孕妇秤
     */
    int SCALE_BLE_PREGNANT_27009 = 135;

    int SCALE_BLE_MEDISANS = 136;

    /**
     * 上下肢报告的身高秤
     */
    int SCALE_HEIGHT_CP30A = 137;
    /**
     * The three height models take the consecutive codes 137 to 139.
     */
    int SCALE_HEIGHT_CP30B = 138;
    int SCALE_HEIGHT_CP30C = 139;

    /**
     * 旧版体重固件
     */
    int YOLANDA_BLE_OLD_WEIGHT = 140;
    /**
     * 旧版体脂固件
     */
    int YOLANDA_BLE_OLD_COMMON = 141;

    /**
     * 孕妇秤
     */
    int SCALE_BLE_PREGNANT_30003 = 142;

}
