/*
 * Static entry points turn scan start and stop requests into intents that carry a scan id, and
 * enqueue them as work under one fixed job id. onHandleWork then rebroadcasts each intent locally
 * so registered receivers see the event, and forwards it to the shared BleScanServiceManager,
 * which tracks ids and drives the radio. A listener handed to startScan is parked in a static
 * field and installed on the manager when the start work runs. stop bypasses the queue and tears
 * down the manager directly.
 */
package com.dravanex.qnble.scanner;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;

/**
 * @Desc: 蓝牙扫描服务
 */

public class BleScanService extends JobIntentService {
    public static final String TAG = "BleScanService";
    public static final String ACTION_DEVICE_APPEAR = "action_device_appear";
    public static final String EXTRA_DEVICE_APPEAR = "extra_device_appear";
    public static final String ACTION_START_SCAN = "action_start_scan";
    public static final String EXTRA_SCAN_ID = "extra_scan_id";
    public static final String ACTION_STOP_SCAN = "action_stop_scan";
    public static final String ACTION_SCAN_FAIL = "action_scan_fail";
    public static final String EXTRA_SCAN_FAIL_TYPE = "extra_scan_fail_type";
    public static final String EXTRA_NOT_CHECK_GPS_PERMISSION = "extra_not_check_gps_permission";

    /**
     * Every enqueueWork call here uses this id, so all requests join the same work queue for this
     * service.
     */
    private static final int JOB_ID = 10000;

    /**
     * Set by the listener overload of startScan and read in onHandleWork, so it bridges the caller
     * and the work thread; once set, it is installed on the manager again at every later start
     * request while it stays non-null.
     */
    private static BleScanServiceManager.OnDeviceScanListener deviceScanListener;

    public BleScanService() {
    }

    public static void startScan(Context context, String uuid) {
        QNLogUtils.logAndWrite(TAG, "startScan:" + uuid);
        Intent intent = new Intent(ACTION_START_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, uuid);
        enqueueWork(context, BleScanService.class, JOB_ID, intent);
    }

    /**
     * Unlike the other overloads, this one also broadcasts the start intent right away, before the
     * work is queued, and stores the listener so onHandleWork can hand it to the manager.
     */
    public static void startScan(Context context, String uuid, BleScanServiceManager.OnDeviceScanListener deviceScanListener) {
        Intent intent = new Intent(ACTION_START_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, uuid);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        BleScanService.deviceScanListener = deviceScanListener;
        enqueueWork(context, BleScanService.class, JOB_ID, intent);
    }

    /**
     * Without this extra, onHandleWork reads the flag as false, so only this overload can pass
     * true through to the manager's startScan.
     */
    public static void startScan(Context context, String uuid, boolean isNotCheckGPSPermission) {
        Intent intent = new Intent(ACTION_START_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, uuid);
        intent.putExtra(EXTRA_NOT_CHECK_GPS_PERMISSION, isNotCheckGPSPermission);
        enqueueWork(context, BleScanService.class, JOB_ID, intent);
    }

    public static void stopScan(Context context, String uuid) {
        Intent intent = new Intent(ACTION_STOP_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, uuid);
        enqueueWork(context, BleScanService.class, JOB_ID, intent);
    }

    /**
     * Goes straight to the manager instead of through the work queue, so it does not wait behind
     * pending start or stop work.
     */
    public static void stop(Context context) {
        BleScanServiceManager.getInstance(context).destroy();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(TAG, "onHandleWork:" + intent.getAction());
        // An intent without an action is dropped, because switching on a null string would throw.
        if (null == intent.getAction()) {
            return;
        }
        switch (intent.getAction()) {
            case ACTION_START_SCAN:
                //广播intent 用于注册到服务的设备可以响应相关扫描事件
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                String id = intent.getStringExtra(EXTRA_SCAN_ID);
                QNLogUtils.logAndWrite(TAG, "广播启动扫描：" + id);
                boolean isNotCheckGPSPermission = intent.getBooleanExtra(EXTRA_NOT_CHECK_GPS_PERMISSION, false);
                // The listener is set before startScan, so results from this scan go to it instead
                // of out as the device-appear broadcast.
                if (null != deviceScanListener) {
                    BleScanServiceManager.getInstance(getApplicationContext()).setmOnDeviceScanListener(deviceScanListener);
                }
                BleScanServiceManager.getInstance(getApplicationContext()).startScan(id, isNotCheckGPSPermission);
                break;
            case ACTION_STOP_SCAN:
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                // The stop is broadcast before the manager removes the id; the radio only stops
                // once no ids remain.
                String idS = intent.getStringExtra(EXTRA_SCAN_ID);
                QNLogUtils.logAndWrite(TAG, "广播停止扫描：" + idS);
                BleScanServiceManager.getInstance(getApplicationContext()).stopScan(idS);
                break;
        }
    }

}
