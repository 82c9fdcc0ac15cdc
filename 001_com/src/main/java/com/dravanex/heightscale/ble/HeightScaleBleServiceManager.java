/*
 * Connects one height scale over BLE and turns its data into app events through a lazily created
 * singleton. startConnect stores the scale and user, tells HeightScaleBleManager which protocol to
 * use, then starts the connection. onDeviceConnected picks a decoder for that protocol.
 * onReceiveData feeds raw characteristic values to that decoder. The decoder calls back here:
 * measurements go to MeasurePresenter, while battery, stable weight, height and CP30A results go
 * out as local broadcasts, and commands it wants sent are queued on the BLE manager. onDestroy
 * tears all of this down and drops the singleton, so the next start builds a fresh instance.
 */
package com.dravanex.heightscale.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.heightscale.config.HeightScaleDecoderManager;
import com.dravanex.heightscale.decoder.HeightCP30ACallback;
import com.dravanex.heightscale.decoder.HeightCP30ADecoderImpl;
import com.dravanex.heightscale.decoder.HeightScaleDecoder;
import com.dravanex.heightscale.decoder.HeightScaleDecoderCallBack;
import com.dravanex.heightscale.decoder.HeightScaleDecoderImpl;
import com.dravanex.heightscale.model.ScaleHeightBean;
import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.ScaleServiceManagerCallBack;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;
import java.util.UUID;

public class HeightScaleBleServiceManager extends BleProfileServiceManager implements HeightScaleBleManager.ScaleBleManagerCallback, HeightScaleDecoderCallBack, ScaleServiceManagerCallBack, HeightCP30ACallback {

    /**
     * Cleared at the end of onDestroy, so getInstance after a stop always builds a new manager
     * with empty user, scale and presenter.
     */
    private static HeightScaleBleServiceManager instance = null;//单例模式
    private static final String TAG = "HeightScaleBleServiceManager";
    private HeightScaleBleManager mBleManager;
    private HeightScaleDecoder mDecoder;//对数据进行解析的解析器
    private MeasurePresenter mPresenter;//回调给app的接口

    private BleUser mUser;
    private BleScale mScale;

    /**
     * Not synchronized; the check-then-create assumes callers stay on one thread.
     * HeightScaleBleService.stop goes through here too, so stopping when no instance exists
     * constructs one only to destroy it.
     */
    protected static HeightScaleBleServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new HeightScaleBleServiceManager(context);
        }
        return instance;
    }

    private HeightScaleBleServiceManager(Context context) {
        super(context);
    }

    /**
     * 首次调用时创建蓝牙管理器
     */
    @Override
    protected BleManager<HeightScaleBleManager.ScaleBleManagerCallback> initializeManager() {
        // Built once per manager instance and reused; startConnect and onWriteScaleData use this
        // same field.
        if (mBleManager == null) {
            mBleManager = new HeightScaleBleManager(mContext);
        }
        return mBleManager;
    }



    @Override
    public void startConnect(Context context, BleScale bleScale, BleUser bleUser) {
        //确保了传入的 BleScale 以及 BleUser 是有值的
        if (bleUser == null || bleScale == null) {
            // With either argument missing, nothing is connected. If there is no BLE manager there
            // is nothing to disconnect, so the whole service is destroyed instead.
            if (mBleManager == null) {
                QNLogUtils.logAndWrite(TAG, "mBleManager为空断开连接");
                onDestroy();
            } else {
                mBleManager.disconnect();
            }
            QNLogUtils.logAndWrite(TAG, "bleUser=" + bleUser + ",bleScale=" + bleScale);
            return;
        }
        this.mUser = bleUser;
        this.mScale = bleScale;
        mDeviceAddress = bleScale.getMac();
        // Must happen before super.onStart, because service discovery and initGatt read this flag
        // to choose the service UUIDs and indications versus notifications.
        mBleManager.setCp30A(mScale.isCP30A());
        // The presenter outlives reconnects within one instance; only its address is updated when
        // the same manager connects to another scale.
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
        // Relies on startConnect having stored mScale and mUser; a new decoder is made on every
        // connection, so no decode state carries over from an earlier link.
        super.onDeviceConnected();
        //不同型号的秤特殊协议爬去使用新的解析器
        if (mScale.isCP30A()) {
            QNLogUtils.logAndWrite(TAG, "CP30A逻辑解析器");
            mDecoder = new HeightCP30ADecoderImpl(mScale, mUser, this);
        } else {
            QNLogUtils.logAndWrite(TAG, "非CP30A逻辑解析器");
            mDecoder = new HeightScaleDecoderImpl(mScale, mUser, this);
        }
        // Registering the decoder with HeightScaleDecoderManager makes it reachable outside this
        // class; onDestroy unregisters it.
        HeightScaleDecoderManager.getInstance().setHeightScaleWifiDecoder(mDecoder);
    }



    @RequiresApi(api = 18)
    @Override
    public void onReceiveData(BluetoothGattCharacteristic bgc) {
        // Values that arrive before a connection has chosen a decoder, or after onDestroy cleared
        // it, are dropped.
        if (mDecoder == null) {
            return;
        }
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(bgc.getValue()));
        mDecoder.decode(bgc.getUuid(), bgc.getValue());
    }

    /**
     * 本类处理过程中的资源进行释放
     */
    @Override
    public void onDestroy() {
        // The decoder is cleared first so that any characteristic value still arriving during
        // teardown is ignored by onReceiveData.
        mDecoder = null;
        if (mScale != null) {
            HeightScaleDecoderManager.getInstance().setHeightScaleWifiDecoder(null);
        }
        if (mBleManager != null && mConnected) {
            mBleManager.disconnect();
        }
        mConnected = false;
        if (mPresenter != null) {
            // The presenter gets state 0 before it is released, so the app hears about the end of
            // the session even when no disconnect callback follows.
            mPresenter.onMeasureStateChange(0);
        }
        mDeviceAddress = null;
        mPresenter = null;
        QNLogUtils.logAndWrite("身高一体机连接服务onDestroy");
        super.onDestroy();
        // Nulled last, after super.onDestroy, so a start issued afterwards never reuses this
        // torn-down object.
        instance = null;
    }


    @Override
    public void onMeasureStateChange(int status) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + status);
        // States reported by the decoder after the link is down are not forwarded, which keeps the
        // state 0 sent by onDestroy the last one the presenter sees.
        if (!mConnected) return;
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(status);
        }
    }


    @Override
    public void onGetRealTimeWeight(double weight, double kg) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(weight, kg);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean scaleMeasuredBean) {
        if (mPresenter != null) {
            mPresenter.onGetData(scaleMeasuredBean);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> list) {
        if (mPresenter != null) {
            mPresenter.onGetStoreData(list);
        }
    }

    @Override
    public void onWriteScaleData(UUID uuid, byte[] bytes) {
        if (mBleManager != null) {
            mBleManager.addCmd(bytes);
        }
    }

    @Override
    public void readBattery(UUID uuid) {
    }

    @Override
    public void onGetBatteryInfo(int battery) {
        // Only local broadcasts are used; the device address is attached so receivers can tell
        // which scale the battery level belongs to.
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", battery);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }


    @Override
    public void isHeartRateScale(boolean isHeartRateScale) {
        // Unlike the other broadcasts, this one carries no device address.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA");
        intent.putExtra("com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA", isHeartRateScale);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void getStableWeightData(double kg) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        intent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", kg);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void getRealTimeHeight(double cm) {
        // Heights are in centimetres, as the parameter name says, and are keyed by device address
        // like the other height broadcasts.
        Intent intent = new Intent("com.dravanex.heightscale.ACTION_REAL_TIME_HEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.heightscale.EXTRA_REAL_TIME_HEIGHT", cm);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void getRealTimeHeightFail() {
        Intent intent = new Intent("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }


    @Override
    public void onGetCP30AData(ScaleHeightBean scaleHeightBean) {
        // The whole result bean travels as one extra, so the putExtra overload used requires it to
        // be Parcelable or Serializable.
        Intent intent = new Intent("com.dravanex.heightscale.ACTION_HEIGHT_RESULT");
        intent.putExtra("com.dravanex.heightscale.EXTRA_HEIGHT_RESULT", scaleHeightBean);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
