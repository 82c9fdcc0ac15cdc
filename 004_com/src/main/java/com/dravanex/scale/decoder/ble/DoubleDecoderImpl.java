/*
 * Drives Wi-Fi provisioning of a scale over BLE as a reply-driven exchange layered on
 * QNDecoderImpl's own decoding. sendWIFIInfo checks the SSID and password, splits them into chunk
 * lists and posts a runnable that sends a start command up to three times, 400 ms apart. Each
 * reply handled in decode either stops those retries or sends the next chunk. mNum is the chunk
 * cursor shared by decode, buildWIFICmd and the runnable, so name chunks go out first, then a
 * secret header, then the secret chunks. Each step's outcome is reported through
 * changeMeasureState, and every command leaves through callback.onWriteScaleData.
 */
package com.dravanex.scale.decoder.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DoubleDecoderAdapter;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.ArrayList;

/**
 * 支持WIFI配网的秤的数据解析
 */

public class DoubleDecoderImpl extends QNDecoderImpl implements DoubleDecoderAdapter {

    private static final String TAG = "DoubleDecoderImpl";

    /**
     * Remaining sends of the start command; reset to 3 for each new provisioning attempt and again
     * when the start reply arrives.
     */
    private int intervalNum = 3;
    private static final long INTERVAL_MILLS = 400;

    /**
     * Name and password bytes split into chunks; mNum counts how many chunks of the list currently
     * being sent have already gone out.
     */
    private ArrayList<byte[]> mWIFINameList;
    private ArrayList<byte[]> mWIFISecretList;
    private int mAuthMode;
    private int mSecretType;
    private int mNum;

    public DoubleDecoderImpl(BleScale mScale, BleUser mUser, QNDecoderCallback mCallback) {
        super(mScale, mUser, mCallback);
    }

    @RequiresApi(api = 18)
    @Override
    public void decode(BluetoothGattCharacteristic characteristic) {
        // The base decoder handles the same packet first; the cases below only add the
        // provisioning steps, chosen by the first byte.
        super.decode(characteristic);

        byte[] data = characteristic.getValue();
        if (data == null) return;
        if (characteristic.getUuid().equals(BleConst.UUID_BATTERY_INFO_READER) && data.length == 1) {
            // 单字节的电量回复不在此处理
            return;
        }
        switch (data[0]) {
            case 97:
                //启动wifi配网的回复
                //设置成功标志(0x01成功,0x00 失败)
                intervalNum = 3;
                // Stops the retry loop; on success the first name chunk goes out with mNum still
                // 0, as set by the runnable.
                mHandler.removeCallbacks(startWifiRunnable);
                if (data[2] != 0x01) {
                    changeMeasureState(21);
                    return;
                } else {
                    buildWIFICmd(true);
                }
                break;
            case 101:
                if (data[2] != 0x01) {
                    changeMeasureState(21);
                    return;
                } else {
                    buildWIFICmd(false);
                }
                break;
            case 103:
                //设置wifi密码后的回复
                //设置成功标志(0x01成功,0x00 失败)
                if (data[2] != 0x01) {
                    changeMeasureState(21);
                    return;
                }
                // A reply arriving when no secrets are prepared or none has been sent yet is
                // ignored.
                if (mWIFISecretList == null || mNum == 0) {
                    break;
                }
                // Once every secret chunk has been acknowledged nothing more is written; the
                // scale's next step is the connection report handled below.
                if (mNum == mWIFISecretList.size()) {
                    QNLogUtils.log(TAG, "发送所有设置wifi秘钥的命令");
                } else {
                    buildWIFICmd(false);
                }
                break;
            case 104:
                //连接wifi状态
                //0x01 连接成功 0x00 连接失败
                if (data[2] != 0x01) {
                    changeMeasureState(21);
                } else {
                    changeMeasureState(22);
                }

                // Acknowledges the connection report by echoing its flag byte back in command 105.
                byte[] receiveCmd = CmdBuilder.buildCmd(105, data[2]);
                callback.onWriteScaleData(receiveCmd);
                break;
            case 108:

                //0x00失败
                //0x01成功
                if (data[2] != 0x01) {
                    changeMeasureState(25);
                } else {
                    changeMeasureState(24);
                }

                break;
            case 18:
                int length = data.length;
                //长度太短
                if (length < 15) return;

                //最后一条标志
                boolean isLastSuc = ((data[10] >> 7) & 0x1) == 1;
                if (!isLastSuc) {
                    changeMeasureState(23);
                }

                break;
            case 99:
                if (data[2] != 0x01) {
                    changeMeasureState(21);
                    return;
                }
                if (mWIFINameList == null || mNum == 0) {
                    break;
                }
                // Example: with an SSID split into two chunks this reply arrives twice; after the
                // second, mNum equals 2, so the cursor resets and command 100 announces the secret
                // chunk count with the auth mode and secret type.
                if (mNum == mWIFINameList.size()) {
                    QNLogUtils.log(TAG, "发送所有设置wifi名字的命令");

                    if (mWIFISecretList == null || mWIFISecretList.isEmpty()) {
                        changeMeasureState(21);
                        return;
                    }
                    mNum = 0;
                    byte[] data1 = CmdBuilder.buildCmd(100, mWIFISecretList.size(), mAuthMode, mSecretType);
                    callback.onWriteScaleData(data1);
                } else {
                    buildWIFICmd(true);
                }
                break;
        }
    }

    /**
     * Sends the chunk at index mNum of the chosen list, then advances mNum, so the command carries
     * a 1-based sequence number: the first chunk goes out as 1. An empty list or an out-of-range
     * cursor is only logged, nothing is written and the exchange stalls.
     */
    private void buildWIFICmd(boolean isWifiName) {
        int wifiCmd;
        ArrayList<byte[]> list;
        if (isWifiName) {
            wifiCmd = 98;
            list = mWIFINameList;
        } else {
            wifiCmd = 102;
            list = mWIFISecretList;
        }
        if (list == null || list.isEmpty()) {
            QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令数据异常");
            return;
        }

        if (mNum > list.size() - 1) {
            QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令条数异常");
            return;
        }
        int[] name = ConvertUtils.bytes2Ints(list.get(mNum));
        mNum++;

        byte[] data = CmdBuilder.buildCmd(wifiCmd, mNum, name);

        callback.onWriteScaleData(data);
    }

    private Runnable startWifiRunnable = new Runnable() {
        @Override
        public void run() {

            // Example: with intervalNum 3 the command goes out at 0, 400 and 800 ms; the run at
            // 1200 ms finds 0 and reports state 21 unless a start reply removed the callback
            // first.
            if (intervalNum <= 0) {
                //WIFI配网
                QNLogUtils.error("已经发送了三次启动wifi配网的命令了");
                changeMeasureState(21);
                return;
            }

            mNum = 0;
            // Resets the cursor and announces how many name chunks will follow.
            byte[] data = CmdBuilder.buildCmd(96, mWIFINameList.size());
            callback.onWriteScaleData(data);
            intervalNum--;
            mHandler.postDelayed(startWifiRunnable, INTERVAL_MILLS);
        }
    };

    /**
     * Returns false after reporting 201 or 202 when input is rejected; otherwise stores the chunk
     * lists and settings, reports state 20 and starts the retry loop.
     */
    @Override
    public boolean sendWIFIInfo(@NonNull String ssid, @NonNull String pwd, int authMode, int secretType) {
        //WIFI名字
        if (ssid == null) {
            changeMeasureState(201);
            return false;
        }
        // An empty password is replaced by a fixed eight-byte default, which passes the 8 to 64
        // byte check below.
        if (TextUtils.isEmpty(pwd)) {//表示没有密码
            pwd = "12345678";
        }

        byte[] nameBytes = ssid.getBytes();
        //密码
        byte[] secretBytes = pwd.getBytes();

        // Limits apply to bytes in the default charset, not characters, so a multi-byte SSID
        // reaches 32 sooner.
        if (nameBytes.length > 32) {
            changeMeasureState(201);
            return false;
        }

        if (secretBytes.length < 8 || secretBytes.length > 64) {
            changeMeasureState(202);
            return false;
        }

        ArrayList<byte[]> nameList = ConvertUtils.splitArray(nameBytes, 16, 16);
        ArrayList<byte[]> secrectList = ConvertUtils.splitArray(secretBytes, 16, 16);

        mWIFINameList = nameList;
        mWIFISecretList = secrectList;
        mAuthMode = authMode;
        mSecretType = secretType;

        changeMeasureState(20);
        intervalNum = 3;

        mHandler.post(startWifiRunnable);
        return true;
    }
}
