package com.dravanex.scale.constant;

import java.util.UUID;

/**
 * Fields in an interface are implicitly public static final. Constants written without modifiers
 * are still public.
 */
public interface BleConst {

    // Primary services
    public static final UUID UUID_IBT_SERVICES = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    // Read UUID
    public static final UUID UUID_IBT_READ = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    // Write UUID
    public static final UUID UUID_IBT_WRITE = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");

    // Primary services
    public static final UUID UUID_IBT_SERVICES_1 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    // Read UUID
    public static final UUID UUID_IBT_READ_1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    // Write UUID
    public static final UUID UUID_IBT_WRITE_1 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    /**
     * 读取体脂秤电量的通道
     */
    // Battery power service
    public static final UUID UUID_BATTERY_INFO_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    // Battery power reading
    public static final UUID UUID_BATTERY_INFO_READER = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");


    /**
     * 读取体脂秤蓝牙名称的通道
     */
    // Device name service
    public static final UUID UUID_IBT_NAME_SERVICES = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    // Device name reading
    public static final UUID UUID_IBT_NAME_READ = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");


    // BLE command write UUID
    public static final UUID UUID_IBT_BLE_WRITER = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    // The Ble command reads the callback UUID
    public static final UUID UUID_IBT_BLE_READER = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    // Internal model UUID
    public static final UUID UUID_IBT_BLE_INTERNAL_MODEL = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");


    // OTA UUID
    public static final UUID UUID_OTA_SERVICES = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");
    /**
     * The OTA UUIDs are not in the 16-bit Bluetooth base form, unlike the others here.
     */
    public static final UUID UUID_OTA_WRITE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");

    /**
     * ali Uuid
     */
    UUID UUID_ALI_SERVICES = UUID.fromString("0000feb3-0000-1000-8000-00805f9b34fb");


    /**
     * Device SN UUID
     */
    public static final String UUID_SN_SERVICES = "0000180a-0000-1000-8000-00805f9b34fb"; // UUID for device information service
    /**
     * The serial-number ids are Strings, not UUIDs. Callers must parse them before using them with
     * GATT lookups.
     */
    public static final String UUID_SN_READ = "00002a25-0000-1000-8000-00805f9b34fb";     // UUID for serial number

    /**
     * BroadCast SCANNED KEY WORD
     */
    final static String DEFAULT_BLE_SCALE_NAME = "QN-Scale";
    final static String DEFAULT_BLE_SCALE_NAME_1 = "QN-Scale1";
    /**
     * BleUtils compares the literals "QN-S3" and "QS1" directly instead of using these constants.
     * Renaming either one requires changing both places.
     */
    final static String DEFAULT_BROADCAST_SCALE_NAME = "QN-S3";

    // Internal model list
    public static final String[] SEB_INTERNAL_MODEL_LIST = {"03CC", "03CD", "03D0", "0400", "0407"};

    //筛选厨房设备的广播名称
    final static String DEFAULT_BLE_FOODIET_SCALE_NAME = "QN-KS";

    //筛选轻脂手环的广播名称
    final static String DEFAULT_BLE_WRIST_NAME = "QN-Band";

    // Broadcast scale name QS1
    public final static String DEFAULT_BROADCAST_SCALE_NAME_QS1 = "QS1";


    //measurement algorithm
    static final int WEIGHT_ALGORITHM = 0x01;
    /**
     * These codes are not contiguous, and 0x08 and 0x09 are not defined here. Do not treat them as
     * a dense range.
     */
    static final int SINGLE_FREQUENCY_V1 = 0x02;
    static final int DOUBLE_FREQUENCY_V1 = 0x03;
    static final int DOUBLE_FREQUENCY_V2 = 0x04;
    static final int SINGLE_FREQUENCY_V2 = 0x05;
    static final int SINGLE_FREQUENCY_V3 = 0x06;
    static final int EIGHT_ELECTRODES = 0x07;
    static final int SPORT_DOUBLE_FREQUENCY_V2 = 0x0A;

    //weight scale category  type
    //weight
    final static byte UNIT_KG = 0x01;
    /**
     * Each weight unit occupies a single bit, so the units can be combined into one mask.
     */
    final static byte UNIT_LB = 0x02;
    final static byte UNIT_JIN = 0x04;
    final static byte UNIT_ST = 0x08;
    final static byte UNIT_ST_ONLY = 0x10;

    //dimension
    final static byte UNIT_CM = 0x01;
    /**
     * The dimension units reuse the values 0x01 and 0x02 of the weight units. A unit byte only has
     * meaning together with its category.
     */
    final static byte UNIT_FT_IN = 0x02;

}
