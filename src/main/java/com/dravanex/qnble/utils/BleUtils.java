/*
 * Checks whether the phone and app are ready for Bluetooth LE, and decides whether a scanned
 * advertisement comes from a supported scale. The status checks each call getBluetoothAdapter
 * again instead of keeping an adapter, and isEnable combines the switch check with
 * hasBlePermission. hasBlePermission uses isRunOnAndroid12Mode to choose between the new and
 * legacy permission sets. The static IGNORE_ADVERTISE flag, set through setIgnoreAdvertise,
 * changes what every later hasBlePermission call requires. isQNScale passes a scan result to
 * checkScaleType, which matches by local name or service UUIDs, then by leading advertisement
 * bytes or by isCompany's manufacturer id check against the scan config.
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
    private static final String TAG = "BleUtils"; //打印log用tag

    /**
     * Hex text that isCompany parses with radix 16: "ffff" gives 65535 and is used when the scan
     * config has no company id, while "01a8" gives 424 and is always accepted as well.
     */
    private static final String QN_SCALE_COMPANY_BLE_ID = "ffff";
    private static final String ALI_SCALE_COMPANY_BLE_ID = "01a8";

    private static final String PERMISSION_BLUETOOTH_SCAN = "android.permission.BLUETOOTH_SCAN";
    private static final String PERMISSION_BLUETOOTH_ADVERTISE = "android.permission.BLUETOOTH_ADVERTISE";
    private static final String PERMISSION_BLUETOOTH_CONNECT = "android.permission.BLUETOOTH_CONNECT";
    private static final String PERMISSION_BLUETOOTH = "android.permission.BLUETOOTH";
    private static final String PERMISSION_BLUETOOTH_ADMIN = "android.permission.BLUETOOTH_ADMIN";
    /**
     * Process-wide static state that hasBlePermission reads on each call, so one
     * setIgnoreAdvertise(true) relaxes all later permission checks in the app.
     */
    private static boolean IGNORE_ADVERTISE = false;

    private BleUtils() {

    }

    /**
     * 如果不想要android 12 蓝牙关联权限，设置该值为true, 默认为false
     */
    public static void setIgnoreAdvertise(boolean ignore) {
        IGNORE_ADVERTISE = ignore;
    }

    /**
     * 获取蓝牙适配器
     *
     * @param context 上下文
     * @return BluetoothAdapter
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        // From API 18 the adapter comes from the BluetoothManager system service, and null is
        // returned when that service is missing, so every caller must handle a null adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            return (bluetoothManager == null) ? null : bluetoothManager.getAdapter();
        }
        return BluetoothAdapter.getDefaultAdapter();
    }

    public static final int STATUS_BLE_ENABLED = 0;
    public static final int STATUS_BLUETOOTH_NOT_AVAILABLE = 1;
    public static final int STATUS_BLE_NOT_AVAILABLE = 2;
    public static final int STATUS_BLUETOOTH_DISABLED = 3;

    /**
     * 获取蓝牙状态
     *
     * @param context 上下文
     * @return int
     */
    public static int getBleStatus(Context context) {
        // 判断是否支持BLE,是否有蓝牙硬件
        if (!isSupportBLE(context)) {
            //手机不支持蓝牙
            return STATUS_BLE_NOT_AVAILABLE;
        }
        // The support check runs first, so a phone without LE reports STATUS_BLE_NOT_AVAILABLE (2)
        // even when Bluetooth is also switched off.
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);
        if (bluetoothAdapter == null) {
            return STATUS_BLUETOOTH_NOT_AVAILABLE;
        } else if (!bluetoothAdapter.isEnabled()) {
            //蓝牙未打开
            return STATUS_BLUETOOTH_DISABLED;
        }
        return STATUS_BLE_ENABLED;
    }

    /**
     * 当前设备是否支持低功耗蓝牙
     *
     * @param context 上下文
     * @return boolean
     */
    public static boolean isSupportBLE(Context context) {
        // The && chain short-circuits, so on a phone without the LE feature flag no adapter lookup
        // is made.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && getBluetoothAdapter(context) != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * 是否支持广播能力
     */
    public static boolean isSupportAdviser(Context context) {
        if (!isSupportBLE(context)) {
            return false;
        }
        if (BleUtils.getBluetoothAdapter(context) == null) {
            return false;
        }
        // getBluetoothLeAdvertiser exists only from API 21, so older versions report no
        // advertising, and a null advertiser also gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return BleUtils.getBluetoothAdapter(context).getBluetoothLeAdvertiser() != null;
        }
        return false;
    }

    /**
     * @param context 上下文
     * @return boolean 蓝牙是否开启并且有权限
     */
    public static boolean isEnable(Context context) {
        // Both parts must hold, so a switched-on radio without the needed runtime grants still
        // gives false.
        return BleUtils.isBlueToothSwitchOn(context) && BleUtils.hasBlePermission(context);
    }

    /**
     * 蓝牙开关是否打开
     */
    public static boolean isBlueToothSwitchOn(Context context) {
        boolean isOn = false;
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);
        if (bluetoothAdapter != null) {
            // STATE_TURNING_ON counts as on, so a check made while the radio is still starting
            // does not report it as off; the result is also logged.
            if (bluetoothAdapter.isEnabled() || bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON) {
                isOn = true;
            }
        }
        QNLogUtils.logAndWrite(TAG, "isBlueToothSwitchOn: " + isOn);
        return isOn;
    }

    /**
     * 判断定位开关是否打开
     *
     * @return true 已打开  false 为关闭
     */
    public static boolean isLocationOpen(Context context) {
        // 定位模式是否开启 Android 6.0以上的定位权限管理，还须管理位置模式是否开启
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode;
            try {
                // Any mode other than LOCATION_MODE_OFF counts as open, and a missing setting is
                // treated as closed.
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            // 4.4 以前可以直接通过本方法判断
            String providerStr = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Before KitKat, any non-empty list of allowed providers means location is open.
            return !TextUtils.isEmpty(providerStr);
        }
    }

    /**
     * 使用BLE是否有授权
     */
    public static boolean hasBlePermission(Context context) {
        boolean hasPermission = false;
        // In Android 12 mode, SCAN and CONNECT are both needed, plus ADVERTISE unless
        // IGNORE_ADVERTISE is set. Otherwise the legacy BLUETOOTH and BLUETOOTH_ADMIN pair is
        // checked.
        if (isRunOnAndroid12Mode(context)) {
            hasPermission = hasPermission(context, PERMISSION_BLUETOOTH_SCAN) && hasPermission(context, PERMISSION_BLUETOOTH_CONNECT);
            if (!IGNORE_ADVERTISE) {
                hasPermission = hasPermission && hasPermission(context, PERMISSION_BLUETOOTH_ADVERTISE);
            }
        } else {
            hasPermission = hasPermission(context, PERMISSION_BLUETOOTH) && hasPermission(context, PERMISSION_BLUETOOTH_ADMIN);
        }
        QNLogUtils.logAndWrite(TAG, "hasBlePermission: " + hasPermission);
        return hasPermission;
    }

    /**
     * 判断是否适配 支持android 12 新的蓝牙 RunTime 权限
     * 在 andriod 12 及以上
     */
    public static boolean isRunOnAndroid12Mode(Context context) {
        // API 30 is Android 11, so both the running OS and the app's targetSdkVersion must be 31
        // or higher. For example, an app targeting 30 on an Android 12 phone still uses the legacy
        // permission pair.
        return Build.VERSION.SDK_INT > 30 && context.getApplicationInfo().targetSdkVersion > 30;
    }


    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 判断是否有定位权限
     */
    public static boolean hasLocationPermission(Context context) {
        // Below Android 6 there are no runtime grants, so the default true stands; from M on, both
        // coarse and fine location must be granted.
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) && hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return hasPermission;
    }

    /**
     * @param scanResult 扫描出来的设备信息
     * @return 是否为体脂秤设备
     */
    public static boolean isQNScale(ScanResult scanResult) {
        // 获取设备信息
        return checkScaleType(scanResult);
    }

    /**
     * @return 解析获取厂商id  可根据需要自行添加解析方式
     */
    private static int decodeCompanyID(ScanRecord scanRecord) {
        // SparseArray keeps its keys in ascending order, so when a record carries several
        // manufacturer entries the lowest id is used. A null or empty array gives 0.
        int companyID = 0;
        SparseArray<byte[]> manufacturer = scanRecord.getManufacturerSpecificData();
        if (manufacturer != null && manufacturer.size() > 0) {
            companyID = manufacturer.keyAt(0);
        }
        return companyID;
    }

    /**
     * @return 过滤获取所需要内容
     */
    private static boolean checkScaleType(ScanResult scanResult) {
        boolean isScale = false;
        String name = scanResult.getLocalName();
        // The local name picks the branch with an exact, case-sensitive match. A null or empty
        // name falls through to the service-UUID branch at the end.
        if (!TextUtils.isEmpty(name) && name.equals("QN-S3")) {
            // QN-S3 类型
            SparseArray<byte[]> manufacturer = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturer != null && manufacturer.size() > 0 && isCompany(scanResult)) {
                //筛选广播包
                byte[] bytes = scanResult.getScanRecord().getBytes();
                if (bytes != null && bytes.length > 30) {
                    // %02X prints a negative byte as two hex digits, for example (byte)0xFF
                    // becomes "FF", so the first five bytes always form a ten-character string.
                    // This branch also requires a record longer than 30 bytes.
                    String startWithStr = String.format("%02X%02X%02X%02X%02X", bytes[0], bytes[1], bytes[2], bytes[3], bytes[4]);
                    if (startWithStr.equals("0201060609")) {
                        isScale = true;
                    }
                }
            }
        } else if (!TextUtils.isEmpty(name) && "QS1".equals(name)) {
            //type QS1
            SparseArray<byte[]> manufacturer = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturer != null && manufacturer.size() > 0 && isCompany(scanResult)) {
                //筛选广播包
                byte[] bytes = scanResult.getScanRecord().getBytes();
                // Besides the five-byte prefix, QS1 records must have bytes 7 and 8 that read
                // "AABB" when formatted together, and the company id must match.
                String startWithStr = String.format("%02X%02X%02X%02X%02X", bytes[0], bytes[1], bytes[2], bytes[3], bytes[4]);
                if (startWithStr.equals("0201061BFF")) {
                    String companyMachineType = String.format("%02X%02X", bytes[7], bytes[8]);
                    if (companyMachineType.equals("AABB")) {
                        isScale = true;
                    }
                }
            }
        } else if (!TextUtils.isEmpty(name) && "OKOK".equals(name)) {
            //是OKOK脂肪称设备
            //筛选广播包
            byte[] bytes = scanResult.getScanRecord().getBytes();
            // The OKOK and KitchenScale branches need no manufacturer data or company match. They
            // need a record longer than 16 bytes whose bytes 2 and 3 form the expected product
            // code, compared without regard to case.
            if (bytes != null && bytes.length > 16) {
                String product = String.format("%02X%02X", bytes[2], bytes[3]);
                //0xAA75 轻泰体脂秤
                if ("AA75".equalsIgnoreCase(product)) {
                    isScale = true;
                }
            }
        } else if (!TextUtils.isEmpty(name) && "KitchenScale".equals(name)) {
            //是轻泰厨房秤设备
            //筛选广播包
            byte[] bytes = scanResult.getScanRecord().getBytes();
            if (bytes != null && bytes.length > 16) {
                String product = String.format("%02X%02X", bytes[2], bytes[3]);
                //0x7A5F 轻泰厨房秤
                if ("7A5F".equalsIgnoreCase(product)) {
                    isScale = true;
                }
            }
        } else {
            //type others
            List<ParcelUuid> uuids = scanResult.getScanRecord().getServiceUuids();
            // Any other name is accepted only when the advertised service list contains one of
            // these four UUIDs and isCompany also matches. A null service list rejects the device.
            if (uuids != null && (uuids.contains(new ParcelUuid(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")))
                    || uuids.contains(new ParcelUuid(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")))
                    || uuids.contains(new ParcelUuid(UUID.fromString("0000feb3-0000-1000-8000-00805f9b34fb")))
                    || uuids.contains(new ParcelUuid(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"))))) {
                SparseArray<byte[]> manufacturer = scanResult.getScanRecord().getManufacturerSpecificData();
                if (manufacturer != null && manufacturer.size() > 0 && isCompany(scanResult)) {
                    isScale = true;
                }
            }
        }
        return isScale;
    }

    private static boolean isCompany(ScanResult scanResult) {
        boolean isQN = false;
        // The config is read on every call, so a change in the scan config affects the next match;
        // a null or empty id falls back to "ffff".
        String companyId = ScanConfigManager.getInstance().getConfig().getCompanyId();
        String newCompanyId = TextUtils.isEmpty(companyId) ? QN_SCALE_COMPANY_BLE_ID : companyId;
        int decodeCompanyID = decodeCompanyID(scanResult.getScanRecord());
        QNLogUtils.logAndWrite(TAG, "扫描时设备厂商字段  decodeCompanyID -> " + decodeCompanyID + "  companyId -> " + newCompanyId);
        // For example, with config "abcd" the accepted ids are 43981 and 424, so a record whose
        // lowest manufacturer key is 0x01A8 passes. A config id that is not valid hex makes
        // parseInt throw NumberFormatException.
        if (decodeCompanyID == Integer.parseInt(newCompanyId, 16) || decodeCompanyID == Integer.parseInt(ALI_SCALE_COMPANY_BLE_ID, 16)) {
            //筛选制定厂商秤
            isQN = true;
        }
        return isQN;
    }

    /**
     * Each byte becomes two uppercase hex digits followed by a space, so {0x0A, (byte)0xFF} gives
     * "0A FF " with a trailing space; null or empty input gives "".
     */
    public static String bytesToHexStr(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (byte byteChar : data) {
            stringBuilder.append(String.format("%02X ", byteChar));
        }
        return stringBuilder.toString();
    }

}
