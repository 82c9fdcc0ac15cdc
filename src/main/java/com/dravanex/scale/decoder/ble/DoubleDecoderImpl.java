/*
 * Runs Wi-Fi setup for a scale over BLE on top of the base decoder. sendWIFIInfo checks the
 * network name and key, splits them into pieces, and posts a runnable that sends the 0x60 start
 * command. After that, each reply the scale sends to decode triggers the next write: 0x61 starts
 * the name pieces (0x62), 0x63 acknowledges each name piece, 0x64 announces the key, 0x65 and 0x67
 * drive the key pieces (0x66), and 0x68 carries the final result, answered with 0x69. mNum is
 * shared by both piece phases and must be zero at the start of each. decode also reports a flag
 * from 0x12 packets and a status from 0x6C.
 */
package com.dravanex.scale.decoder.ble;

import static com.dravanex.scale.constant.DoubleConst.STATE_SET_WIFI_FAIL;
import static com.dravanex.scale.constant.DoubleConst.STATE_SET_WIFI_SUC;
import static com.dravanex.scale.constant.DoubleConst.STATE_WIFI_NAME_ERROR;
import static com.dravanex.scale.constant.DoubleConst.STATE_WIFI_SECRET_ERROR;
import static com.dravanex.scale.constant.DoubleConst.STATE_WIFI_START;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DoubleDecoderAdapter;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.UUID;

public class DoubleDecoderImpl extends QNDecoderImpl implements DoubleDecoderAdapter {

    private static final String TAG = "DoubleDecoderImpl";

    /**
     * Counts the pieces already sent in the current phase. buildWIFICmd sends the piece at this
     * index and then increments it, so the value also serves as the 1-based index in the command.
     */
    private int mNum;
    private ArrayList<byte[]> mWIFINameList;
    private ArrayList<byte[]> mWIFISecretList;
    private int mAuthMode;
    private int mSecretType;
    /**
     * Start-command sends left before giving up; it is reset to 3 when a new attempt begins or
     * when the scale answers 0x61.
     */
    private int intervalNum = 3;

    public DoubleDecoderImpl(BleScale mScale, BleUser mUser,
                             QNDecoderCallback mCallback) {
        super(mScale, mUser, mCallback);
    }

    @RequiresApi(api = 18)
    @Override
    public void decode(UUID uuid, byte[] data) {
        // The base decoder sees every packet first; only the opcodes below are handled here.
        super.decode(uuid, data);
        if (data == null) return;

        // Without this return, the switch would read a one-byte battery value as an opcode.
        if (uuid.equals(BleConst.UUID_BATTERY_INFO_READER) && data.length == 1) return;

        switch (data[0]) {

            case (byte) 0x12:

                if (data.length < 15) return;
                // Takes bit 7 of byte 10. After the arithmetic shift of the signed byte, that bit
                // sits in the lowest position, so a clear bit reports state 23.
                boolean isLastSuc = ((data[10] >> 7) & 1) == 1;
                if (!isLastSuc) changeMeasureState(23);

                break;

            case (byte) 0x61:// 开启wifi配网功能
                intervalNum = 3;
                // The scale has answered, so the 400 ms resend of the start command stops.
                mHandler.removeCallbacks(startWifiRunnable);
                if (data[2] != 1) {//开启wifi配网失败
                    changeMeasureState(STATE_SET_WIFI_FAIL);
                    return;
                }

                //发送第一段wifi名字
                buildWIFICmd(uuid, true);

                break;
            case (byte) 0x63: //发送当前秤连接的wifi名字给秤
                if (data[2] != 1) {//wifi名字储存失败
                    changeMeasureState(STATE_SET_WIFI_FAIL);
                    return;
                }

                // Example with a two-piece name: the first write used index 1 and left mNum at 1,
                // so this reply sends piece 2. The next reply finds mNum equal to 2 and moves on
                // to the key.
                if (mWIFINameList != null && mNum != 0) {
                    if (mNum == mWIFINameList.size()) {
                        QNLogUtils.log(TAG, "发送所有设置wifi名字的命令");
                        //发送密钥的指令
                        if (mWIFISecretList != null && !mWIFISecretList.isEmpty()) {
                            // The key phase reuses mNum, so it restarts at zero before 0x65
                            // triggers the first key piece.
                            mNum = 0;
                            byte[] receiveCmd = CmdBuilder.buildCmd(0x64, mWIFISecretList
                                    .size(), mAuthMode, mSecretType);
                            callback.onWriteScaleData(uuid, receiveCmd);
                        } else {
                            changeMeasureState(STATE_SET_WIFI_FAIL);
                        }

                    } else {
                        buildWIFICmd(uuid, true);
                    }
                }

                break;

            case (byte) 0x65: // 发送承载wifi密钥的命令到秤 返回长度
                if (data[2] != 1) {//wifi密钥存储失败
                    changeMeasureState(STATE_SET_WIFI_FAIL);
                    return;
                }
                //如果密钥有分段
                buildWIFICmd(uuid, false);

                break;
            case (byte) 0x67: //发送wifi密钥名字到秤

                if (data[2] != 1) {//wifi密钥存储失败
                    changeMeasureState(STATE_SET_WIFI_FAIL);
                    return;
                }
                // Once every key piece has been acknowledged, nothing more is sent here; the
                // scale's 0x68 result finishes the flow.
                if (mWIFISecretList != null && mNum != 0) {
                    if (mNum == mWIFISecretList.size()) {
                        QNLogUtils.log(TAG, "发送所有设置wifi密钥的命令");
                    } else {
                        buildWIFICmd(uuid, false);
                    }
                }
                break;
            case (byte) 0x68: //wifi信息设置结果，回复秤

                if (data[2] != 1) {//wifi信息设置失败
                    changeMeasureState(STATE_SET_WIFI_FAIL);
                } else {
                    changeMeasureState(STATE_SET_WIFI_SUC);
                }
                // Sends the scale's result byte back as the acknowledgement.
                byte[] receiveCmd = CmdBuilder.buildCmd(0x69, data[2]);
                callback.onWriteScaleData(uuid, receiveCmd);
                break;


            case (byte) 0x6C: //wifi配网状态

                if (data[2] != 1) {//失败
                    changeMeasureState(25);
                } else {
                    changeMeasureState(24);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 构建wifi配网命令
     */
    private void buildWIFICmd(UUID uuid, boolean isName) {
        int headCmd;
        ArrayList<byte[]> list;
        if (isName) {
            headCmd = 0x62;
            list = mWIFINameList;
        } else {
            headCmd = 0x66;
            list = mWIFISecretList;
        }
        if (list == null || list.isEmpty()) {//如果wifi数据为空
            QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令数据异常");
            return;
        }


        // Stops a reply that arrives after the last piece from indexing past the end of the list.
        if ((mNum) > (list.size() - 1)) {
            QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令条数异常");
            return;
        }
        int[] values = ConvertUtils.bytes2Ints(list.get(mNum));
        mNum += 1;
        byte[] receiveCmd = CmdBuilder.buildCmd(headCmd, mNum, values);
        callback.onWriteScaleData(uuid, receiveCmd);
    }

    /**
     * 发送wifi配网所需的数据给秤
     *
     * @param name     要配网的名字 不能大于32字节
     * @param secret   要配网的密钥 必须在8-64字节之间，如果传空会默认为12345678
     * @param authMode 认证模式
     * @param type     加密方式
     * @return 是否开始下发wifi信息
     */
    @Override
    public boolean sendWIFIInfo(@NonNull String name, @NonNull String secret,
                                int authMode, int type) {
        // The annotation is not enforced at runtime, so null is still checked here.
        if (name == null) {
            changeMeasureState(STATE_WIFI_NAME_ERROR);
            return false;
        }
        if (TextUtils.isEmpty(secret)) {
            secret = "12345678";
        }
        // The limits apply to the encoded bytes, so a character that encodes to several bytes
        // counts more than once against 32 and against 8 to 64.
        byte[] nameBytes = name.getBytes();
        byte[] secretBytes = secret.getBytes();
        if (nameBytes.length > 32) {
            changeMeasureState(STATE_WIFI_NAME_ERROR);
            return false;
        }
        if (secretBytes.length < 8 || secretBytes.length > 64) {
            changeMeasureState(STATE_WIFI_SECRET_ERROR);
            return false;
        }
        // Name and key both go out in pieces built by splitArray, and the scale receives each
        // piece in its own command.
        ArrayList<byte[]> nameList = ConvertUtils.splitArray(nameBytes, 16, 16);
        ArrayList<byte[]> secretList = ConvertUtils.splitArray(secretBytes, 16, 16);
        mWIFINameList = nameList;
        mWIFISecretList = secretList;
        mAuthMode = authMode;
        mSecretType = type;

        changeMeasureState(STATE_WIFI_START);
        //发送开启wifi配网的命令
        mHandler.removeCallbacks(startWifiRunnable);
        intervalNum = 3;
        // Posting the runnable, rather than writing here, lets it handle the retry schedule.
        mHandler.post(startWifiRunnable);
        return true;
    }

    private static final long INTERVAL_MILLS = 400;
    private Runnable startWifiRunnable = new Runnable() {
        @Override
        public void run() {
            // After three unanswered sends, the fourth run, about 1200 ms after the first, reports
            // failure instead of sending again.
            if (intervalNum <= 0) {
                QNLogUtils.error("已经发送了三次启动wifi配网的命令了");
                changeMeasureState(STATE_SET_WIFI_FAIL);
                return;
            }
            // Each start attempt resets progress so that the name phase begins at index 0.
            mNum = 0;
            byte[] receiveCmd = CmdBuilder.buildCmd(0x60, mWIFINameList.size());
            callback.onWriteScaleData(null, receiveCmd);
            intervalNum -= 1;
            mHandler.postDelayed(startWifiRunnable, INTERVAL_MILLS);
        }
    };

}
