/*
 * Makes the phone itself send BLE advertisements that carry only a service UUID. The UUID is built
 * from a scale MAC, model id and unit, and the QS1 variant also adds the phone's MAC and user
 * options. Both advertise methods check for an adapter, that Bluetooth is on and that an
 * advertiser exists, and then build the UUID through ConvertUtils. They stop any advertising this
 * instance started, then begin non-connectable advertising at low latency and high power with no
 * timeout. Start success or failure goes to the AdvertiseStatusCallback most recently passed to
 * getInstance.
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
 * LE advertising needs API 21. The annotation only silences lint, so callers must check the
 * version before using this class.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class QNAdvertiseManager {

    /**
     * Set once startAdvertising has been called and cleared when stop succeeds. It does not follow
     * the callback's success or failure result.
     */
    private boolean advertising;
    /**
     * Static and replaced on every getInstance call, so results go to the latest listener, even
     * one passed for another caller's advertisement.
     */
    private static AdvertiseStatusCallback mListener;

    private QNAdvertiseManager() {

    }

    /**
     * The same callback object is used for starting and stopping, because stopAdvertising finds
     * the advertisement by the callback that was given to startAdvertising.
     */
    private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            mListener.onStartSuccess();
            QNLogUtils.log(QNAdvertiseManager.class.getSimpleName(), "AdvertiseStatusCallback--onStartSuccess");
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            mListener.onStartFailure();

            QNLogUtils.logAndWrite(QNAdvertiseManager.class.getSimpleName(), "AdvertiseStatusCallback--onStartFailure:" + errorCode);
        }
    };

    private static class InstanceHolder {
        /**
         * The JVM creates this instance when InstanceHolder is first loaded, which happens on the
         * first getInstance call.
         */
        private static QNAdvertiseManager instance = new QNAdvertiseManager();
    }

    public static QNAdvertiseManager getInstance(AdvertiseStatusCallback listener) {
        mListener = listener;
        return InstanceHolder.instance;
    }

    private AdvertiseSettings buildSettings() {
        // Timeout 0 keeps advertising on until stop is called. It is non-connectable because the
        // UUID is the only payload.
        return new AdvertiseSettings.Builder()
                .setConnectable(false)
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setTimeout(0)
                .build();
    }

    /**
     * 构建服务Data，不带蓝牙名字
     */
    private AdvertiseData buildScanData(String mac, String modelId, int unit) {
        UUID buildUuid = ConvertUtils.buildUuid(mac, modelId, unit);
        // A null UUID means ConvertUtils could not encode the inputs. The null return then makes
        // advertise return false.
        if (buildUuid == null) {
            QNLogUtils.log(QNAdvertiseManager.class.getSimpleName(), "buildScanData失败，mac:" + mac + ";modelId:" + modelId + ";unit:" + unit);
            return null;
        }
        // The packet carries only the service UUID, with no device name or TX power level.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(new ParcelUuid(buildUuid))
                .setIncludeTxPowerLevel(false)
                .build();
        return data;
    }

    /**
     * 构建服务Data，不带蓝牙名字
     */
    private AdvertiseData buildScanDataQS1(String mac, String modelId, int unit, boolean isUserJoinWeightAlgorithm,
                                                    boolean isMeasureHeart, int userIndex) {
        // The phone's own MAC is read and logged, then encoded into the UUID along with the user
        // index and the algorithm and heart-rate flags.
        String appMac = MacUtils.getMacFromHardware();
        QNLogUtils.logAndWrite("appMac=" + appMac);
        UUID serviceUuid = ConvertUtils.buildUuidQS1(mac, appMac, modelId, unit, isUserJoinWeightAlgorithm, isMeasureHeart, userIndex);
        if (serviceUuid == null) {
            QNLogUtils.log(QNAdvertiseManager.class.getSimpleName(), "buildScanDataQS1，mac:" + mac + ";modelId:" + modelId +
                    ";unit:" + unit);
            return null;
        }
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(new ParcelUuid(serviceUuid))
                .setIncludeTxPowerLevel(false)
                .build();
        return data;
    }

    /**
     * 构建响应Data
     */
    private AdvertiseData buildResponseData() {
        // Empty scan response: it has no name, no TX power and no fields.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false).build();
        return data;
    }

    /**
     * 广播由mac、modelId和unit构建的自定义UUID
     *
     * @return 是否开始广播
     */
    public boolean advertise(Context context, String mac, String modelId, int unit) {
        // Returns false with nothing started if the adapter, Bluetooth state, advertiser or UUID
        // fails. A true result only means startAdvertising was called; the real outcome arrives
        // later through the callback.
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
        if (adapter == null) {
            QNLogUtils.log(QNAdvertiseManager.class.getSimpleName(), "发送广播时，蓝牙adapter为null");
            return false;
        }

        if (!BleUtils.isEnable(context)) {
            return false;
        }
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            return false;
        }

        // 发送广播设置
        AdvertiseSettings advertiseSettings = buildSettings();
        // 扫描响应数据
        AdvertiseData reponseData = buildResponseData();
        // 广播数据
        AdvertiseData scanData = buildScanData(mac, modelId, unit);
        if (scanData == null) {
            QNLogUtils.log(QNAdvertiseManager.class.getSimpleName(), "发送广播时，构建扫描数据失败");
            return false;
        }
        // Android rejects a second start with the same callback while it is still active, so an
        // earlier advertisement is stopped first and the new one replaces it.
        if (advertising) {
            stop(context);
        }
        advertiser.startAdvertising(advertiseSettings, scanData, reponseData, advertiseCallback);
        advertising = true;
        return true;
    }

    /**
     * 广播由mac、手机mac、modelId、unit等构建的QS1自定义UUID
     *
     * @return 是否开始广播
     */
    public boolean advertiseQS1(Context context, String mac, String modelId, int unit, boolean isUserJoinWeightAlgorithm,
                                     boolean isMeasureHeart, int userIndex) {
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
        if (adapter == null) {
            QNLogUtils.log(QNAdvertiseManager.class.getSimpleName(), "发送广播时，蓝牙adapter为null");
            return false;
        }

        if (!BleUtils.isEnable(context)) {
            return false;
        }
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            return false;
        }

        // 发送广播设置
        AdvertiseSettings advertiseSettings = buildSettings();
        // 扫描响应数据
        AdvertiseData reponseData = buildResponseData();
        // 广播数据
        AdvertiseData scanData = buildScanDataQS1(mac, modelId, unit, isUserJoinWeightAlgorithm, isMeasureHeart, userIndex);
        if (scanData == null) {
            QNLogUtils.log(QNAdvertiseManager.class.getSimpleName(), "发送广播时，构建扫描数据失败");
            return false;
        }
        if (advertising) {
            stop(context);
        }
        advertiser.startAdvertising(advertiseSettings, scanData, reponseData, advertiseCallback);
        advertising = true;
        return true;
    }


    /**
     * Returns false and leaves advertising unchanged when there is no adapter, Bluetooth is off or
     * there is no advertiser.
     */
    public boolean stop(Context context) {
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
        if (adapter == null) {
            QNLogUtils.log(QNAdvertiseManager.class.getSimpleName(), "停止广播时，蓝牙adapter为null");
            return false;
        }
        if (!BleUtils.isEnable(context)) {
            return false;
        }
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            return false;
        }

        advertiser.stopAdvertising(advertiseCallback);
        advertising = false;
        return true;
    }
}
