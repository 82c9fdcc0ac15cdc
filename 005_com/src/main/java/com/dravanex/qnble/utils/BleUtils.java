/*
 * Static Bluetooth LE helpers. getBleStatus folds feature support, adapter presence and adapter
 * state into four status codes. The location helpers cover prerequisites that are checked only
 * from API 23. isQNScale passes a ScanResult to checkScaleType, which picks a test by local name
 * and then matches raw advertisement bytes, the company ID from decodeCompanyID, or the advertised
 * service UUIDs.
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

public final class BleUtils {
    private BleUtils() {
    }

    /**
     * From API 18 the adapter comes from the BluetoothManager service, and the result is null when
     * the service or its adapter is missing; older releases use the default adapter. Callers must
     * expect null.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= 18) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            return bluetoothManager == null ? null : bluetoothManager.getAdapter();
        } else {
            return BluetoothAdapter.getDefaultAdapter();
        }
    }

    /**
     * 蓝牙可用
     */
    public static final int STATUS_BLE_ENABLED = 0;

    /**
     * 蓝牙不支持
     */
    public static final int STATUS_BLUETOOTH_NOT_AVAILABLE = 1;

    /**
     * 蓝牙低功耗(BLE)不支持
     */
    public static final int STATUS_BLE_NOT_AVAILABLE = 2;

    /**
     * 蓝牙未打开
     */
    public static final int STATUS_BLUETOOTH_DISABLED = 3;

    /**
     * The first failing check decides the code, in this order: support, then adapter presence,
     * then whether the adapter is on. So a supported device with Bluetooth switched off gives
     * STATUS_BLUETOOTH_DISABLED (3).
     */
    public static int getBleStatus(Context context) {
        if (!isSupportBLE(context)) {
            return STATUS_BLE_NOT_AVAILABLE;
        }
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        if (adapter == null) {
            return STATUS_BLUETOOTH_NOT_AVAILABLE;
        } else if (!adapter.isEnabled()) {
            return STATUS_BLUETOOTH_DISABLED;
        }
        return STATUS_BLE_ENABLED;
    }

    public static boolean isSupportBLE(Context context) {
        // 18及以上表示系统支持BLE功能
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
                getBluetoothAdapter(context) != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * An adapter still in STATE_TURNING_ON counts as enabled; a null adapter gives false.
     */
    public static boolean isEnable(Context context) {
        BluetoothAdapter mBluetoothAdapter = getBluetoothAdapter(context);
        return mBluetoothAdapter != null && (mBluetoothAdapter.isEnabled() || mBluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON);
    }

    /**
     * Below API 23 this is always true; from 23, either the GPS or the network provider being
     * enabled is enough.
     */
    public static boolean isLocationOpen(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //大于等于23，检测位置服务是否打开
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean isGpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetWorkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (isGpsProvider || isNetWorkProvider) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Check if Location permission is needed.
     */
    public static boolean hasLocationPermission(Context context) {
        // Runtime permissions start at API 23, so earlier releases report true; from 23, coarse
        // and fine location must both be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //大于等于23，检测是否有位置权限
            return hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) && hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            return true;
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        boolean ret = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        return ret;
    }


    public static boolean isQNScale(ScanResult scanResult) {
        return checkScaleType(scanResult);
    }

    /**
     * SparseArray keeps its keys in ascending order, so keyAt(0) is the smallest company ID
     * present; a record with no manufacturer data gives 0.
     */
    private static int decodeCompanyID(ScanRecord record) {
        SparseArray<byte[]> datas = record.getManufacturerSpecificData();

        int companyID = 0;
        if (datas != null && datas.size() > 0) {
            companyID = datas.keyAt(0);
        }
        return companyID;
    }

    /**
     * The name comes from ScanResult.getLocalName, which may be derived from the advertisement
     * bytes. The one fixed name, an empty or null name, and any other name each get their own
     * test, and every unmatched path returns false.
     */
    private static boolean checkScaleType(ScanResult scanResult) {
        String name = scanResult.getLocalName();
        if (!TextUtils.isEmpty(name) && name.equals("QN-S3")) {
            SparseArray<byte[]> datas = scanResult.getScanRecord().getManufacturerSpecificData();
            if (datas != null && datas.size() > 0) {
                int companyID = decodeCompanyID(scanResult.getScanRecord());
                boolean isCompany = companyID == Integer.parseInt("ffff", 16) || companyID == Integer.parseInt("01a8", 16);

                if (isCompany) {
                    byte[] values = scanResult.getScanRecord().getBytes();
                    // More than 30 bytes keeps indexes 0 to 8 in range. %02X prints a negative
                    // byte as two unsigned digits, so (byte) -86 becomes AA. Leading bytes 02 01
                    // 06 06 09 give 0201060609, an immediate match.
                    if (values != null && values.length > 30) {
                        String prefix = String.format("%02X%02X%02X%02X%02X", values[0], values[1], values[2], values[3], values[4]);

                        if (prefix.equals("0201060609")) {
                            return true;
                        }

                        if (prefix.equals("0201061BFF")) {
                            // QS1 7,8位mark
                            String qs1mark = String.format("%02X%02X", values[7], values[8]);
                            if (qs1mark.equals("AABB")) {
                                return true;
                            }
                        }
                    }
                }
            }
        } else if (TextUtils.isEmpty(name)) {
            byte[] datas = scanResult.getScanRecord().getBytes();
            // 名称为空时，根据广播数据判断是否为OkOk体脂称

            if (null != datas && datas.length > 16) {
                // A length above 16 keeps indexes 2 and 3 in range.
                String prefix = String.format("%02X%02X", datas[2], datas[3]);
                if ("AA75".equalsIgnoreCase(prefix)) {
                    return true;
                }
            }
        } else {
            // Any other name needs one of four fixed service UUIDs plus an accepted company ID,
            // which is 65535 or 424 once parsed; a null UUID list fails.
            List<ParcelUuid> parcelUuidList = scanResult.getScanRecord().getServiceUuids();
            if (parcelUuidList != null) {
                if (parcelUuidList.contains(new ParcelUuid(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"))) || parcelUuidList.contains(new ParcelUuid(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"))) || parcelUuidList.contains(new ParcelUuid(UUID.fromString("0000feb3-0000-1000-8000-00805f9b34fb"))) || parcelUuidList.contains(new ParcelUuid(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb")))) {
                    SparseArray<byte[]> datas = scanResult.getScanRecord().getManufacturerSpecificData();
                    if (datas != null && datas.size() > 0) {
                        int companyID = decodeCompanyID(scanResult.getScanRecord());
                        boolean isCompany = companyID == Integer.parseInt("ffff", 16) || companyID == Integer.parseInt("01a8", 16);
                        if (isCompany) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }


    /**
     * Gives the same output as QNLogUtils.byte2hex: two upper-case hex digits and a space per
     * byte. For example {0x0A, (byte) 0xFF} gives "0A FF ", and null or empty input gives "".
     */
    public static String bytesToHexStr(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }
}
