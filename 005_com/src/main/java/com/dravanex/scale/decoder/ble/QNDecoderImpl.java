/*
 * Turns byte frames from a Bluetooth body scale into weights, impedances, heart rates, stored
 * records and scale capabilities, and writes reply commands back through the callback. Frames
 * reach decodeData, which dispatches on the first byte. The 0x12 info frame must come first,
 * because it sets scaleType, weightRatio, the unit flags and currentTime that later frames and
 * commands read. Measurement frames move the shared measure state through 6, 7, 8 and 9. Several
 * replies are posted on mHandler with delays, so their order on the wire follows the delay values
 * rather than the call order.
 */
package com.dravanex.scale.decoder.ble;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ProductionConfig;
import com.dravanex.scale.config.ProductionManager;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class QNDecoderImpl extends MeasureDecoder implements QNDecoder {

    private static final String TAG = "QNDecoderImpl";
    /**
     * Divisor passed to decodeWeight for every raw weight. It stays 100 until a 0x12 frame sets it
     * to 100 or 10 from bit 0 of byte 10.
     */
    private double weightRatio = 100;
    /**
     * 收到秤信息（0x12）时的时间戳
     */
    private long currentTime = 0;
    /**
     * Set by every real-time frame. The stable-frame branches compare it with the current time to
     * decide whether a full impedance measurement took place.
     */
    private long lastRealTimeWeightTime;

    /**
     * Last real-time weight. measureResistanceAction treats 0 as no load, and the stable branches
     * compare it with the final weight.
     */
    private double lastRealTimeWeight;

    /**
     * The same object handed to the superclass. It is kept here typed as QNDecoderCallback so that
     * the scale-specific callbacks can be reached.
     */
    protected QNDecoderCallback callback;

    /**
     * Holds stored 0x23 records until a frame with equal bytes 3 and 4 ends the batch. It is then
     * handed over whole and replaced by a new list, so the delivered list is never changed
     * afterwards.
     */
    private List<ScaleMeasuredBean> storeList = new ArrayList<>();
    /**
     * Category and unit are filled in here, and the versions on each 0x12 frame, before the info
     * is passed to any RealScaleInfoListener.
     */
    private ScaleInfo mScaleInfo;

    public QNDecoderImpl(BleScale mScale, BleUser mUser,
                         QNDecoderCallback mCallback) {
        super(mScale, mUser, mCallback);
        this.callback = mCallback;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(mScale.getScaleCategory());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        mScaleInfo.setScaleUnit(scaleConfig.getScaleUnit());
    }

    /**
     * Whether this scale measures heart rate.
     */
    private boolean isHeartRateScale() {
        // isSupportHeart is only set from a 0x12 frame whose scale type is 0xff, so other types
        // count as heart-rate scales only when their type byte is 33.
        return (scaleType == 33) || isSupportHeart;
    }

    /**
     * Posted 1.5 s after each real-time frame with a nonzero weight. Every new real-time frame
     * cancels it first, so it runs only after 1.5 s without real-time frames, and only while the
     * state is still 6. It then moves the state to 7.
     */
    private Runnable measureResistanceAction = new Runnable() {
        @Override
        public void run() {
            //immobilization has resistance data, then change state
            if (lastRealTimeWeight != 0 && callback != null && mBleState==6) {
                changeMeasureState(7);
            }
        }
    };

    /**
     * Ensures the change from state 1 to state 5 happens at most once per decoder instance,
     * however many 0x12 frames arrive.
     */
    private boolean hasSendStartMeasure;


    /**
     * Null frames are dropped. A one-byte frame on the battery characteristic is the battery
     * level, read as unsigned (0xFF gives 255). Every other frame goes to decodeData.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void decode(UUID uuid, byte[] bytes) {
        if (bytes == null) {
            return;
        }
        if (uuid.equals(BleConst.UUID_BATTERY_INFO_READER) && bytes.length == 1) {
            callback.onGetBatteryInfo(bytes[0] & 0xff);
        } else {
            decodeData(uuid, bytes);
        }
    }

    /**
     * Starts from a copy of the bound user's profile. When the frame is longer than 18 bytes, the
     * fields the scale reports at bytes 11 to 18 replace the copied ones.
     */
    private BleUser buildUser(byte[] resultData) {
        BleUser mNewBleUser = new BleUser();
        mNewBleUser.setAthleteType(mUser.getAthleteType());
        mNewBleUser.setBirthday(mUser.getBirthday());
        mNewBleUser.setHeight(mUser.getHeight());
        mNewBleUser.setGender(mUser.getGender());
        mNewBleUser.setUserId(mUser.getUserId());
        mNewBleUser.setClothesWeight(mUser.getClothesWeight());
        if (resultData.length > 18) {
            // The byte is signed, so 0xFF becomes the string "-1".
            mNewBleUser.setScaleUserId(resultData[11] + "");
            //user sex
            mNewBleUser.setGender((resultData[12] & 0xff) == 1 ? 0 : 1);

            //user height
            mNewBleUser.setHeight(resultData[13] & 0xff);
            // The scale sends an age, not a birth date, so mUser.getDataByAge turns it back into a
            // birthday.
            int age = resultData[14] & 0xff;
            mNewBleUser.setBirthday(mUser.getDataByAge(age));
            // Fat and BMI come in tenths: a raw 234 becomes 23.4.
            int fat = ConvertUtils.bytes2Int(resultData[15], resultData[16]);
            mNewBleUser.setFat(fat * 0.1d);
            int bmi = ConvertUtils.bytes2Int(resultData[17], resultData[18]);
            mNewBleUser.setBmi(bmi * 0.1d);
        }
        return mNewBleUser;
    }

    /**
     * Does nothing without a production config. Otherwise it queues two writes, the model data at
     * 300 ms and the scale data at 500 ms, so the model command always goes first. Both read
     * scaleType and currentTime when they run.
     */
    private void writeScaleModel(UUID uuid) {

        ProductionConfig productionConfig = ProductionManager.getInstance().getProductionConfig();
        if (null != productionConfig) {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    byte[] modelCmd = CmdBuilder.buildModelData(scaleType, mScale.getMac(),
                            currentTime);
                    callback.onWriteModelData(uuid,modelCmd);
                }
            }, 300);

            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // This local value depends only on the two versions from the last 0x12 frame
                    // and hides the field of the same name.
                    boolean isSupportBattery = scaleVersion > 25 && bleVersion > 23;
                    byte[] scaleCmd = CmdBuilder.buildScaleData(
                            isSupportHeartModify, scaleType,
                            mScale.getMac(), isSupportBattery, currentTime,
                            productionConfig.getInternalModel(),
                            productionConfig.getMaxWeight(),
                            productionConfig.getMinWeight(),
                            productionConfig.getOverWeight(),
                            productionConfig.getBatteryType(),
                            productionConfig.getHeartRateFlag());
                    callback.onWriteModelData(uuid,scaleCmd);
                }
            }, 500);
        }
    }


    /**
     * Protocol type from byte 2 of the 0x12 frame. It is stored even when that frame is too short
     * for the rest, and it goes into every command built here.
     */
    private int scaleType;
    private boolean isSupportJin;
    private boolean isSupportSt;
    private boolean isSupportHeart;
    private boolean isSupportBattery;
    /**
     * Set from bit 6 of byte 12, but only for scale type 0xff. It is used only by the scale-data
     * command in writeScaleModel.
     */
    private boolean isSupportHeartModify;

    /**
     * 设置称的参数
     *
     * @param unit     1:kg，2：lb, 4:斤, 8:st
     * @param interval
     */
    private void setScaleConfig(UUID uuid, int unit, int interval) {
        // Unit codes are 1 kg, 2 lb, 4 jin and 8 st. An unknown code falls back to 1.
        byte weightUnit = 0x01;
        // Units the scale cannot show are replaced: jin becomes kg, and st becomes lb. For
        // example, unit 8 on a scale without bit 2 of the flags sends 2.
        switch (unit) {
            case 2:
                weightUnit = 2;
                break;
            case 4:
                weightUnit = (byte) (isSupportJin ? 4 : 1);
                break;
            case 8:
                weightUnit = (byte) (isSupportSt ? 8 : 2);
                break;
        }
        // The user's gender is sent inverted (stored 1 is sent as 0), matching the inversion
        // buildUser applies to byte 12.
        byte[] cmd = CmdBuilder.buildCmd(19, scaleType, weightUnit,
                interval, mUser.getHeight(), mUser.calcAge(),
                mUser.getGender() == 1 ? 0 : 1);
        callback.onWriteScaleData(uuid,cmd);
    }

    /**
     * 发送一些命令给蓝牙秤
     */
    @Override
    public void sendFatAndBmiLevel(UUID uuid, double bodyfat, int bodyFatLevel, double bmi,
                                   int bmiLevel) {
        // Values are sent as whole tenths, truncated: a body fat of 23.47 becomes 234 and is split
        // into the high byte 0 and the low byte 234.
        int _bodyfat = (int) (bodyfat * 10);
        int _bmi = (int) (bmi * 10);
        // Command 31 with marker 0x10. For heart-rate scales it answers the
        // onNeedSetFatAndBmiLevel request raised by a stable 0x10 frame.
        byte[] cmd = CmdBuilder.buildCmd(31, scaleType,
                0x10, _bodyfat >> 8, _bodyfat & 0xff, bodyFatLevel,
                _bmi >> 8, _bmi & 0xff, bmiLevel);
        callback.onWriteScaleData(uuid, cmd);
    }

    /**
     * Each case checks the frame length before it reads fixed byte positions and returns quietly
     * if the frame is too short. The case labels are 0x10, 0x12, 0x14, 0x21, 0x23 and 0x41 in
     * decimal.
     */
    @Override
    public void decodeData(UUID uuid, byte[] resultData) {

        double weight;
        // An empty frame has no type byte to switch on.
        if (resultData.length == 0) {
            return;
        }
        // 0x10 0x12 0x14 0x21 0x23 0x41
        switch (resultData[0]) {
            // Measurement frame. The weight is at bytes 3 to 4, and byte 5 selects real-time (0),
            // stable (1) or stable with heart rate (2). Frames with 0x0e in byte 1 also carry a
            // second weight at bytes 11 to 12.
            case 16:
                if (resultData.length < 6) {
                    return;
                }
                weight = decodeWeight(ConvertUtils.bytes2Int(resultData[3], resultData[4]),
                        weightRatio);
                if (resultData[5] == 0) {
                    // 0x10 0x00 0x12 0x00 0xf5 0x00 0xd7 0x31 0x00 0x00 0x00 0x00 0x00 0x00 0x00
                    // 0x00 0x00
                    // 0x10 0x0e 0x13 0x01 0x77 0x00 0xd7 0x31 0x00 0x00 0x00 0x00 0x00 0x00 0x00
                    // 0x00 0x00
                    changeMeasureState(6);
                    // Both values are kept so that the later stable frame can be checked against
                    // them.
                    lastRealTimeWeight = weight;
                    lastRealTimeWeightTime = System.currentTimeMillis();
                    double leftWeight = 0;
                    // leftWeight stays 0 unless byte 1 is 0x0e and bytes 11 to 12 are present.
                    if (resultData[1] == 0x0e && resultData.length > 12) {
                        leftWeight = decodeWeight(
                                ConvertUtils.bytes2Int(resultData[11],
                                        resultData[12]), weightRatio);
                    }
                    callback.onGetRealTimeWeight(weight, leftWeight);
                    // Cancelling before reposting restarts the 1.5 s wait on each frame. A zero
                    // weight only cancels, so stepping off the scale never leads to state 7.
                    mHandler.removeCallbacks(measureResistanceAction);
                    if (weight > 0) {
                        mHandler.postDelayed(measureResistanceAction, 1500);
                    }
                } else if (resultData[5] == 1) {
                    // Bytes 6 to 9 hold the two resistance values, so frames shorter than 10 bytes
                    // are ignored.
                    if (resultData.length < 10) {
                        return;
                    }
                    // 0x10 0x00 0x12 0x00 0xeb 0x01 0x09 0x28 0x01 0xbe 0x2a 0x00 0x00 0x00 0x00
                    // 0x00 0x00 0x01
                    // 0x10 0x0e 0x13 0x01 0x7b 0x01 0x07 0x66 0x02 0x2f 0xff 0x00 0x00 0x00 0x00
                    // 0x00 0x00 0x01
                    // 0x10 0x12 0x12 0x00 0xc9 0x01 0x0b 0x56 0xff 0x88 0x32 0x00 0x00 0x00 0x00
                    // 0x00 0x00 0x01
                    if (!isHeartRateScale()) {
                        // Only non-heart-rate scales are told to stop here, because heart-rate
                        // scales keep measuring until the byte-5 value 2 frame.
                        byte[] receiveCmd = CmdBuilder.buildOverCmd(scaleType, 16);
                        callback.onWriteScaleData(uuid, receiveCmd);
                    }
                    // The two impedance readings, passed as a pair to buildData in the same order
                    // as in the stored-record case.
                    int resistance50 = ConvertUtils.bytes2Int(resultData[6], resultData[7]);
                    int resistance500 = ConvertUtils.bytes2Int(resultData[8],
                            resultData[9]);

                    // True only if the last real-time weight equals this weight and at least 4500
                    // ms have passed since the most recent real-time frame. For example, a
                    // real-time frame 5 s before a stable frame with the same weight gives true.
                    boolean isHasResistance = false;
                    // 实时重量不变且持续至少4.5秒，视为阻抗测量完整
                    if (lastRealTimeWeight == weight && (System.currentTimeMillis() - lastRealTimeWeightTime >= 4500)) {
                        isHasResistance = true;
                    }
                    QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量：" + isHasResistance);

                    // The record is timestamped with the phone's clock at the moment of decoding.
                    BleScaleData data = buildData(weight, Calendar.getInstance().getTime(),
                            resistance50, resistance500, isHasResistance);
                    if (resultData[1] == 0x0e && resultData.length > 12) {
                        double leftWeight = decodeWeight(
                                ConvertUtils.bytes2Int(resultData[11],
                                        resultData[12]), weightRatio);
                        data.setLeftWeight(leftWeight);

                    }
                    // Uses the scale's own user fields when the frame has more than 18 bytes,
                    // otherwise the bound user.
                    BleUser mNewBleUser = buildUser(resultData);
                    ScaleMeasuredBean scaleMeasuredData = buildBean(data, mNewBleUser);
                    // The state-9 check delivers the result once even if the scale repeats the
                    // stable frame. Heart-rate scales instead go to state 8 and ask the app for
                    // fat and BMI levels.
                    if (!isHeartRateScale()) {
                        if (mBleState != 9) {
                            changeMeasureState(9);
                            callback.onGetData(scaleMeasuredData);
                        }
                    } else {
                        changeMeasureState(8);
                        callback.onNeedSetFatAndBmiLevel(uuid, scaleMeasuredData);
                    }
                    // Called on every stable frame, including repeats already delivered through
                    // onGetData.
                    callback.getStableWeightData(weight);
                } else if (resultData[5] == 2) {//稳定心率数据 0x10 0x14 0x17 0x00 0xAE 0x02 0xFD 0xFD 0x00 0x0 0x41 0x00 0x00 0x00 0x00 0x00 0x00 0x032
                    // Byte 10 holds the heart rate, so 11 bytes is the minimum.
                    if (resultData.length < 11) {
                        return;
                    }
                    // 发送停测命令
                    byte[] receiveCmd = CmdBuilder.buildOverCmd(scaleType, 16);
                    // The heart-rate reading ends the measurement, so the stop command is sent on
                    // every scale type.
                    callback.onWriteScaleData(uuid, receiveCmd);
                    int resistance50 = ConvertUtils.bytes2Int(resultData[6], resultData[7]);
                    int resistance500 = ConvertUtils.bytes2Int(resultData[8],
                            resultData[9]);

                    boolean isHasResistance = false;
                    // 实时重量不变且持续至少4.5秒，视为阻抗测量完整
                    if (lastRealTimeWeight == weight && (System.currentTimeMillis() - lastRealTimeWeightTime >= 4500)) {
                        isHasResistance = true;
                    }
                    QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量：" + isHasResistance);

                    BleScaleData data = buildData(weight, Calendar.getInstance().getTime(),
                            resistance50, resistance500, isHasResistance);
                    if (resultData[1] == 0x0e && resultData.length > 12) {
                        double leftWeight = decodeWeight(
                                ConvertUtils.bytes2Int(resultData[11],
                                        resultData[12]), weightRatio);
                        data.setLeftWeight(leftWeight);

                    }
                    // Read as unsigned, so 0xB4 gives 180 beats per minute.
                    int heartRate = resultData[10] & 0xff;
                    data.setHeartRate(heartRate);
                    BleUser mNewBleUser = buildUser(resultData);
                    ScaleMeasuredBean scaleMeasuredData = buildBean(data, mNewBleUser);
                    // As in the stable case, a frame repeated in state 9 is not passed on again.
                    if (mBleState != 9) {
                        changeMeasureState(9);
                        callback.onGetData(scaleMeasuredData);
                    }
                }
                break;
            // Scale info frame. It configures the decoder and starts the handshake: the unit and
            // light settings, a battery read, and a time sync.
            case 18:
                // 0x12 0x95 0x19 0x00 0xc9 0x01 0x7d 0x24 0x17 0xd3 0x01 0x1e 0x00 0x00 0x09 0x0a 0x00 0x00
                // 0x12 0x00 0x00 0x95 0x19 0x00 0xc9 0x01 0x7d 0x27 0xc9 0x09 0x1c 0x02 0x00 0x00 0x00 0x23
                // 0x12 0x00 0x01 0x04 0x19 0x00 0xc8 0x01 0x7e 0x21 0xf5 0x67 0x17 0x02 0x00 0x82 0x0c 0x30
                if (resultData.length < 3) {
                    return;
                }
                // Stored before the length check, so a short info frame still sets the type used
                // by later commands.
                scaleType = ConvertUtils.byte2Int(resultData[2]);
                // Bytes 9 to 12 are read below, and frames under 15 bytes stop after only the type
                // has been stored.
                if (resultData.length < 15) {
                    return;
                }

                // Only the first info frame, while the state is 1, moves the state to 5.
                if (!hasSendStartMeasure && mBleState == 1) {
                    hasSendStartMeasure = true;
                    changeMeasureState(5);
                }

                // Versions are read as signed bytes, so values above 127 come out negative.
                // writeScaleModel compares them with 25 and 23.
                scaleVersion = resultData[9];
                bleVersion = resultData[11];
                mScaleInfo.setBleVersion(bleVersion);
                mScaleInfo.setScaleVersion(scaleVersion);
                RealScaleInfoListener realScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
                if (realScaleInfoListener!=null) {
                    realScaleInfoListener.onScaleInfo(mScaleInfo);
                }
                // Byte 10 is a capability bit field. Bit 0 set gives divisor 100, clear gives 10,
                // so a raw 1234 decodes with 100 or with 10 depending on this bit.
                weightRatio = (((resultData[10] & 0xff) >> 0 & 1) == 1) ? 100.0 : 10.0;
                BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
                // Without a saved config the defaults are kg (1) and a light interval of 16.
                int unit = (bleScaleConfig == null) ? 1 : bleScaleConfig.getScaleUnit();
                int interval = (bleScaleConfig == null) ? 16 : bleScaleConfig.getLightInterval();
                // Bits 1 and 2 tell setScaleConfig whether jin and st can be shown.
                isSupportJin = (((resultData[10] & 0xff) >> 1 & 1) == 1);
                isSupportSt = (((resultData[10] & 0xff) >> 2 & 1) == 1);
                // The battery and heart flags are read only for type 0xff and otherwise keep their
                // earlier values.
                if (scaleType == 0xff) {
                    isSupportBattery = (((resultData[10] & 0xff) >> 4 & 1) == 1);
                    isSupportHeart = (((resultData[10] & 0xff) >> 5 & 1) == 1);
                    isSupportHeartModify = (((resultData[12] & 0xff) >> 6 & 1) == 1);
                }
                // The app is told the model before setScaleConfig writes the unit command.
                callback.getWriteScaleModel(mScale.getMac(), mScale.getModelId());
                callback.isHeartRateScale(isHeartRateScale());
                setScaleConfig(uuid, unit, interval);
                // Type 0x20 or the battery bit causes a battery read after 100 ms. Other scales
                // report -1 at once.
                if (scaleType == 0x20 || isSupportBattery) {
                    QNLogUtils.log(TAG, "充电款秤");
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            QNLogUtils.log(TAG, "发送读取命令");
                            callback.readBattery(uuid);
                        }
                    }, 100);
                } else {
                    // -1 means the scale has no readable battery level.
                    callback.onGetBatteryInfo(-1);
                }
                // Non-Holtek scales get the time command 300 ms later. Holtek scales get it when a
                // 0x14 frame arrives.
                if (!callback.isHoltek()) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            byte[] timeCmd = CmdBuilder.builderTimeCmd(scaleType, currentTime);
                            callback.onWriteBleData(uuid, timeCmd);
                        }
                    }, 300);
                }
                // Set after the time-sync runnable is queued but before it runs, so that command
                // carries this new timestamp rather than the one from the previous info frame.
                currentTime = System.currentTimeMillis();
                break;
            // Holtek scales ask for the time with 0x14, and the timestamp saved on the last 0x12
            // frame is sent. It is 0 if no info frame has been seen yet.
            case 20:
                if (callback.isHoltek()) {
                    byte[] timeCmd = CmdBuilder.builderTimeCmd(scaleType, currentTime);
                    callback.onWriteBleData(uuid, timeCmd);
                }
                break;
            case 33:
                // 有生产配置时写入型号，否则准备接收存储数据
                if (null != ProductionManager.getInstance().getProductionConfig()) {
                    // With a production config, a test command is sent and writeScaleModel queues
                    // the model and scale data. Without one, command 34 asks the scale to start
                    // sending stored records.
                    byte[] testCmd = CmdBuilder.buildTestData(scaleType);
                    callback.onWriteModelData(uuid, testCmd);
                    writeScaleModel(uuid);
                } else {
                    byte[] readyStoreCmd = CmdBuilder.buildCmd(34,
                            scaleType);
                    callback.onWriteBleData(uuid,readyStoreCmd);
                }
                break;
            // Stored-record frame: weight at bytes 9 to 10, a 4-byte time at bytes 5 to 8,
            // impedances at bytes 11 to 14, and optional heart rate and second weight after that.
            case 35:
                if (resultData.length < 15) {
                    return;
                }
                // Uses the weightRatio from the last info frame, so stored records decode
                // correctly only after a 0x12 frame.
                weight = decodeWeight(
                        ConvertUtils.bytes2Int(resultData[9], resultData[10]),
                        weightRatio);
                // 0x23 0x00 0x06 0x00 0x06 0x57 0x01 0x5a 0x11 0xd7 0x31 0x00 0x00 0xfd 0xfd 0x00
                // 0x00
                // 0x23 0x00 0x04 0x00 0x06 0x57 0x1e 0x5a 0x1b 0x0e 0xa3 0x00 0x00 0xfd 0xfd 0x00
                // 0x00
                // 0x23 0x00 0x04 0x00 0x06 0x57 0x1e 0x5a 0x1b 0x0e 0xa3 0x00 0x00 0x00 0x00 0x00
                // 0x00
                // 0x23 0x00 0x06 0x00 0x06 0x57 0x01 0x5a 0x11 0xd7 0x31 0x00 0x00 0x00 0x00 0x00
                // 0x00
                if (weight == 0) {
                    // A zero weight adds no record but can still end the batch. Any records
                    // already collected are delivered when bytes 3 and 4 match.
                    if (resultData[3] == resultData[4] && storeList.size() > 0) {
                        callback.onGetStoreData(storeList);
                        storeList = new ArrayList<>();
                    }
                    return;
                }
                // The four time bytes are joined with the lowest byte first: bytes 0x10 0x00 0x00
                // 0x00 give 16 seconds.
                long testTime = 0;
                for (int i = 0; i < 4; i++) {
                    testTime |= ((resultData[i + 5] & 0xFFL) << (8 * i));
                }
                // Epoch offset in seconds, added to the time the scale sends.
                long startDay = 946656000;// 2000,1,1
                // Turned into milliseconds so it can be compared with System.currentTimeMillis and
                // used in a Date.
                long stdTestTime = 1000 * (startDay + testTime);
                long now = System.currentTimeMillis();
                // Records stamped in the future or more than 365 days ago are skipped, but the
                // batch can still end here. The L suffix makes the product a long: 31,536,000,000
                // does not fit in an int.
                if (now < stdTestTime || now - stdTestTime > 365 * 24 * 3600 * 1000L) {
                    if (resultData[3] == resultData[4] && storeList.size() > 0) {
                        callback.onGetStoreData(storeList);
                        storeList = new ArrayList<>();
                    }
                    return;
                }
                // Same impedance pair as the live stable frames. isHasResistance is always false
                // for stored records.
                int imped = ConvertUtils.bytes2Int(resultData[11], resultData[12]);
                int imped2 = ConvertUtils.bytes2Int(resultData[13], resultData[14]);

                BleScaleData data = buildData(weight, new Date(stdTestTime), imped, imped2, false);
                // Byte 15 is read as heart rate only on heart-rate scales and only when the frame
                // is longer than 15 bytes.
                if (isHeartRateScale() && resultData.length > 15) {
                    int heartRate = resultData[15] & 0xff;
                    data.setHeartRate(heartRate);
                }
                // The second weight needs byte 1 to be 0x0e and bytes 16 to 17 present.
                if (resultData[1] == 0x0e && resultData.length > 17) {
                    double leftWeight = decodeWeight(
                            ConvertUtils.bytes2Int(resultData[16], resultData[17]),
                            weightRatio);
                    data.setLeftWeight(leftWeight);
                }
                // Stored records always use the bound user, not user fields from the frame.
                ScaleMeasuredBean scaleMeasuredData = buildBean(data, mUser);
                storeList.add(scaleMeasuredData);
                QNLogUtils.log(TAG, "storeList:" + storeList.size());
                // The whole list is passed once bytes 3 and 4 are equal. A new list is started
                // after each delivery, so no record is passed twice.
                if (resultData[3] == resultData[4] && storeList.size() > 0) {
                    callback.onGetStoreData(storeList);
                    storeList = new ArrayList<>();
                }
                break;
            // Model reply. It is logged as four hex digits, byte 4 then byte 3: for example 0x12
            // and 0x34 give "1234".
            case 65:
                if (resultData.length < 5) {
                    return;
                }
                byte modelId = resultData[4];
                byte f = resultData[3];
                String im = String.format("%02X%02X", modelId, f);
                QNLogUtils.log("获取型号:" + im);
                // Clearing the production config means a later 0x21 frame asks for stored records
                // instead of writing the model again.
                ProductionManager.getInstance().setProductionConfig(null);
                callback.writeScaleModelSuccess();
                break;
            default:
                break;
        }
    }
}
