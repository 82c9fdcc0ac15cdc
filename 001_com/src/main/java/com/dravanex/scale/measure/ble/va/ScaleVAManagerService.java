/*
 * Connects one scale and user over Bluetooth using the VA protocol and passes traffic between the
 * connection manager, a decoder and a presenter through a single shared instance. startConnect
 * stores the scale and user, takes the scale's MAC as the device address and prepares the
 * presenter before the base connection starts. On connection a fresh VADecoderImpl is built from
 * the stored scale and user. Incoming characteristic bytes go to that decoder, its outgoing frames
 * go to ScaleVAManager.writeBleData, and its results go to the presenter. stopConnect and
 * onDestroy disconnect and clear the shared instance.
 */
package com.dravanex.scale.measure.ble.va;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.ble.va.VADecoder;
import com.dravanex.scale.decoder.ble.va.VADecoderCallback;
import com.dravanex.scale.decoder.ble.va.VADecoderImpl;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.util.List;
import java.util.UUID;

/**
 * 蓝牙通讯VA协议服务接口
 */
public class ScaleVAManagerService extends BleProfileServiceManager implements ScaleVAManager.ScaleVAManagerCallback,
        VADecoderCallback {
    private final static String TAG = "ScaleBleVAManagerService";

    private ScaleVAManager mVAManager;

    private BleScale mScale;

    private BleUser mUser;

    private VADecoder mDecoder;

    private VAMeasurePresenter mPresenter;

    private static ScaleVAManagerService instance = null;

    /**
     * Builds the instance from the given context on the first call, or after onDestroy has cleared
     * it; every other call ignores its context argument.
     */
    public static ScaleVAManagerService getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleVAManagerService(context);
        }
        return instance;
    }

    private ScaleVAManagerService(Context context) {
        super(context);
    }

    /**
     * 返回BleManager实现类
     *
     * @return bleManager
     */
    @Override
    protected BleManager initializeManager() {
        // Created once and reused, so repeated calls hand back the same ScaleVAManager.
        if (mVAManager == null) {
            mVAManager = new ScaleVAManager(mContext);
        }
        return mVAManager;
    }

    /**
     * 接入前的准备工作 不可忘记
     *
     * @param context  上下文
     * @param bleScale 秤信息
     * @param bleUser  用户信息
     */
    public void startConnect(Context context,
                             BleScale bleScale, BleUser bleUser) {
        // With a missing user or scale no connection is started: an existing manager is
        // disconnected, otherwise the whole service is torn down, and the stored user and scale
        // stay unchanged.
        if ((bleUser == null) || (bleScale == null)) {
            if (mVAManager == null) {
                QNLogUtils.logAndWrite(TAG, "mBleManager为空断开连接");
                onDestroy();
            } else {
                mVAManager.disconnect();
            }
            QNLogUtils.logAndWrite(TAG, "bleUser=" + bleUser + ",bleScale=" + bleScale);
            return;
        }

        QNLogUtils.logAndWrite(TAG, "VA秤连接的信息 bleUser=" + bleUser);
        QNLogUtils.logAndWrite(TAG, "VA秤连接的信息 bleScale=" + bleScale);
        this.mUser = bleUser;
        this.mScale = bleScale;
        mDeviceAddress = bleScale.getMac();
        //准备MeasurePresenter
        if (mPresenter == null) {
            mPresenter = new VAMeasurePresenter(mDeviceAddress, mContext);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }
        // onStart comes last because onDeviceConnected builds the decoder from mScale and mUser,
        // which must already be set.
        super.onStart(mDeviceAddress);
    }

    public void stopConnect() {
        onDestroy();
        instance = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnect is only requested while connected; mConnected is then forced false either
        // way.
        if ((mVAManager != null) && (mConnected)) {
            mVAManager.disconnect();
        }
        mConnected = false;
        // State 0 goes straight to the presenter here, because onMeasureStateChange would drop it
        // now that mConnected is false.
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(0);
        }
        instance = null;
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // A new decoder per connection keeps earlier decoder state from reaching the next session
        // and picks up the current scale and user.
        mDecoder = new VADecoderImpl(mScale, mUser, this);
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
    }

    /**
     * 回调-接收秤返回报文
     *
     * @param characteristic characteristic
     */
    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        // Data that arrives before onDeviceConnected has built a decoder is logged and dropped.
        if (mDecoder == null) {
            QNLogUtils.logAndWrite("mDecoder为null 无法解析数据");
            return;
        }
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
        // The decoder's answers come back through the callbacks below, including onWriteBleData
        // for frames to send.
        mDecoder.decode(characteristic.getUuid(), characteristic.getValue());
    }

    /**
     * 回调-秤测量状态的返回
     *
     * @param newState
     */
    @Override
    public void onMeasureStateChange(int newState) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);
        // State changes that arrive while disconnected are not passed on.
        if (!mConnected) {
            return;
        }
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(newState);
        }
    }

    /**
     * 回调-返回实时秤端测量数据
     *
     * @param weightKg 当前体重KG
     * @param weightLb 当前体重LB
     */
    @Override
    public void onGetRealTimeWeight(double weightKg, double weightLb) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(weightKg, weightLb);
        }
    }

    /**
     * 回调-返回秤端测量数据
     *
     * @param bean 测量结果bean
     */
    @Override
    public void onGetData(ScaleMeasuredBean bean) {
        if (mPresenter != null) {
            mPresenter.onGetData(bean);
        }
    }

    /**
     * 回调-返回秤端测量数据
     *
     * @param data 测量结果bean
     */
    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> data) {
        if (mPresenter != null) {
            mPresenter.onGetStoreData(data);
        }
    }

    /**
     * VA解码器-回调秤通讯发送报文方法
     *
     * @param characteristic 特征值
     * @param data           发送的报文
     */
    @Override
    public void onWriteBleData(UUID characteristic, byte[] data) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
        // The UUID argument is not used; the manager writes to the write characteristic it found
        // during service discovery.
        mVAManager.writeBleData(data);
    }

    /**
     * VA协议-接收用户注册结果
     * @param result
     */
    @Override
    public void onUserRegisterResult(UserRegisterResult result) {
        // The presenter turns this result, like the visit and delete results below, into a local
        // broadcast.
        mPresenter.onUserRegisterResult(result);
    }

    /**
     * VA协议-返回用户访问结果
     * @param result
     */
    @Override
    public void onUserVisitResult(UserVisitResult result) {
        mPresenter.onUserVisitResult(result);
    }

    /**
     * VA协议-返回删除结果
     * @param bleAddress
     * @param result
     */
    @Override
    public void onDeleteUserResult(String bleAddress, UserDefinedDeleteResult result) {
        mPresenter.onDeleteUserResult(bleAddress, result);
    }


}
