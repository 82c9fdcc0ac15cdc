/*
 * Coordinates one shared BLE scan for any number of named owners. Adding an owner starts the scan
 * if it is not already running, and the scan is torn down when the last owner leaves or any
 * failure is reported. Results and failures arrive through scanCallback from the platform scan
 * manager chosen at construction; results go to the static ScanListener on a thread pool or, with
 * no listener, out as local broadcasts. A main-thread Handler drives the timeout, restart and
 * start tasks that, per ScanConfig, cycle the scan between running and paused. hasScanned and
 * foundQnScale record whether any device, and any device passing isQNScale, has been seen.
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

public class BleScanController {

    private static final String TAG = "fi";

    Context context;

    Handler handler;

    boolean isScanning = false;

    boolean isNotCheckGPS = false;

    /**
     * Names of the callers sharing the scan; startScan does nothing while the set is empty, and
     * removing the last name resets the scan.
     */
    Set<String> scanOwners = new HashSet<>();

    private BaseScanManager scanManager;

    /**
     * Static and volatile so that it is shared by every instance and the pool threads in onScan
     * see the latest value; resetScan sets it to null, so it must be set again after each reset.
     */
    private volatile static ScanListener scanListener;

    private static BleScanController instance;

    /**
     * Both flags are reset whenever an owner is added or removed, so they describe only the
     * scanning since the last such change.
     */
    private static boolean foundQnScale = false;

    private static boolean hasScanned = false;

    //扫描结果回调线程池
    private final ExecutorService callbackExecutor = Executors.newFixedThreadPool(10);

    private BroadcastReceiver stateReceiver = new StateChangeReceiver(this);

    public static void setScanListener(ScanListener scanListener) {
        BleScanController.scanListener = scanListener;
    }

    protected static BleScanController getInstance(Context context) {
        if (instance == null) {
            instance = new BleScanController(context);
        }
        return instance;
    }

    private BleScanController(Context context) {
        this.context = context;
        this.scanManager = BaseScanManager.getScanner(context);
        this.handler = new Handler(Looper.getMainLooper());

        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private void resetScan() {
        handler.removeCallbacks(scanTimeoutTask);
        handler.removeCallbacks(restartScanTask);
        handler.removeCallbacks(startScanTask);

        scanManager.stopScan(scanCallback);

        isScanning = false;
        scanListener = null;
    }

    final void startScan(boolean isNotCheckGPS) {
        //没有打开蓝牙
        if (!BleUtils.isEnable(context)) {
            // onFail clears every owner and resets, so a start attempt with Bluetooth off also
            // ends any scan already running.
            scanCallback.onFail(1);
            return;
        }
        // isScanning keeps a second start from opening another platform scan, and an empty owner
        // set means nobody wants results.
        if (isScanning || scanOwners.isEmpty()) {
            return;
        }
        isScanning = true;
        this.isNotCheckGPS = isNotCheckGPS;
        scanManager.startScan(scanCallback, isNotCheckGPS);
        ScanConfig config = ScanConfigManager.getInstance().getConfig();
        //默认配置
        if (config == null) {
            config = ScanConfig.builder().build();
        }

        if (config.getScanOutTime() > 0) {
            // Fires onFail(6) unless onScan removes it first, so the scan fails only if it sees no
            // device at all within the timeout.
            handler.postDelayed(scanTimeoutTask, config.getScanOutTime());
        }
        handler.removeCallbacks(restartScanTask);
        handler.removeCallbacks(startScanTask);
        // With a duration of 10000 ms and an interval of 2000 ms, the scan runs for 10 s,
        // restartScanTask stops it, and startScanTask begins it again 2 s later; the cycle repeats
        // until reset.
        if (config.getDuration() > 0) {
            handler.postDelayed(restartScanTask, config.getDuration());
        }
    }

    /*
    * 释放资源
    * */
    public void release() {
        if (stateReceiver != null && context != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            resetScan();
        }
        scanOwners.clear();
        scanListener = null;
        // After shutdown the pool takes no more tasks, and nulling instance makes the next
        // getInstance build a fresh controller.
        callbackExecutor.shutdown();
        instance = null;
    }

    public void addScanOwner(String owner, boolean isNotCheckGPS) {

        foundQnScale = false;
        hasScanned = false;
        boolean isNew = scanOwners.add(owner);
        QNLogUtils.logAndWrite(TAG, "广播启动扫描：" + owner + " --isNew：" + isNew + " --listener.size: " + scanOwners.size() + " --isScanning: " + isScanning);
        if (isNew || !isScanning) {
            // Any owner starts an idle scan; later owners share the running scan and their
            // isNotCheckGPS value is ignored.
            if (!isScanning) {
                startScan(isNotCheckGPS);
            }
        }
    }


    public void removeScanOwner(String owner) {
        try {
            // Reports a no-company-device exception when devices were seen since the last owner
            // change but none passed isQNScale.
            if (hasScanned && !foundQnScale) {
                CheckException.sendCheckException(context, CheckException.BLE_EXCEPTION_SCAN_BROADCAST_NO_COMPANY_DEVICE);
            }
            foundQnScale = false;
            hasScanned = false;
            if (scanOwners.remove(owner)) {
                if (scanOwners.size() == 0) {
                    resetScan();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onFail(int errorCode) {

            QNLogUtils.logAndWrite(TAG, "扫描失败:" + errorCode);
            switch (errorCode) {
                //蓝牙未打开
                case 1:
                    CheckException.sendCheckException(context, CheckException.BLE_EXCEPTION_STATUS_CLOSE);
                    break;
                case 2:
                case 4:
                    CheckException.sendCheckException(context, CheckException.BLE_EXCEPTION_PERMISSION_PHONE_NOT_SUPPORT);
                    break;
                case 5:
                    CheckException.sendCheckException(context, CheckException.BLE_EXCEPTION_PERMISSION_LOCATION_NOT_AUTHOR);
                    break;
                //超时未扫描到设备
                case 6:
                    CheckException.sendCheckException(context, CheckException.BLE_EXCEPTION_SCAN_NO_DEVICE);
                    break;
                case 7:
                    CheckException.sendCheckException(context, CheckException.BLE_EXCEPTION_PERMISSION_LOCATION_NOT_OPEN);
                    break;
                default:
            }

            // Any failure ends the scan for every owner, and owners must be added again to restart
            // it.
            scanOwners.clear();
            resetScan();

            Intent intent = new Intent("action_scan_fail");
            intent.putExtra("extra_scan_fail_type", errorCode);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void onScan(final ScanResult result) {
            QNLogUtils.logAndWrite(TAG, "扫描到设备" + result);
            if (!foundQnScale) {
                if (BleUtils.isQNScale(result)) {
                    foundQnScale = true;
                }
            }
            hasScanned = true;
            handler.removeCallbacks(scanTimeoutTask);
            if (scanListener != null) {
                // Up to ten pool threads deliver results, so listener calls may overlap and arrive
                // out of order; the listener is read again inside the task so that one cleared
                // after queuing is not called.
                callbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ScanListener listener = scanListener;
                        if (listener != null) {
                            listener.onScan(result);
                        }
                    }
                });
            } else {
                Intent intent = new Intent("action_device_appear");
                intent.putExtra("extra_device_appear", result);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    };

    private Runnable restartScanTask = new Runnable() {
        @Override
        public void run() {
            QNLogUtils.logAndWrite(TAG, "重启扫描");
            scanManager.stopScan(scanCallback);
            // Cleared so that the later startScanTask, or an addScanOwner call, can pass the
            // isScanning guard; with an interval of zero or less nothing is posted, and the scan
            // stays stopped until then.
            isScanning = false;
            ScanConfig config = ScanConfigManager.getInstance().getConfig();
            //默认配置
            if (config == null) {
                config = ScanConfig.builder().build();
            }

            if (config.getInterval() > 0) {
                handler.postDelayed(startScanTask, config.getInterval());
            }
        }
    };

    private Runnable startScanTask = new Runnable() {
        @Override
        public void run() {
            // Uses the field, which startScan sets to the value the scan first started with.
            BleScanController.this.startScan(isNotCheckGPS);
        }
    };

    private Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            QNLogUtils.logAndWrite(TAG, "不能扫描到任何设备");
            if (scanCallback != null) {
                scanCallback.onFail(6);
            }
        }
    };

    public interface ScanListener {
        void onScan(ScanResult result);
    }

}
