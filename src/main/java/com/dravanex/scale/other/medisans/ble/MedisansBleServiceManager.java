/*
 * Keeps one process-wide manager that connects to a chosen BleScale, hands incoming characteristic
 * values to a decoder and forwards decoded results to a measure presenter. startConnect stores the
 * scale and MAC, creates or retargets the presenter and starts the base connection;
 * onDeviceConnected creates a decoder, and onDeviceReady reads 8A20. Data that arrives with no
 * decoder or no scale is logged and discarded. The decoder calls back onWriteBleData to send
 * commands through the write queue, and it calls the measurement callbacks, which reach the
 * presenter only while one exists. onDestroy tears all of this down and clears the singleton.
 */
package com.dravanex.scale.other.medisans.ble;

import static com.dravanex.qnble.blemanage.profile.BleProfileService.STATE_DISCONNECTED;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import androidx.annotation.NonNull;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.other.medisans.decode.MedisansDecoder;
import com.dravanex.scale.other.medisans.decode.MedisansDecoderCallback;
import com.dravanex.scale.other.medisans.decode.MedisansDecoderImpl;
import com.dravanex.scale.other.medisans.decode.MedisansMeasurePresenter;
import com.dravanex.scale.other.medisans.model.MedisansMesureData;
import com.dravanex.scale.other.medisans.model.MedisansScaleUser;

public class MedisansBleServiceManager extends BleProfileServiceManager implements MedisansBleManager.BleManagerCallback ,MedisansDecoderCallback {
    /**
     * Reset to null by onDestroy, so a later getInstance builds a fresh manager.
     */
    private static MedisansBleServiceManager instance;
    private BleScale mScale;
    private static final String TAG = "MedisansBleServiceManager";
    /**
     * 蓝牙管理器
     */
    private MedisansBleManager mBleManager;
    /**
     * 数据解析类
     */
    private MedisansDecoder mDecoder;

    /**
     * 测量Presenter
     */
    private MedisansMeasurePresenter mPresenter;

    public MedisansBleServiceManager(Context context) {
        super(context);
    }

    /**
     * Double-checked creation under a class lock; a null context returns null even if an instance
     * exists, and later calls ignore their context and return the existing instance.
     */
    public static MedisansBleServiceManager getInstance(Context context) {
        if (context != null) {
            if (instance == null) {
                synchronized (MedisansBleServiceManager.class) {
                    if (instance == null) {
                        instance = new MedisansBleServiceManager(context);
                    }
                }
            }
        } else {
            return null;
        }
        return instance;
    }

    @Override
    protected BleManager initializeManager() {
        // Created once and reused, so the same BLE manager and its write queue serve every
        // connection of this instance.
        if (mBleManager == null) {
            mBleManager = new MedisansBleManager(mContext);
        }
        return mBleManager;
    }

    @Override
    public void onDestroy() {
        // Nulling the decoder first makes onReceiveData drop any data that arrives during
        // teardown.
        mDecoder = null;

        // Disconnects only when connected, but the presenter is told STATE_DISCONNECTED either
        // way.
        if (mBleManager != null && mConnected) {
            mBleManager.disconnect();
        }
        mConnected = false;
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(STATE_DISCONNECTED);
        }
        mDeviceAddress = null;
        mPresenter = null;
        QNLogUtils.logAndWrite(TAG,"连接服务onDestroy");
        super.onDestroy();
        // Cleared after super.onDestroy so getInstance no longer hands out this torn-down object.
        instance = null;
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // A new decoder on each connection, so decoding starts from a fresh object every time.
        mDecoder = new MedisansDecoderImpl(this);
    }

    @Override
    public boolean isConnected() {

        return super.isConnected();
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
        QNLogUtils.logAndWrite(TAG,"读取8A20");
        // The first exchange once indications are set up; the value comes back through
        // onReceiveData.
        mBleManager.read8A20();
    }

    @Override
    public void onReceiveData(@NonNull BluetoothGattCharacteristic characteristic) {
        if(mDecoder == null){
            QNLogUtils.logAndWrite(TAG,"mDecoder为空");
            return;
        }
        // The scale is set only by startConnect, so data from a link not started there is
        // discarded.
        if(mScale == null){
            QNLogUtils.logAndWrite(TAG,"mScale");
            return;
        }
        QNLogUtils.logAndWrite(TAG,"收到数据："+ QNLogUtils.byte2hex(characteristic.getValue()));
        mDecoder.decodeData(characteristic.getUuid(), characteristic.getValue());
    }

    /**
     * 开始连接
     */
    public void startConnect(Context context, BleScale scale) {
        // A null scale means disconnect: a full teardown if no BLE manager exists yet, otherwise
        // only the link is dropped.
        if (scale == null) {
            if (mBleManager == null) {
                QNLogUtils.logAndWrite(TAG,"mBleManager为空断开连接");
                onDestroy();
            } else {
                mBleManager.disconnect();
            }
        } else {
            mScale = scale;
            mDeviceAddress = scale.getMac();
            // The existing presenter is kept and pointed at the new MAC instead of being replaced.
            if(mPresenter == null){
                mPresenter = new MedisansMeasurePresenter(mDeviceAddress, mContext);
            }else{
                mPresenter.setDeviceAddress(mDeviceAddress);
            }
            super.onStart(mDeviceAddress);
        }
    }
    /**
     * 发送命令
     */
    @Override
    public void onWriteBleData(byte[] data) {
        QNLogUtils.logAndWrite("发送 "+ QNLogUtils.byte2hex(data));
        // Goes through the BLE manager's queue, so commands from the decoder are written one at a
        // time.
        mBleManager.writeBleData(data);
    }

    /**
     * 停止连接
     */
    public void stopConnect() {
        // The same full teardown as onDestroy, which also clears the singleton; reconnecting needs
        // getInstance again.
        onDestroy();
    }

    @Override
    public void onGetMeasureData(MedisansScaleUser scaleUser, MedisansMesureData data) {
        if(mPresenter != null){
            mPresenter.onGetMeasureData(scaleUser,data);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight) {
        if(mPresenter != null){
            mPresenter.onGetRealTimeWeight(weight);
        }
    }

    @Override
    public void getStableWeightData(double weight) {
        if(mPresenter != null){
            mPresenter.onGetStableWeight(weight);
        }
    }

    @Override
    public void onMeasureStateChange(int state) {
        QNLogUtils.log(TAG,"onMeasureStateChange--newState:"+state);
        // State changes while disconnected are dropped; onDestroy sends the disconnected state to
        // the presenter directly instead.
        if(!isConnected()){

            return;
        }
        if(mPresenter != null){
            mPresenter.onMeasureStateChange(state);
        }
    }
}
