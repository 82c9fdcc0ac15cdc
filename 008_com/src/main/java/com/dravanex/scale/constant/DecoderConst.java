/*
 * Collects constants shared by the scale decoders: timing values for body-fat measurement, weight
 * limits, the action and extra-key strings used to pass results in Android Intents, and the
 * numeric measurement states. Because they are interface fields, they are implicitly public,
 * static and final. Any class can read them directly or through a static import, as the broadcast
 * decoders do with STATE_REAL_TIME and STATE_MEASURE_COMPLETED. An Intent's sender and receiver
 * must use the same constant, because actions and extras are matched by exact string.
 */
package com.dravanex.scale.constant;

/**
 * Description:解码工具的常量类
 */

public interface DecoderConst {
    /**
     * 2000年1月1日（东八区）对应的秒数
     */
    long BASE_TIME_2000_YEAR_MILLS = 946656000L;

    /**
     * 准备测量脂肪延迟时间，单位是毫秒
     */
    long DELAY_PREPARE_MEASURE_FAT = 1500;
    /**
     * 测量脂肪需要的时间
     */
    long MEASURE_FAT_CAST_TIME = 4500;

    /**
     * 秤能够测量的最大重量
     */
    double MAX_WEIGHT = 250;
    /**
     * 默认的数值单位（即除数）
     */
    double DEFAULT_DIVISION = 10;

    /**
     * Intent参数常量集
     */
    String EXTRA_SCALE = "com.dravanex.scale.constant.EXTRA_SCALE";
    /**
     * Extra keys carry the package prefix so they cannot clash with keys from other apps or
     * libraries placed in the same Intent.
     */
    String EXTRA_USER = "com.dravanex.scale.constant.EXTRA_USER";
    String EXTRA_NOT_CHECK_GPS_PERMISSION = "com.dravanex.scale.constant.EXTRA_NOT_CHECK_GPS_PERMISSION";

    /**
     * 实际实时重量
     */
    String BROADCAST_GET_REAL_TIME_WEIGHT = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT";
    /**
     * Extra keys are separate from the action string: a receiver filters on the action and then
     * reads these keys from the same Intent.
     */
    String EXTRA_WEIGHT = "com.dravanex.scale.constant.EXTRA_WEIGHT";
    String EXTRA_WEIGHT_LEFT = "com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT";

    /***
     * 测量的实时数据
     */
    String BROADCAST_GET_REAL_TIME_DATA = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA";
    String EXTRA_MEASURED_DATA = "com.dravanex.scale.constant.EXTRA_MEASURED_DATA";

    /***
     * 秤端储存的数据
     */
    String BROADCAST_GET_STORE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA";
    String EXTRA_STORE_DATAS = "com.dravanex.scale.constant.EXTRA_STORE_DATAS";

    /**
     * 秤端电池电量数据
     */
    String BROADCAST_GET_BATTERY_DATA = "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA";
    String EXTRA_BATTERY_DATA = "com.dravanex.scale.constant.EXTRA_BATTERY_DATA";
    /**
     * A value of -1 marks a missing battery reading, so readers should compare against this
     * constant before treating the value as a level.
     */
    int NONE_BATTERY_VALUE = -1;

    /**
     * 是否支持测心率
     */
    String BROADCAST_GET_IS_SUPPORT_HEART_DATA = "com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA";
    /**
     * The stored string differs from the constant name, so code must refer to the constant and
     * never rebuild the string from the name; the same holds for the wifi action and the
     * stable-weight extra below.
     */
    String EXTRA_IS_SUPPORT_HEART_DATA = "com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA";

    /**
     * 食物秤重量和单位数据返回
     */
    String BROADCAST_GET_FOOD_SCALE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA";
    /**
     * These three boolean flags travel with the food-scale broadcast and match the isPeel,
     * isNegative and isOverload arguments of onBroadcastData.
     */
    String EXTRA_IS_WEIGHT_PEEL = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL";
    String EXTRA_IS_WEIGHT_NEGATIVE = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE";
    String EXTRA_IS_WEIGHT_OVERLOAD = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD";

    /**
     * 广播获取秤类型和id号
     */
    String EXTRA_SCAN_RESULT_DATA = "com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA";

    /***
     * 体重广播数据
     */
    String EXTRA_SCALE_VERSION = "com.dravanex.scale.constant.EXTRA_SCALE_VERSION";
    String EXTRA_IS_STEADY = "com.dravanex.scale.constant.EXTRA_IS_STEADY";

    /**
     * 发送秤的模式
     */
    String BROADCAST_WRITE_SCALE_MODEL = "com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL";
    /**
     * These carry the target MAC and internal model code for the write-model request, whose
     * success is signalled by its own action string.
     */
    String EXTRA_WRITE_SCALE_MODEL_MAC = "com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_MAC";
    String EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL = "com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL";

    /**
     * 发送秤的模式成功
     */
    String BROADCAST_WRITE_SCALE_MODEL_SUCCESS = "com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL_SUCCESS";

    /**
     * 获取用户注册信息
     */
    String BROADCAST_GET_USER_REGISTER_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA";
    String EXTRA_USER_REGISTER_DATA = "com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA";

    /**
     * 获取用户删除信息
     */
    String BROADCAST_GET_USER_DELETE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA";
    String EXTRA_USER_DELETE_DATA = "com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA";

    /**
     * 获取用户自定义删除信息
     */
    String BROADCAST_GET_USER_DEFINED_DELETE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA";
    String EXTRA_USER_DEFINED_DELETE_DATA = "com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA";

    /**
     * 获取用户登录信息
     */
    String BROADCAST_GET_USER_VISIT_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA";
    String EXTRA_USER_VISIT_DATA = "com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA";

    /**
     * 获取wifi连接状态
     */
    String BROADCAST_GET_WIFI_CONNECT_STATUS = "com.dravanex.scale.constant.WIFI_CONNECT_STATUS";
    String EXTRA_WIFI_CONNECT_STATUS = "com.dravanex.scale.constant.EXTRA_WIFI_CONNECT_STATUS";

    /**
     * 指示设备准备好可开始读取体重、身体成分的数据
     */
    String BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA = "com.dravanex.scale.constant.BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA";

    /**
     * 用户id数据
     */
    String BROADCAST_ON_SYNC_USER_INFO_COMPLETE = "com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE";
    String EXTRA_ON_SYNC_USER_ID = "com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_ID";

    /**
     * 稳定体重
     */
    String BROADCAST_GET_STABLE_WEIGHT = "com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT";
    String EXTRA_STABLE_WEIGHT = "com.dravanex.scale.constant.STABLE_WEIGHT";

    /**
     * 测量状态
     */
    int STATE_START_MEASURE = 5;
    /**
     * States rise from 5 in measurement order: start, real-time weight, body fat, heart rate,
     * completed. The broadcast decoders in this package pass only 6 and 9 to changeMeasureState.
     */
    int STATE_REAL_TIME = 6;
    int STATE_BODYFAT = 7;
    int STATE_HEART_RATE = 8;
    int STATE_MEASURE_COMPLETED = 9;
}
