/*
 * Runs BLE scans for API 23 and above in the same way as the API 21 manager. It converts the SDK
 * filters to platform filters so the Bluetooth stack does the filtering, and scans in low-latency
 * mode. Each result is parsed into the SDK ScanRecord and posted on the inherited handler, and the
 * stored ScanCallback receives it only if it is still set when the posted task runs. The start
 * annotation asks for Bluetooth and both location permissions.
 */
package com.dravanex.qnble.scanner;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.support.annotation.RequiresPermission;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.ArrayList;
import java.util.List;

@TargetApi(23)
public class MarshmallowScanManager extends BaseScanManager {

    /**
     * Holds the callback of the current scan; internalStopScan sets it to null, and the posted
     * tasks check it before calling onScan.
     */
    private ScanCallback scanCallback;

    public MarshmallowScanManager(Context context) {
        super(context);
    }

    @TargetApi(23)
    @RequiresPermission(allOf = {"android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"})
    @Override
    public void internalStartScan(ScanCallback scanCallback, boolean isRep) {
        this.scanCallback = scanCallback;
        List<ScanFilter> filters = ScanFilterManager.getInstance().getFilters();
        List<android.bluetooth.le.ScanFilter> platformFilters = new ArrayList<>();
        // Null or empty filters produce an empty platform list, which means no filtering and every
        // device is reported.
        if (filters != null && !filters.isEmpty()) {
            for (ScanFilter filter : filters) {
                android.bluetooth.le.ScanFilter platformFilter = ScanFilterConverter.toPlatformFilter(filter);
                platformFilters.add(platformFilter);
            }
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        bluetoothAdapter.getBluetoothLeScanner().startScan(platformFilters, settings, leScanCallback);
        QNLogUtils.logAndWrite("MarshmallowScanManager", "internalStartScan");
    }

    @TargetApi(23)
    @RequiresPermission("android.permission.BLUETOOTH_ADMIN")
    @Override
    void internalStopScan() {
        QNLogUtils.logAndWrite("MarshmallowScanManager", "internalStopScan");
        // The scanner is checked for null because the platform returns none while Bluetooth is
        // off. leScanCallback is a field created with the object, so it is never null here.
        if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(leScanCallback);
        }
        scanCallback = null;
    }

    private android.bluetooth.le.ScanCallback leScanCallback = new android.bluetooth.le.ScanCallback() {
        @TargetApi(21)
        @Override
        public void onScanResult(int callbackType, final android.bluetooth.le.ScanResult result) {
            // 将原生的ScanRecord转为SDK需要的ScanRecord
            android.bluetooth.le.ScanRecord originScanRecord = result.getScanRecord();
            final ScanRecord scanRecord = ScanRecord.parseFromBytes(originScanRecord.getBytes());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Results posted before a stop but run after it see null here and are dropped.
                    if (scanCallback != null) {
                        scanCallback.onScan(new ScanResult(result.getDevice(), scanRecord, result.getRssi()));
                    }
                }
            });

        }
    };
}
