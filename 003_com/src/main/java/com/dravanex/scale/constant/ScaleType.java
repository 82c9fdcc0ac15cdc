/*
 * Int codes for scale kinds: BLE kinds use 100, 130 and 131, broadcast kinds use 120 to 124, and
 * -1 is an error value. The codes are not contiguous, so a check on a kind has to list the values
 * it accepts.
 */
package com.dravanex.scale.constant;

public interface ScaleType {
    //scale 类型
    public static final int SCALE_ERROR_COMPANY = -1; // 错误的公司

    public static final int SCALE_BLE_DEFAULT = 100;
    public static final int SCALE_BLE_DOUBLE = 130;
    public static final int SCALE_BROADCAST_SINGLE = 120;
    public static final int SCALE_BROADCAST_DOUBLE = 121;
    public static final int SCALE_BROADCAST_SINGLE_OKOK = 122;
    public static final int SCALE_BROADCAST_SINGLE_FOODIET = 123;//单广播foodiet;
    public static final int SCALE_BLE_DOUBLE_WSP = 131;//wsp协议体脂秤
    public static final int SCALE_BROADCAST_DOUBLE_QS1 = 124;//双广播qs1(人体秤);


}
