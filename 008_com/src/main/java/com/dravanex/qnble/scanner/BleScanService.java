/*
 * Turns start and stop requests for Bluetooth scans into work items for a JobIntentService and
 * passes them to the ScanManager singleton on the service's worker thread. The static helpers put
 * an action, a scan id and any optional flag into an Intent and enqueue it under one job id.
 * onHandleWork rebroadcasts that Intent through LocalBroadcastManager and then calls ScanManager.
 * A listener passed to the listener overload is kept in a static field and given to ScanManager at
 * each later start while it is non-null.
 */
package com.dravanex.qnble.scanner;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;

public class BleScanService extends JobIntentService {

    public static final String TAG = "BleScanService";
    /**
     * 扫描到新设备的广播
     */
    public static final String ACTION_DEVICE_APPEAR = "action_device_appear";
    public static final String EXTRA_DEVICE_APPEAR = "extra_device_appear";

    /**
     * 开启蓝牙扫描的广播
     */
    public static final String ACTION_START_SCAN = "action_start_scan";
    public static final String EXTRA_SCAN_ID = "extra_scan_id";

    /**
     * 停止扫描的广播
     */
    public static final String ACTION_STOP_SCAN = "action_stop_scan";

    public static final String ACTION_SCAN_FAIL = "action_scan_fail";
    public static final String EXTRA_SCAN_FAIL_TYPE = "extra_scan_fail_type";

    public static final String EXTRA_NOT_CHECK_GPS_PERMISSION = "extra_not_check_gps_permission";

    /**
     * JobIntentService needs the same job id on every enqueue for this class, so all requests
     * share one queue and are handled one at a time, in order.
     */
    private static final int JOB_ID = 10000;
    /**
     * Set only by the listener overload; later starts that pass no listener reuse the last one
     * stored.
     */
    private static ScanManager.DeviceScanListener deviceScanListener;

    public BleScanService() {
    }

    /**
     * Sends no GPS flag, so onHandleWork reads the missing extra as false.
     */
    public static void startScan(Context context, String scanId) {
        QNLogUtils.logAndWrite(TAG, "startScan:" + scanId);
        Intent intent = new Intent(ACTION_START_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        enqueueWork(context, BleScanService.class, JOB_ID, intent);
    }

    /**
     * 发送开始扫描的广播，保存监听器并加入扫描任务
     *
     * @param context
     * @param scanId
     * @param deviceScanListener
     */
    public static void startScan(Context context, String scanId, ScanManager.DeviceScanListener deviceScanListener) {

        Intent intent = new Intent(ACTION_START_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, scanId);

        // Receivers of ACTION_START_SCAN get this Intent right away and again when onHandleWork
        // handles it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // Stored before enqueueing, so the listener is in place when the worker thread reads it.
        BleScanService.deviceScanListener = deviceScanListener;

        enqueueWork(context, BleScanService.class, JOB_ID, intent);
    }

    public static void startScan(Context context, String scanId, boolean notCheckGpsPermission) {
        Intent intent = new Intent(ACTION_START_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        intent.putExtra(EXTRA_NOT_CHECK_GPS_PERMISSION, notCheckGpsPermission);
        enqueueWork(context, BleScanService.class, JOB_ID, intent);
    }

    /**
     * A stop removes only this id; ScanManager stops the scanner only when no other id is still
     * held.
     */
    public static void stopScan(Context context, String scanId) {
        Intent intent = new Intent(ACTION_STOP_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        enqueueWork(context, BleScanService.class, JOB_ID, intent);
    }

    /**
     * 释放资源
     */
    public static void stop(Context context) {
        ScanManager.getInstance(context).release();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(TAG, "onHandleWork:" + intent.getAction());
        // An Intent with no action is dropped, because a switch on a null string would throw.
        if (null == intent.getAction()) return;

        switch (intent.getAction()) {
            case ACTION_START_SCAN:
                LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
                String scanId = intent.getStringExtra(EXTRA_SCAN_ID);
                QNLogUtils.logAndWrite(TAG, "onHandleWork广播启动扫描：" + scanId);
                boolean notCheckGpsPermission = intent.getBooleanExtra(EXTRA_NOT_CHECK_GPS_PERMISSION, false); // 默认检查定位权限
                // ScanManager.resetScan clears its listener after each stop or failure, so the
                // listener is set again on every start.
                if (null != deviceScanListener) {
                    ScanManager.getInstance(this.getApplicationContext()).setDeviceScanListener(deviceScanListener);
                }
                ScanManager.getInstance(this.getApplicationContext()).startScan(scanId, notCheckGpsPermission);
                break;
            case ACTION_STOP_SCAN:
                LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
                String stopScanId = intent.getStringExtra(EXTRA_SCAN_ID);
                QNLogUtils.logAndWrite(TAG, "广播停止扫描：" + stopScanId);
                ScanManager.getInstance(this.getApplicationContext()).stopScan(stopScanId);
                break;
            default:

        }
    }
}
