/*
 * Decodes the notification frames a body-composition scale sends over BLE and writes back the
 * commands each frame calls for, such as acknowledgements, unit and backlight settings, time sync,
 * battery reads, production model data and fat/BMI levels. Raw bytes come in through decode, which
 * passes all data except a one-byte battery reading to decodeData; decodeData switches on the
 * first byte. The 0x12 status frame must arrive before the others are read correctly, because it
 * sets scaleType, weightRatio, the feature flags and currentTime. Those fields are then used by
 * the weight, stored-record and command-building paths.
 */
package com.dravanex.scale.decoder.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.support.annotation.RequiresApi;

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
import java.util.List;

public class QNDecoderImpl extends MeasureDecoder implements QNDecoder {
    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = "QNDecoderImpl";

    /**
     * Same object as the one passed to the superclass, kept here with its narrower type so the
     * QN-specific callbacks can be called.
     */
    protected QNDecoderCallback callback;

    /*秤的类型*/
    private int scaleType;

    /*测量到的信号量因子*/
    private double weightRatio = 100;

    /**
     * Stays 0 until the first 0x12 frame, then holds the moment that frame was handled; time,
     * model and scale commands all embed it.
     */
    private long currentTime = 0;

    /**
     * Last weighing-phase weight and when it came, used to judge whether the scale stood still
     * long enough for a full resistance measurement.
     */
    private double lastRealTimeWeight;
    private long lastRealTimeWeightTime;

    /*是否支持kg斤转换*/
    private boolean isSupportJin;
    /**
     * Feature flags read from the bit fields of the 0x12 frame; the battery, heart and
     * heart-modify flags are only updated when scaleType is 0xff.
     */
    private boolean isSupportSt;
    private boolean isSupportHeart;
    private boolean isSupportBattery;
    private boolean isSupportHeartModify;
    /**
     * Makes the switch to state 5 happen at most once per decoder, on the first full 0x12 frame
     * received while the state is 1.
     */
    private boolean hasSendStartMeasure;

    /**
     * Collects stored records from 0x23 frames until a batch is handed to the callback, after
     * which a fresh list replaces it.
     */
    private List<ScaleMeasuredBean> storeList = new ArrayList<>();

    /**
     * Category and unit are filled in here; the versions are added and the object is re-sent to
     * the listener on each full 0x12 frame.
     */
    private ScaleInfo mScaleInfo;


    /**
     * The scale unit is read from the shared config at construction, so a later unit change
     * through setupUnit does not update this ScaleInfo.
     */
    public QNDecoderImpl(BleScale mScale, BleUser mUser, QNDecoderCallback mCallback) {
        super(mScale, mUser, mCallback);
        callback = mCallback;

        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(mScale.getScaleCategory());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        mScaleInfo.setScaleUnit(scaleConfig.getScaleUnit());
    }

    /**
     * True for scale type 0x21, or when a 0xff-type scale reported heart support in its status
     * frame.
     */
    private boolean isHeartRateScale() {
        return scaleType == 0x21 || isSupportHeart;
    }

    /**
     * A one-byte read from the battery characteristic is reported as an unsigned level (byte 0xC8
     * gives 200); every other non-null value goes to decodeData.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void decode(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();

        if (data == null) return;

        if (characteristic.getUuid().equals(BleConst.UUID_BATTERY_INFO_READER) && data.length == 1) {
            callback.onGetBatteryInfo(data[0] & 0xff);
            return;
        }

        decodeData(data);
    }

    /**
     * Starts from a copy of the current user, then lets a long enough frame overwrite the fields
     * with the values the scale sent.
     */
    private BleUser buildUser(byte[] data) {
        BleUser user = new BleUser();

        user.setAthleteType(mUser.getAthleteType());
        user.setBirthday(mUser.getBirthday());
        user.setHeight(mUser.getHeight());
        user.setGender(mUser.getGender());
        user.setUserId(mUser.getUserId());
        user.setClothesWeight( mUser.getClothesWeight());

        if (data.length > 14) {
            // The byte is signed, so 0xFF becomes the string "-1".
            user.setScaleUserId(data[11] + "");
            // The scale sends 1 for one gender while the app uses 0 for it: byte 1 maps to 0,
            // anything else maps to 1.
            user.setGender((data[12] & 0xff) == 1 ? 0 : 1);
            user.setHeight((data[13] & 0xff));

            // The scale sends an age, not a birthday, so a birthday is derived from it through the
            // current user.
            int age = (data[14] & 0xff);
            user.setBirthday(mUser.getDataByAge(age));

            if (data.length > 18) {
                // Values are sent in tenths: a raw value of 235 gives a fat of 23.5.
                int fatValue = ConvertUtils.bytes2Int(data[15], data[16]);
                user.setFat(fatValue * 0.1);

                int bmiValue = ConvertUtils.bytes2Int(data[17], data[18]);
                user.setBmi(bmiValue * 0.1);
            }
        }

        return user;
    }

    /**
     * 写入秤的配置
     */
    private void writeScaleModel() {
        // Without a production config nothing is written; otherwise two frames go out in a fixed
        // order, model data after 300 ms and scale data after 500 ms.
        final ProductionConfig productionConfig = ProductionManager.getInstance().getProductionConfig();
        if (null == productionConfig) {
            return;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                byte[] modelCmd = CmdBuilder.buildModelData(scaleType, mScale.getMac(), currentTime);

                callback.onWriteModelData(modelCmd);
            }
        }, 300);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The battery setting is only included when the scale version is above 25 and the
                // BLE version is above 23, both taken from the last 0x12 frame.
                boolean needSetBattery = scaleVersion > 25 && bleVersion > 23 ? true : false ;
                byte[] scaleCmd = CmdBuilder.buildScaleData(isSupportHeartModify, scaleType, mScale.getMac(), needSetBattery, currentTime,
                        productionConfig.getInternalModel(), productionConfig.getMaxWeight(),
                        productionConfig.getMinWeight(), productionConfig.getOverWeight(),
                        productionConfig.getBatteryType(), productionConfig.getHeartRateFlag());
                callback.onWriteModelData(scaleCmd);
            }
        }, 500);
    }

    /**
     * Reply to onNeedSetFatAndBmiLevel on heart-rate scales. Values are sent in tenths and
     * truncated: 23.47 becomes 234, sent as high byte 0 and low byte 234.
     */
    @Override
    public void sendFatAndBmiLevel(double bodyfat, int bodyfatLevel, double bmi, int bmiLevel) {
        int _bodyfat = (int) (bodyfat * 10);

        int _bmi = (int) (bmi * 10);

        byte[] cmd = CmdBuilder.buildCmd(0x1f, scaleType, 0x10, _bodyfat >> 8, _bodyfat & 0xff, bodyfatLevel, _bmi >> 8, _bmi & 0xff, bmiLevel);

        callback.onWriteScaleData(cmd);
    }

    /**
     * 设置体重单位
     *
     * @param unit 单位
     */
    private void setScaleConfig(int unit, int interval) {
        // Maps the app unit to the scale's unit code, with fallbacks when the scale lacks support:
        // 4 becomes 0x01 if jin is unsupported, 8 becomes 0x02 if st is unsupported, and any
        // unknown unit stays 0x01.
        byte sUnit = 0x01;
        switch (unit) {
            case 2:
                sUnit = 0x02;
                break;

            case 4:
                sUnit = isSupportJin ? (byte)0x04 : 0x01;
                break;

            case 8:
                sUnit = isSupportSt ? (byte)0x08 : 0x02;
                break;

            default:
                break;
        }

        // Gender is flipped for the scale (app 1 is sent as 0, anything else as 1), the reverse of
        // the mapping in buildUser.
        byte[] cmd = CmdBuilder.buildCmd(0x13, scaleType, sUnit, interval, mUser.getHeight(), mUser.calcAge(), mUser.getGender() == 1 ? 0 : 1);


        callback.onWriteScaleData(cmd);
    }


    /**
     * Accepts only units 1, 2, 4 and 8. The unit is saved in the shared config before the command
     * is sent, and the saved backlight interval goes out with it.
     */
    @Override
    public boolean setupUnit(int unit) {
        if (unit != 1 && unit != 4 && unit != 2 && unit != 8)
            return false;

        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        setScaleConfig(unit, scaleConfig.getLightInterval());


        return true;
    }

    /**
     * The interval must be within 10 to 20 inclusive; 9 or 21 returns false and nothing is saved
     * or sent.
     */
    @Override
    public boolean setupLightTime(int interval) {
        if (interval < 10 || interval > 20)
            return false;

        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setLightInterval(interval);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        setScaleConfig(scaleConfig.getScaleUnit(), interval);

        return true;
    }

    /*测量阻抗*/
    private Runnable measureResistanceAction = new Runnable() {
        // Posted 1.5 s after each nonzero live weight and cancelled by every new live frame, so it
        // only runs once the weight has stopped arriving; it then moves from state 6 to 7 if a
        // nonzero weight was seen.
        @Override
        public void run() {
            if (lastRealTimeWeight != 0 && callback != null && mBleState == 6) {
                changeMeasureState(7);
            }
        }
    };


    @Override
    public void decodeData(byte[] data) {
        if (data == null || data.length == 0) return;
        // The first byte picks the frame type; frames shorter than a case needs are dropped by
        // that case's length check.
        switch (data[0]) {
            case 0x10: {    //实时体重数据

                if (data.length < 6) break;

                // Live weight comes from bytes 3 and 4, scaled by the ratio from the last 0x12
                // frame (100 until one arrives). Byte 5 then gives the phase: 0 weighing, 1
                // measuring resistance, 2 resistance done.
                double weight = decodeWeight(ConvertUtils.bytes2Int(data[3], data[4]), weightRatio);

                /*阻抗状态（0：称重中，1：测量阻抗中，2：测量阻抗完成）*/
                if (data[5] == 0) { //称重中
                    changeMeasureState(6);

                    lastRealTimeWeight = weight;
                    lastRealTimeWeightTime = System.currentTimeMillis();

                    double leftWeight = 0;

                    // A data[1] of 0x0e marks a frame whose bytes 11 and 12 carry the left-side
                    // weight; otherwise 0 is passed on.
                    if (data[1] == 0xe && data.length > 12) {   //高分辨率，单轴称分左秤数据和合计数据
                        leftWeight = decodeWeight(ConvertUtils.bytes2Int(data[11], data[12]), weightRatio);
                    }
                    callback.onGetRealTimeWeight(weight, leftWeight);

                    // Cancel before re-posting so only one pending resistance step exists; a zero
                    // weight leaves none posted.
                    mHandler.removeCallbacks(measureResistanceAction);

                    if (weight > 0)
                        mHandler.postDelayed(measureResistanceAction, 1500);

                } else if (data[5] == 1) {  //测量阻抗中

                    if (data.length < 10) break;

                    // Non-heart-rate scales get an acknowledgement here; heart-rate scales are
                    // instead sent their levels later through sendFatAndBmiLevel.
                    if(!isHeartRateScale()){
                        byte[] receiveCmd = CmdBuilder.buildOverCmd(scaleType, 0x10);
                        callback.onWriteScaleData(receiveCmd);
                    }

                    int resistance50 = ConvertUtils.bytes2Int(data[6], data[7]);
                    int resistance500 = ConvertUtils.bytes2Int(data[8], data[9]);


                    // Counts as a full measurement only when the final weight equals the last live
                    // weight and at least 4500 ms passed since that live frame; a weight that
                    // changed, or 4000 ms, gives false.
                    boolean hasMeasuredResistance = false;
                    if (lastRealTimeWeight == weight && System.currentTimeMillis() - lastRealTimeWeightTime >= 4500) {
                        hasMeasuredResistance = true;
                    }

                    QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量：" + hasMeasuredResistance);

                    BleScaleData scaleData = buildData(weight, System.currentTimeMillis(), resistance50, resistance500, hasMeasuredResistance);

                    if (data[1] == 0xe && data.length > 12) {   //高分辨率，单轴称分左秤数据和合计数据
                        double leftWeight = decodeWeight(ConvertUtils.bytes2Int(data[11], data[12]), weightRatio);
                        scaleData.setLeftWeight(leftWeight);
                    }

                    BleUser user = buildUser(data);

                    ScaleMeasuredBean bean = buildBean(scaleData, user);

                    // State 9 guards against reporting the same measurement twice when the frame
                    // repeats; heart-rate scales go to state 8 and wait for the caller to supply
                    // fat and BMI levels.
                    if(!isHeartRateScale()) {
                        if(mBleState != 9) {
                            changeMeasureState(9);
                            callback.onGetData(bean);
                        }
                    }else {
                        changeMeasureState(8);
                        callback.onNeedSetFatAndBmiLevel(bean);
                    }
                } else if (data[5] == 2) {  //测量阻抗完成

                    // The heart rate is read from byte 10, so this phase needs at least 11 bytes;
                    // the acknowledgement is sent to every scale type.
                    if (data.length < 11) break;

                    byte[] receiveCmd = CmdBuilder.buildOverCmd(scaleType, 0x10);
                    callback.onWriteScaleData(receiveCmd);

                    int resistance50 = ConvertUtils.bytes2Int(data[6], data[7]);
                    int resistance500 = ConvertUtils.bytes2Int(data[8], data[9]);

                    boolean hasMeasuredResistance = false;
                    if (lastRealTimeWeight == weight && System.currentTimeMillis() - lastRealTimeWeightTime >= 4500) {
                        hasMeasuredResistance = true;
                    }

                    QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量：" + hasMeasuredResistance);

                    BleScaleData scaleData = buildData(weight, System.currentTimeMillis(), resistance50, resistance500, hasMeasuredResistance);

                    if (data[1] == 0xe && data.length > 12) {   //高分辨率，单轴称分左秤数据和合计数据
                        double leftWeight = decodeWeight(ConvertUtils.bytes2Int(data[11], data[12]), weightRatio);
                        scaleData.setLeftWeight(leftWeight);
                    }

                    // Masked so a byte such as 0xB4 gives 180, not a negative number.
                    int heartRate = data[10] & 0xff;

                    scaleData.setHeartRate(heartRate);

                    BleUser user = buildUser(data);

                    ScaleMeasuredBean bean = buildBean(scaleData, user);

                    // Only the first completed frame is reported; later ones in state 9 are
                    // acknowledged but otherwise ignored.
                    if(mBleState != 9) {
                        changeMeasureState(9);
                        callback.onGetData(bean);
                    }
                }
                break;
            }

            case 0x12: {    //测量基本状态

                if (data.length < 3) break;

                // Scale type is taken from any frame of 3 or more bytes, even when the rest is too
                // short to read.
                scaleType = ConvertUtils.byte2Int(data[2]);

                if (data.length < 15) break;

                if(!hasSendStartMeasure && mBleState == 1) {
                    hasSendStartMeasure = true;
                    changeMeasureState(5);
                }

                // Versions from bytes 9 and 11 are kept in the superclass fields used by
                // writeScaleModel and sent on to the listener, if one is registered.
                scaleVersion = data[9];
                bleVersion = data[11];
                mScaleInfo.setBleVersion(bleVersion);
                mScaleInfo.setScaleVersion(scaleVersion);
                RealScaleInfoListener listener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();

                if(listener != null) {
                    listener.onScaleInfo(mScaleInfo);
                }

                //解析单位状态
                weightRatio = ((data[10] & 0x1) == 1) ? 100 : 10;

                // With no stored config, unit 1 and a 16 s interval are used.
                BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
                int targetUnit = bleScaleConfig == null ? 1 : bleScaleConfig.getScaleUnit();
                int interval = bleScaleConfig == null ? 16 : bleScaleConfig.getLightInterval();

                // Bits of byte 10: bit 0 picks the weight ratio, bits 1 and 2 flag jin and st
                // support, and for type 0xff bits 4 and 5 flag battery and heart rate, plus bit 6
                // of byte 12 for heart modify.
                isSupportJin = (data[10] >> 1 & 1) == 1;
                isSupportSt = (data[10] >> 2 & 1) == 1;
                if(scaleType == 0xff) {
                    isSupportBattery = (data[10] >> 4 & 1) == 1;
                    isSupportHeart = (data[10] >> 5 & 1) == 1;
                    isSupportHeartModify = (data[12] >> 6 & 1) == 1;
                }


                callback.getWriteScaleModel(mScale.getMac(), mScale.getModelId());
                callback.isHeartRateScale(isHeartRateScale());

                //首先同步单位
                setScaleConfig(targetUnit, interval);


                // Charging scales get a battery read 100 ms later; others are reported as -1 right
                // away.
                if (scaleType == 0x20 || isSupportBattery) {
                    QNLogUtils.log(TAG, "充电款秤");
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            QNLogUtils.log(TAG, "发送读取命令");
                            callback.readBattery();
                        }
                    }, 100L);
                } else {
                    callback.onGetBatteryInfo(-1);
                }

                // The delayed runnable reads currentTime when it runs, after this frame has stored
                // the current time below, so the time command carries this frame's moment.
                if (!callback.isHoltek()) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            byte[] timeCmd = CmdBuilder.builderTimeCmd(scaleType, currentTime);
                            callback.onWriteBleData(timeCmd);
                        }
                    }, 300);
                }

                currentTime = System.currentTimeMillis();

                break;
            }

            // For scales where isHoltek is true, the time is sent on each 0x14 frame instead of
            // once after the status frame.
            case 0x14: {  //心跳

                if (callback.isHoltek()) {
                    byte[] timeCmd = CmdBuilder.builderTimeCmd(scaleType, currentTime);
                    callback.onWriteBleData(timeCmd);
                }

                break;
            }

            // Without a production config the scale is sent command 0x22; with one, test data is
            // written and the model writes are queued.
            case 0x21: {
                if (null == ProductionManager.getInstance().getProductionConfig()) {
                    byte[] readyStoreCmd = CmdBuilder.buildCmd(0x22, scaleType);
                    callback.onWriteBleData(readyStoreCmd);
                } else {
                    byte[] testCmd = CmdBuilder.buildTestData(scaleType);
                    callback.onWriteModelData(testCmd);
                    writeScaleModel();
                }
                break;
            }

            // Each 0x23 frame carries one stored record; bytes 3 and 4 being equal ends the batch
            // and hands the list to the callback.
            case 0x23: {  //发送存储的数据

                if (data.length < 15) break;

                double weight = decodeWeight(ConvertUtils.bytes2Int(data[9], data[10]), weightRatio);
                // A zero weight adds no record but can still end a batch.
                if (weight == 0) {
                    if (data[3] == data[4] && storeList.size() > 0) {
                        callback.onGetStoreData(storeList);
                        storeList = new ArrayList<>();
                    }
                    return;
                }
                // Bytes 5 to 8 form a little-endian seconds count: bytes 10 00 00 00 give 16.
                long differTime = 0;
                for (int i = 0; i < 4; i++) {
                    differTime |= (data[5 + i] & 0xFFL) << (8 * i);
                }
                long now = System.currentTimeMillis();
                // The seconds count is added to a fixed base and converted to milliseconds.
                long millis = (946656000L + differTime) * 1000L;

                // Records dated after now or more than 365 days back are dropped, though they can
                // still end a batch.
                if (now < millis || now - millis > (long) 1000 * 60 * 60 * 24 * 365) {
                    if (data[3] == data[4] && storeList.size() > 0) {
                        callback.onGetStoreData(storeList);
                        storeList = new ArrayList<>();
                    }
                    return;
                }

                int resistance50 = ConvertUtils.bytes2Int(data[11], data[12]);
                int resistance500 = ConvertUtils.bytes2Int(data[13], data[14]);

                BleScaleData scaleData = buildData(weight, millis, resistance50, resistance500, false);

                // Heart rate from byte 15 only for heart-rate scales and frames longer than 15
                // bytes.
                if (isHeartRateScale() && data.length > 15) {
                    int heartRate = (data[15] & 0xff);

                    scaleData.setHeartRate(heartRate);
                }

                if (data[1] == 0xe && data.length > 17) {   //高分辨率，单轴称分左秤数据和合计数据
                    double leftWeight = decodeWeight(ConvertUtils.bytes2Int(data[16], data[17]), weightRatio);
                    scaleData.setLeftWeight(leftWeight);
                }

                // Stored records use the current user unchanged, unlike live results, which use
                // buildUser.
                ScaleMeasuredBean bean = buildBean(scaleData, mUser);

                storeList.add(bean);

                QNLogUtils.log(TAG, "storeList:" + storeList.size());
                if (data[3] == data[4]) {
                    if (storeList.size() > 0) {
                        callback.onGetStoreData(storeList);
                        storeList = new ArrayList<>();
                    }
                }
                break;
            }

            // The model id is logged as hex, byte 4 first, when present; then the production
            // config is cleared, so a later 0x21 frame sends 0x22 instead of rewriting the model.
            case 0x41:
                if (data.length > 4) {
                    String im = String.format("%02X%02X", data[4], data[3]);
                    QNLogUtils.log("获取型号:" + im);
                }
                ProductionManager.getInstance().setProductionConfig(null);
                callback.writeScaleModelSuccess();
                break;
        }
    }
}
