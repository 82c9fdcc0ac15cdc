/*
 * Decodes notification packets from a body-fat scale and writes reply commands back through the
 * callback, choosing the handling by the first byte of each packet. A 0x12 packet records the
 * scale type and answers with the user's height, age, gender and the unit. In 0x10 packets, the
 * status byte data[5] steps from live weight updates, to a stable reading where impedance is
 * captured, to a final packet that builds the measurement. scaleType, resistance50 and
 * hasMeasuredResistance are kept between packets, so a final packet reuses the impedance from the
 * last status-1 packet, or zero if there was none.
 */
package com.dravanex.scale.decoder.ble;

import static com.dravanex.scale.constant.DecoderConst.STATE_MEASURE_COMPLETED;
import static com.dravanex.scale.constant.DecoderConst.STATE_REAL_TIME;
import static com.dravanex.scale.constant.DecoderConst.STATE_START_MEASURE;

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
import java.util.Date;
import java.util.UUID;

/**
 * Yolanda体脂秤数据包解析
 *
 */
public class YolandaDecoderImpl extends MeasureDecoder implements QNDecoder {

    private static final String TAG = "YolandaDecoderImpl";
    protected QNDecoderCallback callback;
    /**
     * Set when the first qualifying 0x12 packet moves the state to STATE_START_MEASURE, so later
     * 0x12 packets never repeat that transition.
     */
    private boolean hasSendStartMeasure;
    /**
     * Taken from byte 2 of each 0x12 packet and sent in every outgoing command; stays 0 until such
     * a packet arrives.
     */
    private int scaleType;
    /**
     * Read from bytes 6 and 7 of the stable (status 1) packet and kept until the final (status 2)
     * packet builds the result; resistance500 gets the same value.
     */
    private int resistance50;
    private int resistance500;
    private boolean hasMeasuredResistance = false;
    private ScaleInfo mScaleInfo;
    /**
     * Passed with the raw two-byte weight into decodeWeight for every 0x10 packet; never changed
     * in this class.
     */
    private double weightRatio = 10.0;

    public YolandaDecoderImpl(BleScale scale, BleUser user, QNDecoderCallback callback) {
        super(scale, user, callback);
        this.callback = callback;
        // Seeds the scale info with the scale's category and, when a config is loaded, its unit;
        // without a config the unit is left unset.
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(scale.getScaleCategory());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        if (scaleConfig != null) {
            mScaleInfo.setScaleUnit(scaleConfig.getScaleUnit());
        }
    }

    /**
     * Builds the 0x13 reply from scale type, user height, age, a gender flag and the unit; the
     * flag is 0 when getGender() returns 1 and 1 otherwise, and a unit of 8 goes out as 2 while a
     * unit of 3 goes out as 1.
     */
    private void setScaleConfig(UUID uuid, int unit) {
        // 单位2和8按2下发，其余按1下发
        if (unit == 2 || unit == 8) {
            unit = 2;
        } else {
            unit = 1;
        }
        byte[] data = CmdBuilder.buildCmd(0x13, scaleType, mUser.getHeight(), mUser.calcAge(),
                mUser.getGender() == 1 ? 0 : 1, unit);
        callback.onWriteScaleData(uuid, data);
    }

    @Override
    @RequiresApi(api = 18)
    public void decode(UUID uuid, byte[] data) {
        // Null packets are dropped here and again in decodeData, so either entry point can be
        // called directly.
        if (data == null) {
            return;
        }
        decodeData(uuid, data);
    }

    @Override
    public void endAutomation() {
    }

    @Override
    public void decodeData(UUID uuid, byte[] data) {
        if (data == null) {
            return;
        }
        // Packet types other than 0x10, 0x12 and 0x14 get no reply.
        switch (data[0]) {
            case 0x10:// 实时体重数据回传
                // Weight is decoded before the status check so all three branches share it.
                double weight = decodeWeight(ConvertUtils.bytes2Int(data[3], data[4]), weightRatio);
                if (data[5] == 0) {// 未稳定
                    changeMeasureState(STATE_REAL_TIME);
                    callback.onGetRealTimeWeight(weight, 0);
                } else if (data[5] == 1) {// 稳定后
                    // A stable reading is acknowledged first, then the user-info command is sent,
                    // and only after that is the stable weight reported.
                    byte[] cmd = CmdBuilder.buildOverCmd(scaleType, 16);
                    callback.onWriteScaleData(uuid, cmd);
                    resistance50 = ConvertUtils.bytes2Int(data[6], data[7]);
                    resistance500 = resistance50;
                    // The flag follows this measurement's impedance, so a zero impedance clears it
                    // rather than carrying over from an earlier measurement by this decoder.
                    hasMeasuredResistance = resistance50 > 0;
                    QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量：" + hasMeasuredResistance + ",阻抗值为：" + resistance50);
                    byte[] data2 = CmdBuilder.buildUserInfoCmd(0x11, scaleType, mUser);
                    callback.onWriteScaleData(uuid, data2);
                    callback.getStableWeightData(weight);
                } else if (data[5] == 2) {
                    // The final packet is always acknowledged, but the result is delivered only
                    // for the first one; repeats after STATE_MEASURE_COMPLETED are acknowledged
                    // and discarded.
                    byte[] cmd = CmdBuilder.buildOverCmd(scaleType, 16);
                    callback.onWriteScaleData(uuid, cmd);
                    Date date = Calendar.getInstance().getTime();
                    ScaleMeasuredBean scaleData = buildBean(buildData(weight, date, resistance50, resistance500,
                            hasMeasuredResistance), mUser);
                    if (mBleState != STATE_MEASURE_COMPLETED) {
                        changeMeasureState(STATE_MEASURE_COMPLETED);
                        callback.onGetData(scaleData);
                    }
                }
                break;
            case 0x12:// 解读秤端与手机的状态
                // scaleType is recorded before the length check, so a 0x12 packet shorter than 10
                // bytes still updates it but gets no reply.
                scaleType = ConvertUtils.byte2Int(data[2]);
                if (data.length < 10) {
                    return;
                }

                // The start transition happens only while mBleState equals 1.
                if (!hasSendStartMeasure && mBleState == 1) {
                    hasSendStartMeasure = true;
                    changeMeasureState(STATE_START_MEASURE);
                }

                // Falls back to unit 1 when no scale config is loaded.
                int unit = 1;
                BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
                if (scaleConfig != null) {
                    unit = scaleConfig.getScaleUnit();
                }

                setScaleConfig(uuid, unit);
                break;
            case 0x14:// 回复确认
                // 0x14 packets are acknowledged with 20, while 0x10 packets are acknowledged with
                // 16.
                byte[] cmd = CmdBuilder.buildOverCmd(scaleType, 20);
                callback.onWriteScaleData(uuid, cmd);
                break;
        }
    }

    @Override
    public void sendFatAndBmiLevel(UUID uuid, double fat, int fatLevel, double bmi, int bmiLevel) {
        // Values go out in tenths, split into a high and a low byte. For example, 65.3 becomes
        // 653, sent as 0x02 and 0x8D. The cast truncates, so values must stay below 6553.6 to fit
        // 16 bits.
        int fatValue = (int) (fat * 10);
        int bmiValue = (int) (bmi * 10);

        // The 0x1F command carries a fixed 0x10, then the fat high and low bytes with the fat
        // level, then the BMI high and low bytes with the BMI level, in that order.
        byte[] cmd = CmdBuilder.buildCmd(0x1F, scaleType,
                0x10,
                fatValue >> 8, fatValue & 0x00FF,
                fatLevel,
                bmiValue >> 8, bmiValue & 0x00FF, bmiLevel);
        callback.onWriteScaleData(uuid, cmd);
    }
}
