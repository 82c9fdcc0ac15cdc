/*
 * Manages the Bluetooth link to one scale as a lazily created singleton, sending commands to it
 * and turning its replies into presenter calls. startConnect stores the scale and user and asks
 * the base class to connect. onDeviceConnected builds the decoder and send manager. onDeviceReady
 * then picks one path: an OTA upgrade, a Wi-Fi scan, or a time sync followed by user deletion or
 * sync, with Wi-Fi info sent after a delay. Incoming characteristics go to the OTA decoder or the
 * scale decoder by UUID, and decoder callbacks are passed on to the presenter. onDestroy tears
 * this state down and clears the singleton, so the next getInstance builds a new manager.
 */
package com.dravanex.scale.wsp.ble;

import static com.dravanex.qnble.blemanage.profile.BleProfileService.STATE_DISCONNECTED;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.constant.OTAConst;
import com.dravanex.scale.decoder.ScaleServiceManagerCallBack;
import com.dravanex.scale.decoder.ble.ota.OTADecoder;
import com.dravanex.scale.decoder.ble.ota.OTADecoderCallback;
import com.dravanex.scale.decoder.ble.ota.OTADecoderImpl;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.model.WspSupportFuction;
import com.dravanex.scale.wsp.decoder.NewWspDecoderCallback;
import com.dravanex.scale.wsp.decoder.NewWspDecoderImpl;
import com.dravanex.scale.wsp.decoder.WspMeasurePresenter;
import com.dravanex.scale.wsp.model.fuction.NewWspSupportFunction;
import com.dravanex.scale.wsp.model.fuction.ScaleUserGoal;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.scale.wsp.send.NewWspSendManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 配网连接服务
 */

public class ScaleNewWspServiceManager extends BleProfileServiceManager implements ScaleNewWspBleManager.ScaleNewWspBleManagerCallback, NewWspDecoderCallback, ScaleServiceManagerCallBack, OTADecoderCallback {

    private static final String TAG = "ScaleNewWspServiceManager";

    /**
     * Set to null at the end of onDestroy, so a later getInstance call builds a new manager with
     * the context it is given then.
     */
    private static ScaleNewWspServiceManager instance;

    private ScaleNewWspBleManager newWspBleManager;
    private WspMeasurePresenter mPresenter;
    private BleScale mScale;
    private BleUser mUser;
    /**
     * Created in onDeviceConnected and nulled first in onDestroy; onReceiveData drops packets and
     * the delayed Wi-Fi task does nothing while it is null.
     */
    private NewWspDecoderImpl newWspDecoder;
    private NewWspSendManager wspSendManager;
    /**
     * Copied from the scale in startConnect. When it is non-null, onDeviceReady sends Wi-Fi info
     * after a delay, and onNeedSyncUserInfo skips the user sync.
     */
    private WSPWiFIInfo wspWiFIInfo;
    /**
     * True from the start of a Wi-Fi scan until writeWifiScanOver. While it is set, the delayed
     * task in onDeviceReady does not send Wi-Fi info; writeWifiScanOver sends it instead.
     */
    private boolean isWifiScan;
    /**
     * Written only by the onSupportBleOTA callback and read in onDeviceReady, so it starts an OTA
     * only if that callback arrived before the device was ready.
     */
    private boolean isSupportBleOTA;
    /**
     * Built in startBleOTA. It receives data from the OTA characteristics, MTU changes and write
     * confirmations for the upgrade under way.
     */
    private OTADecoder mOTADecoder;

    /**
     * The context is used only when no instance exists yet; later calls return the existing
     * manager whatever context they pass.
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
        // Built once and handed to the base class, so later calls return the same BLE manager that
        // this class uses for writes and disconnects.
        if (newWspBleManager == null) {
            newWspBleManager = new ScaleNewWspBleManager(mContext);
        }
        return newWspBleManager;
    }

    @Override
    public void startConnect(Context context, BleScale scale, BleUser bleUser) {
        // If the scale or the user is missing, no connection is attempted; an existing BLE manager
        // is disconnected, otherwise the whole service is destroyed.
        if (bleUser == null || scale == null) {
            if (newWspBleManager == null) {
                onDestroy();
            } else {
                newWspBleManager.disconnect();
            }
            return;
        }
        this.mUser = bleUser;
        this.mScale = scale;
        // The base class connects to this address in super.onStart, and the presenter is tied to
        // the same address.
        this.mDeviceAddress = scale.getMac();
        wspWiFIInfo = scale.getWspWiFIInfo();
        QNLogUtils.logAndWrite(TAG, "wsp连接传入的用户信息：" + bleUser.toString());
        QNLogUtils.logAndWrite(TAG, "wsp连接传入的秤端信息：" + scale.toString());
        // The presenter is reused across reconnects and only gets the new address; onDestroy nulls
        // it, and a new one is then built here.
        if (mPresenter == null) {
            mPresenter = new WspMeasurePresenter(mDeviceAddress, mContext);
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
        // Uses the scale and user stored by startConnect, so a connection must have been started
        // through startConnect. The decoder is also registered globally and unregistered in
        // onDestroy.
        newWspDecoder = new NewWspDecoderImpl(mScale, mUser, this);
        wspSendManager = new NewWspSendManager(newWspBleManager);
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(newWspDecoder);
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
        // A pending OTA package takes priority: with support reported, non-null data and a version
        // above zero, the upgrade starts and none of the setup below is sent.
        WspOTAInfo wspOTAInfo = mScale.getWspOTAInfo();
        if (wspOTAInfo != null) {
            byte[] data = wspOTAInfo.getOTAData();
            int ver = wspOTAInfo.getOTAVer();
            if (isSupportBleOTA && data != null && ver > 0) {
                startBleOTA(ver, data);
                return;
            }
        }

        // When the scale asks for a Wi-Fi scan, only the scan command is sent here; time sync and
        // user handling are not sent on this path.
        if (mScale.isStartWifiScan()) {
            wspSendManager.startWifiScan();
            isWifiScan = true;
            QNLogUtils.logAndWrite(TAG, "wsp秤开启了wifi扫描");
        } else {
            // Without Wi-Fi info, pending user deletions are sent instead of the user sync, never
            // both in the same pass.
            wspSendManager.syncTime(new Date());
            if (wspWiFIInfo == null) {
                List<VisitUser> deleteUsers = WspUserDeleteConfig.getInstance().getDeleteUser();
                if (deleteUsers != null && !deleteUsers.isEmpty()) {
                    // The pending list is copied, and the stored list is then cleared and the
                    // config reset, so each deletion is sent once. For example, two stored
                    // VisitUsers produce one deleteUserWithDefined call with both, and the config
                    // is left empty.
                    ArrayList<VisitUser> userIndexes = new ArrayList<>();
                    userIndexes.addAll(deleteUsers);
                    deleteUsers.clear();
                    WspUserDeleteConfig.getInstance().setDeleteUser(null);
                    wspSendManager.deleteUserWithDefined(userIndexes);
                } else {
                    wspSendManager.newSyncUserInfo(mUser, mScale.getNewWspSupportFunction());
                }
            } else {
                if (mHandler != null) {
                    // Waits 2000 ms before sending deletions and Wi-Fi info. The decoder check
                    // skips the work if the service was destroyed during the wait, and the scan
                    // check leaves the Wi-Fi send to writeWifiScanOver.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (newWspDecoder != null) {
                                List<VisitUser> deleteUsers = WspUserDeleteConfig.getInstance().getDeleteUser();
                                if (deleteUsers != null && !deleteUsers.isEmpty()) {
                                    ArrayList<VisitUser> userIndexes = new ArrayList<>();
                                    userIndexes.addAll(deleteUsers);
                                    deleteUsers.clear();
                                    WspUserDeleteConfig.getInstance().setDeleteUser(null);
                                    wspSendManager.deleteUserWithDefined(userIndexes);
                                }
                                if (!isWifiScan) {
                                    newWspDecoder.sendWIFIInfo(wspWiFIInfo);
                                }
                            }
                        }
                    }, 2000);
                }
            }
        }
    }

    @Override
    public void onNeedSyncUserInfo(BleUser user) {
        // The user passed in is ignored; the stored mUser is synced, and only when no Wi-Fi
        // provisioning is pending.
        if (wspWiFIInfo == null) {
            wspSendManager.newSyncUserInfo(mUser, mScale.getNewWspSupportFunction());
        }
    }


    @Override
    public void onSupportFunction(NewWspSupportFunction newWspSupportFunction) {
        // Only the hold-baby and set-goal flags are copied, and only onto a function object the
        // scale already holds; setGoal and switchHoldBabyMode later read these flags.
        if (mScale.getNewWspSupportFunction() != null) {
            mScale.getNewWspSupportFunction().setSupportHoldBabyMode(newWspSupportFunction.isSupportHoldBabyMode());
            mScale.getNewWspSupportFunction().setSupportSetGoal(newWspSupportFunction.isSupportSetGoal());
            QNLogUtils.logAndWrite(TAG, "mScale同步设备信息 是否支持抱婴模式 " + newWspSupportFunction.isSupportHoldBabyMode());
            QNLogUtils.logAndWrite(TAG, "mScale同步设备信息 是否支持设置目标 " + newWspSupportFunction.isSupportSetGoal());
        }
        mPresenter.onStartInteracting();
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic, int currentUserIndex) {
        // Null or empty values, and any data that arrives before connection or after destroy, are
        // dropped.
        if (characteristic == null) return;
        byte[] value = characteristic.getValue();
        if (value == null || value.length == 0) return;
        if (newWspDecoder == null) return;

        UUID uuid = characteristic.getUuid();
        // The four OTA UUIDs go to the OTA decoder; every other characteristic goes to the scale
        // decoder with the current user index.
        if (OTAConst.UUID_OTA_RECV.equals((uuid)) || OTAConst.UUID_OTA_PROGRESS.equals(uuid)
                || OTAConst.UUID_OTA_COMMAND.equals(uuid) || OTAConst.UUID_OTA_CUSTOMER.equals(uuid)) {
            QNLogUtils.logAndWrite(TAG, "进入ota解析逻辑：" + uuid.toString());
            mOTADecoder.decode(uuid, characteristic.getValue());
        } else {
            QNLogUtils.logAndWrite(TAG, "进入wsp解析逻辑");
            QNLogUtils.logAndWrite(TAG, "收到秤数据:" + QNLogUtils.byte2hex(value));
            newWspDecoder.decode(characteristic, currentUserIndex);
        }
    }

    @Override
    public void onDestroy() {
        // The decoder is cleared first so packets that arrive late are dropped. Notifications are
        // closed before disconnecting, and the presenter hears about the disconnect before it is
        // released.
        newWspDecoder = null;
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(null);
        newWspBleManager.closeAllNotifyOrIndication();
        newWspBleManager.disconnect();
        mConnected = false;
        if (mPresenter != null) mPresenter.onMeasureStateChange(STATE_DISCONNECTED);
        mDeviceAddress = null;
        mPresenter = null;
        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
        instance = null;
    }

    @Override
    public void getUserRegisterResult(UserRegisterResult userRegisterResult) {
        if (mPresenter != null) mPresenter.onGetUserRegisterResult(userRegisterResult);
    }

    @Override
    public void getUserDeleteResult(UserDeleteResult userDeleteResult) {
        if (mPresenter != null) mPresenter.onGetUserDeleteResult(userDeleteResult);
    }

    @Override
    public void getUserVisitResult(UserVisitResult userVisitResult) {
        if (mPresenter == null) return;
        mPresenter.onGetUserVisitResult(userVisitResult);
        // A visit result of 1 counts as success; the user id comes from mUser and the index from
        // the scale's reply.
        mPresenter.syncUserInfoComplete(mUser.getUserId(), userVisitResult.getUserIndex(), userVisitResult.getVisitResult() == 1 ? true : false);
    }

    @Override
    public void onSwitchHeartRate() {

    }

    @Override
    public void onSetBleTransfer() {

    }


    @Override
    public void readBodyData() {

    }

    @Override
    public void readWeightData() {

    }

    @Override
    public void onWriteWIFIData(byte[] wifiData) {
        wspSendManager.sendWIFIData(wifiData);
    }

    @Override
    public void visitUser() {

    }

    @Override
    public void writeWeightUnit(int unit) {
        wspSendManager.writeWeightUnit(unit);
    }


    @Override
    public void getWIFIConnectStatus(boolean is_connected) {
        if (mPresenter != null) mPresenter.onGetWIFIConnectStatus(is_connected);
    }

    @Override
    public void getUserDefinedDeleteResult(UserDefinedDeleteResult userDefinedDeleteResult) {
        if (mPresenter != null) {
            mPresenter.onGetUserDefinedDeleteResult(userDefinedDeleteResult);
        }
    }

    @Override
    public void getStableWeightData(double weight) {
        // A stable weight is passed on only in visitor mode.
        if (mUser.isVisitorMode() && mPresenter != null) {
            mPresenter.onGetStableWeight(weight);
        }
    }

    @Override
    public void getWifiException(int eCode) {
        CheckException.sendCheckException(mContext, eCode);
    }

    @Override
    public void setWIFISuccess() {

    }

    @Override
    public void getScaleLocationResult(boolean hasLocation) {
        if (mPresenter != null) {
            mPresenter.getScaleLocationResult(hasLocation);
        }
    }

    @Override
    public void getSNString(String sNstring) {
        if (mPresenter != null) {
            mPresenter.getSNResult(sNstring);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, boolean isPregnant, boolean isBabyStatus, int lbPrecision, double weightLeft) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(weight, isPregnant, isBabyStatus, lbPrecision, weightLeft);
        }
    }

    @Override
    public void onFetchWifiInfo(WSPWiFIInfo wspwiFiInfo) {
        if (mPresenter != null) {
            mPresenter.onFetchWifiInfo(wspwiFiInfo);
        }
    }

    @Override
    public void writeWifiReply(byte reply) {
        wspSendManager.writeWifiReply(reply);
    }

    @Override
    public void writeWifiScanOver() {
        // Ends the scan and sends the Wi-Fi info that the delayed task in onDeviceReady skipped
        // while the scan was running.
        wspSendManager.writeWifiScanOver();
        isWifiScan = false;
        if (wspWiFIInfo != null) newWspDecoder.sendWIFIInfo(wspWiFIInfo);
    }

    public void onReadWspDeviceInfo(boolean success) {

    }

    @Override
    public void onMeasureStateChange(int state) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + state);
        // State changes are ignored while not connected, which also covers those that arrive after
        // onDestroy reset mConnected.
        if (!mConnected) {
            return;
        }
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(state);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double resistance) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(weight, resistance, 0);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean data) {
        if (mPresenter != null) {
            // Passes the scale's eight-electrode support flag, with the third argument fixed to
            // false.
            mPresenter.onGetData(data, mScale.isSupportWSPEight(), false);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean data, boolean success) {

    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> storeData) {
        if (mPresenter != null) {
            mPresenter.onGetStoreData(storeData, mScale.isSupportWSPEight());
        }
    }

    @Override
    public void onGetSupportUnitList(byte[] data) {

    }

    public void searchWifi() {
        // The flag is set before the command, so a pending delayed task will not also send Wi-Fi
        // info.
        QNLogUtils.logAndWrite("发送扫描wifi命令时秤端的连接状态: " + mConnected);
        if (wspSendManager != null) {
            isWifiScan = true;
            wspSendManager.startWifiScan();
        }
    }

    @Override
    public void tryOverwriteResistance(int packetIndex) {

    }

    /**
     * Returns false without sending when not connected; true only means the command was handed to
     * the send manager, not that the scale accepted it.
     */
    public boolean deleteUser(List<Integer> users) {
        if (isConnected()) {
            wspSendManager.deleteUserByIndexes(users);
            return true;
        }
        return false;
    }

    public boolean setGoal(ScaleUserGoal scaleUserGoal) {
        // Checks the support flag copied in onSupportFunction but not the connection state.
        if (mScale.getNewWspSupportFunction() != null && mScale.getNewWspSupportFunction().isSupportSetGoal()) {
            wspSendManager.setGoal(scaleUserGoal);
            return true;
        }
        return false;
    }

    public boolean identifyWeight(Double weight) {
        // Rejects a call when not connected, when the weight is not above zero (NaN also fails,
        // since !(NaN > 0) is true), or when the scale lacks this feature.
        if (!isConnected() || !(weight > 0) || mScale == null || !mScale.isSupportIdentifyWeight()) {
            return false;
        }
        // Only user indexes 1 to 8 are accepted; for example, index 9 or 0 returns false.
        if (mUser == null || mUser.getUserIndex() <= 0 || mUser.getUserIndex() >= 9) {
            return false;
        }
        wspSendManager.identifyWeight(weight, mUser.getUserIndex());
        return true;
    }

    public boolean switchHoldBabyMode(boolean open) {
        // Like setGoal, this depends on the hold-baby flag copied in onSupportFunction.
        if (mScale.getNewWspSupportFunction() != null && mScale.getNewWspSupportFunction().isSupportHoldBabyMode()) {
            wspSendManager.switchHoldBabyMode(open);
            return true;
        }
        return false;
    }

    @Override
    public void onReadWspDeviceInfo(WspSupportFuction supportFuction) {

    }

    @Override
    public void onStartBleOTA(boolean isOta) {
        // If the scale accepts the OTA start, an MTU request follows and onMtuChanged begins the
        // transfer; a refusal is reported as an OTA failure.
        if (isOta) {
            newWspBleManager.requestMtu();
        } else {
            onFailOTA();
        }
    }

    @Override
    public void onGetResetResult(boolean isSuccess) {

    }
    @Override
    public void onSupportBleOTA(boolean isSupportBleOTA) {
        this.isSupportBleOTA = isSupportBleOTA;
    }

    public void startBleOTA(int ver, byte[] data) {
        // The OTA decoder is created before the start command is sent, so the scale's OTA replies
        // have a target. The command carries the version and the package length in bytes.
        mOTADecoder = new OTADecoderImpl(mScale, data, this);
        wspSendManager.startBleOTA(ver, data.length);
    }

    @Override
    public void onMtuChanged(int mtu) {
        // The new MTU is given to the decoder before its start command is posted; without an OTA
        // decoder the MTU change is ignored.
        if (mOTADecoder != null) {
            mOTADecoder.onMtuChanged(mtu);
            mOTADecoder.postCommandStart();
        }
    }

    @Override
    public void onWriteOTAData(UUID serviceUuid, byte[] data) {
        // Writes one piece of OTA data to the given service through the BLE manager.
        newWspBleManager.writeOTAData(serviceUuid, data);
    }

    @Override
    public void onStartOTA() {
        if (mPresenter != null) mPresenter.onStartOTA();
    }

    @Override
    public void onProgressOTA(int progress) {
        if (mPresenter != null) mPresenter.onProgressOTA(progress);
    }

    @Override
    public void onEndOTA() {
        if (mPresenter != null) mPresenter.onEndOTA();
    }

    @Override
    public void onUpgradingOTA() {
        if (mPresenter != null) mPresenter.onUpgradingOTA();
    }

    @Override
    public void onFailOTA() {
        if (mPresenter != null) mPresenter.onFailOTA();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Write confirmations are passed to the OTA decoder only while an upgrade has been set up.
        if (mOTADecoder != null) mOTADecoder.onCharacteristicWrite(gatt, characteristic);
    }

    @Override
    public void onGetIdentifyWeightResult(boolean isSuccess) {
        //ignore
    }

    @Override
    public void sendWspAdjustVisitorData(ScaleMeasuredBean data) {
        //ignore
    }

    @Override
    public void onGetMeasureFatControlResult(boolean adjustSuccess) {
        //ignore
    }
}
