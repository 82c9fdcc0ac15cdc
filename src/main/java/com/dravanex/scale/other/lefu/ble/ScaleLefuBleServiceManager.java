/*
 * Single shared object that owns the BLE connection for this scale and links it to the decoder and
 * the measurement presenter. startConnect stores the user, the scale and its address, then starts
 * connecting. onDeviceConnected creates a new LefuDecoderImpl, and onReceiveData feeds each
 * characteristic value to it. Decoder callbacks either write bytes back through
 * ScaleLefuBleManager or go to the MeasurePresenter and a local broadcast. onDestroy tears this
 * down and clears the shared instance.
 */
package com.dravanex.scale.other.lefu.ble;

import static com.dravanex.qnble.blemanage.profile.BleProfileService.STATE_DISCONNECTED;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.ScaleServiceManagerCallBack;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;
import java.util.UUID;

public class ScaleLefuBleServiceManager extends BleProfileServiceManager implements ScaleLefuBleManager.ScaleBleManagerCallback, LefuDecoderCallback, ScaleServiceManagerCallBack {
    private final static String TAG = ScaleLefuBleServiceManager.class.getSimpleName();
    private ScaleLefuBleManager mBleManager;
    private MeasurePresenter mPresenter;
    private BleUser mUser;
    private BleScale mScale;
    private LefuDecoderImpl mDecoder;

    private ScaleLefuBleServiceManager(Context context) {
        super(context);
    }

    private static ScaleLefuBleServiceManager instance;

    /**
     * Created on first call; later calls return the same object whatever context they pass, until
     * onDestroy clears instance.
     */
    protected static ScaleLefuBleServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleLefuBleServiceManager(context);
        }
        return instance;
    }

    @Override
    protected BleManager initializeManager() {
        // The BLE manager is created once and reused for the life of this object.
        if (mBleManager == null) mBleManager = new ScaleLefuBleManager(mContext);
        return mBleManager;
    }

    @Override
    public void startConnect(Context context, BleScale bleScale, BleUser bleUser) {
        // Without both user and scale, no connection is made. The existing link is disconnected,
        // or, if no BLE manager exists yet, the whole object is destroyed, which also clears the
        // singleton.
        if (bleUser == null || bleScale == null) {
            if (mBleManager==null){
                QNLogUtils.logAndWrite(TAG,"mBleManager为空断开连接");
                onDestroy();
            }else {
                mBleManager.disconnect();
            }
            QNLogUtils.logAndWrite(TAG, "bleUser=" + bleUser + ",bleScale=" + bleScale);
            return;
        }
        mUser = bleUser;
        mScale = bleScale;
        mDeviceAddress = bleScale.getMac();
        // The presenter survives reconnections; only its device address is updated.
        if (mPresenter == null) {
            mPresenter = new MeasurePresenter(mDeviceAddress, mContext);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }
        super.onStart(mDeviceAddress);
    }

    @Override
    public void stopConnect() {
        onDestroy();
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // A new decoder per connection restarts its one-time unit write and its memory of the last
        // stable frame.
        mDecoder = new LefuDecoderImpl(mScale, mUser, this);
    }

    @RequiresApi(api = 18)
    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        // Values that arrive before a connection or after onDestroy are dropped.
        if (mDecoder == null) {
            return;
        }
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
        mDecoder.decode(characteristic.getUuid(), characteristic.getValue());
    }

    @RequiresApi(api = 18)
    @Override
    public void onDestroy() {
        // Cleared first so that any later notification is ignored by onReceiveData.
        mDecoder = null;

        if (mScale != null && mScale.getScaleCategory() == ScaleType.SCALE_BLE_DOUBLE) {
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(null);
        }
        if (mBleManager != null && mConnected) {
            mBleManager.disconnect();
        }
        mConnected = false;

        // The presenter is told about the disconnect before its reference is dropped.
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(STATE_DISCONNECTED);
        }
        mDeviceAddress = null;
        mPresenter = null;

        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
        // Cleared after teardown so the next getInstance builds a new object.
        instance = null;
    }

    @RequiresApi(api = 18)
    @Override
    public void onWriteScaleData(UUID uuid, byte[] values) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(values));
        // The uuid is not used; every write goes through writeScaleData on the BLE manager.
        mBleManager.writeScaleData(values);
    }

    @Override
    public void onMeasureStateChange(int state) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + state);
        // State changes reported while not connected are not passed to the presenter.
        if (!mConnected) {
            return;
        }
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(state);
        }
    }

    @Override
    public void onGetRealTimeWeight(double value, double impedance) {
        if (mPresenter != null) {
            // The third argument is always 0 for this scale.
            mPresenter.onGetRealTimeWeight(value, impedance, 0);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean scaleMeasuredBean) {
        if (mPresenter != null) {
            mPresenter.onGetData(scaleMeasuredBean);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> scaleStoreData) {
        if (mPresenter != null) {
            mPresenter.onGetStoreData(scaleStoreData);
        }
    }

    @Override
    public void onGetSupportUnitList(byte[] scaleUnitList) {

    }

    @Override
    public void getStableWeightData(double weight) {
        // The stable weight goes out as an app-local broadcast, tagged with the device address so
        // receivers can tell scales apart.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", weight);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
