/*
 * Lists the SDK's status results, each pairing an English message with an integer code that
 * callers read through getMsg and getCode. Codes fall in ranges by concern: 0 for success, 0x3e9
 * (1001) upward for SDK setup and config checks, 0x44d (1101) upward for bluetooth, 0x4b1 (1201)
 * upward for argument, user and device-binding checks, and 0x515 (1301) upward for coder errors.
 */
package com.yolanda.health.qnblesdk.constant;

public enum CheckStatus {


    /**
     * 基础的状态码
     */
    OK("success", 0x00),

    /**
     * Setup-check codes run 0x3e9 to 0x3ee, that is 1001 to 1006 in decimal, one per constant in
     * declaration order.
     */
    ERROR_INVALIDATE_APP_ID("app id is invalidate", 0x3e9),

    ERROR_NOT_INIT_SDK("please call the method \"initSdk\" first", 0x3ea),

    ERROR_FIRST_DATA_FILE_URI("the first data file uri is error, please provide the correct one", 0x3eb),


    ERROR_PACKAGE_NAME("the Android Package Name is Error ,Please Check it Or Contact the SDK Provider", 0x3ec),

    /**
     * IOS 的包名错误
     */
    ERROR_BUNDLE_ID("the IOS APP Bundle Id is Error ,Please Check it Or Contact the SDK Provider", 0x3ed),


    ERROR_INIT_FILE("The config file content is wrong ,Please provide the correct one", 0x3ee),

    /**
     * 蓝牙相关检查状态
     */
    ERROR_BLUETOOTH_CLOSED("the bluetooth is closed,please enable it first", 0x44d),

    /**
     * Bluetooth codes start at 0x44d (1101) and are not contiguous: 0x452 and 0x453 are never
     * used.
     */
    ERROR_LOCATION_PERMISSION("your app need the android authorize the location permission", 0x44e),

    ERROR_BLE_ERROR("bluetooth internal error occurred", 0x44f),

    ERROR_CONNECT_WHEN_CONNECTING("bluetooth is doing connect, you should not call connect right now", 0x450),

    ERROR_CONNECT_WHEN_HAS_CONNECTED("bluetooth is connected another scale, please disconnect it first", 0x451),

    /**
     * The sequence jumps here and again at 0x458, so a constant's ordinal does not follow from its
     * code; look a status up by comparing getCode values.
     */
    ERROR_BLUETOOTH_UNSUPPORTED("the phone/pad is not support BLE, try another phone/pad", 0x454),


    ERROR_BLE_NONE_SCAN("No bluetooth device has been scanned", 0x458),

    ERROR_BLE_CONNECT_OVERTIME("Connect device timeout", 0x459),

    /**
     * 参数相关检查
     */
    ERROR_ILLEGAL_ARGUMENT("illegal argument,please check the api document", 0x4b1),

    /**
     * Argument, user and binding codes form one unbroken run from 0x4b1 to 0x4bf, even though the
     * source groups them under separate headings.
     */
    ERROR_MISS_DISCOVERY_LISTENER("miss the discovery listener, please set the listener first", 0x4b2),

    ERROR_MISS_DATA_LISTENER("miss the data listener, please set the listener first", 0x4b3),

    /**
     * 用户相关
     */
    ERROR_USER_ID_EMPTY("the user id argument is null or empty", 0x4b4),

    ERROR_USER_GENDER("the gender argument is wrong, please pass the \"male\" or \"female\"", 0x4b5),

    ERROR_USER_HEIGHT("the height argument is wrong, please pass the value within 40 and 240 cm", 0x4b6),

    ERROR_USER_BIRTHDAY("the birthday argument is wrong, please pass the date before today", 0x4b7),

    /**
     * This background-service status shares the user-argument code run even though it is not a
     * user argument.
     */
    ERROR_START_SERVICE_BACKGROUND("Not allowed to start service in background", 0x4b8),

    ERROR_USER_ATHLETE_TYPE("the athleteType argument is wrong, only allow  0 or 1", 0x4b9),

    ERROR_USER_SHAPE_GOAL_TYPE("the shape or goal argument is wrong", 0x4ba),

    /**
     * 绑定设备相关
     */
    ERROR_DEVICE_TYPE("the device type is wrong", 0x4bb),

    ERROR_WIFI_PARAMS("the WiFi params is wrong", 0x4bc),

    ERROR_REGISTER_DEVICE("register device is fail", 0x4bd),

    ERROR_NOCOMPLETE_MEASURE("you can get data when measurement complete", 0x4be),

    ERROR_NOSUPPORT_MODIFY("not supported modifying units", 0x4bf),


    /**
     * coder相关
     */
    ERROR_CODER("coder is error", 0x515),

    ERROR_CODER_INVALID("coder invalid", 0x516);


    /**
     * Both fields are set only by the constructor and have no setters, so each constant's message
     * and code stay fixed at runtime.
     */
    private String msg;
    private int code;

    CheckStatus(String msg, int code) {
        this.msg = msg;
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public int getCode() {
        return code;
    }
}
