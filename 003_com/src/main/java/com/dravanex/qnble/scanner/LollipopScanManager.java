/*
 * Runs BLE scans through the API 21 scanner. internalStartScan turns the SDK filters from
 * ScanFilterManager into platform filters and starts a low-latency scan. Each result that reaches
 * leScanCallback is reparsed into the SDK's ScanRecord and posted through the inherited handler to
 * the stored ScanCallback. internalStopScan stops the platform scan and clears that callback.
 */
package com.dravanex.qnble.scanner;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
public class LollipopScanManager extends BaseScanManager {

    /**
     * Set by each start and cleared by stop. It is read on the handler thread when a result is
     * delivered, so a stop before delivery suppresses it.
     */
    private ScanCallback scanCallback;

    public LollipopScanManager(Context context) {
        super(context);
    }

    @TargetApi(21)
    @Override
    public void internalStartScan(ScanCallback scanCallback, boolean isRep) {
        this.scanCallback = scanCallback;
        List<ScanFilter> filters = ScanFilterManager.getInstance().getFilters();
        List<android.bluetooth.le.ScanFilter> platformFilters = new ArrayList<>();
        // A null or empty filter list leaves platformFilters empty, and an empty list makes the
        // platform report every advertising device.
        if (filters != null && !filters.isEmpty()) {
            for (ScanFilter filter : filters) {
                android.bluetooth.le.ScanFilter platformFilter = ScanFilterConverter.toPlatformFilter(filter);
                platformFilters.add(platformFilter);
            }
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        bluetoothAdapter.getBluetoothLeScanner().startScan(platformFilters, settings, leScanCallback);
        QNLogUtils.logAndWrite("LollipopScanManager", "internalStartScan");
    }

    @TargetApi(21)
    @Override
    void internalStopScan() {
        QNLogUtils.logAndWrite("LollipopScanManager", "internalStopScan");
        // getBluetoothLeScanner can return null while Bluetooth is off, so it is checked before
        // stopping. The same leScanCallback instance handed to startScan is the one passed here.
        if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null && null != leScanCallback) {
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
            // Parsing runs on the platform callback thread; only delivery to the SDK callback
            // moves to the handler.
            final ScanRecord scanRecord = ScanRecord.parseFromBytes(originScanRecord.getBytes());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (scanCallback != null) {
                        scanCallback.onScan(new ScanResult(result.getDevice(), scanRecord, result.getRssi()));
                    }
                }
            });
        }
    };
}
