/*
 * Bridges a BLE link that the caller manages to the scale decoders. The caller passes the service
 * UUID to prepare and then feeds each received characteristic value to onGetBleData, which hands
 * it to a decoder chosen in the constructor from the scale category. Decoders answer through one
 * of two callback objects. Outgoing bytes go back to the caller's delegate on a write
 * characteristic looked up from the notifying one. Measurement events go to a MeasurePresenter,
 * and battery, stable weight and height values go out as in-process local broadcasts tagged with
 * the scale's MAC.
 */
package com.qn.device.out;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.common.decoder.QNBaseDecoder;
import com.dravanex.heightscale.constant.HeightScaleConstant;
import com.dravanex.heightscale.decoder.HeightScaleDecoderCallBack;
import com.dravanex.heightscale.decoder.HeightScaleDecoderImpl;
import com.dravanex.heightscale.model.HeightModeStatus;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.adapter.DefaultFatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.FatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.LevelAdapterManager;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.ble.DoubleDecoderImpl;
import com.dravanex.scale.decoder.ble.QNDecoderCallback;
import com.dravanex.scale.decoder.ble.QNDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.listener.QNBleProtocolDelegate;

import java.util.List;
import java.util.UUID;

/**
 * 自己控制连接的设备对象，蓝牙数据时需要调用其数据回传方法
 */
public class QNBleProtocolHandler {

    /**
     * Passed back unchanged with every write so the delegate knows which device to write to.
     */
    private QNBleDevice device;
    private QNBleProtocolDelegate delegate;
    private MeasurePresenter measurePresenter;
    /**
     * Null until prepare succeeds; isIbtService parses it with UUID.fromString, so anything that
     * checks the service before prepare cannot parse it.
     */
    private String serviceUuid;
    private UUID readUuid;
    private UUID writeUuid;
    private BleScale scale;
    /**
     * Fixed for the handler's life by initDecoder; onGetBleData forwards every packet to it.
     */
    private QNBaseDecoder decoder;
    private Context context;
    private BleUser user;
    /**
     * Copied from the scale's MAC in initDecoder and attached to most broadcasts so receivers can
     * tell scales apart.
     */
    private String deviceAddress;

    private UUID bleReaderUuid;
    /**
     * Set only for non-height scales whose service is not UUID_IBT_SERVICES_1; getWriteUuid
     * prefers it over writeUuid for characteristics it does not recognise.
     */
    private UUID bleWriterUuid;
    private UUID batteryInfoUuid;

    /**
     * Builds the decoder at once, but the read and write UUIDs stay unset until prepare is called.
     * The two callback fields are instance initializers, so Java assigns them before this body
     * runs, and initDecoder can hand them to a decoder even though they are declared further down.
     */
    protected QNBleProtocolHandler(BleScale scale, BleUser user,
                                   QNBleDevice device, QNBleProtocolDelegate delegate, Context context) {
        this.scale = scale;
        this.user = user;
        this.device = device;
        this.delegate = delegate;
        this.context = context;
        initDecoder();
    }

    /**
     * Chooses the decoder by scale category. SCALE_BLE_DOUBLE gets DoubleDecoderImpl, the two
     * height categories get HeightScaleDecoderImpl with heightScaleCallback, and every other
     * category gets QNDecoderImpl; both non-height decoders share decoderCallback.
     */
    private void initDecoder() {
        deviceAddress = scale.getMac();
        // An existing presenter only has its address updated; otherwise a new one is bound to this
        // MAC and context.
        if (measurePresenter == null) {
            measurePresenter = new MeasurePresenter(deviceAddress, context);
        } else {
            measurePresenter.setDeviceAddress(deviceAddress);
        }
        if (scale.getScaleCategory() == ScaleType.SCALE_BLE_DOUBLE) {
            decoder = new DoubleDecoderImpl(scale, user, decoderCallback);
            // The double decoder is also registered with DecoderAdapterManager, so code outside
            // this handler can reach the same instance.
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter((DoubleDecoderImpl) decoder);
        } else if (scale.getScaleCategory() == ScaleType.SCALE_HEIGHT_CP30B || scale.getScaleCategory() == ScaleType.SCALE_HEIGHT_CP30C) {
            decoder = new HeightScaleDecoderImpl(scale, user, heightScaleCallback);
        } else {
            decoder = new QNDecoderImpl(scale, user, decoderCallback);
        }
    }

    /**
     * Picks UUIDs from the scale category and, for non-height scales, from the service given to
     * prepare. On UUID_IBT_SERVICES_1 only the *_1 read/write pair and the battery UUID are set;
     * any other service sets the IBT pair, the reader/writer pair and the battery UUID; height
     * scales set only their own read/write pair.
     */
    private void initUuids() {
        if (scale.getScaleCategory() == ScaleType.SCALE_HEIGHT_CP30B || scale.getScaleCategory() == ScaleType.SCALE_HEIGHT_CP30C) {
            readUuid = HeightScaleConstant.UUID_HEIGHT_SCALE_READ;
            writeUuid = HeightScaleConstant.UUID_HEIGHT_SCALE_WRITE;
        } else {
            batteryInfoUuid = BleConst.UUID_BATTERY_INFO_READER;
            if (isIbtService()) {
                readUuid = BleConst.UUID_IBT_READ_1;
                writeUuid = BleConst.UUID_IBT_WRITE_1;
            } else {
                readUuid = BleConst.UUID_IBT_READ;
                writeUuid = BleConst.UUID_IBT_WRITE;
                bleReaderUuid = BleConst.UUID_IBT_BLE_READER;
                bleWriterUuid = BleConst.UUID_IBT_BLE_WRITER;
            }
        }
    }

    /**
     * Compares parsed UUID values rather than strings, so upper or lower case in the service
     * string does not matter.
     */
    private boolean isIbtService() {
        return BleConst.UUID_IBT_SERVICES_1.equals(UUID.fromString(serviceUuid));
    }

    /**
     * Receives events from QNDecoderImpl and DoubleDecoderImpl. Its three write callbacks act
     * alike: they map the feature UUID to a write characteristic and pass the bytes to the
     * delegate, dropping them when no delegate was given.
     */
    private QNDecoderCallback decoderCallback = new QNDecoderCallback() {
        @Override
        public boolean isHoltek() {
            // Tells the decoder the protocol variant from the service UUID, so it can only be
            // answered after prepare.
            return isIbtService();
        }

        @Override
        public void onWriteBleData(UUID featureUuid, byte[] bytes) {
            // Shadows the writeUuid field; this is the string chosen by getWriteUuid for the
            // feature that triggered the write.
            String writeUuid = getWriteUuid(featureUuid);
            if (delegate != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "onWriteBleData---------:" +
                        QNLogUtils.byte2hex(bytes) + "----------" + writeUuid);
                delegate.writeCharacteristicValue(serviceUuid, writeUuid, bytes, device);
            }
        }

        @Override
        public void onWriteModelData(UUID featureUuid, byte[] bytes) {
            String writeUuid = getWriteUuid(featureUuid);
            if (delegate != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "onWriteModelData---------:" +
                        QNLogUtils.byte2hex(bytes) + "----------" + writeUuid);
                delegate.writeCharacteristicValue(serviceUuid, writeUuid, bytes, device);
            }
        }

        @Override
        public void onWriteScaleData(UUID featureUuid, byte[] bytes) {
            String writeUuid = getWriteUuid(featureUuid);
            if (delegate != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "onWriteScaleData---------:" +
                        QNLogUtils.byte2hex(bytes) + "----------" + writeUuid);
                delegate.writeCharacteristicValue(serviceUuid, writeUuid, bytes, device);
            }
        }

        @Override
        public void getWriteScaleModel(String mac, String modelId) {
            // Local broadcasts reach only receivers registered in this process; the MAC and
            // internal model id travel as extras.
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL");
            intent.putExtra("com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_MAC", mac);
            intent.putExtra("com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL", modelId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void writeScaleModelSuccess() {
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL_SUCCESS");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void getHardwareVersion(int version) {

        }

        @Override
        public void onNeedSetFatAndBmiLevel(UUID featureUuid, ScaleMeasuredBean scaleMeasuredBean) {
            // Works on the copy returned by generate() and sends nothing when that copy is null.
            ScaleMeasuredBean originData = scaleMeasuredBean.generate();
            if (decoder != null) {
                // A level adapter registered with LevelAdapterManager takes precedence; when none
                // is registered, DefaultFatAndBmiLevelAdapter computes both levels.
                FatAndBmiLevelAdapter fatAndBmiLevelAdapter = LevelAdapterManager.getInstance().
                        getLevelAdapter();
                if (fatAndBmiLevelAdapter == null) {
                    fatAndBmiLevelAdapter = new DefaultFatAndBmiLevelAdapter();
                }
                if (originData != null) {
                    // Body fat and BMI go back together with their levels on the same feature UUID
                    // the request arrived on.
                    BleScaleData data = originData.getData();
                    ((QNDecoderImpl) decoder).sendFatAndBmiLevel(featureUuid, data.getBodyfat(),
                            fatAndBmiLevelAdapter.getBodyfatLevel(data), data.getBmi(),
                            fatAndBmiLevelAdapter.getBmiLevel(data));
                }
            }
        }

        @Override
        public void getScaleInfo(int scaleVersion, int bleVersion) {

        }

        @Override
        public void getStableWeightData(double weight) {

        }

        @Override
        public void readBattery(UUID featureUuid) {

        }

        @Override
        public void onGetBatteryInfo(int batteryInfo) {
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
            intent.putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", batteryInfo);
            intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
            // Receivers use this address extra to match the battery value to a scale.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void isHeartRateScale(boolean isSupportHrFlag) {
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA");
            intent.putExtra("com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA", isSupportHrFlag);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public boolean setMeasureFatMode(@Nullable Boolean fatModeOpen) {
            return false;
        }

        @Override
        public void onMeasureStateChange(int stateCode) {
            QNLogUtils.logAndWrite("QNBleProtocolHandler", "onMeasureStateChange--newState:" + stateCode);
            // State changes are logged every time but reach the presenter only when one exists.
            if (measurePresenter != null) {
                measurePresenter.onMeasureStateChange(stateCode);
            }
        }

        @Override
        public void onGetRealTimeWeight(double weight, double nonHr) {
            if (measurePresenter != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "onGetRealTimeWeight:---" + weight);
                // This overload carries no heart-rate state, so 0 is passed as hrState.
                measurePresenter.onGetRealTimeWeight(weight, nonHr, 0);
            }
        }

        @Override
        public void onGetRealTimeWeight(double weight, double nonHr, int hrState) {
            if (measurePresenter != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "onGetRealTimeWeight:---" + weight);
                measurePresenter.onGetRealTimeWeight(weight, nonHr, hrState);
            }
        }

        @Override
        public void onGetSupportUnitList(@Nullable byte[] datas) {

        }

        @Override
        public void onGetData(ScaleMeasuredBean measuredBean) {
            if (measurePresenter != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "测量完成---onGetData:---" + measuredBean.toString());
                // The finished measurement goes to the presenter; nothing is broadcast here.
                measurePresenter.onGetData(measuredBean);
            }
        }

        @Override
        public void onGetDataNoCalc(ScaleMeasuredBean mScaleMeasuredBean) {

        }

        @Override
        public void onGetStoreData(List<ScaleMeasuredBean> storeDataList) {
            if (measurePresenter != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "收到存储数据");
                // Stored records arrive as one list and are forwarded as a whole.
                measurePresenter.onGetStoreData(storeDataList);
            }
        }

        @Override
        public void onSetScaleMeasureFatResult(boolean isSuccess) {

        }

        @Override
        public void onEndAutomation(int endStatus) {

        }

        @Override
        public void readSn() {

        }

        @Override
        public void onGetSn(String sn) {
            if (measurePresenter != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "收到SN " + sn);
                // The serial number goes only to the presenter.
                measurePresenter.onGetSn(sn);
            }
        }
    };

    /**
     * Receives events from HeightScaleDecoderImpl. It writes bytes the same way as
     * decoderCallback, but it sends stable weight, real-time height and height failures as local
     * broadcasts tagged with the MAC.
     */
    private HeightScaleDecoderCallBack heightScaleCallback = new HeightScaleDecoderCallBack() {
        @Override
        public void readBattery(UUID featureUuid) {

        }

        @Override
        public void onWriteScaleData(UUID featureUuid, byte[] bytes) {
            // For a non-null feature UUID outside the four known ones, bleWriterUuid stays null
            // for height scales, so the write goes to UUID_HEIGHT_SCALE_WRITE.
            String writeUuid = getWriteUuid(featureUuid);
            if (delegate != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "onWriteBleData---------:" +
                        QNLogUtils.byte2hex(bytes) + "----------" + writeUuid);
                delegate.writeCharacteristicValue(serviceUuid, writeUuid, bytes, device);
            }
        }

        @Override
        public void getStableWeightData(double weight) {
            // Stable weight is broadcast here rather than passed to the presenter.
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
            intent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", weight);
            intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void getRealTimeHeight(double heightCm, HeightModeStatus heightModeStatus) {
            Intent intent = new Intent("com.dravanex.heightscale.ACTION_REAL_TIME_HEIGHT");
            intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
            // Only heightCm is put in the intent; heightModeStatus is not broadcast.
            intent.putExtra("com.dravanex.heightscale.EXTRA_REAL_TIME_HEIGHT", heightCm);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void getRealTimeHeightFail(HeightModeStatus heightModeStatus) {
            Intent intent = new Intent("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
            intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
            // The failure broadcast carries only the device address, with no status detail.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void onGetBatteryInfo(int batteryInfo) {
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
            intent.putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", batteryInfo);
            intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void isHeartRateScale(boolean isSupportHrFlag) {
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA");
            intent.putExtra("com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA", isSupportHrFlag);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void onMeasureStateChange(int stateCode) {
            QNLogUtils.log("QNBleProtocolHandler", "onMeasureStateChange--newState:" + stateCode);
            if (measurePresenter != null) {
                measurePresenter.onMeasureStateChange(stateCode);
            }
        }

        @Override
        public void onGetRealTimeWeight(double weight, double nonHr) {

        }

        @Override
        public void onGetRealTimeWeight(double weight, HeightModeStatus heightModeStatus) {
            if (measurePresenter != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "onGetRealTimeWeight:---" + weight);
                // Adapts height-scale weight to the presenter's body-scale signature with nonHr
                // 0.0 and hrState 0; heightModeStatus is not passed on.
                measurePresenter.onGetRealTimeWeight(weight, 0.0, 0);
            }
        }

        @Override
        public void onGetSupportUnitList(@Nullable byte[] datas) {

        }

        @Override
        public void onGetBarCode(String barcode) {

        }

        @Override
        public void onGetBarCodeFail() {

        }

        @Override
        public void onGetData(ScaleMeasuredBean measuredBean) {
            if (measurePresenter != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "Height测量完成---onGetData:---" + measuredBean.toString());
                measurePresenter.onGetData(measuredBean);
            }
        }

        @Override
        public void onGetStoreData(List<ScaleMeasuredBean> storeDataList) {
            if (measurePresenter != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "收到存储数据");
                measurePresenter.onGetStoreData(storeDataList);
            }
        }
    };

    /**
     * 根据通知特征值找到对应的写特征值
     */
    private String getWriteUuid(UUID featureUuid) {
        String uuidStr;
        // A null feature UUID falls back to the notify UUID of the current service: fff1 when
        // isIbtService is true, otherwise ffe1, which the switch maps to fff2 or ffe3.
        if (featureUuid != null) {
            uuidStr = featureUuid.toString();
        } else {
            if (isIbtService()) {
                uuidStr = "0000fff1-0000-1000-8000-00805f9b34fb";
            } else {
                uuidStr = "0000ffe1-0000-1000-8000-00805f9b34fb";
            }
        }
        // UUID.toString yields lowercase hex, so these lowercase labels match. Example: a
        // notification on the abf1 UUID is answered on the abf2 UUID, while an unlisted UUID falls
        // to the default branch.
        switch (uuidStr) {
            case "0000ffe1-0000-1000-8000-00805f9b34fb":
                return "0000ffe3-0000-1000-8000-00805f9b34fb";
            case "0000fff1-0000-1000-8000-00805f9b34fb":
                return "0000fff2-0000-1000-8000-00805f9b34fb";
            case "0000abf1-0000-1000-8000-00805f9b34fb":
                return "0000abf2-0000-1000-8000-00805f9b34fb";
            case "0000ffe2-0000-1000-8000-00805f9b34fb":
                return "0000ffe4-0000-1000-8000-00805f9b34fb";
            default:
                // For an unlisted UUID, bleWriterUuid wins when set; otherwise the writeUuid field
                // from initUuids is used, so prepare must have run before any write.
                if (bleWriterUuid != null) {
                    return bleWriterUuid.toString();
                }
                return writeUuid.toString();
        }
    }

    /**
     * Must be called once the service is known and before data flows. A null or empty value is
     * logged and ignored. Repeated calls overwrite only the fields of the branch taken, so
     * bleReaderUuid and bleWriterUuid keep any value from an earlier call.
     */
    public void prepare(String serviceUuid) {
        if (TextUtils.isEmpty(serviceUuid)) {
            QNLogUtils.logAndWrite("QNBleProtocolHandler", "prepare 传入的参数有问题，服务特征值为空");
            return;
        }
        this.serviceUuid = serviceUuid;
        initUuids();
    }

    public void onGetBleData(String serviceUuid, String uuid, byte[] data) {
        // An empty characteristic UUID or null data is logged and dropped; the serviceUuid
        // argument is only logged and never compared with the one given to prepare.
        if (TextUtils.isEmpty(uuid) || data == null) {
            QNLogUtils.logAndWrite("QNBleProtocolHandler", "onGetBleData 传入的参数有问题，服务特征值为空或者数据为空");
            return;
        }
        QNLogUtils.logAndWrite("QNBleProtocolHandler", QNLogUtils.byte2hex(data) + "----主服务id----" + serviceUuid + "---特征值UUID------" + uuid);
        // UUID.fromString throws IllegalArgumentException for a malformed uuid string, and that
        // exception reaches the caller.
        decoder.decode(UUID.fromString(uuid), data);
    }

}
