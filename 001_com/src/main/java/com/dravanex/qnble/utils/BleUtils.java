/*
 * Static helpers that report whether the phone can use Bluetooth LE and location, and decide
 * whether a scan result is a supported scale. The status and support checks each fetch the adapter
 * again through getBluetoothAdapter rather than caching it. checkScaleType picks one branch by the
 * advertised local name and compares fixed byte patterns from the raw scan record. Three of its
 * five branches also call isCompany, which compares the first manufacturer-data key with the
 * company id from the ScanConfigManager singleton (or the default) and with a second fixed id,
 * logging each comparison through QNLogUtils. The class holds no state of its own.
 */
package com.dravanex.qnble.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;

import java.util.List;
import java.util.UUID;

public final class BleUtils {
    private static final String TAG = "BleUtils";

    /**
     * 模版id
     */
    private static final String QN_SCALE_COMPANY_BLE_ID = "ffff";
    /**
     * 阿里蓝牙模板ID
     */
    private static final String ALI_SCALE_COMPANY_BLE_ID = "01a8";
    /**
     * 蓝牙开启
     */
    public static final int STATUS_BLE_ENABLED = 0;
    /**
     * 没有蓝牙适配器
     */
    public static final int STATUS_BLUETOOTH_NOT_AVAILABLE = 1;
    /**
     * 不支持蓝牙
     */
    public static final int STATUS_BLE_NOT_AVAILABLE = 2;
    /**
     * 手机蓝牙未启动
     */
    public static final int STATUS_BLUETOOTH_DISABLED = 3;

    private BleUtils() {
    }

    /**
     * 获取手机蓝牙适配器
     *
     * @param context context
     * @return {@link BluetoothAdapter}
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        // BluetoothManager exists from API 18 (JELLY_BEAN_MR2), so older releases fall back to the
        // default adapter; a missing manager yields null, so callers must handle a null adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            return bluetoothManager == null ? null : bluetoothManager.getAdapter();
        } else {
            return BluetoothAdapter.getDefaultAdapter();
        }
    }

    /**
     * 获取蓝牙的相关状态
     *
     * @param context 上下文
     * @return STATUS
     * confirm whether this device support Bluetooth smart.
     */
    public static int getBleStatus(Context context) {
        // isSupportBLE already requires a non-null adapter, so a device with the LE feature but no
        // adapter normally gets STATUS_BLE_NOT_AVAILABLE here before the adapter null check is
        // reached.
        boolean bleSupport = isSupportBLE(context);
        if (!bleSupport) {
            return STATUS_BLE_NOT_AVAILABLE;
        }

        BluetoothAdapter adapter = getBluetoothAdapter(context);

        // Checks if Bluetooth is supported on the device.
        if (adapter == null) {
            return STATUS_BLUETOOTH_NOT_AVAILABLE;
        }

        if (!adapter.isEnabled()) {
            return STATUS_BLUETOOTH_DISABLED;
        }

        return STATUS_BLE_ENABLED;
    }

    /**
     * 判断当前手机是否支持BLE
     *
     * @param context context
     * @return isSupportBLE boolean
     */
    public static boolean isSupportBLE(Context context) {
        // All three conditions must hold, and the SDK 18 test matches the API level where LE
        // scanning became available on Android.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && getBluetoothAdapter(context) != null
                && Build.VERSION.SDK_INT >= 18;
    }

    /**
     * 判断当前手持设备是否支持广播
     *
     * @param context 上下文
     * @return boolean
     */
    public static boolean isSupportAdviser(Context context) {
        if (!isSupportBLE(context)) {
            return false;
        }

        // Each check calls getBluetoothAdapter again, and the null test here is what keeps the
        // call below from dereferencing null.
        if (getBluetoothAdapter(context) == null) {
            return false;
        }

        // getBluetoothLeAdvertiser was added in API 21 (LOLLIPOP), so anything older reports no
        // advertising support; a non-null advertiser is the only signal used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getBluetoothAdapter(context).getBluetoothLeAdvertiser() != null;
        }

        return false;
    }

    /**
     * Returns whether Bluetooth is enabled or disabled.
     *
     * @param context Context
     * @return True if Bluetooth is enabled, false otherwise.
     */
    public static boolean isEnable(Context context) {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);
        // The null check binds first, and then either state counts: an adapter that is enabled or
        // still turning on both return true.
        return (null != bluetoothAdapter) && (bluetoothAdapter.isEnabled()
                /* 正在开启的蓝牙也视为已开启 */
                || bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON);
    }


    /**
     * 位置服务是否可用
     *
     * @param context 上下文
     * @return boolean
     */
    public static boolean isLocationOpen(Context context) {
        // From KITKAT the single LOCATION_MODE setting decides, and any mode other than OFF counts
        // as open; if the setting is missing, the exception is printed and false is returned.
        // Before that release, a non-empty list of allowed providers means location is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * 是否有定位权限
     *
     * @param context 上下文
     * @return 是否打开位置权限 true 打开   false 没有打开
     */
    public static boolean hasLocationPermission(Context context) {
        // Both coarse and fine location must be granted at runtime from M; earlier releases grant
        // permissions at install, so true is returned without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    && hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

        } else {
            return true;
        }
    }

    /**
     * 调用系统api，判断系统权限是否开启
     *
     * @param context    上下文
     * @param permission 权限
     * @return true 表示开启  false 表示未开启
     */
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 判断是否为支持的秤设备
     *
     * @param device 设备信息
     * @return receive
     */
    public static boolean isQNScale(ScanResult device) {
        return checkScaleType(device);
    }

    /**
     * Obtain the manufacturer ID of the corresponding broadcast
     *
     * @return company_no
     */
    private static int decodeCompanyID(ScanRecord mScanRecord) {
        // SparseArray keeps keys in ascending order, so when several manufacturer entries are
        // present, keyAt(0) is the smallest company id. A record with no manufacturer data gives
        // 0.
        int company_no = 0;
        SparseArray<byte[]> array;
        if ((array = mScanRecord.getManufacturerSpecificData()) != null && array.size() > 0) {
            company_no = array.keyAt(0);
        }

        return company_no;
    }


    /**
     * 按广播名称、广播数据和服务UUID判断是否为支持的秤
     *
     * @param device 设备信息
     * @return 需要过滤的设备，信息
     */
    private static boolean checkScaleType(ScanResult device) {
        // The local name chooses exactly one branch; a null or empty name skips all four name
        // checks and falls to the service-UUID branch at the end.
        String name = device.getLocalName();
        if (!TextUtils.isEmpty(name) && name.equals("QN-S3")) {
            SparseArray<byte[]> array = device.getScanRecord().getManufacturerSpecificData();
            if (array != null && array.size() > 0 && isCompany(device)) {
                byte[] scanBytes = device.getScanRecord().getBytes();
                // The record must be longer than 30 bytes. Its first five bytes are then formatted
                // as uppercase hex and compared whole; for example, bytes 02 01 06 06 09 format to
                // "0201060609".
                if (scanBytes != null && scanBytes.length > 30) {
                    String flag = String.format("%02X%02X%02X%02X%02X"
                            , scanBytes[0], scanBytes[1], scanBytes[2], scanBytes[3], scanBytes[4]);
                    if (flag.equals("0201060609")) {
                        return true;
                    }
                }
            }
        } else if (!TextUtils.isEmpty(name) && "QS1".equals(name)) {
            SparseArray<byte[]> array = device.getScanRecord().getManufacturerSpecificData();
            if (array != null && array.size() > 0 && isCompany(device)) {
                byte[] scanBytes = device.getScanRecord().getBytes();
                // Here bytes 0 to 4 are compared first and then bytes 7 and 8; bytes 5 and 6 are
                // not checked.
                String qsFirstFlash = String.format("%02X%02X%02X%02X%02X", scanBytes[0],
                        scanBytes[1],
                        scanBytes[2],
                        scanBytes[3],
                        scanBytes[4]);
                if (qsFirstFlash.equals("0201061BFF")) {
                    String qsSecondFlash = String.format("%02X%02X", scanBytes[7],
                            scanBytes[8]);
                    if (qsSecondFlash.equals("AABB")) {
                        return true;
                    }
                }
            }
        } else if (!TextUtils.isEmpty(name) && "OKOK".equals(name)) {
            // This branch needs no manufacturer data or company match, only a record longer than
            // 16 bytes whose bytes 2 and 3 match, compared without regard to case.
            byte[] scanBytes = device.getScanRecord().getBytes();
            if (scanBytes != null && scanBytes.length > 16) {
                String versionFormat = String.format("%02X%02X", scanBytes[2],
                        scanBytes[3]);

                if ("AA75".equalsIgnoreCase(versionFormat)) {
                    return true;
                }
            }
        } else if (!TextUtils.isEmpty(name) && "KitchenScale".equals(name)) {
            // Same test as the previous branch, with a different two-byte value at offsets 2 and 3
            // and likewise no company check.
            byte[] scanBytes = device.getScanRecord().getBytes();
            if (scanBytes != null && scanBytes.length > 16) {
                String versionFormat = String.format("%02X%02X", scanBytes[2],
                        scanBytes[3]);

                if ("7A5F".equalsIgnoreCase(versionFormat)) {
                    return true;
                }
            }
        } else {
            // Any one of the four advertised service UUIDs is enough, but the record must also
            // carry manufacturer data whose first key passes isCompany.
            List<ParcelUuid> uuids = device.getScanRecord().getServiceUuids();
            if (uuids != null && (uuids.contains(new ParcelUuid(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")))
                    || uuids.contains(new ParcelUuid(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")))
                    || uuids.contains(new ParcelUuid(UUID.fromString("0000feb3-0000-1000-8000-00805f9b34fb")))
                    || uuids.contains(new ParcelUuid(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"))))
            ) {
                SparseArray<byte[]> array = device.getScanRecord().getManufacturerSpecificData();
                if (array != null && array.size() > 0 && isCompany(device)) {
                    return true;
                }
            }
        }


        // Reached when the name branch that was chosen fails any of its byte, length or company
        // tests.
        return false;
    }

    /**
     * 允许扫描的设备模板ID
     *
     * @param device 设备信息
     * @return true 厂商ID匹配  false 不匹配
     */
    private static boolean isCompany(ScanResult device) {
        // The configured id is read as a hex string; an empty or null value falls back to
        // QN_SCALE_COMPANY_BLE_ID.
        String companyId = ScanConfigManager.getInstance().getConfig().getCompanyId();
        if (TextUtils.isEmpty(companyId)) {
            companyId = QN_SCALE_COMPANY_BLE_ID;
        }

        int decodeCompanyID = decodeCompanyID(device.getScanRecord());
        QNLogUtils.logAndWrite(TAG, "扫描时设备厂商字段  decodeCompanyID -> " + decodeCompanyID + "  companyId -> " + companyId);
        // Either id passes. With the default, "ffff" parses to 65535 and the ALI id "01a8" parses
        // to 424, so a first manufacturer key of 65535 or 424 returns true.
        return decodeCompanyID == Integer.parseInt(companyId, 16) || decodeCompanyID == Integer.parseInt(ALI_SCALE_COMPANY_BLE_ID, 16);
    }

    /**
     * 字节转化为字符串
     *
     * @param resource 字节
     * @return hex
     */
    public static String bytesToHexStr(byte[] resource) {
        // Each byte becomes two uppercase hex digits followed by a space, so the result ends with
        // a space; for example, {0x0A, (byte) 0xFF} gives "0A FF ", because Formatter maps a
        // negative byte into 0 to 255.
        if (resource == null || resource.length == 0) {
            return "";
        }
        StringBuilder str = new StringBuilder();
        for (byte item : resource) {
            str.append(String.format("%02X ", item));
        }

        return str.toString();
    }
}
