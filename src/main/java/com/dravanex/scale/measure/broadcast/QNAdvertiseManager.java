/*
 * Runs one non-connectable BLE advertisement at a time for three payload kinds, each carrying a
 * single service UUID that ConvertUtils builds from the scale MAC, type or model and unit, and for
 * the QS1 and Foodiet kinds also the phone's own MAC. Callers get the shared instance through
 * getInstance, which also replaces the static listener that advertiseCallback forwards start
 * results to. Each advertise method checks the adapter and skips restarting when an equivalent
 * payload is already being broadcast. Otherwise it stops any running advertisement through stop
 * and starts the new one. stop clears every stored payload and the reset flag, and
 * setResetAdvertise forces the next advertise call to restart even with an unchanged payload.
 */
package com.dravanex.scale.measure.broadcast;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.utils.MacUtils;

import java.util.UUID;

/**
 * 广播发送管理类
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class QNAdvertiseManager {

    /**
     * Set as soon as a start request is handed to the advertiser, before advertiseCallback reports
     * the outcome, and cleared only by stop.
     */
    private boolean isAdvertise;
    /**
     * One-shot override of the duplicate check: the next advertise call that reaches the check
     * clears it and restarts, and stop also clears it.
     */
    private boolean resetAdvertise = false;
    /**
     * Last started payload for each kind. Every restart goes through stop, which nulls all three,
     * so at most one is non-null and only while isAdvertise is true. A duplicate check therefore
     * only matches the kind that is running now.
     */
    private AdvertiseData advertiseDataQs1;
    private AdvertiseData advertiseDataFoodiet;
    private AdvertiseData advertiseData;
    /**
     * Static and replaced on every getInstance call, so the listener passed last receives the
     * results for all advertisements.
     */
    private static AdvertiseStatusCallback advertiseStatusCallback;

    /**
     * The same callback instance is used for every start and as the key for stopAdvertising, so
     * stop can end whichever advertisement was started last.
     */
    private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            advertiseStatusCallback.onStartSuccess();
            QNLogUtils.log("AdvertiseStatusCallback--onStartSuccess");
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            advertiseStatusCallback.onStartFailure();
            QNLogUtils.log("AdvertiseStatusCallback--onStartFailure:" + errorCode);
        }
    };

    private QNAdvertiseManager() {

    }

    /**
     * Assigns the listener before returning the holder's instance. The holder class is initialised
     * on first access only, so the manager is constructed once.
     */
    public static QNAdvertiseManager getInstance(AdvertiseStatusCallback callback) {
        advertiseStatusCallback = callback;
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static QNAdvertiseManager instance = new QNAdvertiseManager();
    }

    /**
     * Non-connectable, so scanners can only read the advertised UUID and cannot open a connection
     * to the phone.
     */
    private AdvertiseSettings buildSettings() {
        // 设置低延迟广播
        return new AdvertiseSettings.Builder()
                .setConnectable(false)
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY) // 广播模式
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH) // 广播发射功率
                .setTimeout(0) // 持续广播，不限时
                .build();
    }

    /**
     * Returns null when ConvertUtils cannot build a UUID from the inputs, and callers treat null
     * as a failed advertise. The payload is just the one service UUID, with the name and power
     * level left out.
     */
    private AdvertiseData buildScanData(String mac, String scaleType, int unit) {
        AdvertiseData data;
        UUID uuid = ConvertUtils.buildUuid(mac, scaleType, unit);
        if (uuid == null) {
            QNLogUtils.error("buildScanData失败，mac:" + mac + ";modelId:" + scaleType + ";unit:" + unit);
            return null;
        }

        data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)// 不包含蓝牙设备名称
                .addServiceUuid(new ParcelUuid(uuid))// 广播ID
                .setIncludeTxPowerLevel(false) // 不包含广播功率级别
                .build();

        return data;
    }

    /**
     * Same shape as buildScanData, but the UUID is built from the phone's hardware MAC along with
     * the scale values and the guest, week-scale and muConfig settings.
     */
    private AdvertiseData buildScanDataQS1(String mac, String scaleType, int unit, boolean isGuest, boolean isWeekScale, int muConfig) {
        AdvertiseData data;
        String appMac = MacUtils.getMacFromHardware();
        QNLogUtils.log("appMac=" + appMac);
        UUID uuid = ConvertUtils.buildUuidQS1(mac, appMac, scaleType, unit, isGuest, isWeekScale, muConfig);
        if (uuid == null) {
            QNLogUtils.error("buildScanDataQS1，mac:" + mac + ";modelId:" + scaleType + ";unit:" + unit);
            return null;
        }

        data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)// 不包含蓝牙设备名称
                .addServiceUuid(new ParcelUuid(uuid))// 广播ID
                .setIncludeTxPowerLevel(false) // 不包含广播功率级别
                .build();

        return data;
    }

    /**
     * Foodiet variant: the UUID combines the scale MAC, phone MAC, modelId and unit, and a null
     * from ConvertUtils is passed straight back.
     */
    private AdvertiseData buildScanDataFoodiet(String mac, String modelId, int unit) {
        AdvertiseData data;
        String appMac = MacUtils.getMacFromHardware();
        QNLogUtils.log("appMac=" + appMac);
        UUID uuid = ConvertUtils.buildUuidFoodiet(mac, appMac, modelId, unit);
        if (uuid == null) {
            QNLogUtils.error("buildScanDataFoodiet，mac:" + mac + ";modelId:" + modelId + ";unit:" + unit);
            return null;
        }

        data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)// 不包含蓝牙设备名称
                .addServiceUuid(new ParcelUuid(uuid))// 广播ID
                .setIncludeTxPowerLevel(false) // 不包含广播功率级别
                .build();

        return data;
    }

    /**
     * Empty scan response with no name, power level or UUID, so all the information travels in the
     * main advertisement.
     */
    private AdvertiseData buildResponseData() {
        return new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false).build();
    }

    /**
     * 判断是同功能的广播（UUID除最后8位外相同）
     */
    private boolean isSameFunctionAdvertise(AdvertiseData newAdvertiseData, AdvertiseData oldAdvertiseData) {
        // A missing payload or UUID list counts as different, so the caller goes on to restart
        // advertising.
        if (newAdvertiseData == null || oldAdvertiseData == null
                || newAdvertiseData.getServiceUuids() == null || oldAdvertiseData.getServiceUuids() == null) {
            return false;
        }
        // Only the first service UUID is compared; the builders above add exactly one.
        String newUuidStr = newAdvertiseData.getServiceUuids().get(0).toString();
        String oldUuidStr = oldAdvertiseData.getServiceUuids().get(0).toString();
        // Compares the 36-character UUID text minus its last 8 hex digits. For example,
        // 12345678-1234-1234-1234-aaaabbbbcccc and 12345678-1234-1234-1234-aaaa00000000 both
        // reduce to 12345678-1234-1234-1234-aaaa and count as the same, so a change confined to
        // that tail does not restart the broadcast.
        if (newUuidStr.length() > 8 && oldUuidStr.length() > 8) {
            String newSameStr = newUuidStr.substring(0, newUuidStr.length() - 8);
            String oldSameStr = oldUuidStr.substring(0, oldUuidStr.length() - 8);
            return newSameStr.equals(oldSameStr);
        }
        return false;
    }

    /**
     * Returns true when a start request was issued or the same UUID is already being broadcast;
     * the real start outcome arrives later through advertiseCallback. Returns false when there is
     * no adapter or advertiser, Bluetooth is off, the UUID cannot be built, or an exception is
     * thrown.
     */
    public boolean advertise(Context context, String mac, String scaleType, int unit) {
        try {

            BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
            if (adapter == null) {
                QNLogUtils.error("advertise 发送广播时，蓝牙adapter为null");
                return false;
            }
            if (!BleUtils.isEnable(context)) {
                return false;
            }
            BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
            if (advertiser == null) {
                return false;
            }
            AdvertiseSettings settings = buildSettings();
            AdvertiseData responseData = buildResponseData();
            AdvertiseData data = buildScanData(mac, scaleType, unit);
            if (data == null) {
                QNLogUtils.error("advertise 发送广播时，构建扫描数据失败");
                return false;
            }
            // The flag bypasses the duplicate check once and is cleared here before the restart,
            // so later calls dedupe normally again.
            if (resetAdvertise) {
                QNLogUtils.error("advertise 发送广播时，强制重新启动广播");
                resetAdvertise = false;
            } else if (advertiseData != null) {
                if (advertiseData.getServiceUuids().get(0).toString().equals(data.getServiceUuids().get(0).toString())) {
                    QNLogUtils.error("advertise 发送广播时，发送的重复广播数据，无需重新启动");
                    return true;
                }
            }

            // Stops the running broadcast first because the same advertiseCallback is reused. stop
            // also nulls every stored payload, which is why the new payload is assigned only after
            // starting.
            if (isAdvertise) {
                stop(context);
            }

            advertiser.startAdvertising(settings, data, responseData, advertiseCallback);

            // Recorded right after the request, so a repeat call with the same UUID returns true
            // without waiting for onStartSuccess.
            advertiseData = data;
            isAdvertise = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Same flow as advertise, but duplicates are found with isSameFunctionAdvertise. A new UUID
     * that differs only in its last 8 digits keeps the running broadcast, and the method returns
     * true.
     */
    public boolean advertiseQS1(Context context, String mac, String scaleType, int unit, boolean isGuest, boolean isWeekScale, int muConfig) {
        try {

            BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
            if (adapter == null) {
                QNLogUtils.error("advertiseQS1 发送广播时，蓝牙adapter为null");
                return false;
            }
            if (!BleUtils.isEnable(context)) {
                QNLogUtils.error("advertiseQS1 发送广播时，蓝牙已关闭");
                return false;
            }
            BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
            if (advertiser == null) {
                QNLogUtils.error("advertiseQS1 advertiser为null");
                return false;
            }
            AdvertiseSettings settings = buildSettings();
            AdvertiseData responseData = buildResponseData();
            AdvertiseData data = buildScanDataQS1(mac, scaleType, unit, isGuest, isWeekScale, muConfig);
            if (data == null) {
                QNLogUtils.error("advertiseQS1 发送广播时，构建扫描数据失败");
                return false;
            }
            if (resetAdvertise) {
                QNLogUtils.error("advertiseQS1 发送广播时，强制重新启动广播");
                resetAdvertise = false;
            } else if (advertiseDataQs1 != null) {
                if (isSameFunctionAdvertise(advertiseDataQs1, data)) {
                    QNLogUtils.error("advertiseQS1 发送广播时，发送的重复广播数据，无需重新启动");
                    return true;
                }
            }

            if (isAdvertise) {
                stop(context);
            }
            advertiser.startAdvertising(settings, data, responseData, advertiseCallback);

            advertiseDataQs1 = data;
            isAdvertise = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.error("advertiseQS1 发送广播时失败，错误为：" + e.getMessage());
            return false;
        }
    }

    /**
     * Same flow as advertise for the Foodiet payload, comparing the full UUID with
     * advertiseDataFoodiet.
     */
    public boolean advertiseFoodiet(Context context, String mac, String modelId, int unit) {
        try {

            BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
            if (adapter == null) {
                QNLogUtils.error("advertiseFoodiet 发送广播时，蓝牙adapter为null");
                return false;
            }
            if (!BleUtils.isEnable(context)) {
                QNLogUtils.error("advertiseFoodiet 发送广播时，蓝牙已关闭");
                return false;
            }
            BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
            if (advertiser == null) {
                QNLogUtils.error("advertiseFoodiet advertiser为null");
                return false;
            }
            AdvertiseSettings settings = buildSettings();
            AdvertiseData responseData = buildResponseData();
            AdvertiseData data = buildScanDataFoodiet(mac, modelId, unit);
            if (data == null) {
                QNLogUtils.error("advertiseFoodiet 发送广播时，构建扫描数据失败");
                return false;
            }
            if (resetAdvertise) {
                QNLogUtils.error("advertiseFoodiet 发送广播时，强制重新启动广播");
                resetAdvertise = false;
            } else if (advertiseDataFoodiet != null) {
                if (advertiseDataFoodiet.getServiceUuids().get(0).toString().equals(data.getServiceUuids().get(0).toString())) {
                    QNLogUtils.error("advertiseFoodiet 发送广播时，发送的重复广播数据，无需重新启动");
                    return true;
                }
            }

            if (isAdvertise) {
                stop(context);
            }
            advertiser.startAdvertising(settings, data, responseData, advertiseCallback);

            advertiseDataFoodiet = data;
            isAdvertise = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.error("advertiseFoodiet 发送广播时失败，错误为：" + e.getMessage());
            return false;
        }
    }

    /**
     * A missing adapter, Bluetooth being off or a missing advertiser are only logged, and the
     * method still clears state and returns true; false comes only from an exception.
     */
    public boolean stop(Context context) {
        try {
            BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
            if (adapter == null) {
                QNLogUtils.error("停止广播时，蓝牙adapter为null");
            }

            if (!BleUtils.isEnable(context)) {
                QNLogUtils.error("停止广播时，蓝牙未打开");
            }
            // Needs its own null guard because the adapter check above logs but does not return.
            BluetoothLeAdvertiser advertiser = adapter == null ? null : adapter.getBluetoothLeAdvertiser();
            if (advertiser == null) {
                QNLogUtils.error("停止广播时，advertiser为null");
            }

            if (advertiser != null) {
                advertiser.stopAdvertising(advertiseCallback);
            }
            QNLogUtils.log("停止广播发送");
            // With every payload and flag reset, the next call of any advertise kind finds no
            // match and starts fresh.
            isAdvertise = false;
            resetAdvertise = false;
            advertiseDataQs1 = null;
            advertiseDataFoodiet = null;
            advertiseData = null;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.error("停止广播时失败，错误为：" + e.getMessage());
            return false;
        }
    }

    /**
     * Passing true makes the next advertise, advertiseQS1 or advertiseFoodiet call restart even if
     * its payload matches the running one; that call or stop clears the flag.
     */
    public void setResetAdvertise(boolean reset) {
        resetAdvertise = reset;
    }
}
