/*
 * Shared Bluetooth constants for the scale code: GATT service and characteristic UUIDs, advertised
 * device names, internal model codes, algorithm selectors for broadcast scales and weight unit
 * flags. As interface fields, every value is implicitly public, static and final. The unit values
 * are single bits, so several fit in one byte mask; for example, UNIT_KG | UNIT_LB gives 0x03.
 */
package com.dravanex.scale.constant;

import java.util.UUID;

public interface BleConst {
    /**
     * Most UUIDs here put a 16-bit short code into the Bluetooth base UUID
     * 0000xxxx-0000-1000-8000-00805f9b34fb. This trio and the fff0 trio below each pair one
     * service with a read characteristic and a write characteristic.
     */
    UUID UUID_IBT_SERVICES = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    UUID UUID_IBT_READ = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    UUID UUID_IBT_WRITE = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");

    UUID UUID_IBT_SERVICES_1 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    UUID UUID_IBT_READ_1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    UUID UUID_IBT_WRITE_1 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    UUID UUID_BATTERY_INFO_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    UUID UUID_BATTERY_INFO_READER = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    UUID UUID_IBT_NAME_SERVICES = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    UUID UUID_IBT_NAME_READ = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");

    UUID UUID_IBT_BLE_WRITER = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    UUID UUID_IBT_BLE_READER = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    UUID UUID_IBT_BLE_INTERNAL_MODEL = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");

    /**
     * The OTA pair are full 128-bit UUIDs outside the base pattern, so they cannot be rebuilt from
     * a short code, and they differ only in their last group.
     */
    UUID UUID_OTA_SERVICES = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");
    UUID UUID_OTA_WRITE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");

    UUID UUID_ALI_SERVICES = UUID.fromString("0000feb3-0000-1000-8000-00805f9b34fb");

    /**
     * QN-Scale is a prefix of QN-Scale1, so a startsWith test on the first name also accepts the
     * second.
     */
    String DEFAULT_BLE_SCALE_NAME = "QN-Scale";
    String DEFAULT_BLE_SCALE_NAME_1 = "QN-Scale1";
    String DEFAULT_BROADCAST_SCALE_NAME = "QN-S3";

    // 需要setInternalModel的秤型号。eg:FD:A8:00:00:03:CC --> 03CC
    String[] SEB_INTERNAL_MODEL_LIST = {"03CC", "03CD", "03D0", "0400", "0407"};

    // 蓝牙食物秤BLE宣传名
    String DEFAULT_BLE_FOODIET_SCALE_NAME = "QN-KS";
    // 手环
    String DEFAULT_BLE_WRIST_NAME = "QN-Band";

    //qs1广播秤
    String DEFAULT_BROADCAST_SCALE_NAME_QS1 = "QS1";

    /*
     * 以下用于广播秤参数配置
     */

    // 使用圆动的秤体成份计算公式
    int WEIGHT_ALGORITHM = 1;
    // 单频v1算法
    int SINGLE_FREQUENCY_V1 = 2;
    // 双频v1算法
    int DOUBLE_FREQUENCY_V1 = 3;
    // 双频v2算法
    int DOUBLE_FREQUENCY_V2 = 4;
    // 单频v2算法
    int SINGLE_FREQUENCY_V2 = 5;
    // 单频v3算法
    int SINGLE_FREQUENCY_V3 = 6;
    // 8电极算法
    int EIGHT_ELECTRODES = 7;
    // 运动双频v2算法
    int SPORT_DOUBLE_FREQUENCY_V2 = 10;

    // 千克
    byte UNIT_KG = 0x01;
    // 磅
    byte UNIT_LB = 0x02;
    // 斤
    byte UNIT_JIN = 0x04;
    // 斯通
    byte UNIT_ST = 0x08;
    // 斯通只能手动切换
    byte UNIT_ST_ONLY = 0x10;
}
