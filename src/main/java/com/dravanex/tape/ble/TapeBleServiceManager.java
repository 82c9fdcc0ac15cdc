/*
 * Drives a connection to one tape device and wires its parts together. startConnect records the
 * user and MAC, and the base class starts the link through the TapeBleManager made in
 * initializeManager; onDeviceConnected then creates a fresh TapeDecoderImpl. Raw bytes flow from
 * onReceiveData into the decoder, whose results and disconnect requests come back through this
 * class and go on to TapeMeasurePresenter as broadcasts. onDestroy tears all of this down and
 * clears the static instance, so getInstance builds a new one next time.
 */
package com.dravanex.tape.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.tape.decode.TapeDecoderCallback;
import com.dravanex.tape.decode.TapeDecoderImpl;
import com.dravanex.tape.decode.TapeMeasurePresenter;
import com.dravanex.tape.decode.TapeServiceManagerCallBack;
import com.dravanex.tape.model.TapeMeasureResult;
import com.dravanex.tape.model.TapeUser;

/**
 * 智能卷尺服务管理
 */
public class TapeBleServiceManager extends BleProfileServiceManager
        implements TapeBleManager.BleManagerCallback, TapeDecoderCallback, TapeServiceManagerCallBack {

    private static final String TAG = TapeBleServiceManager.class.getSimpleName();
    /**
     * Shared instance returned by getInstance; onDestroy sets it back to null.
     */
    private static TapeBleServiceManager instance;
    private TapeUser tapeUser;
    private TapeDecoderImpl mDecoder;
    private TapeBleManager mBleManager;
    private TapeMeasurePresenter mPresenter;

    @Override
    public boolean isConnected() {
        return super.isConnected();

    }

    public TapeBleServiceManager(Context mContext) {
        super(mContext);
    }

    /**
     * Creates the instance on first use; later calls return it and ignore the context passed in.
     */
    protected static TapeBleServiceManager getInstance(Context mContext) {

        if (null == instance) {
            instance = new TapeBleServiceManager(mContext);
        }
        return instance;
    }

    /**
     * 开始连接设备
     */
    @Override
    public void startConnect(Context context, TapeUser tapeUser) {

        // A null user is treated as a request to stop: the link is dropped, or everything is torn
        // down if no manager exists yet.
        if (tapeUser == null) {
            if (null == mBleManager) {
                QNLogUtils.logAndWrite(TAG, "mBleManager为空断开连接");
                onDestroy();
            } else {
                mBleManager.disconnect();
            }
            QNLogUtils.logAndWrite(TAG, "TapeUser=" + tapeUser);
            return;
        }
        this.tapeUser = tapeUser;
        // The user's MAC becomes the device address for both the base class and the presenter.
        mDeviceAddress = this.tapeUser.getMac();

        // An existing presenter is kept and only pointed at the new address.
        if (null == mPresenter) {
            mPresenter = new TapeMeasurePresenter(mDeviceAddress, mContext);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }

        super.onStart(mDeviceAddress);
    }

    @Override
    public void stopConnect() {
        onDestroy();
    }

    /**
     * 创建 Ble连接管理权
     */
    @Override
    protected BleManager initializeManager() {
        if (null == mBleManager) {
            mBleManager = new TapeBleManager(mContext);
        }
        return mBleManager;
    }


    /**
     * 服务及特征查找成功
     */
    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // A new decoder for each connection starts with an empty frame buffer and no remembered
        // saved value.
        mDecoder = new TapeDecoderImpl(tapeUser, this);
    }

    /**
     * 接收智能卷尺发送的数据
     *
     * @param characteristic 对应数据
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        // Data arriving before onDeviceConnected or after onDestroy is dropped.
        if (mDecoder == null) {
            return;
        }
        QNLogUtils.logAndWrite(TAG, "收到智能卷尺数据：" + QNLogUtils.byte2hex(characteristic.getValue()));
        mDecoder.decode(characteristic.getUuid(), characteristic.getValue());
    }

    /**
     * 断开链接 清空对应数据
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onDestroy() {
        mDecoder = null;
        // mConnected is read before it is reset below, so a disconnect is requested only for a
        // live link.
        if (null != mBleManager && mConnected) {
            mBleManager.disconnect();
        }
        mConnected = false;
        if (null != mPresenter) {
            // The disconnected state is broadcast before mPresenter is cleared; reversing the
            // order would lose that broadcast.
            mPresenter.onMeasureStateChange(BleProfileService.STATE_DISCONNECTED);
        }
        mDeviceAddress = null;
        mPresenter = null;
        QNLogUtils.logAndWrite(TAG, "智能卷尺连接服务onDestroy");
        super.onDestroy();
        // Cleared last so the next getInstance call returns a fresh object.
        instance = null;
    }

    /***
     * 蓝牙连接状态回调
     * @param newState 蓝牙连接状态
     */
    @Override
    public void onMeasureStateChange(int newState) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);
        // State changes are not passed on while not connected.
        if (!mConnected) {
            return;
        }
        if (null != mPresenter) {
            mPresenter.onMeasureStateChange(newState);
        }
    }

    @Override
    public void onGetMeasureTapeResult(TapeMeasureResult circumference) {
        if (null != mPresenter) {
            mPresenter.onGetMeasureTapeResult(circumference);
        }
    }

    @Override
    public void disConnect() {
        if (null != mBleManager) {
            mBleManager.disconnect();
        }
    }
}
