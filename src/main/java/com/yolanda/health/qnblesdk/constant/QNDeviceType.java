/*
 * Integer device-type codes that are compared against the type a device reports; scales use the
 * 100s and wristbands the 200s.
 */
package com.yolanda.health.qnblesdk.constant;

public interface QNDeviceType {

    /** 普通秤*/
    int SCALE_BLE_DEFAULT = 100;
    /** wifi秤*/
    int SCALE_WIFI_BLE = 130;
    /** 广播秤*/
    int SCALE_BROADCAST_SINGLE = 120;

    /** 广播秤*/
    int SCALE_BROADCAST_DOUBLE = 121;

    /** 普通手环*/
    int WRIST_BLE_DEFAULT = 200;

}
