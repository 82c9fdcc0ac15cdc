/*
 * Defines numeric BLE failure codes in blocks of ten (1200s, 1210s, 1220s, 1230s), each block
 * covering one stage from phone setup through measurement. sendCheckException logs a code and
 * delivers it to in-app receivers as a local broadcast. Receivers register for
 * ACTION_BLE_CHECK_EXCEPTION and read the int from EXTRA_BLE_CHECK_CODE.
 */
package com.dravanex.qnble.blemanage.profile;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;

/**
 * 蓝牙异常检查
 */

public class CheckException {

    /**
     * ble exception checknotify
     */
    public static final String ACTION_BLE_CHECK_EXCEPTION = "ACTION_BLE_CHECK_EXCEPTION";

    /**
     * ble exception check code
     */
    public static final String EXTRA_BLE_CHECK_CODE = "EXTRA_BLE_CHECK_CODE";

    /** 蓝牙未开启 */
    public static final int BLE_EXCEPTION_STATUS_CLOSE = 1200;
    /** 设备位置权限未开启 */
    public static final int BLE_EXCEPTION_PERMISSION_LOCATION_NOT_OPEN = 1201;
    /** 位置权限未授权 */
    public static final int BLE_EXCEPTION_PERMISSION_LOCATION_NOT_AUTHOR = 1202;
    /** 手机不支持低功耗蓝牙 */
    public static final int BLE_EXCEPTION_PERMISSION_PHONE_NOT_SUPPORT = 1203;


    /** 未扫描到设备 */
    public static final int BLE_EXCEPTION_SCAN_NO_DEVICE = 1210;
    /** 扫描到设备，广播状态没有显示可连接 */
    public static final int BLE_EXCEPTION_SCAN_BROADCAST_NO_COMPANY_DEVICE = 1211;
    /** 扫描到设备，广播内容异常 */
    public static final int BLE_EXCEPTION_SCAN_BROADCAST_DATA = 1212;
    /** 扫描到设备，广播内容未绑定 */
    public static final int BLE_EXCEPTION_SCAN_BROADCAST_DATA_UNBIND = 1213;

    /** 连接超时 */
    public static final int BLE_EXCEPTION_CONNECT_TIMEOUT = 1220;
    /** 连接出错(LINK LOST) */
    public static final int BLE_EXCEPTION_CONNECT_ERROR = 1221;
    /** 连接后发现服务异常(未发现主要服务) */
    public static final int BLE_EXCEPTION_CONNECT_SERVICE_ERROR = 1222;
    /** 连接后发现服务异常(未发现指定的特征) */
    public static final int BLE_EXCEPTION_CONNECT_CHARACTERISTICS_ERROR = 1223;


    /** 测量期间，未接收到设备数据 */
    public static final int BLE_EXCEPTION_MEASURE_NO_DATA_RECIEVE = 1230;
    /** 测量出现异常(硬件发出错误的包数据) */
    public static final int BLE_EXCEPTION_MEASURE_HARDWARE_DATA_EXCEPTION = 1231;
    /** 测量出现异常(阻抗为0) */
    public static final int BLE_EXCEPTION_MEASURE_NOT_MEASURED_IMPEDANCE = 1232;
    /** 测量出现异常(未测量阻抗) */
    public static final int BLE_EXCEPTION_MEASURE_MEASURED_NOT_IMPEDANCE = 1233;

    /**
     * The code is not checked against the constants above, so any int is logged and broadcast as
     * given, for example 1220 for a connect failure.
     */
    public static void sendCheckException(Context context, int code) {
        // 广播异常码
        QNLogUtils.logAndWrite("CheckException", "CheckException code:" + code);
        // Unlike the BleProfileService actions, this action string has no package prefix, so
        // receivers must match this exact string.
        final Intent broadcast = new Intent(ACTION_BLE_CHECK_EXCEPTION);
        broadcast.putExtra(EXTRA_BLE_CHECK_CODE, code);
        // LocalBroadcastManager.getInstance keeps the application context, so any Context may be
        // passed. Delivery stays inside this process and happens asynchronously on the main
        // thread.
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }
}
