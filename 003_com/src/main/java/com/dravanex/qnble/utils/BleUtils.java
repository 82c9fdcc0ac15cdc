/*
 * Static checks of the Bluetooth environment and a classifier for scan results.
 * getBluetoothAdapter is the common way to obtain the adapter, and getBleStatus, isSupportBLE and
 * isEnable build on it to report whether BLE exists and is switched on. isLocationOpen and
 * hasLocationPermission cover the location requirements from API 23 up. isQNScale tests a parsed
 * ScanResult against the fixed advertisement patterns in checkScaleType.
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

public final class BleUtils {

    private BleUtils() {

    }

    /**
     * From API 18 the adapter comes from the BluetoothManager system service, and the method
     * returns null if that service is missing. Older releases fall back to the static default
     * adapter. Callers must handle a null result.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothAdapter bluetoothAdapter;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // 通过BluetoothManager获得该设备的蓝牙适配器BluetoothAdapter对象，API18以上才可以使用
            final BluetoothManager bluetoothManager = (BluetoothManager) context
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return null;
            } else {
                // 获得BluetoothAdapter
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return bluetoothAdapter;
    }

    /**
     * Result codes of getBleStatus; callers should compare against these names, not their numeric
     * order.
     */
    public static final int STATUS_BLE_ENABLED = 0;  //蓝牙设备可用
    public static final int STATUS_BLE_NOT_AVAILABLE = 2; // 蓝牙设备不可用
    public static final int STATUS_BLUETOOTH_DISABLED = 3; // 蓝牙开关未打开
    public static final int STATUS_BLUETOOTH_NOT_AVAILABLE = 1; //蓝牙适配器不可用



    /**
     * 检查蓝牙是否可用
     *
     * @return 蓝牙可用的状态
     */
    public static int getBleStatus(Context context) {
        // Checks run from most to least basic: missing BLE support is reported before a missing
        // adapter, which is reported before a switched-off adapter. Only one code is returned.
        if (!isSupportBLE(context)) {
            return STATUS_BLE_NOT_AVAILABLE;
        } else {
            BluetoothAdapter bluetoothAdapter = BleUtils.getBluetoothAdapter(context);
            if (bluetoothAdapter == null) {
                return STATUS_BLUETOOTH_NOT_AVAILABLE;
            } else if (!bluetoothAdapter.isEnabled()) {
                return STATUS_BLUETOOTH_DISABLED;
            }
            return STATUS_BLE_ENABLED;
        }
    }

    //检查手机是否支持蓝牙
    public static boolean isSupportBLE(Context context) {
        // 先判断是否支持BLE功能
        boolean supportBLE = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && getBluetoothAdapter(context) != null;
        // 判断系统版本，只有大于等于API18才支持，否则认为不支持
        return supportBLE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    // 判断蓝牙是否开启
    public static boolean isEnable(Context context) {
        BluetoothAdapter bluetoothAdapterLocal = BleUtils.getBluetoothAdapter(context);
        boolean enable = false;
        if (bluetoothAdapterLocal != null) {
            // An adapter that is still turning on counts as enabled here, unlike getBleStatus,
            // which relies on isEnabled alone.
            enable = bluetoothAdapterLocal.isEnabled() || bluetoothAdapterLocal.getState() == BluetoothAdapter.STATE_TURNING_ON;
        }
        return enable;
    }

    /**
     * 检查位置服务是否开启
     *
     * @return true 代表位置服务开启
     */
    public static boolean isLocationOpen(Context context) {
        // 6.0以下不需要...直接默认为true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Either the GPS provider or the network provider being enabled counts as location
            // being on.
            boolean GPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean NETWORK = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return GPS || NETWORK;
        } else {
            return true;
        }
    }

    // 检查是否有位置权限
    public static boolean hasLocationPermission(Context context) {
        // 6.0及以上的安卓系统判断方式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both coarse and fine location must be granted; holding only one of them gives false.
            return hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) && hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            // 安卓6.0以下默认返回true
            return true;
        }
    }

    public static boolean hasPermission(Context context, String permisson) {
        // ContextCompat handles releases without runtime permissions, so this can be called on any
        // API level.
        return ContextCompat.checkSelfPermission(context, permisson) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Public entry point; the whole decision is made in checkScaleType.
     */
    public static boolean isQNScale(ScanResult scanResult) {
        return checkScaleType(scanResult);
    }


    /**
     * Returns the key of the first manufacturer data entry, or 0 when there is none. SparseArray
     * keeps its keys sorted, so with several entries this is the smallest ID, which is not
     * necessarily the first one in the advertisement.
     */
    private static int decodeCompanyID(ScanRecord mScanRecord) {
        int manufacturerId = 0;
        SparseArray<byte[]> manufacturerSpecificData = mScanRecord.getManufacturerSpecificData();
        if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
            // 只解析第一个
            for (int i = 0, size = manufacturerSpecificData.size(); i < size; i++) {
                manufacturerId = manufacturerSpecificData.keyAt(i);
                break;
            }
        }
        return manufacturerId;
    }

    /**
     * Chooses one of three rules by the advertised local name: exactly QN-S3, no name at all, or
     * any other name. Each rule inspects different data, and a result that matches none of them
     * returns false.
     */
    private static boolean checkScaleType(ScanResult result) {
        String localName = result.getLocalName();
        boolean scaleType = false;
        // With the name QN-S3, a first manufacturer ID equal to either hex value below sets the
        // result to true.
        if (!TextUtils.isEmpty(localName) && localName.equals("QN-S3")) {
            SparseArray<byte[]> manufacturerSpecificData = result.getScanRecord().getManufacturerSpecificData();
            if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                int decodeValues = decodeCompanyID(result.getScanRecord());
                if (decodeValues == Integer.parseInt("ffff", 16) || decodeValues == Integer.parseInt("01A8", 16)) {
                    scaleType = true;
                }
                if (scaleType) {
                    byte[] scanRecord = result.getScanRecord().getBytes();
                    if (scanRecord != null && scanRecord.length > 30) {
                        // Formats the first five raw bytes as uppercase hex text, so bytes 02 01
                        // 06 06 09 give the string 0201060609. The comparison is made against
                        // fixed hex strings, not byte values.
                        String head = String.format("%02X%02X%02X%02X%02X", scanRecord[0], scanRecord[1], scanRecord[2], scanRecord[3], scanRecord[4]);
                        if (head.equals("0201060609")) {
                            return true;
                        } else if (head.equals("0201061BFF")) {
                            String companyID = String.format("%02X%02X", scanRecord[7], scanRecord[8]);
                            if (companyID.equals("AABB")) {
                                return true;
                            }
                        }
                    }
                }
            }
        } else if (TextUtils.isEmpty(localName)) {
            // Without a name, the raw record must be longer than 16 bytes, and bytes 2 and 3 must
            // read AA75 as hex, compared without regard to case.
            byte[] scanRecord = result.getScanRecord().getBytes();
            if (null != scanRecord && scanRecord.length > 16) {
                final String AA75 = "AA75";
                String head = String.format("%02X%02X", scanRecord[2], scanRecord[3]);
                if (AA75.equalsIgnoreCase(head)) {
                    return true;
                }
            }
        } else {
            // Any other name needs one of the four listed service UUIDs and also a first
            // manufacturer ID equal to one of the same two values used for QN-S3.
            List<ParcelUuid> serviceUuids = result.getScanRecord().getServiceUuids();
            if (serviceUuids != null) {
                if (serviceUuids.contains(ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb")) ||
                        serviceUuids.contains(ParcelUuid.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")) ||
                        serviceUuids.contains(ParcelUuid.fromString("0000feb3-0000-1000-8000-00805f9b34fb")) ||
                        serviceUuids.contains(ParcelUuid.fromString("0000181d-0000-1000-8000-00805f9b34fb"))) {
                    SparseArray<byte[]> manufacturerSpecificData = result.getScanRecord().getManufacturerSpecificData();
                    if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                        int decodeValues = decodeCompanyID(result.getScanRecord());
                        if (decodeValues == Integer.parseInt("ffff", 16) || decodeValues == Integer.parseInt("01A8", 16)) {
                            return true;
                        }
                    }
                }
            }
        }
        return scaleType;
    }

    /**
     * Convert byte array to hex string
     */
    public static String bytesToHexStr(byte[] bytes) {
        // Each byte becomes two uppercase hex digits and a space, with negative bytes printed
        // unsigned. For example, {0x0A, (byte) 0xFF} gives "0A FF " with a trailing space, and
        // null or empty input gives an empty string.
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }
}
