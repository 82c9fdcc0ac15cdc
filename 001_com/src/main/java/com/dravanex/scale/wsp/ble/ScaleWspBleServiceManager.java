/*
 * Runs one Bluetooth session with a scale as a process-wide singleton. startConnect stores the
 * scale and user and starts the link. onDeviceConnected builds the per-connection decoder and
 * command sender. onDeviceReady then runs the opening sequence: OTA, or a Wi-Fi scan, or time
 * sync, serial read and location followed by either user setup or Wi-Fi provisioning. Incoming
 * data is split by UUID between the measurement decoder and the OTA decoder, and their callbacks
 * land back here, mostly to be forwarded to a WspMeasurePresenter. onDestroy tears everything down
 * and clears the singleton, so the next getInstance builds a fresh manager.
 */
package com.dravanex.scale.wsp.ble;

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
import com.dravanex.scale.model.IndicateConfig;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.wsp.decoder.WSPDecoderCallBack;
import com.dravanex.scale.wsp.decoder.WspDoubleDecoderImpl;
import com.dravanex.scale.wsp.decoder.WspMeasurePresenter;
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

public class ScaleWspBleServiceManager extends BleProfileServiceManager
        implements ScaleWspBleManager.ScaleWspBleManagerCallback, WSPDecoderCallBack,
        ScaleServiceManagerCallBack, OTADecoderCallback {
    private static final String TAG = "ScaleWspBleServiceManager";

    /**
     * The shared instance, set by getInstance and cleared as the last step of onDestroy.
     */
    private static ScaleWspBleServiceManager instance;
    /**
     * Stays null until startBleOTA creates one; a new decoder is built for each upgrade run.
     */
    private OTADecoder mOTADecoder;
    /**
     * Set in startConnect; many callbacks below dereference it without a check, so they assume
     * startConnect has already run.
     */
    private BleScale mScale;
    private BleUser mUser;

    /**
     * Built in onDeviceConnected and nulled in onDestroy; onReceiveData and the command receiver
     * drop everything while it is null.
     */
    private WspDoubleDecoderImpl wspDoubleDecoder;
    private ScaleWspBleManager wspBleManager;
    /**
     * Built together with the decoder in onDeviceConnected; every outgoing scale command in this
     * class goes through it.
     */
    private WspSendManager wspSendManager;
    /**
     * Created on the first startConnect and reused with an updated address on later ones;
     * callbacks forward to it only while it is non-null.
     */
    private WspMeasurePresenter mPresenter;

    /**
     * Taken from the scale in startConnect; when non-null, onDeviceReady provisions Wi-Fi first
     * instead of calling readyData directly.
     */
    private WSPWiFIInfo wspWiFIInfo;
    /**
     * Filled from the scale's device-info reply; reset() sends nothing while it is false, which is
     * also the state if that reply never arrives.
     */
    private boolean isSupportReset;
    private boolean isSupportDisSwitch;
    private boolean isSupportBleOTA;
    /* 是否同步完成用户 */
    private boolean syncUserInfoResult;

    private ScaleWspBleServiceManager() {
    }

    /**
     * Creates the singleton lazily; once an instance exists, the context passed on later calls is
     * not used.
     */
    public static ScaleWspBleServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleWspBleServiceManager(context);
        }
        return instance;
    }

    /**
     * super(context) runs first, then the field initializers assign mCmdReceiver, so the receiver
     * is already non-null when registerCmdReceiver uses it.
     */
    private ScaleWspBleServiceManager(Context context) {
        super(context);
        registerCmdReceiver(context);
    }

    private void registerCmdReceiver(Context context) {
        // Registration is with the in-process LocalBroadcastManager, so only local broadcasts
        // reach the receiver; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(context).registerReceiver(mCmdReceiver, initCmdIntentFilter());
    }

    /**
     * Handles broadcasts with action action_send_wsp_cmd: the integer extra extra_wsp_cmd_type
     * picks the scale command, and the matching extra carries its argument. Unknown types and
     * missing arguments are logged or ignored, never queued.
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
                    // Defaults to 0, which matches no case below, so a broadcast without this
                    // extra does nothing.
                    int wspCmdType = intent.getIntExtra("extra_wsp_cmd_type", 0);
                    // Commands are dropped while disconnected or before onDeviceConnected has
                    // built the sender and decoder.
                    if (!mConnected || wspSendManager == null || wspDoubleDecoder == null) {
                        QNLogUtils.logAndWrite(TAG, "发送双模秤交互命令，但是双模秤未连接");
                        return;
                    }
                    switch (wspCmdType) {
                        case 800:
                            SyncTime syncTime = intent.getParcelableExtra("extra_type_sync_time");
                            if (syncTime != null) {
                                wspSendManager.syncTime(syncTime.getDate());
                            } else {
                                QNLogUtils.logAndWrite(TAG, "设置时间，但是传递的对象为空");
                            }
                            break;
                        case 801:
                            // -1 marks a missing extra. The value is sent as the register key and
                            // also stored as the user key, so later readyData and
                            // getUserDefinedDeleteResult calls reuse it.
                            int index = intent.getIntExtra("extra_type_user_register", -1);
                            if (index != -1) {
                                wspSendManager.registerUser(index);
                                mUser.setUserKey(index);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "注册用户，但是传递参数为空");
                            }
                            break;
                        case 802:
                            VisitUser visitUser = intent.getParcelableExtra("extra_type_user_visit");
                            if (visitUser != null) {
                                wspSendManager.visitUser(visitUser.getUserIndex(), visitUser.getKey());
                            } else {
                                QNLogUtils.logAndWrite(TAG, "访问用户，但是传递参数为空");
                            }
                            break;
                        case 813:
                            ArrayList userArrayList = intent.getParcelableArrayListExtra("extra_type_user_list_delete");
                            if (userArrayList != null && !userArrayList.isEmpty()) {
                                QNLogUtils.logAndWrite(TAG, "删除多个用户，userArrayList=" + userArrayList.toString());
                                wspSendManager.deleteUser(userArrayList);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "删除多个用户，但是传递对象为空");
                            }
                            break;
                        case 814:
                            UserInfo userInfo = intent.getParcelableExtra("extra_type_user_info_modify");
                            if (userInfo != null) {
                                wspSendManager.syncUserInfo(userInfo);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "修改用户信息，但是传递对象为空");
                            }
                            break;
                        case 815:
                            wspSendManager.queryWifiConnectStatus();
                            break;
                        case 810:
                            wspSendManager.readBodySupport();
                            QNLogUtils.logAndWrite(TAG, "读取人体成分特征值");
                            break;
                        case 809:
                            wspSendManager.readWeightSupport();
                            QNLogUtils.logAndWrite(TAG, "读取用户体重特征值");
                            break;
                        case 816:
                            ArrayList definedDeleteUsers = intent.getParcelableArrayListExtra("EXTRA_TYPE_USER_DEFINED_LIST_DELETE");
                            if (definedDeleteUsers != null && !definedDeleteUsers.isEmpty()) {
                                QNLogUtils.logAndWrite(TAG, "自定义删除多个用户，deleteUserArrayList="
                                        + definedDeleteUsers.toString());
                                wspSendManager.deleteUserWithDefined(definedDeleteUsers);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "自定义删除多个用户，但是传递对象为空");
                            }
                            break;
                        case 817:
                            wspSendManager.notifyScaleDelayDisconnectTime();
                            break;
                        case 818:
                            // A weight of 0 counts as missing; the record is written for the index
                            // of the user passed to startConnect.
                            double weightKG = intent.getDoubleExtra("EXTRA_TYPE_UPDATE_MEASURE_RECORD", 0);
                            if (0 != weightKG) {
                                wspSendManager.updateScaleMeasureRecord(mUser.getUserIndex(), weightKG);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "自定义更新用户最新测量记录，但是传递体重为0");
                            }
                            break;
                        case 819:
                            // Both extras default to 0, and either one being 0 rejects the
                            // command.
                            int version = intent.getIntExtra("EXTRA_TYPE_START_OTA_VERSION", 0);
                            long other = intent.getLongExtra("EXTRA_TYPE_START_OTA_OTHER", 0);
                            if (version != 0 && 0 != other) {
                                wspSendManager.startOTA(version, other);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "自定义OTA升级命令参数错误，version="
                                        + version + ",other=" + other);
                            }
                            break;
                    }
                    break;
            }
        }
    };

    /* 广播发送过来的命令 */
    private IntentFilter initCmdIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_send_wsp_cmd");
        return intentFilter;
    }

    /**
     * Maps the configured unit code before it is written to the scale. 8 becomes 3. 16 becomes 5
     * when the scale reported unit support and 2 otherwise. Any other code passes through
     * unchanged. Example: unit 16 with isSupportReadWeightSupport false returns 2.
     */
    private int transUnit(int unit, boolean isSupportReadWeightSupport) {

        switch (unit) {
            case 8:
                return 3;
            case 16:
                if (isSupportReadWeightSupport) {
                    return 5;
                }
                return 2;
        }
        return unit;
    }

    /**
     * 准备数据,给秤写入用户访问指令
     */
    private void readyData() {
        // Without a user, nothing is sent, not even the device-info read at the end.
        if (mUser == null) {
            QNLogUtils.logAndWrite("wsp传入用户对象为空,不进行用户访问等操作");
            return;
        }
        if (mUser.isVisitorMode()) {// 访客模式使用固定的用户索引和key
            if (mUser.isNeedSyncUserInfo()) {
                // The fixed slot and key are stored on the user first, so the sync payload built
                // on the next line carries them.
                mUser.setUserIndex(170);
                mUser.setUserKey(9999);
                wspSendManager.syncUserInfo(WspUtils.transBleUserToUserInfo(mUser));
            } else {
                wspSendManager.visitUser(170, 9999);
            }
            // Visitor mode continues to userInfoComplete at once, without waiting for a scale
            // reply.
            userInfoComplete();
        } else {// 非访客模式
            // An index of -1 means the user has no slot on the scale yet; neither branch below
            // calls userInfoComplete.
            if (mUser.getUserIndex() == -1) {
                if (mUser.getUserKey() != -1) {// 如果需要注册用户
                    // Pending deletes are sent before registering; for non-bow scales the
                    // registration is sent later from getUserDefinedDeleteResult, after the scale
                    // answers the delete.
                    List definedDeleteUsers = WspUserDeleteConfig.getInstance().getDeleteUser();
                    if (definedDeleteUsers != null && !definedDeleteUsers.isEmpty()) {
                        ArrayList deleteUserArrayList = new ArrayList<>();
                        // The pending list is copied, then emptied, and the stored config reset to
                        // null, so the same deletes are not sent again by a later readyData.
                        deleteUserArrayList.addAll(definedDeleteUsers);
                        definedDeleteUsers.clear();
                        WspUserDeleteConfig.getInstance().setDeleteUser(null);
                        wspSendManager.deleteUserWithDefined(deleteUserArrayList);
                    } else {
                        wspSendManager.registerUser(mUser.getUserKey());
                    }
                } else {// 没有userIndex，也没有传userKey，需要将wsp需要删除的用户处理掉
                    List deleteUsers = WspUserDeleteConfig.getInstance().getDeleteUser();
                    if (deleteUsers != null && !deleteUsers.isEmpty()) {
                        ArrayList deleteUserList = new ArrayList<>();
                        deleteUserList.addAll(deleteUsers);
                        deleteUsers.clear();
                        WspUserDeleteConfig.getInstance().setDeleteUser(null);
                        wspSendManager.deleteUserWithDefined(deleteUserList);
                    }
                }

            } else {
                // With a slot but no key (-1), nothing is synced or visited, yet userInfoComplete
                // still runs below.
                if (mUser.getUserKey() != -1) {// 已有userKey时同步或访问用户
                    if (mUser.isNeedSyncUserInfo()) {
                        wspSendManager.syncUserInfo(WspUtils.transBleUserToUserInfo(mUser));
                    } else {
                        wspSendManager.visitUser(mUser.getUserIndex(), mUser.getUserKey());
                    }
                }
                userInfoComplete();
            }
        }
        // 读取是否允许读取设备信息
        if (mScale.isSupportWSPReadDeviceInfo()) {
            QNLogUtils.logAndWrite(TAG, "秤端支持读取设备信息, 准备读取支持的具体信息");
            // In this case the unit is written later, from onReadWspDeviceInfo, once the scale
            // answers.
            wspSendManager.readWspDeviceInfo();
        } else {
            QNLogUtils.logAndWrite(TAG, "秤端不支持读取设备信息，如果设置了仅显示st单位，默认转lb");
            BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            if (scaleConfig != null) {
                // 设置st仪表的话，默认转成lb
                writeWeightUnit(transUnit(scaleConfig.getScaleUnit(), false));
            }
        }
    }

    /**
     * Runs after the user is synced or visited: bow-specific data is sent first, then the
     * body-composition support read.
     */
    private void userInfoComplete() {
        // 同步bow定制版的用户信息后读取人体成分特征值
        syncBowInfo();
        wspSendManager.readBodySupport();
    }

    private void syncBowInfo() {
        // Only bow-capable scales get the name and indicator commands.
        if (mScale == null || !mScale.isSupportBow()) {
            return;
        }

        // An index of 0 or below, or a null id, skips the name; otherwise the id's character count
        // is sent along with it.
        if (mUser.getUserIndex() > 0 && mUser.getUserId() != null) {
            wspSendManager.setScaleUserName(mUser.getUserIndex(), mUser.getUserId().length(), mUser.getUserId());
        }

        // 是否需要通知秤端某个用户的指示灯控制指令
        IndicateConfig indicateConfig = mUser.getIndicateConfig();
        if (indicateConfig != null) {
            // 0 is the first argument of every indicator command sent from here.
            wspSendManager.setScaleControlIndicate(0, indicateConfig);
        }
    }

    @Override
    protected BleManager initializeManager() {
        // Built once and reused across connections; onDeviceConnected, onDestroy and the OTA
        // callbacks all use this same instance.
        if (wspBleManager == null) {
            wspBleManager = new ScaleWspBleManager(mContext);
        }
        return wspBleManager;
    }

    @Override
    public void startConnect(Context context, BleScale scale, BleUser user) {
        // A missing scale or user aborts the connect. With no BLE manager yet, onDestroy runs;
        // otherwise only the link is dropped.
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
        final String mac = mScale.getMac();
        // mDeviceAddress is a base-class field; onDestroy resets it to null.
        mDeviceAddress = mac;
        wspWiFIInfo = mScale.getWspWiFIInfo();
        QNLogUtils.logAndWrite(TAG, "wsp连接传入的用户信息：" + user.toString());
        QNLogUtils.logAndWrite(TAG, "wsp连接传入的秤端信息：" + mScale.toString());
        if (mPresenter == null) {
            mPresenter = new WspMeasurePresenter(mac, mContext);
        } else {
            mPresenter.setDeviceAddress(mac);
        }
        // The base class starts the connection, and setup continues in the onDeviceConnected and
        // onDeviceReady callbacks below.
        super.onStart(mac);
    }

    @Override
    public void stopConnect() {
        onDestroy();
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic, int dataType) {
        if (characteristic == null) {
            return;
        }
        // 检查数据
        final byte[] value = characteristic.getValue();
        // Empty or missing payloads are dropped before any logging or decoding.
        if (value == null || value.length == 0)
            return;

        // No decoder means no live connection (before onDeviceConnected or after onDestroy), so
        // the data is discarded.
        if (wspDoubleDecoder == null) {
            return;
        }
        QNLogUtils.logAndWrite(TAG, "收到秤数据:" + QNLogUtils.byte2hex(value));
        final UUID uuid = characteristic.getUuid();
        // Data from any of the four OTA UUIDs goes to the OTA decoder; everything else, including
        // unknown UUIDs, goes to the measurement decoder.
        if (!OTAConst.UUID_OTA_RECV.equals(uuid)
                && !OTAConst.UUID_OTA_PROGRESS.equals(uuid)
                && !OTAConst.UUID_OTA_COMMAND.equals(uuid)
                && !OTAConst.UUID_OTA_CUSTOMER.equals(uuid)) {
            QNLogUtils.logAndWrite(TAG, "进入wsp解析逻辑");
            wspDoubleDecoder.decode(characteristic, dataType);
        } else {
            QNLogUtils.logAndWrite(TAG, "进入ota解析逻辑：" + uuid.toString());
            mOTADecoder.decode(uuid, characteristic.getValue());
        }
    }

    @Override
    public void onReadyReadWeightAndBodyData() {
        if (mPresenter != null) {
            mPresenter.onReadyReadWeightAndBodyData();
        }
    }

    @Override
    public void syncUserInfoComplete(boolean isSuccess) {
        // Held until readBodyData reports it to the presenter.
        this.syncUserInfoResult = isSuccess;
    }

    @Override
    public void onSupportBleOTA(boolean isSupportBleOTA) {
        this.isSupportBleOTA = isSupportBleOTA;
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // A fresh decoder and sender are built for each connection from the scale and user stored
        // by startConnect, so those must be set before the link comes up.
        wspDoubleDecoder = new WspDoubleDecoderImpl(mScale, mUser, this);
        wspSendManager = new WspSendManager(wspBleManager);
        // Published so other components can reach the current decoder; onDestroy clears it.
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(wspDoubleDecoder);
    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        if (wspDoubleDecoder != null) {
            // Measurements the decoder stored during the session are flushed to the presenter on
            // disconnect, and the list is cleared so they are not reported twice.
            List<ScaleMeasuredBean> storeDataList = wspDoubleDecoder.getStoreList();
            if (!storeDataList.isEmpty()) {
                onGetStoreData(storeDataList);
                wspDoubleDecoder.getStoreList().clear();
            }
        }
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
        boolean isBleOTA = false;
        // Setup order matters: an OTA run or a Wi-Fi scan each end setup early, before time sync
        // and user setup.
        WspOTAInfo wspOTAInfo = mScale.getWspOTAInfo();
        if (wspOTAInfo != null) {
            byte[] otaData = wspOTAInfo.getOTAData();
            int otaVer = wspOTAInfo.getOTAVer();
            // OTA starts only with both image data and a positive version; when it does, the rest
            // of this setup is skipped for the connection.
            if (otaData != null && otaVer > 0) {
                isBleOTA = true;
                startBleOTA(otaVer, otaData);
            }
        }
        if (isBleOTA) {
            return;
        }
        if (mScale.isStartWifiScan()) {
            wspSendManager.startWifiScan();
            QNLogUtils.logAndWrite(TAG, "wsp秤开启了wifi扫描");
            return;
        }
        wspSendManager.syncTime(new Date());
        // The SN is read only when the scale supports it (bow, or the WSP SN flag) and the caller
        // asked for it.
        if (mScale.isSupportBow() || mScale.isSupportWSPReadSN()) {
            if (mScale.isReadSN()) {
                wspSendManager.readSN();
            }
        }
        if (mScale != null && mScale.isSupportBow()) {
            String latitude = mScale.getLatitude();
            String longitude = mScale.getLongitude();
            if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                // Both strings must pass WspUtils.isLatOrLong; note that longitude is the first
                // argument to setScaleLocationInfo.
                if (WspUtils.isLatOrLong(latitude) && WspUtils.isLatOrLong(longitude)) {
                    wspSendManager.setScaleLocationInfo(longitude, latitude);
                } else {
                    QNLogUtils.logAndWrite(TAG, "wsp秤bow定制版收到的经纬度格式错误，lat=" + latitude + ",lon=" + longitude);
                }
            }
        }

        if (wspWiFIInfo == null) {
            readyData();
        } else {
            // 准备wifi配网时，需要先删除之前删除用户队列中用户，再进行wifi配网
            if (mHandler != null) {
                // After 2000 ms, pending deletes are flushed and then the Wi-Fi info is sent. The
                // decoder check skips all of this if onDestroy ran in the meantime. With a null
                // mHandler, nothing is provisioned.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (wspDoubleDecoder != null) {
                            List deleteUsers = WspUserDeleteConfig.getInstance().getDeleteUser();
                            if (deleteUsers != null && !deleteUsers.isEmpty()) {
                                ArrayList deleteUserArrayList = new ArrayList<>();
                                deleteUserArrayList.addAll(deleteUsers);
                                deleteUsers.clear();
                                WspUserDeleteConfig.getInstance().setDeleteUser(null);
                                wspSendManager.deleteUserWithDefined(deleteUserArrayList);
                            }
                            wspDoubleDecoder.sendWIFIInfo(wspWiFIInfo);
                        }
                    }
                }, 2000);
            }
        }
    }

    @Override
    public void setWIFISuccess() {
        // For bow scales, the user setup held back during provisioning runs once Wi-Fi is set;
        // other scales do not reach readyData through this path.
        if (wspWiFIInfo != null && mScale.isSupportBow()) {
            readyData();
        }
    }

    @Override
    public void onReadWspDeviceInfo(boolean isSupportUnit, boolean isSupportReset,
                                    boolean isSupportDisSwitch) {
        // Stored for later use: reset() checks isSupportReset before sending.
        this.isSupportReset = isSupportReset;
        this.isSupportDisSwitch = isSupportDisSwitch;
        QNLogUtils.logAndWrite(TAG, "秤端回复支持读取设备信息, 准备改变秤体单位");
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        if (scaleConfig != null) {
            // Unit support now comes from the reply; for example, a configured 16 becomes 5 when
            // isSupportUnit is true.
            writeWeightUnit(transUnit(scaleConfig.getScaleUnit(), isSupportUnit));
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first, so data arriving during teardown is dropped by onReceiveData.
        wspDoubleDecoder = null;
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(null);
        // Notifications are closed before the link is dropped, and disconnect is only requested
        // while connected.
        wspBleManager.closeAllNotifyOrIndication();
        if (mConnected) {
            wspBleManager.disconnect();
        }
        mConnected = false;
        if (mPresenter != null) {
            // State 0 is reported to the presenter before the reference is dropped.
            mPresenter.onMeasureStateChange(0);
        }
        mDeviceAddress = null;
        mPresenter = null;
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mCmdReceiver);
        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
        // Cleared last, so the next getInstance builds a new manager with a newly registered
        // receiver; this object is not meant to be reused afterwards.
        instance = null;
    }

    /******************************接收逻辑处理***********************/
    @Override
    public void onMeasureStateChange(int state) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + state);
        // State changes after disconnect are not forwarded.
        if (!mConnected) {
            return;
        }
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(state);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weightKg, double referenceWeightKg) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(weightKg, referenceWeightKg);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean bean) {
        if (mPresenter != null) {
            // When delayed screen-off is enabled, each live measurement first re-sends the
            // delay-disconnect command, then the result is forwarded.
            if (mScale != null && mScale.isDelayScreenOff()) {
                wspSendManager.notifyScaleDelayDisconnectTime();
            }
            mPresenter.onGetData(bean, mScale.isSupportWSPEight());
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> datas) {
        if (mPresenter != null) {
            mPresenter.onGetStoreData(datas, mScale.isSupportWSPEight());
        }
    }

    @Override
    public void getUserRegisterResult(UserRegisterResult result) {
        if (mPresenter != null) {
            mPresenter.onGetUserRegisterResult(result);
        }
    }

    @Override
    public void getUserDeleteResult(UserDeleteResult result) {
        if (mPresenter != null) {
            mPresenter.onGetUserDeleteResult(result);
        }
    }

    @Override
    public void getUserVisitResult(UserVisitResult result) {
        if (mPresenter != null) {
            mPresenter.onGetUserVisitResult(result);
        }
    }

    @Override
    public void readBodyData() {
        wspSendManager.readBody();
        // Reports the stored sync result, which is false until syncUserInfoComplete has run on
        // this instance.
        if (mUser.isNeedSyncUserInfo() && mPresenter != null) {
            mPresenter.syncUserInfoComplete(mUser.getUserId(), mUser.getUserIndex(), syncUserInfoResult);
        }
    }

    @Override
    public void readWeightData() {
        wspSendManager.readWeight();
    }

    @Override
    public void onWriteWIFIData(byte[] wifiData) {
        wspSendManager.sendWIFIData(wifiData);
    }

    @Override
    public void visitUser() {
        // The decoder asks for user setup through this callback, which reruns the whole of
        // readyData.
        readyData();
    }

    @Override
    public void writeWeightUnit(int unit) {
        wspSendManager.writeWeightUnit(unit);
    }

    @Override
    public void getWIFIConnectStatus(boolean isConnected) {
        if (mPresenter != null) {
            mPresenter.onGetWIFIConnectStatus(isConnected);
        }
    }

    @Override
    public void getUserDefinedDeleteResult(UserDefinedDeleteResult result) {
        if (mPresenter != null) {
            mPresenter.onGetUserDefinedDeleteResult(result);
        }
        // Completes the delete-then-register sequence for non-bow scales whose user has a key; it
        // also follows deletes sent by command 816 or during Wi-Fi provisioning.
        if (mScale != null && !mScale.isSupportBow() && mUser.getUserKey() != -1) {
            wspSendManager.registerUser(mUser.getUserKey());
        }
    }

    @Override
    public void getStableWeightData(double weightKg) {
        // Stable weights reach the presenter only in visitor mode.
        if (mUser.isVisitorMode() && mPresenter != null) {
            mPresenter.onGetStableWeight(weightKg);
        }
    }

    @Override
    public void getWifiException(int code) {
        // Wi-Fi error codes are sent through CheckException, not the presenter.
        CheckException.sendCheckException(mContext, code);
    }

    @Override
    public void getScaleLocationResult(boolean isSuccess) {
        if (mPresenter != null) {
            mPresenter.getScaleLocationResult(isSuccess);
        }
    }

    @Override
    public void getSNString(String snString) {
        if (mPresenter != null) {
            mPresenter.getSNResult(snString);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weightKg, boolean isStabilized, double referenceWeightKg) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(weightKg, isStabilized, referenceWeightKg);
        }
    }

    @Override
    public void onFetchWifiInfo(WSPWiFIInfo wifiInfo) {
        if (mPresenter != null) {
            mPresenter.onFetchWifiInfo(wifiInfo);
        }
    }

    /**************************发送指令*************************/
    @Override
    public void writeWifiReply(byte result) {
        wspSendManager.writeWifiReply(result);
    }

    @Override
    public void writeWifiScanOver() {
        wspSendManager.writeWifiScanOver();
    }

    public void playVoiceBroadcast(int index) {
        // Like the other senders below, this has no null check, so it is only usable after
        // onDeviceConnected.
        wspSendManager.playVoiceBroadcast(index);
    }

    public void setUserVoiceBroadcast(VoiceBroadcastConfig config) {
        wspSendManager.setUserVoiceBroadcast(config);
    }

    public void searchWifi() {
        QNLogUtils.logAndWrite("发送扫描wifi命令时秤端的连接状态: " + mConnected);
        if (wspSendManager != null) {
            wspSendManager.startWifiScan();
        }
    }

    public void reset() {
        // Ignored unless the device-info reply reported reset support.
        if (isSupportReset) {
            wspSendManager.reset();
        }
    }

    /**
     * Starts the OTA flow: a new decoder is built with the image, and the scale is told the image
     * length. onDeviceReady passes the OTA version as customerId. The scale's reply leads to
     * onStartBleOTA, then onMtuChanged.
     */
    public void startBleOTA(int customerId, byte[] data) {
        mOTADecoder = new OTADecoderImpl(mScale, data, this);
        wspSendManager.startBleOTA(customerId, data.length);
    }

    @Override
    public void onStartBleOTA(boolean isSendMTU) {
        // The transfer does not start here; it waits for the MTU callback.
        wspBleManager.requestMtu();
    }

    @Override
    public void onMtuChanged(int mtu) {
        // The decoder receives the new MTU before the start command is posted; MTU changes outside
        // an OTA run are ignored.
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
    public void onEndOTA() {
        if (mPresenter != null) {
            mPresenter.onEndOTA();
        }
    }

    @Override
    public void onWriteOTAData(UUID uuid, byte[] data) {
        // OTA packets are written directly through the BLE manager, not through wspSendManager.
        wspBleManager.writeOTAData(uuid, data);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Write completions go only to the OTA decoder and are dropped while no OTA run has
        // started.
        if (mOTADecoder != null) {
            mOTADecoder.onCharacteristicWrite(gatt, characteristic);
        }
    }
}
