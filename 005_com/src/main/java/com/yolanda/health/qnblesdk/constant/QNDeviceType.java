/*
 * Integer codes for scale device types; the kitchen type has no fat function.
 */
package com.yolanda.health.qnblesdk.constant;

public interface QNDeviceType {
    /**
     * 默认称
     */
    int SCALE_BLE_DEFAULT = 100;
    /**
     * 广播秤
     */
    int SCALE_BROADCAST = 120;
    /**
     * 厨房秤，无脂肪功能
     */
    int SCALE_KITCHEN = 130;
}
