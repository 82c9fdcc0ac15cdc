/*
 * Connects one Bluetooth scale at a time and passes data between the BLE link and a
 * MeasurePresenter. startConnect stores the user, scale and MAC and starts the base service. Once
 * connected, a decoder is picked by scale category and raw characteristic values go to it. The
 * decoder calls back here to write commands through ScaleBleManager, or to report weights, stored
 * records and states, which go on to the presenter. Battery, heart-rate support, model, stable
 * weight, version and OTA progress results go out as local broadcasts instead. One shared instance
 * lives until onDestroy disconnects and clears it, and firmware is streamed from getScaleInfo only
 * after isSupportOTA has run.
 */
package com.dravanex.scale.measure.ble;

import static com.dravanex.qnble.blemanage.profile.BleProfileService.STATE_DISCONNECTED;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.adapter.DefaultFatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.FatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.LevelAdapterManager;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.ScaleServiceManagerCallBack;
import com.dravanex.scale.decoder.ble.DoubleDecoderImpl;
import com.dravanex.scale.decoder.ble.QNDecoder;
import com.dravanex.scale.decoder.ble.QNDecoderCallback;
import com.dravanex.scale.decoder.ble.QNDecoderImpl;
import com.dravanex.scale.decoder.ble.YolandaDecoderImpl;
import com.dravanex.scale.decoder.ble.YolandaMetalDecoderImpl;
import com.dravanex.scale.decoder.ble.YolandaWeightDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.ota.OTAPacketParser;

import java.util.List;
import java.util.UUID;

public class ScaleBleServiceManager extends BleProfileServiceManager implements ScaleBleManager.ScaleBleManagerCallback,
        QNDecoderCallback, ScaleServiceManagerCallBack {
    private static final String TAG = "ScaleBleServiceManager";
    // 是否是海泰克的秤
    private boolean isHoltek;
    /**
     * Created by getInstance and set back to null as the last step of onDestroy, so the next
     * getInstance call builds a fresh object with its own fields.
     */
    private static ScaleBleServiceManager instance;
    private MeasurePresenter mPresenter;
    private ScaleBleManager mBleManager;
    private BleUser mUser;
    private BleScale mScale;
    private QNDecoder mDecoder;
    /**
     * Set only by isSupportOTA and never cleared here; getScaleInfo reports it and needs it to
     * start a firmware transfer.
     */
    private boolean canOTAUpdate;
    //OTA升级包数据
    private byte[] firmwareData;
    private OTAPacketParser otaPacketParser;
    /**
     * Number of OTA writes counted so far by sendProgress; it only ever grows for the life of this
     * instance.
     */
    private int progress = 0;

    /**
     * The context is used only when no instance exists; while one lives, a later context is
     * ignored and the existing object is returned.
     */
    protected static ScaleBleServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleBleServiceManager(context);
        }
        return instance;
    }

    private ScaleBleServiceManager(Context context) {
        super(context);
    }

    @Override
    protected BleManager initializeManager() {
        // Built once and reused, so repeated calls from the base class share one ScaleBleManager
        // and its connection.
        if (mBleManager == null) {
            mBleManager = new ScaleBleManager(mContext);
        }
        return mBleManager;
    }

    @Override
    public void startConnect(Context context, BleScale bleScale, BleUser bleUser) {
        // Both the user and the scale are needed to connect; if either is null, the current link
        // is torn down instead.
        if (bleUser != null && bleScale != null) {
            QNLogUtils.logAndWrite(TAG, "bleUser=" + bleUser + ",bleScale=" + bleScale);
            mUser = bleUser;
            mScale = bleScale;
            // Cleared on every new connection so a flag set by the decoder for a previous scale
            // does not carry over; setHoltek raises it again.
            isHoltek = false;

            mDeviceAddress = bleScale.getMac();
            // An existing presenter is kept and only pointed at the new MAC, so its listeners
            // survive a reconnect.
            if (mPresenter == null) {
                mPresenter = new MeasurePresenter(mDeviceAddress, mContext);
            } else {
                mPresenter.setDeviceAddress(mDeviceAddress);
            }
            super.onStart(mDeviceAddress);
        } else {
            // Without a manager there is no link to disconnect, so the whole service is destroyed,
            // which also clears the shared instance.
            if (mBleManager == null) {
                QNLogUtils.logAndWrite(TAG, "mBleManager为空断开连接");
                onDestroy();
            } else {
                mBleManager.disconnect();
            }
            QNLogUtils.logAndWrite(TAG, "bleUser=" + bleUser + ",bleScale=" + bleScale);
        }
    }

    @Override
    public void stopConnect() {
        onDestroy();
    }

    @Override
    public void onDeviceConnected() {
        // The base class records the connection first; the decoder is then chosen from mScale and
        // mUser, so startConnect must have stored a non-null scale before the link comes up.
        super.onDeviceConnected();
        // 判断是否是双模秤
        if (mScale.getScaleCategory() == ScaleType.SCALE_BLE_DOUBLE) {
            mDecoder = new DoubleDecoderImpl(mScale, mUser, this);
            // The dual-mode decoder is also registered globally so other code can reach it;
            // onDestroy removes it again for this category.
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter((DoubleDecoderImpl) mDecoder);
        } else if (mScale.getScaleCategory() == ScaleType.YOLANDA_BLE_OLD_IOT) {
            mDecoder = new YolandaDecoderImpl(mScale, mUser, this);
        } else if (mScale.getScaleCategory() == ScaleType.YOLANDA_BLE_OLD_METAL) {
            mDecoder = new YolandaMetalDecoderImpl(mScale, mUser, this);
        } else if (mScale.getScaleCategory() == ScaleType.YOLANDA_BLE_OLD_WEIGHT) {
            mDecoder = new YolandaWeightDecoderImpl(mScale, mUser, this);
        } else {
            // Any category not matched above falls back to QNDecoderImpl, which is also the only
            // decoder setMeasureFatMode works with.
            mDecoder = new QNDecoderImpl(mScale, mUser, this);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        // Notifications that arrive before onDeviceConnected, or after onDestroy has dropped the
        // decoder, are ignored.
        if (mDecoder == null) {
            return;
        }
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
        mDecoder.decode(characteristic.getUuid(), characteristic.getValue());
    }

    /**
     * 设置是否是海泰克的秤
     */
    @Override
    public void setHoltek() {
        isHoltek = true;
    }

    /**
     * 设置支持OTA升级
     */
    @Override
    public void isSupportOTA() {
        canOTAUpdate = true;
        // Takes the firmware bytes held by the scale at this moment; getScaleInfo later streams
        // this copy of the reference.
        firmwareData = mScale.getFirmwareData();
        otaPacketParser = new OTAPacketParser();
    }

    /**
     * 发送结束自动化命令
     */
    public void endAutomation() {
        // Needs both a decoder and a live connection; otherwise the request is only logged.
        if (mDecoder != null && isConnected()) {
            mDecoder.endAutomation();
        } else {
            QNLogUtils.logAndWrite(TAG, "只有普通蓝牙秤并且连接上秤的时候才可以发送结束自动化命令");
        }
    }

    @Override
    public void onEndAutomation(int code) {
        if (mPresenter != null) {
            mPresenter.onEndAutomation(code);
        }
    }

    /**
     * 读取sn
     */
    @Override
    public void readSn() {
        if (mBleManager != null) {
            mBleManager.readSn();
        }
    }

    @Override
    public void onGetSn(String sn) {
        if (mPresenter != null) {
            mPresenter.onGetSn(sn);
        }
    }

    @Override
    public void onSetScaleMeasureFatResult(boolean success) {
        if (mPresenter != null) {
            mPresenter.onSetScaleMeasureFatResult(success);
        }
    }


    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onDestroy() {
        // The decoder is dropped first so that onReceiveData ignores any notification arriving
        // during teardown.
        mDecoder = null;
        if (mScale != null && mScale.getScaleCategory() == ScaleType.SCALE_BLE_DOUBLE) {
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(null);
        }
        if (mBleManager != null && mConnected) {
            mBleManager.disconnect();
        }
        mConnected = false;
        if (mPresenter != null) {
            // The presenter hears about the disconnect before its reference is cleared two steps
            // later; after that, presenter callbacks here do nothing.
            mPresenter.onMeasureStateChange(STATE_DISCONNECTED);
        }
        if (this.otaPacketParser != null) {
            this.otaPacketParser.clear();
            this.otaPacketParser = null;
        }
        mDeviceAddress = null;
        mPresenter = null;
        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
        // Cleared after the base class has finished, so getInstance hands out a new object with
        // progress back at 0.
        instance = null;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onWriteScaleData(UUID uuid, byte[] data) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
        // The UUID is not passed on; the manager picks the characteristic for scale data, and it
        // must already exist from initializeManager.
        mBleManager.writeScaleData(data);
    }

    @Override
    public boolean isHoltek() {
        return isHoltek;
    }

    @Override
    public boolean setMeasureFatMode(@Nullable Boolean measureFatMode) {
        // Only the two pregnancy categories on a QNDecoderImpl accept a fat-mode change; every
        // other case returns false.
        if (mDecoder != null && mDecoder instanceof QNDecoderImpl && mScale != null) {
            if (mScale.getScaleCategory() == ScaleType.SCALE_BLE_PREGNANT_27009 || mScale.getScaleCategory() == ScaleType.SCALE_BLE_PREGNANT_30003) {
                if (measureFatMode != null) {
                    mScale.setOpenMeasureFat(measureFatMode);
                }
                // A null argument keeps the stored setting, which is then resent with false as the
                // second argument; for example, null with a stored TRUE gives
                // setMeasureFatMode(true, false).
                if (mScale.getOpenMeasureFat() != null) {
                    ((QNDecoderImpl) mDecoder).setMeasureFatMode(mScale.getOpenMeasureFat(), measureFatMode != null);
                }
                // Returns true for these categories even when no setting is stored and nothing is
                // sent to the decoder.
                return true;
            }
        }
        return false;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onWriteBleData(UUID uuid, byte[] data) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
        // Same logging and forwarding as onWriteScaleData, but through the manager's general BLE
        // write.
        mBleManager.writeBleData(data);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onWriteModelData(UUID uuid, byte[] data) {
        QNLogUtils.logAndWrite("发送型号命令: " + QNLogUtils.byte2hex(data));
        mBleManager.writeModelData(data);
    }

    @Override
    public void onMeasureStateChange(int state) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + state);
        // State changes are dropped once mConnected is false, so the presenter does not get states
        // after the disconnect it was told about.
        if (!mConnected) {
            return;
        }
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(state);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double weightKg) {
        if (mPresenter != null) {
            // The two-argument form reports measure type 0.
            mPresenter.onGetRealTimeWeight(weight, weightKg, 0);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean data) {
        if (mPresenter != null) {
            mPresenter.onGetData(data);
        }
    }

    @Override
    public void onGetDataNoCalc(ScaleMeasuredBean scaleMeasuredBean) {
        if (mPresenter != null) {
            mPresenter.onGetDataNoCalc(scaleMeasuredBean);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double weightKg, int measureType) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(weight, weightKg, measureType);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> data) {
        if (mPresenter != null) {
            mPresenter.onGetStoreData(data);
        }
    }

    @Override
    public void onGetSupportUnitList(byte[] bytes) {
        if (mPresenter != null) {
            mPresenter.onGetSupportUnitList(bytes);
        }
    }

    @Override
    public void onNeedSetFatAndBmiLevel(UUID uuid, ScaleMeasuredBean data) {
        // The incoming data must not be null; if generate yields null, no level command is sent.
        ScaleMeasuredBean scaleMeasuredBean = data.generate();
        if (mDecoder != null) {
            FatAndBmiLevelAdapter levelAdapter = LevelAdapterManager.getInstance().getLevelAdapter();
            if (levelAdapter == null) {
                // Falls back to the default level rules when no adapter has been registered.
                levelAdapter = new DefaultFatAndBmiLevelAdapter();
            }
            if (scaleMeasuredBean != null) {
                BleScaleData meaData = scaleMeasuredBean.getData();
                // Sends body fat and BMI together with the levels the adapter works out from the
                // same measurement.
                mDecoder.sendFatAndBmiLevel(uuid, meaData.getBodyfat(), levelAdapter.getBodyfatLevel(meaData), meaData.getBmi(), levelAdapter.getBmiLevel(meaData));
            }
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void readBattery(UUID uuid) {
        boolean rlt = false;
        if (mBleManager != null) {
            // The result is only logged and is false when there is no manager; the level itself
            // arrives later through onGetBatteryInfo.
            rlt = mBleManager.readBattery();
        }
        QNLogUtils.log(TAG, "readBattery:" + rlt);
    }

    @Override
    public void onGetBatteryInfo(int battery) {
        final Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", battery);
        // Tagged with the current MAC so receivers can match the level to a device; it is null
        // after onDestroy.
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    @Override
    public void isHeartRateScale(boolean hr) {
        final Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA");
        // Unlike most broadcasts here, this one carries no device address.
        broadcast.putExtra("com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA", hr);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }


    /**
     * 将设备mac和型号名称广播出去
     *
     * @param mac   设备mac
     * @param model 型号名称
     */
    @Override
    public void getWriteScaleModel(String mac, String model) {
        final Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL");
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_MAC", mac);
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL", model);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    /**
     * 写入型号成功，广播出去
     */
    @Override
    public void writeScaleModelSuccess() {
        final Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL_SUCCESS");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    /**
     * The stable weight in kilograms is broadcast with the current device address.
     */
    @Override
    public void getStableWeightData(double stableKgWeight) {
        final Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", stableKgWeight);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    /**
     * 获取设备ota版本和蓝牙版本
     */
    @Override
    public void getScaleInfo(int ScaleVersion, int BleVersion) {
        final Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_GET_SCALE_OTA_INFO");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_OTA_SCALE_VERSION", ScaleVersion);
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_OTA_BLE_VERSION", BleVersion);
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_IS_SUPPORT_OTA", canOTAUpdate);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
        // The versions are always broadcast first; a transfer starts only when isSupportOTA has
        // run and the firmware is non-empty.
        if (firmwareData != null && canOTAUpdate && firmwareData.length > 0) {
            this.otaPacketParser.set(firmwareData);
            //发送开始升级
            byte[] start = new byte[2];
            // The start command is the two bytes 1 and 0xff, written before any firmware packet.
            start[0] = 1;
            start[1] = (byte) 0xff;
            mBleManager.WriteOTAData(start);
            // All packets are written in one loop on the calling thread, and the end command is
            // sent only right after the packet for which isLast is true.
            while (this.otaPacketParser.hasNextPacket()) {
                byte[] item = this.otaPacketParser.getNextPacket();
                mBleManager.WriteOTAData(item);
                if (this.otaPacketParser.isLast()) {
                    int index = this.otaPacketParser.getIndex();
                    // 发送结束包
                    byte[] end = new byte[8];
                    end[0] = 2;
                    end[1] = (byte) 0xff;
                    //小端模式
                    end[2] = (byte) (index & 0xff);
                    end[3] = (byte) ((index >> 8) & 0xff);
                    // Bytes 4 and 5 hold the bitwise complement of the index; for index 0x0102,
                    // bytes 2 to 5 are 0x02, 0x01, 0xFD, 0xFE.
                    end[4] = (byte) (~index & 0xff);
                    end[5] = (byte) ((~index >> 8) & 0xff);

                    // The CRC is computed over the end command itself.
                    int crc16 = this.otaPacketParser.crc16(end);
                    // When crc16 runs, bytes 6 and 7 of the end command are still zero.
                    this.otaPacketParser.fillCrc(end, crc16);
                    mBleManager.WriteOTAData(end);
                }
            }
        }
    }

    /**
     * 获取硬件版本
     */
    @Override
    public void getHardwareVersion(int Version) {
        final Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_GET_SCALE_HARDWARE_VERSION");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_SCALE_HARDWARE_VERSION", Version);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    /**
     * OTA升级发送进度
     */
    @Override
    public void sendProgress() {
        if (otaPacketParser != null) {
            // Nothing is broadcast until the parser knows its packet total, which getScaleInfo
            // sets by handing it the firmware.
            if (otaPacketParser.getTotal() > 0) {
                QNLogUtils.logAndWrite(TAG, "已发送数量=" + progress + "，总数量=" + otaPacketParser.getTotal());
                // The count is raised before the percentage is worked out, so the log shows the
                // value before this packet. Every OTA write counts, the start and end commands
                // too, so a total of 3 packets makes 5 writes: 20, 40, 60, 80, 100. A new
                // instance starts again from 0.
                progress = progress + 1;
                final Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_GET_OTA_PROGRESS");
                broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
                // The two extra writes are the start and end commands; with a total of 4 there are
                // 6 writes, so the first gives floor(16.67) = 16 and the sixth gives 100.
                broadcast.putExtra("com.dravanex.scale.constant.EXTRA_OTA_PROGRESS", (int) Math.floor((progress * 1.0 / (otaPacketParser.getTotal() + 2)) * 100));
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
            }
        }
    }
}
