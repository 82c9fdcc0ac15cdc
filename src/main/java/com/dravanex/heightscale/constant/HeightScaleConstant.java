/*
 * Shared constants for height-scale Bluetooth links: GATT service, notify and write UUIDs for two
 * device families, advertised names, and the action and extra keys used to hand measurements to
 * upper layers.
 */
package com.dravanex.heightscale.constant;

import java.util.UUID;

/**
 * 身高秤的蓝牙对接常量
 */

public interface HeightScaleConstant {

    /**
     * 蓝牙 UUID 常量值定义
     */
    UUID UUID_HEIGHT_SCALE_SERVICES = UUID.fromString("0000abf0-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristic the scale sends data on; the write UUID below is where commands go.
     */
    UUID UUID_HEIGHT_SCALE_READ = UUID.fromString("0000abf1-0000-1000-8000-00805f9b34fb");
    UUID UUID_HEIGHT_SCALE_WRITE = UUID.fromString("0000abf2-0000-1000-8000-00805f9b34fb");

    /**
     * Separate service and characteristic set used by the CP30A model instead of the abf0 family
     * above.
     */
    UUID UUID_CP30A_HEIGHT_SCALE_SERVICES = UUID.fromString("000078b2-0000-1000-8000-00805f9b34fb");
    UUID UUID_CP30A_HEIGHT_SCALE_READ = UUID.fromString("00008a82-0000-1000-8000-00805f9b34fb");
    UUID UUID_CP30A_HEIGHT_SCALE_WRITE = UUID.fromString("00008a83-0000-1000-8000-00805f9b34fb");

    /**
     * 设备名称常量值定义
     */
    String HEIGHT_SCALE_NAME = "QN-HS";
    /**
     * Second advertised name prefix; matching against these strings decides which devices count as
     * height scales.
     */
    String HEIGHT_SCALE_NAME_TWO = "QN-HS2";


    /**
     * 向上层转发实时身高值的 Actions 常量
     */
    String ACTION_REAL_TIME_HEIGHT = "com.dravanex.heightscale.ACTION_REAL_TIME_HEIGHT";
    /**
     * Extra key paired with ACTION_REAL_TIME_HEIGHT to carry the live reading.
     */
    String EXTRA_REAL_TIME_HEIGHT = "com.dravanex.heightscale.EXTRA_REAL_TIME_HEIGHT";

    /**
     * Action only, no extra key is defined for the failure broadcast.
     */
    String ACTION_MEASURE_HEIGHT_FAIL = "com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL";

    /**
     * 向上层转发测量结果的 Actions 常量
     */
    String EXTRA_HEIGHT = "com.dravanex.heightscale.EXTRA_HEIGHT";
    /**
     * Extra carrying the measurement mode alongside EXTRA_HEIGHT.
     */
    String EXTRA_HEIGHT_MODE = "com.dravanex.heightscale.EXTRA_HEIGHT_MODE";


    /**
     * Action for a completed result; its payload travels under EXTRA_HEIGHT_RESULT.
     */
    String ACTION_HEIGHT_RESULT = "com.dravanex.heightscale.ACTION_HEIGHT_RESULT";
    String EXTRA_HEIGHT_RESULT = "com.dravanex.heightscale.EXTRA_HEIGHT_RESULT";


}
