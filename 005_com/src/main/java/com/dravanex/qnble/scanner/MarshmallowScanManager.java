/*
 * Scans through the BluetoothLeScanner API, with the location and Bluetooth permissions declared
 * on start. Filters from ScanFilterManager become platform filters, and the scan runs in
 * low-latency mode. Each platform result is reparsed into the library's ScanRecord and handed to
 * the stored ScanCallback through the inherited mHandler. Stop uses the same platform callback
 * instance and then clears the stored callback.
 */
package com.dravanex.qnble.scanner;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.support.annotation.RequiresPermission;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @Desc:  6.0版本后的蓝牙扫描类
 */

@TargetApi(23)
public class MarshmallowScanManager extends BleScanManager {
    private static final String TAG = "MarshmallowScanManager";
    /**
     * Stored at start and cleared at stop; posted result tasks read it when they run, not when the
     * result arrives.
     */
    private ScanCallback callback;


    public MarshmallowScanManager(Context context) {
        super(context);
    }

    @Override
    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    })
    @TargetApi(23)
    public void internalStartScan(ScanCallback callback, final boolean isNotCheckGPSPermission) {

        this.callback = callback;
        List<ScanFilter> filters = ScanFilterManager.getInstance().getFilters();

        List<android.bluetooth.le.ScanFilter> systemFilters = new ArrayList<>();

        // Converting the filters lets the system do the matching; with none set, the empty list
        // lets every advertisement through.
        if (filters != null && !filters.isEmpty()) {
            //添加扫描过滤
            for (ScanFilter localFilter : filters) {
                systemFilters.add(ScanFilterTransform.buildSystemFilter(localFilter));
            }
        }
        // The same leScanCallback instance must later be passed to stopScan, or the platform scan
        // keeps running.
        bluetoothAdapter.getBluetoothLeScanner().startScan(systemFilters,
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                leScanCallback);
        QNLogUtils.logAndWrite(TAG, "internalStartScan");
    }

    private android.bluetooth.le.ScanCallback leScanCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        @TargetApi(21)
        public void onScanResult(int callbackType, final android.bluetooth.le.ScanResult result) {

            // Parsed on the platform callback thread before posting, so the task only captures the
            // parsed record and the platform result.
            final ScanRecord record = ScanRecord.parseFromBytes(result.getScanRecord().getBytes());
            //通过mHandler回调扫描结果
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
    @TargetApi(23)
    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    void internalStopScan() {
        QNLogUtils.logAndWrite(TAG, "internalStopScan");
        // getBluetoothLeScanner returns null when Bluetooth is off, so the platform stop is
        // skipped then; callback is still cleared, so queued result tasks are dropped.
        if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(leScanCallback);
        }
        callback = null;
    }
}
