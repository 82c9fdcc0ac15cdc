/*
 * Static helpers that report whether BLE scanning can run. They check whether the system declares
 * the BLE feature, whether an adapter exists and is on, whether a location provider is enabled,
 * and whether location permissions are granted. getBleStatus combines the first three checks into
 * one of the STATUS_ codes. Each of the other methods answers a single yes/no question.
 */
package com.dravanex.qnble.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

/**
 * 蓝牙工具类
 */

public final class BleUtils {

    /**
     * 蓝牙状态 - 正常
     */
    public static final int STATUS_BLE_ENABLED = 0;
    /**
     * 蓝牙状态 - 设备不可用
     */
    public static final int STATUS_BLUETOOTH_NOT_AVAILABLE = 1;
    /**
     * 蓝牙状态 - 系统不支持蓝牙
     */
    public static final int STATUS_BLE_NOT_AVAILABLE = 2;
    /**
     * 蓝牙状态 - 蓝牙未打开
     */
    public static final int STATUS_BLUETOOTH_DISABLED = 3;

    private BleUtils() {}

    /**
     * 获取蓝牙适配器
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Returns null when the system has no BluetoothManager, and getBleStatus treats that the
        // same as having no adapter.
        return bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    /**
     * The checks run in order and the first failure wins. Without the BLE feature the result is
     * STATUS_BLE_NOT_AVAILABLE even if an adapter exists; without an adapter it is
     * STATUS_BLUETOOTH_NOT_AVAILABLE; and an adapter that is off gives STATUS_BLUETOOTH_DISABLED.
     */
    public static int getBleStatus(Context context) {
        //Use this check to determine whether BLE is supported on the device.  Then you can
        //selectively disable BLE-related features.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return STATUS_BLE_NOT_AVAILABLE;
        }

        final BluetoothAdapter adapter = getBluetoothAdapter(context);

        if (adapter == null) {
            return STATUS_BLUETOOTH_NOT_AVAILABLE;
        }
        if (!adapter.isEnabled()) {
            return STATUS_BLUETOOTH_DISABLED;
        }
        return STATUS_BLE_ENABLED;
    }

    /**
     * 检查蓝牙是否开启
     */
    public static boolean isEnable(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        // An adapter that is still turning on already counts as enabled here, unlike in
        // getBleStatus, which accepts only isEnabled.
        return null != adapter && (adapter.isEnabled() || adapter.getState() == BluetoothAdapter.STATE_TURNING_ON);
    }

    /**
     * 位置信息是否开启
     */
    public static boolean isLocationOpen(Context context) {
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return  gps || network; // 只要有一个开启就算true
    }

    /**
     * 是否同时拥有粗略位置和精准位置权限
     * */
    public static boolean hasLocationPermission(Context context) {
        // Both permissions are required, so holding only the coarse one returns false.
        return hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) //粗略位置权限
                && hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION); //精准位置权限
    }

    /**
     * 单个权限判断方法
     */
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
