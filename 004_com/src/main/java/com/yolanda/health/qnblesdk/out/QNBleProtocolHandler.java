/*
 * Bridges a Bluetooth scale's characteristic traffic to a protocol decoder and back. The
 * constructor picks a decoder from the scale's category, and creates or reuses a measure presenter
 * keyed by the scale's MAC. Incoming bytes go from onGetBleData to the decoder. The decoder's
 * callback sends outgoing frames to the delegate, measurement results to the presenter, and
 * battery, heart-rate and model events out as in-process local broadcasts. prepare must run with
 * the main service id before any write is mapped, because the Holtek check parses that id and the
 * UUIDs it sets are the fallback write targets.
 */
package com.yolanda.health.qnblesdk.out;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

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
import com.yolanda.health.qnblesdk.listener.QNBleProtocolDelegate;

import java.util.List;
import java.util.UUID;

public class QNBleProtocolHandler {
    private QNBleProtocolDelegate delegate;
    private BleScale scale;
    private BleUser user;
    private Context context;
    private MeasurePresenter measurePresenter;
    private QNDecoderImpl decoder; // 多协议解析器
    private String serviceId; // 主服务id
    private UUID batteryReaderUuid; // 电池电量 uuid
    private UUID bleReaderUuid; //hi1552 broadcast reader uuid
    private UUID bleWriterUuid; //hi1552 broadcast writer uuid

    private UUID readUuid;
    private UUID writeUuid;

    private String mac;

    private boolean prepared;

    /**
     * Shares the handler's serviceId, delegate, decoder, presenter and context. Every write path
     * first turns the decoder's characteristic into a write characteristic, then sends it on the
     * main service.
     */
    private QNDecoderCallback decoderCallback = new QNDecoderCallback() {
        @Override
        public void onWriteBleData(UUID charaterId, byte[] data) {
            String writeCharacteristicId = mapToWriteUuid(charaterId);
            // With no delegate the frame is dropped without error.
            if (delegate != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "onWriteBleData---------:" + QNLogUtils.byte2hex(data) + "----------" + writeCharacteristicId);
                delegate.writeCharacteristicValue(serviceId, writeCharacteristicId, data);
            }
        }

        @Override
        public void onWriteModelData(UUID charaterId, byte[] data) {
            String writeCharacteristicId = mapToWriteUuid(charaterId);
            if (delegate != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "onWriteModelData---------:" + QNLogUtils.byte2hex(data) + "----------" + writeCharacteristicId);
                delegate.writeCharacteristicValue(serviceId, writeCharacteristicId, data);
            }
        }

        @Override
        public void onWriteScaleData(UUID charaterId, byte[] data) {
            String writeCharacteristicId = mapToWriteUuid(charaterId);
            if (delegate != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "onWriteScaleData---------:" + QNLogUtils.byte2hex(data) + "----------" + writeCharacteristicId);
                delegate.writeCharacteristicValue(serviceId, writeCharacteristicId, data);
            }
        }

        @Override
        public void getWriteScaleModel(String mac, String internalModel) {
            // Model and battery events are not returned to the delegate; they reach in-process
            // receivers through LocalBroadcastManager, so a non-null context is required.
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
        public void onNeedSetFatAndBmiLevel(UUID charUuid, ScaleMeasuredBean dataFromMeasure) {
            // The generated bean, not the incoming one, supplies the values, and nothing is sent
            // when it is null.
            ScaleMeasuredBean scaleMeasuredBean = dataFromMeasure.generate();
            if (decoder != null) {
                // Falls back to the default adapter when none has been registered with the manager
                // singleton.
                FatAndBmiLevelAdapter adapter = LevelAdapterManager.getInstance().getLevelAdapter();
                if (adapter == null) {
                    adapter = new DefaultFatAndBmiLevelAdapter();
                }
                if (scaleMeasuredBean != null) {
                    BleScaleData data = scaleMeasuredBean.getData();
                    // Sends body fat and BMI together with the levels the adapter computes from
                    // the same data, on the characteristic the decoder named.
                    decoder.sendFatAndBmiLevel(charUuid, data.getBodyfat(), adapter.getBodyfatLevel(data), data.getBmi(), adapter.getBmiLevel(data));
                }
            }
        }

        @Override
        public boolean isHoltek() {
            // Depends on serviceId, so it is only valid after prepare.
            return isHoltek2();
        }

        @Override
        public void readBattery(UUID serviceUuid) {
        }

        @Override
        public void onGetBatteryInfo(int batteryInfo) {
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
            intent.putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", batteryInfo);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void isHeartRateScale(boolean isHeart) {
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA");
            intent.putExtra("com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA", isHeart);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void onMeasureStateChange(int newState) {
            QNLogUtils.logAndWrite("QNBleProtocolHandler", "onMeasureStateChange--newState:" + newState);
            // In the code shown, initDecoder always sets the presenter, so this guard only matters
            // if that changes.
            if (measurePresenter != null) {
                measurePresenter.onMeasureStateChange(newState);
            }
        }

        @Override
        public void onGetRealTimeWeight(double weight, double resistance) {
            if (measurePresenter != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "onGetRealTimeWeight:---" + weight);
                measurePresenter.onGetRealTimeWeight(weight, resistance);
            }
        }

        @Override
        public void onGetData(ScaleMeasuredBean scaleMeasuredBean) {
            if (measurePresenter != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "测量完成---onGetData:---" + scaleMeasuredBean.toString());
                measurePresenter.onGetData(scaleMeasuredBean);
            }
        }

        @Override
        public void onGetStoreData(List<ScaleMeasuredBean> scaleMeasuredList) {
            if (measurePresenter != null) {
                QNLogUtils.logAndWrite("QNBleProtocolHandler", "收到存储数据");
                measurePresenter.onGetStoreData(scaleMeasuredList);
            }
        }
    };

    /**
     * scale must be non-null, since initDecoder reads its MAC at once.
     */
    protected QNBleProtocolHandler(BleScale scale, BleUser user, QNBleProtocolDelegate delegate, Context context) {
        this.scale = scale;
        this.user = user;
        this.delegate = delegate;
        this.context = context;
        initDecoder();
    }

    private void initDecoder() {
        mac = scale.getMac();
        // The field is still null during construction, so the else branch applies only if
        // initDecoder runs again on the same instance.
        if (measurePresenter == null) {
            measurePresenter = new MeasurePresenter(mac, context);
        } else {
            measurePresenter.setDeviceAddress(mac);
        }
        // Category 130 selects the double decoder and also registers it with the decoder adapter
        // manager singleton; the registration is not undone here.
        if (scale.getScaleCategory() == 130) {
            decoder = new DoubleDecoderImpl(scale, user, decoderCallback);
            DoubleDecoderImpl doubleDecoderImpl = (DoubleDecoderImpl) decoder;
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(doubleDecoderImpl);
        } else {
            decoder = new QNDecoderImpl(scale, user, decoderCallback);
        }
    }

    /**
     * 准备(主服务ID)
     */
    public void prepare(String id) {
        // serviceId is set before initUuids because the Holtek check inside it parses this id.
        this.serviceId = id;
        initUuids();
        prepared = true;
    }

    private void initUuids() {
        batteryReaderUuid = BleConst.UUID_BATTERY_INFO_READER;
        // The Holtek branch leaves the broadcast reader and writer UUIDs null, so mapToWriteUuid's
        // default case then falls back to writeUuid.
        if (isHoltek2()) {
            readUuid = BleConst.UUID_IBT_READ_1;
            writeUuid = BleConst.UUID_IBT_WRITE_1;
        } else {
            readUuid = BleConst.UUID_IBT_READ;
            writeUuid = BleConst.UUID_IBT_WRITE;
            bleReaderUuid = BleConst.UUID_IBT_BLE_READER;
            bleWriterUuid = BleConst.UUID_IBT_BLE_WRITER;
        }
    }

    private boolean isHoltek2() {
        // UUID.fromString throws on a null or malformed id.
        return BleConst.UUID_IBT_SERVICES_1.equals(UUID.fromString(serviceId));
    }

    /**
     * 数据解析
     */
    public void onGetBleData(String serviceId, String characteristicId, byte[] data) {
        QNLogUtils.logAndWrite("QNBleProtocolHandler", QNLogUtils.byte2hex(data) + "----主服务id----" + serviceId + "---特征值UUID------" + characteristicId);
        // characteristicId must be a valid UUID string. The serviceId argument shadows the field
        // and is only logged; it does not choose the decoder path.
        decoder.decode(UUID.fromString(characteristicId), data);
    }

    /**
     * 将返回的uuid转换为写入的uuid
     */
    private String mapToWriteUuid(UUID uuid) {
        String ble;
        // A null UUID stands for the read characteristic of the current service type: fff1 for
        // Holtek and ffe1 otherwise. It then maps to fff2 or ffe3 respectively.
        if (uuid == null) {
            ble = isHoltek2() ? "0000fff1-0000-1000-8000-00805f9b34fb" : "0000ffe1-0000-1000-8000-00805f9b34fb";
        } else {
            ble = uuid.toString();
        }
        // UUID.toString yields lowercase text, which matches these lowercase cases. For example, a
        // reply on ffe2 is answered on ffe4.
        switch (ble) {
            case "0000ffe1-0000-1000-8000-00805f9b34fb":
                return "0000ffe3-0000-1000-8000-00805f9b34fb";
            case "0000ffe2-0000-1000-8000-00805f9b34fb":
                return "0000ffe4-0000-1000-8000-00805f9b34fb";
            case "0000fff1-0000-1000-8000-00805f9b34fb":
                return "0000fff2-0000-1000-8000-00805f9b34fb";
            default:
                // Any unmatched UUID is written to the broadcast writer when it is set
                // (non-Holtek), or to writeUuid otherwise. Both come from initUuids, so prepare
                // must have run.
                return bleWriterUuid != null ? bleWriterUuid.toString() : writeUuid.toString();
        }
    }
}
