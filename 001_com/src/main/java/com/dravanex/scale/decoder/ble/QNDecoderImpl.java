/*
 * Decodes notification frames from a Bluetooth body scale, keyed on the first byte, and answers
 * them with command frames through the callback. A handshake frame (18) sets the scale type,
 * versions, weight precision and supported units. It then sends the unit and user settings and
 * starts a timed resend of the time command, which frame 33 stops. Measurement frames (16) report
 * realtime weight, then a stable weight with impedance, split over two packets for category-127
 * scales. Frames 35 carry stored records, which are collected in storeList. Frames decoded before
 * a handshake use the field defaults (weightRatio 100, scaleType 0, all support flags false).
 */
package com.dravanex.scale.decoder.ble;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Fields and methods used here but not declared here (mHandler, mBleState, mScale, mUser,
 * scaleVersion, bleVersion, changeMeasureState, decodeWeight, buildData, buildBean) are inherited.
 * Every decoded result and every outgoing command goes through the callback.
 */
public class QNDecoderImpl extends MeasureDecoder implements QNDecoder {

    private static final String TAG = "QNDecoderImpl";

    /**
     * 体重精度
     */
    private double weightRatio = 100.0;

    /**
     * Kept with its QNDecoderCallback type so the scale-specific hooks (onWriteScaleData,
     * readBattery, isHoltek, onGetStoreData) can be called directly; the same object is also
     * handed to the superclass.
     */
    protected QNDecoderCallback callback;

    /**
     * Set during the handshake, just after the delayed time command is posted but before it runs,
     * so that command and later resends (case 20, the timeout loop, writeScaleModel) all carry
     * this moment. Before any handshake it is 0.
     */
    private long currentTime = 0L;
    /**
     * Read from data[2] of frame 18 and put into every command built here. The value 0x21 marks a
     * heart-rate scale, 0x20 a battery scale, and 0xFF unlocks the extra feature bits in the
     * handshake.
     */
    private int scaleType;

    /**
     * Delay before the resend loop starts after a time command, and before command 34 is sent in
     * case 33.
     */
    private final long DELAY_SEND_TIME = 250L;

    //实时体重数据，台座上报电阻需要验证
    private long lastRealTimeWeightTime;
    /**
     * Each in-progress frame overwrites lastRealTimeWeight and lastRealTimeWeightTime. A stable
     * frame sets isLockImpedance only if its weight equals this value and at least 4500 ms have
     * passed since the last realtime frame.
     */
    private double lastRealTimeWeight;
    /**
     * Nothing here resets this flag, so the battery read, or the -1 report, happens at most once
     * per decoder instance.
     */
    private boolean hasReadBattery = false;

    /**
     * Category and unit come from the constructor and versions from the handshake; the whole
     * object is then passed to the RealScaleInfoListener if one is registered.
     */
    private ScaleInfo mScaleInfo;

    /**
     * The unit is taken from ScaleConfigManager at construction. The handshake later reads the
     * config again to choose the unit it actually sends.
     */
    public QNDecoderImpl(BleScale scale, BleUser user, QNDecoderCallback callback) {
        super(scale, user, callback);
        this.callback = callback;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(scale.getScaleCategory());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        mScaleInfo.setScaleUnit(scaleConfig.getScaleUnit());
    }

    /**
     * Each positive realtime weight posts this 1500 ms ahead, and each new realtime frame removes
     * it first. It therefore runs only after 1.5 s with no further realtime frame. If the state is
     * no longer 6, or the last weight was 0, it does nothing.
     */
    private Runnable measureResistanceAction = new Runnable() {
        @Override
        public void run() {
            if (lastRealTimeWeight != 0 && callback != null && mBleState == 6) {
                changeMeasureState(7);
            }
        }
    };

    /**
     * 实体数据模块一
     */
    private double LF20K;
    /**
     * LF20K to LH20K are filled from the first packet of a category-127 stable result and kept
     * until overwritten. The second packet fills the group below, and buildEightData reads all
     * ten.
     */
    private double LF100K;
    private double RF20K;
    private double RF100K;
    private double LH20K;

    /**
     * 实体数据模块二
     */
    private double LH100K;
    /**
     * Filled from the final packet (count equals current) of a category-127 stable result, just
     * before buildEightData runs.
     */
    private double RH20K;
    private double RH100K;
    private double T20K;
    private double T100K;

    // 系数
    private double kRatio = 0.1;

    /**
     * All set in the handshake from data[10]: isSupportJin if bit 1 or bit 2 is set, isSupportStLb
     * if bit 2 is set, isSupportSt only if both are set. For example, 0x07 turns on all three and
     * weightRatio 100, while 0x02 gives Jin only and weightRatio 10.
     */
    private boolean isSupportJin;
    private boolean isSupportStLb;
    private boolean isSupportSt;
    /**
     * isSupportBattery, isSupportHeart and isSupportHeartModify are only assigned when scaleType
     * is 0xFF; for other scale types they keep earlier values (initially false).
     */
    private boolean isSupportBattery;
    private boolean isSupportHeart;
    private boolean isSupportModifyWeightRatio;
    private boolean isSupportRegularKG;
    private boolean isSupportOverWeightDisplay;
    private boolean isSupportHeartModify;
    /**
     * Makes the move to state 5 happen once, and only if the state is 1 when a full-length
     * handshake arrives.
     */
    private boolean hasSendStartMeasure;

    /**
     * Category-127 stored-record packets keyed by packet index (low nibble of data[4]). Entries
     * are replaced by index, not removed, so a later record's packets overwrite the earlier ones.
     */
    private HashMap<Integer, byte[]> pkgMap = new HashMap<>();
    /**
     * Stored-record beans waiting for onGetStoreData. The non-127 path starts a fresh list after
     * each delivery.
     */
    private List<ScaleMeasuredBean> storeList = new ArrayList<>();

    /**
     * True for scale type 0x21, or when the handshake set bit 5 on a 0xFF scale. It decides
     * whether a stable frame goes to onNeedSetFatAndBmiLevel or straight to onGetData, and whether
     * the over command is sent at once.
     */
    private boolean isHeartRateScale() {
        return scaleType == 0x21 || isSupportHeart ;
    }

    /**
     * Starts from a copy of the app user. Frames longer than 14 bytes override the user with the
     * scale's own values: the user id from data[11] as a signed decimal string (0x80 gives
     * "-128"), height, and age converted back to a birthday. Frames longer than 18 bytes also
     * supply fat and BMI.
     */
    private BleUser buildUser(byte[] data) {
        BleUser user = new BleUser();
        user.setAthleteType(mUser.getAthleteType());
        user.setBirthday(mUser.getBirthday());
        user.setHeight(mUser.getHeight());
        user.setGender(mUser.getGender());
        user.setUserId(mUser.getUserId());
        user.setClothesWeight(mUser.getClothesWeight());
        if (data.length > 14) {
            user.setScaleUserId(data[11] + "");
            // The scale sends 1 for the user whose gender is 0 here, mirroring setScaleConfig,
            // which sends gender 1 as 0.
            user.setGender(((data[12] & 0xFF) == 1) ? 0 : 1);
            user.setHeight(data[13] & 0xFF);
            int age = data[14] & 0xFF;
            user.setBirthday(mUser.getDataByAge(age));
            if (data.length > 18) {
                // Fat and BMI carry one decimal place, so a raw 245 becomes 24.5.
                user.setFat(ConvertUtils.bytes2Int(data[15], data[16]) * 0.1);
                user.setBmi(ConvertUtils.bytes2Int(data[17], data[18]) * 0.1);
            }
        }
        return user;
    }

    /**
     * Null payloads are dropped. A one-byte read from the battery characteristic is reported
     * unsigned (0 to 255); every other payload goes to decodeData.
     */
    @Override
    @RequiresApi(api = 18)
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
     * Fat and BMI are multiplied by 10, truncated, and split into high and low bytes. For example,
     * fat 23.46 becomes 234, sent as 0x00, 0xEA, followed by its level flag.
     */
    @Override
    public void sendFatAndBmiLevel(final UUID uuid, double fat, int fatFlag, double bmi, int bmiFlag) {
        int weightFat = (int) (fat * 10);
        int weightBmi = (int) (bmi * 10);
        byte[] data = CmdBuilder.buildCmd(31, scaleType, 0x10,
                weightFat >> 8, weightFat & 0xff, fatFlag,
                weightBmi >> 8, weightBmi & 0xff, bmiFlag);
        callback.onWriteScaleData(uuid, data);
    }

    /**
     * Does nothing without a production config. Otherwise it queues the model frame at 300 ms and
     * the scale-data frame at 500 ms, both measured from this call, so the model frame is written
     * first. The config reference is captured, so clearing it later in case 65 does not affect
     * these queued writes.
     */
    private void writeScaleModel(final UUID uuid) {
        final ProductionConfig productionConfig = ProductionManager.getInstance().getProductionConfig();
        if (productionConfig != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    byte[] data = CmdBuilder.buildModelData(scaleType, mScale.getMac(), currentTime);
                    callback.onWriteModelData(uuid, data);
                }
            }, 300L);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The time field is included only when the scale version is above 0x19 and the
                    // BLE version above 23, as read in the handshake.
                    boolean isSupportTime = scaleVersion > 0x19 && bleVersion > 23;
                    byte[] data = CmdBuilder.buildScaleData(isSupportHeartModify, scaleType, mScale.getMac(),
                            isSupportTime, currentTime, productionConfig.getInternalModel(),
                            productionConfig.getMaxWeight(), productionConfig.getMinWeight(),
                            productionConfig.getOverWeight(), productionConfig.getBatteryType(),
                            productionConfig.getHeartRateFlag());
                    callback.onWriteModelData(uuid, data);
                }
            }, 500L);
        }
    }

    /**
     * Replaces a requested unit the scale cannot show with one it can. 2 is kept; 4 needs Jin
     * (otherwise 1); 8 needs StLb and 16 needs St (otherwise 2); anything else, including 1,
     * becomes 1. For example, 16 on a scale with only bit 1 of data[10] set is sent as 2.
     */
    private void setScaleConfig(UUID uuid, int scaleUnit, int lightStatus) {
        //秤不支持的单位回退到默认单位
        switch (scaleUnit) {
            case 2:
                scaleUnit = 0x02;
                break;
            case 4:
                //监控页面设置单位，后台判断是否支持该单位的设置
                if (isSupportJin) {
                    scaleUnit = 0x04;
                } else {
                    scaleUnit = 0x01;
                }
                break;
            case 8:
                if (isSupportStLb) {
                    scaleUnit = 0x08;
                } else {
                    scaleUnit = 0x02;
                }
                break;
            case 16:
                if (isSupportSt) {
                    scaleUnit = 0x10;
                } else {
                    scaleUnit = 0x02;
                }
                break;
            default:
                scaleUnit = 0x01;
                break;
        }
        // Command 19 also carries the light setting, the user's height and age, and gender with 1
        // sent as 0 and any other value as 1.
        byte[] data = CmdBuilder.buildCmd(19, scaleType,
                scaleUnit, lightStatus, mUser.getHeight(), mUser.calcAge(),
                (mUser.getGender() == 1) ? 0 : 1);
        callback.onWriteScaleData(uuid, data);
    }

    /**
     * Both packets of a category-127 stored record must be at least 18 bytes long. A zero weight
     * is dropped silently. Accepted records are added to storeList but not delivered here.
     */
    private void parseEightStore(byte[] data, byte[] data2) {
        if (data.length < 18 || data2.length < 18) {
            return;
        }
        double weight = decodeWeight(ConvertUtils.bytes2Int(data[9], data[10]), weightRatio);
        if (weight == 0) return;
        long timeStamp = 0;
        // Builds the timestamp little-endian from data[5..8]: bytes 0x10,0x00,0x00,0x00 give 16,
        // which then gets the 946656000 offset.
        for (int i = 0, size = 4; i < size; i++) {
            timeStamp |= (data[5 + i] & 0xFFL) << i * 8;
        }
        // Despite its name, timeStampInMillis holds seconds here; it is multiplied by 1000
        // wherever it is compared or turned into a Date.
        long timeStampInMillis = timeStamp + 946656000;

        long curtime = System.currentTimeMillis();
        // Rejects records dated after now or more than 365 days old.
        if (curtime < timeStampInMillis * 1000 || curtime - timeStampInMillis * 1000 > 1000L * 60 * 60 * 24 * 365) {
            int count = (data[3] >> 4) & 0xf;
            int current = data[3] & 0xf;
            QNLogUtils.logAndWrite(TAG, "存储的测量时间不正确，则丢弃数据：" + count + "-" + current);
            return;
        }

        //模块一
        double lh20 = ConvertUtils.bytes2Int(data[11], data[12]) * kRatio;
        double lf20 = ConvertUtils.bytes2Int(data2[6], data2[7]) * kRatio;
        double lh100 = ConvertUtils.bytes2Int(data[13], data[14]) * kRatio;
        double rh20 = ConvertUtils.bytes2Int(data[15], data[16]) * kRatio;
        double rf20 = ConvertUtils.bytes2Int(data2[10], data2[11]) * kRatio;

        //模块二
        double rh100 = ConvertUtils.bytes2Int(data[17], data2[5]) * kRatio;
        double lf100 = ConvertUtils.bytes2Int(data2[8], data2[9]) * kRatio;
        double rf100 = ConvertUtils.bytes2Int(data2[12], data2[13]) * kRatio;
        double t20 = ConvertUtils.bytes2Int(data2[14], data2[15]) * kRatio;
        double t100 = ConvertUtils.bytes2Int(data2[16], data2[17]) * kRatio;

        // The stored resistances are summed and truncated: lf20 250.4 and rf20 260.9 give r50 511.
        int r50 = (int) (lf20 + rf20);
        int r500 = (int) (lf100 + rf100);

        BleScaleData bleScaleData = new BleScaleData();
        bleScaleData.setHasMeasured(false);
        bleScaleData.setWeight(weight);
        bleScaleData.setMeasureTime(new Date(timeStampInMillis * 1000));
        bleScaleData.setMac(mScale.getMac());
        bleScaleData.setMethod(7);
        bleScaleData.setResistance50(r50);
        bleScaleData.setResistance500(r500);
        bleScaleData.setTrueResistance50(r50);
        bleScaleData.setTrueResistance500(r500);
        bleScaleData.setResistanceLF20(lf20);
        bleScaleData.setResistanceLF100(lf100);
        bleScaleData.setResistanceLH20(lh20);
        bleScaleData.setResistanceLH100(lh100);
        bleScaleData.setResistanceRF20(rf20);
        bleScaleData.setResistanceRF100(rf100);
        bleScaleData.setResistanceRH20(rh20);
        bleScaleData.setResistanceRH100(rh100);
        bleScaleData.setResistanceT20(t20);
        bleScaleData.setResistanceT100(t100);
        buildOriginResistances(bleScaleData);

        ScaleMeasuredBean bean = buildBean(bleScaleData, mUser);
        storeList.add(bean);
    }

    /**
     * Joins the ten resistances in a fixed order: LH, RH, LF, RF, T for the 20 values, then the
     * same order for the 100 values. It reads them through the getters, so it reflects whatever
     * mapping the caller set.
     */
    private void buildOriginResistances(BleScaleData bleScaleData) {
        StringBuilder sb = new StringBuilder();
        sb.append(bleScaleData.getResistanceLH20()).append(",");
        sb.append(bleScaleData.getResistanceRH20()).append(",");
        sb.append(bleScaleData.getResistanceLF20()).append(",");
        sb.append(bleScaleData.getResistanceRF20()).append(",");
        sb.append(bleScaleData.getResistanceT20()).append(",");
        sb.append(bleScaleData.getResistanceLH100()).append(",");
        sb.append(bleScaleData.getResistanceRH100()).append(",");
        sb.append(bleScaleData.getResistanceLF100()).append(",");
        sb.append(bleScaleData.getResistanceRF100()).append(",");
        sb.append(bleScaleData.getResistanceT100());
        bleScaleData.setOriginResistances(sb.toString());
    }


    /**
     * Builds the live eight-electrode result from the fields. Each left/right value is stored
     * under the opposite limb setter, for example LH20K under ResistanceLF20 and RF20K under
     * ResistanceRH20, while T is stored as is. r50 is LH20K plus RH20K, truncated, and hasMeasured
     * is the impedance-lock flag.
     */
    private BleScaleData buildEightData(double weight, Date date, boolean isLockImpedance) {
        BleScaleData bleScaleData = new BleScaleData();
        bleScaleData.setHasMeasured(isLockImpedance);
        bleScaleData.setWeight(weight);
        bleScaleData.setMeasureTime(date);
        bleScaleData.setMac(mScale.getMac());
        bleScaleData.setMethod(7);
        int r50 = (int) (LH20K + RH20K);
        int r500 = (int) (LH100K + RH100K);
        bleScaleData.setResistance50(r50);
        bleScaleData.setResistance500(r500);
        bleScaleData.setTrueResistance50(r50);
        bleScaleData.setTrueResistance500(r500);
        bleScaleData.setResistanceLF20(LH20K);
        bleScaleData.setResistanceLF100(LH100K);
        bleScaleData.setResistanceLH20(LF20K);
        bleScaleData.setResistanceLH100(LF100K);
        bleScaleData.setResistanceRF20(RH20K);
        bleScaleData.setResistanceRF100(RH100K);
        bleScaleData.setResistanceRH20(RF20K);
        bleScaleData.setResistanceRH100(RF100K);
        bleScaleData.setResistanceT20(T20K);
        bleScaleData.setResistanceT100(T100K);
        buildOriginResistances(bleScaleData);
        return bleScaleData;
    }


    /**
     * Dispatches on the frame type in data[0]: 18, 16, 35, 20, 65 or 33. Any other type, or a null
     * or empty frame, is ignored.
     */
    @Override
    public void decodeData(UUID uuid, byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        switch (data[0]) {
            case 18:
                if (data.length > 2) {
                    // The scale type is taken even from a frame too short for the rest of the
                    // handshake, which is then ignored.
                    scaleType = ConvertUtils.byte2Int(data[2]);
                }
                if (data.length < 15) {
                    return;
                }
                if (!hasSendStartMeasure && mBleState == 1) {
                    hasSendStartMeasure = true;
                    changeMeasureState(5);
                }

                scaleVersion = data[9];
                bleVersion = data[11];
                mScaleInfo.setBleVersion(bleVersion);
                mScaleInfo.setScaleVersion(scaleVersion);

                RealScaleInfoListener scaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
                if (scaleInfoListener != null) {
                    scaleInfoListener.onScaleInfo(mScaleInfo);
                }

                // Bit 0 of data[10] selects the divisor used by decodeWeight for every later
                // weight: 100 if set, otherwise 10.
                weightRatio = (data[10] & 0x01) == 1 ? 100 : 10;

                BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
                // Without a saved config, unit 1 and light setting 16 are sent.
                int scaleUnit = config == null ? 1 : config.getScaleUnit();
                int lightStatus = config == null ? 16 : config.getLightInterval();

                isSupportJin = (((data[10] >> 1) & 0x01) == 1) || (((data[10] >> 2) & 0x01) == 1);
                isSupportStLb = ((data[10] >> 2) & 0x01) == 1;
                isSupportSt = (((data[10] >> 1) & 0x01) == 1) && (((data[10] >> 2) & 0x01) == 1);
                if (scaleType == 0xFF) {
                    isSupportBattery = ((data[10] >> 4) & 0x01) == 1;
                    isSupportHeart = ((data[10] >> 5) & 0x01) == 1;
                    isSupportHeartModify = ((data[12] >> 6) & 0x01) == 1;
                }

                callback.getWriteScaleModel(mScale.getMac(), mScale.getModelId());
                callback.isHeartRateScale(isHeartRateScale());

                // The unit and user settings are sent at once. Unless the scale is Holtek, the
                // time command follows 300 ms later, and 250 ms after that the resend loop starts.
                // Holtek scales get the time command only when they send frame 20.
                setScaleConfig(uuid, scaleUnit, lightStatus);

                if (!callback.isHoltek()) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            byte[] data = CmdBuilder.builderTimeCmd(scaleType, currentTime);
                            callback.onWriteBleData(uuid, data);
                            mHandler.postDelayed(receiveRealTimeDataOutTime, DELAY_SEND_TIME);
                        }
                    }, 300L);
                }
                currentTime = System.currentTimeMillis();
                callback.getScaleInfo(scaleVersion, bleVersion);
                break;
            case 16:
                // Weight comes from data[3..4] scaled by weightRatio. data[5] selects 0 for a
                // realtime weight, 1 for a stable result, and 2 for a stable result with heart
                // rate.
                if (data.length < 6) {
                    return;
                }
                double weight = decodeWeight(ConvertUtils.bytes2Int(data[3], data[4]), weightRatio);
                if (data[5] == 0x00) {//测量中
                    if (!hasReadBattery) {// 停放在秤上的时候就开始读取电池电量
                        hasReadBattery = true;
                        // Only type 0x20 scales, or scales flagged for battery in the handshake,
                        // are asked for the battery level; any other scale reports -1.
                        if (scaleType == 0x20 || isSupportBattery) {
                            QNLogUtils.log(TAG, "发送读取命令");
                            callback.readBattery(uuid);
                        } else {
                            callback.onGetBatteryInfo(-1);
                        }
                    }
                    changeMeasureState(6);
                    lastRealTimeWeight = weight;
                    lastRealTimeWeightTime = System.currentTimeMillis();

                    double leftWeight = 0.0;
                    // Frames whose second byte is 0x0E and that are longer than 12 bytes carry a
                    // second weight in data[11..12]; otherwise the left weight is 0.
                    if (data[1] == (byte) 0x0E && data.length > 12) {
                        leftWeight = decodeWeight(ConvertUtils.bytes2Int(data[11], data[12]), weightRatio);
                    }
                    callback.onGetRealTimeWeight(weight, leftWeight);
                    // Removing before reposting restarts the 1.5 s wait on every frame. A zero
                    // weight leaves nothing pending.
                    mHandler.removeCallbacks(measureResistanceAction);
                    if (weight > 0) {
                        mHandler.postDelayed(measureResistanceAction, 1500L);
                    }
                } else if (data[5] == 0x01) {
                    // Category-127 results come in two packets. data[6] holds the packet count in
                    // its high nibble and the index in its low nibble, so 0x21 is packet 1 of 2
                    // and 0x22 is packet 2 of 2. Each packet is acknowledged with command 31,
                    // echoing data[6].
                    if (mScale.getScaleCategory() == 127) {
                        if (data.length < 17) {
                            return;
                        }
                        int count = (data[6] >> 4) & 0xf;
                        int current = data[6] & 0xf;
                        QNLogUtils.logAndWrite("QNDecoderImpl", "count => " + count);
                        QNLogUtils.logAndWrite("QNDecoderImpl", "current => " + current);
                        byte[] receiveData = CmdBuilder.buildCmd(31, scaleType, 0x10, data[6]);
                        callback.onWriteScaleData(uuid, receiveData);
                        // Any non-final packet only stores the first five resistances and returns,
                        // so no result is delivered and getStableWeightData is skipped.
                        if (count != current) {
                            LF20K = ConvertUtils.bytes2Int(data[7], data[8]) * kRatio;
                            LF100K = ConvertUtils.bytes2Int(data[9], data[10]) * kRatio;
                            RF20K = ConvertUtils.bytes2Int(data[11], data[12]) * kRatio;
                            RF100K = ConvertUtils.bytes2Int(data[13], data[14]) * kRatio;
                            LH20K = ConvertUtils.bytes2Int(data[15], data[16]) * kRatio;
                            QNLogUtils.logAndWrite("QNDecoderImpl", "解析到的电阻 LF20K => " + LF20K);
                            QNLogUtils.logAndWrite("QNDecoderImpl", "解析到的电阻 LF100K => " + LF100K);
                            QNLogUtils.logAndWrite("QNDecoderImpl", "解析到的电阻 RF20K => " + RF20K);
                            QNLogUtils.logAndWrite("QNDecoderImpl", "解析到的电阻 RF100K => " + RF100K);
                            QNLogUtils.logAndWrite("QNDecoderImpl", "解析到的电阻 LH20K => " + LH20K);
                            return;
                        } else {
                            LH100K = ConvertUtils.bytes2Int(data[7], data[8]) * kRatio;
                            RH20K = ConvertUtils.bytes2Int(data[9], data[10]) * kRatio;
                            RH100K = ConvertUtils.bytes2Int(data[11], data[12]) * kRatio;
                            T20K = ConvertUtils.bytes2Int(data[13], data[14]) * kRatio;
                            T100K = ConvertUtils.bytes2Int(data[15], data[16]) * kRatio;
                            QNLogUtils.logAndWrite("QNDecoderImpl", "解析到的电阻 LH100K => " + LH100K);
                            QNLogUtils.logAndWrite("QNDecoderImpl", "解析到的电阻 RH20K => " + RH20K);
                            QNLogUtils.logAndWrite("QNDecoderImpl", "解析到的电阻 RH100K => " + RH100K);
                            QNLogUtils.logAndWrite("QNDecoderImpl", "解析到的电阻 T20K => " + T20K);
                            QNLogUtils.logAndWrite("QNDecoderImpl", "解析到的电阻 T100K => " + T100K);

                            boolean isLockImpedance = false;
                            long deltaTime = System.currentTimeMillis() - lastRealTimeWeightTime;
                            QNLogUtils.logAndWrite("QNDecoderImpl", "上次体重 => " + lastRealTimeWeight);
                            QNLogUtils.logAndWrite("QNDecoderImpl", "本次体重 => " + weight);
                            QNLogUtils.logAndWrite("QNDecoderImpl", "时间差值 => " + deltaTime);
                            if (lastRealTimeWeight == weight && deltaTime >= 4500L) {
                                isLockImpedance = true;
                            }
                            QNLogUtils.logAndWrite("QNDecoderImpl", "本次测量时是否有完整的阻抗测量：" + isLockImpedance);
                            BleScaleData bleScaleData = buildEightData(weight, Calendar.getInstance().getTime(), isLockImpedance);
                            // Body data here is computed for the app user, not for the user the
                            // scale reports.
                            bleScaleData.calcSpecialtyBodyData(mUser);
                            ScaleMeasuredBean bean = buildBean(bleScaleData, mUser);
                            QNLogUtils.logAndWrite("QNDecoderImpl", "本次测量数据: " + bean.toString());
                            //旧的测量完成状态
                            if (mBleState != 9) {
                                changeMeasureState(9);
                                callback.onGetData(bean);
                            }
                        }
                    } else {
                        // Other categories send a single stable frame of at least 10 bytes. A
                        // scale without heart rate gets the over command at once.
                        if (data.length < 10) {
                            return;
                        }
                        if (!isHeartRateScale()) {
                            byte[] overData = CmdBuilder.buildOverCmd(this.scaleType, 0x10);
                            callback.onWriteScaleData(uuid, overData);
                        }
                        int r50 = ConvertUtils.bytes2Int(data[6], data[7]);
                        int r500 = ConvertUtils.bytes2Int(data[8], data[9]);
                        // For example, a raw 60000 is stored as 0, while 59999 is kept.
                        r50 = r50 >= 60000 ? 0 : r50;//上传的测量阻抗错误，不做存储
                        r500 = r500 >= 60000 ? 0 : r500;
                        boolean isLockImpedance = false;
                        if (lastRealTimeWeight == weight && System.currentTimeMillis() - lastRealTimeWeightTime >= 4500L) {
                            isLockImpedance = true;
                        }
                        QNLogUtils.logAndWrite("QNDecoderImpl", "本次测量时是否有完整的阻抗测量：" + isLockImpedance);

                        BleScaleData bleScaleData = buildData(weight, Calendar.getInstance().getTime(), r50, r500, isLockImpedance);
                        if (data[1] == (byte) 0x0E && data.length > 12) {
                            bleScaleData.setLeftWeight(decodeWeight(ConvertUtils.bytes2Int(data[11], data[12]), weightRatio));
                        }

                        // buildUser lets the scale's own user fields replace the app user's when
                        // the frame is longer than 14 bytes.
                        ScaleMeasuredBean bean = buildBean(bleScaleData, buildUser(data));
                        if (!isHeartRateScale()) {
                            if (mBleState != 9) {
                                changeMeasureState(9);
                                callback.onGetData(bean);
                            }
                        } else {
                            changeMeasureState(8);
                            callback.onNeedSetFatAndBmiLevel(uuid, bean);
                        }
                    }

                    // Reached for every data[5] == 1 frame except the early returns, including the
                    // first category-127 packet.
                    callback.getStableWeightData(weight);
                } else if (data[5] == 0x02) {
                    // Mode 2 needs 11 bytes, always sends the over command, and reads heart rate
                    // unsigned from data[10] before delivering.
                    if (data.length < 11) {
                        return;
                    }
                    byte[] overData = CmdBuilder.buildOverCmd(this.scaleType, 0x10);
                    callback.onWriteScaleData(uuid, overData);

                    int r50 = ConvertUtils.bytes2Int(data[6], data[7]);
                    int r500 = ConvertUtils.bytes2Int(data[8], data[9]);
                    r50 = r50 >= 60000 ? 0 : r50;//上传的测量阻抗错误，不做存储
                    r500 = r500 >= 60000 ? 0 : r500;
                    boolean isLockImpedance = false;
                    if (lastRealTimeWeight == weight && System.currentTimeMillis() - lastRealTimeWeightTime >= 4500L) {
                        isLockImpedance = true;
                    }
                    QNLogUtils.logAndWrite("QNDecoderImpl", "本次测量时是否有完整的阻抗测量：" + isLockImpedance);

                    BleScaleData bleScaleData = buildData(weight, Calendar.getInstance().getTime(), r50, r500, isLockImpedance);
                    if (data[1] == (byte) 0x0E && data.length > 12) {
                        bleScaleData.setLeftWeight(decodeWeight(ConvertUtils.bytes2Int(data[11], data[12]), weightRatio));
                    }
                    bleScaleData.setHeartRate(data[10] & 0xFF);

                    ScaleMeasuredBean bean = buildBean(bleScaleData, buildUser(data));

                    if (mBleState != 9) {
                        changeMeasureState(9);
                        callback.onGetData(bean);
                    }
                }
                break;
            case 35:
                if (mScale.getScaleCategory() == 127) {
                    if (data.length < 5) {
                        return;
                    }
                    // Category 127 stored records: data[3] holds the record count and index, and
                    // data[4] the packet count and index. For example, data[3] 0x31 with data[4]
                    // 0x21 is record 1 of 3, packet 1 of 2. A record count of 0 means nothing is
                    // stored.
                    int storeCount = (data[3] >> 4) & 0xf;
                    if (storeCount == 0) {
                        QNLogUtils.logAndWrite(TAG, "没有存储数据");
                        return;
                    }
                    int storeCurrent = data[3] & 0xf;
                    QNLogUtils.logAndWrite(TAG, "总的存储数据笔数: " + storeCount);
                    QNLogUtils.logAndWrite(TAG, "当前存储数据笔数: " + storeCurrent);

                    int count = (data[4] >> 4) & 0xf;
                    int current = data[4] & 0xf;
                    QNLogUtils.logAndWrite(TAG, "存储数据总包数: " + count);
                    QNLogUtils.logAndWrite(TAG, "存储数据当前包数: " + current);

                    pkgMap.put(current, data);
                    // Parsing waits for the last packet and for the map to hold exactly count
                    // entries. Key 1 becomes the first packet and any other key the second.
                    if (current == count) {
                        Set<Map.Entry<Integer, byte[]>> entrySet = pkgMap.entrySet();
                        if (entrySet.size() == count) {
                            byte[] pkg1 = null;
                            byte[] pkg2 = null;
                            for (Map.Entry<Integer, byte[]> entry : entrySet) {
                                int pkgCount = entry.getKey();
                                if (pkgCount == 1) {
                                    pkg1 = entry.getValue();
                                } else {
                                    pkg2 = entry.getValue();
                                }
                            }
                            if (pkg1 != null && pkg2 != null) {
                                // Both packets must carry the same record index (low nibble of
                                // data[3]), because overwritten map entries may belong to another
                                // record.
                                if ((pkg1[3] & 0xF) == (pkg2[3] & 0xF)) {
                                    parseEightStore(pkg1, pkg2);
                                } else {
                                    QNLogUtils.logAndWrite(TAG, "两包数据的CurCNT不一致，不属于同一条存储数据");
                                }
                            } else {
                                QNLogUtils.logAndWrite(TAG, "两包数据有一包数据为null");
                            }
                        }
                    }

                    // Delivers the whole list when the last packet of the last record arrives.
                    // This branch does not reset storeList afterwards.
                    if (storeCount == storeCurrent && count == current) {
                        if (storeList.size() > 0) {
                            QNLogUtils.log(TAG, "storeList:" + storeList.size());
                            callback.onGetStoreData(storeList);
                        }
                    }
                } else {
                    // Other categories send one frame per record, and data[3] equal to data[4]
                    // marks the last one. A zero weight or out-of-range date skips the record but
                    // still flushes the list if it is the last.
                    if (data.length < 15) {
                        return;
                    }
                    double w = decodeWeight(ConvertUtils.bytes2Int(data[9], data[10]), weightRatio);
                    if (w == 0) {
                        if (data[3] == data[4] && storeList.size() > 0) {
                            callback.onGetStoreData(storeList);
                            storeList = new ArrayList<>();
                        }
                        return;
                    }
                    long timeStamp = 0;
                    for (int i = 0, size = 4; i < size; i++) {
                        timeStamp |= (data[5 + i] & 0xFFL) << i * 8;
                    }
                    // Unlike parseEightStore, the product here is already in milliseconds.
                    long timeStampInMillis = (timeStamp + 946656000) * 1000;
                    long curtime = System.currentTimeMillis();
                    if (
                            curtime < timeStampInMillis || curtime - timeStampInMillis > 1000L * 60 * 60 * 24 * 365) {
                        QNLogUtils.logAndWrite(TAG, "存储的测量时间不正确，则丢弃数据");
                        if (data[3] == data[4] && storeList.size() > 0) {
                            callback.onGetStoreData(storeList);
                            storeList = new ArrayList<>();
                        }
                        return;
                    }
                    int r50 = ConvertUtils.bytes2Int(data[11], data[12]);
                    int r500 = ConvertUtils.bytes2Int(data[13], data[14]);
                    r50 = r50 >= 60000 ? 0 : r50;//上传的测量阻抗错误，不做存储
                    r500 = r500 >= 60000 ? 0 : r500;
                    BleScaleData bleScaleData = buildData(w, new Date(timeStampInMillis), r50, r500, false);
                    // Heart rate (data[15]) is read only on heart-rate scales with frames longer
                    // than 15 bytes. The second weight (data[16..17]) needs type 0x0E and more
                    // than 17 bytes.
                    if (isHeartRateScale() && data.length > 15) {
                        bleScaleData.setHeartRate(data[15] & 0xff);
                    }
                    if (data[1] == (byte) 0x0E && data.length > 17) {
                        bleScaleData.setLeftWeight(decodeWeight(ConvertUtils.bytes2Int(data[16], data[17]), weightRatio));
                    }
                    ScaleMeasuredBean bean = buildBean(bleScaleData, mUser);
                    storeList.add(bean);
                    QNLogUtils.log(TAG, "storeList:" + storeList.size());
                    if (data[3] == data[4] && storeList.size() > 0) {
                        callback.onGetStoreData(storeList);
                        storeList = new ArrayList<>();
                    }
                }
                break;
            case 20:
                // Holtek scales request the time themselves. The reply also starts the resend loop
                // after 250 ms.
                if (callback.isHoltek()) {// 收到实时请求数据，在发送数据
                    final byte[] dataWithOutTime = CmdBuilder.builderTimeCmd(scaleType, currentTime);
                    callback.onWriteBleData(uuid, dataWithOutTime);
                    mHandler.postDelayed(receiveRealTimeDataOutTime, 250);
                }
                break;
            case 65: // 写入型号
                if (data.length > 4) {
                    // The model is printed only to the log, in hex, with data[4] first.
                    String model = String.format("%02X%02X", data[4], data[3]);
                    QNLogUtils.log("获取型号:" + model);
                }
                // Clearing the production config makes the next frame 33 take the command-34 path
                // instead of writing the model again.
                ProductionManager.getInstance().setProductionConfig(null);
                callback.writeScaleModelSuccess();
                break;
            case 33:
                // Frame 33 resets the resend count and removes every pending post of the resend
                // loop.
                sendTime = 0;
                mHandler.removeCallbacks(receiveRealTimeDataOutTime);
                if (ProductionManager.getInstance().getProductionConfig() == null) {
                    // Without a production config, command 34 is sent after 250 ms. With one, test
                    // data is written at once and the model writes follow at 300 and 500 ms.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            byte[] data = CmdBuilder.buildCmd(34, scaleType);
                            callback.onWriteBleData(uuid, data);
                        }
                    }, DELAY_SEND_TIME);
                } else {
                    byte[] testData = CmdBuilder.buildTestData(scaleType);
                    callback.onWriteModelData(uuid, testData);
                    writeScaleModel(uuid);
                }
                break;
        }
    }

    /**
     * Counts how many times the resend loop has run; only frame 33 resets it.
     */
    private int sendTime = 0;

    /**
     * Resends the time command, with a null UUID, while sendTime is below 3, so at most three
     * writes 250 ms apart. It keeps rescheduling itself every 250 ms, writing nothing more, until
     * frame 33 removes it.
     */
    private Runnable receiveRealTimeDataOutTime = new Runnable() {
        @Override
        public void run() {
            if (sendTime < 3) {
                byte[] dataWithOutTime = CmdBuilder.builderTimeCmd(scaleType, currentTime);
                callback.onWriteBleData(null, dataWithOutTime);
            }
            sendTime++;
            mHandler.postDelayed(this, 250);
        }
    };
}
