/*
 * Starts and stops a non-connectable BLE advertisement whose only payload is a service UUID built
 * from a scale's MAC, model id and unit, and passes the platform's start result on to a status
 * callback. getInstance returns one shared instance and overwrites the static status callback on
 * every call, so the latest caller receives the outcome of any advertisement. advertise and stop
 * both use the same AdvertiseCallback object, and stopAdvertising relies on that object to find
 * the advertisement that advertise started. Both methods return false without touching the radio
 * when there is no adapter or advertiser.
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

import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class QNAdvertiseManager {

    private static final String TAG = "QNAdvertiseManager";

    private QNAdvertiseManager() {

    }

    private static class SingletonHolder {
        private static QNAdvertiseManager instance = new QNAdvertiseManager();
    }

    /**
     * Static and replaced on each getInstance call, and the callbacks below use it without a null
     * check, so getInstance must have been given a non-null callback before any advertisement
     * starts.
     */
    private static AdvertiseStatusCallback advertiseStatusCallback;

    public static QNAdvertiseManager getInstance(AdvertiseStatusCallback callback) {
        advertiseStatusCallback = callback;
        return SingletonHolder.instance;
    }

    /**
     * A single instance for the life of the singleton, which lets stopAdvertising match the
     * advertisement that startAdvertising registered with this same object.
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
     * 构建BLE发送广播的设置
     */
    private AdvertiseSettings buildSettings() {
        AdvertiseSettings mAdvertiseSettings;
        // A timeout of 0 means the platform sets no time limit, so the advertisement runs until
        // stop is called.
        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder()
                .setConnectable(false)
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setTimeout(0);

        mAdvertiseSettings = settingsBuilder.build();

        return mAdvertiseSettings;
    }

    /**
     * 构建传输数据
     */
    private AdvertiseData buildScanData(String mac, String modelId, int unit) {

        // When ConvertUtils yields no UUID, nothing is built and advertise returns false without
        // advertising.
        UUID uuid = ConvertUtils.buildUuid(mac, modelId, unit);
        if (uuid == null) {
            QNLogUtils.log(TAG, "buildScanData失败，mac:" + mac + ";modelId:" + modelId + ";unit:" + unit);
            return null;
        }


        AdvertiseData mAdvertiseData;
        // Leaving out the device name and tx power leaves the 128-bit service UUID as the only
        // field added to the advertisement.
        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(new ParcelUuid(uuid))
                .setIncludeTxPowerLevel(false);
        mAdvertiseData = dataBuilder.build();

        return mAdvertiseData;
    }

    /**
     * 构建响应数据
     */
    private AdvertiseData buildResponseData() {
        AdvertiseData mAdvertiseResponse;
        // An empty scan response with neither name nor tx power.
        AdvertiseData.Builder responseBuilder = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false);
        mAdvertiseResponse = responseBuilder.build();
        return mAdvertiseResponse;
    }

    /**
     * 开始发送BLE广播
     */
    public boolean advertise(Context context, String mac, String modelId, int unit) {

        BluetoothAdapter bluetoothAdapter = BleUtils.getBluetoothAdapter(context);
        if (bluetoothAdapter == null) {
            QNLogUtils.log(TAG, "发送广播时，蓝牙adapter为null");
            return false;
        }
        BluetoothLeAdvertiser mBluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        // null when Bluetooth is off or advertising is unsupported
        if (mBluetoothLeAdvertiser == null) {
            return false;
        }

        AdvertiseSettings mAdvertiseSettings = buildSettings();
        AdvertiseData mAdvertiseResponse = buildResponseData();

        AdvertiseData mAdvertiseData = buildScanData(mac, modelId, unit);

        if (mAdvertiseData == null) {
            QNLogUtils.log(TAG, "发送广播时，构建扫描数据失败");
            return false;
        }

        // true only means the request reached the advertiser; the real outcome arrives later
        // through onStartSuccess or onStartFailure.
        mBluetoothLeAdvertiser.startAdvertising(mAdvertiseSettings, mAdvertiseData, mAdvertiseResponse, advertiseCallback);

        return true;
    }


    /**
     * 停止发送广播
     */
    public boolean stop(Context context) {
        BluetoothAdapter bluetoothAdapter = BleUtils.getBluetoothAdapter(context);
        if (bluetoothAdapter == null) {
            QNLogUtils.log(TAG, "停止广播时，蓝牙adapter为null");
            return false;
        }
        BluetoothLeAdvertiser mBluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        if (mBluetoothLeAdvertiser == null) {
            return false;
        }
        // Returns true whenever an advertiser exists, whether or not an advertisement was running.
        mBluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
        return true;
    }
}
