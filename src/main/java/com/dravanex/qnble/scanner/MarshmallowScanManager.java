/*
 * Follows the same scan flow as LollipopScanManager, declared for API 23 with the Bluetooth and
 * location permissions listed in @RequiresPermission. internalStartScan stores the callback,
 * converts the ScanFilterManager filters and starts a low-latency platform scan. internalStopScan
 * stops that scan and clears the callback. Results go from MarshmallowScanCallback to
 * MarshmallowResultTask on the handler, then to the stored callback.
 */
package com.dravanex.qnble.scanner;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresPermission;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.ArrayList;
import java.util.List;

@TargetApi(23)
public class MarshmallowScanManager extends BaseScanManager {
   /**
    * Read by MarshmallowResultTask when it runs; null drops any result still queued on the
    * handler.
    */
   ScanCallback callback;
   /**
    * Kept for the manager's lifetime because stopScan only stops a scan that was started with the
    * same callback object.
    */
   private android.bluetooth.le.ScanCallback platformCallback=new MarshmallowScanCallback(this);

    public MarshmallowScanManager(Context context) {
        super(context);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH_ADMIN,
        Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION})
    @Override
    public void internalStartScan(ScanCallback callback, boolean isNotCheckGPS) {
        this.callback = callback;
        List<ScanFilter> filters = ScanFilterManager.getInstance().getFilters();
        List<android.bluetooth.le.ScanFilter> platformFilters = new ArrayList<>();
        if (filters != null && !filters.isEmpty()) {
            for (ScanFilter filter : filters) {
                platformFilters.add(ScanFilterConverter.toPlatformFilter(filter));
            }
        }
        // Filtering is left to the platform here, so delivered results get no software matching,
        // unlike the legacy path.
        bluetoothAdapter.getBluetoothLeScanner().startScan(platformFilters,
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), platformCallback);
        QNLogUtils.logAndWrite("MarshmallowScanManager", "internalStartScan");
    }

    @TargetApi(Build.VERSION_CODES.M)
    @RequiresPermission(value = Manifest.permission.BLUETOOTH_ADMIN)
    @Override
    void internalStopScan() {
        QNLogUtils.logAndWrite("MarshmallowScanManager", "internalStopScan");
        if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(platformCallback);
        }
        this.callback = null;
    }
}
