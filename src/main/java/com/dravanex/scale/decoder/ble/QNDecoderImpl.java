/*
 * Decodes notifications from a Bluetooth body scale and drives the command exchange that sets it
 * up, reporting each result through the QNDecoderCallback passed to the constructor. A packet
 * whose first byte is 0x12 must come before the others, because it sets scaleType, the weight
 * ratio, the supported units and the feature flags that later packets and commands depend on. The
 * setup exchange then runs in order: setting and time writes, a 0x21 reply, then either a 0x22
 * command or production model writes. Weight packets (0x10) drive the measure-state changes and
 * build the result. Stored-record packets (0x23) are collected in storeList and delivered
 * together. Delayed steps run on mHandler, so their timings decide the order of writes.
 */
package com.dravanex.scale.decoder.ble;

import static com.dravanex.scale.constant.DecoderConst.BASE_TIME_2000_YEAR_SECONDS;
import static com.dravanex.scale.constant.DecoderConst.DELAY_PREPARE_MEASURE_FAT;
import static com.dravanex.scale.constant.DecoderConst.MEASURE_FAT_CAST_TIME;
import static com.dravanex.scale.constant.DecoderConst.NONE_BATTERY_VALUE;
import static com.dravanex.scale.constant.DecoderConst.STATE_BODYFAT;
import static com.dravanex.scale.constant.DecoderConst.STATE_HEART_RATE;
import static com.dravanex.scale.constant.DecoderConst.STATE_MEASURE_COMPLETED;
import static com.dravanex.scale.constant.DecoderConst.STATE_REAL_TIME;
import static com.dravanex.scale.constant.DecoderConst.STATE_START_MEASURE;
import static com.dravanex.scale.constant.ScaleType.SCALE_BLE_EIGHT_ELECTRODES;
import static com.dravanex.scale.constant.ScaleType.SCALE_BLE_PREGNANT_27009;
import static com.dravanex.scale.constant.ScaleType.SCALE_BLE_PREGNANT_30003;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stateful decoder for a single scale connection; the state set by one packet (scale type, ratios,
 * cached resistances, flags) is read by later packets, so one instance should serve one session.
 */
public class QNDecoderImpl extends MeasureDecoder implements QNDecoder {
    private static final String TAG = "QNDecoderImpl";


    /**
     * Receives every decoded value and every outgoing write; kept here as well as being passed to
     * the superclass constructor.
     */
    protected QNDecoderCallback callback;

    /**
     * Unit codes the scale reports in its 0x12 info packet (1, 2, 4, 8, 16 as single bits);
     * setScaleConfig picks the unit to send from this list, and the list is also sent to
     * onGetSupportUnitList.
     */
    private final ArrayList<Byte> mSupportUnitList = new ArrayList<>();

    /**
     * Set to the system time when the 0x12 info packet is handled; passed to the time command and
     * the model-data commands.
     */
    private long currentTime = 0;
    /**
     * Byte 2 of the 0x12 info packet; every CmdBuilder call takes it, so commands built before
     * that packet use 0.
     */
    private int scaleType;
    /**
     * Passed to decodeWeight for every weight field; starts at 100 and is set to 100 or 10 from
     * bit 0 of byte 10 of the 0x12 packet.
     */
    private double weightRatio = 100;

    /**
     * 测量结束时是否需要把体脂率和BMI等级发送给秤
     * true 需要
     * false 不需要
     */
    private boolean needSendFatRateToScaleWhenFinish;

    /**
     * 延迟发送命令冷却时间
     */
    private final long DELAY_SEND_TIME = 250;

    /**
     * 是否支持修改心率
     * true 支持
     * false 不支持
     */
    private boolean isSupportHeartModify;

    /**
     * 是否支持返回电池
     * true 支持
     * false 不支持
     */
    private boolean isSupportBattery;

    /**
     * 是否读取过电池
     * true 读取过
     * false 没读取
     */
    private boolean hasReadBattery = false;

    /**
     * 是否支持心率
     * true 支持
     * false 不支持
     */
    private boolean isSupportHeart;

    private boolean isSupportModifyWeightRatio;

    private boolean isSupportRegularKG;

    private boolean isSupportOverWeightDisplay;

    /**
     * 是否已进入开始测量状态
     */
    private boolean hasSendStartMeasure;

    /**
     * 最后一次的实时体重
     */
    private double lastRealTimeWeight;
    /**
     * 最后一次收到实时体重的时间
     */
    private long lastRealTimeWeightTime;

    /**
     * Set from the 0x1b reply and reset to false each time setMeasureFatMode sends a request; it
     * is read when a pregnant-category measurement completes, including inside a posted runnable.
     */
    private volatile boolean hasChangedPregnantModeSuccess;

    /**
     * Set only when setMeasureFatMode is asked for a result, so the next 0x1b reply triggers
     * exactly one onSetScaleMeasureFatResult and then clears it.
     */
    private boolean needNotifySwitchFatMeasure;

    /**
     * Bit 1 of byte 16 in the 0x12 packet (0 or 1); it is attached to every real-time weight and
     * every delivered result.
     */
    private int lbPrecision;

    /**
     * Built in the constructor from the scale category and configured unit; the 0x12 packet adds
     * MAC and versions, and stored records copy its scale version.
     */
    private ScaleInfo mScaleInfo;

    //秤立即称
    private Runnable measureResistanceAction = new Runnable() {
        @Override
        public void run() {
            // Runs after DELAY_PREPARE_MEASURE_FAT has passed with no newer real-time weight,
            // since each 0x10 weight packet removes and reposts it. It acts only if a non-zero
            // weight was seen and the state is still real-time, then moves to the body-fat state
            // and reports that weight as stable.
            if (lastRealTimeWeight != 0 && callback != null
                    && mBleState == STATE_REAL_TIME) {
                changeMeasureState(STATE_BODYFAT);
                callback.getStableWeightData(lastRealTimeWeight);
            }
        }
    };

    /**
     * 创建对象
     */
    public QNDecoderImpl(BleScale qnScale, BleUser qnUser, QNDecoderCallback callback) {
        super(qnScale, qnUser, callback);
        this.callback = callback;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(qnScale.getScaleCategory());
        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        mScaleInfo.setScaleUnit(config.getScaleUnit());
    }

    /**
     * 是否为心率秤
     *
     * @return 是否为心率秤，true 为心率秤，false为普通秤
     */
    private boolean isHeartRateScale() {
        // True for scale type 0x21, or when the 0x12 packet set the heart flag (only read for type
        // 0xFF); this choice decides whether a fat result is delivered directly or handed to
        // onNeedSetFatAndBmiLevel.
        return scaleType == 0x21 || isSupportHeart;
    }


    /**
     * Starts from a copy of the app user's fields, then, when the packet is longer than 14 bytes,
     * overrides them with the user the scale reports.
     */
    private BleUser buildUser(byte[] data) {
        BleUser model = new BleUser();
        model.setAthleteType(mUser.getAthleteType());
        model.setBirthday(mUser.getBirthday());
        model.setHeight(mUser.getHeight());
        model.setGender(mUser.getGender());
        model.setUserId(mUser.getUserId());
        model.setClothesWeight(mUser.getClothesWeight());
        int gender;
        int height;
        int age;
        if (data.length > 14) {
            model.setScaleUserId(data[11] + "");
            gender = data[12] & 0xff;
            // The scale's gender byte is the inverse of the app's: 1 becomes 0 and anything else
            // becomes 1, matching the inversion setScaleConfig applies when sending the gender.
            model.setGender(gender == 01 ? 0 : 1);
            height = data[13] & 0xff;
            model.setHeight(height);
            age = data[14] & 0xff;
            // The scale sends age in years, so a birthday is derived from it with getDataByAge.
            Date birthday = mUser.getDataByAge(age);
            model.setBirthday(birthday);
            // Fat and BMI arrive as two-byte tenths: a decoded value of 234 becomes 23.4.
            double fat = ConvertUtils.bytes2Int(data[15], data[16]) * 0.1;
            model.setFat(fat);
            double bmi = ConvertUtils.bytes2Int(data[17], data[18]) * 0.1;
            model.setBmi(bmi);
        }
        return model;
    }


    /**
     * 写入秤型号
     */
    private void writeScaleModel(final UUID uuid) {
        // Runs only when a production config is present, and writes two commands to the same UUID,
        // the model data after 300 ms and the full scale data after 500 ms, so the model block
        // always goes first.
        final ProductionConfig productionConfig = ProductionManager.getInstance().getProductionConfig();
        if (productionConfig != null) {
            //写入秤编号，mac && 出场设置
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    byte[] data = CmdBuilder.buildModelData(scaleType, mScale.getMac(), currentTime);
                    callback.onWriteModelData(uuid, data);
                }
            }, 300);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean supportFat = true;
                    // Fat support is turned off for older firmware: scaleVersion 30 with
                    // bleVersion 23 still gives false, because either limit alone is enough.
                    if (scaleVersion <= 25 || bleVersion <= 23) {
                        supportFat = false;
                    }
                    byte[] datas = CmdBuilder.buildScaleData(isSupportHeartModify,
                            scaleType, mScale.getMac(), supportFat, currentTime,
                            productionConfig.getInternalModel(), productionConfig.getMaxWeight(),
                            productionConfig.getMinWeight(), productionConfig.getOverWeight(),
                            productionConfig.getBatteryType(), productionConfig.getHeartRateFlag()
                    );
                    callback.onWriteModelData(uuid, datas);
                }
            }, 500);

        }
    }

    /**
     * 设置秤端的设置
     */
    private void setScaleConfig(UUID uuid, int unitType, int lightTime) {
        byte unit;
        // Each support flag tests one unit code from the list filled by the 0x12 packet; the log
        // lines below record these flags and the final choice.
        boolean supportKg = mSupportUnitList.contains((byte) 1);
        boolean supportLb = mSupportUnitList.contains((byte) 2);
        boolean supportJin = mSupportUnitList.contains((byte) 4);
        boolean supportStLb = mSupportUnitList.contains((byte) 8);
        boolean supportSt = mSupportUnitList.contains((byte) 16);
        // First maps the requested unit onto one of two families, kg-like (1) or lb-like (2), then
        // finds a unit the scale supports. For example, a request for 8 on a scale listing [1, 2,
        // 4] falls back to 2, and 2 is supported, so 2 is sent.
        int tryUnitType = 1;
        // Codes 1 and 2 are kept as they are; 4 becomes 4 only if supported, otherwise kg; 8 and
        // 16 become themselves if supported, otherwise lb; any other value leaves the kg default.
        switch (unitType) {
            case 1:
                break;
            case 4:
                tryUnitType = supportJin ? 4 : 1;
                break;
            case 2:
                tryUnitType = 2;
                break;
            case 8:
                tryUnitType = supportStLb ? 8 :
                        2;
                break;
            case 16:
                tryUnitType = supportSt ? 16 :
                        2;
                break;
            default:
                break;
        }
        // When kg is not supported, jin is tried first, then lb, st:lb and st. Failing all of
        // those, the first listed unit is used, or 1 if the list is empty.
        if (tryUnitType == 1) {
            if (supportKg) {
                unit = (byte) tryUnitType;
            } else {
                if (supportJin) {
                    unit = 4;
                } else if (supportLb) {
                    unit = 2;
                } else if (supportStLb) {
                    unit = 8;
                } else if (supportSt) {
                    unit = 16;
                } else {
                    if (mSupportUnitList.size() > 0) {
                        unit = mSupportUnitList.get(0);
                    } else {
                        unit = 1;
                    }
                }
            }
        } else if (tryUnitType == 2) {
            // When lb is not supported, the lb-style units st:lb and st are tried first, then kg,
            // then jin, then the first listed unit, or 1 if the list is empty.
            if (supportLb) {
                unit = (byte) tryUnitType;
            } else {
                if (supportStLb) {
                    unit = 8;
                } else if (supportSt) {
                    unit = 16;
                } else if (supportKg) {
                    unit = 1;
                } else if (supportJin) {
                    unit = 4;
                } else {
                    if (mSupportUnitList.size() > 0) {
                        unit = mSupportUnitList.get(0);
                    } else {
                        unit = 1;
                    }
                }
            }
        } else {
            // This branch is reached only for 4, 8 or 16, and only after the switch found that
            // code in the supported list.
            unit = (byte) tryUnitType;
        }

        QNLogUtils.logAndWrite(TAG, "supportKg：" + supportKg);
        QNLogUtils.logAndWrite(TAG, "supportLb：" + supportLb);
        QNLogUtils.logAndWrite(TAG, "supportJin：" + supportJin);
        QNLogUtils.logAndWrite(TAG, "supportStLb：" + supportStLb);
        QNLogUtils.logAndWrite(TAG, "supportSt：" + supportSt);
        QNLogUtils.logAndWrite(TAG, "targetUnit：" + unitType);
        QNLogUtils.logAndWrite(TAG, "tryUnit：" + tryUnitType);
        QNLogUtils.logAndWrite(TAG, "unit：" + unit);

        int cmdType = 0x13;

        //scaleType是秤给回来的type，代表类型
        int[] params = new int[]{unit, lightTime, mUser.getHeight(), mUser.calcAge(),
                mUser.getGender() == 1 ? 0 : 1};
        // Packs unit, backlight time, user height, age and the inverted gender (1 sent as 0,
        // anything else as 1) into a 0x13 command.
        byte[] data = CmdBuilder.buildCmd(cmdType, scaleType, params);
        callback.onWriteScaleData(uuid, data);

    }

    private void parseEightStore(byte[] firstPacket, byte[] secondPacket) {
        // Builds one stored eight-electrode record from two packets. The weight and a 4-byte
        // timestamp come from the first packet, and the ten body-segment resistances are spread
        // across both.
        int weight = ConvertUtils.bytes2Int(firstPacket[9], firstPacket[10]);
        double weightDou = decodeWeight(weight, weightRatio);
        if (weightDou == 0) {
            return;
        }

        // Bytes 5 to 8 form a little-endian count of seconds since the 2000 base: bytes 10 00 00
        // 00 give 16 seconds.
        long timeSeconds = 0;
        for (int i = 0; i < 4; i++) {
            long temp = (firstPacket[i + 5] & 0xff);
            temp <<= (8 * i);
            timeSeconds |= temp;
        }

        long currentTime = System.currentTimeMillis();
        long time = (timeSeconds + BASE_TIME_2000_YEAR_SECONDS) * 1000L;
        // The offset is 365 days in milliseconds (31,536,000,000). A record is kept only if its
        // time is not in the future and is no more than that far in the past.
        long offset = 60 * 60 * 24 * 365 * 1000L;
        if (currentTime < time || currentTime - time > offset) {
            //存储的测量时间不正确，则丢弃数据
            int countt = (firstPacket[3] >> 4) & 0x0F;
            int current = firstPacket[3] & 0x0F;
            QNLogUtils.logAndWrite(TAG, "存储的测量时间不正确，则丢弃数据：" + countt + "-" + current);
            return;
        }

        // The packet layout here has hands first (LH, RH) and then feet (LF, RF), while
        // buildEightData swaps hands and feet for real-time data. Each resistance is decoded from
        // two bytes scaled by kRatio.
        double ohmLH20K = eightResTwoByte2Double(firstPacket[11], firstPacket[12], kRatio);
        double ohmLH100K = eightResTwoByte2Double(firstPacket[13], firstPacket[14], kRatio);

        double ohmRH20K = eightResTwoByte2Double(firstPacket[15], firstPacket[16], kRatio);
        // The record spans two packets. The RH 100K value starts in the last byte of the first
        // packet and ends in secondPacket[5], where the second packet's payload begins.
        double ohmRH100K = eightResTwoByte2Double(firstPacket[17], secondPacket[5], kRatio);

        double ohmLF20K = eightResTwoByte2Double(secondPacket[6], secondPacket[7], kRatio);
        double ohmLF100K = eightResTwoByte2Double(secondPacket[8], secondPacket[9], kRatio);

        double ohmRF20K = eightResTwoByte2Double(secondPacket[10], secondPacket[11], kRatio);
        double ohmRF100K = eightResTwoByte2Double(secondPacket[12], secondPacket[13], kRatio);

        double ohmT20K = eightResTwoByte2Double(secondPacket[14], secondPacket[15], kRatio);
        double ohmT100K = eightResTwoByte2Double(secondPacket[16], secondPacket[17], kRatio);

        // The two-frequency totals are the sums of the left and right foot readings, truncated to
        // int.
        int resistance50 = (int) (ohmLF20K + ohmRF20K);
        int resistance500 = (int) (ohmLF100K + ohmRF100K);

        Date date = new Date(time);

        // Stored records are marked as not measured in this session, and method 7 is the value
        // both eight-electrode builders use.
        BleScaleData model = new BleScaleData();
        model.setHasMeasured(false);
        model.setWeight(weightDou);
        model.setMeasureTime(date);
        model.setMac(mScale.getMac());
        model.setMethod(7);
        model.setResistance50(resistance50);
        model.setResistance500(resistance500);
        model.setTrueResistance50(resistance50);
        model.setTrueResistance500(resistance500);
        model.setResistanceLF20(ohmLF20K);
        model.setResistanceLF100(ohmLF100K);
        model.setResistanceLH20(ohmLH20K);
        model.setResistanceLH100(ohmLH100K);
        model.setResistanceRF20(ohmRF20K);
        model.setResistanceRF100(ohmRF100K);
        model.setResistanceRH20(ohmRH20K);
        model.setResistanceRH100(ohmRH100K);
        model.setResistanceT20(ohmT20K);
        model.setResistanceT100(ohmT100K);
        buildOriginResistances(model);

        // Records are only added to storeList here; the caller delivers them when the last
        // record's last packet has arrived.
        ScaleMeasuredBean data = buildBean(model, mUser);
        data.getData().setLbPrecision(lbPrecision);
        storeList.add(data);
    }

    /**
     * 用实时测量收到的八电极阻抗构建测量数据
     */
    private BleScaleData buildEightData(double weightDou, Date date, boolean hasMeasured) {
        // Builds from the ten resistance fields filled by the two real-time impedance packets, so
        // it must only run after both have been decoded.
        BleScaleData model = new BleScaleData();
        model.setHasMeasured(hasMeasured);
        model.setWeight(weightDou);
        model.setMeasureTime(date);
        model.setMac(mScale.getMac());
        model.setMethod(7);
        // The totals add the LH and RH fields, which after the swap below become the foot values
        // on the model; this keeps them consistent with parseEightStore.
        int resistance50 = (int) (LH20K + RH20K);
        int resistance500 = (int) (LH100K + RH100K);
        model.setResistance50(resistance50);
        model.setResistance500(resistance500);
        model.setTrueResistance50(resistance50);
        model.setTrueResistance500(resistance500);
        //实时数据中各部位的字段与存储数据的位置相反，这里交换后再设置
        model.setResistanceLF20(LH20K);
        model.setResistanceLF100(LH100K);
        model.setResistanceLH20(LF20K);
        model.setResistanceLH100(LF100K);
        model.setResistanceRF20(RH20K);
        model.setResistanceRF100(RH100K);
        model.setResistanceRH20(RF20K);
        model.setResistanceRH100(RF100K);
        model.setResistanceT20(T20K);
        model.setResistanceT100(T100K);
        buildOriginResistances(model);
        return model;
    }

    //缓存部分特殊秤的数据
    private HashMap<Integer, byte[]> pkgMap = new HashMap<>();
    /**
     * Records collected from 0x23 packets; pkgMap holds eight-electrode packets by their packet
     * index until a record is complete.
     */
    private List<ScaleMeasuredBean> storeList = new ArrayList<>();

    /**
     * data[3] equal to data[4] marks the last stored record: the collected list is delivered then,
     * and a new one is started.
     */
    private void deliverStoreListIfLast(byte[] data) {
        // A new list is created instead of clearing the old one, so the list handed to
        // onGetStoreData is not changed by records added later.
        if (data[3] == data[4] && storeList.size() > 0) {
            callback.onGetStoreData(storeList);
            storeList = new ArrayList<>();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void decode(UUID uuid, byte[] data) {
        // Routes by characteristic. A single byte on the battery characteristic is the battery
        // value (0 to 255 unsigned), and the serial-number characteristic is read as ASCII.
        // Everything else is parsed by decodeData.
        if (data == null)
            return;

        if (uuid.equals(BleConst.UUID_BATTERY_INFO_READER)
                && data.length == 1) {
            //电池信息
            int bat = data[0] & 0xff;
            callback.onGetBatteryInfo(bat);
        } else if (uuid.toString().equals("00002a25-0000-1000-8000-00805f9b34fb")) {
            //SN信息
            String sn = ConvertUtils.asciiToStr(data);
            QNLogUtils.logAndWrite(TAG, "读取的SN=" + sn);
            callback.onGetSn(sn);
        } else {
            //其余数据交给decodeData解析
            decodeData(uuid, data);
        }
    }


    @Override
    public void sendFatAndBmiLevel(UUID uuid, double fat, int fatlevel, double bmi, int bmilevel) {
        // Fat and BMI are sent as tenths, truncated: fat 23.46 becomes 234 and BMI 21.56 becomes
        // 215.
        int newFat = (int) (fat * 10);
        int newBmi = (int) (bmi * 10);

        // The first parameter is the 0x10 subcommand, followed by big-endian high and low bytes
        // and a level byte for each value. For example, 234 is sent as 0x00, 0xEA.
        int[] param = new int[7];
        param[0] = 0x10;
        param[1] = newFat >> 8;
        param[2] = newFat & 0xFF;
        param[3] = fatlevel;
        param[4] = newBmi >> 8;
        param[5] = newBmi & 0xFF;
        param[6] = bmilevel;
        byte[] data = CmdBuilder.buildCmd(0x1f, scaleType, param);
        callback.onWriteScaleData(uuid, data);
    }

    @Override
    public void endAutomation() {
        // Written with a null UUID, leaving the target characteristic to the callback.
        byte[] data = CmdBuilder.buildEndAutomationCmd();
        callback.onWriteModelData(null, data);
    }

    /**
     * 已发送时间指令的次数
     */
    private int sendTime = 0;

    /**
     * Sends the time command again while sendTime is below 3, so at most three more sends follow
     * the first. It reposts itself every DELAY_SEND_TIME until a 0x21 reply removes it and resets
     * sendTime.
     */
    private Runnable receiveRealTimeDataOutTime = new Runnable() {
        @Override
        public void run() {
            if (sendTime < 3) {
                byte[] data = CmdBuilder.builderTimeCmd(scaleType, currentTime);
                callback.onWriteBleData(null, data);
            }
            sendTime++;
            mHandler.postDelayed(this, DELAY_SEND_TIME);
        }
    };


    @Override
    public void decodeData(final UUID uuid, byte[] data) {
        if (data == null) {
            return;
        }


        // The first byte selects the packet type. Each case reads fixed byte offsets, so it relies
        // on the packet being long enough for them.
        int cmdType = data[0];
        switch (cmdType) {
            case (byte) 0x10: {
                //实时体重值
                int weight = ConvertUtils.bytes2Int(data[3], data[4]);
                // Byte 5 selects the subtype: 0 is a real-time weight, 1 an impedance result, 2 a
                // result with heart rate, and 0x11 or 0x12 a weight that only updates the display.
                final double weightDou = decodeWeight(weight, weightRatio);
                if (data[5] == 0) {
                    // The battery is handled once per decoder, on the first real-time weight. It
                    // is read for scale type 0x20 or when the info packet set the battery flag;
                    // otherwise a no-battery value is reported.
                    if (hasReadBattery == false) {
                        hasReadBattery = true;
                        //读取电池
                        if (scaleType == 0x20 || isSupportBattery) {
                            QNLogUtils.log(TAG, "发送读取命令");
                            callback.readBattery(uuid);
                        } else {
                            callback.onGetBatteryInfo(NONE_BATTERY_VALUE);
                        }
                    }
                    changeMeasureState(STATE_REAL_TIME);
                    //记录最后一次实时体重
                    lastRealTimeWeight = weightDou;
                    lastRealTimeWeightTime = System.currentTimeMillis();
                    // When byte 1 is 0x0e, bytes 11 and 12 carry a second (left) weight; otherwise
                    // the left weight is reported as 0.
                    double leftWeight = 0;
                    if (data[1] == 0x0e) //双配置秤左脚
                    {
                        leftWeight = decodeWeight(ConvertUtils.bytes2Int(data[11], data[12]), weightRatio);
                    }
                    callback.onGetRealTimeWeight(weightDou, leftWeight, lbPrecision);
                    //每次收到实时体重时 把秤立即称runnable移除
                    mHandler.removeCallbacks(measureResistanceAction);
                    // Only a non-zero weight restarts the delay, so stepping off the scale (weight
                    // 0) cancels the pending body-fat step.
                    if (weightDou > 0) {
                        //秤立即称
                        mHandler.postDelayed(measureResistanceAction, DELAY_PREPARE_MEASURE_FAT);
                    }
                } else if (data[5] == 1) {
                    //阻抗值
                    if (mScale.getScaleCategory() == SCALE_BLE_EIGHT_ELECTRODES) {
                        // Byte 6 packs the packet count in its high nibble and the packet number
                        // in its low nibble; 0x22, for example, means packet 2 of 2 and is the
                        // final one.
                        int count = (data[6] >> 4) & 0x0F;
                        int current = (data[6]) & 0x0F;
                        QNLogUtils.logAndWrite(TAG, "count => " + count);
                        QNLogUtils.logAndWrite(TAG, "current => " + current);

                        //需要解析多个命令
                        int[] params = new int[]{0x10, data[6]};
                        // Each impedance packet is acknowledged by echoing byte 6 in a 0x1f
                        // command before it is parsed.
                        byte[] cmds = CmdBuilder.buildCmd(0x1f, scaleType, params);
                        callback.onWriteScaleData(uuid, cmds);

                        // The final packet fills the remaining five resistances and builds the
                        // result. The earlier packet must have arrived first, since its five
                        // fields are read as they stand.
                        if (count == current) {
                            LH100K = eightResTwoByte2Double(data[7], data[8], kRatio);
                            RH20K = eightResTwoByte2Double(data[9], data[10], kRatio);
                            RH100K = eightResTwoByte2Double(data[11], data[12], kRatio);
                            T20K = eightResTwoByte2Double(data[13], data[14], kRatio);
                            T100K = eightResTwoByte2Double(data[15], data[16], kRatio);
                            QNLogUtils.logAndWrite(TAG, "解析到的电阻 LH100K => " + LH100K);
                            QNLogUtils.logAndWrite(TAG, "解析到的电阻 RH20K => " + RH20K);
                            QNLogUtils.logAndWrite(TAG, "解析到的电阻 RH100K => " + RH100K);
                            QNLogUtils.logAndWrite(TAG, "解析到的电阻 T20K => " + T20K);
                            QNLogUtils.logAndWrite(TAG, "解析到的电阻 T100K => " + T100K);
                            // The result counts as a full measurement only if the weight equals
                            // the last real-time weight and at least MEASURE_FAT_CAST_TIME has
                            // passed since that weight arrived.
                            boolean hasStableWeight = false;
                            long deltaTime = System.currentTimeMillis() - lastRealTimeWeightTime;
                            QNLogUtils.logAndWrite(TAG, "上次体重 => " + lastRealTimeWeight);
                            QNLogUtils.logAndWrite(TAG, "本次体重 => " + weightDou);
                            QNLogUtils.logAndWrite(TAG, "时间差值 => " + deltaTime);
                            if (lastRealTimeWeight == weightDou && deltaTime >= MEASURE_FAT_CAST_TIME) {
                                hasStableWeight = true;
                            }
                            QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量：" + hasStableWeight);
                            final BleScaleData qnData = buildEightData(weightDou,
                                    Calendar.getInstance().getTime(), hasStableWeight);
                            qnData.calcEightData(mUser, true);
                            // The result is delivered 200 ms later, and only if the state is not
                            // already completed, so a repeated final packet reports the stable
                            // weight but no second result.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ScaleMeasuredBean data = buildBean(qnData, mUser);
                                    QNLogUtils.logAndWrite(TAG, "本次测量数据: " + data.toString());
                                    if (mBleState != STATE_MEASURE_COMPLETED) {
                                        changeMeasureState(STATE_MEASURE_COMPLETED);
                                        data.getData().setLbPrecision(lbPrecision);
                                        callback.onGetData(data);
                                    }
                                    callback.getStableWeightData(weightDou);
                                }
                            }, 200);
                        } else {
                            // A non-final packet stores five of the ten resistances in fields that
                            // persist until the final packet arrives.
                            LF20K = eightResTwoByte2Double(data[7], data[8], kRatio);
                            LF100K = eightResTwoByte2Double(data[9], data[10], kRatio);
                            RF20K = eightResTwoByte2Double(data[11], data[12], kRatio);
                            RF100K = eightResTwoByte2Double(data[13], data[14], kRatio);
                            LH20K = eightResTwoByte2Double(data[15], data[16], kRatio);

                            QNLogUtils.logAndWrite(TAG, "解析到的电阻 LF20K => " + LF20K);
                            QNLogUtils.logAndWrite(TAG, "解析到的电阻 LF100K => " + LF100K);
                            QNLogUtils.logAndWrite(TAG, "解析到的电阻 RF20K => " + RF20K);
                            QNLogUtils.logAndWrite(TAG, "解析到的电阻 RF100K => " + RF100K);
                            QNLogUtils.logAndWrite(TAG, "解析到的电阻 LH20K => " + LH20K);
                        }
                    } else {
                        //阻抗值
                        int resistance = fourResTwoByte2Int(data[6], data[7]);
                        int resistance2 = fourResTwoByte2Int(data[8], data[9]);
                        // Readings of 60000 or more are treated as no measurement and become 0,
                        // for example when no resistance could be read.
                        if (resistance >= 60000) {
                            resistance = 0;
                        }
                        if (resistance2 >= 60000) {
                            resistance2 = 0;
                        }
                        // This is the same full-measurement test as the eight-electrode path: an
                        // unchanged weight that has been held for MEASURE_FAT_CAST_TIME.
                        boolean hasStableWeight = false;
                        if (lastRealTimeWeight == weightDou && System.currentTimeMillis() - lastRealTimeWeightTime >= MEASURE_FAT_CAST_TIME) {
                            hasStableWeight = true;
                        }
                        QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量：" + hasStableWeight);
                        final BleScaleData qnData = buildData(weightDou,
                                Calendar.getInstance().getTime(), resistance, resistance2, hasStableWeight);
                        if (data[1] == 0x0e) {
                            //双配置脂肪秤
                            qnData.setLeftWeight(decodeWeight(
                                    ConvertUtils.bytes2Int(data[11], data[12]),
                                    weightRatio));
                        }

                        // The user is taken from the packet (buildUser), so values the scale sends
                        // in bytes 11 to 18 override the app user.
                        final ScaleMeasuredBean finalBean = buildBean(qnData, buildUser(data));


                        // For a non-heart-rate scale, the fat and BMI levels are requested from
                        // the caller when the 0x12 packet asked for them; otherwise the over
                        // command is written at once.
                        if (isHeartRateScale() == false) {    //非心率秤，直接返回数据
                            if (needSendFatRateToScaleWhenFinish) {
                                callback.onNeedSetFatAndBmiLevel(uuid, finalBean);
                            } else {
                                byte[] cmds = CmdBuilder.buildOverCmd(scaleType, 0x10);
                                callback.onWriteScaleData(uuid, cmds);
                            }
                        }

                        // After 200 ms, a non-heart-rate result is delivered once by way of the
                        // completed state. A heart-rate scale moves to the heart-rate state and
                        // hands the bean to onNeedSetFatAndBmiLevel. The stable weight is reported
                        // in both cases.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isHeartRateScale() == false) {    //非心率秤，直接返回数据
                                    if (mBleState != STATE_MEASURE_COMPLETED) {
                                        changeMeasureState(STATE_MEASURE_COMPLETED);
                                        finalBean.getData().setLbPrecision(lbPrecision);
                                        // For pregnant categories with fat measurement explicitly
                                        // off and the mode switch confirmed, BMI is computed from
                                        // the user's height and the weight, and the bean goes to
                                        // onGetDataNoCalc instead of onGetData.
                                        if ((mScale.getScaleCategory() == SCALE_BLE_PREGNANT_27009
                                                || mScale.getScaleCategory() == SCALE_BLE_PREGNANT_30003)
                                                && mScale.getOpenMeasureFat() != null
                                                && !mScale.getOpenMeasureFat()
                                                && hasChangedPregnantModeSuccess) {
                                            finalBean.getData().setBmi(finalBean.getData().calcBmi(mUser.getHeight(), finalBean.getData().getWeight()));
                                            callback.onGetDataNoCalc(finalBean);
                                        } else {
                                            callback.onGetData(finalBean);
                                        }
                                    }
                                } else {    //心率秤，交给回调继续处理
                                    changeMeasureState(STATE_HEART_RATE);
                                    callback.onNeedSetFatAndBmiLevel(uuid, finalBean);

                                }
                                callback.getStableWeightData(weightDou);
                            }
                        }, 200);

                    }
                } else if (data[5] == 2) {

                    // In the heart-rate result the over command is written before parsing, and the
                    // result is delivered at once with no 200 ms delay.
                    byte[] cmds = CmdBuilder.buildOverCmd(scaleType, 0x10);
                    callback.onWriteScaleData(uuid, cmds);

                    int resistance = fourResTwoByte2Int(data[6], data[7]);
                    int resistance2 = fourResTwoByte2Int(data[8], data[9]);
                    if (resistance >= 60000) {
                        resistance = 0;
                    }
                    if (resistance2 >= 60000) {
                        resistance2 = 0;
                    }
                    boolean hasStableWeight = false;
                    if (lastRealTimeWeight == weightDou && System.currentTimeMillis() - lastRealTimeWeightTime >= MEASURE_FAT_CAST_TIME) {
                        hasStableWeight = true;
                    }
                    QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量：" + hasStableWeight);
                    final BleScaleData qnData = buildData(weightDou,
                            Calendar.getInstance().getTime(), resistance, resistance2, hasStableWeight);
                    if (data[1] == 0x0e) {
                        //双配置脂肪秤
                        qnData.setLeftWeight(decodeWeight(
                                ConvertUtils.bytes2Int(data[11], data[12]),
                                weightRatio));
                    }
                    // Byte 10 holds the heart rate as an unsigned value from 0 to 255.
                    qnData.setHeartRate((data[10] & 0xff));
                    final ScaleMeasuredBean finalBean = buildBean(qnData, buildUser(data));

                    if (mBleState != STATE_MEASURE_COMPLETED) {
                        changeMeasureState(STATE_MEASURE_COMPLETED);
                        finalBean.getData().setLbPrecision(lbPrecision);
                        if ((mScale.getScaleCategory() == SCALE_BLE_PREGNANT_27009
                                || mScale.getScaleCategory() == SCALE_BLE_PREGNANT_30003)
                                && mScale.getOpenMeasureFat() != null
                                && !mScale.getOpenMeasureFat()
                                && hasChangedPregnantModeSuccess) {
                            finalBean.getData().setBmi(finalBean.getData().calcBmi(mUser.getHeight(), finalBean.getData().getWeight()));
                            callback.onGetDataNoCalc(finalBean);
                        } else {
                            callback.onGetData(finalBean);
                        }
                    }


                } else if (data[5] == 0x11 || data[5] == 0x12) {
                    // These subtypes only update the display weight; they do not change the state,
                    // record the last weight or restart the body-fat timer.
                    double leftWeight = 0;
                    if (data[1] == 0x0e) //双配置秤左脚
                    {
                        leftWeight = decodeWeight(ConvertUtils.bytes2Int(data[11], data[12]), weightRatio);
                    }
                    callback.onGetRealTimeWeight(weightDou, leftWeight, lbPrecision);
                }
                break;
            }
            case (byte) 0x12: {
                //秤端信息
                scaleType = ConvertUtils.byte2Int(data[2]);

                // scaleType is stored even from a short packet, but packets under 15 bytes skip
                // all further setup.
                if (data.length < 15) {
                    break;
                }
                // The start-measure state is entered once, only while mBleState is 1.
                if (hasSendStartMeasure == false
                        && mBleState == 1) {
                    hasSendStartMeasure = true;
                    changeMeasureState(STATE_START_MEASURE);
                }
                scaleVersion = data[9];    //秤端软件版本
                bleVersion = data[11];

                mScaleInfo.setMac(mScale.getMac());
                mScaleInfo.setBleVersion(bleVersion);
                mScaleInfo.setScaleVersion(scaleVersion);
                RealScaleInfoListener listener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
                if (listener != null) {
                    listener.onScaleInfo(mScaleInfo);
                }


                //data[10]最低位为1时体重按100的比例解析，否则按10
                int lastByte = data[10] & 0x01;
                // Example: data[10] = 0x03 has bit 0 set, so the ratio is 100; 0x02 gives 10.
                weightRatio = lastByte == 0x01 ? 100 : 10;
                BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
                // With no saved config, kg (1) and a backlight value of 0x10 are used.
                int unitType = 1;
                if (config == null) {
                    unitType = 1;
                } else {
                    unitType = config.getScaleUnit();
                }

                int lightTime = 0x10;
                if (config == null) {
                    lightTime = 0x10;
                } else {
                    lightTime = config.getLightInterval();
                }

                boolean isOldUnitStandardEffect = true;
                // Flags in byte 16 exist only in packets of 18 or more bytes, and the unit bits in
                // byte 17 only in packets of 19 or more; shorter packets keep the old unit rules.
                if (data.length > 17) {
                    lbPrecision = ((data[16] >> 1) & 0x01);
                    //测量结束时是否需要把体脂率发送给秤
                    needSendFatRateToScaleWhenFinish = ((data[16] >> 3) & 0x01) == 1;
                }
                if (data.length > 18) {
                    isOldUnitStandardEffect = (((data[17] >> 1) & 0x01) == 0);
                }

                // Under the old rules kg and lb are always listed, and byte 10 adds the rest. Bit
                // 1 or bit 2 adds jin, bit 2 adds st:lb, and both bits add st, so 0x06 gives [1,
                // 2, 4, 8, 16].
                if (isOldUnitStandardEffect) {
                    mSupportUnitList.add((byte) 1);
                    mSupportUnitList.add((byte) 2);
                    if (((data[10] >> 1) & 0x01) == 1
                            || ((data[10] >> 2) & 0x01) == 1) {
                        mSupportUnitList.add((byte) 4);
                    }
                    if (((data[10] >> 2) & 0x01) == 1) {
                        mSupportUnitList.add((byte) 8);
                    }
                    if (((data[10] >> 1) & 0x01) == 1
                            && ((data[10] >> 2) & 0x01) == 1) {
                        mSupportUnitList.add((byte) 16);
                    }
                } else {
                    // Under the new rules each unit has its own bit in byte 17, from bit 2 for kg
                    // to bit 6 for st, so 0x0C gives [1, 2].
                    if ((data[17] >> 2 & 0x01) == 1) {
                        mSupportUnitList.add((byte) 1);
                    }
                    if ((data[17] >> 3 & 0x01) == 1) {
                        mSupportUnitList.add((byte) 2);
                    }
                    if ((data[17] >> 4 & 0x01) == 1) {
                        mSupportUnitList.add((byte) 4);
                    }
                    if ((data[17] >> 5 & 0x01) == 1) {
                        mSupportUnitList.add((byte) 8);
                    }
                    if ((data[17] >> 6 & 0x01) == 1) {
                        mSupportUnitList.add((byte) 16);
                    }
                }
                QNLogUtils.logAndWrite(TAG, "isOldUnitStandardEffect：" + isOldUnitStandardEffect);

                // Copies the list to a byte array for onGetSupportUnitList.
                byte[] supportUnits = new byte[mSupportUnitList.size()];
                for (int j = 0; j < mSupportUnitList.size(); j++) {
                    supportUnits[j] = mSupportUnitList.get(j);
                    QNLogUtils.logAndWrite(TAG, "此秤支持的单位：" + mSupportUnitList.get(j));
                }
                callback.onGetSupportUnitList(supportUnits);

                // The battery, heart-rate and heart-modify flags are read from bytes 10 and 12
                // only when scaleType is 0xFF; for other types they keep their earlier values.
                if (scaleType == 0xFF) {
                    isSupportBattery = ((data[10] >> 4 & 0x01) == 1);
                    isSupportHeart = ((data[10] >> 5 & 0x01) == 1);
                    isSupportHeartModify = ((data[12] >> 6 & 0x01) == 1);
                }


                // The heart-rate flag is reported here, after the flags above have been set, so
                // the callback sees the value this packet produced.
                callback.getWriteScaleModel(mScale.getMac(), mScale.getModelId());
                //判断是否为心率秤 即是否需要发送指令
                callback.isHeartRateScale(isHeartRateScale());

                // The unit and backlight command is written at once; the time command follows 300
                // ms later, which keeps the writes apart.
                setScaleConfig(uuid, unitType, lightTime);
                // For non-isHoltek scales the time command is sent here and then repeated by
                // receiveRealTimeDataOutTime. For isHoltek scales it waits for a 0x14 packet.
                if (!callback.isHoltek()) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //写入时间戳
                            byte[] data = CmdBuilder.builderTimeCmd(scaleType, currentTime);
                            callback.onWriteBleData(uuid, data);
                            mHandler.postDelayed(receiveRealTimeDataOutTime, DELAY_SEND_TIME);
                        }
                    }, 300);
                }


                // Set before the posted time command runs, so that command carries this value.
                currentTime = System.currentTimeMillis();

                callback.getScaleInfo(scaleVersion, bleVersion);

                break;
            }

            case (byte) 0x14: {
                // This is the isHoltek path for the time command that non-isHoltek scales send
                // after the 0x12 packet, with the same resend loop.
                if (callback.isHoltek()) {
                    byte[] cmds = CmdBuilder.builderTimeCmd(scaleType, currentTime);
                    callback.onWriteBleData(uuid, cmds);
                    mHandler.postDelayed(receiveRealTimeDataOutTime, DELAY_SEND_TIME);
                }

                // Packets of 11 or more bytes carry a hardware version in bytes 6 and 7.
                if (data.length >= 11){
                    int hardwareVersion = ConvertUtils.twoByte2Int(data[6], data[7]);
                    QNLogUtils.logAndWrite(TAG,"硬件版本号 " + hardwareVersion);
                    callback.getHardwareVersion(hardwareVersion);
                }
                break;
            }

            case (byte) 0x21: {
                //收到回应后停止重发时间指令
                sendTime = 0;
                // The 0x21 packet answers the time command, so the resend loop is stopped and its
                // counter reset for any later exchange.
                mHandler.removeCallbacks(receiveRealTimeDataOutTime);

                ProductionConfig productionConfig = ProductionManager.getInstance().getProductionConfig();
                // Without a production config a 0x22 command is sent after DELAY_SEND_TIME: 250
                // ms, or 550 ms for pregnant categories. With one, test data and then the two
                // delayed model writes are sent. In either case the serial number is read.
                if (productionConfig == null) {

                    //没有生产配置时发送0x22指令
                    long delayTime = 0;
                    if (mScale.getScaleCategory() == SCALE_BLE_PREGNANT_27009
                            || mScale.getScaleCategory() == SCALE_BLE_PREGNANT_30003) {
                        delayTime = 300;
                    }
                    callback.setMeasureFatMode(null);

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            byte[] datas = CmdBuilder.buildCmd(0x22, scaleType);
                            callback.onWriteBleData(uuid, datas);
                        }
                    }, DELAY_SEND_TIME + delayTime);

                } else {
                    //写入测试数据
                    byte[] datas = CmdBuilder.buildTestData(scaleType);
                    callback.onWriteModelData(uuid, datas);

                    //写入秤型号
                    writeScaleModel(uuid);
                }

                //读取编号
                callback.readSn();
                break;
            }

            case (byte) 0x23: {
                //存储数据
                if (mScale.getScaleCategory() == SCALE_BLE_EIGHT_ELECTRODES) {
                    //八电极秤
                    int countt = (data[3] >> 4) & 0x0F;
                    // Byte 3 packs the total record count in its high nibble (0 means nothing is
                    // stored) and the current record number in its low nibble.
                    if (countt == 0) {
                        QNLogUtils.logAndWrite(TAG, "没有存储数据");
                        return;
                    } else {
                        int current = data[3] & 0x0F;
                        QNLogUtils.logAndWrite(TAG, "总的存储数据笔数: " + countt);
                        QNLogUtils.logAndWrite(TAG, "当前存储数据笔数: " + current);

                        // Byte 4 gives the packet count and packet number for the current record
                        // in its two nibbles.
                        int count2 = (data[4] >> 4) & 0x0F;
                        int current2 = data[4] & 0x0F;
                        QNLogUtils.logAndWrite(TAG, "存储数据总包数: " + count2);
                        QNLogUtils.logAndWrite(TAG, "存储数据当前包数: " + current2);
                        // Packets are keyed by packet number, so a repeated packet replaces the
                        // earlier one with the same number.
                        pkgMap.put(current2, data);
                        // Parsing waits for the last packet and for as many stored packets as the
                        // count. Packet 1 is used as the first half, and any other key becomes the
                        // second half.
                        if (current2 == count2) {
                            Set<Map.Entry<Integer, byte[]>> set = pkgMap.entrySet();
                            if (set.size() == count2) {
                                byte[] firstPacket = null;
                                byte[] secondPacket = null;
                                Iterator<Map.Entry<Integer, byte[]>> it = set.iterator();
                                while (it.hasNext()) {
                                    Map.Entry<Integer, byte[]> entry = it.next();
                                    int key = entry.getKey();
                                    byte[] value = entry.getValue();
                                    if (key == 1) {
                                        firstPacket = value;
                                    } else {
                                        secondPacket = value;
                                    }
                                }
                                if (firstPacket != null && secondPacket != null) {
                                    //判断两个数据的当前序号是否一致
                                    int curCNT = firstPacket[3] & 0x0F;
                                    int curCNT2 = secondPacket[3] & 0x0F;
                                    // Both halves must carry the same record number in the low
                                    // nibble of byte 3, so packets from different records are not
                                    // combined.
                                    if (curCNT == curCNT2) {
                                        parseEightStore(firstPacket, secondPacket);
                                    } else {
                                        QNLogUtils.logAndWrite(TAG, "两包数据的CurCNT不一致，不属于同一条存储数据");
                                    }
                                } else {
                                    QNLogUtils.logAndWrite(TAG, "两包数据有一包数据为null");
                                }
                            }
                        }

                        // The list is delivered only on the last packet of the last record. In
                        // this branch storeList is not replaced afterwards.
                        if (countt == current && count2 == current2) {
                            if (storeList.size() > 0) {
                                QNLogUtils.log(TAG, "storeList:" + storeList.size());
                                callback.onGetStoreData(storeList);
                            }
                        }
                    }
                } else {

                    // Other scales send one record per packet, with the weight in bytes 9 and 10.
                    int weight = ConvertUtils.bytes2Int(data[9], data[10]);
                    double weightDou = decodeWeight(weight, weightRatio);
                    // A zero weight or a bad timestamp skips the record, but still checks whether
                    // this was the last record so the list gets delivered.
                    if (weightDou == 0) {
                        deliverStoreListIfLast(data);
                        return;
                    }

                    long timeSeconds = 0;
                    for (int i = 0; i < 4; i++) {
                        long temp = (data[i + 5] & 0xff);
                        temp <<= (8 * i);
                        timeSeconds |= temp;
                    }

                    long currentTime = System.currentTimeMillis();
                    long time = (timeSeconds + BASE_TIME_2000_YEAR_SECONDS) * 1000L;
                    long offset = 60 * 60 * 24 * 365 * 1000L;
                    // The same rule as parseEightStore: no future times and nothing older than 365
                    // days.
                    if (currentTime < time || currentTime - time > offset) {
                        //存储的测量时间不正确，则丢弃数据
                        QNLogUtils.logAndWrite(TAG, "存储的测量时间不正确，则丢弃数据");
                        deliverStoreListIfLast(data);
                        return;
                    }
                    int resistance = fourResTwoByte2Int(data[11], data[12]);
                    int resistance100 = fourResTwoByte2Int(data[13], data[14]);
                    if (resistance >= 60000) {
                        resistance = 0;
                    }
                    if (resistance100 >= 60000) {
                        resistance100 = 0;
                    }
                    Date date = new Date(time);

                    final BleScaleData bean = buildData(weightDou, date, resistance,
                            resistance100, false);
                    // A dual-weight scale (byte 1 is 0x0e) carries the left weight in bytes 16 and
                    // 17; heart rate is in byte 15 and is kept only for heart-rate scales.
                    if (data[1] == 0x0e) {
                        //双配置脂肪秤
                        bean.setLeftWeight(decodeWeight(
                                ConvertUtils.bytes2Int(data[16], data[17]),
                                weightRatio));
                    }
                    if (isHeartRateScale()) {
                        bean.setHeartRate((data[15] & 0xff));
                    }

                    ScaleMeasuredBean measuredBean = buildBean(bean, mUser);
                    // The scale version from the 0x12 packet is attached when it is non-zero.
                    if (mScaleInfo != null && mScaleInfo.getScaleVersion() != 0) {
                        measuredBean.setBleScaleVersion(mScaleInfo.getScaleVersion());
                    }
                    measuredBean.getData().setLbPrecision(lbPrecision);
                    storeList.add(measuredBean);
                    QNLogUtils.log(TAG, "storeList:" + storeList.size());
                    deliverStoreListIfLast(data);
                }
                break;
            }

            case (byte) 0x41: {
                // The model is logged as byte 4 then byte 3 in hex; the production config is then
                // cleared and success reported.
                String type = String.format("%02X%02X", data[4], data[3]);
                QNLogUtils.log("获取型号:" + type);
                ProductionManager.getInstance().setProductionConfig(null);
                callback.writeScaleModelSuccess();
                break;
            }

            case (byte) 0x1b:
                QNLogUtils.logAndWrite("设置秤体测脂模式是否成功: " + (data[3] == 0x01));
                // Byte 3 equal to 0x01 means the scale accepted the fat-mode switch; any other
                // value counts as failure.
                hasChangedPregnantModeSuccess = data[3] == 0x01 ? true : false;
                if (needNotifySwitchFatMeasure) {
                    needNotifySwitchFatMeasure = false;
                    callback.onSetScaleMeasureFatResult(hasChangedPregnantModeSuccess);
                }
                break;
            case (byte) 0xFD: {
                if (data[2] == 0x71) {
                    // Only sub-code 0x71 is handled; bit 0 of byte 3 is passed to onEndAutomation.
                    int over = data[3] & 0x01;
                    callback.onEndAutomation(over);
                }
                break;
            }
            default:
                break;
        }
    }

    public void setMeasureFatMode(boolean openMeasureFat, boolean isNeedSuccess) {
        // Only pregnant categories get the 0x1a command (1 for on, 0 for off); other scales are
        // left alone. The success flag is cleared before sending so that no earlier reply is taken
        // as confirmation.
        if (mScale.getScaleCategory() == SCALE_BLE_PREGNANT_27009
                || mScale.getScaleCategory() == SCALE_BLE_PREGNANT_30003) {
            hasChangedPregnantModeSuccess = false;
            if (isNeedSuccess) {
                needNotifySwitchFatMeasure = true;
            }
            byte[] datas = CmdBuilder.buildCmd(0x1a, scaleType, openMeasureFat ? 1 : 0);
            callback.onWriteScaleData(null, datas);
        }
    }

    /**
     * 八电极秤各部位阻抗
     */
    private double LF20K;
    /**
     * The 20K and 100K fields for each segment are written by the two real-time impedance packets
     * and read by buildEightData. They keep their values between measurements.
     */
    private double LF100K;

    private double RF20K;
    private double RF100K;

    private double LH20K;
    private double LH100K;

    private double RH20K;
    private double RH100K;

    private double T20K;
    private double T100K;

    /**
     * Scale passed to eightResTwoByte2Double for every eight-electrode resistance.
     */
    private double kRatio = 0.1;


}
