/*
 * Scans for devices through the older BluetoothAdapter.startLeScan API. Each raw advertisement is
 * parsed into a ScanRecord, wrapped in a ScanResult, checked in software against the filters in
 * ScanFilterManager, and passed to the ScanCallback given at start. Start stores that callback and
 * stop clears it, so results that arrive after a stop are dropped.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.List;

/**
 * @Desc: 初始版本的蓝牙扫描类
 */


public class LegacyScanManager extends BleScanManager {
    private static final String TAG = "LegacyScanManager";
    /**
     * Copied into a local once per result, so a stop that nulls it during a callback cannot lead
     * to a call on null.
     */
    private ScanCallback callback;

    // 开始与停止扫描需使用同一个回调实例
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            ScanRecord scanRecordParsed = ScanRecord.parseFromBytes(scanRecord);
            //避免在回调中做耗时操作,以免阻塞后续结果
            ScanCallback cb = callback;
            if (cb != null) {
                ScanResult scanResult = new ScanResult(device, scanRecordParsed, rssi);
                List<ScanFilter> filters = ScanFilterManager.getInstance().getFilters();
                // With no filters, every result passes; otherwise only results accepted by
                // matchFilter are delivered, since this API takes no platform filters.
                if (filters == null || filters.isEmpty()) {
                    cb.onScan(scanResult);
                } else {
                    boolean ret = ScanFilterManager.getInstance().matchFilter(filters, scanResult);
                    if (ret) {
                        cb.onScan(scanResult);
                    }
                }
            }
        }
    };

    LegacyScanManager(Context context) {
        super(context);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    void internalStartScan(final ScanCallback callback, boolean isNotCheckGPSPermission) {
        this.callback = callback;

        // Stays false when there is no adapter, so the log shows whether the platform accepted the
        // scan.
        boolean isStart = false;
        if (bluetoothAdapter != null) {
            isStart = bluetoothAdapter.startLeScan(leScanCallback);
        }
        QNLogUtils.logAndWrite(TAG, "internalStartScan:" + isStart);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    void internalStopScan() {
        QNLogUtils.logAndWrite(TAG, "internalStopScan:内部调用停止扫描");
        callback = null;
        if (bluetoothAdapter != null) {
            QNLogUtils.logAndWrite(TAG, "internalStopScan:内部停止扫描");
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

}
