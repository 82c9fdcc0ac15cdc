/*
 * Runs one Bluetooth LE session with a Wi-Fi-capable scale as a process-wide singleton.
 * startConnect stores the scale, user and MAC, prepares the presenter and opens the link.
 * onDeviceConnected builds the decoder and send manager. onDeviceReady then picks the opening
 * commands: a Wi-Fi scan, or a time sync followed by user registration, queued user deletion, or a
 * delayed send of stored Wi-Fi info. Incoming characteristic data goes to the decoder, and this
 * class receives the decoder's callbacks, forwarding results to the presenter or answering through
 * the send manager. onDestroy tears the session down and clears the singleton.
 */
package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.decoder.ScaleServiceManagerCallBack;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.wsp.decoder.NewWspDecoderCallback;
import com.dravanex.scale.wsp.decoder.NewWspDecoderImpl;
import com.dravanex.scale.wsp.decoder.WspMeasurePresenter;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.send.NewWspSendManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 2代wifi秤的ble倒包
 *
 */
public class ScaleNewWspServiceManager extends BleProfileServiceManager implements ScaleNewWspBleManager.ScaleNewWspBleManagerCallback, NewWspDecoderCallback, ScaleServiceManagerCallBack {

    private static final String TAG = "ScaleNewWspServiceManager";
    /**
     * Cleared at the end of onDestroy, so the next getInstance call builds a new manager with
     * empty state.
     */
    private static ScaleNewWspServiceManager instance;
    /**
     * Created on each connection and set to null in onDestroy; null is what onReceiveData and the
     * delayed Wi-Fi task check to tell that no session is live.
     */
    private NewWspDecoderImpl newWspDecoder;
    private BleUser mUser;
    private BleScale mScale;
    private WspMeasurePresenter mPresenter;
    private NewWspSendManager wspSendManager;
    private ScaleNewWspBleManager newWspBleManager;
    /**
     * Read from the scale in startConnect; when it is non-null, onDeviceReady and
     * onNeedSyncUserInfo skip user registration and the info is sent to the scale instead.
     */
    private WSPWiFIInfo wspWiFIInfo;

    /**
     * The context is used only when a new instance is created, that is on the first call or the
     * first call after onDestroy.
     */
    public static ScaleNewWspServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleNewWspServiceManager(context);
        }
        return instance;
    }

    private ScaleNewWspServiceManager(Context context) {
        super(context);
    }

    @Override
    protected BleManager initializeManager() {
        // Created once and then returned again, so the same BLE manager serves every connection of
        // this instance.
        if (newWspBleManager == null) {
            newWspBleManager = new ScaleNewWspBleManager(mContext);
        }
        return newWspBleManager;
    }

    @Override
    public void startConnect(Context context, BleScale bleScale, BleUser bleUser) {
        // A missing scale or user does not start a connection; it tears down instead, with a full
        // onDestroy if no BLE manager exists yet and otherwise only a disconnect.
        if (bleUser == null || bleScale == null) {
            if (newWspBleManager == null) {
                onDestroy();
            } else {
                newWspBleManager.disconnect();
            }
            return;
        }
        mUser = bleUser;
        mScale = bleScale;
        mDeviceAddress = bleScale.getMac();
        wspWiFIInfo = mScale.getWspWiFIInfo();

        QNLogUtils.logAndWrite(TAG, "wsp连接传入的用户信息：" + bleUser.toString());
        QNLogUtils.logAndWrite(TAG, "wsp连接传入的秤端信息：" + bleScale.toString());

        // The presenter is kept across reconnects of the same instance but is pointed at the new
        // address; onDestroy nulls it, so the next start creates a fresh one.
        if (mPresenter == null) {
            mPresenter = new WspMeasurePresenter(mDeviceAddress, mContext);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }
        onStart(mDeviceAddress);
    }

    @Override
    public void stopConnect() {
        onDestroy();
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // The decoder and send manager are built only once the link is up, from the scale and user
        // stored by startConnect; the decoder is also published to the shared adapter manager,
        // which onDestroy resets to null.
        newWspDecoder = new NewWspDecoderImpl(mScale, mUser, this);
        wspSendManager = new NewWspSendManager(newWspBleManager);
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(newWspDecoder);
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
        // Scan mode sends only the scan command, with no time sync and no user registration or
        // deletion.
        if (mScale.isStartWifiScan()) {
            wspSendManager.startWifiScan();
            QNLogUtils.logAndWrite(TAG, "wsp秤开启了wifi扫描");
        } else {
            //上秤同步时间
            wspSendManager.syncTime(new Date());
            //如果存有用户uuid与wifi信息，则不按wsp流程注册用户，直接发wifi信息
            if (wspWiFIInfo == null) {
                //注册用户
                List deleteUserList = WspUserDeleteConfig.getInstance().getDeleteUser();
                // Pending deletions take the place of registration on this connection: with a
                // non-empty queue, only the deletion is sent here.
                if (deleteUserList == null || deleteUserList.isEmpty()) {
                    wspSendManager.newSyncUserInfo(mUser);
                } else {
                    // The queue is copied before it is cleared and the stored list reset to null,
                    // so each queued deletion is sent once even if a later connection reads the
                    // config again.
                    List temp = new ArrayList<>();
                    temp.addAll(deleteUserList);
                    deleteUserList.clear();
                    WspUserDeleteConfig.getInstance().setDeleteUser(null);
                    wspSendManager.deleteUserWithDefined(temp);
                }
            } else if (mHandler != null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The session may have been destroyed during the 2 s wait, which nulls the
                        // decoder, so nothing is sent in that case.
                        if (newWspDecoder != null) {
                            List deleteUserList = WspUserDeleteConfig.getInstance().getDeleteUser();
                            if (deleteUserList != null && !deleteUserList.isEmpty()) {
                                List temp = new ArrayList<>();
                                temp.addAll(deleteUserList);
                                deleteUserList.clear();
                                WspUserDeleteConfig.getInstance().setDeleteUser(null);
                                wspSendManager.deleteUserWithDefined(temp);
                            }
                            newWspDecoder.sendWIFIInfo(wspWiFIInfo);
                        }
                    }
                }, 2000);
            }
        }
    }

    @Override
    public void onStartBleOTA(boolean onStartBleOTA) {
    }

    @Override
    public void onNeedSyncUserInfo(BleUser user) {
        // Registration is sent for the stored mUser, not for the user passed in, and only when no
        // Wi-Fi info was stored.
        if (wspWiFIInfo == null) {
            wspSendManager.newSyncUserInfo(mUser);
        }
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic, int status) {
        // Null or empty packets are dropped, and so are packets that arrive before
        // onDeviceConnected or after onDestroy.
        if (characteristic == null) {
            return;
        }
        byte[] data = characteristic.getValue();
        if (data == null || data.length == 0) {
            return;
        }
        if (newWspDecoder == null) {
            return;
        }
        QNLogUtils.logAndWrite(TAG, "收到秤数据:" + QNLogUtils.byte2hex(data));
        newWspDecoder.decode(characteristic, status);
    }

    @Override
    public void onDestroy() {
        // The decoder is nulled first so that late packets are dropped; notifications are closed
        // before the disconnect.
        newWspDecoder = null;
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(null);
        newWspBleManager.closeAllNotifyOrIndication();
        newWspBleManager.disconnect();
        mConnected = false;
        // The presenter receives state 0 before it is released, since it cannot be reached after
        // this.
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(0);
        }
        mDeviceAddress = null;
        mPresenter = null;
        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
        // Done last, after the superclass teardown, so that a later getInstance starts from a new
        // object.
        instance = null;
    }


    @Override
    public void readWeightData() {
    }

    @Override
    public void readBodyData() {
    }

    @Override
    public void getUserRegisterResult(UserRegisterResult registerResult) {
        if (mPresenter != null) {
            mPresenter.onGetUserRegisterResult(registerResult);
        }
    }

    @Override
    public void getUserDeleteResult(UserDeleteResult deleteResult) {
        if (mPresenter != null) {
            mPresenter.onGetUserDeleteResult(deleteResult);
        }
    }

    @Override
    public void getUserDefinedDeleteResult(UserDefinedDeleteResult deleteResult) {
        if (mPresenter != null) {
            mPresenter.onGetUserDefinedDeleteResult(deleteResult);
        }
    }

    @Override
    public void visitUser() {
    }

    @Override
    public void getUserVisitResult(UserVisitResult visitResult) {
        if (mPresenter != null) {
            mPresenter.onGetUserVisitResult(visitResult);
        }
    }

    @Override
    public void writeWeightUnit(int unit) {
        // Writes go through the send manager, which exists only after onDeviceConnected has run
        // for this instance.
        wspSendManager.writeWeightUnit(unit);
    }

    @Override
    public void onWriteWIFIData(byte[] data) {
        wspSendManager.sendWIFIData(data);
    }

    @Override
    public void onFetchWifiInfo(WSPWiFIInfo wifiInfo) {
        if (mPresenter != null) {
            mPresenter.onFetchWifiInfo(wifiInfo);
        }
    }

    @Override
    public void writeWifiReply(byte state) {
        wspSendManager.writeWifiReply(state);
    }

    @Override
    public void writeWifiScanOver() {
        wspSendManager.writeWifiScanOver();
    }

    public void onReadWspDeviceInfo(boolean isSupport) {
    }

    @Override
    public void onReadWspDeviceInfo(boolean first, boolean second, boolean third) {
    }

    @Override
    public void getWIFIConnectStatus(boolean status) {
        if (mPresenter != null) {
            mPresenter.onGetWIFIConnectStatus(status);
        }
    }

    @Override
    public void getStableWeightData(double weightKg) {
        // Stable weights reach the presenter only when the user is in visitor mode; otherwise they
        // are ignored here.
        if (mUser.isVisitorMode() && mPresenter != null) {
            mPresenter.onGetStableWeight(weightKg);
        }
    }

    @Override
    public void getWifiException(int errorCode) {
        // Wi-Fi error codes are handed to CheckException together with the context; nothing is
        // forwarded to the presenter.
        CheckException.sendCheckException(mContext, errorCode);
    }

    @Override
    public void setWIFISuccess() {

    }

    @Override
    public void getScaleLocationResult(boolean isLocked) {
        if (mPresenter != null) {
            mPresenter.getScaleLocationResult(isLocked);
        }
    }

    @Override
    public void getSNString(String sn) {
        if (mPresenter != null) {
            mPresenter.getSNResult(sn);
        }
    }

    //#============================================== MeasurePresenter.Stub回调相关 ==============================================
    @Override
    public void onMeasureStateChange(int state) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + state);
        // State changes are ignored while not connected; onDestroy sets mConnected to false before
        // it sends its own state 0.
        if (!mConnected)
            return;
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(state);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double resistance) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(weight, resistance);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean scaleMeasuredBean) {
        if (mPresenter != null) {
            // Along with the data, the presenter gets the scale's isSupportWSPEight flag, read
            // from the scale stored by startConnect.
            mPresenter.onGetData(scaleMeasuredBean, mScale.isSupportWSPEight());
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> scaleMeasuredBeanList) {
        if (mPresenter != null) {
            mPresenter.onGetStoreData(scaleMeasuredBeanList, mScale.isSupportWSPEight());
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, boolean isStabilized, double resistance) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(weight, isStabilized, resistance);
        }
    }

    /**
     * Starts a scan on demand; it does nothing until a connection of this instance has created the
     * send manager.
     */
    public void searchWifi() {
        QNLogUtils.logAndWrite("发送扫描wifi命令时秤端的连接状态: " + mConnected);
        if (wspSendManager != null) {
            wspSendManager.startWifiScan();
        }
    }
}
