/*
 * Scans through BluetoothLeScanner on API 21 and later. internalStartScan stores the callback,
 * converts the ScanFilterManager filters and starts a low-latency scan with a single
 * LollipopScanCallback. Results pass through the handler to the stored callback. internalStopScan
 * stops the platform scan and clears the callback.
 */
package com.dravanex.qnble.scanner;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
public class LollipopScanManager extends BaseScanManager {
   /**
    * Package-visible so LollipopResultTask can read it; null makes queued results get discarded.
    */
   ScanCallback callback;
   /**
    * One instance for the manager's lifetime, because stopScan must get the same callback object
    * that startScan received.
    */
   private android.bluetooth.le.ScanCallback platformCallback=new LollipopScanCallback(this);

    public LollipopScanManager(Context context) {
        super(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void internalStartScan(ScanCallback callback, boolean isNotCheckGPS) {
        this.callback = callback;
        List<ScanFilter> filters = ScanFilterManager.getInstance().getFilters();
        // An empty list is passed when no filters are set.
        List<android.bluetooth.le.ScanFilter> platformFilters = new ArrayList<>();
        if (filters != null && !filters.isEmpty()) {
            for (ScanFilter filter : filters) {
                platformFilters.add(ScanFilterConverter.toPlatformFilter(filter));
            }
        }
        bluetoothAdapter.getBluetoothLeScanner().startScan(platformFilters,
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), platformCallback);
        QNLogUtils.logAndWrite("LollipopScanManager", "internalStartScan");
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    void internalStopScan() {
        QNLogUtils.logAndWrite("LollipopScanManager", "internalStopScan");
        if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null && platformCallback != null) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(platformCallback);
        }
        this.callback = null;
    }
}
