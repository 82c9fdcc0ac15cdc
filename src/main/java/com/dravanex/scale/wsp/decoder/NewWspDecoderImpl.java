/*
 * Decodes notification packets from a Bluetooth scale and drives a step-by-step Wi-Fi and server
 * provisioning handshake with it. decodeData switches on the first byte of each packet. Weight
 * frames (0xA4) fill in the measure or store record and user, and two body-composition packets
 * (0xA5) are joined and passed to decodeMeasureData, which completes that record and hands it to
 * the callback. sendWIFIInfo checks the settings and splits them into packet lists. Each
 * acknowledgement from the scale then sends the next packet. The packet counters mNum and
 * serverNum and the retry counter intervalNum are shared by the reply cases and the start
 * runnable.
 */
package com.dravanex.scale.wsp.decoder;

import static com.dravanex.scale.constant.DecoderConst.STATE_BODYFAT;
import static com.dravanex.scale.constant.DecoderConst.STATE_HEART_RATE;
import static com.dravanex.scale.constant.DecoderConst.STATE_MEASURE_COMPLETED;
import static com.dravanex.scale.constant.DecoderConst.STATE_REAL_TIME;
import static com.dravanex.scale.constant.DecoderConst.STATE_START_MEASURE;
import static com.dravanex.scale.constant.DoubleConst.STATE_ENCRYPTION_KEY_ERROR;
import static com.dravanex.scale.constant.DoubleConst.STATE_FOTA_URL_ERROR;
import static com.dravanex.scale.constant.DoubleConst.STATE_SERVER_START;
import static com.dravanex.scale.constant.DoubleConst.STATE_SERVER_URL_ERROR;
import static com.dravanex.scale.constant.DoubleConst.STATE_SET_ENCRYPTION_KEY_SUCCESS;
import static com.dravanex.scale.constant.DoubleConst.STATE_SET_SERVER_FAIL;
import static com.dravanex.scale.constant.DoubleConst.STATE_SET_WIFI_FAIL;
import static com.dravanex.scale.constant.DoubleConst.STATE_SET_WIFI_SUC;
import static com.dravanex.scale.constant.DoubleConst.STATE_WIFI_NAME_ERROR;
import static com.dravanex.scale.constant.DoubleConst.STATE_WIFI_SECRET_ERROR;
import static com.dravanex.scale.constant.DoubleConst.STATE_WIFI_START;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.util.Base64;

import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DoubleWspDecoderAdapter;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.model.fuction.NewWspSupportFunction;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.utils.WspUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NewWspDecoderImpl extends MeasureDecoder implements WspDecoder, DoubleWspDecoderAdapter {

    private static final String TAG = "NewWspDecoderImpl";
    /**
     * Delay in milliseconds between repeated sends of the provisioning start command in
     * startWifiRunnable.
     */
    private static final long INTERVAL_MILLS = 2000;

    /* 存储数据的list */
    private List<ScaleMeasuredBean> storeList = new ArrayList<>();
    /* 存储的数据 */
    private BleScaleData storeScaleData;
    /* 存储的用户数据 */
    private BleUser storeUser;
    /* 是否是储存数据 */
    private boolean isStoreData;
    /* 测量数据 */
    private BleScaleData measureScaleData;
    /* 测量的用户数据 */
    private BleUser measureUser;
    /* 是否为测量过程中最终返回的数据 */
    private boolean isFinalData;
    /* 是否为孕妇模式数据 */
    private boolean isPregnant;
    /* 是否是抱婴模式 */
    private boolean isHoldBaby;
    /* lb精度标志 */
    private int lbPrecision;
    /* 左重量 */
    private double leftWeight = 0.0;
    /* 体重的kg分辨率 */
    private int weightRatio = 4;
    /* 是否设置了单位 */
    private boolean isSetUnit;
    /* 拼接的wifi name数据 */
    private ConcurrentLinkedQueue<byte[]> ssidList = new ConcurrentLinkedQueue<>();
    /* 计数 */
    private int mNum;
    /* 设置的wifi名称 */
    private ArrayList<byte[]> mWIFINameList;
    /* 设置的wifi密码 */
    private ArrayList<byte[]> mWIFISecretList;
    /* 设置的服务器地址 */
    private ArrayList<byte[]> serverUrlList;
    /* 设置的fotaUrl地址 */
    private ArrayList<byte[]> fotalUrlList;
    /* 设置的加密密钥 */
    private String encryptionKey;
    /* 服务器计数 */
    private int serverNum = 0;
    /**
     * Number of start-command sends left before startWifiRunnable reports failure. It is reset to
     * 3 when the scale answers (0x61) or when the retries run out.
     */
    private int intervalNum = 3;
    /* 暂存拼接前的秤上传数据 */
    private ConcurrentLinkedQueue<byte[]> bodyDatas = new ConcurrentLinkedQueue<>();
    /**
     * Holds the unit this decoder last saw confirmed by the scale. Real-time frames compare it
     * with the configured unit to decide whether a unit write is needed.
     */
    private ScaleInfo mScaleInfo;
    /**
     * Kept with its own type so decoder-specific calls such as onWriteWIFIData and onFetchWifiInfo
     * can be made. Measurement results go through the inherited mCallback.
     */
    private NewWspDecoderCallback callback;

    public NewWspDecoderImpl(BleScale scale, BleUser user, NewWspDecoderCallback callback) {
        super(scale, user, callback);
        this.callback = callback;
        this.mScale = scale;
        // The scale unit in mScaleInfo is not set here, so the first real-time frame compares the
        // configured unit against the ScaleInfo default.
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(scale.getScaleCategory());
        ScaleConfigManager.getInstance().getScaleConfig();
    }

    /**
     * 构建发送wifi命令
     */
    private void buildWIFICmd(boolean isSetName) {
        // Picks the command code and packet list for the name phase or the password phase. Both
        // phases share the mNum cursor, which the 0x63 reply resets to 0 between them.
        int cmd;
        ArrayList<byte[]> params;
        if (isSetName) {
            cmd = 98;
            params = mWIFINameList;
            QNLogUtils.logAndWrite(TAG, "发送设置wifi名称命令");
        } else {
            cmd = 102;
            params = mWIFISecretList;
            QNLogUtils.logAndWrite(TAG, "发送设置wifi密码命令");
        }

        // A null list means sendWIFIInfo has not prepared this phase yet, so nothing is sent.
        if (params == null) {
            QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令数据异常");
            return;
        }
        byte[] cmdBytes;
        // An empty list only happens for the password when none was given. In that case a single
        // command with no payload is sent, and mNum still advances to 1 so the 0x67 reply can move
        // on to the server step.
        if (!params.isEmpty()) {
            // mNum is the index of the next packet to send. Once it passes the last index, every
            // packet has already gone out and extra acknowledgements are ignored.
            if (mNum > params.size() - 1) {
                QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令条数异常");
                return;
            }
            int[] paramsInt = ConvertUtils.bytes2Ints(params.get(mNum));
            // The pre-incremented mNum is sent as the packet sequence number. Example: with three
            // name packets and mNum 0, packet 0 goes out with sequence 1 and mNum becomes 1.
            cmdBytes = CmdBuilder.buildCmd(cmd, ++mNum, paramsInt);
        } else {
            cmdBytes = CmdBuilder.buildCmd(cmd, ++mNum);
        }
        // Only one packet is written per call. The next one is sent when the scale's
        // acknowledgement arrives in decodeData.
        callback.onWriteWIFIData(cmdBytes);
    }

    /**
     * 构建配置服务器命令
     */
    private void buildServerCmd(int type) {
        // Same pattern as buildWIFICmd, but for the server URL list (type 0) or the second URL
        // list (any other type), using the serverNum cursor. Unlike the Wi-Fi lists, an empty list
        // here sends nothing.
        byte[] cmdBytes;
        int cmd;
        ArrayList<byte[]> params;
        if (type == 0) {
            cmd = 106;
            params = serverUrlList;
            QNLogUtils.logAndWrite(TAG, "发送设置server URL命令");
        } else {
            cmd = 112;
            params = fotalUrlList;
            QNLogUtils.logAndWrite(TAG, "发送设置fota lUrl命令");
        }

        if (params == null || params.isEmpty()) {
            QNLogUtils.logAndWrite(TAG, "构建配置服务器命令数据异常");
            return;
        }
        if (serverNum > params.size() - 1) {
            QNLogUtils.logAndWrite(TAG, "构建配置服务器命令条数异常");
            return;
        }
        int[] paramsInt = ConvertUtils.bytes2Ints(params.get(serverNum));
        // serverNum becomes the 1-based sequence of the packet just sent. Replies 0x6B and 0x71
        // compare it with the list size to detect the last packet.
        cmdBytes = CmdBuilder.buildCmd(cmd, ++serverNum, paramsInt);
        callback.onWriteWIFIData(cmdBytes);
    }

    /**
     * 校验秤返回数据的长度
     */
    private boolean hasMinLength(byte[] data, int minLength) {
        // Guards the fixed-index reads in decodeData. Short packets are logged as hex and dropped
        // instead of throwing an index exception.
        if (data.length < minLength) {
            QNLogUtils.logAndWrite(TAG, "返回的数据长度异常：" + ConvertUtils.bytesToHexStr(data));
            return false;
        }
        return true;
    }

    /**
     * Dispatches only on the first byte; the UUID is not consulted. Wi-Fi replies either advance
     * the provisioning chain (start → name packets → password count → password packets → server
     * count → server packets → second URL count → its packets → key) or fail it with
     * STATE_SET_WIFI_FAIL or STATE_SET_SERVER_FAIL. Measurement codes update the decoder's fields
     * and report through the callbacks.
     */
    @Override
    public void decodeData(UUID uuid, byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        switch (data[0]) {
            case 0X56: // 秤返回扫描到的WIFI信息
                if (!hasMinLength(data, 4)) {
                    return;
                }
                // The first byte after the code is kept as the signal value of the network. It is
                // attached to the result only when the last frame arrives, so the value from the
                // final frame wins.
                byte rssi = data[1];
                //发送序列，高四位表示总包数
                int frameTotal = (data[2] >> 4) & 0x0F;
                //数据序号，低四位表示包的序号
                int numIndex = data[2] & 0x0F;
                //数据内容
                byte[] realData = new byte[data.length - 4];
                // Payload starts at index 3 and the copy is data.length - 4 long, so the final
                // byte of the packet is not part of it.
                System.arraycopy(data, 3, realData, 0, realData.length);
                // Frames are queued in arrival order and joined only when the last one is seen.
                // Example: frame byte 0x32 (total 3, index 2) is just queued; 0x33 triggers
                // assembly.
                ssidList.offer(realData);
                //回复秤收到该包
                callback.writeWifiReply(data[2]);
                //所有包收齐后再回调
                if (frameTotal == numIndex) {
                    // Assembly happens only when the index nibble equals the total nibble.
                    StringBuilder buildString = new StringBuilder();
                    // If the queued count differs from the announced total, a frame was lost or
                    // duplicated. The queue is then cleared and no network is reported for this
                    // group.
                    if (!ssidList.isEmpty() && ssidList.size() == frameTotal) {
                        List<Byte> total = new ArrayList<>();
                        // Exactly frameTotal frames are polled, so the queue is empty again for
                        // the next network name.
                        for (int i = 0; i < frameTotal; i++) {
                            byte[] data1 = ssidList.poll();
                            for (byte item : data1) {
                                total.add(item);
                            }
                        }
                        // The boxed Byte list is copied back into a primitive array because
                        // Base64.decode needs byte[].
                        Byte[] byteArr = total.toArray(new Byte[total.size()]);
                        byte[] bytes = new byte[byteArr.length];
                        for (int i = 0; i < byteArr.length; i++) {
                            bytes[i] = byteArr[i];
                        }

                        // Names are sent Base64-encoded without line breaks (matching how
                        // sendWIFIInfo encodes the name) and are decoded here with the platform
                        // default charset.
                        String ssidResult = new String(Base64.decode(bytes, Base64.NO_WRAP));
                        buildString.append(ssidResult);
                    } else {
                        ssidList.clear();
                    }

                    String ssidStr = buildString.toString();
                    // A name that decodes to empty, or a group discarded above, produces no
                    // onFetchWifiInfo callback.
                    if (!TextUtils.isEmpty(ssidStr)) {
                        WSPWiFIInfo wspWiFIInfo = new WSPWiFIInfo();
                        wspWiFIInfo.setRssi(rssi);
                        wspWiFIInfo.setWifiName(ssidStr);
                        callback.onFetchWifiInfo(wspWiFIInfo);
                        QNLogUtils.logAndWrite(TAG, "收到WiFi信息：" + wspWiFIInfo);
                    }
                }
                break;
            case 0X58: // WIFI扫描结束
                callback.writeWifiScanOver();
                break;
            case 0X61: // 启动配网结果应答
                if (!hasMinLength(data, 3)) {
                    return;
                }
                // The scale answered the start command, so retries stop and the counter is ready
                // for the next attempt. A non-0x01 status byte aborts provisioning before any name
                // packet is sent.
                intervalNum = 3;
                mHandler.removeCallbacks(startWifiRunnable);
                if (data[2] != 0x01) {
                    changeMeasureState(STATE_SET_WIFI_FAIL);
                    callback.getWifiException(CheckException.WIFI_EXCEPTION_PROTOCOL_FAIL);
                    return;
                }
                // Sends the first name packet. mNum was reset to 0 by startWifiRunnable.
                buildWIFICmd(true);
                break;
            case 0X63: // 设置WIFI配网名称应答
                // mNum 0 means no name packet has been sent yet, so a stray acknowledgement is
                // ignored.
                if (mWIFINameList == null || mNum == 0) {
                    return;
                }
                // When the sequence just sent equals the packet count, the name phase is done. The
                // password count command (100) then goes out, and mNum restarts at 0 for the
                // password packets.
                if (mNum == mWIFINameList.size()) {
                    QNLogUtils.logAndWrite(TAG, "发送设置wifi名字的命令完成");
                    //开始发送wifi密码
                    if (mWIFISecretList != null) {
                        mNum = 0;
                        byte[] nextCmd = CmdBuilder.buildCmd(100, mWIFISecretList.size());
                        callback.onWriteWIFIData(nextCmd);
                    } else {
                        changeMeasureState(STATE_SET_WIFI_FAIL);
                        callback.getWifiException(CheckException.WIFI_EXCEPTION_PROTOCOL_FAIL);
                    }
                    break;
                } else {
                    buildWIFICmd(true);
                }
                break;
            case 0X67: // WIFI密码包应答
                // Same gate as the name reply: acknowledgements before the first password packet
                // are ignored.
                if (mWIFISecretList == null || mNum == 0) {
                    return;
                }
                // The ">" case covers an empty password list. The single payload-less packet
                // leaves mNum at 1 against a size of 0, and the flow still moves on to the server
                // step.
                if (mNum == mWIFISecretList.size() || mNum > mWIFISecretList.size()) {
                    QNLogUtils.logAndWrite(TAG, "发送设置wifi秘钥命令完成");
                    changeMeasureState(STATE_SERVER_START);
                    // serverNum restarts so the first server packet goes out with sequence 1. The
                    // server count command (104) carries the number of server URL packets.
                    serverNum = 0;
                    byte[] serverCmd = CmdBuilder.buildCmd(104, serverUrlList.size());
                    callback.onWriteWIFIData(serverCmd);
                    QNLogUtils.logAndWrite(TAG, "启动服务器配置的命令");
                    break;
                } else {
                    buildWIFICmd(false);
                }
                break;
            case 0X65: // 设置传输WIFI密码数量指令应答
                if (!hasMinLength(data, 3)) {
                    return;
                }
                if (data[2] != 0x01) { // 如果失败，则直接返回失败
                    changeMeasureState(STATE_SET_WIFI_FAIL);
                    callback.getWifiException(CheckException.WIFI_EXCEPTION_PROTOCOL_FAIL);
                    return;
                }
                // The scale accepted the password count, so the first password packet (or the
                // empty one) is sent.
                buildWIFICmd(false);
                break;
            case 0X69: // 设置服务器IP数量结果应答
                if (!hasMinLength(data, 3)) {
                    return;
                }
                if (data[2] != 0x01) { // 如果失败，则直接返回失败
                    QNLogUtils.logAndWrite(TAG, "server ip设置失败");
                    changeMeasureState(STATE_SET_SERVER_FAIL);
                    callback.getWifiException(CheckException.WIFI_EXCEPTION_PROTOCOL_FAIL);
                    return;
                }
                // Accepted server count; the first server URL packet goes out, and each 0x6B reply
                // sends the next.
                buildServerCmd(0);
                break;
            case 0X6B: // 配网服务器IP包应答
                if (serverUrlList == null || serverNum == 0) {
                    return;
                }
                // After the last server packet, serverNum is reset and the count command (110) for
                // the second URL list starts the next phase.
                if (serverNum == serverUrlList.size()) {
                    serverNum = 0;
                    QNLogUtils.logAndWrite(TAG, "serverURL数据发送完成");
                    byte[] fotaCmd = CmdBuilder.buildCmd(110, fotalUrlList.size());
                    callback.onWriteWIFIData(fotaCmd);
                } else {
                    buildServerCmd(0);
                }
                break;
            case 0X6F: // 设置服务器URL数量应答
                if (!hasMinLength(data, 3)) {
                    return;
                }
                if (data[2] != 0x01) { // 如果失败，则直接返回失败
                    QNLogUtils.logAndWrite(TAG, "启动fotaurl设置失败");
                    changeMeasureState(STATE_SET_SERVER_FAIL);
                    callback.getWifiException(CheckException.WIFI_EXCEPTION_PROTOCOL_FAIL);
                    return;
                }
                // Accepted second-URL count; its packets are then sent one per 0x71 reply.
                buildServerCmd(1);
                break;
            case 0X71: // 配网服务器URL包应答
                if (fotalUrlList == null || serverNum == 0) {
                    return;
                }
                // After the last packet of the second list, the encryption key from sendWIFIInfo
                // is sent in one command (114) as ASCII, with 0x01 as its extra argument.
                if (serverNum == fotalUrlList.size()) {
                    serverNum = 0;
                    QNLogUtils.logAndWrite(TAG, "fotaurl数据发送完成");
                    byte[] fotakeyCmd = CmdBuilder.buildCmdOther(114, 0x01, ConvertUtils.bytes2Ints(ConvertUtils.strToAscii(encryptionKey)));
                    callback.onWriteWIFIData(fotakeyCmd);
                } else {
                    buildServerCmd(1);
                }
                break;
            case 0X73: // 加密密钥设置应答
                if (!hasMinLength(data, 3)) {
                    return;
                }
                if (data[2] != 0x01) { // 如果失败，则直接返回失败
                    QNLogUtils.logAndWrite(TAG, "加密密钥设置失败");
                    changeMeasureState(STATE_SET_SERVER_FAIL);
                    callback.getWifiException(CheckException.WIFI_EXCEPTION_PROTOCOL_FAIL);
                    return;
                }
                // Key accepted. This is the last step of the provisioning chain.
                changeMeasureState(STATE_SET_ENCRYPTION_KEY_SUCCESS);
                QNLogUtils.logAndWrite(TAG, "加密密钥设置成功");
                QNLogUtils.logAndWrite(TAG, "WIFI服务器配置完成");
                break;
            case 0X74:// 启动连接上路由器
                if (!hasMinLength(data, 3)) {
                    return;
                }
                // The status byte is read from the captured packet only when the runnable runs,
                // 3000 ms later. The start command 117 below is written right away.
                Runnable connectRunnable = () -> {
                    if (data[2] != 0x01) {
                        changeMeasureState(STATE_SET_WIFI_FAIL);
                        QNLogUtils.logAndWrite(TAG, "秤端配网失败");
                        callback.getWifiException(CheckException.WIFI_EXCEPTION_SCALE_REPLAY_FAIL);
                    } else {
                        QNLogUtils.logAndWrite(TAG, "秤端配网成功");
                        changeMeasureState(STATE_SET_WIFI_SUC);
                        callback.setWIFISuccess();
                    }
                };
                mHandler.postDelayed(connectRunnable, 3000);

                //发送启动指令
                byte[] cmd1 = CmdBuilder.buildCmd(117, 0x01);
                callback.onWriteWIFIData(cmd1);
                break;
            case 0X77:// 秤上的WiFi连接状态查询
                if (!hasMinLength(data, 3)) {
                    return;
                }
                if (data[2] != 0X01) {
                    QNLogUtils.logAndWrite(TAG, "秤端与wifi未连接");
                } else {
                    QNLogUtils.logAndWrite(TAG, "秤端与wifi已连接");
                }
                // The scale reports connected only when the status byte is exactly 0x01. Any other
                // value is passed on as false.
                callback.getWIFIConnectStatus(data[2] == 0X01);
                break;
            case (byte) 0XA1:
                if (!hasMinLength(data, 3)) {
                    return;
                }
                // The time sync result is only logged; no callback is made.
                boolean timeResult = (data[2] & 0xff) == 0X01;
                QNLogUtils.logAndWrite(TAG, "同步时间结果返回，timeResult=" + timeResult);
                break;

            case (byte) 0XA3: // 注册、访问、删除用户应答
                if (!hasMinLength(data, 5)) {
                    return;
                }
                // Byte 2 selects the reply kind (1 register, 2 visit, anything else delete), byte
                // 3 is the result and byte 4 the user slot.
                int userInx = data[4] & 0xff;
                byte type = data[2];
                boolean isSuccess = data[3] == 0x01;
                if (type == 0X01) { // 注册应答
                    UserRegisterResult deviceResult = new UserRegisterResult();
                    deviceResult.setSuccess(isSuccess);
                    if (isSuccess) {
                        deviceResult.setUserIndex(userInx);
                        // On success the slot index is stored on the shared mUser and the user is
                        // flagged for an info sync. The callback receives both the sync request
                        // and the register result.
                        deviceResult.setUserId(mUser.getUserId());
                        mUser.setUserIndex(userInx);
                        mUser.setNeedSyncUserInfo(true);
                        callback.onNeedSyncUserInfo(mUser);
                        QNLogUtils.logAndWrite(TAG, "注册用户成功,userIndex=" + userInx);
                    } else {
                        deviceResult.setUserId(mUser.getUserId());
                        QNLogUtils.logAndWrite(TAG, "注册用户失败，超过秤端最大用户");
                    }
                    callback.getUserRegisterResult(deviceResult);
                } else if (type == 0X02) {
                    // The visit result is passed on as the raw unsigned value; the log text lists
                    // which values mean success or failure. Any visit reply moves the state to
                    // STATE_START_MEASURE, whatever the result.
                    int result = data[3] & 0xff;
                    UserVisitResult visitResult1 = new UserVisitResult();
                    visitResult1.setUserIndex(userInx);
                    visitResult1.setVisitResult(result);
                    callback.getUserVisitResult(visitResult1);
                    QNLogUtils.logAndWrite(TAG, "用户(" + userInx + ")访问结果：" + result
                            + "，1-访问成功，4-访问失败（UserIndex 错误）5-访问失败（Key错误)");
                    changeMeasureState(STATE_START_MEASURE);
                } else {
                    UserDeleteResult deleteResult1 = new UserDeleteResult();
                    deleteResult1.setDeleteResult(data[3]);
                    callback.getUserDeleteResult(deleteResult1);
                    boolean result = data[3] == 0x01;
                    QNLogUtils.logAndWrite(TAG, "删除用户结果： " + result);

                    //删除用户后同步用户信息
                    QNLogUtils.logAndWrite(TAG, "开始同步用户信息");
                    // A user info sync is requested after every delete reply, whether or not the
                    // delete succeeded.
                    callback.onNeedSyncUserInfo(mUser);
                }
                break;
            case (byte) 0Xa7: // 单位设置应答
                if (!hasMinLength(data, 3)) {
                    return;
                }
                // Clearing the flag lets the next real-time frame check the unit again. Only a
                // non-zero code records the configured unit in mScaleInfo. With code 0 the units
                // still differ, so the next real-time frame sends the unit write again.
                isSetUnit = false;
                int code = data[2] & 0xff;
                QNLogUtils.logAndWrite(TAG, "单位设置结果：" + code);
                if (code != 0x00) { // 记录秤当前单位
                    BleScaleConfig unitConfig = ScaleConfigManager.getInstance().getScaleConfig();
                    mScaleInfo.setScaleUnit(unitConfig.getScaleUnit());
                }
                break;
            case (byte) 0Xa4: // 体重数据
                if (data.length < 16) {
                    QNLogUtils.logAndWrite(TAG, "0xA4返回的数据长度异常");
                    return;
                }
                // Byte 2 is a bit field: bit 0 body-fat stage, bit 1 heart-rate stage, bit 2
                // stored record, bit 3 final record, bit 4 pregnant, bit 5 hold-baby, bit 6 lb
                // precision. Example: 0x08 sets only bit 3, giving a final live measurement.
                boolean isMeasureBodyFat = (data[2] & 0x01) == 1;
                boolean isMeasureHeart = ((data[2] >> 1) & 0x01) == 1;
                isStoreData = ((data[2] >> 2) & 0b1) == 1;
                isFinalData = ((data[2] >> 3) & 0b1) == 1;
                isPregnant = ((data[2] >> 4) & 0b1) == 1;
                isHoldBaby = ((data[2] >> 5) & 0b1) == 1;
                lbPrecision = (data[2] >> 6) & 0b1;
                QNLogUtils.logAndWrite(TAG, "isMeasureBodyFat:" + isMeasureBodyFat);
                QNLogUtils.logAndWrite(TAG, "isMeasureHeart:" + isMeasureHeart);
                QNLogUtils.logAndWrite(TAG, "isStoreData:" + isStoreData);
                QNLogUtils.logAndWrite(TAG, "isFinalData:" + isFinalData);
                QNLogUtils.logAndWrite(TAG, "isPregnant:" + isPregnant);
                QNLogUtils.logAndWrite(TAG, "isHoldBaby:" + isHoldBaby);
                QNLogUtils.logAndWrite(TAG, "lbPrecision:" + lbPrecision);

                int statusBit = data[3];

                //秤实时KG单位重量
                double realTimeWeightKG = 0;
                // The resolution setting (weightRatio, 4 by default) is converted to a multiplier
                // by WspUtils. A zero multiplier leaves the weight at 0 instead of decoding bytes
                // 11 and 12.
                double realWeightRatio = WspUtils.transWeightKGRatio(weightRatio);
                if (realWeightRatio != 0) {
                    int realTimeWeight = ConvertUtils.bytes2Int(data[12], data[11]);
                    realTimeWeightKG = WspUtils.decodeWeight(realTimeWeight, realWeightRatio);
                } else {
                    QNLogUtils.logAndWrite(TAG, "KG体重分辨率错误，realWeightRatio=" + realWeightRatio +
                            "，weightRatio" + weightRatio);
                }
                // During the body-fat stage the weight is reported as both live and stable, and
                // the method returns early. Any queued 0xA5 packets are therefore kept.
                if (isMeasureBodyFat) { // 测体脂阶段
                    callback.onGetRealTimeWeight(realTimeWeightKG, isPregnant, isHoldBaby, lbPrecision, leftWeight);
                    callback.getStableWeightData(realTimeWeightKG);
                    changeMeasureState(STATE_BODYFAT);
                    return;
                } else if (isMeasureHeart) { // 测心率阶段
                    // In the heart-rate stage a zero weight is not reported, but the state still
                    // changes.
                    if (realTimeWeightKG > 0.0f) {
                        callback.onGetRealTimeWeight(realTimeWeightKG, isPregnant, isHoldBaby, lbPrecision, leftWeight);
                        callback.getStableWeightData(realTimeWeightKG);
                    }
                    changeMeasureState(STATE_HEART_RATE);
                    return;
                } else {
                    double lbWeight = leftWeight;
                    // Bytes 13 and 14 give the left-side weight in tenths. Example: raw 125
                    // becomes 12.5. A raw 0xFF keeps the previous leftWeight.
                    int lbReal = ConvertUtils.bytes2Int(data[14], data[13]);
                    QNLogUtils.logAndWrite(TAG, "左重量为：" + lbReal);

                    //判断无效值
                    if (lbReal != 0xFF) {
                        lbWeight = lbReal * 0.1;
                        leftWeight = lbWeight;
                    }
                    // Final and stored records build a full data object. Any other frame is a live
                    // reading.
                    if (isFinalData || isStoreData) { // 最终测量数据或存储数据
                        Calendar dateTime = Calendar.getInstance();
                        // Bytes 4-5 give the year, byte 6 a 1-based month, and bytes 7-10 the day,
                        // hour, minute and second. Fields not set here (such as milliseconds) keep
                        // the current time's values.
                        int year = ConvertUtils.bytes2Int(data[5], data[4]);
                        dateTime.set(Calendar.YEAR, year);
                        dateTime.set(Calendar.MONTH, data[6] - 1); // 月份从0开始
                        dateTime.set(Calendar.DAY_OF_MONTH, data[7]);
                        dateTime.set(Calendar.HOUR_OF_DAY, data[8]);
                        dateTime.set(Calendar.MINUTE, data[9]);
                        dateTime.set(Calendar.SECOND, data[10]);
                        // The zone and daylight offsets are added to the clock the scale sent.
                        int offset = dateTime.get(Calendar.ZONE_OFFSET) + dateTime.get(Calendar.DST_OFFSET);
                        dateTime.add(Calendar.MILLISECOND, offset);
                        int userIndex = data[3] & 0xFF;
                        long endTimestamp = System.currentTimeMillis();
                        Date endTime = new Date(endTimestamp);
                        // A timestamp in the future, or more than 365 days old, is replaced by the
                        // current time.
                        if (dateTime.getTimeInMillis() > endTimestamp || (endTimestamp - dateTime.getTimeInMillis()) > 365 * 24 * 60 * 60 * 1000L) {
                            endTime = new Date(endTimestamp);
                        } else {
                            endTime = dateTime.getTime();
                        }
                        // Stored and live records go into separate fields, so a stored record
                        // arriving mid-measurement does not overwrite the live one. Byte 3 is kept
                        // as the user slot of the record.
                        if (isStoreData) {
                            // The date passed to buildData is overwritten right after by
                            // setMeasureTime(endTime).
                            storeScaleData = buildData(realTimeWeightKG, Calendar.getInstance().getTime(),
                                    0, 0, true);
                            storeUser = buildUser();
                            storeScaleData.setPregnantWoman(isPregnant);
                            storeScaleData.setHoldBaby(isHoldBaby);
                            storeScaleData.setLbPrecision(lbPrecision);
                            storeScaleData.setLeftWeight(lbWeight);
                            storeScaleData.setMeasureTime(endTime);
                            // Only the bathroom variant of the scale category marks the record as
                            // bathroom data.
                            if (mScale.getScaleCategory() == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
                                storeScaleData.setBathroom(true);
                            }
                            storeUser.setUserIndex(userIndex);
                        } else {
                            measureScaleData = buildData(realTimeWeightKG, Calendar.getInstance().getTime(),
                                    0, 0, true);
                            measureUser = buildUser();
                            measureScaleData.setPregnantWoman(isPregnant);
                            measureScaleData.setHoldBaby(isHoldBaby);
                            measureScaleData.setLbPrecision(lbPrecision);
                            measureScaleData.setLeftWeight(lbWeight);
                            measureScaleData.setMeasureTime(endTime);
                            if (mScale.getScaleCategory() == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
                                measureScaleData.setBathroom(true);
                            }
                            measureUser.setUserIndex(userIndex);
                            // isMeasureBodyFat is always false on this path, because the body-fat
                            // case returned earlier, so the stable weight is always reported here.
                            if (!isMeasureBodyFat) {
                                callback.getStableWeightData(realTimeWeightKG);
                            }
                        }
                    } else { // 实时体重数据
                        // The unit check runs only while no unit write is pending (isSetUnit
                        // false). This stops a write from being sent on every live frame.
                        changeMeasureState(STATE_REAL_TIME);
                        callback.onGetRealTimeWeight(realTimeWeightKG, isPregnant, isHoldBaby, lbPrecision, leftWeight);
                        if (!isSetUnit) {
                            BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
                            if (scaleConfig.getScaleUnit() != mScaleInfo.getScaleUnit()) {
                                isSetUnit = true;
                                int scaleUnit;
                                // Maps the configured unit flag to the scale's unit code: 2→0x02,
                                // 4→0x04, 8→0x03, 16→0x05, any other value →0x01. Example: a
                                // configured unit of 1<<3 sends 0x03.
                                switch (scaleConfig.getScaleUnit()) {
                                    case 1 << 1:
                                        scaleUnit = 0x02;
                                        break;
                                    case 1 << 2:
                                        scaleUnit = 0x04;
                                        break;
                                    case 1 << 3:
                                        scaleUnit = 0x03;
                                        break;
                                    case 1 << 4:
                                        scaleUnit = 0x05;
                                        break;
                                    default:
                                        scaleUnit = 0x01;
                                        break;
                                }
                                callback.writeWeightUnit(scaleUnit);
                            }
                        }
                    }
                }
                // A new weight frame throws away any half-collected body-composition packet, so
                // the next two 0xA5 packets are paired fresh.
                bodyDatas.clear();
                break;
            case (byte) 0Xa5: // 人体成分数据，两包拼接
                // Packets are paired in arrival order: the first becomes the head of the buffer
                // and the second is appended to it.
                bodyDatas.offer(data);
                if (bodyDatas.size() == 2) {
                    byte[] firstPart = bodyDatas.poll();
                    byte[] secondPart = bodyDatas.poll();
                    int totalLength = firstPart.length + secondPart.length;
                    byte[] bodyData = new byte[totalLength];
                    System.arraycopy(firstPart, 0, bodyData, 0, firstPart.length);
                    System.arraycopy(secondPart, 0, bodyData, firstPart.length, secondPart.length);
                    // decodeMeasureData reads fixed offsets up to index 37, so a shorter joined
                    // buffer is logged and dropped. Both halves have already been removed from the
                    // queue.
                    if (totalLength < 39) {
                        QNLogUtils.logAndWrite(TAG, "人体成分返回数据长度异常：" + totalLength);
                        return;
                    }
                    decodeMeasureData(bodyData);
                }
                break;
            case (byte) 0Xad: // 反写体重应答
                if (!hasMinLength(data, 3)) {
                    return;
                }
                // Here 0x00 means success, unlike the 0x01 used by most other replies.
                boolean isReWriteSuccess = (data[2] & 0xff) == 0x00;
                QNLogUtils.logAndWrite(TAG, "反写体重结果：" + isReWriteSuccess);
                break;
            case (byte) 0Xc1: // 设置测量目标应答
                if (!hasMinLength(data, 4)) {
                    return;
                }
                // The goal result is read from byte 3, not byte 2.
                boolean isSuccess1 = data[3] == 0x01;
                QNLogUtils.logAndWrite(TAG, "设置目标结果： " + isSuccess1);
                break;
            case (byte) 0Xb1: // 设置启动OTA应答
                if (!hasMinLength(data, 3)) {
                    return;
                }
                int otaResult = data[2] & 0xff;
                QNLogUtils.logAndWrite(TAG, "startBleOTA设置结果 => " + (otaResult == 0x01 ? true : false));
                // Only an exact 0x01 counts as success for onStartBleOTA.
                callback.onStartBleOTA(otaResult == 0x01);
                break;
            case (byte) 0Xb3: //设置秤上的抱小孩模式应答
                if (!hasMinLength(data, 3)) {
                    return;
                }
                int modeResult = data[2] & 0xff;
                QNLogUtils.logAndWrite(TAG, "切换报婴模式结果 => " + (modeResult == 0x01 ? true : false));
                break;
            case (byte) 0Xaf: // 支持的功能列表指令应答
                NewWspSupportFunction newWspSupportFunction = new NewWspSupportFunction();
                // Packets shorter than 5 bytes still produce a callback, with the support flags
                // left at their defaults.
                if (data.length >= 5) {
                    boolean isSupportHoldBaby = (data[3] & 0x01) == 1;
                    boolean isSupportSetGoal = ((data[3] >> 0x01) & 0x01) == 1;
                    QNLogUtils.logAndWrite(TAG, "是否支持抱婴模式：" + isSupportHoldBaby);
                    QNLogUtils.logAndWrite(TAG, "是否支持体重或者体脂目标设置：" + isSupportSetGoal);
                    newWspSupportFunction.setSupportHoldBabyMode(isSupportHoldBaby);
                    newWspSupportFunction.setSupportSetGoal(isSupportSetGoal);
                }
                callback.onSupportFunction(newWspSupportFunction);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the start command (96) with the number of name packets, then schedules itself again
     * every INTERVAL_MILLS until the 0x61 reply removes it. With intervalNum at 3, sends happen at
     * 0, 2 and 4 seconds, and the run at 6 seconds reports WIFI_EXCEPTION_START_FAIL.
     */
    private Runnable startWifiRunnable = new Runnable() {
        @Override
        public void run() {
            if (intervalNum <= 0) {
                QNLogUtils.error(TAG, "已经发送了三次启动wifi配网的命令了");
                intervalNum = 3;
                callback.getWifiException(CheckException.WIFI_EXCEPTION_START_FAIL);
                changeMeasureState(STATE_SET_WIFI_FAIL);
                return;
            }
            // mNum is reset on every send so the name phase always starts from packet 0 after the
            // reply.
            mNum = 0;
            // Relies on sendWIFIInfo having set mWIFINameList before posting this runnable.
            byte[] cmd = CmdBuilder.buildCmd(96, mWIFINameList.size());
            callback.onWriteWIFIData(cmd);
            intervalNum--;
            QNLogUtils.logAndWrite(TAG, "发送开启wifi配网命令");
            mHandler.postDelayed(startWifiRunnable, INTERVAL_MILLS);
        }
    };

    /**
     * 数据拼装，返回存储或实时数据
     **/
    private void decodeMeasureData(byte[] sourceValue) {
        /* 50 KHz 电阻  Ω */
        double resistance50 = ConvertUtils.bytes2Int(sourceValue[4], sourceValue[3]) * 1.0;
        /* 500 KHz 电阻 Ω */
        double resistance500 = ConvertUtils.bytes2Int(sourceValue[6], sourceValue[5]) * 1.0;
        /* 身体质量指数 BMI */
        double bmi = ConvertUtils.bytes2Int(sourceValue[8], sourceValue[7]) * 0.1;
        /* 脂肪百分比 */
        double bodyfat = ConvertUtils.bytes2Int(sourceValue[10], sourceValue[9]) * 0.1;
        /* 水分百分比 */
        double water = ConvertUtils.bytes2Int(sourceValue[12], sourceValue[11]) * 0.1;
        /* 肌肉百分比 */
        double muscle = ConvertUtils.bytes2Int(sourceValue[14], sourceValue[13]) * 0.1;
        /* 基础代谢 千卡 */
        int bmr = ConvertUtils.bytes2Int(sourceValue[16], sourceValue[15]);
        /* 骨质 KG */
        double bone = ConvertUtils.bytes2Int(sourceValue[18], sourceValue[17]) * 0.05;
        /* 心率 */
        int heartRate = sourceValue[23] & 0xFF;
        /* 心脏指数 */
        double heartIndex = (sourceValue[24] & 0xFF) * 0.1;
        /* 内脏脂肪 */
        int visfat = sourceValue[25] & 0xFF;
        /* 身体年龄 */
        int bodyAge = sourceValue[26] & 0xFF;
        /* 身体形态 */
        int bodyShape = sourceValue[27] & 0xFF;
        /* 皮下脂肪率 */
        double subfat = ConvertUtils.bytes2Int(sourceValue[29], sourceValue[28]) * 0.1;
        /* 蛋白质比例 */
        double protein = ConvertUtils.bytes2Int(sourceValue[31], sourceValue[30]) * 0.1;
        /* 评分 */
        double score = ConvertUtils.bytes2Int(sourceValue[33], sourceValue[32]) * 0.1;
        /* 肌肉质量 */
        double muscleMass = ConvertUtils.bytes2Int(sourceValue[35], sourceValue[34]) * 0.05;
        /* 去脂体重 */
        double lbm = ConvertUtils.bytes2Int(sourceValue[37], sourceValue[36]) * 0.05;
        //在sdk模式下，如果没有存储数据，但是设置成了0xFF，数据存放为测量数据，返回的时候要返回存储数据
        if (!TextUtils.isEmpty(BleScaleData.NOW_APP_ID) && !isStoreData
                && measureUser.getUserIndex() == 255) {
            // In SDK mode (NOW_APP_ID set) a live record whose user slot is 255 is reported
            // through the stored-data path instead. It takes over the live objects and sets
            // isStoreData.
            QNLogUtils.logAndWrite(TAG, "SDK模式 0XFF测量完成数据返回存储数据：" + ConvertUtils.bytesToHexStr(sourceValue));
            storeScaleData = measureScaleData;
            storeUser = measureUser;
            isStoreData = true;
        }
        // 如果是存储，返回存储数据
        if (isStoreData) {
            // The fields above come from fixed offsets, scaled by 0.1 or 0.05 where given.
            // Example: raw body fat 235 gives 23.5 and raw bone 60 gives 3.0. Heart rate, visceral
            // fat, body age and body shape are single unsigned bytes.
            initScaleData(storeScaleData, bmi, bmr, muscle, muscleMass, lbm, water,
                    (int) resistance50, (int) resistance500, bodyfat, bone,
                    visfat, subfat, protein, bodyAge, heartRate, score, bodyShape, heartIndex,
                    mScale.getAlgorithm());
            ScaleMeasuredBean entity = buildBean(storeScaleData, storeUser);
            // Both the stored and live paths tag the bean with protocol type 1 before it is
            // reported.
            entity.setScaleProtocolType(1);
            storeList.add(entity);
            if (!storeList.isEmpty()) {
                ArrayList<ScaleMeasuredBean> newData = new ArrayList<>();
                newData.addAll(storeList);
                // A copy of the list is handed out and the list is then cleared. Each stored
                // record therefore reaches onGetStoreData in its own one-element list.
                mCallback.onGetStoreData(newData);
                QNLogUtils.logAndWrite(TAG, "回调存储数据 " + storeList.size() + " 条");
                if (!storeList.isEmpty()) {
                    for (ScaleMeasuredBean storeData : storeList) {
                        QNLogUtils.logAndWrite(TAG, "存储数据: " + storeData.toString());
                    }
                }
                storeList.clear();
            }
        } else {
            // The live record is completed with the same body values as a stored one.
            initScaleData(measureScaleData, bmi, bmr, muscle, muscleMass, lbm, water,
                    (int) resistance50, (int) resistance500, bodyfat, bone,
                    visfat, subfat, protein, bodyAge, heartRate, score, bodyShape, heartIndex,
                    mScale.getAlgorithm());
            ScaleMeasuredBean entity = buildBean(measureScaleData, measureUser);
            // 设置协议类型
            entity.setScaleProtocolType(1);
            // The completed state guards the callback, so repeated body packets for the same
            // measurement report only once until the state changes again.
            if (mBleState != STATE_MEASURE_COMPLETED) {
                changeMeasureState(STATE_MEASURE_COMPLETED);
                mCallback.onGetData(entity);
            }
        }
    }

    /**
     * 构建测量数据
     */
    private void initScaleData(BleScaleData data, double bmi, int bmr, double muscle, double muscleMass,
                               double lbm, double water, int resistance50, int resistance500, double bodyfat,
                               double bone, int visfat, double subfat, double protein, int bodyAge,
                               int heartRate, double score, int bodyShape, double heartIndex, int alg) {
        // Copies the decoded body values onto the given record. The method comes from mScale's
        // algorithm and is passed in as alg.
        data.setBmi(bmi);
        data.setBodyfat(bodyfat);
        data.setBmr(bmr);
        data.setMuscle(muscle);
        data.setMuscleMass(muscleMass);
        data.setLbm(lbm);
        data.setWater(water);
        // The raw resistances are stored before the zero check, so the true values survive even
        // when the reported ones are zeroed.
        data.setTrueResistance50(resistance50);
        data.setTrueResistance500(resistance500);
        // A body fat of exactly 0 reports both resistances as 0.
        if (bodyfat == 0) { // 体脂为0时，阻抗返回为0
            resistance50 = 0;
            resistance500 = 0;
        }
        data.setResistance50(resistance50);
        data.setResistance500(resistance500);
        data.setBone(bone);
        data.setVisfat(visfat);
        data.setSubfat(subfat);
        data.setProtein(protein);
        data.setBodyAge(bodyAge);
        data.setHeartRate(heartRate);
        data.setScore(score);
        data.setBodyShape(bodyShape);
        data.setHeartIndex(heartIndex);
        data.setMethod(alg);
    }

    /**
     * 获取用户信息
     */
    private BleUser buildUser() {
        // Builds a new user from the current mUser's profile fields without the slot index. The
        // callers set the slot from the packet afterwards.
        BleUser bleUser = new BleUser();
        bleUser.setAthleteType(mUser.getAthleteType());
        bleUser.setBirthday(mUser.getBirthday());
        bleUser.setHeight(mUser.getHeight());
        bleUser.setGender(mUser.getGender());
        bleUser.setUserId(mUser.getUserId());
        bleUser.setClothesWeight(mUser.getClothesWeight());
        bleUser.setAlgorithm(mUser.getAlgorithm());
        return bleUser;
    }

    /**
     * Checks the settings, splits them into packet lists and starts the handshake by posting
     * startWifiRunnable. It returns false, after setting a matching error state, when any check
     * fails. In that case the previous lists are left as they were.
     */
    @Override
    public boolean sendWIFIInfo(WSPWiFIInfo wifiInfo) {
        String ssid = wifiInfo.getWifiName();
        String password = wifiInfo.getWifiPassword();
        String serverUrl = wifiInfo.getServerUrl();
        String fotaUrl = wifiInfo.getFotaUrl();
        String fotaKey = wifiInfo.getEncryptionKey();
        QNLogUtils.logAndWrite(TAG,
                "设置的wifi名称为：" + ssid + "，密码为：" + (TextUtils.isEmpty(password) ? "" : "******")
                        + ",serverUrl:" + serverUrl + ",fotaUrl:" + fotaUrl);
        // A null name is rejected. An empty name is not rejected by this check.
        if (ssid == null) {
            QNLogUtils.logAndWrite(TAG, "WIFI名称为空，不能设置");
            changeMeasureState(STATE_WIFI_NAME_ERROR);
            return false;
        }
        byte[] pwdByte;
        // An empty or null password becomes an empty byte array. This later leads to a single
        // payload-less password command.
        if (TextUtils.isEmpty(password)) {
            pwdByte = new byte[0];
        } else {
            pwdByte = ConvertUtils.strToAscii(password);
        }

        // The name is encoded with the platform default charset, then Base64 without line breaks,
        // then turned into ASCII bytes. The 0x56 handler reverses the same encoding.
        byte[] ssidByte = ConvertUtils.strToAscii(Base64.encodeToString(ssid.getBytes(), Base64.NO_WRAP));

        // The 32 limit is checked on the character count of the plain name, not on the encoded
        // bytes.
        if (wifiInfo.getWifiName().length() > 32) {
            QNLogUtils.logAndWrite(TAG, "WIFI名称超过32位");
            changeMeasureState(STATE_WIFI_NAME_ERROR);
            return false;
        }
        // The 64 limit applies to the ASCII password bytes.
        if (pwdByte.length > 64) {
            QNLogUtils.logAndWrite(TAG, "WIFI密钥超过64位");
            changeMeasureState(STATE_WIFI_SECRET_ERROR);
            return false;
        }
        // Server URL, second URL and key are all required; the first empty one decides the error
        // state.
        if (TextUtils.isEmpty(serverUrl)) {
            QNLogUtils.logAndWrite(TAG, "WIFI配置服务器地址为空");
            changeMeasureState(STATE_SERVER_URL_ERROR);
            return false;
        }
        if (TextUtils.isEmpty(fotaUrl)) {
            QNLogUtils.logAndWrite(TAG, "WIFI配置OTA地址为空");
            changeMeasureState(STATE_FOTA_URL_ERROR);
            return false;
        }
        if (TextUtils.isEmpty(fotaKey)) {
            QNLogUtils.logAndWrite(TAG, "WIFI配置加密密钥为空");
            changeMeasureState(STATE_ENCRYPTION_KEY_ERROR);
            return false;
        }
        //拆包
        ArrayList<byte[]> ssidBytes = ConvertUtils.splitArray(ssidByte, 16, 16);
        // The password list stays empty when no password was given, which buildWIFICmd handles by
        // sending no payload.
        ArrayList<byte[]> passwordBytes = new ArrayList<>();
        if (pwdByte.length > 0) {
            passwordBytes = ConvertUtils.splitArray(pwdByte, 16, 16);
        }
        // All lists and the key are stored before the runnable is posted, because the reply
        // handlers and startWifiRunnable read them later.
        mWIFINameList = ssidBytes;
        mWIFISecretList = passwordBytes;
        encryptionKey = fotaKey;
        byte[] serverBytes = ConvertUtils.strToAscii(serverUrl);
        byte[] fotalBytes = ConvertUtils.strToAscii(fotaUrl);
        ArrayList<byte[]> resultServerList = ConvertUtils.splitArray(serverBytes, 16, 16);
        ArrayList<byte[]> resultFotaList = ConvertUtils.splitArray(fotalBytes, 16, 16);
        serverUrlList = resultServerList;
        fotalUrlList = resultFotaList;
        // serverNum is reset here. mNum is reset by startWifiRunnable and intervalNum by the reply
        // handlers, so a second call starts the chain from the beginning.
        serverNum = 0;
        changeMeasureState(STATE_WIFI_START);
        // The first start command runs on the handler instead of on the calling thread.
        mHandler.post(startWifiRunnable);
        return true;
    }

    /**
     * Entry point for characteristic notifications. currentUserIndex is not used.
     */
    @Override
    public void decode(BluetoothGattCharacteristic characteristic, int currentUserIndex) {
        byte[] sourceValue = characteristic.getValue();
        // Characteristics with no value are skipped. Empty arrays are ignored inside decodeData.
        if (sourceValue == null) {
            return;
        }
        // The value is passed on together with the characteristic UUID.
        decodeData(characteristic.getUuid(), sourceValue);
    }
}
