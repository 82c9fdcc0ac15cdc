/*
 * Chooses one platform-specific scanner by SDK level at construction and wraps it with
 * precondition checks and restart handling. startScan sets the started flag; if a scan is already
 * running, it stops the delegate and restarts it 200 ms later on the handler. internalStartScan
 * runs a fixed sequence of checks, reporting the first failure as a numeric code through onFail,
 * and only then marks isScanning and starts the delegate. stopScan clears started and stops the
 * delegate.
 */
package com.dravanex.qnble.scanner;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;

public class BleScanManagerImpl extends BaseScanManager {
    private final BaseScanManager delegate;

    protected BleScanManagerImpl(Context context) {
        super(context);
        // Android 12 and later gets AndroidSScanManager, 6 to 11 MarshmallowScanManager, 5
        // LollipopScanManager, older LegacyScanManager; the application context keeps the delegate
        // from holding a shorter-lived context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            delegate = new AndroidSScanManager(context.getApplicationContext());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            delegate = new MarshmallowScanManager(context.getApplicationContext());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            delegate = new LollipopScanManager(context.getApplicationContext());
        } else {
            delegate = new LegacyScanManager(context.getApplicationContext());
        }
    }

    /**
     * True from startScan until stopScan; it also gates the final check in internalStartScan.
     */
    private boolean started = false;

    @Override
    public void startScan(final ScanCallback callback, final boolean isNotCheckGPS) {
        started = true;
        if (isScanning) {
            // started is cleared briefly so internalStopScan reaches the delegate, then set again
            // before the delayed restart.
            started = false;
            internalStopScan();
            started = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    internalStartScan(callback, isNotCheckGPS);
                }
            }, 200);
        } else {
            internalStartScan(callback, isNotCheckGPS);
        }
    }

    @Override
    public void stopScan(ScanCallback callback) {
        started = false;
        internalStopScan();
    }

    @Override
    void internalStartScan(ScanCallback callback, boolean isNotCheckGPS) {
        QNLogUtils.log("BleScanManagerImpl", "内部启动扫描");
        // Failure codes in check order: 2 no adapter, 4 missing permission, 1 Bluetooth off, 5 no
        // location permission, 7 location service off, 3 stopped meanwhile.
        if (bluetoothAdapter == null) {
            callback.onFail(2);
            return;
        }
        // 31 is Android 12, where the runtime scan, advertise and connect permissions replace
        // BLUETOOTH and BLUETOOTH_ADMIN.
        if (Build.VERSION.SDK_INT < 31) {
            if (!BleUtils.hasPermission(context, Manifest.permission.BLUETOOTH)) {
                callback.onFail(4);
                return;
            }
            if (!BleUtils.hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN)) {
                callback.onFail(4);
                return;
            }
        } else {
            if (!BleUtils.hasPermission(context, Manifest.permission.BLUETOOTH_SCAN)) {
                callback.onFail(4);
                return;
            }
            if (!BleUtils.hasPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE)) {
                callback.onFail(4);
                return;
            }
            if (!BleUtils.hasPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) {
                callback.onFail(4);
                return;
            }
        }
        if (!bluetoothAdapter.isEnabled()) {
            callback.onFail(1);
            return;
        }
        // Location checks are skipped when isNotCheckGPS is true.
        if (!BleUtils.hasLocationPermission(context) && !isNotCheckGPS) {
            callback.onFail(5);
            return;
        }

        if (!BleUtils.isLocationOpen(context) && !isNotCheckGPS) {
            callback.onFail(7);
            return;
        }
        // If stopScan runs during the 200 ms restart delay, started is false here, so the pending
        // restart ends with onFail(3) instead of scanning.
        if (!started) {
            callback.onFail(3);
            return;
        }
        // Set before delegating so a later startScan takes the stop-then-restart path.
        isScanning = true;
        delegate.internalStartScan(callback, isNotCheckGPS);
    }

    @Override
    void internalStopScan() {
        QNLogUtils.log("BleScanManagerImpl", "内部停止扫描");
        // Does nothing while started is true; only callers that clear it first reach the
        // delegate.
        if (started) {
            return;
        }
        isScanning = false;
        delegate.internalStopScan();
    }
}
