/*
 * Runs a body-fat scale's BLE measurement flow, driven by the frame type in the first byte. A 0x12
 * binding frame records the protocol type (scaleType), moves state 1 to 5 once, and replies with
 * the user's height, age, gender and unit. 0x10 frames report real-time weight (code 0), stable
 * weight with impedance (code 1) or the final result (code 2). scaleType is embedded in every
 * later command, and the impedance stored on a code-1 frame is used when the code-2 result is
 * built, so binding must come first. All writes go through callback.onWriteScaleData.
 */
package com.dravanex.scale.decoder.ble;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Calendar;
import java.util.UUID;

public class YolandaDecoderImpl extends MeasureDecoder implements QNDecoder {
    private static final String TAG = "YolandaDecoderImpl";
    protected QNDecoderCallback callback;
    // 阻抗值是否测量成功
    private boolean hasMeasuredResistance = false;
    private boolean hasSendStartMeasure;
    /**
     * Passed to decodeWeight for every weight frame; nothing in this class reassigns it.
     */
    private double weightRatio = 10.d;//默认重量倍率
    // 用户生物电阻（阻抗）值
    private int resistance50;
    private int resistance500;
    private ScaleInfo mScaleInfo;
    /**
     * 协议类型
     */
    private int scaleType;

    public YolandaDecoderImpl(BleScale bleScale, BleUser bleUser, QNDecoderCallback callback) {
        super(bleScale, bleUser, callback);
        this.callback = callback;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(bleScale.getScaleCategory());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        if (scaleConfig != null) {
            mScaleInfo.setScaleUnit(scaleConfig.getScaleUnit());
        }
    }

    /**
     * App units 2 and 8 are sent as 2, and every other unit as 1. Gender 1 maps to 0 and anything
     * else to 1. For example height 170, age 30, gender 1 and unit 8 become [170, 30, 0, 2] in
     * command 19.
     */
    private void setScaleConfig(UUID responseUUID, int scaleUnit) {
        int unit;
        switch (scaleUnit) {
            case 2:
            case 8:
                unit = 2;
                break;
            default:
                unit = 1;
                break;
        }
        int[] startData = new int[]{mUser.getHeight(), mUser.calcAge(), (mUser.getGender() == 1 ? 0 : 1), unit};
        byte[] bytes = CmdBuilder.buildCmd(19, scaleType, startData);
        callback.onWriteScaleData(responseUUID, bytes);
    }

    /**
     * @param responseUUID 返回数据的uuid
     * @param receiveBytes 返回数据
     */
    @RequiresApi(api = 18)
    @Override
    public void decode(UUID responseUUID, byte[] receiveBytes) {
        // Only screens out null before delegating; decodeData repeats the check because it can
        // also be called directly.
        if (receiveBytes == null) {
            return;
        }
        decodeData(responseUUID, receiveBytes);
    }

    /**
     * 返回脂肪和bmi等级
     *
     * @param fat      脂肪/体脂率
     * @param fatLevel 脂肪等级
     * @param bmi      BMI
     * @param bmiLevel BMI等级
     */
    @Override
    public void sendFatAndBmiLevel(UUID responseUUID, double fat, int fatLevel, double bmi, int bmiLevel) {
        // Values are scaled by 10 so one decimal travels as an integer split into high and low
        // bytes. For example fat 23.5 becomes 235, sent as 0x00, 0xEB, and bmi 25.0 becomes 250,
        // sent as 0x00, 0xFA.
        fat *= 10;
        bmi *= 10;
        int[] fatAndBmiLevel = new int[]{
                0x10,
                (int) fat >> 8,
                (int) fat & 0xff,
                fatLevel,
                (int) bmi >> 8,
                (int) bmi & 0xff,
                bmiLevel};
        byte[] bytes = CmdBuilder.buildCmd(0x1F, scaleType, fatAndBmiLevel);
        callback.onWriteScaleData(responseUUID, bytes);
    }

    @Override
    public void decodeData(UUID responseUUID, byte[] receiveBytes) {
        if (receiveBytes == null) {
            return;
        }
        switch (receiveBytes[0]) {
            case 0x12:
                // scaleType is stored before the length check, so even a frame under 10 bytes
                // updates it but sends no user config.
                scaleType = ConvertUtils.byte2Int(receiveBytes[2]);
                if (receiveBytes.length < 10) {
                    return;
                }
                //绑定反馈
                if (!hasSendStartMeasure) {
                    // The start-measure step happens once, and only while the state is 1. If the
                    // state differs, the flag stays false and a later binding frame can try again.
                    if (mBleState == 1) {
                        hasSendStartMeasure = true;
                        changeMeasureState(5);
                    }
                }
                //获取用户最新的体脂称Unit
                BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
                int unit = scaleConfig == null ? 1 : scaleConfig.getScaleUnit();
                setScaleConfig(responseUUID, unit);
                break;
            case 0x10:
                // Byte 5 selects the kind of weight frame; the weight comes from bytes 3–4.
                int readCode = (receiveBytes[5] & 0xff);
                double weight = decodeWeight(ConvertUtils.bytes2Int(receiveBytes[3], receiveBytes[4]), weightRatio);
                if (readCode == 0x00) {
                    changeMeasureState(6);
                    callback.onGetRealTimeWeight(weight, 0.0);
                } else if (readCode == 0x01) {
                    // A stable frame is acknowledged first, then the impedance is stored and user
                    // info (0x11) is sent before the stable weight is reported.
                    byte[] overCmd = CmdBuilder.buildOverCmd(scaleType, 0x10);
                    callback.onWriteScaleData(responseUUID, overCmd);
                    int resistance = ConvertUtils.bytes2Int(receiveBytes[6], receiveBytes[7]);
                    // One impedance value fills both the 50 and 500 fields. Only a value above
                    // zero marks resistance as measured, and a zero clears the flag again.
                    resistance50 = resistance500 = resistance;
                    hasMeasuredResistance = resistance > 0;
                    QNLogUtils.logAndWrite(TAG, "\u672c\u6b21\u6d4b\u91cf\u65f6\u662f\u5426\u6709\u5b8c\u6574\u7684\u963b\u6297\u6d4b\u91cf\uff1a" + hasMeasuredResistance + ",\u963b\u6297\u503c\u4e3a\uff1a" + resistance50);
                    byte[] cmd = CmdBuilder.buildUserInfoCmd(0x11, scaleType, mUser);
                    callback.onWriteScaleData(responseUUID, cmd);
                    callback.getStableWeightData(weight);
                } else if (readCode == 0x02) {
                    byte[] overCmd = CmdBuilder.buildOverCmd(scaleType, 0x10);
                    callback.onWriteScaleData(responseUUID, overCmd);
                    // The result uses the current time and the impedance kept from the last code-1
                    // frame, which is zero and not measured if none arrived. A repeated final
                    // frame is still acknowledged but reported only once, because state 9 is
                    // checked.
                    ScaleMeasuredBean data = buildBean(buildData(weight, Calendar.getInstance().getTime(), resistance50, resistance500, hasMeasuredResistance), mUser);

                    if (mBleState != 9) {
                        changeMeasureState(9);
                        callback.onGetData(data);
                    }
                }
                break;
            case 0x14:
                // 0x14 frames are only acknowledged.
                byte[] overCmd = CmdBuilder.buildOverCmd(scaleType, 0x14);
                callback.onWriteScaleData(responseUUID, overCmd);
                break;
            default:
                break;
        }
    }
}
