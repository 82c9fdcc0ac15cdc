/*
 * Connects one BLE scale and passes its data to the measurement layer. startConnect stores the
 * scale, user and MAC, then starts the profile service. On connection, a decoder is built that
 * matches the scale category, and received characteristic values are passed to it. The decoder
 * calls back here to write bytes through the BLE manager, to report weight, state and stored
 * records to the MeasurePresenter, and to send local broadcasts for battery, heart-rate support,
 * model writes and stable weight. onDestroy clears the decoder, the presenter and the singleton,
 * so the next getInstance builds a fresh manager.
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
import com.dravanex.scale.decoder.ble.QNDecoderCallback;
import com.dravanex.scale.decoder.ble.QNDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;
import java.util.UUID;

/**
 * 功能：主要作用于业务类
 */
public class ScaleBleServiceManager extends BleProfileServiceManager implements ScaleBleManager.ScaleBleManagerCallback, QNDecoderCallback, ScaleServiceManagerCallBack {

    private static final String TAG = ScaleBleServiceManager.class.getSimpleName();
    /**
     * Lazily created singleton that onDestroy resets to null, so a getInstance call after a
     * teardown builds a new manager with the context passed at that time.
     */
    private static ScaleBleServiceManager instance;
    private ScaleBleManager mBleManager;
    /**
     * Built only in onDeviceConnected and cleared in onDestroy; while it is null, onReceiveData
     * ignores incoming data.
     */
    private QNDecoderImpl mDecoder;
    private BleUser mUser;
    private BleScale mScale;
    //是否是holtek技术
    private boolean isHoltek;
    /**
     * Kept across connections: startConnect creates it once and afterwards only updates its device
     * address.
     */
    private MeasurePresenter mPresenter;

    /**
     * Not synchronized; the context from the first call is kept until onDestroy clears the
     * instance.
     */
    protected static ScaleBleServiceManager getInstance(final Context mContext) {
        if (null == instance) {
            instance = new ScaleBleServiceManager(mContext);
        }
        return instance;
    }

    private ScaleBleServiceManager() {

    }

    private ScaleBleServiceManager(Context mContext) {
        super(mContext);
    }

    @Override
    protected BleManager initializeManager() {
        // Created once and cached, so repeated initializeManager calls return the same
        // ScaleBleManager that the write and read methods below use.
        if (mBleManager == null) {
            mBleManager = new ScaleBleManager(mContext);
        }
        return mBleManager;
    }

    @Override
    public void startConnect(Context context, BleScale bleScale, BleUser bleUser) {
        // A missing scale or user aborts the connect. If no BLE manager exists yet, the whole
        // service is torn down; otherwise only the current link is dropped.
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
        mUser = bleUser;
        mScale = bleScale;
        // Reset on each new connection; the decoder can switch it on later through setHoltek.
        isHoltek = false;
        mDeviceAddress = bleScale.getMac();
        if (this.mPresenter == null) {
            this.mPresenter = new MeasurePresenter(mDeviceAddress, mContext);
        } else {
            this.mPresenter.setDeviceAddress(mDeviceAddress);
        }

        // Must run after mScale and mUser are set, because onDeviceConnected reads both to build
        // the decoder.
        super.onStart(mDeviceAddress);
    }

    @Override
    public void stopConnect() {
        onDestroy();
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // Category 130 selects DoubleDecoderImpl, which is also registered with
        // DecoderAdapterManager; onDestroy unregisters it by checking the same category.
        if (mScale.getScaleCategory() == 130) {
            mDecoder = new DoubleDecoderImpl(mScale, mUser, this);
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter((DoubleDecoderImpl) mDecoder);
        } else {
            mDecoder = new QNDecoderImpl(mScale, mUser, this);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        if (mDecoder == null) {
            return;
        }
        // Logs the raw bytes as hex before decoding, so the traffic can be traced in the log.
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
        mDecoder.decode(characteristic.getUuid(), characteristic.getValue());
    }

    @Override
    public void setHoltek() {
        isHoltek = true;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onDestroy() {
        // Clearing the decoder first means any packet that arrives during teardown is dropped by
        // onReceiveData instead of being decoded.
        mDecoder = null;
        if (null != mScale && mScale.getScaleCategory() == 130) {
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(null);
        }
        if (null != mBleManager && mConnected) {
            mBleManager.disconnect();
        }
        mConnected = false;
        // The presenter is sent state 0 directly, because the onMeasureStateChange callback below
        // would skip it now that mConnected is false.
        if (this.mPresenter != null) {
            this.mPresenter.onMeasureStateChange(0);
        }
        mDeviceAddress = null;
        this.mPresenter = null;
        // After this, getInstance creates a new object, so later callbacks reaching this old
        // instance write to a presenter that is already gone.
        instance = null;

        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onWriteScaleData(UUID uuid, byte[] data) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
        // Relies on initializeManager having created mBleManager before the decoder asks for a
        // write.
        mBleManager.writeScaleData(data);
    }

    @Override
    public boolean isHoltek() {
        return isHoltek;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onWriteBleData(UUID uuid, byte[] data) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
        mBleManager.writeBleData(data);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onWriteModelData(UUID uuid, byte[] data) {
        QNLogUtils.logAndWrite("发送型号命令: " + QNLogUtils.byte2hex(data));
        mBleManager.writeModelData(data);
    }

    @Override
    public void onMeasureStateChange(int newState) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);
        // State changes reported while disconnected are dropped, so the presenter does not see
        // updates after the link ends.
        if (!mConnected)
            return;
        if (this.mPresenter != null) {
            this.mPresenter.onMeasureStateChange(newState);
        }

    }

    @Override
    public void onGetRealTimeWeight(double allWeight, double leftWeight) {
        if (this.mPresenter != null) {
            this.mPresenter.onGetRealTimeWeight(allWeight, leftWeight);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean scaleMeasuredBean) {

        if (this.mPresenter != null) {
            this.mPresenter.onGetData(scaleMeasuredBean);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> storeBeanList) {
        if (this.mPresenter != null) {
            this.mPresenter.onGetStoreData(storeBeanList);
        }
    }

    @Override
    public void onNeedSetFatAndBmiLevel(UUID uuid, ScaleMeasuredBean mScaleData) {
        // The ScaleMeasuredBean passed in is replaced by the result of its generate call; the
        // values sent below come from that result.
        mScaleData = mScaleData.generate();
        if (this.mDecoder != null) {
            // Uses the level adapter registered with LevelAdapterManager if there is one, and
            // otherwise falls back to DefaultFatAndBmiLevelAdapter.
            FatAndBmiLevelAdapter defaultFatAndBmiLevelAdapter = LevelAdapterManager.getInstance().getLevelAdapter();
            if (defaultFatAndBmiLevelAdapter == null) {
                defaultFatAndBmiLevelAdapter = new DefaultFatAndBmiLevelAdapter();
            }
            if (mScaleData != null) {
                BleScaleData data = mScaleData.getData();
                // Sends body fat, BMI and the level computed for each back to the scale through
                // the decoder, using the UUID the decoder supplied.
                this.mDecoder.sendFatAndBmiLevel(uuid, data.getBodyfat(), defaultFatAndBmiLevelAdapter.getBodyfatLevel(data),
                        data.getBmi(), defaultFatAndBmiLevelAdapter.getBmiLevel(data));
            }
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void readBattery(UUID uuid) {
        // The result of the read request is only logged; the battery value itself comes back later
        // through onGetBatteryInfo.
        boolean isSuc = false;
        if (mBleManager != null) {
            isSuc = mBleManager.readBattery();
        }
        QNLogUtils.log(TAG, "readBattery:" + isSuc);
    }

    @Override
    public void onGetBatteryInfo(int progress) {
        // Sent through LocalBroadcastManager, so only receivers registered inside this app get the
        // battery value.
        final Intent batteryIntent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        batteryIntent.putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", progress);
        LocalBroadcastManager.getInstance(this.mContext).sendBroadcast(batteryIntent);
    }

    @Override
    public void isHeartRateScale(boolean isSupport) {
        final Intent settingIntent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA");
        settingIntent.putExtra("com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA", isSupport);
        LocalBroadcastManager.getInstance(this.mContext).sendBroadcast(settingIntent);
    }

    @Override
    public void getWriteScaleModel(String mac, String scaleModel) {
        // Forwards the MAC and model string reported by the decoder to local receivers; the write
        // itself goes through onWriteModelData.
        Intent writeIntent = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL");
        writeIntent.putExtra("com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_MAC", mac);
        writeIntent.putExtra("com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL", scaleModel);
        LocalBroadcastManager.getInstance(this.mContext).sendBroadcast(writeIntent);
    }

    @Override
    public void writeScaleModelSuccess() {
        Intent writeModelsuccessIntent = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL_SUCCESS");
        LocalBroadcastManager.getInstance(this.mContext).sendBroadcast(writeModelsuccessIntent);
    }

    @Override
    public void getStableWeightData(double weight) {
        Intent stableWeightIntent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        // Carries the current device address, which is null once onDestroy has run.
        stableWeightIntent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", this.mDeviceAddress);
        stableWeightIntent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", weight);
        LocalBroadcastManager.getInstance(this.mContext).sendBroadcast(stableWeightIntent);
    }
}
