/*
 * Starts and stops a non-connectable Bluetooth LE advertisement whose only payload is one service
 * UUID built by ConvertUtils from scale parameters. advertise and advertiseQS1 differ only in how
 * that UUID is built. Both share the same settings, the same empty scan response, one
 * AdvertiseCallback object and the isAdvertise flag. getInstance overwrites the static status
 * callback on every call, so start results go to whichever callback was passed most recently.
 * Starting while already advertising stops the running advertisement first. stop must pass the
 * same callback object that started it, which is why that callback is a single field.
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

/**
 * The android.bluetooth.le advertiser classes used here exist only from API level 21.
 */
@TargetApi(21)
public class QNAdvertiseManager {
    private static final String TAG = "QNAdvertiseManager";
    /**
     * Static and replaced on every getInstance call, so the one shared instance reports to the
     * latest caller's callback.
     */
    private static AdvertiseStatusCallback advertiseStatusCallback;

    private QNAdvertiseManager() {
    }

    /**
     * The holder class is initialized on the first getInstance call, which creates the single
     * instance lazily; JVM class initialization keeps that creation thread-safe.
     */
    private static class SingletonHolder {
        private static QNAdvertiseManager instance = new QNAdvertiseManager();
    }

    public static QNAdvertiseManager getInstance(AdvertiseStatusCallback callback) {
        advertiseStatusCallback = callback;
        return SingletonHolder.instance;
    }

    private boolean isAdvertise;
    /**
     * One callback object is used for every start and stop, because stopAdvertising identifies the
     * advertisement to stop by the callback it was started with.
     */
    private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            advertiseStatusCallback.onStartSuccess();
            QNLogUtils.log(TAG, "AdvertiseStatusCallback--onStartSuccess");
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            advertiseStatusCallback.onStartFailure();
            QNLogUtils.logAndWrite(TAG, "AdvertiseStatusCallback--onStartFailure:" + errorCode);
        }
    };

    /**
     * Uses low latency, high transmit power, not connectable, and timeout 0, so the advertisement
     * runs until stop is called.
     */
    private AdvertiseSettings buildSettings() {
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                // 设置低延时模式
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                // 发送数据时的功率
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                //不可建立连接
                .setConnectable(false)
                // 广播的时长 0 为一直发送
                .setTimeout(0)
                .build();
        return settings;
    }

    /**
     * Returns null when ConvertUtils cannot build a UUID from these inputs; advertise then gives
     * up without touching any running advertisement.
     */
    private AdvertiseData buildScanData(String mac, String modelId, int unit) {
        UUID uuid = ConvertUtils.buildUuid(mac, modelId, unit);
        if (uuid == null) {
            QNLogUtils.log(TAG, "buildScanData失败，mac:" + mac + ";modelId:" + modelId + ";unit:" + unit);
            return null;
        }
        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)//是否广播设备名称
                .addServiceUuid(new ParcelUuid(uuid))//添加一个服务UUID
                .setIncludeTxPowerLevel(false)//是否在广播数据中包含发送功率级别
                .build();
        return advertiseData;
    }

    private AdvertiseData buildScanDataQS1(String mac, String modelId, int unit, boolean isSteady, boolean isStoreData, int currentCount) {
        // The phone's own hardware MAC goes into the QS1 UUID together with the scale's MAC and
        // the measurement flags.
        String appMac = MacUtils.getMacFromHardware();
        QNLogUtils.logAndWrite("appMac=" + appMac);
        UUID uuid = ConvertUtils.buildUuidQS1(mac, appMac, modelId, unit, isSteady, isStoreData, currentCount);
        if (uuid == null) {
            QNLogUtils.log(TAG, "buildScanDataQS1，mac:" + mac + ";modelId:" + modelId + ";unit:" + unit);
            return null;
        }
        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)//是否广播设备名称
                .addServiceUuid(new ParcelUuid(uuid))//添加一个服务UUID
                .setIncludeTxPowerLevel(false)//是否在广播数据中包含发送功率级别
                .build();
        return advertiseData;
    }

    //扫描响应数据
    private AdvertiseData buildResponseData() {
        // The scan response carries neither device name nor TX power, so it adds no data beyond
        // the advertising packet.
        AdvertiseData advertiseData;
        advertiseData = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)//是否广播设备名称
                .setIncludeTxPowerLevel(false)//是否在广播数据中包含发送功率级别
                .build();
        return advertiseData;
    }

    /**
     * Returns false if the adapter is missing, Bluetooth is off, LE advertising is unsupported, or
     * the UUID cannot be built. Returns true once the start is requested; the real outcome arrives
     * later through advertiseCallback.
     */
    public boolean advertise(Context context, String mac, String modelId, int unit) {
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
        if (adapter == null) {
            QNLogUtils.log(TAG, "发送广播时，蓝牙adapter为null");
            return false;
        }

        if (!BleUtils.isEnable(context)) return false;
        //判断是否支持广播
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) return false;

        // 广播设置
        AdvertiseSettings settings = buildSettings();
        //扫描响应数据
        AdvertiseData data = buildResponseData();
        //广播数据
        AdvertiseData mScanResponseData = buildScanData(mac, modelId, unit);

        // The payload is built before any stop, so a build failure leaves a current advertisement
        // running unchanged.
        if (mScanResponseData == null) {
            QNLogUtils.log(TAG, "发送广播时，构建扫描数据失败");
            return false;
        }

        // Starting again with a callback that is already registered would fail with an
        // already-started error, so the previous advertisement is stopped first.
        if (isAdvertise) {
            //如果已经在广播，要先停止
            stop(context);
        }
        // 开启广播
        advertiser.startAdvertising(settings, mScanResponseData, data, advertiseCallback);
        // Set when the start is requested, not when onStartSuccess arrives.
        isAdvertise = true;
        return true;
    }

    /**
     * Same checks and order as advertise; only the UUID differs, built by buildUuidQS1 with
     * steady, stored-data and count values added.
     */
    public boolean advertiseQS1(Context context, String mac, String modelId, int unit, boolean isSteady, boolean isStoreData, int currentCount) {
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
        if (adapter == null) {
            QNLogUtils.log(TAG, "发送广播时，蓝牙adapter为null");
            return false;
        }

        if (!BleUtils.isEnable(context)) return false;
        //判断是否支持广播
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) return false;

        // 广播设置
        AdvertiseSettings settings = buildSettings();
        //扫描响应数据
        AdvertiseData data = buildResponseData();
        //广播数据
        AdvertiseData mScanResponseData = buildScanDataQS1(mac, modelId, unit, isSteady, isStoreData, currentCount);

        if (mScanResponseData == null) {
            QNLogUtils.log(TAG, "发送广播时，构建扫描数据失败");
            return false;
        }

        if (isAdvertise) {
            //如果已经在广播，要先停止
            stop(context);
        }
        // 开启广播
        advertiser.startAdvertising(settings, mScanResponseData, data, advertiseCallback);
        isAdvertise = true;
        return true;
    }

    /**
     * Returns false and leaves isAdvertise unchanged when the adapter is missing, disabled or has
     * no advertiser, so nothing is stopped in those cases.
     */
    public boolean stop(Context context) {
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
        if (adapter == null) {
            QNLogUtils.log(TAG, "停止广播时，蓝牙adapter为null");
            return false;
        }

        if (!BleUtils.isEnable(context)) return false;
        //判断是否支持广播
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) return false;

        //停止广播
        advertiser.stopAdvertising(advertiseCallback);
        isAdvertise = false;
        return true;
    }
}
