/*
 * Keeps one Bluetooth session with a body scale and routes its data both ways. startConnect stores
 * the user and scale and starts the base connection, onDeviceConnected picks a decoder by scale
 * category, and onReceiveData hands each notification to that decoder. The decoder calls back into
 * this class to write commands through ScaleBleManager and to pass measurement states, weights and
 * stored records to MeasurePresenter. Battery, heart-rate support, model writes, stable weight and
 * version info go out as local broadcasts. When the decoder reports OTA support, getScaleInfo
 * streams firmware packets and sendProgress broadcasts a percentage. onDestroy releases the
 * decoder, presenter and parser and clears the singleton.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.adapter.DefaultFatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.FatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.LevelAdapterManager;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.decoder.ScaleServiceManagerCallBack;
import com.dravanex.scale.decoder.ble.DoubleDecoderImpl;
import com.dravanex.scale.decoder.ble.QNDecoder;
import com.dravanex.scale.decoder.ble.QNDecoderCallback;
import com.dravanex.scale.decoder.ble.QNDecoderImpl;
import com.dravanex.scale.decoder.ble.YolandaDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.ota.OTAPacketParser;

import java.util.List;
import java.util.UUID;

/**
 * @Description 连接秤
 */
public class ScaleBleServiceManager extends BleProfileServiceManager implements ScaleBleManager.ScaleBleManagerCallback, QNDecoderCallback,
        ScaleServiceManagerCallBack {
    private static final String TAG = "ScaleBleServiceManager";

    /**
     * Hold a reference to the singleton instance of this class
     */
    private static ScaleBleServiceManager instance;

    /**
     * 获得唯一实例
     *
     * @param context context
     * @return
     */
    protected static ScaleBleServiceManager getInstance(final Context context) {
        // Lazy creation: the context from the first call is kept until onDestroy clears the
        // instance.
        if (instance == null) {
            instance = new ScaleBleServiceManager(context);
        }
        return instance;
    }

    /**
     * 构造方法
     *
     * @param context
     */
    private ScaleBleServiceManager(final Context context) {
        super(context);
    }

    /**
     * 蓝牙连接
     */
    private ScaleBleManager mBleManager;
    /**
     * 解码器
     */
    private QNDecoder mDecoder;
    /**
     * 当前用户
     */
    private BleUser mUser;
    /**
     * 当前秤
     */
    private BleScale mScale;
    /**
     * The decoder sets this through setHoltek and reads it back through isHoltek(); startConnect
     * resets it to false for each new scale.
     */
    private boolean isHoltek;
    /**
     * Set only in isSupportOTA and not reset here; getScaleInfo reports it, and firmware is sent
     * only when it is true.
     */
    private boolean canOTAUpdate;
    /**
     * Taken from the scale in isSupportOTA; packets are sent only when it is non-null and
     * non-empty.
     */
    private byte[] firmwareData;
    /**
     * Created in isSupportOTA, filled in getScaleInfo, and cleared and nulled in onDestroy;
     * sendProgress divides by its total.
     */
    private OTAPacketParser otaPacketParser;
    private MeasurePresenter mPresenter;
    /**
     * Counts sendProgress calls; a new instance created after onDestroy starts again at 0.
     */
    private int progress = 0;

    @Override
    protected BleManager initializeManager() {
        if (mBleManager == null) {
            mBleManager = new ScaleBleManager(mContext);
        }
        return mBleManager;
    }

    /**
     * 秤连接
     *
     * @param bleUser  用户
     * @param bleScale 秤
     */
    @Override
    public void startConnect(final Context context, final BleScale bleScale, final BleUser bleUser) {
        // A missing user or scale aborts the call. With no manager yet, the whole service is torn
        // down; otherwise only the current link is disconnected. In both cases no new connection
        // starts.
        if (bleUser == null || bleScale == null) {
            if (mBleManager == null) {
                QNLogUtils.logAndWrite(TAG, "mBleManager为空断开连接");
                onDestroy();
            } else {
                mBleManager.disconnect();
            }
            QNLogUtils.logAndWrite(TAG, "bleUser=" + bleUser + ",bleScale=" + bleScale);
            return;
        }
        QNLogUtils.logAndWrite(TAG, "bleUser=" + bleUser + ",bleScale=" + bleScale);

        // These must be set before super.onStart, because onDeviceConnected reads mScale and mUser
        // to build the decoder.
        mUser = bleUser;
        mScale = bleScale;
        isHoltek = false;
        mDeviceAddress = bleScale.getMac();
        // The presenter survives a reconnect to another scale, and only its device address is
        // updated.
        if (mPresenter == null) {
            mPresenter = new MeasurePresenter(mDeviceAddress, mContext);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }
        super.onStart(mDeviceAddress);
    }

    /**
     * 蓝牙断开
     */
    @Override
    public void stopConnect() {
        onDestroy();
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // Category 130 gets DoubleDecoderImpl, which is also registered with DecoderAdapterManager
        // so that onDestroy can unregister it. Category 1 gets YolandaDecoderImpl, and any other
        // value falls back to QNDecoderImpl.
        if (mScale.getScaleCategory() == 130) {
            mDecoder = new DoubleDecoderImpl(mScale, mUser, this);
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter((DoubleDecoderImpl) mDecoder);
        } else if (mScale.getScaleCategory() == 1) {
            mDecoder = new YolandaDecoderImpl(mScale, mUser, this);
        } else {
            mDecoder = new QNDecoderImpl(mScale, mUser, this);
        }
    }

    /**
     * 收到蓝牙数据
     *
     * @param characteristic
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onReceiveData(final BluetoothGattCharacteristic characteristic) {
        // Data that arrives before a decoder exists, or after onDestroy, is dropped.
        if (mDecoder == null) {
            return;
        }
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
        mDecoder.decode(characteristic.getUuid(), characteristic.getValue());
    }

    @Override
    public void setHoltek() {
        isHoltek = true;
    }

    @Override
    public void isSupportOTA() {
        // The decoder calls this; it loads the firmware and makes a fresh parser that getScaleInfo
        // fills later.
        canOTAUpdate = true;
        firmwareData = mScale.getFirmwareData();
        otaPacketParser = new OTAPacketParser();
    }

    /**
     * 断开连接
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onDestroy() {
        // Dropping the decoder first turns any late onReceiveData into a no-op.
        mDecoder = null;
        if (mScale != null && mScale.getScaleCategory() == 130) {
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(null);
        }
        // The disconnect is requested only while the base class still marks the link as connected.
        if (mBleManager != null && mConnected) {
            // 断开连接
            mBleManager.disconnect();
        }
        mConnected = false;
        if (mPresenter != null) {
            // The presenter gets state 0 before it is released.
            mPresenter.onMeasureStateChange(0);
        }
        if (otaPacketParser != null) {
            otaPacketParser.clear();
            otaPacketParser = null;
        }
        mDeviceAddress = null;
        mPresenter = null;
        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
        // The singleton is cleared last, so the next getInstance starts with default fields.
        instance = null;
    }

    /**
     * 发送蓝牙指令
     *
     * @param characteristic
     * @param cmd
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onWriteScaleData(final UUID characteristic, final byte[] cmd) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(cmd));
        // The characteristic argument is not used here. The command is routed only by which method
        // is chosen: writeScaleData, writeBleData or writeModelData.
        mBleManager.writeScaleData(cmd);
    }

    @Override
    public boolean isHoltek() {
        return isHoltek;
    }

    /**
     * 发送蓝牙指令
     *
     * @param characteristic
     * @param cmd
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onWriteBleData(final UUID characteristic, final byte[] cmd) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(cmd));
        mBleManager.writeBleData(cmd);
    }

    /**
     * 发送型号命令
     *
     * @param characteristic
     * @param cmd
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onWriteModelData(final UUID characteristic, final byte[] cmd) {
        QNLogUtils.logAndWrite("发送型号命令: " + QNLogUtils.byte2hex(cmd));
        mBleManager.writeModelData(cmd);
    }

    /**
     * 测量状态回调
     *
     * @param newState 新状态
     */
    @Override
    public void onMeasureStateChange(final int newState) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);
        // States that arrive after disconnect are dropped, so the presenter sees no changes from a
        // dead link.
        if (!mConnected) {
            return;
        }
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(newState);
        }
    }

    @Override
    public void onGetRealTimeWeight(final double weight, final double weightRatio) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(weight, weightRatio);
        }
    }

    /**
     * 蓝牙分段称数据
     *
     * @param bean
     */
    @Override
    public void onGetData(final ScaleMeasuredBean bean) {
        if (mPresenter != null) {
            mPresenter.onGetData(bean);
        }
    }

    /**
     * 蓝牙存储数据
     *
     * @param list
     */
    @Override
    public void onGetStoreData(final List<ScaleMeasuredBean> list) {
        if (mPresenter != null) {
            mPresenter.onGetStoreData(list);
        }
    }

    /**
     * 设置脂肪水平
     *
     * @param characteristic
     * @param bean
     */
    @Override
    public void onNeedSetFatAndBmiLevel(final UUID characteristic, final ScaleMeasuredBean bean) {
        // The bean is expanded with generate(), and nothing is sent when that returns null or when
        // no decoder exists.
        ScaleMeasuredBean measureBean = bean.generate();
        if (mDecoder != null) {
            // A registered level adapter is preferred; DefaultFatAndBmiLevelAdapter is used when
            // none is set.
            FatAndBmiLevelAdapter mLevelAdapter = LevelAdapterManager.getInstance().getLevelAdapter();
            if (mLevelAdapter == null) {
                mLevelAdapter = new DefaultFatAndBmiLevelAdapter();
            }
            if (measureBean != null) {
                BleScaleData scaleData = measureBean.getData();
                mDecoder.sendFatAndBmiLevel(characteristic, scaleData.getBodyfat(), mLevelAdapter.getBodyfatLevel(scaleData),
                        scaleData.getBmi(), mLevelAdapter.getBmiLevel(scaleData));
            }
        }
    }

    /**
     * 读取电量
     *
     * @param characteristic
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void readBattery(UUID characteristic) {
        // false is logged both when there is no manager and when readBattery returns false.
        boolean isReadBattery = mBleManager != null && mBleManager.readBattery();
        QNLogUtils.log(TAG, "readBattery:" + isReadBattery);
    }

    /**
     * 电量回调
     *
     * @param battery
     */
    @Override
    public void onGetBatteryInfo(int battery) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", battery);
        // The address lets receivers match the battery value to its scale.
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * 回调是否是心率秤
     *
     * @param isSupport
     */
    @Override
    public void isHeartRateScale(boolean isSupport) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA");
        intent.putExtra("com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA", isSupport);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * 烧录秤型号回调
     *
     * @param mac
     * @param internalModel
     */
    @Override
    public void getWriteScaleModel(String mac, String internalModel) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_MAC", mac);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL", internalModel);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * 烧录秤型号成功
     */
    @Override
    public void writeScaleModelSuccess() {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL_SUCCESS");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void getStableWeightData(double weight) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", weight);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void getScaleInfo(int scaleVersion, int bleVersion) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_SCALE_OTA_INFO");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_OTA_SCALE_VERSION", scaleVersion);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_OTA_BLE_VERSION", bleVersion);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_SUPPORT_OTA", canOTAUpdate);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        // The versions are always broadcast. Firmware is streamed only after isSupportOTA ran and
        // the scale supplied non-empty data.
        if (firmwareData != null && canOTAUpdate && firmwareData.length > 0) {
            otaPacketParser.set(firmwareData);
            // 发送开始OTA升级命令
            byte[] firstPacket = new byte[]{0x01, (byte) 0xFF};
            // The start command must precede the data packets.
            mBleManager.WriteOTAData(firstPacket);
            // Every packet is written back to back in one loop on the calling thread, and the end
            // command follows the packet for which isLast is true.
            while (otaPacketParser.hasNextPacket()) {
                byte[] packet = otaPacketParser.getNextPacket();
                mBleManager.WriteOTAData(packet);
                if (otaPacketParser.isLast()) {
                    int index = otaPacketParser.getIndex();
                    byte[] endPacket = new byte[8];
                    endPacket[0] = 0x02;
                    endPacket[1] = (byte) 0xFF;
                    // Bytes 2–3 hold the index low byte first, and bytes 4–5 hold its bitwise
                    // complement. For index 0x0102 that gives 02 01 FD FE, and bytes 6–7 are still
                    // zero before the CRC step.
                    endPacket[2] = (byte) (index & 0xFF);
                    endPacket[3] = (byte) (index >> 8 & 0xFF);
                    endPacket[4] = (byte) (~index & 0xFF);
                    endPacket[5] = (byte) (~index >> 8 & 0xFF);
                    // The CRC is taken over the end command itself, and fillCrc writes it into
                    // the end packet.
                    int crc = otaPacketParser.crc16(endPacket);
                    otaPacketParser.fillCrc(endPacket, crc);
                    mBleManager.WriteOTAData(endPacket);
                }
            }
        }
    }

    @Override
    public void sendProgress() {
        // Skips when no parser exists or its total is 0, which also avoids dividing by zero.
        if (otaPacketParser != null && otaPacketParser.getTotal() > 0) {
            QNLogUtils.logAndWrite(TAG, "已发送数量=" + progress + "，总数量=" + otaPacketParser.getTotal());
            // The count is incremented after logging, so the log shows the number before this
            // packet.
            ++progress;
            Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_OTA_PROGRESS");
            intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
            // The percentage is rounded down: with 200 packets, the 50th call sends
            // floor(50/200*100) = 25.
            intent.putExtra("com.dravanex.scale.constant.EXTRA_OTA_PROGRESS", (int) Math.floor(progress * 1.0 / otaPacketParser.getTotal() * 100));
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

}
