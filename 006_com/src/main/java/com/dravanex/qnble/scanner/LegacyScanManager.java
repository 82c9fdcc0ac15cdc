/*
 * Bridges the pre-API-21 LeScanCallback scan API to ScanListener. startScan stores the listener
 * and registers the single scanCallback instance, and stopScan clears the listener and unregisters
 * that same instance. Each raw advertisement is parsed into a ScanRecord and passed on as a
 * ScanResult with its device and RSSI.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dravanex.qnble.utils.QNLogUtils;

/**
 * 蓝牙扫描实现类（API Level &lt; 21）
 */
public class LegacyScanManager extends ScanManager {

    private ScanListener listener;

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
            // The field is read once into a local, so the null check and the call use the same
            // listener even if stopScan clears the field in between.
            ScanListener currentListener = LegacyScanManager.this.listener;
            if (currentListener != null) {
                ScanResult result = new ScanResult(device, record, rssi);
                currentListener.onScanResult(result);
            }
        }
    };


    LegacyScanManager(Context context) {
        super(context);
    }

    @Override
    void startScan(ScanListener listener) {
        this.listener = listener;
        boolean result = adapter.startLeScan(scanCallback);
        QNLogUtils.logAndWrite("LegacyScanManager", "internalStartScan:" + result);
    }



    @Override
    void stopScan() {
        QNLogUtils.logAndWrite("LegacyScanManager", "internalStopScan:内部调用停止扫描");
        // The listener is cleared before the scan stops, so any advertisement delivered after this
        // point is parsed but dropped.
        listener = null;
        if (adapter != null) {
            QNLogUtils.logAndWrite("LegacyScanManager", "internalStopScan:内部停止扫描");
            adapter.stopLeScan(scanCallback);
        }
    }

}
