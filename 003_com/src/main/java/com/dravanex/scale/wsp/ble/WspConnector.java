/*
 * Connects the app to one scale over Bluetooth, turns numbered command requests from the local
 * broadcast bus into scale commands, and sends decoded scale events back out through a broadcast
 * presenter. A single shared instance is built by getInstance and cleared again in onDestroy.
 * connect stores the user and scale and starts the profile service with the scale's MAC address.
 * onDeviceConnected creates the decoder and command builder, and onDeviceReady then syncs the
 * clock, the user slot and the weight unit, in that order. Commands and incoming data are ignored
 * until that decoder and builder exist. On disconnect, buffered measurements are flushed, and
 * onDestroy tears the whole chain down.
 */
package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.command.WspCommandBuilder;
import com.dravanex.scale.wsp.calc.BodyScaleUtils;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.model.send.SyncTime;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.scale.wsp.wifi.WifiCallback;
import com.dravanex.scale.wsp.wifi.WifiDecoder;
import com.dravanex.scale.wsp.wifi.WspBroadcastPresenter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * WSP插件类
 */
public class WspConnector extends BleProfileServiceManager implements WifiCallback, WspBleManager.WspBleCallbacks {
    private static final String TAG = BleProfileServiceManager.class.getSimpleName();
    /**
     * Set by connect; syncUserData, the decoder and several callbacks read it without null checks,
     * so they assume connect ran with a non-null user.
     */
    private BleUser user;
    private BleScale scale;
    /**
     * Created once by initializeManager and handed to every new command builder, so all commands
     * go through the same Bluetooth manager.
     */
    private WspBleManager    manager;//蓝牙控制类
    private WspBroadcastPresenter dataListener;//数据回调代理
    /**
     * Null until onDeviceConnected and again after onDestroy; onDataReceived and the command
     * receiver use that null state to ignore traffic.
     */
    private WifiDecoder     decoder;
    private WspCommandBuilder commandSender;//发送数据实体
    /**
     * The shared instance; onDestroy sets it back to null so the next getInstance builds a fresh
     * connector that registers its receiver again.
     */
    private static WspConnector instance;

    /**
     * 接收发送双模称命令的广播
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver(){

        // Reads an int command code from the intent; the default of 0 matches no case, so an
        // intent without a code does nothing.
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
                    /**
                     * 此广播接收到的是发送双模称命令
                     */
                    int cmd = intent.getIntExtra("extra_wsp_cmd_type", 0);
                    // Commands are only logged and dropped while disconnected or before
                    // onDeviceConnected has built the decoder and builder.
                    if (!mConnected || commandSender == null || decoder == null) {
                        QNLogUtils.logAndWrite(TAG, "发送双模称交互命令，但是双模称未连接");
                        break;
                    }
                    switch (cmd) {
                        /**
                         * 同步时间
                         */
                        case 800:
                            SyncTime syncTime = intent.getParcelableExtra("extra_type_sync_time");
                            if (null != syncTime) {
                                commandSender.sendSyncTimeCommand(syncTime.getDate());
                            } else {
                                QNLogUtils.logAndWrite(TAG, "设置时间，但是传递的对象为空");
                            }
                            break;
                        /**
                         * 注册用户
                         */
                        case 801:
                            // -1 marks a missing key; a valid key is also stored on the current
                            // user so later registration in onUserDefinedDelete and syncUserData
                            // reuses it.
                            int userKey = intent.getIntExtra("extra_type_user_register", -1);
                            if (userKey != -1) {
                                commandSender.registerUserCommand(userKey);
                                user.setUserKey(userKey);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "注册用户，但是传递参数为空");
                            }
                            break;
                        /**
                         * 访问用户
                         */
                        case 802:
                            VisitUser visitUser = intent.getParcelableExtra("extra_type_user_visit");
                            if (null != visitUser) {
                                commandSender.visitUserCommand(visitUser.getUserIndex(), visitUser.getKey());
                            } else {
                                QNLogUtils.logAndWrite(TAG, "访问用户，但是传递参数为空");
                            }
                            break;
                        /**
                         * 删除指定用户
                         */
                        case 808:
                            // Uses the same VisitUser type as case 802 but reads it from a
                            // different extra key.
                            VisitUser visitUser2 = intent.getParcelableExtra("extra_type_user_delete");
                            if (null != visitUser2) {
                                commandSender.deleteUserCommand(visitUser2.getUserIndex(), visitUser2.getKey());
                            } else {
                                QNLogUtils.logAndWrite(TAG, "删除用户，但是传递对象为空");
                            }
                            break;
                        // Codes 809, 810 and 815 need no payload and are sent as soon as the
                        // connection check passes.
                        case 809:
                            commandSender.readWeightSupportCommand();
                            QNLogUtils.logAndWrite(TAG, "读取用户体重特征值");
                            break;
                        case 810:
                            commandSender.readBodyCompositionSupportCommand();
                            QNLogUtils.logAndWrite(TAG, "读取人体成分特征值");
                            break;
                        /**
                         * 删除多个用户
                         */
                        case 813:
                            // A null or empty list is only logged, so no delete command is sent
                            // for it.
                            ArrayList<VisitUser> userArrayList = intent.getParcelableArrayListExtra("extra_type_user_list_delete");
                            if (userArrayList != null && !userArrayList.isEmpty()) {
                                QNLogUtils.logAndWrite(TAG, "删除多个用户，userArrayList=" + userArrayList.toString());
                                commandSender.deleteUsersCommand(userArrayList);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "删除多个用户，但是传递对象为空");
                            }
                            break;
                        case 814:
                            UserInfo userInfo = intent.getParcelableExtra("extra_type_user_info_modify");
                            if (null != userInfo) {
                                commandSender.sendUserInfoCommands(userInfo);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "修改用户信息，但是传递对象为空");
                            }
                            break;
                        case 815:
                            commandSender.queryWifiConnectStatusCommand();
                            break;
                        /**
                         * 删除多个自定义用户
                         */
                        case 816:
                            // This extra key is upper case, unlike the other keys in this
                            // receiver, and senders must match it exactly.
                            ArrayList<VisitUser> deleteUserArrayList = intent.getParcelableArrayListExtra("EXTRA_TYPE_USER_DEFINED_LIST_DELETE");
                            if (deleteUserArrayList != null && !deleteUserArrayList.isEmpty()) {
                                QNLogUtils.logAndWrite(TAG, "自定义删除多个用户，deleteUserArrayList=" + deleteUserArrayList.toString());
                                commandSender.deleteUserDefinedCommand(deleteUserArrayList);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "自定义删除多个用户，但是传递对象为空");
                            }
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Builds an instance with no context and without registering the command receiver.
     */
    private WspConnector() {}

    /**
     * The context is only used the first time; later calls return the existing instance until
     * onDestroy clears it.
     */
    protected static WspConnector getInstance(Context context){
        if (null == instance) {
            instance = new WspConnector(context);
        }

        return instance;
    }

    /**
     * Registers the command receiver on the local broadcast manager; onDestroy unregisters it
     * through the same context.
     */
    private WspConnector(Context context) {
        super(context);
        IntentFilter filter = new IntentFilter();
        /**
         * 注册发送双模称命令广播
         */
        filter.addAction("action_send_wsp_cmd");
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.registerReceiver(commandReceiver, filter);
    }

    /**
     * Reuses the existing manager, so repeated calls return the same object that the command
     * builders use.
     */
    @Override
    protected BleManager initializeManager() {
        if (null == manager) {
            manager = new WspBleManager(mContext);
        }
        return manager;
    }

    /**
     * A null user or scale means disconnect: with no manager yet the whole connector is destroyed,
     * otherwise only the link is dropped and the instance stays alive.
     */
    public void connect(Context context, BleScale scale, BleUser user) {
        if (user == null || scale == null) {
            if (manager == null) {
                onDestroy();
            } else {
                manager.disconnect();
            }

            return;
        }

        this.user = user;
        this.scale = scale;
        mDeviceAddress = scale.getMac();
        // The presenter is kept across connects, and only its target address is updated, so
        // listeners keep getting events for the new scale.
        if (dataListener == null) {
            dataListener = new WspBroadcastPresenter(this.mDeviceAddress, mContext);
        } else {
            /**
             * 这里设置连接的蓝牙设备地址
             */
            dataListener.setDeviceAddress(mDeviceAddress);
        }
        // Starts the profile service for the stored MAC; the connected and ready callbacks follow
        // from there.
        super.onStart(this.mDeviceAddress);
    }

    public void stop() {
        onDestroy();
    }

    /**
     * Raw bytes are logged as hex and then handed to the decoder together with the measurement
     * type; empty packets, or packets that arrive before a decoder exists, are dropped.
     */
    @Override
    public void onDataReceived(BluetoothGattCharacteristic characteristic, int measurementType) {
        if (characteristic == null) {
            return;
        }

        byte[] bytes = characteristic.getValue();
        if (bytes == null || bytes.length == 0)
            return;

        if (decoder == null)
            return;

        QNLogUtils.logAndWrite(TAG, "收到秤数据:" + QNLogUtils.byte2hex(bytes));
        decoder.handleCharacteristic(characteristic, measurementType);
    }

    @Override
    public void onWeightReady() {
        if (null != dataListener) {
            dataListener.broadcastReadyReadWeightBody();
        }
    }

    /**
     * 设置参数完成
     */
    @Override
    public void onVendorCommandSent() {
        // Reports completion for the current user's id, so the user must be set by this point.
        if (null != dataListener) {
            dataListener.broadcastSyncUserInfoComplete(user.getUserId());
        }
    }

    /**
     * Builds a new decoder and command builder on each connection from the current scale and user,
     * and publishes the decoder to the global adapter manager.
     */
    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        decoder = new WifiDecoder(scale, user, this);
        commandSender = new WspCommandBuilder(manager);
        //decoder传递给DecoderAdapterManager内部持有
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(decoder);
    }

    /**
     * 设备断开(外部蓝牙秤，会把存储的人员的测量数据断开时保存的，进行返回)
     */
    @Override
    public void onDeviceDisconnected() {
        // Reports the measurements the decoder buffered, then clears that list so the same records
        // are not sent again on the next disconnect.
        super.onDeviceDisconnected();
        if (null != decoder) {
            List<ScaleMeasuredBean> storeList = decoder.getMeasuredList();
            if (!storeList.isEmpty()) {
                onGetStoreData(storeList);
                decoder.getMeasuredList().clear();
            }
        }
    }
    /**
     * 设备准备好
     */
    @Override
    public void onDeviceReady() {
        // The order is clock sync, then user sync, then unit; all three use commandSender, which
        // onDeviceConnected created.
        super.onDeviceReady();

        commandSender.sendSyncTimeCommand(new Date());

        syncUserData();

        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();

        // With no stored scale config the unit command is skipped and the scale keeps its own
        // unit.
        if (null != bleScaleConfig) {
            /**
             * 单位值8转换为3后设置，其余单位保持不变
             */
            sendCommand(convertScaleUnit(bleScaleConfig.getScaleUnit()));
        }
    }

    /**
     * Maps unit code 8 to 3 and passes every other code through unchanged: 8 gives 3, while 1
     * stays 1.
     */
    private int convertScaleUnit(int scaleUnit){
        if (scaleUnit == 8) {
            return 3;
        }

        return scaleUnit;
    }

    /**
     * Picks the user command for this session: visitors use fixed slot 170 with key 9999; an
     * unregistered user (index -1) with a known key is either registered or first has queued users
     * deleted; a registered user is visited or has its info rewritten.
     */
    private void syncUserData(){
        if ( user.isVisitorMode() ) {
            if (user.isNeedSyncUserInfo()) {
                // Writes the visitor slot and key onto the user before converting it, so the sent
                // user info carries 170 and 9999.
                user.setUserIndex(170);
                user.setUserKey(9999);
                commandSender.sendUserInfoCommands(BodyScaleUtils.toUserInfo(user));
            } else {
                commandSender.visitUserCommand(170, 9999);
            }
            commandSender.readBodyCompositionSupportCommand();

        } else {
            // With both index and key at -1 no user command is sent at all, and body composition
            // is not read in this branch.
            if (user.getUserIndex() == -1) {
                if (user.getUserKey() != -1) {
                    // Users queued for deletion take priority: registration is then deferred to
                    // onUserDefinedDelete, which runs after the scale answers the delete.
                    List<VisitUser> deleteUserList = WspUserDeleteConfig.getInstance().getDeleteUser();
                    if (null == deleteUserList || deleteUserList.isEmpty()) {
                        commandSender.registerUserCommand(user.getUserKey());
                    } else {
                        // The entries are copied before the stored list is cleared and the config
                        // reset to null, so the delete command still gets them and they are not
                        // sent again on the next connect.
                        ArrayList<VisitUser> needDeleteUserList = new ArrayList<>();
                        needDeleteUserList.addAll(deleteUserList);
                        deleteUserList.clear();
                        WspUserDeleteConfig.getInstance().setDeleteUser(null);
                        commandSender.deleteUserDefinedCommand(needDeleteUserList);
                    }
                }
            } else {
                /**
                 * 如果userKey == -1 不会执行访问用户或者修改用户信息操作
                 */
                if (user.getUserKey() != -1) {
                    if (user.isNeedSyncUserInfo()) {
                        commandSender.sendUserInfoCommands(BodyScaleUtils.toUserInfo(user));
                    } else {
                        commandSender.visitUserCommand(user.getUserIndex(), user.getUserKey());
                    }
                }
                // Runs whether or not a key is known, so body composition support is read for
                // every registered user.
                commandSender.readBodyCompositionSupportCommand();
            }
        }
    }

    /**
     * Teardown order: the decoder is dropped first so late packets are ignored, then the link is
     * stopped, a stop state is sent to listeners while the presenter still exists, and the
     * receiver is unregistered before the singleton is cleared.
     */
    @Override
    public void onDestroy() {
        decoder = null;
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(null);
        manager.stopIndications();
        if (mConnected) {
            manager.disconnect();
        }
        mConnected = false;
        if (dataListener != null) {
            // State 0 is sent before dataListener is nulled, so listeners learn that measuring has
            // stopped.
            dataListener.onMeasureStateChange(0);//停止测量
        }
        mDeviceAddress = null;
        dataListener = null;
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
        broadcastManager.unregisterReceiver(commandReceiver);
        QNLogUtils.logAndWrite("秤连接服务onDestroy");

        super.onDestroy();

        instance = null;
    }

    @Override
    public void onMeasureStateChange(int newState) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);

        // State changes are not forwarded while the connection flag is false, such as during or
        // after teardown.
        if (!mConnected) {
            return;
        }

        if (dataListener != null) {
            dataListener.onMeasureStateChange(newState);
        }
    }

    /**
     * These event callbacks are forwarded to the presenter when one exists and are silently
     * dropped otherwise.
     */
    @Override
    public void onGetRealTimeWeight(double weightValue, double duration) {
        if (dataListener != null) {
            dataListener.onGetRealTimeWeight(weightValue, duration);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean scaleMeasuredBean) {
        if (dataListener != null) {
            dataListener.onGetData(scaleMeasuredBean);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> scaleMeasuredBeen) {
        if (dataListener != null) {
            dataListener.onGetStoreData(scaleMeasuredBeen);
        }
    }

    @Override
    public void onUserRegister(UserRegisterResult userVisitResult) {
        if (dataListener != null) {
            dataListener.broadcastUserRegister(userVisitResult);
        }
    }

    @Override
    public void onUserDelete(UserDeleteResult userDeleteResult) {
        if (dataListener != null) {
            dataListener.broadcastUserDelete(userDeleteResult);
        }
    }

    @Override
    public void onUserVisit(UserVisitResult userVisitResult) {
        if (dataListener != null) {
            dataListener.broadcastUserVisit(userVisitResult);
        }
    }

    /**
     * These callbacks send the matching enable or Wi-Fi config command through commandSender, so
     * they require an active connection.
     */
    @Override
    public void onBodyCompositionEnabled() {
        commandSender.enableBodyCompositionDataCommand();
    }

    @Override
    public void onWeightDataEnabled() {
        commandSender.enableWeightDataCommand();
    }

    /**
     * 回复发送Wifi配置
     */
    @Override
    public void onWifiConfigSent(byte[] configBuff) {
        commandSender.sendWifiConfigCommand(configBuff);
    }

    /**
     * A reply to the Wi-Fi status query runs the same user sync as onDeviceReady again.
     */
    @Override
    public void onWifiQueryReply() {
        syncUserData();
    }

    /**
     * 设置秤的重量单位
     */
    public void sendCommand(int scaleUnit) {
        commandSender.setWeightUnitCommand(scaleUnit);
    }

    @Override
    public void onWifiConnectStatus(boolean connected) {
        if (dataListener != null) {
            dataListener.broadcastWifiConnectStatus(connected);
        }
    }

    /**
     * Completes the deferred path from syncUserData: after the custom delete result is broadcast,
     * the pending user is registered, unless its key is -1.
     */
    @Override
    public void onUserDefinedDelete(UserDefinedDeleteResult userDefinedDeleteResult) {
        if (dataListener != null) {
            dataListener.broadcastUserDefinedDelete(userDefinedDeleteResult);
        }

        if (user.getUserKey() == -1) {
            return;
        }

        commandSender.registerUserCommand(user.getUserKey());
    }

    /**
     * Stable weight is broadcast only in visitor mode.
     */
    @Override
    public void onStableWeight(double weightKg) {
        //只广播游客的稳定体重值
        if ( !user.isVisitorMode() || dataListener == null ) {
            return;
        }

        dataListener.broadcastStableWeight(weightKg);
    }

    /**
     * Passes the unit the scale reports to CheckException along with the context.
     */
    @Override
    public void onWeightUnitSet(int unit) {
        CheckException.sendCheckException(mContext, unit);
    }
}
