/*
 * Manages the Bluetooth connection to one dual-mode WSP scale. It sends it commands and passes
 * decoded results to a WspMeasurePresenter. One shared instance, built by getInstance, registers a
 * local broadcast receiver whose integer command type picks which WspSendManager call to make.
 * startConnect stores the scale and user; onDeviceConnected builds the decoder and send manager
 * from them, so startConnect must come first. Once the device is ready it syncs the time, prepares
 * the user (visit, sync info, delete-then-register, or register) and writes the weight unit.
 * onDestroy undoes all of this and clears the shared instance.
 */
package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.decoder.ScaleServiceManagerCallBack;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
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
import com.dravanex.scale.wsp.send.WspSendManager;
import com.dravanex.scale.wsp.uitls.WspUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * @description WSP秤测量服务实例管理，提供WSP秤的连接管理以及数据解析
 */
public class ScaleWspBleServiceManager extends BleProfileServiceManager implements ScaleWspBleManager.ScaleWspBleManagerCallback, WSPDecoderCallBack, ScaleServiceManagerCallBack {

    /**
     * Uses the base class's simple name, so log lines carry BleProfileServiceManager's name rather
     * than this class's.
     */
    private final static String TAG = BleProfileServiceManager.class.getSimpleName();
    private ScaleWspBleManager wspBleManager;
    /**
     * Created in onDeviceConnected; the command receiver refuses to send while this or the decoder
     * is null.
     */
    private WspSendManager wspSendManager;
    /**
     * Set in onDeviceConnected and nulled in onDestroy; onReceiveData drops incoming bytes while
     * it is null.
     */
    private WspDoubleDecoderImpl wspDoubleDecoder;
    /**
     * Created on the first startConnect and reused afterwards with its address updated; every
     * result callback null-checks it because onDestroy clears it.
     */
    private WspMeasurePresenter mPresenter;
    /**
     * Set only by startConnect; readyData, syncUserInfoComplete, getUserDefinedDeleteResult and
     * getStableWeightData dereference it without a null check, so they rely on startConnect having
     * stored a user.
     */
    private BleUser mUser;
    private BleScale mScale;
    /**
     * Cleared in onDestroy, so the next getInstance call builds a fresh object.
     */
    private static ScaleWspBleServiceManager instance;

    private ScaleWspBleServiceManager() {

    }

    /**
     * Once an instance exists it is returned unchanged and the passed Context is ignored; a new
     * one (with a new receiver registration) is made only after onDestroy.
     */
    protected static ScaleWspBleServiceManager getInstance(Context mContext) {
        if (null == instance) {
            instance = new ScaleWspBleServiceManager(mContext);
        }
        return instance;
    }

    /**
     * The receiver registered here stays registered until onDestroy unregisters it.
     */
    private ScaleWspBleServiceManager(Context mContext) {
        super(mContext);

        IntentFilter cmdFilter = new IntentFilter();
        cmdFilter.addAction("action_send_wsp_cmd");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mCmdReceiver, cmdFilter);
    }

    @Override
    protected BleManager initializeManager() {
        // One ScaleWspBleManager is kept per instance, and repeated initialization reuses it.
        if (null == wspBleManager) {
            wspBleManager = new ScaleWspBleManager(mContext);
        }
        return wspBleManager;
    }

    @Override
    public void startConnect(Context context, BleScale bleDevice, BleUser user) {
        // With no user or no scale nothing is stored; an existing manager is disconnected,
        // otherwise the whole instance is torn down through onDestroy.
        if (user == null || bleDevice == null) {
            if (wspBleManager == null) {
                onDestroy();
            } else {
                wspBleManager.disconnect();
            }
            return;
        }
        mUser = user;
        mScale = bleDevice;
        mDeviceAddress = bleDevice.getMac();
        // The presenter is reused across reconnects; only its device address changes.
        if (mPresenter == null) {
            mPresenter = new WspMeasurePresenter(mDeviceAddress, mContext);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }
        // The base class starts the connection for the MAC address stored above.
        super.onStart(mDeviceAddress);
    }

    @Override
    public void stopConnect() {
        // Stopping goes through onDestroy, so it also unregisters the command receiver and drops
        // the shared instance.
        onDestroy();
    }

    // 接收命令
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
                    // 1、获取发送宽体命令的类型
                    int type = intent.getIntExtra("extra_wsp_cmd_type", 0);
                    // 2、发送宽体命令
                    if (mConnected && wspSendManager != null && wspDoubleDecoder != null) {
                        // The type defaults to 0, which matches no case, so an intent without the
                        // extra sends nothing; commands arriving while disconnected are logged and
                        // dropped, not queued.
                        switch (type) {
                            // 同步时间
                            case 800:
                                // Command 800 sends the date carried by the SyncTime object.
                                SyncTime syncTime = intent.getParcelableExtra("extra_type_sync_time");
                                if (null != syncTime) {
                                    wspSendManager.syncTime(syncTime.getDate());
                                } else {
                                    QNLogUtils.logAndWrite(TAG, "设置时间，但是传递的对象为空");
                                }
                                break;
                            // 只传递userKey注册用户
                            case 801:
                                // A value of -1 means the extra was missing; on a send the key is
                                // also stored on mUser, so later registration after a defined
                                // delete uses it.
                                int userKey = intent.getIntExtra("extra_type_user_register", -1);
                                if (userKey != -1) {
                                    wspSendManager.registerUser(userKey);
                                    mUser.setUserKey(userKey);
                                } else {
                                    QNLogUtils.logAndWrite(TAG, "注册用户，但是传递参数为空");
                                }
                                break;

                            // 删除单个用户
                            case 808:
                                VisitUser deleteUser = intent.getParcelableExtra("extra_type_user_delete");
                                if (null != deleteUser) {
                                    // Command 808 deletes one user, identified by index plus key.
                                    wspSendManager.deleteUser(deleteUser.getUserIndex(), deleteUser.getKey());
                                } else {
                                    QNLogUtils.logAndWrite(TAG, "删除用户，但是传递对象为空");
                                }
                                break;
                            // 删除多个用户
                            case 813:
                                ArrayList<VisitUser> userArrayList = intent.getParcelableArrayListExtra("extra_type_user_list_delete");
                                // Command 813 sends the whole list in one call; a null or empty
                                // list is only logged.
                                if (userArrayList != null && !userArrayList.isEmpty()) {
                                    QNLogUtils.logAndWrite(TAG, "删除多个用户，userArrayList=" + userArrayList.toString());
                                    wspSendManager.deleteUser(userArrayList);
                                } else {
                                    QNLogUtils.logAndWrite(TAG, "删除多个用户，但是传递对象为空");
                                }
                                break;

                            // 自定义删除多个用户
                            case 816:
                                // Unlike the other extras, this key is upper case, so senders must
                                // use exactly this string.
                                ArrayList<VisitUser> deleteUserArrayList = intent.getParcelableArrayListExtra("EXTRA_TYPE_USER_DEFINED_LIST_DELETE");
                                if (deleteUserArrayList != null && !deleteUserArrayList.isEmpty()) {
                                    QNLogUtils.logAndWrite(TAG, "自定义删除多个用户，deleteUserArrayList=" + deleteUserArrayList.toString());
                                    wspSendManager.deleteUserWithDefined(deleteUserArrayList);
                                } else {
                                    QNLogUtils.logAndWrite(TAG, "自定义删除多个用户，但是传递对象为空");
                                }
                                break;
                            // 访问用户，传递userIndex和key
                            case 802:
                                VisitUser queryUser = intent.getParcelableExtra("extra_type_user_visit");
                                if (null != queryUser) {
                                    // Command 802 visits the user with the given index and key;
                                    // the reply comes back through getUserVisitResult.
                                    wspSendManager.visitUser(queryUser.getUserIndex(), queryUser.getKey());
                                } else {
                                    QNLogUtils.logAndWrite(TAG, "访问用户，但是传递参数为空");
                                }
                                break;

                            // 读取人体成分特征值
                            case 810:
                                // Commands 810 and 809 need no extra data.
                                wspSendManager.readBodySupport();
                                QNLogUtils.logAndWrite(TAG, "读取人体成分特征值");
                                break;
                            // 读取用户体重特征值
                            case 809:
                                wspSendManager.readWeightSupport();
                                QNLogUtils.logAndWrite(TAG, "读取用户体重特征值");
                                break;
                            // 修改用户信息
                            case 814:
                                UserInfo userInfo = intent.getParcelableExtra("extra_type_user_info_modify");
                                if (null != userInfo) {
                                    // Command 814 pushes the given UserInfo unchanged.
                                    wspSendManager.syncUserInfo(userInfo);
                                } else {
                                    QNLogUtils.logAndWrite(TAG, "修改用户信息，但是传递对象为空");
                                }
                                break;
                            case 815:
                                // Command 815 asks for the Wi-Fi state; the answer arrives through
                                // getWIFIConnectStatus.
                                wspSendManager.queryWifiConnectStatus();
                                break;
                            default:
                                break;
                        }
                    } else {
                        QNLogUtils.logAndWrite(TAG, "发送双模称交互命令，但是双模称未连接");
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 收到测量数据
     *
     * @param characteristic {@link BluetoothGattCharacteristic}
     * @param userIndex      用户index
     */
    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic, int userIndex) {
        // Empty reads, and data arriving before connect or after destroy, are discarded; otherwise
        // the bytes are logged as hex and the decoder reads the characteristic itself.
        if (characteristic == null) return;
        byte[] datas = characteristic.getValue();
        if (datas == null || datas.length == 0) return;
        if (wspDoubleDecoder == null) return;
        QNLogUtils.logAndWrite(TAG, "收到秤数据:" + QNLogUtils.byte2hex(datas));
        wspDoubleDecoder.decode(characteristic, userIndex);
    }

    @Override
    public void onReadyReadWeightAndBodyData() {
        if (null != mPresenter) {
            mPresenter.onReadyReadWeightAndBodyData();
        }
    }

    @Override
    public void syncUserInfoComplete() {
        if (null != mPresenter) {
            // The presenter is told which user id finished syncing.
            mPresenter.syncUserInfoComplete(mUser.getUserId());
        }
    }

    @Override
    public void onDeviceConnected() {
        // The decoder is rebuilt on each connection from the latest mScale and mUser and published
        // through DecoderAdapterManager; onDestroy clears that reference.
        super.onDeviceConnected();
        // 实例化宽体、双模称
        wspDoubleDecoder = new WspDoubleDecoderImpl(mScale, mUser, this);
        wspSendManager = new WspSendManager(wspBleManager);

        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(wspDoubleDecoder);
    }

    @Override
    public void onDeviceDisconnected() {
        // Measurements buffered by the decoder are handed to the presenter once on disconnect and
        // then cleared, so a later disconnect does not report them again.
        super.onDeviceDisconnected();
        if (null != wspDoubleDecoder) {
            List<ScaleMeasuredBean> datas = wspDoubleDecoder.getStoreList();
            if (!datas.isEmpty()) {
                onGetStoreData(datas);
                wspDoubleDecoder.getStoreList().clear();
            }
        }
    }

    @Override
    public void onDeviceReady() {
        // The order is time sync, then user preparation, then the weight unit; all use the send
        // manager created in onDeviceConnected.
        super.onDeviceReady();
        // 1、同步时间
        wspSendManager.syncTime(new Date());

        // 2、准备好数据
        readyData();

        // The unit is written only when a scale config exists, after mapping through transUnit.
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        if (null != bleScaleConfig) {
            writeWeightUnit(transUnit(bleScaleConfig.getScaleUnit()));
        }
    }

    /**
     * 将秤端单位转为固件单位
     *
     * @param unit 秤端单位
     */
    private int transUnit(int unit) {
        // Only scale unit 8 is remapped: 8 is sent as 3, while any other value, for example 1,
        // passes through as 1.
        int retUnit = unit;
        if (unit == 8) {
            // 单位8按固件单位3下发
            retUnit = 3;
        }
        return retUnit;
    }

    /**
     * 准备数据
     */
    private void readyData() {
        // Visitor mode uses a fixed index 0xaa and key 0x270f rather than the user's own values,
        // then reads body support.
        if (mUser.isVisitorMode()) {
            // 1、访客模式，以访客索引和key访问
            wspSendManager.visitUser(0xaa, 0x270f);
            wspSendManager.readBodySupport();
        } else if (mUser.getUserIndex() != -1) {
            // 2、用户已注册，访问用户或同步用户信息
            if (mUser.getUserKey() != -1) {
                // 判断是否需要同步用户信息
                if (mUser.isNeedSyncUserInfo()) {
                    wspSendManager.syncUserInfo(WspUtils.transBleUserToUserInfo(mUser));
                } else {
                    wspSendManager.visitUser(mUser.getUserIndex(), mUser.getUserKey());
                }
            }
            // Body support is read for any registered user, even when the key is -1 and neither a
            // visit nor a sync was sent.
            wspSendManager.readBodySupport();

            // 3、新用户，有待删除用户时先删除，否则直接注册
        } else if (mUser.getUserKey() != -1) {
            // New user with a key: pending deletions from WspUserDeleteConfig go first, and
            // registration waits for getUserDefinedDeleteResult; with neither index nor key
            // nothing is sent.
            List<VisitUser> mDeleteUser = WspUserDeleteConfig.getInstance().getDeleteUser();
            if (null != mDeleteUser && !mDeleteUser.isEmpty()) {
                // The pending entries are copied before the stored list is cleared and reset to
                // null, so they are sent exactly once and the list being sent is not the one
                // emptied.
                ArrayList<VisitUser> deleteUser = new ArrayList<>();
                deleteUser.addAll(mDeleteUser);
                mDeleteUser.clear();
                WspUserDeleteConfig.getInstance().setDeleteUser(null);
                wspSendManager.deleteUserWithDefined(deleteUser);
            } else {
                wspSendManager.registerUser(mUser.getUserKey());
            }

        }
    }

    @Override
    public void onDestroy() {
        // The decoder is dropped first so late data is ignored; disconnect happens only when
        // connected, and the presenter gets state 0 before it is released.
        wspDoubleDecoder = null;
        DecoderAdapterManager.getInstance().setDoubleWspDecoderAdapter(null);
        wspBleManager.closeAllNotifyOrIndication();
        if (mConnected) {
            wspBleManager.disconnect();
        }
        mConnected = false;
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(0);
        }
        mDeviceAddress = null;
        mPresenter = null;
        // Unregistering here pairs with the registration in the constructor; clearing instance
        // lets getInstance register a new receiver next time.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mCmdReceiver);
        instance = null;
        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
    }


    @Override
    public void onMeasureStateChange(int newState) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);
        // Measure states are logged but not forwarded while no device is connected.
        if (!mConnected) return;
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(newState);
        }
    }

    @Override
    public void onGetRealTimeWeight(double allWeight, double leftWeight) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(allWeight, leftWeight);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean bean) {
        if (mPresenter != null) {
            mPresenter.onGetData(bean);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> storeBeanList) {
        if (mPresenter != null) {
            mPresenter.onGetStoreData(storeBeanList);
        }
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

    @Override
    public void getUserVisitResult(UserVisitResult userVisitResult) {
        if (mPresenter != null) {
            mPresenter.onGetUserVisitResult(userVisitResult);
        }
    }

    @Override
    public void readBodyData() {
        // Decoder-requested reads of body and weight data go straight to the send manager.
        wspSendManager.readBody();
    }

    @Override
    public void readWeightData() {
        wspSendManager.readWeight();
    }

    @Override
    public void onWriteWIFIData(byte[] receiveCmd) {
        // Raw Wi-Fi bytes are forwarded unchanged.
        wspSendManager.sendWIFIData(receiveCmd);
    }


    @Override
    public void visitUser() {
        // 准备好数据
        readyData();
    }

    @Override
    public void writeWeightUnit(int weightUnit) {
        // The unit is sent as given; transUnit is applied only on the onDeviceReady path.
        wspSendManager.writeWeightUnit(weightUnit);
    }

    @Override
    public void getWIFIConnectStatus(boolean isConnectNet) {
        if (mPresenter != null) {
            mPresenter.onGetWIFIConnectStatus(isConnectNet);
        }
    }

    // 获取自定义删除用户回应
    @Override
    public void getUserDefinedDeleteResult(UserDefinedDeleteResult userDeleteResult) {
        // After a defined delete, by readyData or command 816, the current user is registered when
        // its key is known, completing readyData's new-user branch.
        if (mPresenter != null) {
            mPresenter.onGetUserDefinedDeleteResult(userDeleteResult);
        }
        // 删除结束后注册用户
        if (mUser.getUserKey() != -1) {
            wspSendManager.registerUser(mUser.getUserKey());
        }

    }

    // 获取稳定体重
    @Override
    public void getStableWeightData(double weight) {
        // 仅访客模式下回调稳定体重
        if (mUser.isVisitorMode()) {
            // Stable weight reaches the presenter only in visitor mode; for other users it is
            // dropped here.
            if (mPresenter != null) {
                mPresenter.onGetStableWeight(weight);
            }
        }
    }
}
