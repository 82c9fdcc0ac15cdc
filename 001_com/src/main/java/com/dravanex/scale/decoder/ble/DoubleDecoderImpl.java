/*
 * Runs Wi-Fi provisioning over BLE as a request and acknowledge exchange driven by decode.
 * sendWIFIInfo validates the SSID and password, splits both into chunks and posts
 * startWifiRunnable, which resends the start frame every 400 ms until a 0x61 reply cancels it.
 * Each success acknowledgement then triggers the next frame from buildWIFICmd: name chunks, then a
 * password-start frame with auth mode and key type, then password chunks. mNum is shared by both
 * phases and reset between them. Any failure status sets state 21, and the 0x68 result sets 22 or
 * 21 and is echoed back with 0x69.
 */
package com.dravanex.scale.decoder.ble;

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

    private final static String TAG = "DoubleDecoderImpl";
    private ArrayList<byte[]> mWIFINameList;   // WIFI名称列表
    private ArrayList<byte[]> mWIFISecretList; // WIFI密码列表
    private int mAuthMode; // 认证方式
    private int mSecretType; // 秘钥类型
    /**
     * Holds the count of chunks sent in the current phase, which is also the next list index and,
     * after increment, the sequence number sent.
     */
    private int mNum; // 已发送的分包数
    private static final long INTERVAL_MILLS = 400;


    /**
     * Counts the remaining start-frame attempts; it is reset to 3 on a 0x61 reply or after giving
     * up.
     */
    private int intervalNum = 3;// 发送指令次数
    private Runnable startWifiRunnable = new Runnable() {
        @Override
        public void run() {
            // The first three runs send the start frame, whose second id is the name chunk count.
            // The fourth run, 400 ms after the third, reports state 21 instead.
            if (intervalNum > 0) {
                mNum = 0;
                byte[] cmdStartSetWIFI = CmdBuilder.buildCmd(0x60, mWIFINameList.size());
                callback.onWriteScaleData(null, cmdStartSetWIFI);
                intervalNum--;
                mHandler.postDelayed(startWifiRunnable, INTERVAL_MILLS);
            } else {
                intervalNum = 3;
                QNLogUtils.error("已经发送了三次启动wifi配网的命令了");
                changeMeasureState(21);
            }
        }
    };

    public DoubleDecoderImpl(BleScale scale, BleUser user, QNDecoderCallback callback) {
        super(scale, user, callback);
    }

    private void buildWIFICmd(UUID uuid, boolean isName) {
        int cmdType = 0x62;
        ArrayList<byte[]> arrayList = mWIFINameList;

        if (!isName) {
            cmdType = 0x66;
            arrayList = mWIFISecretList;
        }

        if (null != arrayList && !arrayList.isEmpty()) {

            // Stops before reading past the list. With two chunks, nothing is sent once mNum
            // reaches 2.
            if (mNum > arrayList.size() - 1) {
                QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令条数异常");
                return;
            }

            byte[] data = arrayList.get(mNum);
            int[] dataArr = ConvertUtils.bytes2Ints(data);
            // ++mNum makes the first chunk carry sequence 1. After sending, mNum equals the number
            // of chunks sent, which decode compares against the list size.
            byte[] cmd = CmdBuilder.buildCmd(cmdType, ++mNum, dataArr);
            callback.onWriteScaleData(uuid, cmd);
            return;
        }
        QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令数据异常");

    }


    @RequiresApi(api = 18)
    @Override
    public void decode(UUID serviceUUID, byte[] value) {
        super.decode(serviceUUID, value);
        if (value == null) return;

        // Single-byte battery reads are not provisioning frames.
        if (serviceUUID.equals(BleConst.UUID_BATTERY_INFO_READER) && value.length == 1) return;

        // value[0] is sign-extended, so command bytes of 0x80 and above become negative and fall
        // to default.
        int cmd = value[0];

        switch (cmd) {
            case 0x61:
                intervalNum = 3;
                mHandler.removeCallbacks(startWifiRunnable);

                // value[2] is the status byte, and 0x01 means the scale accepted the step.
                if (value[2] == 0x01) {
                    buildWIFICmd(serviceUUID, true);
                    return;
                }
                changeMeasureState(21);
                break;
            case 0x63:
                if (value[2] != 0x01) {
                    changeMeasureState(21);
                    return;
                }
                // An mNum of 0 means no name chunk has been sent yet, so this acknowledgement is
                // ignored.
                if (null == mWIFINameList || mNum == 0) {
                    return;
                }
                if (mNum == mWIFINameList.size()) {
                    QNLogUtils.log(TAG, "发送所有设置wifi名字的命令");
                    if (null != mWIFISecretList && !mWIFISecretList.isEmpty()) {
                        // Resetting mNum makes the password phase start at index 0.
                        mNum = 0;
                        int[] arr = new int[2];
                        arr[0] = mAuthMode;
                        arr[1] = mSecretType;
                        byte[] cmdStartSetPassword = CmdBuilder.buildCmd(0x64, mWIFISecretList.size(), arr);

                        callback.onWriteScaleData(serviceUUID, cmdStartSetPassword);
                        return;
                    }
                    changeMeasureState(21);
                    return;
                }
                buildWIFICmd(serviceUUID, true);
                break;
            case 0x65:
                if (value[2] != 0x01) {
                    changeMeasureState(21);
                    return;
                }
                buildWIFICmd(serviceUUID, false);
                break;
            case 0x67:
                if (value[2] != 0x01) {
                    changeMeasureState(21);
                    return;
                }
                if (null == mWIFISecretList || mNum == 0) {
                    return;
                }
                if (mNum == mWIFISecretList.size()) {
                    QNLogUtils.log(TAG, "发送所有设置wifi秘钥的命令");
                    return;
                }
                buildWIFICmd(serviceUUID, false);
                break;
            case 0x68:
                if (value[2] != 0x01) {
                    changeMeasureState(21);
                } else {
                    changeMeasureState(22);
                }
                // 回复秤端的结果
                byte[] replyCmd = CmdBuilder.buildCmd(0x69, value[2]);
                callback.onWriteScaleData(serviceUUID, replyCmd);
                break;
            case 0x6C:
                if (value[2] != 0x01) {
                    changeMeasureState(25);
                    return;
                }
                changeMeasureState(24);
                break;
            case 0x12:
                if (value.length < 15) {
                    return;
                }
                // Only frames of at least 15 bytes are read. When bit 7 of byte 10 is clear, the
                // state becomes 23.
                int state = (value[10] >> 7) & 0x01;
                if (state == 0) {
                    changeMeasureState(23);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public boolean sendWIFIInfo(@NonNull String mWIFISSID, @NonNull String mWIFIPassword, int authMode, int secretType) {
        if (mWIFISSID == null) {
            changeMeasureState(201);
            return false;
        }
        // A null or empty password is replaced by a fixed eight-byte default, so it passes the
        // 8–64 byte check.
        if (TextUtils.isEmpty(mWIFIPassword)) {
            mWIFIPassword = "12345678";
        }

        // getBytes uses the platform default charset, so the 32 and 64 limits count encoded bytes,
        // not characters.
        byte[] nameData = mWIFISSID.getBytes();
        byte[] secretData = mWIFIPassword.getBytes();

        if (nameData.length > 32) {
            changeMeasureState(201);
            return false;
        }

        if (secretData.length < 8 || secretData.length > 64) {
            changeMeasureState(202);
            return false;
        }

        ArrayList<byte[]> nameList = ConvertUtils.splitArray(nameData, 16, 16);
        ArrayList<byte[]> secretList = ConvertUtils.splitArray(secretData, 16, 16);
        mWIFINameList = nameList;
        mWIFISecretList = secretList;
        mAuthMode = authMode;
        mSecretType = secretType;
        changeMeasureState(20);
        mHandler.post(startWifiRunnable);
        return true;
    }
}
