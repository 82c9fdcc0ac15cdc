/*
 * Runs a Bluetooth LE scan through the platform LE scanner with no filters and in low-latency
 * mode. Each platform result becomes a ScanResult with a parsed scan record, and each result or
 * failure is handed to the current listener by posting it onto the inherited handler. startScan2
 * stores the listener and stopScan2 clears it, so deliveries still queued after a stop are dropped
 * by the null check.
 */
package com.dravanex.qnble.scanner;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopScanManager extends ScanManager {

    /**
     * Set by startScan2 and cleared by stopScan2; it is read only inside posted runnables, so its
     * value when each runnable runs decides whether the event is delivered.
     */
    private ScanListener listener;

    public LollipopScanManager(Context c) {
        super(c);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void startScan2(ScanListener listener) {
        this.listener = listener;
        // An empty filter list reports every advertising device, and low-latency mode trades
        // battery for the fastest discovery. The same scanCallback instance must later be passed
        // to stopScan so the platform can match and end this scan.
        bluetoothAdapter.getBluetoothLeScanner().startScan(new ArrayList<ScanFilter>(),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        QNLogUtils.logAndWrite("LollipopScanManager", "internalStartScan");
    }

    private ScanCallback scanCallback = new ScanCallback() {

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onScanResult(int callbackType, final android.bluetooth.le.ScanResult result) {
            // The record bytes are parsed on the callback thread before posting, so the runnable
            // captures the decoded data together with the platform result.
            final ScanRecordData scanRecordData = new ScanRecordData(result.getScanRecord().getBytes());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (LollipopScanManager.this.listener != null) {
                        LollipopScanManager.this.listener.onDeviceFound(new ScanResult(result.getDevice(), scanRecordData, result.getRssi()));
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
                        LollipopScanManager.this.listener.onScanFailed(errorCode);
                    }
                }
            });
        }
    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    void stopScan2() {
        QNLogUtils.logAndWrite("LollipopScanManager", "internalStopScan");
        if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        // Cleared after stopping so any results already posted to the handler find no listener and
        // are discarded.
        listener = null;
    }
}
