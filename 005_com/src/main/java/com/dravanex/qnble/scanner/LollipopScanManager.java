/*
 * Scans through the BluetoothLeScanner API in low-latency mode. Filters from ScanFilterManager are
 * first converted into platform filters, so matching happens in the system. Each platform result
 * has its raw bytes reparsed into the library's ScanRecord and is delivered through the inherited
 * mHandler, so the ScanCallback stored at start receives results on that handler's thread. Stop
 * halts the platform scan with the same callback instance and clears the stored callback.
 */
package com.dravanex.qnble.scanner;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @Desc:  5.0版本后的蓝牙扫描类
 */


@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopScanManager extends BleScanManager {
    private static final String TAG = "LollipopScanManager";
    private ScanCallback callback;


    public LollipopScanManager(Context context) {
        super(context);
    }

    @Override
    @TargetApi(21)
    public void internalStartScan(ScanCallback callback, final boolean isNotCheckGPSPermission) {
        this.callback = callback;
        List<ScanFilter> filters = ScanFilterManager.getInstance().getFilters();

        // An empty list, not null, is passed when no filters are set, so the platform then reports
        // every advertisement.
        List<android.bluetooth.le.ScanFilter> systemFilters = new ArrayList<>();

        if (filters != null && !filters.isEmpty()) {
            for (ScanFilter localFilter : filters) {
                systemFilters.add(ScanFilterTransform.buildSystemFilter(localFilter));
            }
        }
        bluetoothAdapter.getBluetoothLeScanner().startScan(systemFilters,
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                leScanCallback);
        QNLogUtils.logAndWrite(TAG, "internalStartScan");
    }

    private android.bluetooth.le.ScanCallback leScanCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        @TargetApi(21)
        public void onScanResult(int callbackType, final android.bluetooth.le.ScanResult result) {
            final ScanRecord record = ScanRecord.parseFromBytes(result.getScanRecord().getBytes());
            // callback is read inside the posted task, so if a stop runs before the task, the
            // result is dropped.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onScan(new ScanResult(result.getDevice(), record, result.getRssi()));
                    }
                }
            });
        }
    };

    @Override
    @TargetApi(21)
    void internalStopScan() {
        QNLogUtils.logAndWrite(TAG, "internalStopScan");
        // getBluetoothLeScanner returns null while Bluetooth is off, so the stop is skipped then;
        // stopping must pass the same callback instance that was used to start.
        if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
            if (null != leScanCallback) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(leScanCallback);
            }
        }
        callback = null;
    }
}
