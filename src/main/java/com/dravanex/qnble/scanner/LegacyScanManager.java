/*
 * Runs BLE scans with the pre-API 21 BluetoothAdapter.startLeScan call, which takes no filters.
 * The SDK filters from ScanFilterManager are therefore applied here in software to each parsed
 * result before it reaches the ScanCallback. Start stores the callback and starts the scan, and
 * stop clears the callback and stops the scan with the same leScanCallback instance.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.List;

public class LegacyScanManager extends BaseScanManager {
    private ScanCallback scanCallback;

    // 停止扫描时需传入与开始扫描相同的回调对象
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // 将原生的ScanRecord转为SDK需要的ScanRecord
            ScanRecord scanRecordObj = ScanRecord.parseFromBytes(scanRecord);
            // The field is read once into a local, so a stop that clears it mid-callback cannot
            // null it between the check and onScan.
            ScanCallback callback = scanCallback;
            if (callback != null) {
                // 构建我们的ScanResult
                ScanResult scanResult = new ScanResult(device, scanRecordObj, rssi);
                List<ScanFilter> filters = ScanFilterManager.getInstance().getFilters();
                // With no filters every result is delivered; otherwise only the results that
                // matchFilter accepts. Delivery happens directly on the platform callback thread,
                // not through handler as in the API 21 managers.
                if (filters != null && !filters.isEmpty()) {
                    if (ScanFilterManager.getInstance().matchFilter(filters, scanResult)) {
                        callback.onScan(scanResult);
                    }
                } else {
                    callback.onScan(scanResult);
                }
            }
        }
    };

    LegacyScanManager(Context context) {
        super(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    void internalStartScan(ScanCallback scanCallback, boolean isNotCheckGPS) {
        this.scanCallback = scanCallback;
        boolean success = false;
        if (bluetoothAdapter != null) {
            success = bluetoothAdapter.startLeScan(leScanCallback);
        }
        QNLogUtils.logAndWrite("LegacyScanManager", "internalStartScan:" + success);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    void internalStopScan() {
        QNLogUtils.logAndWrite("LegacyScanManager", "internalStopScan:内部调用停止扫描");
        // The callback is cleared before stopping, so results that arrive while the stop is in
        // progress are dropped.
        scanCallback = null;
        if (bluetoothAdapter != null) {
            QNLogUtils.logAndWrite("LegacyScanManager", "internalStopScan:内部停止扫描");
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }
}
