/*
 * Broadcasts a BLE advertisement whose single service UUID encodes scale mac, model id and rule
 * id, in three variants: plain, QS1 (which also adds the phone's own mac, OTA mode, current-user
 * flag and measure group) and Foodiet (which also adds the phone's mac). Each advertise method
 * checks adapter, Bluetooth state and advertiser, builds non-connectable settings and the UUID
 * payload, and skips a restart when the payload matches that variant's last one, unless a forced
 * reset was requested. All variants share one AdvertiseCallback and one isAdvertise flag, so a
 * running advertisement is stopped before any new start. Start results go to the static status
 * callback set by the latest getInstance call.
 */
package com.dravanex.scale.measure.broadcast;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.utils.MacUtils;

import java.util.UUID;

@TargetApi(21)
public class QNAdvertiseManager {
    private static final String TAG = "QNAdvertiseManager";
    /**
     * Static and shared by the single instance: each getInstance call replaces it, so start
     * success and failure events reach only the most recent caller's callback.
     */
    private static AdvertiseStatusCallback advertiseStatusCallback;

    /**
     * Set once a startAdvertising request has been issued, even if the start later fails, and
     * cleared only by a stop call that succeeds.
     */
    private boolean isAdvertise;

    /**
     * One-shot flag: when true, the next advertise call of any variant skips the duplicate check
     * and clears the flag; stop also clears it.
     */
    private boolean resetAdvertise = false;
    /**
     * These three fields hold the last payload each variant started; they are used only for
     * duplicate detection and are all nulled by stop.
     */
    private AdvertiseData advertiseData;
    private AdvertiseData advertiseDataQs1;
    private AdvertiseData advertiseDataFoodiet;

    private QNAdvertiseManager() {
    }

    private static class SingletonHolder {
        /**
         * Holder-class idiom: the JVM creates the instance lazily and thread-safely on the first
         * getInstance call.
         */
        private static QNAdvertiseManager instance = new QNAdvertiseManager();
    }

    public static QNAdvertiseManager getInstance(AdvertiseStatusCallback callback) {
        advertiseStatusCallback = callback;
        return QNAdvertiseManager.SingletonHolder.instance;
    }

    /**
     * stopAdvertising identifies the advertisement by this callback object, so every variant must
     * start with this same instance for stop to end it.
     */
    private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            advertiseStatusCallback.onStartSuccess();
            QNLogUtils.logAndWrite(TAG, "AdvertiseStatusCallback--onStartSuccess");
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            advertiseStatusCallback.onStartFailure();
            QNLogUtils.logAndWrite(TAG, "AdvertiseStatusCallback--onStartFailure:" + errorCode);
        }
    };

    /**
     * Low latency and high power make the broadcast fast to detect; a timeout of 0 keeps it
     * running until stop is called.
     */
    private AdvertiseSettings buildSettings() {

        return new AdvertiseSettings.Builder()
                .setConnectable(false)
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setTimeout(0)
                .build();
    }

    /**
     * Returns null when ConvertUtils cannot build a UUID; each caller treats null as failure and
     * returns false. The payload carries only the one service UUID.
     */
    private AdvertiseData buildScanData(String mac, String modeId, int ruleId) {
        UUID uuid = ConvertUtils.buildUuid(mac, modeId, ruleId);
        if (uuid == null) {
            QNLogUtils.logAndWrite(TAG, "buildScanData失败，mac:" + mac + ";modelId:" + modeId + ";unit:" + ruleId);
            return null;
        }
        return new AdvertiseData.Builder()
                .setIncludeDeviceName(false)//不发送蓝牙名称
                .addServiceUuid(new ParcelUuid(uuid))//发送uuid(设备号/Mac地址)
                .setIncludeTxPowerLevel(false) //不发送功率
                .build();
    }


    /**
     * Same payload shape as buildScanData, but the UUID also encodes the phone's hardware mac and
     * the OTA, current-user and measure-group values.
     */
    private AdvertiseData buildScanDataQS1(String mac, String modeId, int ruleId, boolean isOtaMode, boolean isCurrentUser, int measureGroup) {
        String appMac = MacUtils.getMacFromHardware(); //用户设置的蓝牙可公开，则返回用户本身的蓝牙地址
        QNLogUtils.logAndWrite("appMac=" + appMac);
        UUID uuid = ConvertUtils.buildUuidQS1(mac, appMac, modeId, ruleId, isOtaMode, isCurrentUser, measureGroup);
        if (uuid == null) {
            QNLogUtils.log(TAG, "buildScanDataQS1，mac:" + mac + ";modelId:" + modeId + ";unit:" + ruleId);
            return null;
        }
        return new AdvertiseData.Builder()
                .setIncludeDeviceName(false)//不发送蓝牙名称
                .addServiceUuid(new ParcelUuid(uuid))//发送uuid(设备号/Mac地址)
                .setIncludeTxPowerLevel(false) //不发送功率
                .build();
    }

    /**
     * Like the QS1 builder, but the UUID is built only from the scale mac, phone mac, model id and
     * rule id.
     */
    private AdvertiseData buildScanDataFoodiet(String mac, String modeId, int ruleId) {
        String appMac = MacUtils.getMacFromHardware(); //用户设置的蓝牙可公开，则返回用户本身的蓝牙地址
        QNLogUtils.logAndWrite("appMac=" + appMac);
        UUID uuid = ConvertUtils.buildUuidFoodiet(mac, appMac, modeId, ruleId);
        if (uuid == null) {
            QNLogUtils.log(TAG, "buildScanDataFoodiet，mac:" + mac + ";modelId:" + modeId + ";unit:" + ruleId);
            return null;
        }
        return new AdvertiseData.Builder()
                .setIncludeDeviceName(false)//不发送蓝牙名称
                .addServiceUuid(new ParcelUuid(uuid))//发送uuid(设备号/Mac地址)
                .setIncludeTxPowerLevel(false) //不发送功率
                .build();
    }

    /**
     * Empty scan response: no name, no power level, no UUIDs.
     */
    private AdvertiseData buildResponseData() {
        return new AdvertiseData.Builder()
                .setIncludeDeviceName(false)//响应中不发送设备名称
                .setIncludeTxPowerLevel(false) //响应中不发送功率
                .build();
    }

    /**
     * Compares the first service UUID strings with their last 8 characters removed. For a
     * 36-character UUID string, only the first 28 characters are compared, so two payloads that
     * differ only in the final 8 hex digits count as the same and cause no restart. Returns false
     * when either payload or UUID list is null, or when either string has 8 or fewer characters.
     */
    private boolean isSameFunctionAdvertise(AdvertiseData data1, AdvertiseData data2) {
        if (data1 != null && data2 != null && data1.getServiceUuids() != null && data2.getServiceUuids() != null) {
            String uuid1 = data1.getServiceUuids().get(0).toString();
            String uuid2 = data2.getServiceUuids().get(0).toString();
            if (uuid1.length() > 8 && uuid2.length() > 8) {
                String key1 = uuid1.substring(0, uuid1.length() - 8);
                String key2 = uuid2.substring(0, uuid2.length() - 8);
                return key1.equals(key2);
            }
        }

        return false;
    }


    /**
     * Returns true both when a new advertisement is requested and when an identical one is already
     * cached. Any exception, such as from the Bluetooth stack, is caught and returns false.
     */
    public boolean advertise(Context context, String mac, String modeId, int ruleId) {
        try {
            BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
            if (adapter == null) {
                QNLogUtils.logAndWrite(TAG, "advertise 发送广播时，蓝牙adapter为null");
                return false;
            }
            boolean isBluetoothEnable = BleUtils.isEnable(context);
            if (!isBluetoothEnable) {
                return false;
            }

            BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
            if (advertiser == null) {
                return false;
            }

            AdvertiseSettings settings = buildSettings();
            AdvertiseData responseData = buildResponseData();
            AdvertiseData advertiseData = buildScanData(mac, modeId, ruleId);
            if (advertiseData == null) {
                QNLogUtils.logAndWrite(TAG, "advertise 发送广播时，构建扫描数据失败");
                return false;
            }

            // 判断是否是强制重新启动广播
            if (resetAdvertise) {
                // A forced reset consumes the flag, so only this one call bypasses the duplicate
                // check.
                QNLogUtils.logAndWrite(TAG, "advertise 发送广播时，强制重新启动广播");
                resetAdvertise = false;
            } else if (this.advertiseData != null
                    && this.advertiseData.getServiceUuids().get(0).toString().equals(advertiseData.getServiceUuids().get(0).toString())) {
                //发送广播的数据相同，无需重新启动
                QNLogUtils.log(TAG, "advertise 发送广播时，发送的重复广播数据，无需重新启动");
                // The match is an exact full-UUID match against the plain variant's cache only. A
                // running QS1 or Foodiet advertisement leaves this field null, so it never counts
                // as a duplicate here.
                return true;
            }

            // The previous advertisement must end first because the same callback object is
            // reused. stop also nulls every cached payload, which is why this variant's cache is
            // assigned only after this point.
            if (isAdvertise) {
                stop(context);
            }
            // The start is asynchronous: the outcome arrives later through advertiseCallback, so
            // the true returned below means only that the request was issued.
            advertiser.startAdvertising(settings, advertiseData, responseData, advertiseCallback);
            this.advertiseData = advertiseData;
            // 记录广播状态为true
            isAdvertise = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same flow as advertise, but duplicates are found with isSameFunctionAdvertise, which ignores
     * the last 8 UUID characters.
     */
    public boolean advertiseQS1(Context context, String mac, String modeId, int ruleId, boolean isOtaMode, boolean isCurrentUser, int measureGroup) {
        try {
            BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
            if (adapter == null) {
                QNLogUtils.logAndWrite(TAG, "advertiseQS1 发送广播时，蓝牙adapter为null");
                return false;
            }
            boolean isBlueOpen = BleUtils.isEnable(context);
            if (!isBlueOpen) {
                QNLogUtils.logAndWrite(TAG, "advertiseQS1 发送广播时，蓝牙已关闭");
                return false;
            }

            BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
            if (advertiser == null) {
                QNLogUtils.logAndWrite(TAG, "advertiseQS1 advertiser为null");
                return false;
            }

            AdvertiseSettings settings = buildSettings();
            AdvertiseData responseData = buildResponseData();
            AdvertiseData advertiseData = buildScanDataQS1(mac, modeId, ruleId, isOtaMode, isCurrentUser, measureGroup);
            if (advertiseData == null) {
                QNLogUtils.logAndWrite(TAG, "advertiseQS1 发送广播时，构建扫描数据失败");
                return false;
            }

            // 判断是否是强制重新启动广播
            if (resetAdvertise) {
                QNLogUtils.logAndWrite(TAG, "advertiseQS1 发送广播时，强制重新启动广播");
                resetAdvertise = false;
            } else if (isSameFunctionAdvertise(this.advertiseDataQs1, advertiseData)) {
                //广播功能和广播数据相同，无需重新启动
                QNLogUtils.log(TAG, "advertiseQS1 发送广播时，发送的重复广播数据，无需重新启动");
                // When only the tail of the UUID changed, the running advertisement keeps its old
                // payload and no restart happens unless setResetAdvertise(true) was called first.
                return true;
            }

            if (isAdvertise) {
                stop(context);
            }
            advertiser.startAdvertising(settings, advertiseData, responseData, advertiseCallback);
            QNLogUtils.logAndWrite(TAG, "advertiseQS1 开启一对一广播发送");
            // This is assigned after stop, which would otherwise null it.
            this.advertiseDataQs1 = advertiseData;
            isAdvertise = true;

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "advertiseQS1 发送广播时失败，错误为：" + e.getMessage());
            return false;
        }
    }

    /**
     * Same flow as advertise, with an exact full-UUID duplicate check against the Foodiet cache.
     */
    public boolean advertiseFoodiet(Context context, String mac, String modeId, int ruleId) {
        try {
            BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
            if (adapter == null) {
                QNLogUtils.logAndWrite(TAG, "advertiseFoodiet 发送广播时，蓝牙adapter为null");
                return false;
            }
            boolean isBlueOpen = BleUtils.isEnable(context);
            if (!isBlueOpen) {
                QNLogUtils.logAndWrite(TAG, "advertiseFoodiet 发送广播时，蓝牙已关闭");
                return false;
            }

            BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
            if (advertiser == null) {
                QNLogUtils.logAndWrite(TAG, "advertiseFoodiet advertiser为null");
                return false;
            }

            AdvertiseSettings settings = buildSettings();
            AdvertiseData responseData = buildResponseData();
            AdvertiseData advertiseData = buildScanDataFoodiet(mac, modeId, ruleId);
            if (advertiseData == null) {
                QNLogUtils.logAndWrite(TAG, "advertiseFoodiet 发送广播时，构建扫描数据失败");
                return false;
            }

            // 判断是否是强制重新启动广播
            if (resetAdvertise) {
                QNLogUtils.logAndWrite(TAG, "advertiseFoodiet 发送广播时，强制重新启动广播");
                resetAdvertise = false;
            } else if (this.advertiseDataFoodiet != null
                    && this.advertiseDataFoodiet.getServiceUuids().get(0).toString().equals(advertiseData.getServiceUuids().get(0).toString())) {
                //发送广播的数据相同，无需重新启动
                QNLogUtils.log(TAG, "advertiseFoodiet 发送广播时，发送的重复广播数据，无需重新启动");
                return true;
            }

            if (isAdvertise) {
                stop(context);
            }
            advertiser.startAdvertising(settings, advertiseData, responseData, advertiseCallback);
            QNLogUtils.logAndWrite(TAG, "advertiseFoodiet 开启一对一广播发送");
            this.advertiseDataFoodiet = advertiseData;
            isAdvertise = true;

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "advertiseFoodiet 发送广播时失败，错误为：" + e.getMessage());
            return false;
        }
    }


    /**
     * Returns false without touching any state when the adapter is missing, Bluetooth is off or
     * the advertiser is null. In those cases isAdvertise, the reset flag and the cached payloads
     * keep their values.
     */
    public boolean stop(Context context) {
        try {
            BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
            if (adapter == null) {
                QNLogUtils.logAndWrite(TAG, "停止广播时，蓝牙adapter为null");
                return false;
            }
            boolean isBluetoothEnable = BleUtils.isEnable(context);
            if (!isBluetoothEnable) {
                QNLogUtils.logAndWrite(TAG, "停止广播时，蓝牙未打开");
                return false;
            }

            BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
            if (advertiser == null) {
                QNLogUtils.logAndWrite(TAG, "停止广播时，advertiser为null");
                return false;
            }
            // Stops whatever advertisement was started with the shared callback, whichever variant
            // it was.
            advertiser.stopAdvertising(advertiseCallback);
            QNLogUtils.logAndWrite(TAG, "停止广播发送");
            isAdvertise = false;
            this.resetAdvertise = false;
            this.advertiseDataQs1 = null;
            this.advertiseDataFoodiet = null;
            this.advertiseData = null;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "停止广播时失败，错误为：" + e.getMessage());
            return false;
        }

    }


    /**
     * 设置下次发送广播时是否强制重新启动广播
     *
     * @param resetAdvertise
     */
    public void setResetAdvertise(boolean resetAdvertise) {
        // This takes effect only on the next advertise call of any variant, and a stop call that
        // succeeds clears it again.
        this.resetAdvertise = resetAdvertise;
    }

}
