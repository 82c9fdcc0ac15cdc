/*
 * Defines integer check-exception codes and a helper that logs a code and broadcasts it locally.
 * Judging by their names, the codes fall into blocks of ten: 1200s for Bluetooth state and
 * permissions, 1210s for scanning, 1220s for connecting, 1230s for measuring and 1240s for WiFi.
 */
package com.dravanex.qnble.blemanage.profile;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;

public class CheckException {

    // 广播名称
    public static final String ACTION_BLE_CHECK_EXCEPTION = "ACTION_BLE_CHECK_EXCEPTION";
    /**
     * Receivers read the code from this int extra of ACTION_BLE_CHECK_EXCEPTION.
     */
    public static final String EXTRA_BLE_CHECK_CODE = "EXTRA_BLE_CHECK_CODE";

    public static final int BLE_EXCEPTION_STATUS_CLOSE = 1200;
    public static final int BLE_EXCEPTION_PERMISSION_LOCATION_NOT_OPEN = 1201;
    public static final int BLE_EXCEPTION_PERMISSION_LOCATION_NOT_AUTHOR = 1202;
    public static final int BLE_EXCEPTION_PERMISSION_PHONE_NOT_SUPPORT = 1203;
    public static final int BLE_EXCEPTION_SCAN_NO_DEVICE = 1210;
    public static final int BLE_EXCEPTION_SCAN_BROADCAST_NO_COMPANY_DEVICE = 1211;
    public static final int BLE_EXCEPTION_SCAN_BROADCAST_DATA = 1212;
    public static final int BLE_EXCEPTION_SCAN_BROADCAST_DATA_UNBIND = 1213;
    public static final int BLE_EXCEPTION_CONNECT_TIMEOUT = 1220;
    public static final int BLE_EXCEPTION_CONNECT_ERROR = 1221;
    public static final int BLE_EXCEPTION_CONNECT_SERVICE_ERROR = 1222;
    public static final int BLE_EXCEPTION_CONNECT_CHARACTERISTICS_ERROR = 1223;
    public static final int BLE_EXCEPTION_MEASURE_NO_DATA_RECIEVE = 1230;
    public static final int BLE_EXCEPTION_MEASURE_HARDWARE_DATA_EXCEPTION = 1231;
    public static final int BLE_EXCEPTION_MEASURE_NOT_MEASURED_IMPEDANCE = 1232;
    public static final int BLE_EXCEPTION_MEASURE_MEASURED_NOT_IMPEDANCE = 1233;
    public static final int WIFI_EXCEPTION_SCALE_REPLAY_FAIL = 1240;
    public static final int WIFI_EXCEPTION_START_FAIL = 1242;
    public static final int WIFI_EXCEPTION_PROTOCOL_FAIL = 1243;

    /**
     * Any int is accepted without a range check. The code is logged and written before the
     * broadcast is sent. The intent only reaches receivers registered with LocalBroadcastManager
     * in the same process, because LocalBroadcastManager delivers only within its own process.
     */
    public static void sendCheckException(Context context, int exceptionCode) {
        QNLogUtils.logAndWrite("CheckException", "CheckException code:" + exceptionCode);
        Intent intent = new Intent(ACTION_BLE_CHECK_EXCEPTION);
        intent.putExtra(EXTRA_BLE_CHECK_CODE, exceptionCode);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
