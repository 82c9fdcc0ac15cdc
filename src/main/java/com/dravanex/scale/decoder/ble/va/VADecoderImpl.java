/*
 * Decodes the frames of a VA scale, switching on the first byte of each frame, and builds the
 * commands it sends back through callback.onWriteBleData. A connection runs as a chain of replies.
 * The 0x12 hardware-info frame sets deviceType, the weight ratio and the capability flags and
 * sends the 0x13 config command. Its 0x14 reply starts time sync, the 0x21 reply starts user
 * deletion or user sync, and the 0xA1 replies lead to reading stored records. Live results and
 * stored records span several frames, which are collected in bodyDatas and bodyStoreDatas and
 * decoded by position once the last frame arrives. Live results are posted on mHandler after a 200
 * ms delay, and mBleState keeps a completed measurement from being delivered twice.
 */
package com.dravanex.scale.decoder.ble.va;

import static com.dravanex.scale.constant.DecoderConst.BASE_TIME_2000_YEAR_SECONDS;
import static com.dravanex.scale.constant.DecoderConst.MEASURE_FAT_CAST_TIME;
import static com.dravanex.scale.constant.DecoderConst.STATE_BODYFAT;
import static com.dravanex.scale.constant.DecoderConst.STATE_MEASURE_COMPLETED;
import static com.dravanex.scale.constant.DecoderConst.STATE_REAL_TIME;
import static com.dravanex.scale.constant.ScaleType.SCALE_BLE_VA_EIGHT;
import static com.dravanex.scale.constant.ScaleType.SCALE_BLE_VA_TN;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.EightVisitorAdjust;
import com.dravanex.scale.config.EightVisitorAdjustManager;
import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.config.ResistanceAdjustManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.EightResistanceData;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.VaCustomConfig;
import com.dravanex.scale.model.vaconfig.Buzzer;
import com.dravanex.scale.model.vaconfig.VaScaleConfig;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.model.recieve.OverwriteResistanceData;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The fields isSyncTime, isSyncUser and isRegister are only ever set in this class, never reset.
 * The time sync, the first user sync and the register-or-connect decision therefore each happen
 * once for the life of an instance. The capability flags keep whatever the last 0x12 frame
 * reported.
 */
public class VADecoderImpl extends MeasureDecoder implements VADecoder {

    private static final String TAG = "VADecoderImpl";

    /**
     * 成分数据是实际值
     */
    private static final int VALUE_TYPE_ORIGINAL = 0;

    /**
     * 成分数据是占体重的百分比
     */
    private static final int VALUE_TYPE_PERCENT = 1;

    /**
     * 设备类型
     */
    private int deviceType;
    /**
     * Factor passed to decodeWeightByMultiplication for every raw weight. It starts at 0.1 and
     * becomes 0.01 when bit 0 of the unit byte in the 0x12 frame is set, so any weight decoded
     * before that frame uses 0.1.
     */
    private double kgWeightRatio = 0.1;

    /**
     * 设备信息
     */
    protected int bleVersion, scaleVersion;

    /**
     * 成分数据的值类型，0-实际值，1-百分比
     */
    private int valueType;

    /**
     * 电极用户需要判断是注册还是获取存储数据
     */
    private Boolean isRegister;

    /**
     * 单位
     */
    private int lbPrecision;
    /**
     * Set when bit 1 or bit 2 of the 0x12 unit byte is set. setScaleConfig sends unit 4 only when
     * this holds and otherwise falls back to 1.
     */
    private boolean isSupportJin;
    /**
     * Mirrors bit 2 of the unit byte. It gates unit 8 in setScaleConfig, which sends 2 instead
     * when the flag is false.
     */
    private boolean isSupportStLb;
    /**
     * Needs both bit 1 and bit 2 of the unit byte. A unit byte of 0x02 gives isSupportJin but
     * neither st flag, while 0x06 sets all three. It gates unit 16, which otherwise falls back to
     * 2.
     */
    private boolean isSupportSt;

    /**
     * 个用户单位设置
     */
    private boolean isSupportUserSetting;

    /**
     * 电量
     */
    private boolean isSupportBattery;

    /**
     * 心率
     */
    private boolean isSupportHeart;

    /**
     * 是否交互过了时间，交互一次即可
     */
    private boolean isSyncTime;

    /**
     * 是否同步了用户信息
     */
    private boolean isSyncUser;

    /**
     * Bit 4 of byte 16 in the 0x12 frame. It is reported through getSupportFunction, and
     * setFatMeasurementSwitch returns false without it.
     */
    private boolean isSupportCloseMeasureFat;
    /**
     * Bit 5 of byte 16 in the 0x12 frame. identifyWeight sends nothing and returns false while
     * this is false.
     */
    private boolean isSupportAppIdentifyWeight;

    private boolean isSupportLAR;

    private boolean isSupportRestScreenTime;

    /**
     * Holds the scale category and unit copied in the constructor. The category is what every
     * branch between eight-electrode, TN and other scales tests, and it is set only in the
     * constructor.
     */
    private ScaleInfo mScaleInfo;
    /**
     * Receives every outgoing command through onWriteBleData and every decoded result. The same
     * object is also handed to the superclass constructor.
     */
    private VADecoderCallback callback;

    /**
     * 阻抗系数
     */
    private double kRatio = 0.1;

    /**
     * 最近一次收到实时重量的时间
     */
    private long lastRealTimeWeightTime;

    /**
     * 最近一次的实时重量
     */
    private double lastRealTimeWeight;

    /**
     * 判断实时数据是否发送稳定的重量
     */
    private boolean hasSendStableWeight;

    /**
     * Frames of one live measurement in arrival order. The 0x16 handler polls them out by
     * position, so a leftover frame from an earlier measurement would shift every field. For that
     * reason packet 1 of an eight-electrode completion burst and the TN stable frame both clear it
     * before adding.
     */
    private ConcurrentLinkedQueue<byte[]> bodyDatas = new ConcurrentLinkedQueue<>();
    /**
     * Same role for stored records. A 0x23 frame starts a record (clearing on TN and on
     * eight-electrode packet 1), 0x24 appends, and 0x25 appends and triggers decoding once the
     * expected frame count is reached.
     */
    private ConcurrentLinkedQueue<byte[]> bodyStoreDatas = new ConcurrentLinkedQueue<>();

    /**
     * 设置里的开关写入回应时使用的uuid
     */
    private UUID mSetScaleConfigUUID;

    /**
     * 历史数据
     */
    private List<ScaleMeasuredBean> storeList = new ArrayList<>();

    /**
     * 八电极秤游客测量结果
     */
    private ScaleMeasuredBean visitorEightBean;

    /**
     * 八电极测量数据接收超时，清空缓存并通知秤端结束
     */
    private Runnable measureDataReceiveTimeout = new Runnable() {
        @Override
        public void run() {
            // This timeout is posted 3000 ms after packet 1 of an eight-electrode completion burst
            // and cancelled when the 0x16 frame arrives. If it fires, the partial frames are
            // discarded and an over command carrying 0xFF is written with a null UUID.
            bodyDatas.clear();
            byte[] endCmd = CmdBuilder.buildOverCmd(deviceType, 0xFF);
            callback.onWriteBleData(null, endCmd);
        }
    };

    /**
     * Copies the scale category into mScaleInfo, and that category decides the decoding branch for
     * every later frame. The callback is kept both here and in the superclass.
     */
    public VADecoderImpl(BleScale bleScale, BleUser mUser, VADecoderCallback callback) {
        super(bleScale, mUser, callback);
        this.callback = callback;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(bleScale.getScaleCategory());
        // The shared config is read again in setScaleConfig, so a unit changed after construction
        // still reaches the scale in the next 0x13 command.
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        mScaleInfo.setScaleUnit(scaleConfig.getScaleUnit());
    }

    /**
     * Decodes the first frame of a three-frame stored record for non-eight scales. The layout is
     * user index at byte 5, a little-endian 32-bit timestamp at bytes 6–9, weight at 10–11, two
     * resistances at 12–15 and body fat in tenths at 16–17. The caller then layers the two
     * composition frames onto the returned bean.
     */
    private ScaleMeasuredBean buildStoreFirstData(final byte[] data) {
        int storeUserIndex = data[5] & 0xFF;
        int storeWeight = ConvertUtils.bytes2Int(data[10], data[11]);
        double storeBaseWeight = decodeWeightByMultiplication(storeWeight, kgWeightRatio);

        int storeR20KResistance = fourResTwoByte2Int(data[12], data[13]);
        int storeR100KResistance = fourResTwoByte2Int(data[14], data[15]);
        // Raw resistances of 60000 or more are replaced by 0 before building the data. For example
        // 61234 becomes 0, while 59999 is kept.
        if (storeR20KResistance >= 60000) {
            storeR20KResistance = 0;
        }
        if (storeR100KResistance >= 60000) {
            storeR100KResistance = 0;
        }
        int storeBT16Bodyfat = ConvertUtils.bytes2Int(data[16], data[17]);
        // Body fat arrives in tenths, so a raw 235 gives 23.5.
        double resultStoreBodyFat = 0.1 * storeBT16Bodyfat;

        long timeSeconds = 0x00;
        // Byte i is shifted left by 8*i, so bytes 0x10, 0x20, 0x30, 0x40 yield 0x40302010. The &
        // 0xFF stops bytes above 0x7F from sign-extending into the higher bits.
        for (int i = 0; i < 4; i++) {
            timeSeconds = ((0xFFL & (data[6 + i] & 0xFF)) << (i * 8)) | timeSeconds;
        }
        // The sum is treated as Unix seconds: it is multiplied by 1000 and given to Date, so the
        // constant shifts the scale's own seconds count onto the Unix epoch.
        long until1970 = timeSeconds + BASE_TIME_2000_YEAR_SECONDS;
        long storeMeasureTime = until1970 * 1000L;

        // Stored records are always built with this flag false. buildBodyFatInfo, by contrast,
        // derives it from the realtime weight history.
        boolean isCanUseResistance = false;

        BleScaleData storeData = buildData(storeBaseWeight, new Date(storeMeasureTime), storeR20KResistance, storeR100KResistance, isCanUseResistance);
        storeData.setMethod(mScale.getAlgorithm());
        storeData.setBodyfat(resultStoreBodyFat);

        // The record's user is a clone of mUser, and the stored index from byte 5 is written to
        // that clone rather than to mUser.
        ScaleMeasuredBean result = buildBean(storeData, mUser.clone());
        result.setScaleProtocolType(2);
        result.getUser().setUserIndex(storeUserIndex);
        return result;
    }

    /**
     * Fills BMI, water, muscle mass, visfat, body age, BMR and protein from the second composition
     * frame into resultBean's data. That data must already hold the weight, because percentage
     * values are converted with it.
     */
    private void buildSecBodyComposition(final byte[] data, ScaleMeasuredBean resultBean) {
        BleScaleData bleScaleData = resultBean.getData();
        int bmiInt = ConvertUtils.bytes2Int(data[3], data[4]);
        bleScaleData.setBmi(0.1 * bmiInt);

        int waterInt = ConvertUtils.bytes2Int(data[5], data[6]);
        bleScaleData.setWater(0.1 * waterInt);

        int muscleMassInt = ConvertUtils.bytes2Int(data[7], data[8]);
        // In percent mode a raw 452 with a 70 kg weight gives 0.1*452*70/100 = 31.64. In the other
        // mode the value is in hundredths, so a raw 3164 gives the same 31.64.
        if (valueType == VALUE_TYPE_PERCENT) {
            // 返回的肌肉量数据是肌肉率，需要转化成具体的体重数值
            double muscleMassDouble = 0.1 * muscleMassInt * bleScaleData.getWeight() / 100;
            bleScaleData.setMuscleMass(muscleMassDouble);
        } else {
            bleScaleData.setMuscleMass(muscleMassInt * 0.01);
        }
        int subfatInt = data[9] & 0xff;
        bleScaleData.setVisfat(subfatInt);

        int bodyAge = data[10] & 0xff;
        bleScaleData.setBodyAge(bodyAge);

        // Eight-electrode results skip BMR here, so whatever value the data already holds is kept.
        if (mScaleInfo.getScaleCategory() != SCALE_BLE_VA_EIGHT) {
            int bmrInt = ConvertUtils.bytes2Int(data[11], data[12]);
            bleScaleData.setBmr(bmrInt);
        }

        int proteinInt = ConvertUtils.bytes2Int(data[13], data[14]);
        bleScaleData.setProtein(0.1 * proteinInt);

        // Frames longer than 16 bytes carry a body fat value at bytes 15–16 that replaces the one
        // already set, and a heart rate at byte 17 when heart support was reported. Live
        // eight-electrode frames are exactly 16 bytes and skip this; their 19-byte stored frames
        // do not.
        if (data.length > 16) {
            double fatFreeWeightDouble = ConvertUtils.twoByte2Double(data[15], data[16], 0.1);
            bleScaleData.setBodyfat(fatFreeWeightDouble);

            if (isSupportHeart) {
                int heartRateInt = data[17] & 0xFF;
                bleScaleData.setHeartRate(heartRateInt);
            }
        }
    }

    /**
     * Reads the third composition frame: heart index (tenths, only with heart support), bone, lbm,
     * subfat, muscle, score and body shape. Bone and lbm follow the same percent-or-hundredths
     * rule as muscle mass.
     */
    private void buildThirdBodyComposition(final byte[] data, ScaleMeasuredBean resultBean) {
        BleScaleData bleScaleData = resultBean.getData();

        if (isSupportHeart) {
            int heartIndexInt = data[3] & 0xFF;
            bleScaleData.setHeartIndex(0.1 * heartIndexInt);
        }

        int boneInt = ConvertUtils.bytes2Int(data[4], data[5]);
        // Percent example: a raw 30 at 70 kg gives 0.1*30*70/100 = 2.1. In hundredths a raw 210
        // gives the same 2.1.
        if (valueType == VALUE_TYPE_PERCENT) {
            // 返回的骨量数据是骨量率，需要转化成具体的体重数值
            double bone = 0.1 * boneInt * bleScaleData.getWeight() / 100;
            bleScaleData.setBone(bone);
        } else {
            bleScaleData.setBone(boneInt * 0.01);
        }

        // Eight-electrode frames leave lbm and score unset here, as they do with BMR in the second
        // frame.
        if (mScaleInfo.getScaleCategory() != SCALE_BLE_VA_EIGHT) {
            int lbmInt = ConvertUtils.bytes2Int(data[6], data[7]);
            if (valueType == VALUE_TYPE_PERCENT) {
                // 返回的去脂体重数据是去脂体重率，需要转化成具体的体重数值
                double fatFreeMass = 0.1 * lbmInt * bleScaleData.getWeight() / 100;
                bleScaleData.setLbm(fatFreeMass);
            } else {
                bleScaleData.setLbm(lbmInt * 0.01);
            }
        }

        int subfatInt = ConvertUtils.bytes2Int(data[8], data[9]);
        bleScaleData.setSubfat(0.1 * subfatInt);

        int muscleInt = ConvertUtils.bytes2Int(data[10], data[11]);
        bleScaleData.setMuscle(0.1 * muscleInt);

        if (mScaleInfo.getScaleCategory() != SCALE_BLE_VA_EIGHT) {
            int scoreInt = ConvertUtils.bytes2Int(data[12], data[13]);
            bleScaleData.setScore(0.1 * scoreInt);
        }

        int bodyShape = data[14] & 0xff;
        bleScaleData.setBodyShape(bodyShape);
    }

    /**
     * Combines the five frames of a live eight-electrode measurement. The first three carry the
     * weight, the index at byte 2 of the first frame, twenty resistances and the body fat; the
     * fourth and fifth are the regular composition frames. Results for index 254, the index
     * syncUserInfo sends in visitor mode, follow a separate path and end in visitorEightBean for
     * the later 0x1E reply.
     */
    private ScaleMeasuredBean createEightData(final byte[] firstPackage, final byte[] secondPackage, final byte[] thirdPackage,
                                              final byte[] forthPackage, final byte[] fifthPackage) {
        int queueIndex = firstPackage[2] & 0xff;
        int weight = ConvertUtils.bytes2Int(firstPackage[5], firstPackage[6]);
        double baseWeight = decodeWeightByMultiplication(weight, kgWeightRatio);

        // 原始数据
        double originLH20K = eightResTwoByte2Double(firstPackage[7], firstPackage[8], kRatio);
        // Each resistance is two bytes scaled by kRatio. The first packet holds six values from
        // byte 7 on.
        double originLH100K = eightResTwoByte2Double(firstPackage[9], firstPackage[10], kRatio);
        double originRH20K = eightResTwoByte2Double(firstPackage[11], firstPackage[12], kRatio);
        double originRH100K = eightResTwoByte2Double(firstPackage[13], firstPackage[14], kRatio);
        double originLF20K = eightResTwoByte2Double(firstPackage[15], firstPackage[16], kRatio);
        double originLF100K = eightResTwoByte2Double(firstPackage[17], firstPackage[18], kRatio);

        // The second and third packets skip byte 4, so their first value sits at bytes 2–3 and the
        // next one at 5–6.
        double originRF20K = eightResTwoByte2Double(secondPackage[2], secondPackage[3], kRatio);
        double originRF100K = eightResTwoByte2Double(secondPackage[5], secondPackage[6], kRatio);
        double originT20K = eightResTwoByte2Double(secondPackage[7], secondPackage[8], kRatio);
        double originT100K = eightResTwoByte2Double(secondPackage[9], secondPackage[10], kRatio);
        // The last ten values carry no origin prefix. Both sets of ten go to buildEightData,
        // origin values last.
        double LH20K = eightResTwoByte2Double(secondPackage[11], secondPackage[12], kRatio);
        double LH100K = eightResTwoByte2Double(secondPackage[13], secondPackage[14], kRatio);
        double RH20K = eightResTwoByte2Double(secondPackage[15], secondPackage[16], kRatio);
        double RH100K = eightResTwoByte2Double(secondPackage[17], secondPackage[18], kRatio);

        double LF20K = eightResTwoByte2Double(thirdPackage[2], thirdPackage[3], kRatio);
        double LF100K = eightResTwoByte2Double(thirdPackage[5], thirdPackage[6], kRatio);
        double RF20K = eightResTwoByte2Double(thirdPackage[7], thirdPackage[8], kRatio);
        double RF100K = eightResTwoByte2Double(thirdPackage[9], thirdPackage[10], kRatio);
        double T20K = eightResTwoByte2Double(thirdPackage[11], thirdPackage[12], kRatio);
        double T100K = eightResTwoByte2Double(thirdPackage[13], thirdPackage[14], kRatio);
        double resultBodyfat = ConvertUtils.twoByte2Double(thirdPackage[15], thirdPackage[16], 0.1);

        QNLogUtils.logAndWrite(TAG, "originLH20K: " + originLH20K);
        QNLogUtils.logAndWrite(TAG, "originLH100K: " + originLH100K);
        QNLogUtils.logAndWrite(TAG, "originRH20K: " + originRH20K);
        QNLogUtils.logAndWrite(TAG, "originRH100K: " + originRH100K);
        QNLogUtils.logAndWrite(TAG, "originLF20K: " + originLF20K);
        QNLogUtils.logAndWrite(TAG, "originLF100K: " + originLF100K);
        QNLogUtils.logAndWrite(TAG, "originRF20K: " + originRF20K);
        QNLogUtils.logAndWrite(TAG, "originRF100K: " + originRF100K);
        QNLogUtils.logAndWrite(TAG, "originT20K: " + originT20K);
        QNLogUtils.logAndWrite(TAG, "originT100K: " + originT100K);
        QNLogUtils.logAndWrite(TAG, "LH20K: " + LH20K);
        QNLogUtils.logAndWrite(TAG, "LH100K: " + LH100K);
        QNLogUtils.logAndWrite(TAG, "RH20K: " + RH20K);
        QNLogUtils.logAndWrite(TAG, "RH100K: " + RH100K);
        QNLogUtils.logAndWrite(TAG, "LF20K: " + LF20K);
        QNLogUtils.logAndWrite(TAG, "LF100K: " + LF100K);
        QNLogUtils.logAndWrite(TAG, "RF20K: " + RF20K);
        QNLogUtils.logAndWrite(TAG, "RF100K: " + RF100K);
        QNLogUtils.logAndWrite(TAG, "T20K: " + T20K);
        QNLogUtils.logAndWrite(TAG, "T100K: " + T100K);

        // Heart rate is read from byte 17 of the third packet only with heart support; otherwise 0
        // is stored.
        int heart = 0;
        if (isSupportHeart) {
            heart = thirdPackage[17] & 0xFF;
        }

        // Completeness is judged from the origin left-hand 20K value alone, and only a value above
        // zero counts.
        boolean hasCompleteResistanceData = originLH20K > 0;
        QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量：" + hasCompleteResistanceData);

        // Live eight-electrode results are stamped with the phone's current time when the delayed
        // runnable runs, not with a time from the scale.
        BleScaleData bleScaleData = buildEightData(baseWeight, Calendar.getInstance().getTime(), hasCompleteResistanceData, LH20K, LH100K, RH20K, RH100K,
                LF20K, LF100K, RF20K, RF100K, T20K, T100K, originLH20K, originLH100K, originRH20K, originRH100K, originLF20K, originLF100K,
                originRF20K, originRF100K, originT20K, originT100K);
        // Method 7 is the same value syncUserInfo sends as the algorithm for eight-electrode
        // scales when quad method is off and athlete type is not 1.
        bleScaleData.setMethod(7);
        bleScaleData.setHeartRate(heart);

        ScaleMeasuredBean resultBean = buildBean(bleScaleData, mUser.clone());
        resultBean.setScaleProtocolType(2);
        resultBean.getUser().setUserIndex(queueIndex);

        // For registered users the third packet's body fat is set before calcEightData, so that
        // calculation sees it.
        if (resultBean.getUser().getUserIndex() != 254) {
            resultBean.getData().setBodyfat(resultBodyfat);
        }
        // calcEightData runs for visitors too, even though visitors receive no composition frames.
        resultBean.getData().calcEightData(resultBean.getUser(), true);

        if (resultBean.getUser().getUserIndex() != 254) {
            buildSecBodyComposition(forthPackage, resultBean);
            buildThirdBodyComposition(fifthPackage, resultBean);
            // Body fat is set again because buildSecBodyComposition overwrites it whenever its
            // frame is longer than 16 bytes.
            resultBean.getData().setBodyfat(resultBodyfat);
        }
        if (isSupportHeart) {
            bleScaleData.setHeartRate(heart);
        }


        if (resultBean.getUser().getUserIndex() != 254) {
            QNLogUtils.logAndWrite("VA八电极秤 用户 最终得到 " + resultBean.toString());
            return resultBean;
        } else {
            // Visitor results skip the composition frames. When an EightVisitorAdjust is
            // registered, its output for this scale's MAC replaces the bean. Either way the result
            // is kept in visitorEightBean for sendVaAdjustVisitorData and the 0x1E handler.
            visitorEightBean = resultBean;
            EightVisitorAdjust eightVisitorAdjustor = EightVisitorAdjustManager.getInstance().getEightVisitorAdjustor();
            if (eightVisitorAdjustor != null) {
                visitorEightBean = eightVisitorAdjustor.calcEightVisitorData(mScale.getMac(), resultBean, true);
            }
            QNLogUtils.logAndWrite("VA八电极秤 游客 最终得到 " + visitorEightBean);
            return visitorEightBean;
        }
    }

    /**
     * Builds a stored eight-electrode record from three 0x23 frames, a 19-byte 0x24 frame and the
     * 0x25 frame. The layout differs from the live one: user index at byte 1, a little-endian
     * timestamp at bytes 5–8, weight at 9–10, and twenty resistances running across the first
     * three frames.
     */
    private ScaleMeasuredBean createEightStorageData(final byte[] firstPackage, final byte[] secondPackage, final byte[] thirdPackage,
                                                     final byte[] forthPackage, final byte[] fifthPackage) {
        int storeUserIndex = firstPackage[1] & 0xFF;
        int storeWeight = ConvertUtils.bytes2Int(firstPackage[9], firstPackage[10]);
        double storeBaseWeight = decodeWeightByMultiplication(storeWeight, kgWeightRatio);

        double originLH20K = eightResTwoByte2Double(firstPackage[11], firstPackage[12], kRatio);
        double originLH100K = eightResTwoByte2Double(firstPackage[13], firstPackage[14], kRatio);
        double originRH20K = eightResTwoByte2Double(firstPackage[15], firstPackage[16], kRatio);
        double originRH100K = eightResTwoByte2Double(firstPackage[17], firstPackage[18], kRatio);
        // In the second and third frames values start at byte 1, then bytes 3–4 are skipped and
        // reading continues at byte 5.
        double originLF20K = eightResTwoByte2Double(secondPackage[1], secondPackage[2], kRatio);

        double originLF100K = eightResTwoByte2Double(secondPackage[5], secondPackage[6], kRatio);
        double originRF20K = eightResTwoByte2Double(secondPackage[7], secondPackage[8], kRatio);
        double originRF100K = eightResTwoByte2Double(secondPackage[9], secondPackage[10], kRatio);
        double originT20K = eightResTwoByte2Double(secondPackage[11], secondPackage[12], kRatio);
        double originT100K = eightResTwoByte2Double(secondPackage[13], secondPackage[14], kRatio);

        double LH20K = eightResTwoByte2Double(secondPackage[15], secondPackage[16], kRatio);
        double LH100K = eightResTwoByte2Double(secondPackage[17], secondPackage[18], kRatio);
        double RH20K = eightResTwoByte2Double(thirdPackage[1], thirdPackage[2], kRatio);
        double RH100K = eightResTwoByte2Double(thirdPackage[5], thirdPackage[6], kRatio);
        double LF20K = eightResTwoByte2Double(thirdPackage[7], thirdPackage[8], kRatio);

        double LF100K = eightResTwoByte2Double(thirdPackage[9], thirdPackage[10], kRatio);
        double RF20K = eightResTwoByte2Double(thirdPackage[11], thirdPackage[12], kRatio);
        double RF100K = eightResTwoByte2Double(thirdPackage[13], thirdPackage[14], kRatio);
        double T20K = eightResTwoByte2Double(thirdPackage[15], thirdPackage[16], kRatio);
        double T100K = eightResTwoByte2Double(thirdPackage[17], thirdPackage[18], kRatio);

        // Here resistance counts as usable when the non-origin left-hand 20K value is positive,
        // whereas the live path tests the origin value.
        boolean isCanUseResistance = false;
        double resultStoreLeftArmResistance20 = LH20K;
        if (resultStoreLeftArmResistance20 > 0) {
            isCanUseResistance = true;
        }
        QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量：" + isCanUseResistance);

        // Same little-endian decode as in buildStoreFirstData, taken from bytes 5–8 of the first
        // frame. The record keeps the scale's measurement time.
        long timeSeconds = 0x00;
        for (int i = 0; i < 4; i++) {
            timeSeconds = ((0x00000000000000FFL & (firstPackage[5 + i] & 0xFF)) << (i * 8)) | timeSeconds;
        }
        long until1970 = timeSeconds + BASE_TIME_2000_YEAR_SECONDS;
        long storeMeasureTime = until1970 * 1000L;

        BleScaleData bleScaleData = buildEightData(storeBaseWeight, new Date(storeMeasureTime), isCanUseResistance, LH20K, LH100K, RH20K, RH100K,
                LF20K, LF100K, RF20K, RF100K, T20K, T100K, originLH20K, originLH100K, originRH20K, originRH100K, originLF20K, originLF100K,
                originRF20K, originRF100K, originT20K, originT100K);
        bleScaleData.setMethod(7);

        ScaleMeasuredBean resultBean = buildBean(bleScaleData, mUser.clone());
        resultBean.setScaleProtocolType(2);
        resultBean.getUser().setUserIndex(storeUserIndex);

        // Records with index 240 (0xF0, the byte value that also makes the single-frame 0x23 path
        // skip generate()) get neither body fat nor composition. Other records take body fat from
        // bytes 15–16 of the 19-byte fourth frame before calcEightData runs. The composition
        // frames then apply, and the fourth frame's length means body fat is read again from the
        // same bytes.
        if (resultBean.getUser().getUserIndex() != 240) {
            double resultStoreBodyFat = ConvertUtils.twoByte2Double(forthPackage[15], forthPackage[16], 0.1);
            resultBean.getData().setBodyfat(resultStoreBodyFat);
            // 设置好体脂后重新计算八电极数据
            resultBean.getData().calcEightData(resultBean.getUser(), true);
            buildSecBodyComposition(forthPackage, resultBean);
            buildThirdBodyComposition(fifthPackage, resultBean);
        }

        QNLogUtils.logAndWrite("VA八电极秤 存储数据 最终得到 " + resultBean.toString());
        return resultBean;
    }

    /**
     * Decodes the first-frame layout shared by non-eight live results. Weight is at 5–6, two
     * resistances at 7–10 (zeroed at 60000 or more), body fat in tenths at 11–12 and heart rate at
     * 13. It serves both single-frame results and the first of the three TN frames.
     */
    private ScaleMeasuredBean buildBodyFatInfo(final byte[] datas) {
        int weight = ConvertUtils.bytes2Int(datas[5], datas[6]);
        double baseWeight = decodeWeightByMultiplication(weight, kgWeightRatio);

        int R20KResistance = fourResTwoByte2Int(datas[7], datas[8]);
        int R100KResistance = fourResTwoByte2Int(datas[9], datas[10]);
        if (R20KResistance >= 60000) {
            R20KResistance = 0;
        }
        if (R100KResistance >= 60000) {
            R100KResistance = 0;
        }
        // lastRealTimeWeightTime is refreshed only by unstable 0x10 frames, so the elapsed time
        // counts from the last moving reading. On non-eight scales every 0x10 frame, stable ones
        // included, stores lastRealTimeWeight. The equality therefore holds for the stable frame
        // itself unless another 0x10 frame arrived during the 200 ms delay.
        boolean hasCompleteResistanceData = false;
        // 同一重量持续4.5秒以上时视为有完整的阻抗
        if (lastRealTimeWeight == baseWeight && System.currentTimeMillis() - lastRealTimeWeightTime >= MEASURE_FAT_CAST_TIME) {
            hasCompleteResistanceData = true;
        }

        QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量：" + hasCompleteResistanceData);
        int BT16Bodyfat = ConvertUtils.bytes2Int(datas[11], datas[12]);
        double resultBodyFat = 0.1 * BT16Bodyfat;

        int HRInt = 0;
        if (isSupportHeart) {
            HRInt = datas[13] & 0xFF;
        }
        // The timestamp is taken when the delayed runnable builds the result, about 200 ms after
        // the frame arrived.
        BleScaleData bleScaleData = buildData(baseWeight, Calendar.getInstance().getTime(), R20KResistance, R100KResistance, hasCompleteResistanceData);
        bleScaleData.setMethod(mScale.getAlgorithm());
        bleScaleData.setHeartRate(HRInt);
        bleScaleData.setBodyfat(resultBodyFat);
        return buildBean(bleScaleData, mUser.clone());
    }

    /**
     * Sends the 0x13 configuration command: unit, screen-off delay and two custom function bytes
     * built from the user's VaCustomConfig. Without a shared config it falls back to unit 1 and
     * delay 16. The second function byte is filled only when the scale supports baby measurement.
     */
    private void setScaleConfig(UUID uuid) {
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        int scaleUnit = (bleScaleConfig == null) ? 1 : bleScaleConfig.getScaleUnit();
        int delayOffTime = (bleScaleConfig == null) ? 16 : bleScaleConfig.getLightInterval();
        int newKeyFunc0 = 0x00;
        int newKeyFunc1 = 0x00;

        if (mUser.getVaCustomConfig() != null) {
            newKeyFunc0 = mUser.getVaCustomConfig().getValue3HexIntByBit();
            if (mScale.isVaSupportBabyMeasure()) {
                newKeyFunc1 = mUser.getVaCustomConfig().getValue4HexIntByBit();
            }
        }

        // Requested units the scale cannot show are downgraded. 4 becomes 1 without isSupportJin,
        // 8 and 16 become 2 without their flags, and any value other than 2, 4, 8 or 16 becomes 1.
        int unitType;
        switch (scaleUnit) {
            case 4:
                unitType = isSupportJin ? 4 : 1;
                break;
            case 2:
                unitType = 2;
                break;
            case 8:
                if (isSupportStLb) {
                    unitType = 8;
                } else {
                    unitType = 2;
                }
                break;
            case 16:
                if (isSupportSt) {
                    unitType = 16;
                } else {
                    unitType = 2;
                }
                break;
            default:
                unitType = 1;
        }

        // Until a 0x12 frame has arrived, deviceType is still 0. The trailing 0x00 fills the last
        // argument slot of the command.
        byte[] cmd = CmdBuilder.buildCmd(0x13, deviceType, unitType, delayOffTime, newKeyFunc0, newKeyFunc1, 0x00);
        callback.onWriteBleData(uuid, cmd);
    }

    /**
     * @return true：支持发送该指令
     */
    private boolean sendVaScaleConfig() {
        // Sends only when the scale reports buzzer support; otherwise nothing is written and false
        // tells setBuzzerSwitch the change was not sent. When the user has no VaScaleConfig, a
        // default one is used for the command but not stored on the user.
        if (mScale.isVaSupportBuzzer()) {
            VaScaleConfig vaScaleConfig = mUser.getVaScaleConfig() != null
                    ? mUser.getVaScaleConfig() : new VaScaleConfig();
            byte[] buzzerCmd = vaScaleConfig.buildSendCmd(deviceType);
            callback.onWriteBleData(null, buzzerCmd);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null frames stop here, because decodeData reads datas[0] without a check.
     */
    @Override
    public void decode(UUID characteristicUUID, byte[] datas) {
        if (datas == null) {
            return;
        }
        decodeData(characteristicUUID, datas);
    }

    /**
     * Switches on the command byte in datas[0]. Each case reads fixed offsets, so a frame must be
     * at least as long as the highest index its command reads; only the composition and version
     * checks look at lengths.
     */
    @Override
    public void decodeData(UUID characteristicUUID, byte[] datas) {
        int queueIndex;
        switch (datas[0]) {
            // Eight-electrode scales put the stability value in byte 3 and two packet nibbles in
            // byte 4. Other scales use byte 4 for a three-state value: 0 for realtime, 1 for
            // measuring body fat and 2 for stable.
            case 0x10:
                // 实时体重
                if (mScaleInfo.getScaleCategory() == SCALE_BLE_VA_EIGHT) {
                    // 总包数
                    int totalPacketNum = (datas[4] >> 4) & 0x0F;
                    // 判断第一包
                    int mcuBoardPacketNum = datas[4] & 0x0F;
                    // For example, byte 4 = 0x31 gives totalPacketNum 3 and mcuBoardPacketNum 1,
                    // the first frame of a three-frame completion burst.
                    int isStablified = datas[3] & 0xFF;
                    int weight = ConvertUtils.bytes2Int(datas[5], datas[6]);
                    double baseWeight = decodeWeightByMultiplication(weight, kgWeightRatio);

                    // Only packet 1 updates lastRealTimeWeight. In packets 2 and 3, bytes 5–6 hold
                    // resistances, as createEightData reads them.
                    if (mcuBoardPacketNum == 0x01) {
                        lastRealTimeWeight = baseWeight;
                    }
                    // A realtime frame clears hasSendStableWeight, so the next stable phase
                    // reports its weight again, and it also stamps the time used by the resistance
                    // check.
                    if (isStablified == 0x00 && totalPacketNum == 0x01) {
                        hasSendStableWeight = false;
                        QNLogUtils.logAndWrite(TAG, "实时的重量数据");
                        changeMeasureState(STATE_REAL_TIME);
                        lastRealTimeWeightTime = System.currentTimeMillis();
                        callback.onGetRealTimeWeight(baseWeight, 0, mScale.is18888Screen(), lbPrecision);
                    } else if (isStablified == 0x01 && totalPacketNum == 0x01) {
                        QNLogUtils.logAndWrite(TAG, "正在测量体脂");
                        // 稳定中的重量回调
                        changeMeasureState(STATE_BODYFAT);
                        // The stable weight is reported once per weighing, and the eight-electrode
                        // path reports lastRealTimeWeight rather than this frame's weight.
                        if (!hasSendStableWeight) {
                            hasSendStableWeight = true;
                            callback.getStableWeightData(lastRealTimeWeight);
                        }
                        // 回调实时重量数据
                        callback.onGetRealTimeWeight(baseWeight, 0, mScale.is18888Screen(), lbPrecision);
                    } else if (totalPacketNum == 0x03) {
                        // 稳定重量回调
                        if (!hasSendStableWeight) {
                            hasSendStableWeight = true;
                            callback.getStableWeightData(lastRealTimeWeight);
                        }
                        QNLogUtils.logAndWrite(TAG, "收到VA八电极秤测量完成数据 当前包数: " + mcuBoardPacketNum + " 总包数: " + totalPacketNum);
                        // Packet 1 restarts the collection: any pending timeout is cancelled,
                        // leftovers are cleared and a fresh 3000 ms timeout is armed. Packets 2
                        // and 3 are appended, and other packet numbers are ignored.
                        if (mcuBoardPacketNum == 0x01) {
                            mHandler.removeCallbacks(measureDataReceiveTimeout);
                            bodyDatas.clear();
                            bodyDatas.add(datas);
                            mHandler.postDelayed(measureDataReceiveTimeout, 3000);
                        } else if (mcuBoardPacketNum == 0x02) {
                            bodyDatas.add(datas);
                        } else if (mcuBoardPacketNum == 0x03) {
                            bodyDatas.add(datas);
                        }
                        QNLogUtils.logAndWrite(TAG, "收到VA八电极秤测量完成数据 bodyDatas长度: " + bodyDatas.size());
                    }
                } else {
                    // On non-eight scales every 0x10 frame stores its weight as
                    // lastRealTimeWeight, the stable one included.
                    int isStablified = datas[4] & 0xFF;
                    int weight = ConvertUtils.bytes2Int(datas[5], datas[6]);
                    double baseWeight = decodeWeightByMultiplication(weight, kgWeightRatio);
                    lastRealTimeWeight = baseWeight;
                    if (isStablified == 0x00) {
                        hasSendStableWeight = false;
                        QNLogUtils.logAndWrite(TAG, "实时的重量数据");
                        changeMeasureState(STATE_REAL_TIME);
                        lastRealTimeWeightTime = System.currentTimeMillis();
                        callback.onGetRealTimeWeight(baseWeight, 0, mScale.is18888Screen(), lbPrecision);
                    } else if (isStablified == 0x01) {
                        QNLogUtils.logAndWrite(TAG, "正在测量体脂");
                        // 稳定中的重量回调
                        changeMeasureState(STATE_BODYFAT);
                        if (!hasSendStableWeight) {
                            hasSendStableWeight = true;
                            callback.getStableWeightData(lastRealTimeWeight);
                        }
                        // 回调实时重量数据
                        callback.onGetRealTimeWeight(baseWeight, 0, mScale.is18888Screen(), lbPrecision);
                    } else if (isStablified == 0x02) {
                        // 稳定重量回调
                        if (!hasSendStableWeight) {
                            // Unlike the eight-electrode path, the stable weight reported here is
                            // this frame's own weight.
                            hasSendStableWeight = true;
                            callback.getStableWeightData(baseWeight);
                        }

                        // VA TN屏多指标秤
                        if (mScaleInfo.getScaleCategory() == SCALE_BLE_VA_TN) {
                            // TN scales send their result as three frames. This stable frame
                            // becomes the first of them and the 0x16 handler finishes the job, so
                            // no over command is sent yet.
                            QNLogUtils.logAndWrite(TAG, "进入VA TN屏多指标逻辑");
                            bodyDatas.clear();
                            bodyDatas.add(datas);
                            return;
                        }
                        // 不需要回应 直接发送结束
                        QNLogUtils.logAndWrite(TAG, "本次测量完成");
                        // Other scales are done with this single frame. The over command with 0x10
                        // is written on the same characteristic at once, and the result is built
                        // 200 ms later on mHandler.
                        byte[] endCmd = CmdBuilder.buildOverCmd(deviceType, 0x10);
                        callback.onWriteBleData(characteristicUUID, endCmd);
                        final byte[] finalDatas = datas;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ScaleMeasuredBean bean = buildBodyFatInfo(finalDatas);
                                bean.setScaleProtocolType(2);
                                // mBleState prevents a second delivery: once
                                // STATE_MEASURE_COMPLETED is set, a later result built here is
                                // dropped.
                                if (mBleState != STATE_MEASURE_COMPLETED) {
                                    changeMeasureState(STATE_MEASURE_COMPLETED);
                                    bean.getData().setLbPrecision(lbPrecision);
                                    callback.onGetData(bean, mScale.is18888Screen());
                                }
                            }
                        }, 200);
                    }
                }
                break;
            // Middle composition frame, queued for every category. The 0x16 frame that follows
            // triggers decoding.
            case 0x15:
                bodyDatas.add(datas);
                break;

            case 0x16:
                // 人体成分数据
                bodyDatas.add(datas);
                if (mScaleInfo.getScaleCategory() == SCALE_BLE_VA_EIGHT) {
                    // The final frame has arrived, so the 3000 ms timeout is cancelled before the
                    // count is checked.
                    mHandler.removeCallbacks(measureDataReceiveTimeout);
                    // Five frames are expected: the three 0x10 completion packets, the 0x15 frame
                    // and this one. Any other count clears the queue and ends the session with an
                    // over command carrying 0xFF.
                    if (bodyDatas.size() == 5) {
                        final byte[] bodyData1 = bodyDatas.poll();
                        final byte[] bodyData2 = bodyDatas.poll();
                        final byte[] bodyData3 = bodyDatas.poll();
                        final byte[] bodyData4 = bodyDatas.poll();
                        final byte[] bodyData5 = bodyDatas.poll();

                        // The lengths must be exactly 20, 20, 20, 16 and 16; otherwise the already
                        // polled frames are dropped without an over command.
                        if (!(bodyData1.length == 20 && bodyData2.length == 20 && bodyData3.length == 20
                                && bodyData4.length == 16 && bodyData5.length == 16)) {
                            bodyDatas.clear();
                            QNLogUtils.logAndWrite(TAG, "VA八电极秤 人体成分数据长度异常");
                            return;
                        }

                        QNLogUtils.logAndWrite(TAG, "VA八电极秤 本次测量完成");
                        byte[] endCmd = CmdBuilder.buildOverCmd(deviceType, 0x10);
                        callback.onWriteBleData(characteristicUUID, endCmd);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ScaleMeasuredBean bean = createEightData(bodyData1, bodyData2, bodyData3, bodyData4, bodyData5);
                                if (mBleState != STATE_MEASURE_COMPLETED && bean != null) {
                                    // Registered users complete the measurement here. For index
                                    // 254 the adjusted visitor result is sent to the scale
                                    // instead, and delivery waits for the scale's 0x1E reply,
                                    // which also sets the completed state.
                                    if (bean.getUser().getUserIndex() != 254) {
                                        changeMeasureState(STATE_MEASURE_COMPLETED);
                                        bean.getData().setLbPrecision(lbPrecision);
                                        callback.onGetVATNData(bean, mScale.is18888Screen());
                                    } else {
                                        sendVaAdjustVisitorData(visitorEightBean);
                                    }
                                }
                            }
                        }, 200);
                    } else {
                        QNLogUtils.logAndWrite(TAG, "VA八电极秤 人体成分数据接收异常");
                        bodyDatas.clear();
                        byte[] endCmd = CmdBuilder.buildOverCmd(deviceType, 0x00FF);
                        callback.onWriteBleData(characteristicUUID, endCmd);
                    }
                    return;
                }

                // 不需要回应 直接发送结束
                if (bodyDatas.size() == 3) {
                    // The three TN frames (stable 0x10, 0x15, 0x16) are polled in order, leaving
                    // the queue empty.
                    final byte[] bodyData1 = bodyDatas.poll();
                    final byte[] bodyData2 = bodyDatas.poll();
                    final byte[] bodyData3 = bodyDatas.poll();
                    // Together the three frames must total at least 47 bytes; a shorter set is
                    // dropped without an over command.
                    if (bodyData1.length + bodyData2.length + bodyData3.length < 47) {
                        QNLogUtils.logAndWrite(TAG, "人体成分数据长度异常");
                        return;
                    }
                    QNLogUtils.logAndWrite(TAG, "本次测量完成");
                    byte[] endCmd = CmdBuilder.buildOverCmd(deviceType, 0x10);
                    callback.onWriteBleData(characteristicUUID, endCmd);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ScaleMeasuredBean bean;
                            // The first frame goes through buildBodyFatInfo, then the two
                            // composition frames layer onto the same data. The order matters
                            // because percentage values need the weight from the first frame.
                            bean = buildBodyFatInfo(bodyData1);
                            buildSecBodyComposition(bodyData2, bean);
                            buildThirdBodyComposition(bodyData3, bean);
                            bean.setScaleProtocolType(2);
                            if (mBleState != STATE_MEASURE_COMPLETED) {
                                changeMeasureState(STATE_MEASURE_COMPLETED);
                                bean.getData().setLbPrecision(lbPrecision);
                                callback.onGetVATNData(bean, mScale.is18888Screen());
                            }
                        }
                    }, 200);
                } else {
                    QNLogUtils.logAndWrite(TAG, "人体成分数据接收异常");
                }
                break;
            // Hardware info, the first reply of the handshake. It fixes deviceType for every later
            // command, along with the weight ratio and the capability flags, then sends the 0x13
            // configuration on the same characteristic.
            case 0x12:
                // 硬件信息
                deviceType = ConvertUtils.byte2Int(datas[2]);
                // Versions are stored as signed byte values, so a byte above 0x7F arrives as a
                // negative int.
                scaleVersion = datas[9];
                bleVersion = datas[11];
                callback.getScaleInfo(scaleVersion, bleVersion);
                byte supportingUnit = datas[10];
                // Example unit byte 0x25, with bits 0, 2 and 5 set: ratio 0.01, isSupportJin and
                // isSupportStLb true, isSupportSt false because bit 1 is clear, and heart support
                // true.
                kgWeightRatio = ((supportingUnit & 0x01) == 0x01) ? 0.01 : 0.1;
                isSupportJin = ((supportingUnit >> 1) & 0x01) == 0x01 || ((supportingUnit >> 2) & 0x01) == 0x01;
                boolean isBit1LB = ((supportingUnit >> 2) & 0x01) == 0x01;
                isSupportStLb = isBit1LB;
                isSupportSt = ((supportingUnit >> 1) & 0x01) == 0x01 && isBit1LB;
                isSupportUserSetting = ((supportingUnit >> 3) & 0x01) == 0x01;
                isSupportBattery = ((supportingUnit >> 4) & 0x01) == 0x01;
                isSupportHeart = ((supportingUnit >> 5) & 0x01) == 0x01;
                isSupportLAR = ((supportingUnit >> 7) & 0x01) == 0x01;
                // Bytes 15 and 16 are read as signed ints. Every flag is taken with & 0x01 after a
                // shift of at most 7, so sign extension never changes the extracted bit.
                int lightConfig = datas[15];
                isSupportRestScreenTime = ((lightConfig >> 5) & 0x01) == 0x01;
                int scaleConfigType0 = (datas[16]);
                // Shift binds tighter than &, so this is bit 1 of byte 16, either 0 or 1. It is
                // passed with every realtime weight and copied onto every result.
                this.lbPrecision = scaleConfigType0 >> 1 & 0x01;
                isSupportCloseMeasureFat = ((scaleConfigType0 >> 4) & 0x01) == 0x01;
                isSupportAppIdentifyWeight = ((scaleConfigType0 >> 5) & 0x01) == 0x01;
                mScale.setSupportOverwriteResistance(((scaleConfigType0 >> 7) & 0x01) == 0x01);
                boolean isUpdateUserInfoWithoutVisit = false;
                // Byte 17 is optional; a frame of 17 bytes or fewer leaves update-without-visit
                // off.
                if (datas.length > 17) {
                    int scaleConfigType1 = (datas[17]);
                    isUpdateUserInfoWithoutVisit = (scaleConfigType1 & 0x01) == 0x01;
                }
                callback.getSupportFunction(isSupportCloseMeasureFat, isSupportAppIdentifyWeight);
                mScale.setSupportUpdateUserInfoWithoutVisit(isUpdateUserInfoWithoutVisit);
                callback.getIsSupportUpdateUserInfoWithoutVisit(isUpdateUserInfoWithoutVisit);
                // The UUID is kept so the fat-measurement and baby-mode switches can resend 0x13
                // later. Those switches return false until this frame has been seen.
                mSetScaleConfigUUID = characteristicUUID;
                setScaleConfig(characteristicUUID);
                break;
            // Reply to 0x13. valueType comes from bit 0 of byte 3 and decides how the composition
            // frames are scaled. Only the first reply starts the time sync whose reply arrives as
            // 0x21.
            case 0x14:
                boolean isSuccess = datas[5] == 0x01;

                // 0-实际值 1-百分比
                valueType = datas[3] & 0x01;
                QNLogUtils.logAndWrite(TAG, "设置秤端单位与息屏时间的回复: " + isSuccess);
                if (!isSyncTime) {
                    isSyncTime = true;
                    syncTime();
                }

                // Frames of at least 11 bytes carry a hardware version at bytes 6–7.
                if (datas.length >= 11) {
                    int hardwareVersion = ConvertUtils.twoByte2Int(datas[6], datas[7]);
                    QNLogUtils.logAndWrite(TAG, "硬件版本号 " + hardwareVersion);
                    callback.getHardwareVersion(hardwareVersion);
                }

                callback.onStartInteracting();
                callback.onSetScaleConfigResult(isSuccess);
                break;
            // Middle frame of a stored record; decoding waits for 0x25.
            case 0x24:
                bodyStoreDatas.add(datas);
                break;
            case 0x25:
                bodyStoreDatas.add(datas);
                if (mScaleInfo.getScaleCategory() == SCALE_BLE_VA_EIGHT) {
                    // Eight-electrode stored records need exactly five queued frames. With any
                    // other count the frame simply stays queued and nothing is polled.
                    if (bodyStoreDatas.size() == 5) {
                        final byte[] bodyData1 = bodyStoreDatas.poll();
                        final byte[] bodyData2 = bodyStoreDatas.poll();
                        final byte[] bodyData3 = bodyStoreDatas.poll();
                        final byte[] bodyData4 = bodyStoreDatas.poll();
                        final byte[] bodyData5 = bodyStoreDatas.poll();
                        // 根据包的长度判断是否是完整的数据包
                        if (!(bodyData1.length == 20 && bodyData2.length == 20 && bodyData3.length == 20
                                && bodyData4.length == 19 && bodyData5.length == 16)) {
                            // The lengths must be 20, 20, 20, 19 and 16; mismatching frames are
                            // discarded, having already been polled.
                            QNLogUtils.logAndWrite(TAG, "VA八电极秤 存储数据人体成分数据长度异常");
                            return;
                        }
                        // Bytes 2 and 3 of the first frame are compared to detect the last record.
                        // When they match, every collected record is delivered as one list and
                        // storeList is emptied.
                        final int mcuDeviceStoreCurCount = bodyData1[2] & 0xFF;
                        final int mcuDeviceStoreTotalCount = bodyData1[3] & 0xFF;
                        ScaleMeasuredBean bean = createEightStorageData(bodyData1, bodyData2, bodyData3, bodyData4, bodyData5);
                        bean.getData().setLbPrecision(lbPrecision);
                        storeList.add(bean);
                        QNLogUtils.log(TAG, "storeList:" + storeList.size());
                        if (mcuDeviceStoreCurCount == mcuDeviceStoreTotalCount && storeList.size() > 0) {
                            // A copy is delivered, so clearing storeList does not empty the list
                            // the callback received.
                            ArrayList<ScaleMeasuredBean> cloneList = new ArrayList<>(storeList);
                            storeList.clear();
                            callback.onGetStoreData(cloneList, mScale.is18888Screen());
                        }
                    }
                    return;
                }
                // For other scales, three frames totalling at least 52 bytes make one record.
                // buildStoreFirstData decodes the 0x23 frame, then the two composition frames are
                // applied.
                if (bodyStoreDatas.size() == 3) {
                    final byte[] bodyData1 = bodyStoreDatas.poll();
                    final byte[] bodyData2 = bodyStoreDatas.poll();
                    final byte[] bodyData3 = bodyStoreDatas.poll();
                    // 根据包的长度判断是否是完整的数据包
                    if (bodyData1.length + bodyData2.length + bodyData3.length < 52) {
                        QNLogUtils.logAndWrite(TAG, "人体成分存储数据长度异常");
                        return;
                    }
                    // Here bytes 3 and 4 of the first frame are the two counts compared to find
                    // the last record.
                    final int mcuDeviceStoreCurCount = bodyData1[3] & 0xFF;
                    final int mcuDeviceStoreTotalCount = bodyData1[4] & 0xFF;
                    ScaleMeasuredBean resultBean = buildStoreFirstData(bodyData1);
                    buildSecBodyComposition(bodyData2, resultBean);
                    buildThirdBodyComposition(bodyData3, resultBean);
                    resultBean.getData().setLbPrecision(lbPrecision);
                    storeList.add(resultBean);
                    QNLogUtils.log(TAG, "storeList:" + storeList.size());
                    if (mcuDeviceStoreCurCount == mcuDeviceStoreTotalCount && storeList.size() > 0) {
                        ArrayList<ScaleMeasuredBean> cloneList = new ArrayList<>(storeList);
                        storeList.clear();
                        callback.onGetStoreData(cloneList, mScale.is18888Screen());
                    }
                }
                break;
            // Start of a stored record. Eight-electrode scales send it as packets 1–3, with the
            // packet number in the low nibble of byte 4 and the total in the high nibble. Other
            // scales send it once, with the counts at bytes 3 and 4 and the user at byte 5.
            case 0x23: {
                // 处理电极秤存数据的逻辑
                if (mScaleInfo.getScaleCategory() == SCALE_BLE_VA_EIGHT) {
                    final int mcuDeviceStoreCurCount = datas[3] & 0xFF;
                    final int storeTotalPackage = (datas[4] >> 4) & 0x0F;
                    final int mcuBoardPacketNum = datas[4] & 0x0F;
                    // A total of 0 in the high nibble means the scale has no stored records.
                    if (storeTotalPackage == 0x00) {
                        QNLogUtils.logAndWrite(TAG, "VA八电极 没有存储数据");
                        return;
                    }
                    QNLogUtils.logAndWrite(TAG, "curCNT: " + mcuDeviceStoreCurCount);
                    QNLogUtils.logAndWrite(TAG, "收到VA八电极秤存储数据 当前包数: " + mcuBoardPacketNum + " 总包数: " + storeTotalPackage);
                    QNLogUtils.logAndWrite(TAG, "收到VA八电极秤存储数据 bodyDatas长度: " + bodyStoreDatas.size());

                    if (mcuBoardPacketNum == 0x01) {
                        // Packet 1 clears any half-collected record before its timestamp is
                        // checked.
                        bodyStoreDatas.clear();
                        queueIndex = datas[2] & 0xFF;
                        int storeUserIndex = datas[1] & 0xFF;
                        QNLogUtils.logAndWrite(TAG, "totalCNT: " + queueIndex);
                        QNLogUtils.logAndWrite(TAG, "storeUserIndex: " + storeUserIndex);
                        long timeSeconds = 0x00;
                        for (int i = 0; i < 4; i++) {
                            timeSeconds = ((0x00000000000000FFL & (datas[5 + i] & 0xFF)) << (i * 8)) | timeSeconds;
                        }
                        long until1970 = timeSeconds + BASE_TIME_2000_YEAR_SECONDS;
                        long storeMeasureTime = until1970 * 1000L;
                        long current = System.currentTimeMillis();
                        // Records dated in the future or more than 31536000000 ms (365 × 24 × 3600
                        // × 1000) before now are dropped. If the dropped record is the last one,
                        // the records already collected are still delivered, because the flush in
                        // 0x25 will not run for it.
                        if (current < storeMeasureTime || (current - storeMeasureTime > 31536000000L)) {
                            // 存储的测量时间不正确，则丢弃数据
                            QNLogUtils.logAndWrite(TAG, "VA八电极秤 存储的测量时间不正确，则丢弃数据");
                            if (queueIndex == mcuDeviceStoreCurCount && storeList.size() > 0) {
                                ArrayList<ScaleMeasuredBean> cloneList = new ArrayList<>(storeList);
                                storeList.clear();
                                callback.onGetStoreData(cloneList, mScale.is18888Screen());
                            }
                            return;
                        }
                        // Only a packet 1 with a valid time is queued. After a drop, packets 2 and
                        // 3 and the following 0x24 and 0x25 frames still arrive, but the queue
                        // never reaches five frames, and the next packet 1 clears them.
                        bodyStoreDatas.add(datas);
                    } else if (mcuBoardPacketNum == 0x02) {
                        bodyStoreDatas.add(datas);
                    } else if (mcuBoardPacketNum == 0x03) {
                        bodyStoreDatas.add(datas);
                    }
                    return;
                }
                queueIndex = datas[3] & 0xFF;
                // For non-eight scales, a count of 0 at byte 3 means nothing is stored.
                if (queueIndex == 0) {
                    QNLogUtils.logAndWrite(TAG, "没有存储数据");
                    return;
                }
                final int mcuDeviceStoreCurCount = datas[4] & 0xFF;
                int storeUserIndex = datas[5] & 0xFF;
                QNLogUtils.logAndWrite(TAG, "totalCNT: " + queueIndex);
                QNLogUtils.logAndWrite(TAG, "curCNT: " + mcuDeviceStoreCurCount);
                QNLogUtils.logAndWrite(TAG, "storeUserIndex: " + storeUserIndex);
                long timeSeconds = 0x00;
                for (int i = 0; i < 4; i++) {
                    timeSeconds = ((0x00000000000000FFL & (datas[6 + i] & 0xFF)) << (i * 8)) | timeSeconds;
                }
                long until1970 = timeSeconds + BASE_TIME_2000_YEAR_SECONDS;
                long storeMeasureTime = until1970 * 1000L;
                long current = System.currentTimeMillis();
                // Same date window as the eight-electrode path; a dropped last record also flushes
                // what was collected.
                if (current < storeMeasureTime || (current - storeMeasureTime > 31536000000L)) {
                    // 距离存储的测量时间超过一年的，则丢弃数据
                    QNLogUtils.logAndWrite(TAG, "存储的测量时间不正确，则丢弃数据");
                    if (queueIndex == mcuDeviceStoreCurCount && storeList.size() > 0) {
                        ArrayList<ScaleMeasuredBean> cloneList = new ArrayList<>(storeList);
                        storeList.clear();
                        callback.onGetStoreData(cloneList, mScale.is18888Screen());
                    }
                    return;
                }

                // TN records continue in 0x24 and 0x25, so this frame is queued only as the first
                // of three, after the queue is cleared.
                if (mScaleInfo.getScaleCategory() == SCALE_BLE_VA_TN) {
                    QNLogUtils.logAndWrite(TAG, "存储数据 进入VA-TN逻辑");
                    bodyStoreDatas.clear();
                    bodyStoreDatas.add(datas);
                    return;
                }

                // Other scales carry the whole record in this one frame, with the same offsets
                // that buildStoreFirstData reads.
                int storeWeight = ConvertUtils.bytes2Int(datas[10], datas[11]);
                double storeBaseWeight = decodeWeightByMultiplication(storeWeight, kgWeightRatio);

                int storeR20KResistance = fourResTwoByte2Int(datas[12], datas[13]);
                int storeR100KResistance = fourResTwoByte2Int(datas[14], datas[15]);
                if (storeR20KResistance >= 60000) {
                    storeR20KResistance = 0;
                }
                if (storeR100KResistance >= 60000) {
                    storeR100KResistance = 0;
                }
                int BT16Bodyfat = ConvertUtils.bytes2Int(datas[16], datas[17]);
                double resultStoreBodyFat = 0.1 * BT16Bodyfat;

                boolean isCanUseResistance = false;

                BleScaleData storeData = buildData(storeBaseWeight, new Date(storeMeasureTime), storeR20KResistance, storeR100KResistance, isCanUseResistance);
                storeData.setMethod(mScale.getAlgorithm());

                ScaleMeasuredBean bean = buildBean(storeData, mUser.clone());
                bean.setScaleProtocolType(2);
                bean.getUser().setUserIndex(storeUserIndex);
                // For user bytes other than 0xF0 the bean passes through generate(), and body fat
                // is set on the generated bean. A null result drops this record before the flush
                // below. Records with 0xF0 keep the raw bean and no stored body fat.
                if (datas[5] != (byte) 0xF0) {
                    bean = bean.generate();
                    if (bean == null) {
                        return;
                    }
                    bean.getData().setBodyfat(resultStoreBodyFat);
                }
                bean.getData().setLbPrecision(lbPrecision);
                storeList.add(bean);
                QNLogUtils.log(TAG, "storeList:" + storeList.size());
                // Batch delivery for single-frame records. When the final record is dropped above,
                // the batch is delivered there instead.
                if (queueIndex == mcuDeviceStoreCurCount && storeList.size() > 0) {
                    ArrayList<ScaleMeasuredBean> cloneList = new ArrayList<>(storeList);
                    storeList.clear();
                    callback.onGetStoreData(cloneList, mScale.is18888Screen());
                }
                break;
            }
            // Reply to the function-switch command sent by sendVaScaleConfig; byte 3 equal to 1
            // means success.
            case 0x1A:
                boolean isSetSuccess = (datas[3] & 0xFF) == 0x01;
                QNLogUtils.logAndWrite(TAG, "设置功能开关结果 => " + isSetSuccess);
                callback.onSetVaScaleConfigResult(isSetSuccess);
                break;

            // Acknowledgements of the overwrite-resistance packets. 0x21 asks the callback for
            // step 2, the packIndex of the second packet; 0x22 reports 0; and 0x00 reports -1 to
            // stop.
            case (byte) 0xA5:
                int cmd = datas[2] & 0xff;
                if (cmd == 0x21) {
                    //设置第一包阻抗成功
                    QNLogUtils.logAndWrite(TAG, "反写阻抗第一包完成");
                    callback.tryOverwriteResistance(2);
                } else if (cmd == 0x22) {
                    //设置第二包阻抗成功
                    QNLogUtils.logAndWrite(TAG, "反写阻抗第二包完成");
                    callback.tryOverwriteResistance(0);
                } else if (cmd == 0x00) {
                    QNLogUtils.logAndWrite("反写阻抗失败，直接结束反写阻抗的任务");
                    callback.tryOverwriteResistance(-1);
                }
                break;

            // The scale's answer to sendVaAdjustVisitorData. The visitor result saved by
            // createEightData is delivered now, whatever byte 3 says, so an earlier visitor
            // measurement must have set visitorEightBean.
            case 0x1E:
                int visitorFlag = (datas[3] & 0xFF);
                QNLogUtils.logAndWrite(TAG, "访客模式平滑结果 => " + (visitorFlag == 0x01));
                if (mBleState != STATE_MEASURE_COMPLETED) {
                    changeMeasureState(STATE_MEASURE_COMPLETED);
                    visitorEightBean.getData().setLbPrecision(lbPrecision);
                    callback.onGetVATNData(visitorEightBean, mScale.is18888Screen());
                }
                break;

            // Time-sync reply. When the user has a VaScaleConfig, that config is sent first and
            // the user step waits 350 ms; otherwise the step is posted with no delay.
            case 0x21:
                QNLogUtils.logAndWrite(TAG, "同步时间的回复: " + (datas[3] == 0x01));

                long delayTime = 0;
                // 同步用户信息
                if (mUser.getVaScaleConfig() != null) {
                    // 发送当前的配置
                    sendVaScaleConfig();
                    delayTime = 350;
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // isSyncUser makes this step run once per instance. Pending deletions from
                        // WspUserDeleteConfig go first, and their 0xA1 delete reply then calls
                        // syncUserInfo.
                        if (!isSyncUser) {
                            isSyncUser = true;

                            List<VisitUser> deleteUserList = WspUserDeleteConfig.getInstance().getDeleteUser();

                            if (deleteUserList == null || deleteUserList.isEmpty()) {
                                // 没有需要删除的用户列表
                                syncUserInfo();
                            } else {
                                // 有需要删除的用户列表
                                ArrayList<VisitUser> cloneList = new ArrayList<>();
                                // The pending list is copied, then emptied and the global entry
                                // reset to null, so the same deletions are not picked up again.
                                cloneList.addAll(deleteUserList);
                                deleteUserList.clear();
                                // 先删除外面设置的待删除的用户
                                WspUserDeleteConfig.getInstance().setDeleteUser(null);
                                deleteUser(cloneList);
                            }
                        }
                    }
                }, delayTime);

                break;

            // Reply to identifyWeight. On success the overwrite-resistance sequence starts with 1,
            // the packIndex of the first resistance packet.
            case (byte) 0xA3:
                //设置用户识别重量权限 权限申请回复
                boolean avail = datas[2] == 0x01;
                QNLogUtils.log(TAG, "秤端回复设置识别重量结果 " + avail);
                callback.onGetIdentifyWeightResult(avail);
                if (avail) {
                    //如果权限申请成功，立刻让反写阻抗开始
                    callback.tryOverwriteResistance(1);
                } else {
                    QNLogUtils.logAndWrite("反写体重失败，直接结束反写阻抗的任务");
                    //权限申请失败，直接结束反写阻抗流程
                    callback.tryOverwriteResistance(-1);
                }
                break;

            // Replies to the 0xA0 user commands, with the comm type in byte 2, the user index in
            // byte 3 and the result in byte 4. Types 1 (register), 2 (visit) and 5 (update without
            // visit) have their own branches, and any other type is handled as a delete reply.
            case (byte) 0xA1: {
                // 用户操作的回复
                int userIndex = datas[3] & 0xFF;
                byte commType = datas[2];
                if (commType == 0x01) {
                    // 注册用户
                    UserRegisterResult registerResult = new UserRegisterResult();
                    boolean registerSuccess = datas[4] == 0x01;
                    registerResult.setSuccess(registerSuccess);
                    // After a successful registration the new index is stored on mUser and
                    // syncUserInfo runs again. Because the index is now above 0, that call sends a
                    // visit with comm type 2.
                    if (registerSuccess) {
                        registerResult.setUserIndex(userIndex);
                        registerResult.setUserId(mUser.getUserId());
                        mUser.setUserIndex(userIndex);
                        mUser.setNeedSyncUserInfo(true);
                        syncUserInfo();
                        QNLogUtils.logAndWrite(TAG, "注册用户成功,userIndex=" + userIndex);
                    } else {
                        registerResult.setUserId(mUser.getUserId());
                        QNLogUtils.logAndWrite(TAG, "注册用户失败，超过秤端最大用户");
                    }
                    callback.onUserRegisterResult(registerResult);
                } else if (commType == 0x02) {
                    // 访问用户
                    int visitResult = datas[4] & 0xFF;
                    UserVisitResult userVisitResult = new UserVisitResult();
                    userVisitResult.setUserIndex(userIndex);
                    userVisitResult.setVisitResult(visitResult);
                    callback.onUserVisitResult(userVisitResult);
                    QNLogUtils.logAndWrite(TAG, "用户(" + userIndex + ")访问结果：" + visitResult + "，1-访问成功 0-访问失败");
                    if (visitResult == 0x01) {
                        // 读取存储数据的用户位标记，非游客时加上当前用户
                        int readFlag = 1;
                        // Bit 0 is always requested, and a non-visitor index adds its own bit:
                        // index 3 gives (1 << 3) | 1 = 9. Byte value 0xFE (254) is the visitor
                        // index and adds nothing.
                        if (datas[3] != (byte) 0xFE) {
                            readFlag = (1 << userIndex) | readFlag;
                        }
                        byte[] flagBytes = ConvertUtils.int2Bytes(readFlag, 2);
                        // The mask goes out as two bytes in command 0x22, on the characteristic
                        // the reply came from.
                        byte[] readStoreCmd = CmdBuilder.buildCmd(0x22, deviceType, flagBytes[0], flagBytes[1]);
                        callback.onWriteBleData(characteristicUUID, readStoreCmd);
                        QNLogUtils.logAndWrite(TAG, "发送读取用户存储数据指令：" + ConvertUtils.bytesToHexStr(readStoreCmd));
                        // Eight-electrode scales then ask the registered ResistanceAdjust whether
                        // to offer resistance data, naming the scene by whether this connection
                        // began as a registration. isRegister is set by syncUserInfo, which sends
                        // the visit that leads here.
                        if (mScaleInfo.getScaleCategory() == SCALE_BLE_VA_EIGHT) {
                            ResistanceAdjust adjustAdapter = ResistanceAdjustManager.getInstance().getAdjustAdapter();
                            if (adjustAdapter != null) {
                                String scene = isRegister ? "scene_register_scale_user" : "scene_overwrite_when_connect";
                                adjustAdapter.shouldOfferEightResData(mScale.getMac(), scene, mUser.getUserId(),
                                        mScale.getScaleCategory());
                            }
                        }
                    }
                } else if (commType == 0x05) {
                    // 不访问直接更新用户信息
                    boolean updateSuccess = datas[4] == 0x01;
                    callback.onUpdateUserInfoWithoutVisit(userIndex, updateSuccess);
                } else {
                    // 删除用户
                    boolean deleteSuccess = datas[4] == 0x01;
                    // The delete result is reported under mUser's id, and syncUserInfo then
                    // registers or visits the current user.
                    UserDefinedDeleteResult deleteResult = new UserDefinedDeleteResult();
                    deleteResult.setDeleteSuccess(deleteSuccess);
                    callback.onDeleteUserResult(mUser.getUserId(), deleteResult);
                    QNLogUtils.logAndWrite(TAG, "删除用户结果： " + deleteSuccess);
                    QNLogUtils.logAndWrite(TAG, "开始同步用户信息");
                    syncUserInfo();
                }
                break;
            }

            default:
                break;
        }

    }

    @Override
    public void sendFatAndBmiLevel(UUID uuid, double fat, int fatLevel, double bmi, int bmiLevel) {
    }

    @Override
    public void endAutomation() {
    }

    /**
     * 同步时间
     */
    @Override
    public void syncTime() {
        // The phone's current time is sent with deviceType from the 0x12 frame, and the reply
        // arrives as 0x21.
        byte[] timeCmd = CmdBuilder.builderTimeCmd(deviceType, System.currentTimeMillis());
        callback.onWriteBleData(null, timeCmd);
    }

    /**
     * Sends the 0xA0 user command that registers, visits or enters visitor mode, depending on
     * mUser. The reply arrives as 0xA1.
     */
    @Override
    public void syncUserInfo() {
        // Gender 1 is sent as 0 and any other value as 1.
        int sex = mUser.getGender() == 1 ? 0 : 1;
        int age = mUser.calcAge();
        int ht = mUser.getHeight();
        // Height is clamped to 40–240, multiplied by 10 and sent as two bytes. For example, 250
        // becomes 240 and goes out as 2400, and 30 becomes 40 and goes out as 400.
        if (ht < 40) {
            ht = 40;
        } else if (ht > 240) {
            ht = 240;
        }
        byte[] dataHt = ConvertUtils.int2Bytes(ht * 10, 2);
        int alg = mUser.getAlgorithm();
        // On eight-electrode scales without quad method, the algorithm is replaced: 17 for athlete
        // type 1, otherwise 7.
        if (!mUser.isEightScaleUseQuadMethod() && mScaleInfo.getScaleCategory() == SCALE_BLE_VA_EIGHT) {
            alg = mUser.getAthleteType() == 1 ? 17 : 7;
        }
        int fatGrade = mUser.getFatGrade();
        int changeScaleBodyAge = mUser.isChangeScaleBodyAge() ? 1 : 0;
        // isRegister is decided on the first call only: true when not in visitor mode and the
        // index is -1. Later calls keep that value even after registration changes the index, so
        // the visit handler still knows how the connection began.
        if (isRegister == null) {
            isRegister = !mUser.isVisitorMode() && mUser.getUserIndex() == -1;
            QNLogUtils.logAndWrite("本次连接isRegister " + isRegister);
        }
        int commType;
        int userIndex;
        int keyByte0, keyByte1;
        // Visitor mode visits index 254 with fixed key bytes 0xFF and 0xEE instead of the user
        // key.
        if (mUser.isVisitorMode()) {
            commType = 0x02;
            userIndex = 254;
            keyByte0 = 0xff;
            keyByte1 = 0xee;
        } else {
            userIndex = mUser.getUserIndex();
            // An index of 0 or below registers with comm type 1 and index 0. A positive index
            // visits, with the user key split into two bytes.
            if (userIndex <= 0) {
                commType = 0x01;
                userIndex = 0x00;
                byte[] keyBytes = ConvertUtils.int2Bytes(mUser.getUserKey(), 2);
                keyByte0 = keyBytes[0];
                keyByte1 = keyBytes[1];
            } else {
                commType = 0x02;
                byte[] keyBytes = ConvertUtils.int2Bytes(mUser.getUserKey(), 2);
                keyByte0 = keyBytes[0];
                keyByte1 = keyBytes[1];
            }
        }
        byte[] sendCmd;
        // The body-age flag byte is appended only for scales that support it.
        if (mScale.isSupportChangeScaleBodyAge()) {
            sendCmd = CmdBuilder.buildCmd(0xA0, commType, userIndex, keyByte0, keyByte1, sex, age, dataHt[0], dataHt[1],
                    alg, fatGrade, changeScaleBodyAge);
        } else {
            sendCmd = CmdBuilder.buildCmd(0xA0, commType, userIndex, keyByte0, keyByte1, sex, age, dataHt[0], dataHt[1],
                    alg, fatGrade);
        }
        QNLogUtils.logAndWrite(TAG, "syncUserInfo: " + ConvertUtils.bytesToHexStr(sendCmd));
        callback.onWriteBleData(null, sendCmd);
    }

    /**
     * Sends the 0xA0 layout with comm type 5 for the given user, not mUser, and without the
     * visitor or eight-electrode algorithm changes. It returns false when mScale does not report
     * the feature, which byte 17 of the 0x12 frame sets.
     */
    @Override
    public boolean updateUserInfoWithoutVisit(BleUser user) {
        if (mScale.isSupportUpdateUserInfoWithoutVisit()) {
            int commType = 0x05;
            int userIndex = user.getUserIndex();
            int sex = (user.getGender() == 1) ? 0 : 1;
            int age = user.calcAge();
            int ht = user.getHeight();
            if (ht < 40) {
                ht = 40;
            } else if (ht > 240) {
                ht = 240;
            }
            byte[] dataHt = ConvertUtils.int2Bytes(ht * 10, 2);
            int alg = user.getAlgorithm();
            int fatGrade = user.getFatGrade();
            byte[] keyBytes = ConvertUtils.int2Bytes(user.getUserKey(), 2);
            byte keyByte0 = keyBytes[0];
            byte keyByte1 = keyBytes[1];

            byte[] sendCmd = CmdBuilder.buildCmd(0xA0, commType, userIndex, keyByte0, keyByte1, sex, age, dataHt[0], dataHt[1],
                    alg, fatGrade);
            QNLogUtils.logAndWrite(TAG, "syncUserInfo: " + ConvertUtils.bytesToHexStr(sendCmd));
            callback.onWriteBleData(null, sendCmd);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a mask where index n sets bit n-1, skipping indexes of 0 or below: indexes 1 and 3
     * give 0b101 = 5.
     */
    @Override
    public void deleteUser(ArrayList<VisitUser> deleteList) {
        int deleteBitIndex = 0x0;
        for (VisitUser visitUser : deleteList) {
            if (visitUser.getUserIndex() <= 0) {
                continue;
            }
            deleteBitIndex |= (0x00000001 << (visitUser.getUserIndex() - 1));
        }
        deleteUser(deleteBitIndex, 0);
    }

    /**
     * Same mask rule as deleteUser(ArrayList), applied to plain indexes.
     */
    @Override
    public void deleteUserByIndexes(List<Integer> list) {
        int deleteBitIndex = 0;
        for (int index : list) {
            if (index <= 0) {
                continue;
            }
            deleteBitIndex |= (0x00000001 << (index - 1));
        }
        deleteUser(deleteBitIndex, 0);
    }

    /**
     * Sends 0xA0 with comm type 4 whatever commType is passed. The mask goes in the user-index
     * slot, the key bytes are zero, and the remaining fields are the current user's profile
     * values.
     */
    @Override
    public void deleteUser(int deleteBitIndex, int commType) {
        commType = 0x04;
        int sex = mUser.getGender() == 1 ? 0 : 1;
        int age = mUser.calcAge();
        int ht = mUser.getHeight();
        if (ht < 40) {
            ht = 40;
        } else if (ht > 240) {
            ht = 240;
        }
        byte[] dataHt = ConvertUtils.int2Bytes(ht * 10, 2);
        int alg = mUser.getAlgorithm();
        int fatGrade = mUser.getFatGrade();

        byte keyByte0 = 0, keyByte1 = 0;
        byte[] sendCmd = CmdBuilder.buildCmd(0xA0, commType, deleteBitIndex, keyByte0, keyByte1, sex, age, dataHt[0], dataHt[1],
                alg, fatGrade);

        QNLogUtils.logAndWrite(TAG, "deleteUser: " + ConvertUtils.bytesToHexStr(sendCmd));
        callback.onWriteBleData(null, sendCmd);
    }

    /**
     * Replaces mUser and at once registers or visits the new user. isRegister keeps the value from
     * the first sync.
     */
    @Override
    public void switchUser(BleUser bleUser) {
        mUser = bleUser;
        QNLogUtils.logAndWrite(TAG, "switchUser: " + bleUser.getUserIndex());
        syncUserInfo();
    }

    /**
     * Only indexes 1–8 are accepted. The weight is sent ×100 as two bytes, high first: 60.5 gives
     * 6050 = 0x17A2, so 0x17 then 0xA2. The reply arrives as 0xA3.
     */
    @Override
    public boolean identifyWeight(Double weight) {
        //是否支持识别重量 && 重量是否有效 && 是否已经注册 && 用户索引是否有效
        if (isSupportAppIdentifyWeight && weight > 0.0 && mUser != null
                && mUser.getUserIndex() > 0 && mUser.getUserIndex() < 9) {
            int realWeight = (int) (weight * 100);
            int real0 = (realWeight >> 8) & 0xFF;
            int real1 = realWeight & 0xFF;
            //电极秤协议 重量乘以100
            byte[] sendCmd = CmdBuilder.buildCmd(0xA2, mUser.getUserIndex(), real0, real1);
            QNLogUtils.logAndWrite(TAG, "identifyWeight: " + ConvertUtils.bytesToHexStr(sendCmd));
            callback.onWriteBleData(null, sendCmd);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the switch in the user's VaCustomConfig, creating one if needed, and resends 0x13,
     * which reads function byte 0 from that config. Returns false before the 0x12 frame or without
     * support.
     */
    @Override
    public boolean setFatMeasurementSwitch(boolean enable, boolean isSendOnce) {
        if (isSupportCloseMeasureFat && mSetScaleConfigUUID != null) {
            VaCustomConfig vaCustomConfig = mUser.getVaCustomConfig() != null
                    ? mUser.getVaCustomConfig() : new VaCustomConfig();
            vaCustomConfig.setCloseMeasureFat(!enable);
            vaCustomConfig.setEffectDurable(isSendOnce);
            mUser.setVaCustomConfig(vaCustomConfig);
            setScaleConfig(mSetScaleConfigUUID);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same pattern for baby mode, which setScaleConfig sends in function byte 1 only when the
     * scale supports baby measurement.
     */
    @Override
    public boolean setBabyCarryingModelSwitch(boolean enable) {
        if (mScale.isVaSupportBabyMeasure() && mSetScaleConfigUUID != null) {
            VaCustomConfig vaCustomConfig = mUser.getVaCustomConfig() != null
                    ? mUser.getVaCustomConfig() : new VaCustomConfig();
            vaCustomConfig.setBabyMeasure(enable);
            mUser.setVaCustomConfig(vaCustomConfig);
            setScaleConfig(mSetScaleConfigUUID);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The buzzer setting is saved on the user even when the scale lacks buzzer support; the return
     * value only says whether it was sent. A saved config is also sent after the next time-sync
     * reply.
     */
    @Override
    public boolean setBuzzerSwitch(Buzzer buzzer) {
        VaScaleConfig vaScaleConfig = mUser.getVaScaleConfig() != null
                ? mUser.getVaScaleConfig() : new VaScaleConfig();
        vaScaleConfig.setBuzzerSetting(buzzer);
        mUser.setVaScaleConfig(vaScaleConfig);
        return sendVaScaleConfig();
    }

    /**
     * Writes the visitor values back to the scale. Scales with update-without-visit get command
     * 0x12 plus eight extra bytes (water, muscle mass, bone, visfat, body age); others get 0x0B
     * with body fat, BMI and muscle only.
     */
    @Override
    public void sendVaAdjustVisitorData(ScaleMeasuredBean dataBean) {
        if (dataBean == null) {
            QNLogUtils.logAndWrite(TAG, "sendAdjustVisitorData: bean is null");
            return;
        }
        int command = 0x0B;
        if (mScale.isSupportUpdateUserInfoWithoutVisit()) {
            command = 0x12;
        }
        int bodyfat0, bodyfat1, bmi0, bmi1, muscle0, muscle1;
        int water0, water1, muscleMass0, muscleMass1, bone0, bone1, subFat, bodyAge;
        // Tenth-scaled values are split into high and low bytes: body fat 23.5 gives 235, sent as
        // 0x00 then 0xEB. Muscle mass and bone use hundredths instead.
        bodyfat0 = (int) (dataBean.getData().getBodyfat() * 10);
        bodyfat1 = bodyfat0 & 0xff;
        bodyfat0 = (bodyfat0 >> 8) & 0xff;
        bmi0 = (int) (dataBean.getData().getBmi() * 10);
        bmi1 = bmi0 & 0xff;
        bmi0 = (bmi0 >> 8) & 0xff;
        muscle0 = (int) (dataBean.getData().getMuscle() * 10);
        muscle1 = muscle0 & 0xff;
        muscle0 = (muscle0 >> 8) & 0xff;
        water0 = (int) (dataBean.getData().getWater() * 10);
        water1 = water0 & 0xff;
        water0 = (water0 >> 8) & 0xff;
        muscleMass0 = (int) (dataBean.getData().getMuscleMass() * 100);
        muscleMass1 = muscleMass0 & 0xff;
        muscleMass0 = (muscleMass0 >> 8) & 0xff;
        bone0 = (int) (dataBean.getData().getBone() * 100);
        bone1 = bone0 & 0xff;
        bone0 = (bone0 >> 8) & 0xff;
        subFat = dataBean.getData().getVisfat();
        bodyAge = dataBean.getData().getBodyAge();

        List<Byte> cmd = new ArrayList<>();
        cmd.add((byte) 0x1C);
        cmd.add((byte) command);
        cmd.add((byte) deviceType);
        cmd.add((byte) 0x10);
        cmd.add((byte) bodyfat0);
        cmd.add((byte) bodyfat1);
        cmd.add((byte) bmi0);
        cmd.add((byte) bmi1);
        cmd.add((byte) muscle0);
        cmd.add((byte) muscle1);
        if (mScale.isSupportUpdateUserInfoWithoutVisit()) {
            cmd.add((byte) water0);
            cmd.add((byte) water1);
            cmd.add((byte) muscleMass0);
            cmd.add((byte) muscleMass1);
            cmd.add((byte) bone0);
            cmd.add((byte) bone1);
            cmd.add((byte) subFat);
            cmd.add((byte) bodyAge);
        }

        // Checksum: Byte values are signed, but only the low 8 bits of the sum are kept, so the
        // result equals the unsigned byte sum modulo 256.
        int sum = 0x00;
        for (int i = 0; i < cmd.size(); i++) {
            sum += cmd.get(i);
        }

        cmd.add((byte) sum);
        byte[] bytes = ConvertUtils.listToBytes(cmd);
        QNLogUtils.logAndWrite(TAG, "sendAdjustVisitorData: " + ConvertUtils.bytesToHexStr(bytes));
        callback.onWriteBleData(null, bytes);
    }

    /**
     * Sends one of two 0xA4 packets of eight-electrode resistances for resistanceModel's user
     * index. packIndex 1 carries LF20, LF100, RF20, RF100 and LH20 with marker 0x21; packIndex 2
     * carries the other five with 0x22; any other packIndex sends nothing. The 0xA5 case handles
     * each acknowledgement.
     */
    @Override
    public void overwriteResistance(int packIndex, OverwriteResistanceData resistanceModel) {
        if (resistanceModel == null || resistanceModel.getData() == null) {
            return;
        }

        if (1 == packIndex) {
            //第一包
            EightResistanceData eightResistanceData = resistanceModel.getData();
            int tempResistance = 0;
            //LF20
            tempResistance = (int) (eightResistanceData.getResistanceLF20() * 10);
            // Each value is multiplied by 10, truncated, split high byte first, and each byte is
            // passed through resistanceCrypt. For example, 412.5 gives 4125 = 0x101D, so 0x10 and
            // 0x1D are the bytes encoded.
            int LF20_0 = (tempResistance >> 8) & 0xFF;
            int LF20_1 = tempResistance & 0xFF;
            LF20_0 = resistanceCrypt(LF20_0);
            LF20_1 = resistanceCrypt(LF20_1);
            //LF100
            tempResistance = (int) (eightResistanceData.getResistanceLF100() * 10);
            int LF100_0 = (tempResistance >> 8) & 0xFF;
            int LF100_1 = tempResistance & 0xFF;
            LF100_0 = resistanceCrypt(LF100_0);
            LF100_1 = resistanceCrypt(LF100_1);
            //RF20
            tempResistance = (int) (eightResistanceData.getResistanceRF20() * 10);
            int RF20_0 = (tempResistance >> 8) & 0xFF;
            int RF20_1 = tempResistance & 0xFF;
            RF20_0 = resistanceCrypt(RF20_0);
            RF20_1 = resistanceCrypt(RF20_1);
            //RF100
            tempResistance = (int) (eightResistanceData.getResistanceRF100() * 10);
            int RF100_0 = (tempResistance >> 8) & 0xFF;
            int RF100_1 = tempResistance & 0xFF;
            RF100_0 = resistanceCrypt(RF100_0);
            RF100_1 = resistanceCrypt(RF100_1);
            //LH20
            tempResistance = (int) (eightResistanceData.getResistanceLH20() * 10);
            int LH20_0 = (tempResistance >> 8) & 0xFF;
            int LH20_1 = tempResistance & 0xFF;
            LH20_0 = resistanceCrypt(LH20_0);
            LH20_1 = resistanceCrypt(LH20_1);
            //build command
            List<Byte> cmd = new ArrayList<>();
            cmd.add((byte) 0xA4);
            cmd.add((byte) 0x0F);
            cmd.add((byte) resistanceModel.getUserIndex());
            cmd.add((byte) 0x21);
            cmd.add((byte) LF20_0);
            cmd.add((byte) LF20_1);
            cmd.add((byte) LF100_0);
            cmd.add((byte) LF100_1);
            cmd.add((byte) RF20_0);
            cmd.add((byte) RF20_1);
            cmd.add((byte) RF100_0);
            cmd.add((byte) RF100_1);
            cmd.add((byte) LH20_0);
            cmd.add((byte) LH20_1);

            // The checksum uses the same low-byte sum rule as sendVaAdjustVisitorData.
            int sum = 0x00;
            for (int i = 0; i < cmd.size(); i++) {
                sum += cmd.get(i);
            }

            cmd.add((byte) sum);
            byte[] bytes = ConvertUtils.listToBytes(cmd);
            QNLogUtils.logAndWrite(TAG, "overwriteResistance pack1：" + ConvertUtils.bytesToHexStr(bytes));
            callback.onWriteBleData(null, bytes);
        } else if (2 == packIndex) {
            //第二包
            EightResistanceData eightResistanceData = resistanceModel.getData();
            int tempResistance = 0;
            //LH100
            tempResistance = (int) (eightResistanceData.getResistanceLH100() * 10);
            int LH100_0 = (tempResistance >> 8) & 0xFF;
            int LH100_1 = tempResistance & 0xFF;
            LH100_0 = resistanceCrypt(LH100_0);
            LH100_1 = resistanceCrypt(LH100_1);
            //RH20
            tempResistance = (int) (eightResistanceData.getResistanceRH20() * 10);
            int RH20_0 = (tempResistance >> 8) & 0xFF;
            int RH20_1 = tempResistance & 0xFF;
            RH20_0 = resistanceCrypt(RH20_0);
            RH20_1 = resistanceCrypt(RH20_1);
            //RH100
            tempResistance = (int) (eightResistanceData.getResistanceRH100() * 10);
            int RH100_0 = (tempResistance >> 8) & 0xFF;
            int RH100_1 = tempResistance & 0xFF;
            RH100_0 = resistanceCrypt(RH100_0);
            RH100_1 = resistanceCrypt(RH100_1);
            //t20
            tempResistance = (int) (eightResistanceData.getResistanceT20() * 10);
            int T20_0 = (tempResistance >> 8) & 0xFF;
            int T20_1 = tempResistance & 0xFF;
            T20_0 = resistanceCrypt(T20_0);
            T20_1 = resistanceCrypt(T20_1);
            //t100
            tempResistance = (int) (eightResistanceData.getResistanceT100() * 10);
            int T100_0 = (tempResistance >> 8) & 0xFF;
            int T100_1 = tempResistance & 0xFF;
            T100_0 = resistanceCrypt(T100_0);
            T100_1 = resistanceCrypt(T100_1);
            //build command
            List<Byte> cmd = new ArrayList<>();
            cmd.add((byte) 0xA4);
            cmd.add((byte) 0x0F);
            cmd.add((byte) resistanceModel.getUserIndex());
            cmd.add((byte) 0x22);
            cmd.add((byte) LH100_0);
            cmd.add((byte) LH100_1);
            cmd.add((byte) RH20_0);
            cmd.add((byte) RH20_1);
            cmd.add((byte) RH100_0);
            cmd.add((byte) RH100_1);
            cmd.add((byte) T20_0);
            cmd.add((byte) T20_1);
            cmd.add((byte) T100_0);
            cmd.add((byte) T100_1);

            // Same checksum over the second packet's bytes.
            int sum = 0x00;
            for (int i = 0; i < cmd.size(); i++) {
                sum += cmd.get(i);
            }

            cmd.add((byte) sum);
            byte[] bytes = ConvertUtils.listToBytes(cmd);
            QNLogUtils.logAndWrite(TAG, "overwriteResistance pack2：" + ConvertUtils.bytesToHexStr(bytes));
            callback.onWriteBleData(null, bytes);
        }
    }
}
