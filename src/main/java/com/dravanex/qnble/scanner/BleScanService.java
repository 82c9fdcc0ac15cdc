/*
 * Starts and stops device scans that are each identified by a scan id. Each start or stop first
 * sends a broadcast through LocalBroadcastManager, which reaches only receivers inside the app,
 * and then registers or unregisters that id with the shared ScanManager. The three startScan
 * overloads differ in whether they install a scan listener and whether they pass the GPS
 * permission flag. stop tears down the whole ScanManager instead of a single id.
 */
package com.dravanex.qnble.scanner;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;

public class BleScanService {

    public static final String TAG = "BleScanService";
    //扫描到设备的广播
    public static final String ACTION_DEVICE_APPEAR = "action_device_appear";
    public static final String EXTRA_DEVICE_APPEAR = "extra_device_appear";
    //开启扫描的广播
    public static final String ACTION_START_SCAN = "action_start_scan";
    public static final String EXTRA_SCAN_ID = "extra_scan_id";
    //停止扫描的广播
    public static final String ACTION_STOP_SCAN = "action_stop_scan";
    //开启扫描失败
    public static final String ACTION_SCAN_FAIL = "action_scan_fail";
    public static final String EXTRA_SCAN_FAIL_TYPE = "extra_scan_fail_type";
    public static final String EXTRA_NOT_CHECK_GPS_PERMISSION = "extra_not_check_gps_permission";



    private static ScanManager.ScanListener deviceScanListener;


    private static final int JOB_ID = 10000;


    public static void startScan(Context context, String scanId) {
        Intent intent = new Intent(ACTION_START_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        QNLogUtils.logAndWrite(TAG, "onHandleWork广播启动扫描：" + scanId);
        // This extra is never put on this intent, so notCheckGpsPermission is always false here.
        boolean notCheckGpsPermission = intent.getBooleanExtra(EXTRA_NOT_CHECK_GPS_PERMISSION, false);
        // The listener is set before register so it is in place when the id is registered; when it
        // is null, setScanListener is not called and ScanManager keeps its current listener.
        if (deviceScanListener != null) {
            ScanManager.getInstance(context).setScanListener(deviceScanListener);
        }
        ScanManager.getInstance(context).register(scanId, notCheckGpsPermission);
    }

    public static void startScan(Context context, String scanId, ScanManager.ScanListener scanListener) {
        Intent intent = new Intent(ACTION_START_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        QNLogUtils.logAndWrite(TAG, "onHandleWork广播启动扫描：" + scanId);
        boolean notCheckGpsPermission = intent.getBooleanExtra(EXTRA_NOT_CHECK_GPS_PERMISSION, false);
        // A null scanListener skips the call and leaves ScanManager's current listener unchanged.
        if (scanListener != null) {
            ScanManager.getInstance(context).setScanListener(scanListener);
        }
        ScanManager.getInstance(context).register(scanId, notCheckGpsPermission);
    }

    public static void startScan(Context context, String scanId, boolean notCheckGpsPermission) {
        Intent intent = new Intent(ACTION_START_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        // Here the flag goes both into the broadcast and to register, and the scan listener is
        // left untouched.
        intent.putExtra(EXTRA_NOT_CHECK_GPS_PERMISSION, notCheckGpsPermission);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        QNLogUtils.logAndWrite(TAG, "广播开始扫描：" + scanId);
        ScanManager.getInstance(context).register(scanId, notCheckGpsPermission);
    }

    /**
     * The broadcast is sent before the id is unregistered, the same order the startScan methods
     * use.
     */
    public static void stopScan(Context context, String scanId) {
        Intent intent = new Intent(ACTION_STOP_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        QNLogUtils.logAndWrite(TAG, "广播停止扫描：" + scanId);
        ScanManager.getInstance(context).unregister(scanId);
    }

    /**
     * Unlike stopScan, this sends no broadcast, takes no id and destroys the whole ScanManager
     * instance.
     */
    public static void stop(Context context) {
        ScanManager.getInstance(context).destroy();
    }
}
