/*
 * Scans through the pre-Lollipop BluetoothAdapter LE API. Each raw advertisement is parsed into a
 * ScanRecord and checked against the ScanFilterManager filters in software, and matching results
 * go to the stored ScanCallback. internalStartScan stores the callback before starting the adapter
 * scan. internalStopScan clears it first, so results that arrive before the adapter stops are
 * dropped.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.List;

public class LegacyScanManager extends BaseScanner {
    /**
     * Null between scans. onLeScan reads it once into a local, so the null check and the onScan
     * call always see the same value.
     */
    private ScanCallback callback;
    // 启动和停止扫描须使用同一个回调实例
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
            ScanCallback cb = LegacyScanManager.this.callback;
            if (cb != null) {
                ScanResult result = new ScanResult(device, record, rssi);
                List<ScanFilter> filters = ScanFilterManager.getInstance().getFilters();
                // With no filters every result is delivered; otherwise only results that
                // matchFilter accepts reach the callback.
                if (filters != null && !filters.isEmpty()) {
                    if (ScanFilterManager.getInstance().matchFilter(filters, result)) {
                        cb.onScan(result);
                    }
                } else {
                    cb.onScan(result);
                }
            }
        }
    };

    LegacyScanManager(Context context) {
        super(context);
    }

    @RequiresApi(api = 18)
    @Override
    void internalStartScan(ScanCallback callback, boolean repeatScan) {
        this.callback = callback;
        // Stays false when there is no adapter, so the log shows that no scan started.
        boolean result = false;
        if (bluetoothAdapter != null) {
            result = bluetoothAdapter.startLeScan(leScanCallback);
        }
        QNLogUtils.logAndWrite("LegacyScanManager", "internalStartScan:" + result);
    }

    @RequiresApi(api = 18)
    @Override
    void internalStopScan() {
        QNLogUtils.logAndWrite("LegacyScanManager", "internalStopScan:内部调用停止扫描");
        this.callback = null;
        if (bluetoothAdapter != null) {
            QNLogUtils.logAndWrite("LegacyScanManager", "internalStopScan:内部停止扫描");
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }
}
