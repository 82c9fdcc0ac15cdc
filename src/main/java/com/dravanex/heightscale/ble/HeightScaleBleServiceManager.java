/*
 * Connects to a height scale over BLE and routes its traffic. Incoming characteristic values go to
 * a decoder chosen on connection. The decoder's results come back through the callback methods,
 * which forward them to a HeightMeasurePresenter or broadcast them locally. The service keeps one
 * shared instance: startConnect must run first to store scale, user, address and presenter, and
 * onDeviceConnected then builds the decoder. onDestroy clears that state and the instance, so the
 * next getInstance call builds a new service.
 */
package com.dravanex.heightscale.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.heightscale.HeightMeasurePresenter;
import com.dravanex.heightscale.config.HeightScaleDecoderManager;
import com.dravanex.heightscale.constant.UserMode;
import com.dravanex.heightscale.decoder.HeightCP30ACallback;
import com.dravanex.heightscale.decoder.HeightCP30ADecoderImpl;
import com.dravanex.heightscale.decoder.HeightScaleDecoder;
import com.dravanex.heightscale.decoder.HeightScaleDecoderCallBack;
import com.dravanex.heightscale.decoder.HeightScaleDecoderImpl;
import com.dravanex.heightscale.model.HeightModeStatus;
import com.dravanex.heightscale.model.ScaleHeightBean;
import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.ScaleServiceManagerCallBack;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;
import java.util.UUID;

public class HeightScaleBleServiceManager extends BleProfileServiceManager implements HeightScaleBleManager.ScaleBleManagerCallback
        , HeightScaleDecoderCallBack, ScaleServiceManagerCallBack, HeightCP30ACallback {
    private static final String TAG = "HeightScaleBleServiceManager";
    private HeightScaleBleManager mBleManager;
    /**
     * Null until onDeviceConnected and again after onDestroy; while it is null, incoming data is
     * dropped.
     */
    private HeightScaleDecoder mDecoder;
    private BleScale mScale;
    private BleUser mUser;
    /**
     * Created on the first valid startConnect and reused afterwards with an updated address; every
     * forwarding callback skips its work while this is null.
     */
    private HeightMeasurePresenter mPresenter;

    /**
     * Cleared at the end of onDestroy, so a destroyed service is not handed out again.
     */
    private static HeightScaleBleServiceManager instance;

    protected static HeightScaleBleServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new HeightScaleBleServiceManager(context);
        }
        return instance;
    }

    private HeightScaleBleServiceManager(final Context context) {
        super(context);
    }

    @Override
    protected BleManager initializeManager() {
        // Builds the BLE manager once and returns the same one on later calls.
        if (this.mBleManager == null) {
            this.mBleManager = new HeightScaleBleManager(this.mContext);
        }
        return this.mBleManager;
    }

    @Override
    public void startConnect(Context context, BleScale bleScale, BleUser bleUser) {
        // A missing user or scale aborts the connection: with no BLE manager the whole service is
        // torn down, otherwise only the link is dropped and the service stays alive.
        if (bleUser == null || bleScale == null) {//判断是否为空
            if (this.mBleManager == null) {//如果mBleManager为空
                QNLogUtils.logAndWrite(TAG, "mBleManager为空断开连接");
                onDestroy();
            } else {//如果mBleManager不为null 断开连接
                this.mBleManager.disconnect();
            }
            QNLogUtils.logAndWrite(TAG, "bleUser=" + bleUser + ",bleScale=" + bleScale);

        } else {
            this.mUser = bleUser;
            this.mScale = bleScale;
            this.mDeviceAddress = this.mScale.getMac();
            // Tells the BLE manager which protocol variant the scale uses before the connection
            // starts.
            this.mBleManager.setCp30A(this.mScale.isCP30A());
            // Reuses an existing presenter so that it follows the new address, instead of creating
            // a second one.
            if (this.mPresenter == null) {
                this.mPresenter = new HeightMeasurePresenter(this.mDeviceAddress, this.mContext);
            } else {
                this.mPresenter.setDeviceAddress(this.mDeviceAddress);
            }
            // Starts the connection only after address and presenter are set, because later
            // callbacks read them.
            super.onStart(this.mDeviceAddress);
        }
        return;
    }

    @Override
    public void stopConnect() {
        onDestroy();
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // Relies on mScale stored by startConnect; a CP30A scale gets its own decoder and any
        // other scale the general one. Registering the decoder with HeightScaleDecoderManager lets
        // other code reach the active decoder.
        if (mScale.isCP30A()) {
            QNLogUtils.logAndWrite(TAG, "CP30A逻辑解析器");
            this.mDecoder = new HeightCP30ADecoderImpl(mScale, this.mUser, this);
        } else {
            QNLogUtils.logAndWrite(TAG, "非CP30A逻辑解析器");
            this.mDecoder = new HeightScaleDecoderImpl(mScale, this.mUser, this);
        }
        HeightScaleDecoderManager.getInstance().setHeightScaleWifiDecoder(mDecoder);
    }

    @RequiresApi(api = 18)
    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        // Data that arrives before a decoder exists, or after onDestroy, is ignored.
        if (this.mDecoder == null) {
            return;
        }
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
        this.mDecoder.decode(characteristic.getUuid(), characteristic.getValue());
    }

    @Override
    public void onDestroy() {
        // Clears the decoder first so late data is dropped during teardown; the global decoder is
        // unregistered only if a scale was ever set.
        this.mDecoder = null;
        if (this.mScale != null) {
            HeightScaleDecoderManager.getInstance().setHeightScaleWifiDecoder(null);
        }
        // Disconnects only when connected; the flag is reset either way.
        if (this.mBleManager != null && this.mConnected) {
            this.mBleManager.disconnect();
        }
        this.mConnected = false;
        // Tells the presenter about the disconnection before it is released, since it can't be
        // reached afterwards.
        if (this.mPresenter != null) {
            this.mPresenter.onMeasureStateChange(BleProfileService.STATE_DISCONNECTED);
        }
        this.mDeviceAddress = null;
        this.mPresenter = null;
        QNLogUtils.logAndWrite("身高一体机连接服务onDestroy");
        super.onDestroy();
        // Cleared last, so getInstance returns a new service after teardown.
        instance = null;
    }

    @Override
    public void onMeasureStateChange(int newState) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);
        // State changes are passed on only while connected.
        if (this.mConnected) {//判断是否连接
            if (this.mPresenter != null) {//如果回调不为空则转发测量状态
                this.mPresenter.onMeasureStateChange(newState);
            }
        }
    }

    @Override
    public void onGetRealTimeWeight(double realTimeWeight, double changeWeight) {
        // Drops the change in weight and passes no mode status, so the presenter broadcasts a null
        // mode status.
        onGetRealTimeWeight(realTimeWeight, null);
    }

    @Override
    public void onGetRealTimeWeight(double realTimeWeight, HeightModeStatus mStatus) {
        if (this.mPresenter != null) {//如果回调不为空则转发实时体重
            this.mPresenter.onGetRealTimeWeight(realTimeWeight, mStatus);
        }
    }

    @Override
    public void onGetBarCode(String str) {
        if (this.mPresenter != null) {//如果回调不为空则转发条码
            this.mPresenter.onGetBarCode(str);
        }
    }

    @Override
    public void onGetBarCodeFail() {
        if (this.mPresenter != null) {//如果回调不为空则转发条码失败
            this.mPresenter.onGetBarCodeFail();
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean bean) {
        if (this.mPresenter != null) {//如果用户测量回调不为空则回调身体成分数据给用户
            this.mPresenter.onGetData(bean);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> list) {
        if (this.mPresenter != null) {//如果用户测量回调不为空则回调存储数据给用户
            this.mPresenter.onGetStoreData(list);
        }
    }

    @Override
    public void onGetSupportUnitList(byte[] bArr) {
    }

    @Override
    public void onWriteScaleData(UUID characteristicUUID, byte[] value) {
        // Ignores the target characteristic UUID; the bytes are only queued as a command on the
        // BLE manager.
        if (this.mBleManager != null) {
            this.mBleManager.addCmd(value);
        }
    }

    @Override
    public void readBattery(UUID uuid) {

    }

    @Override
    public void onGetBatteryInfo(int battery) {
        // Battery, heart-rate support and stable weight are broadcast directly here rather than
        // through the presenter, so they are sent even when no presenter exists.
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", battery);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", this.mDeviceAddress);
        // Send broadcast to UI.
        LocalBroadcastManager.getInstance(this.mContext).sendBroadcast(intent);
    }

    @Override
    public void isHeartRateScale(boolean isHeartRate) {
        // Unlike the other broadcasts, this one carries no device address.
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA");
        intent.putExtra("com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA", isHeartRate);
        // Send broadcast to UI.
        LocalBroadcastManager.getInstance(this.mContext).sendBroadcast(intent);
    }

    @Override
    public void getStableWeightData(double stableWeight) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        intent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", stableWeight);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", this.mDeviceAddress);
        // Send broadcast to UI.
        LocalBroadcastManager.getInstance(this.mContext).sendBroadcast(intent);
    }

    @Override
    public void getRealTimeHeight(double height, HeightModeStatus mStatus) {
        if (this.mPresenter != null) {//如果回调不为空则转发实时身高
            this.mPresenter.getRealTimeHeight(height, mStatus);
        }
    }

    @Override
    public void getRealTimeHeightFail(HeightModeStatus mStatus) {
        if (this.mPresenter != null) {//如果回调不为空则转发身高测量失败
            this.mPresenter.getRealTimeHeightFail(mStatus);
        }
    }

    @Override
    public void onGetCP30AData(ScaleHeightBean bean) {
        // Carries only the result bean, with no device address.
        final Intent intent = new Intent("com.dravanex.heightscale.ACTION_HEIGHT_RESULT");
        intent.putExtra("com.dravanex.heightscale.EXTRA_HEIGHT_RESULT", bean);
        // Send broadcast to UI.
        LocalBroadcastManager.getInstance(this.mContext).sendBroadcast(intent);
    }
    /**
     * 发送二维码
     *
     * @param userMode
     * @param qrCodeUrl
     */

    public boolean sendQrCodeUrl(UserMode userMode, String qrCodeUrl) {
        // Only the general decoder takes QR codes; a CP30A decoder, or no decoder at all, yields
        // false.
        if (this.mDecoder instanceof HeightScaleDecoderImpl) {
            return this.mDecoder.sendQrCodeUrl(userMode, qrCodeUrl);
        }
        return false;
    }
}
