/*
 * Static helpers that report whether Bluetooth LE can be used. They fetch the adapter through the
 * system BluetoothManager, reduce the adapter state to one of four status codes, and check
 * location providers and the coarse location permission. getBleStatus and isEnable both go through
 * getBluetoothAdapter, so a missing BluetoothManager is treated the same as a missing adapter.
 */
package com.dravanex.qnble.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

public final class BleUtils {
    private BleUtils() {
    }

    /**
     * Codes returned by getBleStatus; each non-zero value names the first check in that method
     * that failed.
     */
    public static final int STATUS_BLE_ENABLED = 0;
    public static final int STATUS_BLUETOOTH_NOT_AVAILABLE = 1;
    public static final int STATUS_BLE_NOT_AVAILABLE = 2;
    public static final int STATUS_BLUETOOTH_DISABLED = 3;

    /**
     * Obtain a reference to the BluetoothAdapter
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    /**
     * Returns the Bluetooth status.
     */
    public static int getBleStatus(Context context) {
        // Checks run in order from hardware feature to adapter to enabled state, so a device
        // without LE support reports STATUS_BLE_NOT_AVAILABLE even if it also has no adapter.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return STATUS_BLE_NOT_AVAILABLE;
        final BluetoothAdapter adapter = getBluetoothAdapter(context);
        if (adapter == null)
            return STATUS_BLUETOOTH_NOT_AVAILABLE;
        if (!adapter.isEnabled())
            return STATUS_BLUETOOTH_DISABLED;
        return STATUS_BLE_ENABLED;
    }

    /**
     * Checks if the Bluetooth adapter is not null and is enabled or turning on.
     */
    public static boolean isEnable(Context context) {
        final BluetoothAdapter adapter = getBluetoothAdapter(context);

        // An adapter that is still turning on counts as enabled here, while getBleStatus would
        // report STATUS_BLUETOOTH_DISABLED for it because isEnabled is true only once the adapter
        // is fully on.
        if (adapter != null && (adapter.isEnabled() || adapter.getState() == BluetoothAdapter.STATE_TURNING_ON)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isLocationOpen(final Context context) {
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // 判断是否开启GPS
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // 判断是否开启网络定位
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Either provider on its own is enough for location to count as open.
        return isGpsEnabled || isNetworkEnabled;
    }

    public static boolean hasLocationPermission(Context context) {
        // Only the coarse location permission is checked.
        return hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

}
