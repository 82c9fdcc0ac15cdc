/*
 * Runs BLE scans in low-latency mode through the BluetoothLeScanner on Marshmallow and later, with
 * missing-permission lint checks suppressed. The shared ScanFilterManager filters are converted
 * into platform filters. internalStartScan records the caller's callback and starts the scanner
 * with a single MarshmallowScanCallback created with the manager. internalStopScan passes that
 * same instance to stopScan, then clears the callback and notifies externalScanScheduler, as start
 * does.
 */
package com.dravanex.qnble.scanner;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.M)
public class MarshmallowScanManager extends BleScanManager{

    ScanCallback scanCallback;

    /**
     * Reused for every start and stop, because stopScan identifies the scan to end by this object;
     * replacing it between the two calls would leave the first scan running.
     */
    private android.bluetooth.le.ScanCallback leScanCallback = new MarshmallowScanCallback(this);

    public MarshmallowScanManager(Context context) {
        super(context);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("MissingPermission")
    public void internalStartScan(ScanCallback callback, boolean allowDuplicates) {
        this.scanCallback = callback;

        List<com.dravanex.qnble.scanner.ScanFilter> lollipopFilters = ScanFilterManager.getInstance().getFilters();
        // An empty list puts no filter on the platform scan, so all devices are reported.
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
        QNLogUtils.logAndWrite("MarshmallowScanManager", "internalStartScan");
        if (externalScanScheduler != null) {
            externalScanScheduler.onRealStartScan();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("MissingPermission")
    void internalStopScan() {
        QNLogUtils.logAndWrite("MarshmallowScanManager", "internalStopScan");
        if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
            bluetoothAdapter.getBluetoothLeScanner()
                    .stopScan(leScanCallback);
        }
        this.scanCallback = null;
        if (externalScanScheduler != null) {
            externalScanScheduler.onRealStopScan();
        }
    }

}
