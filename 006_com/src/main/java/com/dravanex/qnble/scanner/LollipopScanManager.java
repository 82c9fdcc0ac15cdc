/*
 * Runs API-21 BLE scanning through BluetoothLeScanner and relays its results and failures to a
 * ScanListener on the inherited handler. startScan stores the listener and starts an unfiltered,
 * low-latency scan with the one scanCallback instance. stopScan stops that instance and clears the
 * listener. The listener is checked again inside each posted Runnable, so callbacks queued before
 * stopScan are discarded once the listener is null.
 */
package com.dravanex.qnble.scanner;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.ArrayList;

/**
 * 蓝牙扫描实现类（API Level &gt;= 21）
 */
@TargetApi(21)
public class LollipopScanManager extends ScanManager {

    private ScanListener listener;

    public LollipopScanManager(Context context) {
        super(context);
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @TargetApi(21)
        @Override
        public void onScanResult(int callbackType, final android.bluetooth.le.ScanResult result) {
            // The advertisement bytes are parsed on the scan callback's thread before posting;
            // only the listener call runs on the handler.
            final ScanRecord record = ScanRecord.parseFromBytes(result.getScanRecord().getBytes());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (LollipopScanManager.this.listener != null) {
                        listener.onScanResult(new ScanResult(result.getDevice(),
                                record, result.getRssi()));
                    }
                }
            });
        }

        @Override
        public void onScanFailed(final int errorCode) {
            QNLogUtils.logAndWrite("LollipopScanManager", "onScanFailed:" + errorCode);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (LollipopScanManager.this.listener != null) {
                        listener.onScanFailed(errorCode);
                    }
                }
            });
        }
    };


    @Override
    @TargetApi(21)
    public void startScan(ScanListener listener) {
        this.listener = listener;
        // An empty filter list means every advertisement is reported, and low-latency mode favours
        // fast discovery over battery use.
        adapter.getBluetoothLeScanner().startScan(
                new ArrayList<android.bluetooth.le.ScanFilter>(),
                new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build(),
                scanCallback);
        QNLogUtils.logAndWrite("LollipopScanManager", "internalStartScan");
    }

    @Override
    @TargetApi(21)
    void stopScan() {
        QNLogUtils.logAndWrite("LollipopScanManager", "internalStopScan");
        // Both the adapter and the scanner are checked, because getBluetoothLeScanner returns null
        // while Bluetooth is off.
        if (adapter != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        listener = null;

    }
}
