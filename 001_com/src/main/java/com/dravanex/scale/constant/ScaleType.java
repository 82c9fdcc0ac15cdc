package com.dravanex.scale.constant;

/**
 * Codes are grouped by comment, not by numeric range. 127 (eight-electrode BLE) and 128 (VA) sit
 * among the broadcast and double codes, so range checks cannot tell families apart. Each value
 * must stay unique.
 */
public interface ScaleType {

    // -1 代表公司错误
    int SCALE_ERROR_COMPANY = -1;

    // 圆更早期的非标准蓝牙秤类型
    int YOLANDA_BLE_OLD = 1;

    /* 以下为标准协议蓝牙秤 */
    // 蓝牙秤类型_默认单人正广播模式
    int SCALE_BLE_DEFAULT = 100;
    // 蓝牙双秤
    int SCALE_BLE_DOUBLE = 130;
    // 单人广播秤_高精度8电极
    int SCALE_BLE_EIGHT_ELECTRODES = 127;
    // 广播秤型号:单人
    int SCALE_BROADCAST_SINGLE = 120;
    // 广播秤型号:双人
    int SCALE_BROADCAST_DOUBLE = 121;
    // 广播秤型号:OKOK
    int SCALE_BROADCAST_SINGLE_OKOK = 122;
    // 广播秤型号:peel
    int SCALE_BROADCAST_SINGLE_FOODIET = 123;
    // 广播秤型号:qs1
    int SCALE_BROADCAST_DOUBLE_QS1 = 124;
    // 广播秤型号:FD::C4 or FD:ED:D9
    int SCALE_BROADCAST_DOUBLE_FOODIET = 125;
    // 广播秤型号:心率
    int SCALE_BROADCAST_QN_HS = 126;

    // 以下为脉搏波秤
    // 蓝牙双秤_脉搏波
    int SCALE_BLE_DOUBLE_WSP = 131;
    // 蓝牙双秤_脉搏波长三角
    int SCALE_BLE_NEW_DOUBLE_WSP = 132;

    /**
     * 以下为VA秤
     */
    int SCALE_BLE_VA = 128;

    /**
     * 以下为 BLE蓝牙称重秤
     */
    // 蓝牙秤类型_食物秤
    int SCALE_BLE_FOODIET = 101;
}
