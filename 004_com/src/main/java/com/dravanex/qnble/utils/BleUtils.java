/*
 * Static Bluetooth LE helpers that resolve the adapter, reduce Bluetooth availability to one of
 * four status codes, check the location-service and permission prerequisites, and decide from a
 * scan result whether the advertiser is a supported scale. Every adapter-based check goes through
 * getBluetoothAdapter, so its API-level branch governs them all. Scale detection follows one of
 * three paths chosen by the advertised local name. Those paths inspect raw advertisement bytes,
 * service UUIDs and the manufacturer-data key.
 */
package com.dravanex.qnble.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;

import java.util.List;
import java.util.UUID;

/**
 * Description: Ble utils.
 */

public final class BleUtils {
    /**
     * Return codes of getBleStatus; its checks run in a fixed order, so only the first failing
     * condition is reported.
     */
    public static final int STATUS_BLE_ENABLED = 0;
    public static final int STATUS_BLUETOOTH_NOT_AVAILABLE = 1;
    public static final int STATUS_BLE_NOT_AVAILABLE = 2;
    public static final int STATUS_BLUETOOTH_DISABLED = 3;

    private BleUtils() {
    }


    /**
     * On API 18 and later the adapter comes from BluetoothManager, and the method returns null
     * when that system service is absent; older releases fall back to the default adapter. A null
     * result means no usable adapter.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothAdapter bluetoothAdapter = null;
        //noinspection ConstantConditions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager == null) {
                return null;
            }
            bluetoothAdapter = manager.getAdapter();
        } else {
            //noinspection deprecation
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return bluetoothAdapter;
    }


    /**
     * 返回蓝牙使用状态
     */
    public static int getBleStatus(Context context) {
        // isSupportBLE already requires the LE system feature, a non-null adapter and API 18 or
        // later, so any of those missing yields STATUS_BLE_NOT_AVAILABLE.
        if (!isSupportBLE(context)) {
            return STATUS_BLE_NOT_AVAILABLE;
        }
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);
        if (bluetoothAdapter == null) {
            return STATUS_BLUETOOTH_NOT_AVAILABLE;
        }
        // An adapter that is still turning on counts as disabled here, unlike in isEnable.
        if (!bluetoothAdapter.isEnabled()) {
            return STATUS_BLUETOOTH_DISABLED;
        }
        return STATUS_BLE_ENABLED;
    }

    public static boolean isSupportBLE(Context context) {
        return context.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && getBluetoothAdapter(context) != null
                && Build.VERSION.SDK_INT >= 18;
    }

    /**
     * @return true if the Bluetooth adapter is enabled or turning on
     */
    public static boolean isEnable(Context context) {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);
        // STATE_TURNING_ON is accepted, so this returns true during start-up, before isEnabled
        // does.
        return bluetoothAdapter != null && (bluetoothAdapter.isEnabled()
                || bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON);
    }

    public static boolean isLocationOpen(Context context) {
        // Before Android 6.0 location services are not checked and true is returned; from 6.0 on,
        // either the GPS or the network provider being enabled is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);

            // 获取GPS是否可用
            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // 获取网络定位是否可用
            boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            return (gps || network);
        }
        return true;
    }


    public static boolean hasLocationPermission(Context context) {
        // From Android 6.0 on, both coarse and fine location must be granted; earlier releases
        // grant permissions at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean has = hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
            return has && hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return true;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * 判断是否为支持的体重秤
     */
    public static boolean isQNScale(ScanResult result) {
        return checkScaleType(result);
    }


    /**
     * SparseArray keeps its keys in ascending order, so keyAt(0) is the smallest company ID in the
     * record; 0 is returned when there is no manufacturer data.
     */
    private static int decodeCompanyID(ScanRecord scanRecord) {
        int id = 0;
        SparseArray<byte[]> manufacturerData = scanRecord.getManufacturerSpecificData();
        if (manufacturerData != null && manufacturerData.size() > 0) {
            id = manufacturerData.keyAt(0);
        }
        return id;

    }

    /**
     * 判断是否为支持的体重秤
     * 1:判断广播包的manufacturerData 数据是否存在)
     * 2:判断companyID 是否 ffff 或 01a8
     * 3:获取 厂商数据，判断厂商数据长度，判断正否存在，
     * 4:根据不同厂商数据规则判断是否为支持的体重秤
     */
    private static boolean checkScaleType(ScanResult result) {
        boolean isQNScale = false;
        byte[] scanRecord;

        // The local name picks the path: exactly "QN-S3", empty or null, or any other name. Each
        // path leaves isQNScale false unless all of its checks pass.
        String localName = result.getLocalName();
        if (!TextUtils.isEmpty(localName) && (localName.equals("QN-S3"))) { //蓝牙名为 QN-S3 时
            SparseArray<byte[]> manufacturerData = result.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData != null && manufacturerData.size() > 0) { //1:判断广播包的manufacturerData 数据是否存在
                int companyID = decodeCompanyID(result.getScanRecord());
                if (companyID == Integer.parseInt("ffff", 16) || companyID == Integer.parseInt("01a8", 16)) {//2:判断companyID 是否 ffff 或 01a8
                    scanRecord = result.getScanRecord().getBytes();
                    // Requiring more than 30 bytes also guarantees that indices 0 to 4 exist for
                    // the prefix read below.
                    if (scanRecord != null && scanRecord.length > 30) { //3:获取 厂商数据，判断厂商数据长度，判断正否存在，

                        // Each byte is formatted as two uppercase hex digits, so the first five
                        // bytes must match the fixed ten-character string exactly.
                        String tempStr = String.format("%02X%02X%02X%02X%02X", scanRecord[0], scanRecord[1], scanRecord[2], scanRecord[3], scanRecord[4]);
                        if (tempStr.equals("0201060609")) {
                            isQNScale = true;
                        }

                    }
                }

            }
        } else if (TextUtils.isEmpty(localName)) { // 当蓝牙名为空时根据广播数据包识别
            // With no name, only bytes 2 and 3 of the raw record are compared, and the record must
            // be longer than 16 bytes.
            scanRecord = result.getScanRecord().getBytes();
            if (null != scanRecord && scanRecord.length > 16) {
                String temp = String.format("%02X%02X", scanRecord[2], scanRecord[3]);

                if ("AA75".equalsIgnoreCase(temp)) {
                    isQNScale = true;
                }
            }
        } else {
            // For any other name, a match needs one of the four listed service UUIDs plus a
            // manufacturer key of ffff or 01a8; no raw bytes are inspected on this path.
            List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
            if (uuids != null) {
                if (uuids.contains(new ParcelUuid(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")))
                        || uuids.contains(new ParcelUuid(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")))
                        || uuids.contains(new ParcelUuid(UUID.fromString("0000feb3-0000-1000-8000-00805f9b34fb")))
                        || uuids.contains(new ParcelUuid(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb")))) {
                    SparseArray<byte[]> manufacturerData = result.getScanRecord().getManufacturerSpecificData();
                    if (manufacturerData != null && manufacturerData.size() > 0) { //1:判断广播包的manufacturerData 数据是否存在
                        int companyID = decodeCompanyID(result.getScanRecord());
                        if (companyID == Integer.parseInt("ffff", 16) || companyID == Integer.parseInt("01a8", 16)) {//2:判断companyID 是否 ffff 或 01a8
                            isQNScale = true;
                        }
                    }
                }
            }
        }
        return isQNScale;

    }


    /**
     * Each byte becomes two uppercase hex digits and a space, so {0x0A, (byte) 0xFF} gives "0A FF
     * " with a trailing space; null or empty input gives "".
     */
    public static String bytesToHexStr(byte[] val) {
        if (val == null || val.length == 0) return "";
        final StringBuilder buf = new StringBuilder();
        // 每个字节转换成两位16进制字符，以空格分隔
        for (byte b : val) {
            buf.append(String.format("%02X ", b));
        }
        return buf.toString();
    }
}
