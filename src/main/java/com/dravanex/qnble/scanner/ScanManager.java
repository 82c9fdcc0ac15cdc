/*
 * Shares one BLE scan among clients with string ids: register starts a scan when none is running,
 * and unregister tears it down when the last id leaves. Each scan can arm a timeout that fails it
 * if nothing is seen, and a cycle that stops after a duration and restarts after an interval.
 * Results go to the static ScanListener on a thread pool, or as a local broadcast when there is
 * none. Failures raise a CheckException, drop every client and broadcast the code. Handler tasks
 * run on the main looper.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScanManager {
    private static final String TAG = "d";
    /**
     * Both flags cover results since the last register or unregister; unregister reports an
     * exception when devices but no scale were seen.
     */
    private static boolean qnScaleFound = false;
    private static boolean deviceFound = false;
    /**
     * Volatile because pool threads read it. resetState and destroy clear it, so it must be set
     * again after a failure or after the last unregister.
     */
    private static volatile ScanListener listener;
    private BaseScanManager scanner;
    boolean scanning = false;
    Handler handler;
    /**
     * A scan starts only while this set is non-empty, and a repeated id adds no second entry.
     */
    Set<String> clientIds = new HashSet<>();
    Context context;
    boolean isNotCheckGPS = false;
    /**
     * Up to ten listener calls can run at once, so their order is not guaranteed.
     */
    private final ExecutorService callbackExecutor = Executors.newFixedThreadPool(10);

    public static void setScanListener(ScanListener listener) {
        ScanManager.listener = listener;
    }

    private static ScanManager instance;

    /**
     * Created from the first context passed in; later contexts are ignored until destroy clears
     * the instance.
     */
    protected static ScanManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScanManager(context);
        }
        return instance;
    }

    private BroadcastReceiver stateReceiver = new StateReceiver(this);
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onFail(int errorCode) {
            QNLogUtils.logAndWrite(TAG, "扫描失败:" + errorCode);
            // Code 1 comes from startScan and code 6 from the timeout task; a code with no case
            // still clears clients and broadcasts.
            switch (errorCode) {
                case 1:
                    //蓝牙未开启
                    CheckException.sendCheckException(context, CheckException.BLE_EXCEPTION_STATUS_CLOSE);
                    break;
                case 2:
                case 4:
                    CheckException.sendCheckException(context, CheckException.BLE_EXCEPTION_PERMISSION_PHONE_NOT_SUPPORT);
                    break;
                case 5:
                    CheckException.sendCheckException(context, CheckException.BLE_EXCEPTION_PERMISSION_LOCATION_NOT_AUTHOR);
                    break;
                case 6:
                    //超时未扫描到任何设备
                    CheckException.sendCheckException(context, CheckException.BLE_EXCEPTION_SCAN_NO_DEVICE);
                    break;
                case 7:
                    CheckException.sendCheckException(context, CheckException.BLE_EXCEPTION_PERMISSION_LOCATION_NOT_OPEN);
                    break;
            }
            // A failure drops every client, so each must register again before scanning resumes.
            clientIds.clear();
            resetState();
            Intent lIntent = new Intent("action_scan_fail");
            lIntent.putExtra("extra_scan_fail_type", errorCode);
            LocalBroadcastManager.getInstance(context).sendBroadcast(lIntent);
        }

        @Override
        public void onScan(final ScanResult result) {
            QNLogUtils.logAndWrite(TAG, "扫描到设备" + result);

            // 扫描到秤设备
            if(!qnScaleFound && BleUtils.isQNScale(result)) {
                qnScaleFound = true;
            }
            // 发现任何设备
            deviceFound = true;
            // The first result disarms the timeout, so code 6 fires only if nothing at all is seen
            // within scanOutTime.
            handler.removeCallbacks(scanTimeoutTask);
            // Each result goes to either the listener or the action_device_appear broadcast, never
            // both.
            if (ScanManager.listener != null) {
                callbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Read again on the pool thread, since the listener may have been cleared
                        // after this task was queued.
                        ScanListener scanListener = listener;
                        if (scanListener != null) {
                            scanListener.onScan(result);
                        }
                    }
                });
            } else {
                Intent lIntent = new Intent("action_device_appear");
                lIntent.putExtra("extra_device_appear", result);
                LocalBroadcastManager.getInstance(context).sendBroadcast(lIntent);
            }
        }
    };
    /**
     * Ends one scan window. With duration 10000 and interval 5000, scanning runs 10 s, pauses 5 s,
     * then repeats; an interval of zero or less leaves the scan stopped.
     */
    private Runnable scanCycleTask = new Runnable() {
        @Override
        public void run() {
            QNLogUtils.logAndWrite(TAG, "重启扫描");
            scanner.stopScan(scanCallback);
            scanning = false;
            ScanConfig config = ScanConfigManager.getInstance().getConfig();
            if (config == null) {
                config = ScanConfig.builder().build();
            }
            if (config.getInterval() > 0) {
                handler.postDelayed(startScanTask, config.getInterval());
            }
        }
    };
    /**
     * Reuses the isNotCheckGPS field, not the value passed to register.
     */
    private Runnable startScanTask = new Runnable() {
        @Override
        public void run() {
            startScan(isNotCheckGPS);
        }
    };
    /**
     * Reports code 6, which sends the no-device exception and drops all clients.
     */
    private Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            QNLogUtils.logAndWrite(TAG, "不能扫描到任何设备");
            if (scanCallback != null) {
                scanCallback.onFail(6);
            }
        }
    };

    private ScanManager(Context context) {
        this.context = context;
        scanner = BaseScanManager.getScanner(context);
        handler = new Handler(Looper.getMainLooper());
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Cancels all three pending tasks before stopping, so no timeout or cycle can restart a scan
     * after a reset.
     */
    private void resetState() {
        handler.removeCallbacks(scanTimeoutTask);
        handler.removeCallbacks(scanCycleTask);
        handler.removeCallbacks(startScanTask);
        scanner.stopScan(scanCallback);
        scanning = false;
        listener = null;
    }

    /**
     * The adapter check comes first, so a disabled adapter reports failure even with no clients.
     * After it, a running scan or an empty client set makes this call do nothing.
     */
    final void startScan(boolean isNotCheckGPS) {
        if (!BleUtils.isEnable(context)) {
            scanCallback.onFail(1);
            return;
        }
        if (scanning || clientIds.isEmpty()) {
            return;
        }
        scanning = true;

        scanner.startScan(scanCallback, isNotCheckGPS);
        ScanConfig config = ScanConfigManager.getInstance().getConfig();
        if (config == null) {
            config = ScanConfig.builder().build();
        }
        // 有超时时间就挂
        if (config.getScanOutTime() > 0) {
            handler.postDelayed(scanTimeoutTask, config.getScanOutTime());
        }
        // 有配置循环扫描就挂
        handler.removeCallbacks(scanCycleTask);
        handler.removeCallbacks(startScanTask);
        if (config.getDuration() > 0) {
            handler.postDelayed(scanCycleTask, config.getDuration());
        }
    }

    public void destroy() {
        if (stateReceiver != null && context != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                // 接收器已注销
            }
            resetState();
        }
        clientIds.clear();
        listener = null;
        // Execute throws after shutdown, so this instance must not be reused; getInstance then
        // builds a new one.
        callbackExecutor.shutdown();
        instance = null;
    }

    /**
     * 注册扫描客户端，首个客户端注册时启动扫描
     */
    public void register(String clientId, boolean isNotCheckGPS) {
        // Resetting here limits the scale check in unregister to results seen since the latest
        // register.
        qnScaleFound = false;
        deviceFound = false;
        boolean isNew = clientIds.add(clientId);
        QNLogUtils.logAndWrite(TAG, "广播启动扫描：" + clientId + " --isNew：" + isNew + " --listener.size: " + clientIds.size() + " --isScanning: " + scanning);
        // Starts whenever no scan is running; a second client joins the running scan without
        // restarting it.
        if (isNew || !scanning) {
            if (!scanning) {
                // Stored only when a scan starts, so a client that joins a running scan cannot
                // change it.
                this.isNotCheckGPS = isNotCheckGPS;
                startScan(isNotCheckGPS);
            }
        }
    }

    /**
     * 注销扫描客户端，没有客户端时停止扫描
     */
    public void unregister(String clientId) {
        try {
            // 如果发现任何设备，但是没有发现秤设备，判定为设备异常
            if(deviceFound && !qnScaleFound) {
                CheckException.sendCheckException(context, CheckException.BLE_EXCEPTION_SCAN_BROADCAST_NO_COMPANY_DEVICE);
            }
            qnScaleFound = false;
            deviceFound = false;
            // Removing an unknown id changes nothing; only removing the last id resets state.
            if (clientIds.remove(clientId) && clientIds.size() == 0) {
                resetState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on an executor thread, not on the main looper.
     */
    public interface ScanListener {
        void onScan(ScanResult result);
    }
}
