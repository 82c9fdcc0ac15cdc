/*
 * Runs Bluetooth LE scanning as an Android service that several callers share, each identified by
 * a scan id. Static helpers start and stop the service and send local start or stop broadcasts.
 * The receiver keeps the set of active ids: it starts the radio through the BleScanner singleton
 * when the first id arrives and stops it when the last one leaves. Each result goes either to one
 * static listener on a worker pool or out as an ACTION_DEVICE_APPEAR broadcast. Timing comes from
 * ScanConfigManager's config, which sets a no-device timeout and an optional cycle of scanning for
 * the duration and then pausing for the interval. A failure clears every id and is broadcast as
 * ACTION_SCAN_FAIL.
 */
package com.dravanex.qnble.scanner;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.NotificationBuild;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BleScanService extends Service {

    public static final String TAG = "BleScanService";

    public static final String ACTION_DEVICE_APPEAR = "action_device_appear";
    public static final String EXTRA_DEVICE_APPEAR = "extra_device_appear";

    public static final String ACTION_START_SCAN = "action_start_scan";
    public static final String EXTRA_SCAN_ID = "extra_scan_id";

    public static final String ACTION_STOP_SCAN = "action_stop_scan";

    public static final String ACTION_SCAN_FAIL = "action_scan_fail";
    public static final String EXTRA_SCAN_FAIL_TYPE = "extra_scan_fail_type";
    /**
     * These flags are static so the static stopScan can read them. isHasDevice turns true on any
     * result, and isExitsCompanyDevice only on a result that passes BleUtils.isQNScale; every
     * startScan and stopScan resets both.
     */
    private static boolean isExitsCompanyDevice = false;
    private static boolean isHasDevice = false;
    /**
     * Copied from the last ACTION_START_SCAN and reused by the delayed restarts (Bluetooth turning
     * on, and the interval cycle), so those restarts keep the last caller's GPS-check choice.
     */
    private boolean isNotCheckGPS = false;
    public static final String EXTRA_NOT_CHECK_GPS_PERMISSION = "extra_not_check_gps_permission";

    /**
     * On Android 8.0 and above this starts the service as a foreground service. It returns true
     * when the platform returned a component, and false when it returned null or threw; a thrown
     * exception is logged.
     */
    public static boolean start(Context context) {
        Intent intent = new Intent(context, BleScanService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return context.startForegroundService(intent) != null;
            } else {
                return context.startService(intent) != null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "start--启动扫描服务失败:" + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Returns stopService's own result; the scan itself is stopped in onDestroy.
     */
    public static boolean stop(Context context) {
        Intent intent = new Intent(context, BleScanService.class);
        return context.stopService(intent);
    }

    /**
     * Sends no GPS extra, so the receiver reads it as false, and that false also carries into
     * later restarts. The service must already be running, because the receiver is registered only
     * in onCreate.
     */
    public static void startScan(Context context, String scanId) {
        isExitsCompanyDevice = false;
        isHasDevice = false;
        Intent intent = new Intent(ACTION_START_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * One listener is shared by every scan id, and a later startScan with a listener replaces it.
     * Once stopScan or doStopScan clears it, results go out as broadcasts instead.
     */
    private static volatile OnDeviceScanListener mOnDeviceScanListener;

    /**
     * The listener is set before the broadcast, so the first results of this scan already reach
     * it; no GPS extra is sent, so it counts as false.
     */
    public static void startScan(Context context, String scanId, OnDeviceScanListener onDeviceScanListener) {
        mOnDeviceScanListener = onDeviceScanListener;
        isExitsCompanyDevice = false;
        isHasDevice = false;
        Intent intent = new Intent(ACTION_START_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void startScan(Context context, String scanId, boolean isNotCheckGps) {
        isExitsCompanyDevice = false;
        isHasDevice = false;
        Intent intent = new Intent(ACTION_START_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        intent.putExtra(EXTRA_NOT_CHECK_GPS_PERMISSION, isNotCheckGps);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The listener is cleared first, so results that arrive before the service handles the stop
     * broadcast go out as ACTION_DEVICE_APPEAR. If devices were seen but none passed
     * BleUtils.isQNScale, code 1211 is sent before the flags are reset.
     */
    public static void stopScan(Context context, String scanId) {
        mOnDeviceScanListener = null;
        if (isHasDevice && !isExitsCompanyDevice) {
            // 说明扫描到了设备，但是没有扫描到对应公司的设备
            CheckException.sendCheckException(context, 1211);
        }
        isExitsCompanyDevice = false;
        isHasDevice = false;
        Intent intent = new Intent(ACTION_STOP_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A fixed pool of ten threads delivers results to the listener, so listener calls for close
     * results may run at the same time and in any order.
     */
    private final ExecutorService mCachedThreadPool = Executors.newFixedThreadPool(10);

    /**
     * Created together with the service, so it posts onto the main thread's looper, which is where
     * the broadcast receivers also run.
     */
    private Handler mHandler = new Handler();
    /**
     * Scan ids of the callers that still want results; doScan will not start the radio while this
     * set is empty.
     */
    private Set<String> listener = new HashSet<>();
    private boolean isScanning = false;

    private BleScanner mScanner;

    @Override
    public void onCreate() {
        super.onCreate();
        QNLogUtils.log("我是扫描服务，我启动了");
        mScanner = BleScanner.getInstance(this);
        // One receiver is registered twice, once system-wide for Bluetooth on/off changes and once
        // locally for start and stop requests; onDestroy removes both.
        registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        IntentFilter f = new IntentFilter();
        f.addAction(ACTION_START_SCAN);
        f.addAction(ACTION_STOP_SCAN);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, f);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Android 8.0 and above, a service started with startForegroundService must call
        // startForeground. It does so with notification id 1 and then removes the notification at
        // once; a failure here is only logged.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(1, new NotificationBuild(this).sendNotification());
                stopForeground(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "蓝牙扫描前台服务启动失败");
        }
        // START_NOT_STICKY, returned for a null intent or on Android 8.0 and above, tells the
        // system not to recreate the service after killing it.
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // android 8.0+
            return Service.START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Starts the radio only when Bluetooth is on, no scan is running and at least one id is
     * waiting. With Bluetooth off it calls onFail(1), which drops all ids and broadcasts the
     * failure.
     */
    public void doScan(boolean isNotCheckGps) {
        if (!BleUtils.isEnable(this)) {
            mScanCallback.onFail(1);
            return;
        }
        if (isScanning || listener.isEmpty()) {
            return;
        }

        isScanning = true;

        mScanner.startScan(mScanCallback, isNotCheckGps);
        // Without a stored config the builder defaults apply. Duration 0 and interval 0 turn the
        // cycle off, while scanOutTime 6000 still arms the timeout, so a scan that finds nothing
        // fails with code 6 after 6 s.
        ScanConfig config = ScanConfigManager.getInstance().getConfig();
        if (config == null) {
            config = ScanConfig.builder().build();
        }
        if (config.getScanOutTime() > 0) {
            mHandler.postDelayed(noneDev, config.getScanOutTime());
        }

        // Old cycle tasks are removed before a new one is posted, so a restart cannot stack two
        // timers. For example, duration 10000 and interval 2000 give 10 s of scanning, 2 s off,
        // then doScan again.
        mHandler.removeCallbacks(restartScanAction);
        mHandler.removeCallbacks(startScanAction);
        if (config.getDuration() > 0) {
            mHandler.postDelayed(restartScanAction, config.getDuration());
        }
    }


    /**
     * All three timers are cancelled before the radio stops, so none of them can restart it
     * afterwards.
     */
    public void doStopScan() {
        mHandler.removeCallbacks(noneDev);
        mHandler.removeCallbacks(restartScanAction);
        mHandler.removeCallbacks(startScanAction);
        mScanner.stopScan(mScanCallback);
        isScanning = false;
        mOnDeviceScanListener = null;
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // When Bluetooth comes on while ids are waiting, the scan is retried after
                    // 1500 ms. Otherwise isScanning is cleared so that the next doScan is not
                    // blocked by its isScanning guard.
                    if (BleUtils.isEnable(context) && !listener.isEmpty()) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doScan(isNotCheckGPS);
                            }
                        }, 1500);
                    } else {
                        isScanning = false;
                    }
                    break;
                case ACTION_START_SCAN:
                    String id = intent.getStringExtra(EXTRA_SCAN_ID);
                    QNLogUtils.logAndWrite(TAG, "广播启动扫描：" + id);
                    isNotCheckGPS = intent.getBooleanExtra(EXTRA_NOT_CHECK_GPS_PERMISSION, false);
                    // Scan ids are counted in a set: a request starts the radio when it is idle and
                    // only removing the last id stops it. A repeated id is not counted twice, so
                    // starting twice with one id needs only one stop.
                    listener.add(id);
                    if (!isScanning) {
                        // 第一个开始扫描
                        doScan(isNotCheckGPS);
                    }
                    break;
                case ACTION_STOP_SCAN:
                    String stop = intent.getStringExtra(EXTRA_SCAN_ID);
                    QNLogUtils.logAndWrite(TAG, "广播停止扫描：" + stop);
                    // An id that is not in the set removes nothing and never stops the radio.
                    if (listener.remove(stop) && listener.size() == 0) {
                        // 最后一个停止扫描,真正停止扫描
                        doStopScan();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public interface OnDeviceScanListener {
        void onScan(ScanResult result);
    }

    private ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onFail(int code) {
            QNLogUtils.logAndWrite(TAG, "扫描失败:" + code);
            // Scanner failure codes, plus 1 for Bluetooth off and 6 for the timeout raised in this
            // class, are each passed on as a check-exception code. Any other code is only logged
            // and broadcast.
            switch (code) {
                case 1:
                    // 蓝牙未开启
                    CheckException.sendCheckException(BleScanService.this, 1200);
                    break;
                case 2:
                case 4:
                    // 扫描失败
                    CheckException.sendCheckException(BleScanService.this, 1203);
                    break;
                case 5:
                    CheckException.sendCheckException(BleScanService.this, 1202);
                    break;
                case 6:
                    // 超时了
                    CheckException.sendCheckException(BleScanService.this, 1210);
                    break;
                case 7:
                    CheckException.sendCheckException(BleScanService.this, 1201);
                    break;
                default:
                    break;
            }
            // A failure ends every caller's scan by dropping all ids, so each caller must send a
            // new start request.
            listener.clear();
            doStopScan();
            // 发送一个失败的广播
            Intent intent = new Intent(ACTION_SCAN_FAIL);
            intent.putExtra(EXTRA_SCAN_FAIL_TYPE, code);
            LocalBroadcastManager.getInstance(BleScanService.this).sendBroadcast(intent);
        }

        @Override
        public void onScan(ScanResult result) {
            QNLogUtils.logAndWrite(TAG, "扫描到设备" + result);
            if (!isExitsCompanyDevice && BleUtils.isQNScale(result)) {
                // 是本公司的秤
                isExitsCompanyDevice = true;
            }
            isHasDevice = true;
            // Any result cancels the no-device timeout, and it stays off until the next doScan
            // arms it again.
            mHandler.removeCallbacks(noneDev);
            if (null != mOnDeviceScanListener) {
                mCachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Read once into a local because stopScan or doStopScan may null the field
                        // between queueing and running; the outer null check alone does not cover
                        // that gap.
                        OnDeviceScanListener scanListener = mOnDeviceScanListener;
                        if (scanListener != null) {
                            scanListener.onScan(result);
                        }
                    }
                });
            } else {
                Intent intent = new Intent(ACTION_DEVICE_APPEAR);
                intent.putExtra(EXTRA_DEVICE_APPEAR, result);
                LocalBroadcastManager.getInstance(BleScanService.this).sendBroadcast(intent);
            }
        }
    };

    /**
     * Ends one duration slice by stopping the radio. If interval is positive, startScanAction is
     * scheduled after that delay. With interval 0 the radio stays off, although the ids remain,
     * until a start request or Bluetooth turning on calls doScan.
     */
    Runnable restartScanAction = new Runnable() {
        @Override
        public void run() {
            QNLogUtils.logAndWrite(TAG, "重启扫描");
            mScanner.stopScan(mScanCallback);
            isScanning = false;
            ScanConfig config = ScanConfigManager.getInstance().getConfig();
            if (null == config) {
                config = ScanConfig.builder().build();
            }
            if (config.getInterval() > 0) {
                mHandler.postDelayed(startScanAction, config.getInterval());
            }
        }
    };

    Runnable startScanAction = new Runnable() {
        @Override
        public void run() {
            doScan(isNotCheckGPS);
        }
    };

    /**
     * Armed by doScan for scanOutTime, it fires only when no result has cancelled it, and then
     * reports failure code 6.
     */
    private Runnable noneDev = new Runnable() {
        @Override
        public void run() {
            QNLogUtils.logAndWrite(TAG, "不能扫描到任何设备");
            mScanCallback.onFail(6);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from both the system and the local broadcast manager, then stops scanning.
        // shutdown lets queued deliveries finish but accepts no new ones.
        if (null != mReceiver) {
            unregisterReceiver(mReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
            doStopScan();
        }
        mOnDeviceScanListener = null;
        mCachedThreadPool.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The Binder has no methods, so callers control scanning only through the static helpers
        // and broadcasts.
        return new Binder();
    }
}
