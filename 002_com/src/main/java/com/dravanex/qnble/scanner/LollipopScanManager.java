/*
 * Runs BLE scans in low-latency mode through the Lollipop BluetoothLeScanner. The shared
 * ScanFilterManager filters are translated into platform filters, so matching happens in the
 * Bluetooth stack. internalStartScan records the caller's callback and starts the scanner with one
 * LollipopScanCallback kept for the manager's lifetime. internalStopScan stops with that same
 * instance, clears the callback and, like start, notifies externalScanScheduler.
 */
package com.dravanex.qnble.scanner;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopScanManager extends BleScanManager {

    ScanCallback scanCallback;

    /**
     * Created once per manager so that stopScan receives the exact object passed to startScan,
     * which the platform uses to find the scan to stop.
     */
    private android.bluetooth.le.ScanCallback leScanCallback = new LollipopScanCallback(this);


    public LollipopScanManager(Context context) {
        super(context);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void internalStartScan(ScanCallback callback, boolean allowDuplicates) {
        this.scanCallback = callback;
        List<com.dravanex.qnble.scanner.ScanFilter> lollipopFilters = ScanFilterManager.getInstance().getFilters();
        // Left empty when no filters are registered, which makes the platform report every device.
        List<ScanFilter> filters = new ArrayList<>();

        if (lollipopFilters != null
                && !lollipopFilters.isEmpty()) {
            for (com.dravanex.qnble.scanner.ScanFilter scanFilter : lollipopFilters) {
                filters.add(ScanFilterConverter.toPlatformFilter(scanFilter));
            }
        }

        bluetoothAdapter.getBluetoothLeScanner()
                .startScan(filters,
                        new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                        leScanCallback);
        QNLogUtils.logAndWrite("LollipopScanManager", "internalStartScan");
        if (externalScanScheduler != null) {
            externalScanScheduler.onRealStartScan();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void internalStopScan() {
        QNLogUtils.logAndWrite("LollipopScanManager", "internalStopScan");
        // getBluetoothLeScanner returns null while Bluetooth is off, so the scanner is checked
        // before stopping.
        if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null && leScanCallback != null) {
            bluetoothAdapter.getBluetoothLeScanner()
                    .stopScan(leScanCallback);
        }
        this.scanCallback = null;
        if (externalScanScheduler != null) {
            externalScanScheduler.onRealStopScan();
        }
    }

}
