/*
 * Defines the fixed set of result statuses the SDK reports, each pairing a human-readable English
 * message with a numeric code. Code 0 means success. The other codes fall in blocks: 1001–1006 for
 * initialization and app identity checks, 1100s for Bluetooth state and permissions, 1200s for
 * argument and listener validation, and 1300s for the protocol coder. Codes inside a block are not
 * contiguous, so a new status can take any unused number in its block but must not reuse an
 * existing one.
 */
package com.yolanda.health.qnblesdk.constant;

public enum CheckStatus {

    /** 正常*/
    OK("success", 0),
    /** appid 错误*/
    ERROR_INVALIDATE_APP_ID("app id is invalidate", 1001),
    /** 没有执行初始化*/
    ERROR_NOT_INIT_SDK("please call the method \"initSdk\" first", 1002),
    /** Android Uri指定错误*/
    ERROR_FIRST_DATA_FILE_URI("the first data file uri is error, please provide the correct one", 1003),
    /** Android Package Name 错误*/
    ERROR_PACKAGE_NAME("the Android Package Name is Error ,Please Check it Or Contact the SDK Provider", 1004),

    /** iOS Bundle Id错误*/
    ERROR_BUNDLE_ID("the IOS APP Bundle Id is Error ,Please Check it Or Contact the SDK Provider", 1005),

    /** init数据错误*/
    ERROR_INIT_FILE("The config file content is wrong ,Please provide the correct one", 1006),

    //1100+ 蓝牙和权限错误
    /** 蓝牙未开启*/
    ERROR_BLUETOOTH_CLOSED("the bluetooth is closed,please enable it first", 1101),
    /** 位置权限错误*/
    ERROR_LOCATION_PERMISSION("your app need the android authorize the location permission", 1102),
    /** 蓝牙错误*/
    ERROR_BLE_ERROR("bluetooth internal error occurred", 1103),
    /** 正在连接*/
    ERROR_CONNECT_WHEN_CONNECTING("bluetooth is doing connect, you should not call connect right now", 1104),

    /** 已经连接了另外的设备*/
    ERROR_CONNECT_WHEN_HAS_CONNECTED("bluetooth is connected another scale, please disconnect it first",
            1105),
    /** 蓝牙不受当前终端支持*/
    ERROR_BLUETOOTH_UNSUPPORTED("the phone/pad is not support BLE, try another phone/pad", 1108),
    /** 未发现设备*/
    ERROR_BLE_NONE_SCAN("No bluetooth device has been scanned", 1112),
    /** 连接超时*/
    ERROR_BLE_CONNECT_OVERTIME("Connect device timeout", 1113),

    //1200+ 参数错误
    /** 参数错误*/
    ERROR_ILLEGAL_ARGUMENT("illegal argument,please check the api document", 1201),
    /** 缺少搜索监听*/
    ERROR_MISS_DISCOVERY_LISTENER("miss the discovery listener, please set the listener first", 1202),
    /** 缺少数据接收监听*/
    ERROR_MISS_DATA_LISTENER("miss the data listener, please set the listener first", 1203),

    /** 用户ID为空*/
    ERROR_USER_ID_EMPTY("the user id argument is null or empty", 1204),
    /** 性别参数错误*/
    ERROR_USER_GENDER("the gender argument is wrong, please pass the \"male\" or \"female\"", 1205),
    /** 身高参数错误*/
    ERROR_USER_HEIGHT("the height argument is wrong, please pass the value within 40 and 240 cm", 1206),
    /** 生日参数错误*/
    ERROR_USER_BIRTHDAY("the birthday argument is wrong, please pass the date before today", 1207),

    /** 启动失败*/
    ERROR_START_SERVICE_BACKGROUND("Not allowed to start service in background", 1208),
    /** 运动员参数错误*/
    ERROR_USER_ATHLETE_TYPE("the athleteType argument is wrong, only allow  0 or 1", 1209),
    /** 身材、目标参数错误*/
    ERROR_USER_SHAPE_GOAL_TYPE("the shape or goal argument is wrong", 1210),
    /** 设备类型错误*/
    ERROR_DEVICE_TYPE("the device type is wrong", 1211),
    /** WiFi参数错误*/
    ERROR_WIFI_PARAMS("the WiFi params is wrong", 1212),
    /** 设备注册错误*/
    ERROR_REGISTER_DEVICE("register device is fail", 1213),

    /** 测量未完成*/
    ERROR_NOCOMPLETE_MEASURE("you can get data when measurement complete", 1214),

    /** 不支持修改单位*/
    ERROR_NOSUPPORT_MODIFY("not supported modifying units", 1215),

    /** WSP用户下标错误*/
    ERROR_WSP_USER_INDEX("the user's index is wrong", 1216),

    /** WSP用户密钥错误*/
    ERROR_WSP_USER_SECRET("the user's secret index", 1217),


    //1300+ 协议错误
    /** 编码器错误*/
    ERROR_CODER("coder is error", 1301),

    /** 编码器无效*/
    ERROR_CODER_INVALID("coder invalid", 1302)
    ;


    /**
     * Message text is set once by the constructor and has no setter, so each constant's text is
     * fixed for the life of the process.
     */
    private String msg;
    /**
     * Numeric code, unique across the constants. For example, ERROR_BLE_NONE_SCAN carries 1112,
     * while 1109–1111 are unused.
     */
    private int code;

    /**
     * Enum constructors are implicitly private, so only the constants listed above can ever exist.
     */
    CheckStatus(String msg, int code) {
        this.msg = msg;
        this.code = code;
    }

    /**
     * Returns the English message exactly as written in the constant, including its capitalisation
     * and spacing.
     */
    public String getMsg() {
        return msg;
    }

    /**
     * Returns the numeric code. Because ordinal() does not match the code, mapping a code back to
     * a constant means iterating values() and comparing getCode().
     */
    public int getCode() {
        return code;
    }
}
