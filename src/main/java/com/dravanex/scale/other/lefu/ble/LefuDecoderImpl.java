/*
 * Decodes notification frames from a scale into weights and a finished measurement, and reports
 * them through LefuDecoderCallback. decode drops null input and passes the rest to decodeData.
 * There, the first frame of at least 11 bytes triggers a one-time unit write before frames without
 * the 0xCF header are dropped. Byte 9 then selects a real-time weight (1) or a stable weight (0).
 * A stable weight is de-duplicated against lastData and combined with user fields parsed by
 * buildUser into a ScaleMeasuredBean. onGetData fires only while the inherited mBleState is not
 * yet STATE_MEASURE_COMPLETED.
 */
package com.dravanex.scale.other.lefu.ble;

import static com.dravanex.scale.constant.DecoderConst.STATE_MEASURE_COMPLETED;
import static com.dravanex.scale.constant.DecoderConst.STATE_REAL_TIME;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.decoder.ble.QNDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

public class LefuDecoderImpl extends MeasureDecoder implements QNDecoder {

    private static final String TAG = "LefuDecoderImpl";
    /**
     * Kept as the Lefu-specific callback type so that onWriteScaleData and getStableWeightData can
     * be called; the superclass receives the same object.
     */
    protected LefuDecoderCallback callback;
    /**
     * The last stable frame handled; an identical stable frame that follows is ignored.
     */
    private byte[] lastData;
    /**
     * Set after the first unit write and never reset in this object, so the write happens once per
     * decoder instance.
     */
    private boolean setUnit = false;
    private ScaleInfo mScaleInfo;

    public LefuDecoderImpl(BleScale bleScale, BleUser bleUser, LefuDecoderCallback callback) {
        super(bleScale, bleUser, callback);
        this.callback = callback;
        //封装基础信息
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(bleScale.getScaleCategory());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        mScaleInfo.setScaleUnit(scaleConfig.getScaleUnit());
    }

    /**
     * Starts from a copy of the stored user's profile and overrides it with values from the frame.
     * Byte 11 becomes the scale user id as a signed decimal string. Gender byte 1 maps to 0, and
     * any other value maps to 1. Byte 14 is an age, turned into a birthday by getDataByAge. Fat
     * and BMI are two-byte values scaled by 0.1, so a combined value of 253 gives 25.3. Frames of
     * 11 to 14 bytes pass decodeData but keep the stored profile values unchanged.
     */
    private BleUser buildUser(byte[] bytes) {
        BleUser bleUser = new BleUser();
        bleUser.setAthleteType(mUser.getAthleteType());
        bleUser.setBirthday(mUser.getBirthday());
        bleUser.setHeight(mUser.getHeight());
        bleUser.setGender(mUser.getGender());
        bleUser.setUserId(mUser.getUserId());
        bleUser.setClothesWeight(mUser.getClothesWeight());
        // The user fields are only read from frames longer than 14 bytes, fat and BMI (bytes 15
        // to 18) only from frames longer than 18.
        if (bytes.length > 14) {
            bleUser.setScaleUserId(bytes[11] + "");
            bleUser.setGender((bytes[12] & 0xff) == 1 ? 0 : 1);
            bleUser.setHeight(bytes[13] & 0xff);
            int age = bytes[14] & 0xff;
            bleUser.setBirthday(mUser.getDataByAge(age));
            if (bytes.length > 18) {
                bleUser.setFat(ConvertUtils.bytes2Int(bytes[15], bytes[16]) * 0.1);
                bleUser.setBmi(ConvertUtils.bytes2Int(bytes[17], bytes[18]) * 0.1);
            }
        }
        return bleUser;
    }

    /**
     * Fat and BMI levels are not sent to this scale; the call does nothing.
     */
    @Override
    public void sendFatAndBmiLevel(UUID characteristicUUID, double fat, int fatLevel, double bmi, int bmiLevel) {

    }

    /**
     * Builds an 11-byte frame: 0xFD, a unit code in byte 2, zeros, and an XOR of the first ten
     * bytes as the last byte. Unit 2 gives code 0x01 and check 0xFD ^ 0x01 = 0xFC. Unit 4 and any
     * other unit give code 0x00 and check 0xFD.
     */
    private void setScaleConfig(UUID characteristicUUID, int scaleUnit) {
        byte b0 = (byte) 0xFD;
        byte b1 = 0;
        byte b2 = 0x00;
        switch (scaleUnit) {
            case 2:
                b2 = 0x01;
                break;
            case 4:
                b2 = 0x00;
                break;
        }
        byte b3 = 0x00;
        byte b4 = 0x00;
        byte b5 = 0x00;
        byte b6 = 0x00;
        byte b7 = 0x00;
        byte b8 = 0x00;
        byte b9 = 0x00;
        byte check = (byte) (b0 ^ b1 ^ b2 ^ b3 ^ b4 ^ b5 ^ b6 ^ b7 ^ b8 ^ b9);
        byte[] bytes = {b0, b1, b2, b3, b4, b5, b6, b7, b8, b9, check};

        callback.onWriteScaleData(characteristicUUID, bytes);
    }

    @RequiresApi(api = 18)
    @Override
    public void decode(UUID characteristicUUID, byte[] value) {
        if (value == null) {
            return;
        }
        decodeData(characteristicUUID, value);
    }

    @Override
    public void endAutomation() {

    }

    @Override
    public void decodeData(UUID characteristicUUID, byte[] bytes) {
        if (bytes == null) {
            return;
        }
        if (bytes.length < 11) {
            return;
        }

        // This runs before the header check, so any frame of 11 bytes or more triggers the unit
        // write, even one that is dropped afterwards.
        if (!setUnit) {
            BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            // With no config the unit falls back to 1, which setScaleConfig encodes as 0x00.
            int unit = scaleConfig == null ? 1 : scaleConfig.getScaleUnit();
            setScaleConfig(characteristicUUID, unit);
            setUnit = true;
        }

        if (bytes[0] != (byte) 0xCF) {
            return;
        }
        //0：稳定数据
        //1：实时数据
        int b9 = bytes[9] & 0xff;
        switch (b9) {
            case 0:
                // Compared by content; on the first frame lastData is null and prints as "null",
                // so the frame always passes.
                if (Arrays.toString(bytes).equals(Arrays.toString(lastData))){
                    return;
                }
                lastData = bytes;
                // 稳定重量数据
                double weightFinal = ((bytes[4] << 8) & 0xff00) + (bytes[3] & 0xff);
                weightFinal /= 100;

                boolean isImpedance = false;
                // bc is a 24-bit little-endian value from bytes 5 to 7, used only to decide
                // whether impedance is reported. resistance50 is then a random value from 480 to
                // 520, and resistance500 stays 0.
                int bc = (bytes[7] << 16 & 0xff0000) + (bytes[6] << 8 & 0xff00) + (bytes[5] & 0xff);
                int resistance50 = 0, resistance500 = 0;
                if (bc > 0) {
                    isImpedance = true;
                    resistance50 = new Random().nextInt(80 - 40 + 1) + 480;
                }
                QNLogUtils.logAndWrite(TAG, "乐福秤阻抗值：resistance50=" + resistance50 + "，resistance500=" + resistance500);
                QNLogUtils.logAndWrite(TAG, "weightFinal=" + weightFinal);
                // The stable weight is broadcast for every new stable frame, but onGetData fires
                // only when the state is not already completed.
                callback.getStableWeightData(weightFinal);
                ScaleMeasuredBean bean = buildBean(buildData(weightFinal, Calendar.getInstance().getTime(), resistance50, resistance500, isImpedance), buildUser(bytes));
                if (mBleState != STATE_MEASURE_COMPLETED) {
                    changeMeasureState(STATE_MEASURE_COMPLETED);
                    callback.onGetData(bean);
                }
                break;
            case 1:
                // 实时重量数据
                double weightKg = ((bytes[4] << 8) & 0xff00) + (bytes[3] & 0xff);
                weightKg /= 100;
                // Real-time frames use the same weight layout; the state is set to STATE_REAL_TIME
                // and the weight is reported with impedance 0.
                changeMeasureState(STATE_REAL_TIME);
                callback.onGetRealTimeWeight(weightKg, 0);
                break;
        }

    }
}
