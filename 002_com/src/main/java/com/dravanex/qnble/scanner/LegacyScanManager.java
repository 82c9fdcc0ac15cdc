/*
 * Runs BLE scans through the older BluetoothAdapter.startLeScan API. Each raw advertisement is
 * parsed and checked against the shared ScanFilterManager filters in software, and matches go to
 * the callback given at start. internalStartScan stores that callback and a fresh LeScanCallback.
 * internalStopScan clears the callback first, then stops the adapter with that same LeScanCallback
 * instance, and both methods notify externalScanScheduler.
 */
package com.dravanex.qnble.scanner;

import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.List;

public class LegacyScanManager extends BleScanManager {

    private ScanCallback scanCallback;

    //开始和停止扫描需使用同一个回调
    private BluetoothAdapter.LeScanCallback leScanCallback;

    LegacyScanManager(Context context) {
        super(context);
    }

    @RequiresApi(JELLY_BEAN_MR2)
    @Override
    void internalStartScan(ScanCallback callback, final boolean allowDuplicates) {
        this.scanCallback = callback;

        boolean scanResult = false;
        if (bluetoothAdapter != null) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                    ScanRecord sRecord = ScanRecord.parseFromBytes(scanRecord);

                    // Reads the field once so the null check and the onScan call use the same
                    // reference, even if internalStopScan clears the field on another thread in
                    // between.
                    ScanCallback cb = scanCallback;
                    if (cb != null) {

                        ScanResult result = new ScanResult(device, sRecord, rssi);

                        List<ScanFilter> lollipopFilters = ScanFilterManager.getInstance().getFilters();
                        // With no registered filters every result is delivered; otherwise a result
                        // is delivered only when matchFilter accepts it.
                        if (lollipopFilters == null
                                || lollipopFilters.isEmpty()
                                || ScanFilterManager.getInstance().matchFilter(lollipopFilters, result)) {
                            cb.onScan(result);
                        }
                    }
                }
            };
            scanResult = bluetoothAdapter.startLeScan(leScanCallback);
        }
        QNLogUtils.logAndWrite("LegacyScanManager", "internalStartScan:" + scanResult);
        if (externalScanScheduler != null) {
            externalScanScheduler.onRealStartScan();
        }
    }

    @RequiresApi(JELLY_BEAN_MR2)
    @Override
    void internalStopScan() {
        QNLogUtils.logAndWrite("LegacyScanManager", "internalStopScan:内部调用停止扫描");
        // Cleared before stopping so that results still arriving from the adapter are dropped by
        // the null check in onLeScan.
        this.scanCallback = null;
        if (bluetoothAdapter != null) {
            QNLogUtils.logAndWrite("LegacyScanManager", "internalStopScan:内部停止扫描");
            if (leScanCallback != null) {
                bluetoothAdapter.stopLeScan(leScanCallback);
                leScanCallback = null;
            }
        }
        if (externalScanScheduler != null) {
            externalScanScheduler.onRealStopScan();
        }
    }

}
