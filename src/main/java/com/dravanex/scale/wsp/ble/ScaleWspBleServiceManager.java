/*
 * Manages one connection to a WSP scale as a process-wide singleton and steps it through the
 * exchange that follows connection. startConnect stores the scale and user and starts connecting.
 * onDeviceConnected builds the decoder and send manager. onDeviceReady then either starts a BLE
 * OTA or syncs time, reads optional info and sets the unit, and startPairWifiOrMeasure chooses a
 * Wi‑Fi scan, delayed Wi‑Fi info or readyData's delete, register, visit or sync step. Incoming
 * characteristic data is split between the OTA decoder and the WSP decoder, whose callbacks land
 * here and mostly pass results to WspMeasurePresenter. A local broadcast receiver accepts commands
 * while connected, and onDestroy tears everything down and clears the singleton.
 */
package com.dravanex.scale.wsp.ble;

import static com.dravanex.qnble.blemanage.profile.BleProfileService.STATE_DISCONNECTED;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.config.ResistanceAdjustManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.constant.OTAConst;
import com.dravanex.scale.decoder.ScaleServiceManagerCallBack;
import com.dravanex.scale.decoder.ble.ota.OTADecoder;
import com.dravanex.scale.decoder.ble.ota.OTADecoderCallback;
import com.dravanex.scale.decoder.ble.ota.OTADecoderImpl;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.EightResistanceData;
import com.dravanex.scale.model.IndicateConfig;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.model.WspSupportFuction;
import com.dravanex.scale.wsp.decoder.WSPDecoderCallBack;
import com.dravanex.scale.wsp.decoder.WspDoubleDecoderImpl;
import com.dravanex.scale.wsp.decoder.WspMeasurePresenter;
import com.dravanex.scale.wsp.model.recieve.OverwriteResistanceData;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.model.send.SyncTime;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.scale.wsp.model.send.VoiceBroadcastConfig;
import com.dravanex.scale.wsp.send.WspSendManager;
import com.dravanex.scale.wsp.utils.WspUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The class is the callback for the BLE manager, the WSP decoder, the service-manager contract and
 * the OTA decoder, so events from all four sources arrive in the methods of this one object and
 * share its fields.
 */
public class ScaleWspBleServiceManager extends BleProfileServiceManager
        implements ScaleWspBleManager.ScaleWspBleManagerCallback,
        WSPDecoderCallBack, ScaleServiceManagerCallBack, OTADecoderCallback {
    private static final String TAG = "ScaleWspBleServiceManager";

    /**
     * Holds the single live instance; onDestroy sets it back to null, so the next getInstance call
     * builds a new manager with a newly registered broadcast receiver.
     */
    private static ScaleWspBleServiceManager instance;

    private ScaleWspBleServiceManager() {
    }

    /**
     * The context is used only when a new instance is created; later calls return the existing
     * object and ignore the argument.
     */
    public static ScaleWspBleServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleWspBleServiceManager(context);
        }
        return instance;
    }

    /**
     * Created on the first initializeManager call and reused after that, so every connection on
     * this instance goes through the same BLE manager.
     */
    private ScaleWspBleManager wspBleManager;

    private BleUser mUser;
    private BleScale mScale;
    /**
     * Created by startBleOTA and stays null until an OTA starts, so the MTU-change and
     * write-confirmation callbacks skip their OTA work before then.
     */
    private OTADecoder mOTADecoder;
    /**
     * Rebuilt in onDeviceConnected and set to null in onDestroy; while it is null, onReceiveData
     * drops incoming data and the broadcast receiver refuses commands.
     */
    private WspDoubleDecoderImpl wspDoubleDecoder;

    /**
     * Created by the first startConnect and reused with an updated address on later ones;
     * onDestroy clears it, which is why most callbacks check it for null first.
     */
    private WspMeasurePresenter mPresenter;


    /**
     * Built in onDeviceConnected around the BLE manager; many methods call it without a null
     * check, so they depend on a connection having been made first.
     */
    private WspSendManager wspSendManager;

    /**
     * Last visit result from the scale; a visit result of 1 is the gate for reading body support
     * and for reporting the user-info sync result to the presenter.
     */
    private UserVisitResult userVisitResult;

    /**
     * Wi‑Fi details taken from the scale at startConnect; when set, the ready sequence sends them
     * instead of going straight to readyData.
     */
    private WSPWiFIInfo wspWiFIInfo;

    /**
     * True while a Wi‑Fi scan is running: set when a scan is started and cleared by
     * writeWifiScanOver, so the delayed Wi‑Fi post does not send details during a scan.
     */
    private boolean isWifiScan;

    /**
     * Set by onSupportBleOTA; onDeviceReady starts an OTA only when this is true and the scale's
     * OTA data is non-null with a version above zero.
     */
    private boolean isSupportBleOTA; // 支持ble升级

    /**
     * Null until onReadWspDeviceInfo runs; while it is null, router-mode selection keeps the
     * default mode and fat-control calls are treated as unsupported.
     */
    private WspSupportFuction mWspSupportFuction;

    /**
     * Copied from the device info; reset() sends its command only when this is true, so it stays
     * false on scales that never report device info.
     */
    private boolean isSupportReset;// 双模秤是否支持复位功能

    /**
     * Set by readyData for a non-visitor user with index -1 and consumed by onReadWspDeviceInfo,
     * which skips totalCustomSet once and then sets it back to false; onDestroy also clears it.
     */
    private boolean noSetCustom; // 注册时不设置客户定制开关

    /**
     * Left null until readyData first computes it, then kept for the life of this instance, so the
     * overwrite scene chosen in visitUser and syncUserInfo reflects the user state at that first
     * call.
     */
    private Boolean isRegister;// 是否要去注册 ，只会赋值一次

    /**
     * Latest value reported by syncUserInfoComplete; it is passed on to the presenter only after a
     * successful visit, from readBodyData, onSwitchHeartRate or onSetBleTransfer.
     */
    private boolean syncUserInfoResult;


    /**
     * Pending eight-electrode resistance overwrite: built by offerOverwriteResistanceData, sent
     * packet by packet through tryOverwriteResistance, and set back to null when a final packet
     * index arrives.
     */
    private OverwriteResistanceData mOverwriteResistanceData;//需要反写的阻抗数据

    /**
     * Registers the command receiver on the local broadcast manager; onDestroy unregisters it, so
     * each instance owns exactly one registration.
     */
    private ScaleWspBleServiceManager(Context context) {
        super(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_send_wsp_cmd");
        LocalBroadcastManager.getInstance(context).registerReceiver(mCmdReceiver, intentFilter);
    }

    /**
     * Returns the same ScaleWspBleManager on every call, creating it only the first time.
     */
    @Override
    protected BleManager initializeManager() {
        if (wspBleManager == null) {
            wspBleManager = new ScaleWspBleManager(mContext);
        }

        return wspBleManager;
    }

    /**
     * A null scale or user cancels instead of connecting: the manager disconnects if it exists, or
     * else the whole service is torn down with onDestroy.
     */
    @Override
    public void startConnect(Context context, BleScale scale, BleUser user) {
        if (user == null || scale == null) {
            if (wspBleManager == null) {
                onDestroy();
            } else {
                wspBleManager.disconnect();
            }
            return;
        }

        this.mUser = user;
        this.mScale = scale;
        // The address must be set before the presenter step below, because a new presenter takes
        // it in its constructor and an existing one is updated with it.
        mDeviceAddress = scale.getMac();
        wspWiFIInfo = scale.getWspWiFIInfo();
        QNLogUtils.logAndWrite(TAG, "wsp连接传入的用户信息：" + mUser.toString());
        QNLogUtils.logAndWrite(TAG, "wsp连接传入的秤端信息：" + mScale.toString());

        if (mPresenter == null) {
            mPresenter = new WspMeasurePresenter(mDeviceAddress, mContext);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }

        // Hands the MAC address to the base class, which performs the actual connection; the
        // connected and ready callbacks below follow from it.
        super.onStart(mDeviceAddress);
    }

    @Override
    public void stopConnect() {
        onDestroy();
    }

    /**
     * Routes each notification by characteristic UUID; null characteristics, empty values and data
     * that arrives before onDeviceConnected has built the decoder are dropped.
     */
    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic, int currentUserIndex) {
        if (characteristic == null) {
            return;
        }
        final byte data[] = characteristic.getValue();
        if (data == null || data.length == 0) {
            return;
        }

        if (wspDoubleDecoder == null) {
            return;
        }
        QNLogUtils.logAndWrite(TAG, "收到秤数据:" + QNLogUtils.byte2hex(data));

        // 解析数据
        UUID characteristicUUID = characteristic.getUuid();
        // Any of the four OTA characteristic UUIDs goes to the OTA decoder with the raw value;
        // every other UUID goes to the WSP decoder together with the current user index.
        if (OTAConst.UUID_OTA_RECV.equals(characteristicUUID)
                || OTAConst.UUID_OTA_PROGRESS.equals(characteristicUUID)
                || OTAConst.UUID_OTA_COMMAND.equals(characteristicUUID)
                || OTAConst.UUID_OTA_CUSTOMER.equals(characteristicUUID)) {
            QNLogUtils.logAndWrite(TAG, "进入ota解析逻辑：" + characteristicUUID.toString());
            mOTADecoder.decode(characteristicUUID, characteristic.getValue());

        } else {
            QNLogUtils.logAndWrite(TAG, "进入wsp解析逻辑");
            wspDoubleDecoder.decode(characteristic, currentUserIndex);
        }
    }


    @Override
    public void onReadyReadWeightAndBodyData() {
        if (mPresenter != null) {
            mPresenter.onReadyReadWeightAndBodyData();
        }
    }

    /**
     * Only stores the flag; it is reported later, once the visit result shows success.
     */
    @Override
    public void syncUserInfoComplete(boolean value) {
        syncUserInfoResult = value;
    }


    /**
     * Maps the configured unit code to the code written to the scale. For example, 8 becomes 3; 16
     * becomes 5 when supportST is true and 2 when it is false; any other value, such as 1, is
     * returned unchanged.
     */
    private int transUnit(int unit, boolean supportST) {
        if (unit == 8) {
            return 3;
        } else if (unit == 16) {
            if (supportST) {
                return 5;
            } else {
                return 2;
            }
        }
        return unit;
    }

    /**
     * Decides the user step after connection. Visitors use the fixed index 170 and key 9999. An
     * unregistered user (index -1) with a key first has pending deletions flushed or else is
     * registered. A registered user with a key has deletions flushed or else is synced or visited.
     * With key -1 only deletions are sent.
     */
    private void readyData() {
        if (mUser == null) {
            QNLogUtils.logAndWrite("wsp传入用户对象为空,不进行用户访问等操作");
            return;
        }
        // Marks a non-visitor registration so that the next onReadWspDeviceInfo skips the total
        // custom-switch setting once.
        if (!mUser.isVisitorMode() && !mUser.isVisitorMode() && mUser.getUserIndex() == -1) {
            noSetCustom = true;
            QNLogUtils.logAndWrite("设置 noSetCustom true");
        }
        // Computed once only; later calls keep the first value even if the user's index changes
        // after registration.
        if (isRegister == null) {
            isRegister = !mUser.isVisitorMode() && mUser.getUserIndex() == -1;
            QNLogUtils.logAndWrite("本次连接isRegister " + isRegister);
        }
        // 是否为访客
        if (mUser.isVisitorMode()) {
            if (mUser.isNeedSyncUserInfo()) {
                // The user object itself is changed to the visitor slot values, so later reads of
                // its index and key see 170 and 9999.
                mUser.setUserIndex(170);
                mUser.setUserKey(9999);
                syncUserInfo(WspUtils.transBleUserToUserInfo(mUser));
            } else {
                visitUser(170, 9999);

            }
        } else {
            // 是否已注册
            if (mUser.getUserIndex() == -1) {
                if (mUser.getUserKey() == -1) {
                    // Pending deletions are copied to a new list and the stored list is emptied
                    // before sending, so each deletion is sent once; the scale's reply arrives in
                    // getUserDefinedDeleteResult.
                    List<VisitUser> deleteUser = WspUserDeleteConfig.getInstance().getDeleteUser();
                    if (deleteUser != null&&!deleteUser.isEmpty()) {
                        ArrayList<VisitUser> temList = new ArrayList<>();
                        temList.addAll(deleteUser);
                        deleteUser.clear();
                        WspUserDeleteConfig.getInstance().setDeleteUser(null);

                        wspSendManager.deleteUserWithDefined(temList);
                    }
                    // With index -1 and key -1 there is nothing to register, so no command beyond
                    // any deletions is sent and the isSupportBow step is skipped.
                    return;
                }

                List<VisitUser> deleteUser = WspUserDeleteConfig.getInstance().getDeleteUser();
                if (deleteUser != null&&!deleteUser.isEmpty()) {
                    ArrayList<VisitUser> temList = new ArrayList<>();
                    temList.addAll(deleteUser);
                    deleteUser.clear();
                    WspUserDeleteConfig.getInstance().setDeleteUser(null);

                    // Registration is not sent here; getUserDefinedDeleteResult sends it once the
                    // deletion reply arrives, because the user's key is not -1.
                    wspSendManager.deleteUserWithDefined(temList);
                } else {

                    wspSendManager.registerUser(mUser.getUserKey());
                }
                // Registration paths return here, so the isSupportBow sync below runs only for
                // visitors and for users that already have an index.
                return;
            } else {
                if (mUser.getUserKey() != -1) {
                    List<VisitUser> deleteUser = WspUserDeleteConfig.getInstance().getDeleteUser();
                    if (deleteUser != null &&!deleteUser.isEmpty()  ) {
                        ArrayList<VisitUser> temList = new ArrayList<>();
                        temList.addAll(deleteUser);
                        deleteUser.clear();
                        WspUserDeleteConfig.getInstance().setDeleteUser(null);
                        wspSendManager.deleteUserWithDefined(temList);
                    } else {

                        if (mUser.isNeedSyncUserInfo()) {
                            syncUserInfo(WspUtils.transBleUserToUserInfo(mUser));
                        } else {
                            visitUser(mUser.getUserIndex(), mUser.getUserKey());
                        }
                    }
                }
            }
        }
        // Reached only for visitors and registered users; isSupportBow scales also get the user
        // name and indicator settings.
        if (!mScale.isSupportBow()) {
            return;
        }
        syncBowInfo();
    }


    /**
     * 用户访问成功后读取人体成分特征值
     */
    private void userInfoComplete() {
        wspSendManager.readBodySupport();
    }


    /**
     * 鲍文定制版设置秤端用户名和指示灯配置
     */
    private void syncBowInfo() {
        // Checks the scale again because syncBowInfo is private but can be reached apart from
        // readyData's own check.
        if (mScale == null || !mScale.isSupportBow()) {
            return;
        }

        // The name is written only for a positive slot index, together with its String length; for
        // example, a user id of "Ann" is sent with length 3.
        if (mUser.getUserIndex() > 0) {
            if (mUser.getUserId() != null) {
                // 设置用户名
                wspSendManager.setScaleUserName(mUser.getUserIndex(), mUser.getUserId().length(), mUser.getUserId());
            }
        }


        IndicateConfig indicateConfig = mUser.getIndicateConfig();
        if (indicateConfig != null) {
            wspSendManager.setScaleControlIndicate(0, indicateConfig);
        }
    }


    /**
     * Sends the visit unless a resistance overwrite has to happen first. When the adjust adapter
     * asks for eight-electrode data, the method returns without visiting, and
     * tryOverwriteResistance sends the visit or sync once the overwrite ends.
     */
    private void visitUser(int index, int key) {
        // 支持反写阻抗的秤需要先判断是否等待反写，其他直接访问用户
        if (mScale.isSupportOverwriteResistance()) {
            ResistanceAdjust adjustAdapter = ResistanceAdjustManager.getInstance().getAdjustAdapter();
            if (adjustAdapter != null) {

                // isRegister is unset until readyData runs; an unset value is treated as not
                // registering.
                String scene = Boolean.TRUE.equals(isRegister) ? "scene_register_scale_user" : "scene_overwrite_when_connect";
                // The scene also becomes the complete key of the overwrite data, which
                // tryOverwriteResistance checks to decide whether to resume the deferred visit.
                boolean shouldStartOffer = adjustAdapter.shouldOfferEightResData(mDeviceAddress, scene, mUser.getUserId(), mScale.getScaleCategory());
                QNLogUtils.logAndWrite("是否需要等待反写阻抗再访问用户或同步用户信息 " + shouldStartOffer);
                if (shouldStartOffer) {

                    return;
                }
            }
        }

        wspSendManager.visitUser(index, key);
    }

    /**
     * Same overwrite gate as visitUser: the sync is either sent now or deferred until
     * tryOverwriteResistance finishes an overwrite for one of the two connection scenes.
     */
    private void syncUserInfo(UserInfo userInfo) {
        if (mScale.isSupportOverwriteResistance()) {
            ResistanceAdjust adjustAdapter = ResistanceAdjustManager.getInstance().getAdjustAdapter();
            if (adjustAdapter != null) {
                String scene = Boolean.TRUE.equals(isRegister) ? "scene_register_scale_user" : "scene_overwrite_when_connect";
                boolean shouldStartOffer = adjustAdapter.shouldOfferEightResData(mDeviceAddress, scene, mUser.getUserId(), mScale.getScaleCategory());
                QNLogUtils.logAndWrite("是否需要等待反写阻抗再访问用户或同步用户信息 " + shouldStartOffer);
                if (shouldStartOffer) {

                    return;
                }
            }

        }

        wspSendManager.syncUserInfo(userInfo);
    }


    /**
     * Next step after unit setup: start a Wi‑Fi scan when the scale asks for one, go straight to
     * readyData when there is no Wi‑Fi info, or else send the Wi‑Fi details after a delay.
     */
    private void startPairWifiOrMeasure() {
        if (mScale.isStartWifiScan()) {
            // 根据秤是否支持日本路由选择配网模式
            int mode = WspSupportFuction.ROUTER_MODE_DEFAULT;
            // Without device info, or when Japan router mode is unsupported, the default mode is
            // kept; otherwise the scale's own flag picks the Japan mode or the China mode.
            if (mWspSupportFuction != null && mWspSupportFuction.isSupportJapanRouter()) {
                if (mScale.isTryJapanRouterMode()) {
                    mode = WspSupportFuction.ROUTER_MODE_JAPAN;
                } else {
                    mode = WspSupportFuction.ROUTER_MODE_CHINA;
                }
            }
            wspSendManager.startWifiScan(mode);
            // Set after the scan command so the delayed Wi‑Fi post holds off; writeWifiScanOver
            // clears it and sends the details itself.
            isWifiScan = true;
            QNLogUtils.logAndWrite(TAG, "wsp秤开启了wifi扫描");
        } else {
            if (wspWiFIInfo == null) {
                // With Wi‑Fi info present, readyData is not called here; setWIFISuccess calls it
                // later, but only for isSupportBow or isQardioScale scales.
                readyData();
            } else {
                // 发送wifi信息
                if (mHandler != null) {
                    // Runs 2000 ms later, so it checks the decoder again in case onDestroy ran in
                    // the meantime. It flushes pending deletions and sends the Wi‑Fi details only
                    // if no scan has started since.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (wspDoubleDecoder != null) {
                                List<VisitUser> deleteUser = WspUserDeleteConfig.getInstance().getDeleteUser();
                                if (deleteUser != null && !deleteUser.isEmpty()) {
                                    ArrayList<VisitUser> temList = new ArrayList<>();
                                    temList.addAll(deleteUser);
                                    deleteUser.clear();
                                    WspUserDeleteConfig.getInstance().setDeleteUser(null);

                                    wspSendManager.deleteUserWithDefined(temList);
                                }
                                if (!isWifiScan) {
                                    wspDoubleDecoder.sendWIFIInfo(wspWiFIInfo);
                                }
                            }
                        }
                    }, 2000);
                }
            }
        }
    }


    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // The decoder and send manager are rebuilt on each connection so they capture the current
        // scale and user; onDestroy unregisters the decoder again.
        wspDoubleDecoder = new WspDoubleDecoderImpl(mScale, mUser, this);
        wspSendManager = new WspSendManager(wspBleManager);
        // Publishes the new decoder in the shared adapter registry; onDestroy sets it back to
        // null.
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(wspDoubleDecoder);
    }

    /**
     * Stored measurements still held by the decoder are passed to the presenter on disconnect and
     * then cleared, so the same records are not reported twice.
     */
    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();

        if (wspDoubleDecoder != null) {
            List<ScaleMeasuredBean> storeList = wspDoubleDecoder.getStoreList();
            if (!storeList.isEmpty()) {
                // 断开时上报缓存的存储数据
                onGetStoreData(storeList);
                wspDoubleDecoder.getStoreList().clear();
            }
        }
    }

    @Override
    public void onSupportBleOTA(boolean support) {
        isSupportBleOTA = support;
    }

    /**
     * An OTA takes priority and returns at once, skipping the rest. Otherwise the order is time
     * sync, serial number, location and then device info; when device info is supported the
     * sequence stops here and continues in onReadWspDeviceInfo, otherwise the unit is written and
     * the Wi‑Fi or measure step follows.
     */
    @Override
    public void onDeviceReady() {
        super.onDeviceReady();

        // 优先OTA，无法OTA再按照秤支持与否操作
        WspOTAInfo otaInfo = mScale.getWspOTAInfo();
        if (otaInfo != null) {
            byte[] data = otaInfo.getOTAData();
            int version = otaInfo.getOTAVer();
            if (isSupportBleOTA && data != null && version > 0) {
                startBleOTA(version, data);
                return;
            }
        }

        // 先同步时间
        wspSendManager.syncTime(new Date());

        // 支持鲍文或支持读取SN的秤 读取SN
        if (mScale.isSupportBow() || mScale.isSupportWSPReadSN()) {
            // The serial number is read only when the scale has isSupportBow or isSupportWSPReadSN
            // and also asks for it through isReadSN.
            if (mScale.isReadSN()) {
                wspSendManager.readSN();
            }
        }

        // 定制鲍文 上传经纬度
        if (mScale != null && mScale.isSupportBow()) {
            String lat = mScale.getLatitude();
            String lon = mScale.getLongitude();
            if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lon)) {
                // Both strings must pass WspUtils.isLatOrLong; the longitude is passed as the
                // first argument and the latitude as the second.
                if (WspUtils.isLatOrLong(lat) && WspUtils.isLatOrLong(lon)) {
                    wspSendManager.setScaleLocationInfo(lon, lat);
                } else {
                    QNLogUtils.logAndWrite(TAG, "wsp秤bow定制版收到的经纬度格式错误，lat=" + lat + ",lon=" + lon);
                }
            }
        }

        if (mScale.isSupportWSPReadDeviceInfo()) {
            // 先读取双模秤支持的功能 ，然后再调整 切换单位 或配网
            QNLogUtils.logAndWrite(TAG, "秤端支持读取设备信息, 准备读取支持的具体信息");
            wspSendManager.readWspDeviceInfo();
            // Returning here leaves the unit write and startPairWifiOrMeasure to
            // onReadWspDeviceInfo, so they run with the reported function set.
            return;
        }

        QNLogUtils.logAndWrite(TAG, "秤端不支持读取设备信息，如果设置了仅显示st单位，默认转lb");
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        if (null != scaleConfig) {
            // Without device info, ST support cannot be known, so the unit is mapped with
            // supportST false.
            writeWeightUnit(transUnit(scaleConfig.getScaleUnit(), false));

        }
        startPairWifiOrMeasure();
    }

    /**
     * Continues to readyData only for isSupportBow or isQardioScale scales that were given Wi‑Fi
     * details; for other scales this callback starts no further step.
     */
    @Override
    public void setWIFISuccess() {
        if (null != wspWiFIInfo) {
            if (mScale.isSupportBow() || mScale.isQardioScale()) {
                readyData();
            }
        }
    }

    /**
     * Second half of the ready sequence: it stores the function set, writes the unit using the
     * reported ST support, reports fat-control and identify-weight support, restores the user's
     * fat switch, applies custom settings unless a registration is pending, then moves on to Wi‑Fi
     * or measuring.
     */
    @Override
    public void onReadWspDeviceInfo(WspSupportFuction function) {
        this.mWspSupportFuction = function;

        isSupportReset = function.isSupportReset();

        // 读取到设备信息之后，根据设备是否支持st 来进行单位的切换
        QNLogUtils.logAndWrite(TAG, "秤端回复支持读取设备信息, 准备改变秤体单位");
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        if (null != scaleConfig) {
            writeWeightUnit(transUnit(scaleConfig.getScaleUnit(), function.isSupportST()));
        }

        // 通知是否支持测脂开关和识别体重
        boolean isSupportFatControl = false;
        if (mWspSupportFuction != null) {
            isSupportFatControl = mWspSupportFuction.isSupportMeasureFatControl();
        }
        mPresenter.getSupportFunction(isSupportFatControl, mScale.isSupportIdentifyWeight());

        // Resends the user's stored fat-measurement choice, which setFatMeasurementSwitch keeps up
        // to date, so it is restored on each connection.
        if (mWspSupportFuction != null && mWspSupportFuction.isSupportMeasureFatControl() && mUser.getWspCustomConfig() != null) {
            wspSendManager.setFatMeasurementSwitch(!mUser.getWspCustomConfig().isCloseMeasureFat(), mUser.getWspCustomConfig().isEffectDurable());
        }

        // 回复完了，开始继续交互流程
        mPresenter.onStartInteracting();

        // 注册时不设置总开关
        if (!noSetCustom) {
            wspSendManager.totalCustomSet(WspUtils.transBleUserToUserInfo(mUser), function);
        } else {
            // The flag is consumed here, so only the first device-info reply after a registration
            // skips totalCustomSet.
            noSetCustom = false;
            QNLogUtils.logAndWrite(TAG, "是注册 不设置开关");
        }
        startPairWifiOrMeasure();
    }

    /**
     * Order matters: the decoder is cleared first so late data is dropped, then the adapter and
     * notifications are released and the link is closed if it is up. The presenter hears the
     * disconnect before it is cleared, and the singleton is cleared last so getInstance starts
     * over.
     */
    @Override
    public void onDestroy() {
        wspDoubleDecoder = null;
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(null);

        wspBleManager.closeAllNotifyOrIndication();
        if (mConnected) {
            wspBleManager.disconnect();
        }

        mConnected = false;

        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(STATE_DISCONNECTED);
        }

        mDeviceAddress = null;
        mPresenter = null;
        noSetCustom = false;
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mCmdReceiver);

        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
        instance = null;
    }

    /**
     * State changes are ignored while not connected, so the presenter does not receive changes
     * once onDestroy has cleared the connected flag.
     */
    @Override
    public void onMeasureStateChange(int newState) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);
        if (!mConnected) {
            return;
        }
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(newState);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double special_weight) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(weight, special_weight, 0);
        }
    }


    @Override
    public void onGetData(ScaleMeasuredBean data) {
    }

    /**
     * When the scale delays screen-off, each data callback resends the delay time before the data
     * reaches the presenter together with the isSupportWSPEight flag.
     */
    @Override
    public void onGetData(ScaleMeasuredBean data, boolean isFinish) {
        if (mPresenter != null) {
            if (mScale!=null&&mScale.isDelayScreenOff()) {
                wspSendManager.notifyScaleDelayDisconnectTime();
            }

            mPresenter.onGetData(data, mScale.isSupportWSPEight(), isFinish);
        }


    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> list) {
        if (mPresenter != null) {
            mPresenter.onGetStoreData(list, mScale.isSupportWSPEight());
        }
    }

    @Override
    public void onGetSupportUnitList(byte[] data) {
    }


    @Override
    public void getUserRegisterResult(UserRegisterResult userRegisterResult) {
        if (mPresenter != null) {
            mPresenter.onGetUserRegisterResult(userRegisterResult);
        }
    }

    @Override
    public void getUserDeleteResult(UserDeleteResult userDeleteResult) {
        if (mPresenter != null) {
            mPresenter.onGetUserDeleteResult(userDeleteResult);
        }
    }


    /**
     * The result is stored only while a presenter exists; a visit result of 1 then triggers
     * reading the body-composition support.
     */
    @Override
    public void getUserVisitResult(UserVisitResult userVisitResult) {
        if (mPresenter != null) {
            this.userVisitResult = userVisitResult;
            mPresenter.onGetUserVisitResult(userVisitResult);
            if (userVisitResult.getVisitResult() == 1) {
                userInfoComplete();
            }
        }
    }

    /**
     * Reports the sync result here only after a successful visit and only when the scale reports
     * no BLE transfer support; scales that do support it report from onSetBleTransfer instead.
     */
    @Override
    public void onSwitchHeartRate() {
        if (mWspSupportFuction != null && userVisitResult != null
                && userVisitResult.getVisitResult() == 1 && !mWspSupportFuction.isSupportBleTransfer()) {

            QNLogUtils.logAndWrite("Qardio秤 在onSwitchHeartRate后同步用户信息");
            mPresenter.syncUserInfoComplete(mUser.getUserId(), mUser.getUserIndex(), syncUserInfoResult);
        }
    }

    @Override
    public void onSetBleTransfer() {
        if (userVisitResult != null && userVisitResult.getVisitResult() == 1) {

            QNLogUtils.logAndWrite("Qardio秤 在onSetBleTransfer后同步用户信息");
            mPresenter.syncUserInfoComplete(mUser.getUserId(), mUser.getUserIndex(), syncUserInfoResult);
        }
    }

    /**
     * The body read is always sent; the sync result is then reported here only for users that need
     * a sync on scales that are not isQardioScale, which report from onSwitchHeartRate or
     * onSetBleTransfer.
     */
    @Override
    public void readBodyData() {
        wspSendManager.readBody();
        if (mUser.isNeedSyncUserInfo() && mPresenter != null) {
            if (mScale.isQardioScale()) {
                return;
            }

            if (userVisitResult != null && userVisitResult.getVisitResult() == 1) {

                mPresenter.syncUserInfoComplete(mUser.getUserId(), mUser.getUserIndex(), syncUserInfoResult);
            }
        }
    }

    @Override
    public void readWeightData() {
        wspSendManager.readWeight();
    }

    @Override
    public void onWriteWIFIData(byte[] data) {
        wspSendManager.sendWIFIData(data);
    }

    /**
     * The decoder asks for the user step through this callback, which runs the full readyData
     * decision again.
     */
    @Override
    public void visitUser() {
        readyData();
    }

    @Override
    public void writeWeightUnit(int scaleUnit) {
        wspSendManager.writeWeightUnit(scaleUnit);
    }

    @Override
    public void getWIFIConnectStatus(boolean isConnect) {
        if (mPresenter != null) {
            mPresenter.onGetWIFIConnectStatus(isConnect);
        }
    }

    /**
     * Continues the flow after a deletion reply. isSupportBow scales stop here, as do
     * isQardioScale scales with Wi‑Fi details, and so do users with key -1. A user with index -1
     * is registered; any other is synced or visited.
     */
    @Override
    public void getUserDefinedDeleteResult(UserDefinedDeleteResult deleteResult) {
        if (mPresenter != null) {
            mPresenter.onGetUserDefinedDeleteResult(deleteResult);
        }
        if(mScale!=null&&!mScale.isSupportBow()){
            if(mScale.isQardioScale()&&wspWiFIInfo!=null){
                return;
            }

            if (mUser.getUserKey() != -1) {
                if (mUser.getUserIndex() != -1) {
                    if (mUser.isNeedSyncUserInfo()) {
                        syncUserInfo(WspUtils.transBleUserToUserInfo(mUser));
                    } else {
                        visitUser(mUser.getUserIndex(), mUser.getUserKey());
                    }
                } else {
                    wspSendManager.registerUser(mUser.getUserKey());
                }
            }
        }

    }

    /**
     * Stable weights are forwarded only in visitor mode; other users get their results through the
     * data callbacks.
     */
    @Override
    public void getStableWeightData(double stableWeight) {
        if (mUser.isVisitorMode() && mPresenter != null) {
            mPresenter.onGetStableWeight(stableWeight);
        }

    }

    @Override
    public void getWifiException(int exceptionCode) {
        CheckException.sendCheckException(mContext, exceptionCode);
    }


    @Override
    public void getScaleLocationResult(boolean result) {
        if (null != mPresenter) {
            mPresenter.getScaleLocationResult(result);
        }
    }

    @Override
    public void getSNString(String sn) {
        if (null != mPresenter) {
            mPresenter.getSNResult(sn);
        }
    }

    @Override
    public void onGetResetResult(boolean result) {
        if (null != mPresenter) {
            mPresenter.getResetResult(result);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, boolean isPregnant, boolean isBabyStatus, int lbPrecision, double weightLeft) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(weight, isPregnant, isBabyStatus, lbPrecision, weightLeft);
        }
    }

    @Override
    public void onFetchWifiInfo(WSPWiFIInfo info) {
        if (mPresenter != null) {
            mPresenter.onFetchWifiInfo(info);
        }
    }

    @Override
    public void writeWifiReply(byte number) {
        wspSendManager.writeWifiReply(number);
    }

    /**
     * Ends the scan state and sends the stored Wi‑Fi details at once, without the 2000 ms delay
     * used in startPairWifiOrMeasure.
     */
    @Override
    public void writeWifiScanOver() {
        wspSendManager.writeWifiScanOver();
        isWifiScan = false;
        if (wspWiFIInfo != null) {
            wspDoubleDecoder.sendWIFIInfo(wspWiFIInfo);
        }
    }


    /**
     * 播放语音广播
     */
    public void playVoiceBroadcast(int voiceType) {

        wspSendManager.playVoiceBroadcast(voiceType);

    }

    /**
     * 设置用户语音广播
     */
    public void setUserVoiceBroadcast(VoiceBroadcastConfig voiceBroadcastConfig) {

        wspSendManager.setUserVoiceBroadcast(voiceBroadcastConfig);
    }


    /**
     * Does nothing until onDeviceConnected has built the send manager; the router mode is chosen
     * by the same rule as in startPairWifiOrMeasure.
     */
    public void searchWifi() {

        QNLogUtils.logAndWrite( "发送扫描wifi命令时秤端的连接状态: " + mConnected);
        if (wspSendManager != null) {
            isWifiScan = true;
            // 根据秤是否支持日本路由选择配网模式
            int mode = WspSupportFuction.ROUTER_MODE_DEFAULT;
            if (mWspSupportFuction != null && mWspSupportFuction.isSupportJapanRouter()) {
                if (mScale.isTryJapanRouterMode()) {
                    mode = WspSupportFuction.ROUTER_MODE_JAPAN;
                } else {
                    mode = WspSupportFuction.ROUTER_MODE_CHINA;
                }
            }
            wspSendManager.startWifiScan(mode);
        }

    }


    /**
     * The adjusted visitor measurement is sent only to scales that report
     * isSupportVisitorResistanceAdjust.
     */
    @Override
    public void sendWspAdjustVisitorData(ScaleMeasuredBean measuredBean) {
        if (mScale.isSupportVisitorResistanceAdjust()) {
            wspSendManager.sendWspAdjustVisitorData(measuredBean);
        }
    }

    /**
     * Starts an overwrite only when connected and supported, with data present and a slot index
     * from 1 to 8; an index of 0, -1 or 9 is ignored. The scene is kept as the data's complete key
     * for tryOverwriteResistance.
     */
    public void offerOverwriteResistanceData(EightResistanceData eightResistanceData, String scene) {
        if (isConnected()
                && mScale.isSupportOverwriteResistance()
                && mUser != null
                && eightResistanceData != null
                && mUser.getUserIndex() > 0 && mUser.getUserIndex() < 9) {//位置信息正确


            mOverwriteResistanceData = new OverwriteResistanceData(mUser.getUserIndex(), scene, eightResistanceData);
            QNLogUtils.logAndWrite("向坑位" + mUser.getUserIndex() + " 反写阻抗信息");
            wspSendManager.offerOverwriteResistanceData(mOverwriteResistanceData);
        }
    }


    @Override
    public void onGetMeasureFatControlResult(boolean isSuccess) {
        if (null != mPresenter) {
            mPresenter.onGetMeasureFatControlResult(isSuccess);
        }
    }

    @Override
    public void onGetIdentifyWeightResult(boolean success) {
        if (null != mPresenter) {
            mPresenter.onGetIdentifyWeightResult(success);
        }
    }

    /**
     * 尝试反写阻抗
     *
     * @param packetIndex 0成功 -1失败， 1-n 下一包
     */
    @Override
    public void tryOverwriteResistance(int packetIndex) {
        // Ignored unless an overwrite is pending on a connected, supporting scale; a final index
        // is handled once, because the pending data is cleared after it.
        if (isConnected()
                && mScale.isSupportOverwriteResistance()
                && mOverwriteResistanceData != null) {
            if (packetIndex == -1 || packetIndex == 0) {

                String completeKey = mOverwriteResistanceData.getCompleteKey();
                // Only the two connection scenes resume the visit or sync that visitUser or
                // syncUserInfo held back; other scenes just report completion.
                if (completeKey.equals("scene_register_scale_user") || completeKey.equals("scene_overwrite_when_connect")) {
                    if (mUser.isNeedSyncUserInfo()) {
                        wspSendManager.syncUserInfo(WspUtils.transBleUserToUserInfo(mUser));
                    } else {
                        wspSendManager.visitUser(mUser.getUserIndex(), mUser.getUserKey());
                    }
                }
                // Success is reported only for packet index 0; for -1 the presenter is told it
                // failed.
                mPresenter.onResOverwriteComplete(mOverwriteResistanceData.getCompleteKey(), packetIndex == 0);
                QNLogUtils.logAndWrite("阻抗反写结束，清除缓存");
                mOverwriteResistanceData = null;
            } else {
                QNLogUtils.logAndWrite("尝试反写第" + packetIndex + "包阻抗");
                // Any index from 1 upward sends that packet; the decoder reports the next index
                // through this same method.
                wspSendManager.overwriteResistance(packetIndex, mOverwriteResistanceData);
            }

        }

    }


    /**
     * Returns false without sending anything when the device info did not report reset support or
     * has not been read yet.
     */
    public boolean reset() {
        if (isSupportReset) {
            wspSendManager.reset();
            return true;
        }
        return false;
    }

    /**
     * Returns whether the deletion was sent; the scale's reply is handled by the decoder.
     */
    public boolean deleteUser(List<Integer> userIndex) {
        if (isConnected()) {
            wspSendManager.deleteUserByIndexes(userIndex);
            return true;
        }
        return false;
    }

    /**
     * Starts the OTA chain: the decoder is created first and the start command carries the data
     * length in bytes. A positive reply requests a larger MTU, the MTU change starts the decoder's
     * command flow, and its writes and write confirmations pass through the methods below.
     */
    public void startBleOTA(int version, byte[] data) {
        mOTADecoder = new OTADecoderImpl(mScale, data, this);
        wspSendManager.startBleOTA(version, data.length);
    }

    /**
     * A failed start is reported to the presenter as an OTA failure, so no MTU request is made.
     */
    @Override
    public void onStartBleOTA(boolean result) {
        if (result) {
            wspBleManager.requestMtu();
        } else {
            onFailOTA();
        }
    }

    /**
     * The decoder is given the negotiated MTU before its start command is posted.
     */
    @Override
    public void onMtuChanged(int mtu) {
        if (mOTADecoder != null) {
            mOTADecoder.onMtuChanged(mtu);

            mOTADecoder.postCommandStart();
        }
    }

    @Override
    public void onStartOTA() {
        if (mPresenter != null) {
            mPresenter.onStartOTA();
        }
    }

    @Override
    public void onProgressOTA(int progress) {
        if (mPresenter != null) {
            mPresenter.onProgressOTA(progress);
        }
    }

    @Override
    public void onUpgradingOTA() {
        if (mPresenter != null) {
            mPresenter.onUpgradingOTA();
        }
    }

    @Override
    public void onFailOTA() {
        if (mPresenter != null) {
            mPresenter.onFailOTA();
        }
    }

    @Override
    public void onEndOTA() {
        if (mPresenter != null) {
            mPresenter.onEndOTA();
        }
    }

    /**
     * OTA writes from the decoder go straight to the BLE manager on the UUID the decoder picks.
     */
    @Override
    public void onWriteOTAData(UUID characteristicUUID, byte[] data) {
        wspBleManager.writeOTAData(characteristicUUID, data);
    }

    /**
     * Write confirmations are passed to the OTA decoder only once one exists.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (mOTADecoder != null) {
            mOTADecoder.onCharacteristicWrite(gatt, characteristic);
        }
    }

    /**
     * True only when connected to a scale that reports isSupportOverwriteResistance.
     */
    protected boolean isResOverwriteScaleConnected() {
        return isConnected() && mScale != null && mScale.isSupportOverwriteResistance();
    }

    /**
     * 识别体重
     */
    public boolean identifyWeight(Double weight) {

        // Like the overwrite, this needs a slot index from 1 to 8; the weight is sent as the
        // latest record for that slot.
        if (isConnected()
                && mScale.isSupportIdentifyWeight()
                && mUser.getUserIndex() > 0 && mUser.getUserIndex() < 9) {//位置信息正确

            wspSendManager.updateScaleMeasureRecord(mUser.getUserIndex(), weight);
            return true;
        }

        return false;
    }


    /**
     * The user's custom config is updated before the command is sent, so a later
     * onReadWspDeviceInfo on a new connection sends the same choice again.
     */
    public boolean setFatMeasurementSwitch(boolean isOpen, boolean effectDurable) {
        if (isConnected() &&
                mWspSupportFuction != null &&
                mWspSupportFuction.isSupportMeasureFatControl()) {
            if (mUser.getWspCustomConfig() != null) {
                mUser.getWspCustomConfig().setCloseMeasureFat(!isOpen);
                mUser.getWspCustomConfig().setEffectDurable(effectDurable);
            }
            wspSendManager.setFatMeasurementSwitch(isOpen, effectDurable);
            return true;
        }

        return false;
    }

    /**
     * Accepts command intents from other components; every command is refused while not connected
     * or before the send manager and decoder exist.
     */
    private BroadcastReceiver mCmdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "action_send_wsp_cmd":
                    // A missing type defaults to 0, which matches no case and is ignored.
                    int cmdType = intent.getIntExtra("extra_wsp_cmd_type", 0);

                    // 用户主动发送指令需要判断是否连接
                    if (!mConnected || wspSendManager == null || wspDoubleDecoder == null) {
                        QNLogUtils.logAndWrite(TAG, "发送双模秤交互命令，但是双模秤未连接");
                        return;
                    }
                    switch (cmdType) {
                        case 800:  //同步时间
                            SyncTime syncTime = intent.getParcelableExtra("extra_type_sync_time");
                            if (syncTime != null) {
                                wspSendManager.syncTime(syncTime.getDate());
                            } else {
                                QNLogUtils.logAndWrite(TAG, "设置时间，但是传递的对象为空");
                            }
                            break;
                        case 801:// 用户注册
                            // -1 marks a missing key; a valid key is also stored on the user so
                            // that later readyData and getUserDefinedDeleteResult steps use it.
                            int keyRegister = intent.getIntExtra("extra_type_user_register", -1);
                            if (-1 != keyRegister) {
                                wspSendManager.registerUser(keyRegister);
                                mUser.setUserKey(keyRegister);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "注册用户，但是传递参数为空");
                            }
                            break;
                        case 802:// 访问用户
                            VisitUser visitUser = intent.getParcelableExtra("extra_type_user_visit");
                            if (visitUser != null) {
                                // Goes through the private visitUser, so the overwrite gate can
                                // defer this visit as well.
                                visitUser(visitUser.getUserIndex(), visitUser.getKey());
                            } else {
                                QNLogUtils.logAndWrite(TAG, "访问用户，但是传递参数为空");
                            }
                            break;
                        case 813://删除多个用户
                            ArrayList userArrayList = intent.getParcelableArrayListExtra("extra_type_user_list_delete");
                            if (!userArrayList.isEmpty()) {
                                QNLogUtils.logAndWrite(TAG, "删除多个用户，userArrayList=" + userArrayList.toString());
                                wspSendManager.deleteUser(userArrayList);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "删除多个用户，但是传递对象为空");
                            }
                            break;
                        case 814: //修改用户信息
                            UserInfo userInfo = intent.getParcelableExtra("extra_type_user_info_modify");
                            if (userInfo != null) {
                                // Also passes through the overwrite gate in syncUserInfo.
                                syncUserInfo(userInfo);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "修改用户信息，但是传递对象为空");
                            }
                            break;
                        case 815://wifi连接状态
                            wspSendManager.queryWifiConnectStatus();
                            break;
                        case 816://自定义删除多个用户
                            ArrayList<VisitUser> deleteUserArrayList = intent.getParcelableArrayListExtra("EXTRA_TYPE_USER_DEFINED_LIST_DELETE");
                            if (!deleteUserArrayList.isEmpty()) {
                                QNLogUtils.logAndWrite(TAG, "自定义删除多个用户，deleteUserArrayList=" + deleteUserArrayList.toString());
                                wspSendManager.deleteUserWithDefined(deleteUserArrayList);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "自定义删除多个用户，但是传递对象为空");
                            }
                            break;
                        case 817:// 发送秤屏幕延迟关闭的时间
                            wspSendManager.notifyScaleDelayDisconnectTime();
                            break;
                        case 818:// 自定义更新用户最新测量记录，为了识别体重
                            double realTimeWeight = intent.getDoubleExtra("EXTRA_TYPE_UPDATE_MEASURE_RECORD", 0d);
                            // A weight of 0, which is also the default when the extra is missing,
                            // is treated as no value.
                            if (0 != realTimeWeight) {
                                wspSendManager.updateScaleMeasureRecord(mUser.getUserIndex(), realTimeWeight);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "自定义更新用户最新测量记录，但是传递体重为0");
                            }
                            break;
                        case 819:// 自定义OTA升级命令
                            int version = intent.getIntExtra("EXTRA_TYPE_START_OTA_VERSION", 0);
                            long other = intent.getLongExtra("EXTRA_TYPE_START_OTA_OTHER", 0);

                            // Both the version and the second value must be non-zero; returning
                            // here has the same effect as breaking.
                            if (version == 0 || 0 == other) {
                                QNLogUtils.logAndWrite(TAG, "自定义OTA升级命令参数错误，version=" + version + ",other=" + other);
                                return;
                            }
                            wspSendManager.startOTA(version, other);
                            break;
                        case 809://读取体重特征值
                            wspSendManager.readWeightSupport();
                            QNLogUtils.logAndWrite(TAG, "读取用户体重特征值");
                            break;
                        case 810:// 读取人体成分特征值
                            wspSendManager.readBodySupport();
                            QNLogUtils.logAndWrite(TAG, "读取人体成分特征值");
                            break;
                    }

                    break;
            }

        }
    };

}
