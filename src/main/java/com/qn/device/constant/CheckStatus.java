/*
 * Lists the status results the device SDK reports, each pairing an English message with a numeric
 * code. Codes group by area: 0 is success, 1001 to 1006 cover app id, init and config checks, and
 * 11xx cover Bluetooth and connection state. 12xx cover arguments, listeners and user data, and
 * 1301 to 1305 cover coder and hmac checks. Callers read the pair through getMsg and getCode; the
 * enum keeps no other state.
 */
package com.qn.device.constant;

/**
 * 描述：The Enum Check status.
 */
public enum CheckStatus {
    /**
     * Ok check status.
     */
    OK("success", 0),
    /**
     * 配置appId无效
     */
    ERROR_INVALIDATE_APP_ID("app id is invalidate", 1001),
    /**
     * 没有调用初始化
     */
    ERROR_NOT_INIT_SDK("please call the method \"initSdk\" first", 1002),
    /**
     * 初始数据不存在
     */
    ERROR_FIRST_DATA_FILE_URI("the first data file uri is error, please provide the correct one", 1003),
    /**
     * 包名不对
     */
    ERROR_PACKAGE_NAME("the Android Package Name is Error ,Please Check it Or Contact the SDK Provider", 1004),
    /**
     * bundleId不对
     */
    ERROR_BUNDLE_ID("the IOS APP Bundle Id is Error ,Please Check it Or Contact the SDK Provider", 1005),
    /**
     * 初始数据格式异常
     */
    ERROR_INIT_FILE("The config file content is wrong ,Please provide the correct one", 1006),
    /**
     * 蓝牙未开启
     */
    ERROR_BLUETOOTH_CLOSED("the bluetooth is closed,please enable it first", 1101),
    /**
     * The Permission location.
     */
    ERROR_LOCATION_PERMISSION("your app need the android authorize the location permission", 1102),
    /**
     * The Ble error.
     */
    ERROR_BLE_ERROR("bluetooth internal error occurred", 1103),
    /**
     * 蓝牙配对中
     */
    ERROR_CONNECT_WHEN_CONNECTING("bluetooth is doing connect, you should not call connect right now", 1104),
    /**
     * 蓝牙已连接
     */
    ERROR_CONNECT_WHEN_HAS_CONNECTED("bluetooth is connected another scale, please disconnect it first", 1105),
    /**
     * 手机不支持蓝牙
     */
    ERROR_BLUETOOTH_UNSUPPORTED("the phone/pad is not support BLE, try another phone/pad", 1108),
    /**
     * 蓝牙未搜索到对应的设备
     */
    ERROR_BLE_NONE_SCAN("No bluetooth device has been scanned", 1112),
    /**
     * 连接设备超时
     */
    ERROR_BLE_CONNECT_OVERTIME("Connect device timeout", 1113),
    /**
     * 设置参数非法
     */
    ERROR_ILLEGAL_ARGUMENT("illegal argument,please check the api document", 1201),
    /**
     * 缺少设备发现监听.
     */
    ERROR_MISS_DISCOVERY_LISTENER("miss the discovery listener, please set the listener first", 1202),
    /**
     * 缺少数据监听.
     */
    ERROR_MISS_DATA_LISTENER("miss the data listener, please set the listener first", 1203),
    /**
     * 用户id为空
     */
    ERROR_USER_ID_EMPTY("the user id argument is null or empty", 1204),
    /**
     * 性别参数错误
     */
    ERROR_USER_GENDER("the gender argument is wrong, please pass the \"male\" or \"female\"", 1205),
    /**
     * 身高参数错误
     */
    ERROR_USER_HEIGHT("the height argument is wrong, please pass the value within 40 and 240 cm", 1206),
    /**
     * 生日参数错误
     */
    ERROR_USER_BIRTHDAY("the birthday argument is wrong, please pass the date before today", 1207),
    /**
     * 在后台启动service的限制.
     */
    ERROR_START_SERVICE_BACKGROUND("Not allowed to start service in background", 1208),
    /**
     * 用户运动参数错误
     */
    ERROR_USER_ATHLETE_TYPE("the athleteType argument is wrong, only allow  0 or 1", 1209),
    /**
     * 用户形象或目标错误
     */
    ERROR_USER_SHAPE_GOAL_TYPE("the shape or goal argument is wrong", 1210),
    /**
     * 设备类型错误
     */
    ERROR_DEVICE_TYPE("the device type is wrong", 1211),
    /**
     * wifi参数错误
     */
    ERROR_WIFI_PARAMS("the WiFi params is wrong", 1212),
    /**
     * 注册设备失败
     */
    ERROR_REGISTER_DEVICE("register device is fail", 1213),
    /**
     * 未完成测量
     */
    ERROR_NOCOMPLETE_MEASURE("you can get data when measurement complete", 1214),
    /**
     * 不支持修改单位
     */
    ERROR_NOSUPPORT_MODIFY("not supported modifying units", 1215),
    /**
     * 已过时, 使用 ERROR_USER_INDEX
     */
    @Deprecated
    ERROR_WSP_USER_INDEX("the user's index is wrong", 1216),

    /**
     * 用户index错误
     */
    ERROR_USER_INDEX("the user's index is wrong", 1216),

    /**
     * 已过时, 使用 ERROR_USER_SECRET
     */
    @Deprecated
    ERROR_WSP_USER_SECRET("the user's secret index", 1217),

    /**
     * 用户秘钥错误
     */
    ERROR_USER_SECRET("the user's secret index", 1217),

    /**
     * 用户编码错误
     */
    ERROR_CODER("coder is error", 1301),
    /**
     * 无效编码
     */
    ERROR_CODER_INVALID("coder invalid", 1302),
    /**
     * 加密的测量数据(hmac)无效
     */
    INVALIDATE_HMAC("the hmac is invalid", 1303),
    /**
     * 加密阻抗与hmac中的数据不一致
     */
    DATA_VALIDATION_FAILED("data validation failed", 1304),
    /**
     * 未启用阻抗加密
     */
    SHOULD_ENABLE_RES_ENCRYPT("the resistance encryption is not enabled", 1305);
    /**
     * Not final, but nothing in this enum writes msg or code after the constructor, so each
     * constant keeps the pair from its declaration.
     */
    private String msg;
    private int code;

    /**
     * Runs once per constant when the enum class loads. It takes the message first and the code
     * second, in the order written in each declaration above.
     */
    CheckStatus(String msg, int code) {
        this.msg = msg;
        this.code = code;
    }

    /**
     * Gets msg.
     *
     * @return the msg
     */
    public String getMsg() {
        // The text is English even where the constant comments are Chinese. ERROR_USER_HEIGHT's
        // message names 40 to 240 cm, but this enum only reports that range; it does not check it.
        return msg;
    }

    /**
     * Gets code.
     *
     * @return the code
     */
    public int getCode() {
        // Codes are not unique. ERROR_WSP_USER_INDEX and ERROR_USER_INDEX both return 1216, and
        // ERROR_WSP_USER_SECRET and ERROR_USER_SECRET both return 1217. Comparing codes therefore
        // treats each deprecated constant and its replacement as equal, while comparing the
        // constants themselves does not. A lookup that scans values() in order and stops at the
        // first match would hit the deprecated one, since it is declared first. The numbering also
        // has gaps, e.g. 1105 is followed by 1108.
        return code;
    }
}
