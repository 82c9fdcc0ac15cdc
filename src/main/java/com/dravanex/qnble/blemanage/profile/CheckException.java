/*
 * Broadcasts diagnostic error codes for phone setup, scanning, connection, measurement and Wi-Fi
 * problems. Codes are grouped by decade: 120x phone, 121x scan, 122x connect, 123x measure, 124x
 * Wi-Fi. sendCheckException logs the code and sends it through LocalBroadcastManager under
 * ACTION_BLE_CHECK_EXCEPTION, so receivers register for that action and read EXTRA_BLE_CHECK_CODE.
 */
package com.dravanex.qnble.blemanage.profile;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;

/**
 * 发送蓝牙检测异常的广播
 */

public class CheckException {

    /**
     * Unlike the profile broadcasts, this action and its extra are bare names without a package
     * prefix.
     */
    public final static String ACTION_BLE_CHECK_EXCEPTION = "ACTION_BLE_CHECK_EXCEPTION";
    public static final String EXTRA_BLE_CHECK_CODE = "EXTRA_BLE_CHECK_CODE";

    //-----手机自身异常-----------------------
    public static final int BLE_EXCEPTION_STATUS_CLOSE = 1200;//蓝牙未打开
    public static final int BLE_EXCEPTION_PERMISSION_LOCATION_NOT_OPEN = 1201;//系统定位未打开
    public static final int BLE_EXCEPTION_PERMISSION_LOCATION_NOT_AUTHOR = 1202;//定位权限未授权
    public static final int BLE_EXCEPTION_PERMISSION_PHONE_NOT_SUPPORT = 1203;//手机不支持Ble

    //------搜索异常-------------------------
    public static final int BLE_EXCEPTION_SCAN_NO_DEVICE = 1210;//未搜到任何设备
    /**
     * Scan codes distinguish no device at all from devices whose advertisement lacks, or carries
     * unsupported, manufacturer data.
     */
    public static final int BLE_EXCEPTION_SCAN_BROADCAST_NO_COMPANY_DEVICE = 1211;//广播数据中无配置的厂商信息
    public static final int BLE_EXCEPTION_SCAN_BROADCAST_DATA = 1212;//广播的数据异常 和上位端约定的厂商为不支持的信息
    public static final int BLE_EXCEPTION_SCAN_BROADCAST_DATA_UNBIND = 1213;//广播数据 unbind

    //-------连接异常------------------------
    public static final int BLE_EXCEPTION_CONNECT_TIMEOUT =1220;//超时
    /**
     * The connect codes correspond to the numbered notifications noted beside them.
     */
    public static final int BLE_EXCEPTION_CONNECT_ERROR =1221;//通知1 99中包含
    public static final int BLE_EXCEPTION_CONNECT_SERVICE_ERROR =1222;//通知 2  91中包含
    public static final int BLE_EXCEPTION_CONNECT_CHARACTERISTICS_ERROR =1223;//通知3 92中包含

    //-----测量异常信息---------------------------

    public static final int BLE_EXCEPTION_MEASURE_NO_DATA_RECIEVE = 1230;//未收到任何数据
    public static final int BLE_EXCEPTION_MEASURE_HARDWARE_DATA_EXCEPTION = 1231;//硬件原因导致数据异常
    public static final int BLE_EXCEPTION_MEASURE_NOT_MEASURED_IMPEDANCE = 1232;//未检测到阻抗
    public static final int BLE_EXCEPTION_MEASURE_MEASURED_NOT_IMPEDANCE = 1233;//未检测到阻抗


    //----- wifi错误------------
    public static final int WIFI_EXCEPTION_PROTOCOL_FAIL = 1243; //指令通讯失败
    public static final int WIFI_EXCEPTION_SCALE_REPLAY_FAIL = 1240; //设备连接失败
    public static final int WIFI_EXCEPTION_START_FAIL = 1242; //开始配置失败


    /**
     * Stateless static helper: each call logs and sends one broadcast, and duplicate codes are
     * sent again without any filtering.
     */
    public static void sendCheckException(Context context, int code) {
        QNLogUtils.logAndWrite("CheckException", "CheckException code:"+code);
        Intent exceptionBraodcast = new Intent(ACTION_BLE_CHECK_EXCEPTION);
        exceptionBraodcast.putExtra(EXTRA_BLE_CHECK_CODE, code);
        LocalBroadcastManager.getInstance(context).sendBroadcast(exceptionBraodcast);
    }
}
