/*
 * Connects one scale to the decoder that parses its Bluetooth data. The constructor picks a
 * decoder by scale category and links it to one of two callback objects. prepare stores the
 * service UUID and picks the read, write and battery characteristic UUIDs. onGetBleData then
 * passes each received notification to the decoder. Bytes the decoder wants to send go through
 * resolveWriteUuid to the delegate's writeCharacteristicValue; measurement progress and results go
 * to a MeasurePresenter, and battery, stable weight and height values go out as local broadcasts
 * tagged with the scale's MAC.
 */
package com.qn.device.out;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.common.decoder.QNBaseDecoder;
import com.dravanex.heightscale.constant.HeightScaleConstant;
import com.dravanex.heightscale.decoder.HeightScaleDecoderCallBack;
import com.dravanex.heightscale.decoder.HeightScaleDecoderImpl;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.adapter.DefaultFatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.FatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.LevelAdapterManager;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.constant.BleConst;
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

public class QNBleProtocolHandler {
    private Context context;
    private QNBleProtocolDelegate delegate;
    private QNBleDevice device;
    private QNBaseDecoder decoder;
    private BleUser user;
    private BleScale scale;
    private MeasurePresenter measurePresenter;
    /**
     * Set only by prepare and null until then; isIbtService1 and every write callback parse it, so
     * prepare must run before the decoder writes anything.
     */
    private String serviceUuid;
    /**
     * Filled by initUuids; for category 126 batteryInfoUuid is never assigned and stays null.
     */
    private UUID readUuid, writeUuid, batteryInfoUuid;
    private String mac;
    private UUID bleReadUuid;
    /**
     * Set only on the non-service-1 branch for categories other than 126; when non-null, the
     * default case of resolveWriteUuid returns it in place of writeUuid.
     */
    private UUID bleWriteUuid;

    /**
     * Used by DoubleDecoderImpl and QNDecoderImpl. Each write hook maps the decoder's UUID through
     * resolveWriteUuid and sends on serviceUuid; with a null delegate the bytes are dropped
     * without logging.
     */
    private QNDecoderCallback decoderCallback = new QNDecoderCallback() {

        @Override
        public boolean isHoltek() {
            return isIbtService1();
        }

        @Override
        public void onWriteBleData(UUID writeUuid, byte[] data) {
            String uuidStr = resolveWriteUuid(writeUuid);
            if (delegate != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "onWriteBleData---------:" + QNLogUtils.byte2hex(data) + "----------" + uuidStr);
                delegate.writeCharacteristicValue(serviceUuid, uuidStr, data, device);
            }
        }

        @Override
        public void onWriteModelData(UUID writeUuid, byte[] data) {
            String uuidStr = resolveWriteUuid(writeUuid);
            if (delegate != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "onWriteModelData---------:" + QNLogUtils.byte2hex(data) + "----------" + uuidStr);
                delegate.writeCharacteristicValue(serviceUuid, uuidStr, data, device);
            }
        }

        @Override
        public void onWriteScaleData(UUID writeUuid, byte[] data) {
            String uuidStr = resolveWriteUuid(writeUuid);
            if (delegate != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "onWriteScaleData---------:" + QNLogUtils.byte2hex(data) + "----------" + uuidStr);
                delegate.writeCharacteristicValue(serviceUuid, uuidStr, data, device);
            }
        }

        @Override
        public void getWriteScaleModel(String mac, String internalModel) {
            // Passes the MAC and internal model reported by the decoder to listeners in the same
            // process.
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL");
            intent.putExtra("com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_MAC", mac);
            intent.putExtra("com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL", internalModel);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void writeScaleModelSuccess() {
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL_SUCCESS");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void onMeasureStateChange(int state) {
            QNLogUtils.logAndWrite("QNBleProtocolHandler", "onMeasureStateChange--newState:" + state);
            if (measurePresenter != null) {
                measurePresenter.onMeasureStateChange(state);
            }
        }

        @Override
        public void getStableWeightData(double v) {
            //稳定的重量回调
        }

        @Override
        public void getScaleInfo(int scaleType, int scaleSubType) {
        }

        @Override
        public void onNeedSetFatAndBmiLevel(UUID writeUuid, ScaleMeasuredBean bean) {
            // 把体脂、bmi 及其等级写给设备
            ScaleMeasuredBean data = bean.generate();
            // The values come from bean.generate(), not from bean itself, and nothing is sent when
            // generate() returns null or there is no decoder.
            if (decoder != null) {
                FatAndBmiLevelAdapter adapter = LevelAdapterManager.getInstance().getLevelAdapter();
                // 没有设置等级策略
                if (adapter == null) {
                    adapter = new DefaultFatAndBmiLevelAdapter();
                }
                if (data != null) {
                    // Body fat, its level, BMI and its level go out in one call, on the UUID the
                    // decoder asked for.
                    BleScaleData bleScaleData = data.getData();
                    ((QNDecoderImpl) decoder).sendFatAndBmiLevel(writeUuid, bleScaleData.getBodyfat(), adapter.getBodyfatLevel(bleScaleData), bleScaleData.getBmi(),
                            adapter.getBmiLevel(bleScaleData));
                }
            }
        }

        @Override
        public void readBattery(UUID uuid) {

        }

        @Override
        public void onGetBatteryInfo(int battery) {
            // The MAC saved in initDecoder is attached so a receiver can match the level to a
            // device.
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
            intent.putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", battery);
            intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mac);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void isHeartRateScale(boolean b) {
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA");
            intent.putExtra("com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA", b);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void onGetRealTimeWeight(double weightKg, double resistance) {
            if (measurePresenter != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "onGetRealTimeWeight:---" + weightKg);
                measurePresenter.onGetRealTimeWeight(weightKg, resistance);
            }
        }

        @Override
        public void onGetData(ScaleMeasuredBean data) {
            // Only the presenter receives the finished measurement; no broadcast is sent for it
            // here.
            if (measurePresenter != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "测量完成---onGetData:---" + data.toString());
                measurePresenter.onGetData(data);
            }
        }

        @Override
        public void onGetStoreData(List<ScaleMeasuredBean> storeData) {
            if (measurePresenter != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "收到存储数据");
                measurePresenter.onGetStoreData(storeData);
            }
        }
    };


    /**
     * Used only by HeightScaleDecoderImpl (category 126). Unlike decoderCallback it broadcasts
     * stable weight and real-time height and has no fat and BMI level write-back; measurement
     * events reach the same MeasurePresenter.
     */
    private HeightScaleDecoderCallBack heightScaleCallback = new HeightScaleDecoderCallBack() {

        @Override
        public void onWriteScaleData(UUID writeUuid, byte[] data) {
            String uuidStr = resolveWriteUuid(writeUuid);
            if (delegate != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "onWriteBleData---------:" + QNLogUtils.byte2hex(data) + "----------" + uuidStr);
                delegate.writeCharacteristicValue(serviceUuid, uuidStr, data, device);
            }
        }

        @Override
        public void readBattery(UUID uuid) {
            
        }

        @Override
        public void onGetBatteryInfo(int battery) {
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
            intent.putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", battery);
            intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mac);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void isHeartRateScale(boolean b) {
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA");
            intent.putExtra("com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA", b);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void getStableWeightData(double stableWeightKg) {
            // decoderCallback leaves this hook empty; here the stable weight is broadcast together
            // with the device MAC.
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
            intent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", stableWeightKg);
            intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mac);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }


        @Override
        public void getRealTimeHeight(double heightCm) {
            Intent intent = new Intent("com.dravanex.heightscale.ACTION_REAL_TIME_HEIGHT");
            intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mac);
            intent.putExtra("com.dravanex.heightscale.EXTRA_REAL_TIME_HEIGHT", heightCm);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void getRealTimeHeightFail() {
            // The failure broadcast carries only the MAC and no value.
            Intent intent = new Intent("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
            intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mac);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void onMeasureStateChange(int state) {
            QNLogUtils.log("QNBleProtocolHandler", "onMeasureStateChange--newState:" + state);
            if (measurePresenter != null) {
                measurePresenter.onMeasureStateChange(state);
            }
        }

        @Override
        public void onGetRealTimeWeight(double weightKg, double resistance) {
            if (measurePresenter != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "onGetRealTimeWeight:---" + weightKg);
                measurePresenter.onGetRealTimeWeight(weightKg, resistance);
            }
        }

        @Override
        public void onGetData(ScaleMeasuredBean data) {
            if (measurePresenter != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "测量完成---onGetData:---" + data.toString());
                measurePresenter.onGetData(data);
            }
        }

        @Override
        public void onGetStoreData(List<ScaleMeasuredBean> storeData) {
            if (measurePresenter != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "收到存储数据");
                measurePresenter.onGetStoreData(storeData);
            }
        }
    };

    /**
     * Fields are assigned before initDecoder because it reads scale and context and hands scale
     * and user to the decoder. Service-dependent UUIDs are not set here; prepare sets them later.
     */
    protected QNBleProtocolHandler(BleScale scale, BleUser user, QNBleDevice device, QNBleProtocolDelegate delegate, Context context) {
        this.scale = scale;
        this.user = user;
        this.device = device;
        this.delegate = delegate;
        this.context = context;
        initDecoder();
    }

    /**
     * Called only from the constructor, where measurePresenter is still null, so a new presenter
     * is created; the else branch points an existing presenter at the current MAC. Category 130
     * builds DoubleDecoderImpl and also registers it with DecoderAdapterManager, 126 builds
     * HeightScaleDecoderImpl with heightScaleCallback, and any other value builds QNDecoderImpl
     * with decoderCallback.
     */
    private void initDecoder() {
        mac = scale.getMac();
        if (measurePresenter == null) {
            measurePresenter = new MeasurePresenter(mac, context);
        } else {
            measurePresenter.setDeviceAddress(mac);
        }
        if (scale.getScaleCategory() == 130) {
            decoder =  new DoubleDecoderImpl(scale, user, decoderCallback);
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter((DoubleDecoderImpl) decoder);
        }else if (scale.getScaleCategory() == 126) {
            decoder = new HeightScaleDecoderImpl(scale, user, heightScaleCallback);
        } else {
           decoder = new QNDecoderImpl(scale, user, decoderCallback);
        }
    }

    /**
     * Category 126 takes the height-scale pair and leaves the battery and BLE reader and writer
     * UUIDs untouched. Other categories set the battery UUID, then choose a pair by serviceUuid,
     * so this must run after prepare stores it.
     */
    private void initUuids() {
        if (scale.getScaleCategory() == 126) {
            readUuid = HeightScaleConstant.UUID_HEIGHT_SCALE_READ;
            writeUuid = HeightScaleConstant.UUID_HEIGHT_SCALE_WRITE;
        } else {
            batteryInfoUuid = BleConst.UUID_BATTERY_INFO_READER;
            if (isIbtService1()) {
                readUuid = BleConst.UUID_IBT_READ_1;
                writeUuid = BleConst.UUID_IBT_WRITE_1;
            } else {
                readUuid = BleConst.UUID_IBT_READ;
                writeUuid = BleConst.UUID_IBT_WRITE;
                bleReadUuid = BleConst.UUID_IBT_BLE_READER;
                bleWriteUuid = BleConst.UUID_IBT_BLE_WRITER;
            }
        }
    }

    /**
     * UUID.fromString throws on null or malformed text, so this depends on a valid value stored by
     * prepare.
     */
    private boolean isIbtService1() {
        return BleConst.UUID_IBT_SERVICES_1.equals(UUID.fromString(serviceUuid));
    }

    /**
     * A null UUID is first replaced by a default string chosen by service, then each listed UUID
     * maps to its partner. Example: null under service 1 becomes ...fff1, which returns ...fff2;
     * an explicit ...ffe2 returns ...ffe4; any other value falls to the default case.
     */
    private String resolveWriteUuid(UUID writeUuid) {
        String uuidStr = writeUuid == null ? (isIbtService1() ? "0000fff1-0000-1000-8000-00805f9b34fb" : "0000ffe1-0000-1000-8000-00805f9b34fb") : writeUuid.toString();
        switch (uuidStr) {
            case "0000ffe1-0000-1000-8000-00805f9b34fb":
                return "0000ffe3-0000-1000-8000-00805f9b34fb";
            case "0000fff1-0000-1000-8000-00805f9b34fb":
                return "0000fff2-0000-1000-8000-00805f9b34fb";
            case "0000abf1-0000-1000-8000-00805f9b34fb":
                return "0000abf2-0000-1000-8000-00805f9b34fb";
            case "0000ffe2-0000-1000-8000-00805f9b34fb":
                return "0000ffe4-0000-1000-8000-00805f9b34fb";
            // For service 1 or category 126 bleWriteUuid is not set by initUuids, so this yields
            // writeUuid.
            default:
                // 其他情况返回 BLE 写特征值，没有时返回普通写特征值
                return bleWriteUuid != null ? bleWriteUuid.toString() : this.writeUuid.toString();
        }
    }

    /**
     * A null or empty argument is logged and ignored, so the earlier serviceUuid and UUIDs stay in
     * place. A second call with another service runs initUuids again, and fields that branch does
     * not assign keep their old values.
     */
    public void prepare(String serviceUuid) {
        if (TextUtils.isEmpty(serviceUuid)) {
            QNLogUtils.logAndWrite("QNBleProtocolHandler", "prepare 传入的参数有问题，服务特征值为空");
            return;
        }
        this.serviceUuid = serviceUuid;
        initUuids();
    }

    /**
     * Only an empty characteristic UUID or null data is rejected; serviceUuid is only logged. The
     * uuid string must parse as a UUID, and the decoded results come back through the callback
     * chosen in initDecoder.
     */
    public void onGetBleData(String serviceUuid, String uuid, byte[] result) {
        if (TextUtils.isEmpty(uuid) || result == null) {
            QNLogUtils.logAndWrite("QNBleProtocolHandler", "onGetBleData 传入的参数有问题，服务特征值为空或者数据为空");
            return;
        }
        QNLogUtils.logAndWrite("QNBleProtocolHandler", QNLogUtils.byte2hex(result) + "----主服务id----" + serviceUuid + "---特征值UUID------" + uuid);
        decoder.decode(UUID.fromString(uuid), result);
    }
}
