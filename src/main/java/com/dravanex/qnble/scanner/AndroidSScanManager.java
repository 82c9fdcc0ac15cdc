/*
 * Runs Bluetooth LE scans through the platform LE scanner in low-latency mode, for Android 12 and
 * later. A start stores the caller's callback, converts the filters held by ScanFilterManager into
 * platform filters and registers one reused platform callback. Each result is parsed into the
 * library's ScanRecord on the arrival thread and then delivered to the stored callback through the
 * base class handler. A stop unregisters that same platform callback object and clears the stored
 * callback.
 */
package com.dravanex.qnble.scanner;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresPermission;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 31以上的扫描实现
 */
@TargetApi(Build.VERSION_CODES.M)
public class AndroidSScanManager extends BaseScanManager {

    /**
     * 扫描结果回调
     */
    ScanCallback scanCallback;

    /**
     * One instance is created per manager and reused for every scan, because stopScan matches
     * registrations by callback object; a fresh instance per start would leave earlier scans
     * running.
     */
    private android.bluetooth.le.ScanCallback leCallback = new ScanResultCallback();

    public AndroidSScanManager(Context context) {
        super(context);
    }

    @TargetApi(Build.VERSION_CODES.S)
    @RequiresPermission(allOf = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT
    })
    @Override
    public void internalStartScan(ScanCallback scanCallback, boolean isNotCheckGPS) {
        // Replaced on every start, so results delivered afterwards go to the newest caller.
        this.scanCallback = scanCallback;

        List<ScanFilter> filters = ScanFilterManager.getInstance().getFilters();
        List<android.bluetooth.le.ScanFilter> filterList = new ArrayList<>();
        // A null or empty filter list leaves filterList empty, which the platform treats as no
        // filtering, so every advertising device is reported.
        if (filters != null && !filters.isEmpty()) {
            for (ScanFilter filter : filters) {
                filterList.add(ScanFilterConverter.toPlatformFilter(filter));
            }
        }
        // Low latency is the platform's highest scan duty cycle, trading battery for faster
        // discovery.
        bluetoothAdapter.getBluetoothLeScanner().startScan(filterList, new android.bluetooth.le.ScanSettings.Builder().setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY).build(), leCallback);
        QNLogUtils.logAndWrite("AndroidSScanManager", "internalStartScan");
    }

    @TargetApi(Build.VERSION_CODES.S)
    @RequiresPermission(Manifest.permission.BLUETOOTH_SCAN)
    @Override
    void internalStopScan() {
        QNLogUtils.logAndWrite("AndroidSScanManager", "internalStopScan");
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(leCallback);
            }
        }
        // Cleared after stopping, so results already posted to the handler are dropped.
        scanCallback = null;
    }

    class ScanResultCallback extends android.bluetooth.le.ScanCallback {

        @TargetApi(Build.VERSION_CODES.S)
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            // The raw advertisement bytes are parsed before posting, so the handler task only
            // wraps the parsed record, device and RSSI.
            ScanRecord record = ScanRecord.parseFromBytes(result.getScanRecord().getBytes());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (scanCallback != null) {
                        scanCallback.onScan(new ScanResult(result.getDevice(), record, result.getRssi()));
                    }

                }
            });

        }
    }
}
