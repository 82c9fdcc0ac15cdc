/*
 * Shares one Bluetooth scanner among callers, each named by a scan id held in a set. The scanner
 * runs while the set is non-empty and stops when the last id leaves or a failure occurs. Each
 * round from startScanInternal posts two timers on a main-looper Handler: a timeout that fails
 * with type 6 if nothing is seen, and a restart that stops the scanner after the configured
 * duration and starts it again after the interval. Results reach a static listener through a
 * thread pool or, with no listener, a local broadcast. Failures clear every id and are broadcast
 * as ACTION_SCAN_FAIL.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScanManager {

    private static final String TAG = ScanManager.class.getSimpleName();
    private Context context;
    private BleScanner scanner;
    private Set<String> scanIds = new HashSet<>();
    private Handler handler;

    /**
     * Static, so any later instance shares these flags. Both are reset at each startScan and
     * stopScan, and stopScan reads them to report a device that was seen but not recognised.
     */
    private static boolean qnScaleFound = false;
    private static boolean deviceFound = false;

    /**
     * Flag from the startScan that last started the scanner; the timed restart and the
     * Bluetooth-state restart reuse it.
     */
    private boolean notCheckGpsPermission = false;

    /**
     * Listener calls run on up to ten threads, so two results can be delivered at the same time
     * and in any order. release shuts the pool down, which is why release also drops the
     * singleton.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(10);

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:

                    // Example: turning the adapter off sends a state change while Bluetooth is
                    // disabled, which sets scanning to false. Turning it back on while ids are
                    // still held posts a new start 1500 ms later. A state change while disabled,
                    // or with no ids held, only clears the flag.
                    if (BleUtils.isEnable(ScanManager.this.context) && !scanIds.isEmpty()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startScanInternal(notCheckGpsPermission);
                            }
                        }, 1500);
                    } else {
                        scanning = false;
                    }
                    break;
            }
        }
    };

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onFail(int failType) {
            QNLogUtils.logAndWrite(TAG, "扫描失败:" + failType);
            // Types 2 and 4 share a code. Type 3 and unlisted types send no CheckException but
            // still clear the ids and broadcast. Example: the timeout calls onFail(6), which sends
            // 1210.
            switch (failType) {
                case 1:
                    CheckException.sendCheckException(ScanManager.this.context, 1200);
                    break;
                case 2:
                case 4:
                    CheckException.sendCheckException(ScanManager.this.context, 1203);
                    break;
                case 5:
                    CheckException.sendCheckException(ScanManager.this.context, 1202);
                    break;
                case 6:
                    CheckException.sendCheckException(ScanManager.this.context, 1210);
                    break;
                case 7:
                    CheckException.sendCheckException(ScanManager.this.context, 1201);
                    break;
                default:

            }
            // Clearing the ids before resetScan ends every caller's scan, and startScanInternal
            // stays idle until a new startScan adds an id.
            scanIds.clear();
            resetScan();

            Intent intent = new Intent(BleScanService.ACTION_SCAN_FAIL);
            intent.putExtra(BleScanService.EXTRA_SCAN_FAIL_TYPE, failType);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void onScan(final ScanResult result) {
            QNLogUtils.logAndWrite(TAG, "扫描到设备" + result);
            // Any result sets deviceFound, but only results that BleUtils.isQNScale accepts set
            // qnScaleFound; the flag then stays set until the next start or stop.
            if (!qnScaleFound && BleUtils.isQNScale(result)) {
                qnScaleFound = true;
            }
            deviceFound = true;
            // The first result cancels the timeout, so failure 6 fires only when a round sees
            // nothing at all.
            handler.removeCallbacks(timeoutRunnable);
            if (deviceScanListener != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The volatile field is read again into a local because resetScan may null
                        // it between the outer check and the task running.
                        DeviceScanListener listener = deviceScanListener;
                        if (listener != null) {
                            listener.onScanResult(result);
                        }
                    }
                });
            } else {

                // With no listener, each result goes out as ACTION_DEVICE_APPEAR with the
                // ScanResult as its extra.
                Intent intent = new Intent(BleScanService.ACTION_DEVICE_APPEAR);
                intent.putExtra(BleScanService.EXTRA_DEVICE_APPEAR, result);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    };
    private boolean scanning = false;
    private static ScanManager instance = null;
    /**
     * Cleared by resetScan, so a listener set for one scan does not outlive that scan's stop or
     * failure.
     */
    private static volatile DeviceScanListener deviceScanListener;

    private Runnable restartScanRunnable = new Runnable() {
        @Override
        public void run() {
            QNLogUtils.logAndWrite(TAG, "重启扫描");
            // Stops the scanner but keeps the ids; startScanRunnable resumes the round after the
            // interval only if the interval is positive.
            scanner.stopScan(scanCallback);
            scanning = false;
            // A missing config falls back to builder defaults, the same fallback that
            // startScanInternal uses.
            ScanConfig scanConfig = ScanConfigManager.getInstance().getConfig();
            if (null == scanConfig) {
                scanConfig = ScanConfig.builder().build();

            }
            if (scanConfig.getInterval() > 0) {
                handler.postDelayed(startScanRunnable, scanConfig.getInterval());
            }
        }
    };
    private Runnable startScanRunnable = new Runnable() {
        @Override
        public void run() {
            startScanInternal(notCheckGpsPermission);
        }
    };
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            QNLogUtils.logAndWrite(TAG, "不能扫描到任何设备");
            if (null != scanCallback) {
                scanCallback.onFail(6);
            }
        }
    };

    public static void setDeviceScanListener(DeviceScanListener deviceScanListener) {
        ScanManager.deviceScanListener = deviceScanListener;
    }

    /**
     * Built on the first call and kept until release. The first context passed is the one kept,
     * and BleScanService passes the application context.
     */
    protected static ScanManager getInstance(Context context) {
        if (null == instance) {
            instance = new ScanManager(context);
        }
        return instance;
    }

    private ScanManager() {
    }

    private ScanManager(Context context) {
        this.context = context;
        scanner = BleScanner.getInstance(context);
        handler = new Handler(Looper.getMainLooper());
        // Stays registered against the stored context for the singleton's lifetime; release
        // unregisters it.
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Order: unregister, stop the scanner, drop the ids and listener, shut the pool, then clear
     * the singleton so the next getInstance builds a fresh manager with a working pool.
     */
    public void release() {
        if (null != stateReceiver && null != context) {
            context.unregisterReceiver(stateReceiver);
            resetScan();
        }
        scanIds.clear();
        deviceScanListener = null;
        executor.shutdown();
        instance = null;
    }

    public void startScan(String scanId, boolean notCheckGpsPermission) {
        // Each start resets the found flags, so the unrecognised-device report in stopScan covers
        // only what was seen since the latest start.
        qnScaleFound = false;
        deviceFound = false;
        // A new id while a scan is running only joins that scan. The scanner is started whenever
        // no scan is running.
        boolean isNew = scanIds.add(scanId);
        QNLogUtils.logAndWrite(TAG, "广播启动扫描：" + scanId + " --isNew：" + isNew + " --listener.size: " + scanIds.size() + " --isScanning: " + scanning);
        // An idle manager starts the scan for any request, so held ids resume after a round
        // that ended without a scheduled restart.
        if (!isNew && scanning) return;
        if (!scanning) {
            // The GPS flag is taken only when the scanner is idle; a request that joins a running
            // scan keeps the earlier flag.
            this.notCheckGpsPermission = notCheckGpsPermission;
            startScanInternal(notCheckGpsPermission);
        }

    }

    public void stopScan(String scanId) {
        try {
            // Sent only when at least one result arrived and none of them passed isQNScale.
            if (deviceFound && !qnScaleFound) {
                // 未识别的设备
                CheckException.sendCheckException(context, 1211);
            }
            qnScaleFound = false;
            deviceFound = false;
            // An id that is not in the set leaves the scan running. Example: with ids {a, b},
            // stopping a keeps scanning, and stopping b then resets.
            if (scanIds.remove(scanId) && scanIds.size() == 0) {
                resetScan();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels all three pending runnables before stopping the scanner, so no timer restarts or
     * fails a scan that has already ended.
     */
    private void resetScan() {
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(restartScanRunnable);
        handler.removeCallbacks(startScanRunnable);
        scanner.stopScan(scanCallback);
        scanning = false;
        deviceScanListener = null;
    }

    private void startScanInternal(boolean notCheckGpsPermission) {
        // Bluetooth being off is reported as failure 1 before the scanning check runs, so a timed
        // restart that finds it off also clears the ids.
        if (!BleUtils.isEnable(context)) {
            scanCallback.onFail(1);
            return;
        }
        // Prevents a second start of the scanner, and prevents a start after every id has left.
        if (scanning || scanIds.isEmpty()) return;

        scanning = true;
        scanner.startScan(scanCallback, notCheckGpsPermission);
        ScanConfig scanConfig = ScanConfigManager.getInstance().getConfig();
        if (null == scanConfig) {
            scanConfig = ScanConfig.builder().build();
        }
        if (scanConfig.getScanOutTime() > 0)
            handler.postDelayed(timeoutRunnable, scanConfig.getScanOutTime());
        // The pending restart and start are removed before a new restart is posted, so at most one
        // restart is waiting at a time.
        handler.removeCallbacks(restartScanRunnable);
        handler.removeCallbacks(startScanRunnable);
        // Example: a duration of 10000 and an interval of 2000 scan for 10 s, pause for 2 s, then
        // start again with a fresh timeout. A duration of 0 or less scans until stopped.
        if (scanConfig.getDuration() > 0)
            handler.postDelayed(restartScanRunnable, scanConfig.getDuration());
    }

    public interface DeviceScanListener {
        void onScanResult(ScanResult scanResult);
    }
}
