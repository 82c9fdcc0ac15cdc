/*
 * Shared constants for scale decoding: delays for the measurement screens, a weight cap, a default
 * precision, string keys for extras and broadcast actions, measurement state codes and a battery
 * sentinel. Most BROADCAST_ actions are declared next to the EXTRA_ keys that carry their values,
 * so a sender and a receiver must use the same pair. BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA and
 * BROADCAST_WRITE_SCALE_MODEL_SUCCESS have no key of their own. As interface fields every value is
 * implicitly public, static and final. Each is a compile-time constant that is copied into the
 * classes reading it, so changing a value means recompiling those classes too.
 */
package com.dravanex.scale.constant;

public interface DecoderConst {

    public final static long BASE_TIME_2000_YEAR_MILLS = 946656000L;//2000年

    /**
     * 准备出现心跳测量页面时间
     */
    public final static long DELAY_PREPARE_MEASURE_FAT = 1500L;

    /**
     * 出现测脂时间
     */
    public final static long MEASURE_FAT_CAST_TIME = 4500L;

    /**
     * 设置最大的阈值
     */
    public final static double MAX_WEIGHT = 250D;

    /**
     * 重量精确度缺省
     */
    public final static double DEFAULT_DIVISION = 10D;

    /**
     * 用于解析的秤基本信息
     */
    public final static String EXTRA_SCALE = "com.dravanex.scale.constant.EXTRA_SCALE";

    /**
     * 用于解析的用户基本信息
     */
    public final static String EXTRA_USER = "com.dravanex.scale.constant.EXTRA_USER";

    /**
     * 关闭定位权限的验证
     */
    public final static String EXTRA_NOT_CHECK_GPS_PERMISSION = "com.dravanex.scale.constant.EXTRA_NOT_CHECK_GPS_PERMISSION";

    /**
     * 通知实时重量
     */
    public final static String BROADCAST_GET_REAL_TIME_WEIGHT = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT";
    /**
     * Keys sent with BROADCAST_GET_REAL_TIME_WEIGHT; the food-scale broadcast further down reuses
     * EXTRA_WEIGHT for its reading.
     */
    public final static String EXTRA_WEIGHT = "com.dravanex.scale.constant.EXTRA_WEIGHT";
    public final static String EXTRA_WEIGHT_LEFT = "com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT";

    /**
     * 通知测量数据
     */
    public final static String BROADCAST_GET_REAL_TIME_DATA = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA";
    public final static String EXTRA_MEASURED_DATA = "com.dravanex.scale.constant.EXTRA_MEASURED_DATA";//此字段用于体脂相关数据

    /**
     * 通知存储的数据
     */
    public final static String BROADCAST_GET_STORE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA";
    public final static String EXTRA_STORE_DATAS = "com.dravanex.scale.constant.EXTRA_STORE_DATAS";

    /**
     * 通知获取秤的电量数据
     */
    public final static String BROADCAST_GET_BATTERY_DATA = "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA";
    public final static String EXTRA_BATTERY_DATA = "com.dravanex.scale.constant.EXTRA_BATTERY_DATA";


    /**
     * 通知秤是否支持心率
     */
    public final static String BROADCAST_GET_IS_SUPPORT_HEART_DATA = "com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA";
    /**
     * The string value drops the EXTRA_ part of the constant's name, and its action's value drops
     * HEART, so match on these constants rather than on strings built from their names;
     * EXTRA_STABLE_WEIGHT and BROADCAST_GET_WIFI_CONNECT_STATUS differ from their names in the
     * same way.
     */
    public final static String EXTRA_IS_SUPPORT_HEART_DATA = "com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA";

    /**
     * 通知实时称食物数据
     */
    public final static String BROADCAST_GET_FOOD_SCALE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA";
    // 此字段与重量有关 EXTRA_WEIGHT
    public final static String EXTRA_IS_WEIGHT_PEEL = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL";//此字段用于体重是否去皮
    /**
     * EXTRA_IS_WEIGHT_PEEL, this key and EXTRA_IS_WEIGHT_OVERLOAD qualify the value under
     * EXTRA_WEIGHT in BROADCAST_GET_FOOD_SCALE_DATA, so a receiver reads all four from the same
     * broadcast.
     */
    public final static String EXTRA_IS_WEIGHT_NEGATIVE = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE";//此字段用于体重是否为负
    public final static String EXTRA_IS_WEIGHT_OVERLOAD = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD";//此字段用于体重是否过载


    /**
     * 通知获取wifi扫描结果
     */
    public final static String EXTRA_SCAN_RESULT_DATA = "com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA";


    /**
     * 通知获取wifi版本返回
     */
    public final static String EXTRA_SCALE_VERSION = "com.dravanex.scale.constant.EXTRA_SCALE_VERSION";

    /**
     * 写入秤的model信息的广播
     */
    public final static String BROADCAST_WRITE_SCALE_MODEL = "com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL";
    /**
     * Keys for BROADCAST_WRITE_SCALE_MODEL: the scale's MAC and its internal model value.
     */
    public final static String EXTRA_WRITE_SCALE_MODEL_MAC = "com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_MAC";
    public final static String EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL = "com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL";
    /**
     * A separate action that reports the model write succeeded; no extra key is declared for it.
     */
    public final static String BROADCAST_WRITE_SCALE_MODEL_SUCCESS = "com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL_SUCCESS";


    /**
     * 通知user注册操作
     */
    public final static String BROADCAST_GET_USER_REGISTER_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA";
    /**
     * Each user operation here and below (register, delete, custom delete, visit) pairs one action
     * with one extra key of matching name.
     */
    public final static String EXTRA_USER_REGISTER_DATA = "com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA";

    /**
     * 通知user删除操作
     */
    public final static String BROADCAST_GET_USER_DELETE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA";
    public final static String EXTRA_USER_DELETE_DATA = "com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA";

    /**
     * 通知user(自定义)删除操作
     */
    public final static String BROADCAST_GET_USER_DEFINED_DELETE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA";
    public final static String EXTRA_USER_DEFINED_DELETE_DATA = "com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA";

    /**
     * 通知user访问操作
     */
    public final static String BROADCAST_GET_USER_VISIT_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA";
    public final static String EXTRA_USER_VISIT_DATA = "com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA";


    /**
     * 通知wifi秤的连接状态
     */
    public final static String BROADCAST_GET_WIFI_CONNECT_STATUS = "com.dravanex.scale.constant.WIFI_CONNECT_STATUS";
    public final static String EXTRA_WIFI_CONNECT_STATUS = "com.dravanex.scale.constant.EXTRA_WIFI_CONNECT_STATUS";


    /**
     * 通知初始化并同步完毕,接下来可以读秤数据
     */
    public final static String BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA = "com.dravanex.scale.constant.BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA";

    /**
     * 通知同步用户基本信息完成
     */
    public final static String BROADCAST_ON_SYNC_USER_INFO_COMPLETE = "com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE";
    /**
     * Key carried by BROADCAST_ON_SYNC_USER_INFO_COMPLETE, holding the id of the user whose sync
     * finished.
     */
    public final static String EXTRA_ON_SYNC_USER_ID = "com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_ID";


    /**
     * 通知测量过程中的稳定重量
     */
    public final static String BROADCAST_GET_STABLE_WEIGHT = "com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT";
    public final static String EXTRA_STABLE_WEIGHT = "com.dravanex.scale.constant.STABLE_WEIGHT";

    /*******************************************************************
     * 测量的状态值
     */
    public final static int STATE_START_MEASURE = 0x05;//测量开始
    /**
     * Together with STATE_START_MEASURE these codes run from 0x05 to 0x09 with no gaps, in the
     * listed order from start through real-time weight, body fat and heart rate to completion.
     */
    public final static int STATE_REAL_TIME = 0x06;//实时重量
    public final static int STATE_BODYFAT = 0x07;//测量体脂数据
    public final static int STATE_HEART_RATE = 0x08;//测量心率
    public final static int STATE_MEASURE_COMPLETED = 0x09;//测量结束

    /*************************************************************
     * 电量数据无效时候使用
     */
    public final static int NONE_BATTERY_VALUE = -1;//电量-1无效


}
