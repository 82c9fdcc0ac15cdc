/*
 * Shared constants for a scale decoding layer: a few numeric limits and timings, string keys for
 * named broadcasts and the EXTRA_ entries that carry their data, integer measuring-state codes, a
 * battery sentinel and scene names. Most broadcasts are followed by the EXTRA_ keys meant to
 * travel with them, though some have no extra declared here. As interface fields, all members are
 * implicitly public, static and final, and each is a compile-time constant that gets inlined into
 * the classes using it. Changing a value therefore means recompiling every user, or the sender and
 * receiver will disagree on the string.
 */
package com.dravanex.scale.constant;

/**
 * Holds only constants and has no methods, so classes read the values through the interface name
 * or by implementing it.
 */
public interface DecoderConst {

    /**
     * 946656000 is a count of seconds, not milliseconds. Multiply by
     * 1000 before mixing it with System.currentTimeMillis(), or the result is off by a factor of a
     * thousand.
     */
    long BASE_TIME_2000_YEAR_SECONDS = 946656000L;

    /**
     * Holds a plain long whose unit this file does not state; 4500 below is exactly three times
     * this 1500.
     */
    long DELAY_PREPARE_MEASURE_FAT = 1500L;

    /**
     * Stays a long like the delay above, so the two can be added or compared without conversion.
     */
    long MEASURE_FAT_CAST_TIME = 4500L;

    /**
     * Declared as a double, so a weight compared against it keeps its fractional part; the unit is
     * not fixed here and must match the unit of the value checked.
     */
    double MAX_WEIGHT = 300.0;

    /**
     * As a double divisor it forces floating-point division, so an int such as 725 divided by it
     * gives 72.5 and not the 72 that integer division would give.
     */
    double DEFAULT_DIVISION = 10.0;


    /**
     * 启动Scale实例传递Scale配置类的Key
     */
    String EXTRA_SCALE = "com.dravanex.scale.constant.EXTRA_SCALE";

    /**
     * Shares the prefix of EXTRA_SCALE but is a different string, so both entries can sit in one
     * container without overwriting each other.
     */
    String EXTRA_USER = "com.dravanex.scale.constant.EXTRA_USER";

    /**
     * Flag key that sits next to the start-up keys above; its value follows the same fully
     * qualified pattern.
     */
    String EXTRA_NOT_CHECK_GPS_PERMISSION = "com.dravanex.scale.constant.EXTRA_NOT_CHECK_GPS_PERMISSION";


    /**
     * broadcast broadcast result of getting realtime weight data while measuring
     * 测量实时体重
     */
    String BROADCAST_GET_REAL_TIME_WEIGHT = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT";

    /**
     * Starts the group of extras that follows the realtime-weight broadcast; the left weight,
     * screen, mode and precision keys after it use the same prefix.
     */
    String EXTRA_WEIGHT = "com.dravanex.scale.constant.EXTRA_WEIGHT";
    /**
     * 左侧重量
     */
    String EXTRA_WEIGHT_LEFT = "com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT";
    /**
     * 是否为18888屏，按照18888屏的显示流程走
     */
    String EXTRA_IS_18888_SCREEN = "com.dravanex.scale.constant.EXTRA_IS_18888_SCREEN";
    /**
     * 重量数据是否为孕妇睡眠模式
     */
    String EXTRA_IS_PREGNANT_WOMAN = "com.dravanex.scale.constant.EXTRA_IS_PREGNANT_WOMAN";
    /**
     * 重量数据是否为抱宝宝模式
     */
    String EXTRA_IS_HOLD_BABY = "com.dravanex.scale.constant.EXTRA_IS_HOLD_BABY";
    /**
     * 当前的lb精度
     */
    String EXTRA_LB_PRECISION = "com.dravanex.scale.constant.EXTRA_LB_PRECISION";

    /**
     * boradcast result of params measured during closing measuring
     */
    String BROADCAST_GET_REAL_TIME_DATA = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA";

    /**
     * 测量返回的各项参数体
     */
    String EXTRA_MEASURED_DATA = "com.dravanex.scale.constant.EXTRA_MEASURED_DATA";

    /**
     * broadcast broadcast of getting store data
     * 存储数据
     */
    String BROADCAST_GET_STORE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA";


    /**
     * Plural key for the stored records that go with the store-data broadcast above.
     */
    String EXTRA_STORE_DATAS = "com.dravanex.scale.constant.EXTRA_STORE_DATAS";

    /**
     * broadcast broadcast result of supported unit
     * 体脂秤单位种类
     */
    String BROADCAST_GET_SCALE_SUPPORT_UNIT_LIST = "com.dravanex.scale.constant.BROADCAST_GET_SCALE_SUPPORT_UNIT_LIST";

    /**
     * Differs from EXTRA_SUPPORT_UNIT_LIST further down only by the word SCALE, so the two keys
     * are separate entries and can't be swapped.
     */
    String EXTRA_SCALE_SUPPORT_UNIT_LIST = "com.dravanex.scale.constant.EXTRA_SCALE_SUPPORT_UNIT_LIST";

    /**
     * Broadcast and extra for battery data form a pair; NONE_BATTERY_VALUE at the end of the file
     * is the -1 value for no reading.
     */
    String BROADCAST_GET_BATTERY_DATA = "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA";

    /**
     * Key for the battery value carried by the broadcast just above.
     */
    String EXTRA_BATTERY_DATA = "com.dravanex.scale.constant.EXTRA_BATTERY_DATA";

    /**
     * brocast broadcast result of check whether support heart data measuring
     */
    String BROADCAST_GET_IS_SUPPORT_HEART_DATA = "com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA";

    /**
     * Its value drops the EXTRA_ part of its name, and the broadcast above ends in
     * BROADCAST_GET_IS_SUPPORT_DATA without HEART, so code that matches actions or keys must use
     * the constants and not strings built from the names.
     */
    String EXTRA_IS_SUPPORT_HEART_DATA = "com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA";

    /**
     * 食物秤去皮
     */
    String BROADCAST_FOODIET_BLE_PEEL = "com.dravanex.scale.constant.BROADCAST_FOODIET_BLE_PEEL";

    /**
     * broadcast result of setting scale clocking time
     */
    String BROADCAST_SET_SCALE_OVERTIME_RESULT = "com.dravanex.scale.constant.BROADCAST_SET_SCALE_OVERTIME_RESULT";

    /**
     * Result broadcast for switching the micro measure mode; its payload key is
     * EXTRA_SWITCH_MICRO_MEASURE_MODE_RESULT below.
     */
    String BROADCAST_SWITCH_MICRO_MEASURE_MODE_RESULT = "com.dravanex.scale.constant.BROADCAST_SWITCH_MICRO_MEASURE_MODE_RESULT";

    /**
     * 食物秤体重(去皮后)
     */
    String BROADCAST_GET_FOOD_SCALE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA";

    /**
     * Peel flag that follows the food-scale weight broadcast declared just above.
     */
    String EXTRA_IS_WEIGHT_PEEL = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL";

    /**
     * Payload key for the overtime-setting result broadcast declared further up.
     */
    String EXTRA_SET_SCALE_OVERTIME_RESULT = "com.dravanex.scale.constant.EXTRA_SET_SCALE_OVERTIME_RESULT";

    /**
     * Payload key for the micro measure mode switch result at
     * BROADCAST_SWITCH_MICRO_MEASURE_MODE_RESULT.
     */
    String EXTRA_SWITCH_MICRO_MEASURE_MODE_RESULT = "com.dravanex.scale.constant.EXTRA_SWITCH_MICRO_MEASURE_MODE_RESULT";

    /**
     * 通用的是否体重为负值
     */
    String EXTRA_IS_WEIGHT_NEGATIVE = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE";

    /**
     * 通用的是否体重过载
     */
    String EXTRA_IS_WEIGHT_OVERLOAD = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD";

    /**
     * broadcast scan result data
     */
    String EXTRA_SCAN_RESULT_DATA = "com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA";

    /**
     * broadcast scale version
     */
    String EXTRA_SCALE_VERSION = "com.dravanex.scale.constant.EXTRA_SCALE_VERSION";

    /**
     * state of weight is stable
     */
    // weight稳定标记  多个地方使用
    String EXTRA_IS_STEADY = "com.dravanex.scale.constant.EXTRA_IS_STEADY";

    /**
     * weight ratio
     */
    String EXTRA_WEIGHTRADIO = "com.dravanex.scale.constant.EXTRA_WEIGHTRADIO";

    /**
     * is standby scale
     */
    String EXTRA_IS_STANDBY = "com.dravanex.scale.constant.EXTRA_IS_STANDBY";

    /**
     * get support app switch unit
     */
    String EXTRA_IS_SUPPORT_APP_SWITCH_UNIT = "com.dravanex.scale.constant.EXTRA_IS_SUPPORT_APP_SWITCH_UNIT";


    /**
     * 是否支持APP控制去皮
     */
    String EXTRA_IS_SUPPORT_APP_PEEL = "com.dravanex.scale.constant.EXTRA_IS_SUPPORT_APP_PEEL";

    /**
     * supported units list
     */
    String EXTRA_SUPPORT_UNIT_LIST = "com.dravanex.scale.constant.EXTRA_SUPPORT_UNIT_LIST";

    /**
     * scale overtime
     */
    String EXTRA_SCALE_OVERTIME = "com.dravanex.scale.constant.EXTRA_SCALE_OVERTIME";

    /**
     * ratio of current unit
     */
    String EXTRA_CUR_UNIT_RATIO = "com.dravanex.scale.constant.EXTRA_CUR_UNIT_RATIO";

    /**
     * support clocking
     */
    String EXTRA_IS_SUPPORT_SET_SCALE_OVERTIME = "com.dravanex.scale.constant.EXTRA_IS_SUPPORT_SET_SCALE_OVERTIME";

    /**
     * 是否支持微动测量模式
     */
    String EXTRA_IS_SUPPORT_MICRO_MEASURE_MODE = "com.dravanex.scale.constant.IS_SUPPORT_MICRO_MEASURE_MODE";

    /**
     * 当前蓝牙固件版本
     */
    String EXTRA_BLE_VERSION = "com.dravanex.scale.constant.EXTRA_BLE_VERSION";
    /**
     * 食物秤最大量程
     */
    String EXTRA_FOODIET_MAX_WEIGHT = "com.dravanex.scale.constant.FOODIET_MAX_WEIGHT";

    /**
     * 获取食物秤是否鲜肉秤，是否支持归零组件
     */
    String BROADCAST_FOOD_GET_SCALE = "com.dravanex.scale.constant.BROADCAST_FOOD_GET_SCALE";

    /**
     * 下发秤型号参数
     */
    String BROADCAST_WRITE_SCALE_MODEL = "com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL";
    /**
     * First of two payload keys for the scale model broadcast above; it holds the MAC side of the
     * request.
     */
    String EXTRA_WRITE_SCALE_MODEL_MAC = "com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_MAC";
    /**
     * Second payload key of the same request, for the internal model value.
     */
    String EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL = "com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL";

    /**
     * 结果返回
     */
    String BROADCAST_WRITE_SCALE_MODEL_SUCCESS = "com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL_SUCCESS";

    /**
     * 结束自动化指令进行测量
     */
    String BROADCAST_ACTION_END_AUTOMATION = "com.dravanex.scale.constant.broadcast_action_end_automation";
    /**
     * Like its broadcast above, its value is in lowercase, unlike most keys in this interface, so
     * a case-sensitive string match must use this exact text.
     */
    String EXTRA_END_AUTOMATION = "com.dravanex.scale.constant.extra_end_automation";

    /**
     * 绑定给回调SN
     */
    String BROADCAST_GET_SN = "com.dravanex.scale.constant.BROADCAST_GET_SN";
    /**
     * Payload key for the SN broadcast just above.
     */
    String EXTRA_GET_SN = "com.dravanex.scale.constant.EXTRA_GET_SN";

    /**
     * 返回普通秤测脂设置结果
     */

    String BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT = "com.dravanex.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT";
    /**
     * Payload key for the normal-scale fat-measurement setting result above.
     */
    String EXTRA_SET_NORMAL_SCALE_MEASURE_FAT_RESULT = "com.dravanex.scale.constant.EXTRA_SET_NORMAL_SCALE_MEASURE_FAT_RESULT";
    /**
     * 返回用户注册的结果
     */
    String BROADCAST_VA_USER_REGISTER_DATA = "com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA";

    /**
     * Visit and delete broadcasts for VA users have no EXTRA_ key declared next to them.
     */
    String BROADCAST_VA_USER_VISIT_DATA = "com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA";
    String BROADCAST_VA_USER_DELETE_DATA = "com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA";
    /**
     * 返回用户更新的结果
     */
    String BROADCAST_VA_UPDATE_USERINFO_WITHOUT_VISIT = "com.dravanex.scale.constant.BROADCAST_VA_UPDATE_USERINFO_WITHOUT_VISIT";
    /**
     * Index and result keys both travel with the update-without-visit broadcast above.
     */
    String EXTRA_VA_UPDATE_USERINFO_WITHOUT_VISIT_INDEX = "com.dravanex.scale.constant.EXTRA_VA_UPDATE_USERINFO_WITHOUT_VISIT_INDEX";
    String EXTRA_VA_UPDATE_USERINFO_WITHOUT_VISIT_RESULT = "com.dravanex.scale.constant.EXTRA_VA_UPDATE_USERINFO_WITHOUT_VISIT_RESULT";

    /**
     * Register, delete, user-defined delete and visit each pair one BROADCAST_GET_ action with one
     * EXTRA_ key, in that order.
     */
    String BROADCAST_GET_USER_REGISTER_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA";
    String EXTRA_USER_REGISTER_DATA = "com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA";
    String BROADCAST_GET_USER_DELETE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA";
    String EXTRA_USER_DELETE_DATA = "com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA";
    String BROADCAST_GET_USER_DEFINED_DELETE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA";
    String EXTRA_USER_DEFINED_DELETE_DATA = "com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA";

    String BROADCAST_GET_USER_VISIT_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA";

    String EXTRA_USER_VISIT_DATA = "com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA";

    /**
     * WIFI配网结果数据标识
     */
    String BROADCAST_GET_WIFI_CONNECT_STATUS = "com.dravanex.scale.constant.WIFI_CONNECT_STATUS";

    /**
     * Its broadcast value above ends in WIFI_CONNECT_STATUS without BROADCAST_GET_, while this key
     * keeps the full EXTRA_ form.
     */
    String EXTRA_WIFI_CONNECT_STATUS = "com.dravanex.scale.constant.EXTRA_WIFI_CONNECT_STATUS";
    /**
     * 表示可以发送交互信息的标志
     */
    String BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA = "com.dravanex.scale.constant.BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA";

    /**
     * 和称同步用户信息数据
     */
    String BROADCAST_ON_SYNC_USER_INFO_COMPLETE = "com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE";

    /**
     * The user id, index and result keys travel together with the sync-complete broadcast above.
     */
    String EXTRA_ON_SYNC_USER_ID = "com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_ID";

    String EXTRA_ON_SYNC_USER_INDEX = "com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_INDEX";

    String EXTRA_ON_SYNC_USER_RESULT = "com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_RESULT";
    /**
     * 稳定后体重
     */
    String BROADCAST_GET_STABLE_WEIGHT = "com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT";
    /**
     * Its value lacks the EXTRA_ part of its name.
     */
    String EXTRA_STABLE_WEIGHT = "com.dravanex.scale.constant.STABLE_WEIGHT";

    /**
     * 获取秤的OTA相关数据：
     * 固件版本号，蓝牙版本号，是否支持OTA
     */
    String BROADCAST_GET_SCALE_OTA_INFO = "com.dravanex.scale.constant.BROADCAST_GET_SCALE_OTA_INFO";
    /**
     * The firmware version, BLE version and OTA support flag are three keys carried by the one OTA
     * info broadcast above.
     */
    String EXTRA_OTA_SCALE_VERSION = "com.dravanex.scale.constant.EXTRA_OTA_SCALE_VERSION";
    String EXTRA_OTA_BLE_VERSION = "com.dravanex.scale.constant.EXTRA_OTA_BLE_VERSION";
    String EXTRA_IS_SUPPORT_OTA = "com.dravanex.scale.constant.EXTRA_IS_SUPPORT_OTA";

    /**
     * 获取硬件版本号
     */
    String BROADCAST_GET_SCALE_HARDWARE_VERSION = "com.dravanex.scale.constant.BROADCAST_GET_SCALE_HARDWARE_VERSION";
    /**
     * 硬件版本号值
     */
    String EXTRA_SCALE_HARDWARE_VERSION = "com.dravanex.scale.constant.EXTRA_SCALE_HARDWARE_VERSION";

    /**
     * OTA的进度百分比
     */
    String BROADCAST_GET_OTA_PROGRESS = "com.dravanex.scale.constant.BROADCAST_GET_OTA_PROGRESS";

    /**
     * Payload key for the OTA progress percentage broadcast.
     */
    String EXTRA_OTA_PROGRESS = "com.dravanex.scale.constant.EXTRA_OTA_PROGRESS";

    /**
     * 新一代开关盖的数据消息
     */
    String BROADCAST_GET_WSP_BOW_LOCATION = "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION";

    /**
     * Payload key for the lid-location broadcast above; the SN broadcast and key that follow form
     * a second pair.
     */
    String EXTRA_WSP_BOW_LOCATION = "com.dravanex.scale.constant.EXTRA_WSP_BOW_LOCATION";

    String BROADCAST_GET_WSP_BOW_SN = "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN";

    String EXTRA_GET_WSP_BOW_SN = "com.dravanex.scale.constant.EXTRA_GET_WSP_BOW_SN";

    /**
     * 获取wsp wifi信息
     */
    String BROADCAST_WSP_WIFI_INFO = "broadcast_wsp_wifi_info";

    /**
     * Both the broadcast above and this key are short lowercase strings without the package
     * prefix, so they are unique only by their literal text.
     */
    String EXTRA_WSP_WIFI_INFO = "extra_wsp_wifi_info";

    String BROADCAST_GET_WSP_RESET_RESULT = "com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT";

    /**
     * Payload key for the reset-result broadcast just above.
     */
    String EXTRA_GET_WSP_RESET_RESULT = "com.dravanex.scale.constant.EXTRA_GET_WSP_RESET_RESULT";
    /**
     * One broadcast carries two keys here, and both key values drop the EXTRA_ part of their
     * names.
     */
    String BROADCAST_EIGHT_RES_OVERWRITE_COMPLETE = "com.dravanex.scale.constant.BROADCAST_EIGHT_RES_OVERWRITE_COMPLETE";
    String EXTRA_EIGHT_RES_OVERWRITE_COMPLETE = "com.dravanex.scale.constant.EIGHT_RES_OVERWRITE_COMPLETE";
    String EXTRA_EIGHT_RES_OVERWRITE_RESULT = "com.dravanex.scale.constant.EIGHT_RES_OVERWRITE_RESULT";

    String BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT = "com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT";
    /**
     * Payload key for the identify-weight update result broadcast above.
     */
    String EXTRA_UPDATE_IDENTIFY_WEIGHT = "com.dravanex.scale.constant.EXTRA_UPDATE_IDENTIFY_WEIGHT";

    String BROADCAST_SET_USER_SCALE_CONFIG_RESULT = "com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT"; //下发用户返回的结果
    /**
     * Payload key that goes with the user scale config result broadcast.
     */
    String EXTRA_SET_USER_SCALE_CONFIG_RESULT = "com.dravanex.scale.constant.EXTRA_SET_USER_SCALE_CONFIG_RESULT";

    String BROADCAST_SET_VA_SCALE_CONFIG_RESULT = "com.dravanex.scale.constant.BROADCAST_SET_VA_SCALE_CONFIG_RESULT"; //设置VA秤配置返回结果
    /**
     * Payload key that goes with the VA scale config result broadcast.
     */
    String EXTRA_SET_VA_SCALE_CONFIG_RESULT = "com.dravanex.scale.constant.EXTRA_SET_VA_SCALE_CONFIG_RESULT";

    String BROADCAST_GET_VA_SCALE_INFO = "com.dravanex.scale.constant.BROADCAST_GET_VA_SCALE_INFO"; //获取VA秤信息返回结果

    String BROADCAST_GET_IS_SUPPORT_UPDATE_USERINFO_WITHOUT_VISIT = "com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_UPDATE_USERINFO_WITHOUT_VISIT"; // VA秤是否支持不来访直接更新用户信息返回结果
    /**
     * Lowercase and unqualified, unlike the broadcast it goes with.
     */
    String EXTRA_IS_SUPPORT_UPDATE_USERINFO_WITHOUT_VISIT = "extra_is_support_update_userinfo_without_visit";

    String BROADCAST_GET_DEVICE_SUPPORT_FUNCTION = "com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION"; //获取VA秤是否支持测脂等功能返回结果
    /**
     * Both feature flags for the device-function broadcast are lowercase unqualified strings.
     */
    String EXTRA_IS_SUPPORT_CONTROL_FAT_MEASUREMENT = "extra_is_support_control_fat_measurement";
    String EXTRA_IS_SUPPORT_IDENTIFY_WEIGHT = "extra_is_support_identify_weight";

    /**
     * state of measuring
     */
    int STATE_START_MEASURE = 5;

    /**
     * The measuring states take consecutive values from 5 to 9.
     */
    int STATE_REAL_TIME = 6;

    int STATE_BODYFAT = 7;

    int STATE_HEART_RATE = 8;

    /**
     * Last and highest of the measuring state codes.
     */
    int STATE_MEASURE_COMPLETED = 9;


    /**
     * Uses -1 as the value for no battery reading.
     */
    int NONE_BATTERY_VALUE = -1;


    String SCENE_REGISTER_SCALE_USER = "scene_register_scale_user"; //注册VA秤用户，参数用户userInfo
    String SCENE_OVERWRITE_WHEN_CONNECT = "scene_overwrite_when_connect"; //此场景下，覆盖八电极资源仅在SCAN_CONNECT流程中进行，SCAN_CMD流程下不进行覆盖

}
