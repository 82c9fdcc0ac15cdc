/*
 * Sits between the BLE connection layer and the scale decoder for one scale and one user.
 * Construction picks the decoder: DoubleDecoderImpl for SCALE_BLE_DOUBLE scales, which is also
 * registered with DecoderAdapterManager, or QNDecoderImpl otherwise. It also creates a
 * MeasurePresenter bound to the scale's MAC. prepare must run before any traffic because it sets
 * the service UUID and the characteristic UUIDs that isHoltek and initWriteUuid read. Incoming
 * notifications pass through onGetBleData to the decoder. The decoder answers through mCallback,
 * which sends write requests to the delegate, passes weights and results to the presenter, and
 * turns battery, model and heart-rate events into local broadcasts.
 */
package com.yolanda.health.qnblesdk.out;

import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import com.yolanda.health.qnblesdk.listener.QNBleProtocolDelegate;

import java.util.List;
import java.util.UUID;

/**
 * 蓝牙协议处理类
 * 内部用于处理秤协议的连接回调等信息
 */
public class QNBleProtocolHandler {

    private static final String TAG = "QNBleProtocolHandler";
    private QNDecoderImpl mDecoder;
    private boolean mConnected;
    private QNBleProtocolDelegate delegate;
    private UUID qnReadUuid;
    private UUID qnWriteUuid;

    /**
     * Unlike qnReadUuid and qnWriteUuid, these two are set only when the service is not the
     * isHoltek one and otherwise stay null; initWriteUuid checks qnBleWriteUuid for null to choose
     * between the two pairs.
     */
    private UUID qnBleReadUuid;
    private UUID qnBleWriteUuid;

    private UUID qnBatteryUuid;
    private String serviceUuid;
    private BleScale mScale;
    private BleUser mUser;
    private MeasurePresenter mPresenter;
    private String mDeviceAddress;
    private Context mContext;

    /**
     * The context is used both by the presenter and by LocalBroadcastManager for every broadcast
     * the callback sends.
     */
    protected QNBleProtocolHandler(BleScale scale, BleUser user, QNBleProtocolDelegate delegate, Context context) {
        this.mScale = scale;
        this.mUser = user;
        this.delegate = delegate;
        this.mContext = context;
        // initDecoder can hand mCallback to the decoder because instance field initializers run
        // before the constructor body, so the field is already assigned here.
        initDecoder();
    }

    private void initDecoder() {
        mDeviceAddress = mScale.getMac();
        // An existing presenter is kept and only pointed at the new address instead of being
        // replaced.
        if (mPresenter == null) {
            mPresenter = new MeasurePresenter(mDeviceAddress, mContext);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }
        //双模秤使用双模解码器
        if (mScale.getScaleCategory() == ScaleType.SCALE_BLE_DOUBLE) {
            mDecoder = new DoubleDecoderImpl(mScale, mUser, mCallback);
            DoubleDecoderImpl decoder = (DoubleDecoderImpl) mDecoder;
            // Registering makes this decoder instance reachable through the DecoderAdapterManager
            // singleton.
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(decoder);
        } else {
            mDecoder = new QNDecoderImpl(mScale, mUser, mCallback);
        }
    }

    /**
     * Must be called before onGetBleData or any write routing, because serviceUuid stays null
     * until then and UUID.fromString(null) in isHoltek throws a NullPointerException.
     */
    public void prepare(String service_uuid) {
        this.serviceUuid = service_uuid;
        initUuid();
        mConnected = true;
    }

    private void initUuid() {
        // The battery characteristic is the same for both service families; only the read and
        // write characteristics differ.
        qnBatteryUuid = BleConst.UUID_BATTERY_INFO_READER;
        if (isHoltek()) {
            qnReadUuid = BleConst.UUID_IBT_READ_1;
            qnWriteUuid = BleConst.UUID_IBT_WRITE_1;
        } else {
            qnReadUuid = BleConst.UUID_IBT_READ;
            qnWriteUuid = BleConst.UUID_IBT_WRITE;
            qnBleReadUuid = BleConst.UUID_IBT_BLE_READER;
            qnBleWriteUuid = BleConst.UUID_IBT_BLE_WRITER;
        }
    }
    private boolean isHoltek() {
        // The comparison is between UUID values, so upper- or lower-case hex in serviceUuid both
        // match. A malformed string makes UUID.fromString throw IllegalArgumentException.
        return BleConst.UUID_IBT_SERVICES_1.equals(UUID.fromString(serviceUuid));
    }

    /**
     * service_uuid is only logged. Decoding is chosen by the characteristic alone, which must be a
     * well-formed UUID string.
     */
    public void onGetBleData(String service_uuid, String characteristic_uuid, byte[] data) {
        QNLogUtils.logAndWrite(TAG, QNLogUtils.byte2hex(data) + "----主服务id----" + service_uuid + "---特征值UUID------" + characteristic_uuid);
        mDecoder.decode(UUID.fromString(characteristic_uuid), data);

    }

    /**
     * The decoder's only way back out: each override either forwards to the delegate or presenter,
     * sends a local broadcast, or does nothing.
     */
    private QNDecoderCallback mCallback = new QNDecoderCallback() {

        @Override
        public boolean isHoltek() {
            return QNBleProtocolHandler.this.isHoltek();
        }

        @Override
        public void onWriteBleData(UUID characteristicUUID, byte[] data) {
            // If no delegate is set, the mapped UUID is still computed but the data is dropped
            // without a log line.
            String writeUUid=initWriteUuid(characteristicUUID);
            if (delegate != null) {
                QNLogUtils.logAndWrite(TAG, "onWriteBleData---------:" + QNLogUtils.byte2hex(data) + "----------" + writeUUid);
                delegate.writeCharacteristicValue(serviceUuid, writeUUid, data);
            }
        }


        @Override
        public void onWriteModelData(UUID characteristicUUID, byte[] data) {
            String writeUUid=initWriteUuid(characteristicUUID);
            if (delegate != null) {
                QNLogUtils.logAndWrite(TAG, "onWriteModelData---------:" + QNLogUtils.byte2hex(data) + "----------" + writeUUid);
                delegate.writeCharacteristicValue(serviceUuid,writeUUid, data);
            }
        }

        /**
         * 需要向秤写入数据
         * @param characteristicUUID
         * @param data
         */
        @Override
        public void onWriteScaleData(UUID characteristicUUID, byte[] data) {
            String writeUUid=initWriteUuid(characteristicUUID);
           
            if (delegate != null) {
                QNLogUtils.logAndWrite(TAG,"onWriteScaleData---------:" + QNLogUtils.byte2hex(data) + "----------" + writeUUid);
                delegate.writeCharacteristicValue(serviceUuid, writeUUid, data);
            }

        }

        @Override
        public void getWriteScaleModel(String mac, String internalModel) {
            // LocalBroadcastManager delivers only to receivers registered in this app process, so
            // listeners must register for this action string there.
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL");
            intent.putExtra("com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_MAC", mac);
            intent.putExtra("com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL", internalModel);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        @Override
        public void writeScaleModelSuccess() {
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL_SUCCESS");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        @Override
        public void getStableWeightData(double weight) {

        }

        @Override
        public void onNeedSetFatAndBmiLevel(UUID characteristicUUID, ScaleMeasuredBean scaleMeasuredBean) {
            scaleMeasuredBean = scaleMeasuredBean.generate();
            if (mDecoder != null) {
                // When no level adapter is registered, DefaultFatAndBmiLevelAdapter supplies the
                // levels. The fat and BMI levels are computed from the same scaleData whose values
                // are sent with them.
                FatAndBmiLevelAdapter levelAdapter = LevelAdapterManager.getInstance().getLevelAdapter();
                if (levelAdapter == null) {
                    levelAdapter = new DefaultFatAndBmiLevelAdapter();
                }

                if (scaleMeasuredBean != null) {
                    BleScaleData scaleData = scaleMeasuredBean.getData();
                    mDecoder.sendFatAndBmiLevel(characteristicUUID, scaleData.getBodyfat(), levelAdapter.getBodyfatLevel(scaleData), scaleData.getBmi(), levelAdapter.getBmiLevel(scaleData));
                }
            }
        }

        @Override
        public void readBattery(UUID characteristicUUID) {

        }

        @Override
        public void onGetBatteryInfo(int percentInt) {
            // The battery percentage arrives as an int and is sent unchanged as the extra.
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
            intent.putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", percentInt);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        @Override
        public void isHeartRateScale(boolean isSupportHeart) {
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA");
            intent.putExtra("com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA", isSupportHeart);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        @Override
        public void onMeasureStateChange(int newState) {
            QNLogUtils.logAndWrite(TAG, "onMeasureStateChange--newState:" + newState);
            // State changes are logged even when there is no presenter, but are forwarded only
            // when one exists.
            if (mPresenter != null) mPresenter.onMeasureStateChange(newState);
        }

        @Override
        public void onGetRealTimeWeight(double allWeight, double leftWeight) {
            if (mPresenter != null) {
                QNLogUtils.logAndWrite(TAG, "onGetRealTimeWeight:---" + allWeight);
                // This two-argument overload forwards an lbPrecision of 0, so it behaves like the
                // three-argument one called with 0.
                mPresenter.onGetRealTimeWeight(allWeight, leftWeight, 0);
            }
        }

        @Override
        public void onGetRealTimeWeight(double allWeight, double leftWeight, int lbPrecision) {
            if (mPresenter != null) {
                QNLogUtils.logAndWrite(TAG, "onGetRealTimeWeight:---" + allWeight);
                mPresenter.onGetRealTimeWeight(allWeight, leftWeight, lbPrecision);
            }
        }

        @Override
        public void onGetSupportUnitList(byte[] data) {
        }

        @Override
        public boolean setMeasureFatMode(Boolean isImpedanceMode) {
            // Always reports false, whatever mode is requested.
            return false;
        }

        @Override
        public void getScaleInfo(int scaleVersion, int bleVersion) {
        }

        @Override
        public void getHardwareVersion(int version) {
        }

        @Override
        public void onEndAutomation(int endStatus) {
        }

        @Override
        public void onSetScaleMeasureFatResult(boolean isSuccess) {
        }

        @Override
        public void onGetDataNoCalc(ScaleMeasuredBean scaleCache) {
        }

        @Override
        public void readSn() {
        }

        @Override
        public void onGetSn(String snStr) {
        }

        @Override
        public void onGetData(ScaleMeasuredBean scaleMeasuredBean) {
            if (mPresenter != null) {
                QNLogUtils.logAndWrite(TAG, "测量完成---onGetData:---" + scaleMeasuredBean.toString());
                // The full bean is logged through toString before the presenter gets it.
                mPresenter.onGetData(scaleMeasuredBean);
            }
        }

        @Override
        public void onGetStoreData(List<ScaleMeasuredBean> list) {
            if (mPresenter != null) {
                QNLogUtils.logAndWrite(TAG, "收到存储数据");
                // Stored records are passed to the presenter as a whole list; only the arrival is
                // logged, not the contents.
                mPresenter.onGetStoreData(list);
            }
        }


    };

    /**
     * 根据读特征值获取对应的写特征值
     * @param  characteristicUUID
     * @return
     */
    private String initWriteUuid(UUID characteristicUUID) {
        // Maps the characteristic that produced data to the one to write to. Examples:
        // "0000ffe1-…" becomes "0000ffe3-…", "0000fff1-…" becomes "0000fff2-…", and "0000ffe2-…"
        // becomes "0000ffe4-…". A null argument first picks the isHoltek or the other read
        // characteristic, so on the isHoltek service null ends as "0000fff2-…". Matching uses
        // UUID.toString, which gives lowercase text, so the lowercase literals match.
        String writeUUID;
        if (characteristicUUID != null) {
            writeUUID = characteristicUUID.toString();
        } else {
            writeUUID = isHoltek() ? "0000fff1-0000-1000-8000-00805f9b34fb" : "0000ffe1-0000-1000-8000-00805f9b34fb";
        }
        switch (writeUUID) {
            case "0000ffe1-0000-1000-8000-00805f9b34fb" :
                writeUUID = "0000ffe3-0000-1000-8000-00805f9b34fb";
                break;
            case "0000fff1-0000-1000-8000-00805f9b34fb" :
                writeUUID = "0000fff2-0000-1000-8000-00805f9b34fb";
                break;
            case "0000ffe2-0000-1000-8000-00805f9b34fb" :
                writeUUID = "0000ffe4-0000-1000-8000-00805f9b34fb";
                break;
            default:
                // Any other characteristic falls back to qnBleWriteUuid when prepare set it, else
                // to qnWriteUuid; both are null before prepare, so this branch needs prepare to
                // have run.
                if (qnBleWriteUuid != null) {
                    writeUUID = qnBleWriteUuid.toString();
                } else {
                    writeUUID = qnWriteUuid.toString();
                }
                break;

        }
        return writeUUID;
    }
    /**
     * Reverses the three fixed pairs of initWriteUuid, turning a write characteristic string back
     * into its read partner. Other values return qnBleReadUuid when qnBleWriteUuid is set, and
     * qnReadUuid otherwise.
     */
    private String initReadUuid(String writeUUID) {
        String readUUID;
        switch (writeUUID) {
            case "0000ffe3-0000-1000-8000-00805f9b34fb" :
                readUUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
                break;
            case "0000fff2-0000-1000-8000-00805f9b34fb" :
                readUUID = "0000fff1-0000-1000-8000-00805f9b34fb";
                break;
            case "0000ffe4-0000-1000-8000-00805f9b34fb" :
                readUUID = "0000ffe2-0000-1000-8000-00805f9b34fb";
                break;
            default:
                if (qnBleWriteUuid != null) {
                    readUUID = qnBleReadUuid.toString();
                } else {
                    readUUID = qnReadUuid.toString();
                }
                break;

        }
        return  readUUID;
    }
}
