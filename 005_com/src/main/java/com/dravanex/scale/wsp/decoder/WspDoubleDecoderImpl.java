/*
 * Decodes notifications from a dual-channel body scale and drives its WiFi provisioning exchange,
 * reporting results through a WSPDecoderCallBack. decode routes each characteristic by UUID. A
 * feature frame sets the support flags and asks for weight and body data. A weight frame settles
 * whether the reading is live, stable or stored and builds the weight record, and two
 * body-composition packets are joined to fill that record in. Stored records collect in storeList
 * until a non-stored body-composition result flushes them. sendWIFIInfo splits the network name,
 * password and both server URLs into chunks, and decodeData then advances one command per scale
 * reply, sharing the counters mNum and serverNum across phases.
 */
package com.dravanex.scale.wsp.decoder;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.util.Base64;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DoubleWspDecoderAdapter;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.uitls.WspUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 双通道秤解析类
 */
public class WspDoubleDecoderImpl extends MeasureDecoder implements WspDecoder, DoubleWspDecoderAdapter {

    private static final String TAG = WspDoubleDecoderImpl.class.getSimpleName();
    /**
     * Records from stored measurements, held here until a live body-composition result arrives;
     * getStoreList hands out this same list object.
     */
    private List<ScaleMeasuredBean> storeList = new ArrayList<>();

    // 体重分辨率
    private int weightRatio = 4;
    // 身高分辨率
    private int heightRatio = 0;
    // 称量质量分辨率
    private int massRatio = 4;
    // 是否支持时间戳
    private int isSupportTime = 1;
    // 是否支持多用户
    private int isSupportMultiUser = 1;
    // 是否支持标准代谢
    private int isSupportBMR = 1;
    // 是否支持肌肉率
    private int isSupportMuscleRate = 1;
    // 是否支持肌肉质量
    private int isSupportMuscleMass = 1;
    // 是否支持去脂体重
    private int isSupportLBM = 1;
    // 是否支持软性去脂体重
    private int isSupportSoftLeanMass = 0;
    // 是否支持水分
    private int isSupportWater = 1;
    // 是否支持阻抗值
    private int isSupportResistance = 1;
    // 是否支持体重
    private int isSupportWeight = 0;
    // 是否支持身高
    private int isSupportHeight = 0;
    // 是否支持骨量
    private int isSupportBone = 1;
    // 是否支持内脏脂肪
    private int isSupportVisfat = 1;
    // 是否支持皮下脂肪
    private int isSupportSubfat = 1;
    // 是否支持蛋白质
    private int isSupportProtein = 1;
    // 是否支持身体年龄
    private int isSupportBodyAge = 1;
    // 是否支持心率
    private int isSupportHeartRate = 1;
    // 是否支持身体评分
    private int isSupportScore = 1;
    // 是否支持活动代谢
    private int isSupportAMR = 0;
    // 是否支持身材指数
    private int isSupportBodyShape = 1;
    // 是否支持心脏指数
    private int isSupportHeartIndex = 1;

    /**
     * 是否是实时数据
     */
    private boolean isRealTimeData = false;
    /**
     * 是否是存储数据
     */
    private boolean isStoreData;


    // 人体成分数据长度
    private int cmdLenght;

    /**
     * Typed as WSPDecoderCallBack; decode and decodeData call its user, body-data and WiFi methods
     * on it directly.
     */
    private WSPDecoderCallBack mCallback;

    /**
     * Built in the constructor from the scale's category and the unit held by ScaleConfigManager.
     */
    private ScaleInfo mScaleInfo;

    /**
     * Weight record of the live measurement. The stable weight frame creates it and initScaleData
     * completes it when the body-composition pair arrives; measureUser is paired with it.
     */
    private BleScaleData measureScaleData;

    /**
     * Same role as measureScaleData for a stored record, paired with storeUser; each stored weight
     * frame replaces both.
     */
    private BleScaleData storeScaleData;

    // 当前测量的用户
    private BleUser measureUser;

    // 当前存储的用户
    private BleUser storeUser;

    /**
     * Chunks of the Base64 network name and of the password's ASCII bytes, built by sendWIFIInfo;
     * the password list is empty rather than null when no password was given.
     */
    private ArrayList<byte[]> mWIFINameList;
    private ArrayList<byte[]> mWIFISecretList;

    /**
     * Index of the next name or password chunk. buildWIFICmd sends list.get(mNum) and then
     * increments it, so after a send it equals the number of chunks sent. It is reset to 0 when
     * the retry runnable runs and again before the password phase.
     */
    private int mNum;

    /**
     * 开启wifi配网尝试次数
     */
    private int intervalNum = 3;

    /**
     * Delay between repeats of the start-provisioning command in startWifiRunnable.
     */
    private static final long INTERVAL_MILLS = 400L;

    private BleScale mBleScale;

    // 服务器url地址
    private ArrayList<byte[]> serverUrlList;

    // fota服务器地址
    private ArrayList<byte[]> fotalUrlList;

    /**
     * Key sent as ASCII values in command 114 once every fota URL chunk has been acknowledged.
     */
    private String encryptionKey;

    /**
     * Chunk counter for buildServerCmd, shared by the server URL and fota URL phases; reset to 0
     * when sendWIFIInfo starts and when the server URL phase ends.
     */
    private int serverNum = 0;

    /**
     * Stores the callback and scale in this class's fields as well as passing them to the
     * superclass, and takes the unit from the ScaleConfigManager singleton at construction time.
     */
    public WspDoubleDecoderImpl(BleScale mScale, BleUser mUser, WSPDecoderCallBack mCallback) {
        super(mScale, mUser, mCallback);
        this.mCallback = mCallback;
        this.mScale = mScale;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(mScale.getScaleCategory());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        mScaleInfo.setScaleUnit(scaleConfig.getScaleUnit());
    }

    public List<ScaleMeasuredBean> getStoreList() {
        return storeList;
    }

    /**
     * Holds body-composition packets until two have arrived; they are joined in arrival order.
     */
    private ConcurrentLinkedQueue<byte[]> bodyDatas = new ConcurrentLinkedQueue<>();

    /**
     * Dispatches on the characteristic UUID. A null value is ignored, and any UUID other than the
     * four handled here goes to decodeData with the same userIndex.
     */
    @Override
    public void decode(BluetoothGattCharacteristic characteristic, int userIndex) {
        byte[] data = characteristic.getValue();
        if (data == null) {
            return;
        }
        // Four bytes form a bitmask, passed to bytes2Long with data[3] first, and bit n is read as
        // (userBit >> n) & 1; a mask of 0x3F, for example, sets time, multi-user, BMR, muscle
        // rate, muscle mass and lean body mass and clears every later flag.
        if (characteristic.getUuid().toString().equals("00002a9b-0000-1000-8000-00805f9b34fb")) {
            // 人体成分支持属性
            long userBit = ConvertUtils.bytes2Long(data[3], data[2], data[1], data[0]);

            // Each flag is 0 or 1, and bits 11 to 17 are not read. The length below adds each
            // supported field's byte size to a 4-byte head. With the default flags it is 4 + 7 + 1
            // + 9×2 + 4 + 5×1 = 39, the same minimum checked for a joined body-composition pair.
            // Soft lean mass, weight, height and AMR add nothing to it.
            isSupportTime = (int) (userBit & 1L);
            isSupportMultiUser = (int) ((userBit >> 1) & 1L);
            isSupportBMR = (int) ((userBit >> 2) & 1L);
            isSupportMuscleRate = (int) ((userBit >> 3) & 1L);
            isSupportMuscleMass = (int) ((userBit >> 4) & 1L);
            isSupportLBM = (int) ((userBit >> 5) & 1L);
            isSupportSoftLeanMass = (int) ((userBit >> 6) & 1L);
            isSupportWater = (int) ((userBit >> 7) & 1L);
            isSupportResistance = (int) ((userBit >> 8) & 1L);
            isSupportWeight = (int) ((userBit >> 9) & 1L);
            isSupportHeight = (int) ((userBit >> 10) & 1L);
            isSupportBone = (int) ((userBit >> 18) & 1L);
            isSupportVisfat = (int) ((userBit >> 19) & 1L);
            isSupportSubfat = (int) ((userBit >> 20) & 1L);
            isSupportProtein = (int) ((userBit >> 21) & 1L);
            isSupportBodyAge = (int) ((userBit >> 22) & 1L);
            isSupportHeartRate = (int) ((userBit >> 23) & 1L);
            isSupportScore = (int) ((userBit >> 24) & 1L);
            isSupportAMR = (int) ((userBit >> 25) & 1L);
            isSupportBodyShape = (int) ((userBit >> 26) & 1L);
            isSupportHeartIndex = (int) ((userBit >> 27) & 1L);

            // 指令长度
            cmdLenght = 4 + isSupportTime * 7 + isSupportMultiUser * 1 + isSupportBMR * 2 + isSupportMuscleRate * 2
                    + isSupportMuscleMass * 2 + isSupportLBM * 2 + isSupportWater * 2 + isSupportResistance * 4
                    + isSupportBone * 2 + isSupportVisfat * 1 + isSupportSubfat * 2 + isSupportProtein * 2
                    + isSupportBodyAge * 1 + isSupportHeartRate * 1 + isSupportScore * 2
                    + isSupportBodyShape * 1 + isSupportHeartIndex * 1;

            QNLogUtils.logAndWrite("人体成分支持属性回复结果=" + ConvertUtils.bytesToHexStr(data));

            // After a feature frame, weight and body data are requested through the callback and
            // the state moves to 5.
            mCallback.readWeightData();
            mCallback.readBodyData();

            changeMeasureState(5);
        } else if (characteristic.getUuid().toString().equals("00002a9d-0000-1000-8000-00805f9b34fb")) {
            // 体重特征值
            byte measureState = data[0];
            // In the first byte, bit 4 set marks a stored record, bit 5 clear marks a live
            // reading, bit 6 set starts fat measurement and bit 7 set starts heart-rate
            // measurement. With 0x60 the reading is stable and not stored, and fat measurement has
            // started. These fields are written before any length check, so the stored flag also
            // steers the next body-composition pair.
            isStoreData = (((measureState >> 4) & 0x01) == 1);
            QNLogUtils.logAndWrite(TAG, "是否是存储数据：" + isStoreData);
            isRealTimeData = (((measureState >> 5) & 0x01) == 0);
            QNLogUtils.logAndWrite(TAG, "是否是实时数据：" + isRealTimeData);
            boolean isStartMeasureFat = (((measureState >> 6) & 0x01) == 1);
            QNLogUtils.logAndWrite(TAG, "是否启动测脂：" + isStartMeasureFat);
            boolean isStartMeasureHeart = (((measureState >> 7) & 0x01) == 1);
            QNLogUtils.logAndWrite(TAG, "是否启动心率：" + isStartMeasureHeart);
            // Both state changes can fire for one frame, 7 first and then 8.
            if (isStartMeasureFat) {
                changeMeasureState(7);
            }
            if (isStartMeasureHeart) {
                changeMeasureState(8);
            }


            // Frames shorter than 13 bytes stop here, after the flags and state changes above have
            // already taken effect.
            byte[] realDatas = new byte[data.length];
            if (realDatas.length < 13) {
                return;
            }
            System.arraycopy(data, 0, realDatas, 0, data.length);

            double weightKg = 0;

            // A live reading reports only the weight; BMI, timestamp and user index are read on
            // the stable path alone. When fat measurement has started, the live weight also goes
            // out as the stable weight.
            if (isRealTimeData) {
                // 实时数据
                double realWeightRatio = WspUtils.transWeightKGRatio(weightRatio);

                // weightRatio is converted by WspUtils. A zero result leaves weightKg at 0, and
                // that 0 is still reported.
                if (realWeightRatio != 0) {
                    weightKg = WspUtils.decodeWeight(ConvertUtils.bytes2Int(data[2], data[1]), realWeightRatio);
                } else {
                    QNLogUtils.logAndWrite(TAG, "KG体重分辨率错误，realWeightRatio=" + realWeightRatio + "，weightRatio" + weightRatio);
                }
                mCallback.onGetRealTimeWeight(weightKg, 0);

                if (isStartMeasureFat) {
                    mCallback.getStableWeightData(weightKg);
                }

            } else {
                // 稳定体重和存储数据
                double realWeightRatio = WspUtils.transWeightKGRatio(weightRatio);

                if (realWeightRatio != 0) {
                    weightKg = WspUtils.decodeWeight(ConvertUtils.bytes2Int(data[2], data[1]), realWeightRatio);
                } else {
                    QNLogUtils.logAndWrite(TAG, "KG体重分辨率错误，realWeightRatio=" + realWeightRatio + "，weightRatio" + weightRatio);
                }

                // BMI comes from bytes 11 and 12 in tenths, so a raw 215 gives 21.5.
                double bmi = ConvertUtils.bytes2Int(realDatas[12], realDatas[11]) * 0.1;


                // Bytes 3–4 hold the year and byte 5 the month, which is 1-based on the wire, so 1
                // becomes Calendar's 0. Bytes 6 to 9 hold day, hour, minute and second. The zone
                // and DST offsets are then added, moving the instant forward by the local offset:
                // 8 hours when ZONE_OFFSET is 28,800,000 ms and DST is 0.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, ConvertUtils.bytes2Int(realDatas[4], realDatas[3]));
                calendar.set(Calendar.MONTH, realDatas[5] - 1);
                calendar.set(Calendar.DATE, realDatas[6]);

                calendar.set(Calendar.HOUR_OF_DAY, realDatas[7]);
                calendar.set(Calendar.MINUTE, realDatas[8]);
                calendar.set(Calendar.SECOND, realDatas[9]);

                int zone = calendar.get(Calendar.ZONE_OFFSET);
                int dst = calendar.get(Calendar.DST_OFFSET);
                calendar.add(Calendar.MILLISECOND, (zone + dst));

                // 测量时间
                Date measureTime = calendar.getTime();


                // User index from byte 10, read unsigned.
                int userIndexData = realDatas[10] & 0xff;

                // A stored frame replaces storeScaleData and storeUser, and a non-stored frame
                // replaces the measure pair, so each side keeps only its latest weight frame.
                // buildData receives the current time, which setMeasureTime then overwrites with
                // the frame's time.
                if (isStoreData) {
                    storeScaleData = buildData(weightKg, Calendar.getInstance().getTime(), 0, 0, true);
                    storeUser = buildUser();

                    storeScaleData.setBmi(bmi);
                    storeScaleData.setMeasureTime(measureTime);
                    storeUser.setUserIndex(userIndexData);

                } else {
                    measureScaleData = buildData(weightKg, Calendar.getInstance().getTime(), 0, 0, true);
                    measureUser = buildUser();
                    measureScaleData.setBmi(bmi);
                    measureScaleData.setMeasureTime(measureTime);
                    measureUser.setUserIndex(userIndexData);

                    // Stable weight is reported here only when fat measurement hasn't started;
                    // when it has, only the live branch reports a stable weight.
                    if (!isStartMeasureFat) {
                        mCallback.getStableWeightData(weightKg);
                    }
                }

            }
            QNLogUtils.logAndWrite("体重返回数据：" + ConvertUtils.bytesToHexStr(data));
        } else if (characteristic.getUuid().toString().equals("00002a9c-0000-1000-8000-00805f9b34fb")) {
            // 人体成分数据，分两包返回
            bodyDatas.offer(data);
            QNLogUtils.logAndWrite("人体成分返回数据：" + ConvertUtils.bytesToHexStr(data) + "---数据包数---" + bodyDatas.size());

            // Both packets are removed and joined only once exactly two are queued; a single
            // packet waits for its partner. A 20-byte and a 19-byte packet join into 39 bytes,
            // just enough to pass the check below.
            if (bodyDatas.size() == 2) {
                byte[] data1 = bodyDatas.poll();
                byte[] data2 = bodyDatas.poll();

                byte[] realDatas = new byte[data1.length + data2.length];
                System.arraycopy(data1, 0, realDatas, 0, data1.length);
                System.arraycopy(data2, 0, realDatas, data1.length, data2.length);


                // A pair shorter than 39 bytes is dropped, and both packets have already left the
                // queue.
                if (realDatas.length < 39) {
                    return;
                }

                // 称量质量分辨率
                double realMassRaitio = WspUtils.transWeightKGRatio(massRatio);

                // Offset just past the 4-byte head and the timestamp: 11 when time is supported, 4
                // when it is not.
                int userindex = 4 + isSupportTime * 7;

                // Body fat comes from bytes 2–3 in tenths. The timestamp in bytes 4–10 sits one
                // position later than in the weight frame and gets the same month and zone
                // handling.
                double bodyFat = ConvertUtils.bytes2Int(realDatas[3], realDatas[2]) * 0.1;

                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, ConvertUtils.bytes2Int(realDatas[5], realDatas[4]));
                calendar.set(Calendar.MONTH, realDatas[6] - 1);
                calendar.set(Calendar.DATE, realDatas[7]);

                calendar.set(Calendar.HOUR_OF_DAY, realDatas[8]);
                calendar.set(Calendar.MINUTE, realDatas[9]);
                calendar.set(Calendar.SECOND, realDatas[10]);

                int zone = calendar.get(Calendar.ZONE_OFFSET);
                int dst = calendar.get(Calendar.DST_OFFSET);
                calendar.add(Calendar.MILLISECOND, (zone + dst));

                // 测量时间
                Date measureTime = calendar.getTime();

                QNLogUtils.logAndWrite("收到数据时间戳:", measureTime.getTime());


                // The remaining fields follow in a fixed order. Percentages and body score are in
                // tenths, masses are scaled by massRatio through WspUtils, and resistances and BMR
                // are raw. Single-byte fields are read unsigned, so a heart-index byte of 0x7B
                // gives 12.3.
                int bmr = ConvertUtils.bytes2Int(realDatas[13], realDatas[12]);

                double muscle = ConvertUtils.bytes2Int(realDatas[15], realDatas[14]) * 0.1;

                double muscleMass = ConvertUtils.bytes2Int(realDatas[17], realDatas[16]) * realMassRaitio;
                double lbm = ConvertUtils.bytes2Int(realDatas[19], realDatas[18]) * realMassRaitio;
                double water = ConvertUtils.bytes2Int(realDatas[21], realDatas[20]) * 0.1;
                int resistance50 = ConvertUtils.bytes2Int(realDatas[23], realDatas[22]);
                int resistance500 = ConvertUtils.bytes2Int(realDatas[25], realDatas[24]);
                double bone = ConvertUtils.bytes2Int(realDatas[27], realDatas[26]) * realMassRaitio;
                int visFat = realDatas[28] & 0xff;
                double subFat = ConvertUtils.bytes2Int(realDatas[30], realDatas[29]) * 0.1;

                double protein = ConvertUtils.bytes2Int(realDatas[32], realDatas[31]) * 0.1;

                int bodyAge = realDatas[33] & 0xff;
                int heartRate = realDatas[34] & 0xff;
                double bodyScore = ConvertUtils.bytes2Int(realDatas[36], realDatas[35]) * 0.1;
                int bodyShape = realDatas[37] & 0xff;
                double heartIndex = (realDatas[38] & 0xff) * 0.1;

                // The stored flag used here was set by the most recent weight frame.
                if (isStoreData) {
                    // 存储数据
                    initScaleData(storeScaleData, measureTime, bmr, muscle, muscleMass, lbm, water, resistance50, resistance500, bodyFat, bone, visFat, subFat, protein, bodyAge, heartRate, bodyScore, bodyShape, heartIndex, mScale.getAlgorithm());

                    ScaleMeasuredBean bleScaleData = buildBean(storeScaleData, storeUser);
                    bleScaleData.setScaleProtocolType(1);
                    // Stored results are only queued here; nothing is reported until a live result
                    // comes.
                    storeList.add(bleScaleData);
                    QNLogUtils.logAndWrite("人体成分返回存储数据：" + ConvertUtils.bytesToHexStr(realDatas));
                } else {
                    // 测量数据
                    if (!storeList.isEmpty()) {
                        // The callback gets a copy, so clearing storeList afterwards doesn't empty
                        // the list it received.
                        ArrayList<ScaleMeasuredBean> list = new ArrayList<>();
                        list.addAll(storeList);
                        mCallback.onGetStoreData(list);
                        storeList.clear();
                    }

                    initScaleData(measureScaleData, measureTime, bmr, muscle, muscleMass, lbm, water, resistance50, resistance500, bodyFat, bone, visFat, subFat, protein, bodyAge, heartRate, bodyScore, bodyShape, heartIndex, mScale.getAlgorithm());

                    ScaleMeasuredBean bleScaleData = buildBean(measureScaleData, measureUser);
                    bleScaleData.setScaleProtocolType(1);

                    // Only the first live result is delivered while the state is 9; repeats are
                    // dropped until something else changes mBleState.
                    if (mBleState != 9) {
                        changeMeasureState(9);
                        mCallback.onGetData(bleScaleData);
                    }
                    QNLogUtils.logAndWrite("人体成分返回测量数据：" + ConvertUtils.bytesToHexStr(realDatas));
                }
            }

        } else if (characteristic.getUuid().toString().equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
            // On this UUID, 32 followed by 3 is a unit change that is only logged. 32 followed by
            // 5 is a delete result, where 0 in byte 2 means success. Any other frame is ignored.
            if (data[0] == 32 && data[1] == 3) {
                int weightUnit = data[2] & 0xff;
                QNLogUtils.logAndWrite("秤体改变单位数据返回，weightUnit=" + weightUnit);
            } else if (data[0] == 32 && data[1] == 5) {
                boolean deleteResult = (data[2] == 0);
                QNLogUtils.logAndWrite("自定义协议删除用户，result=" + deleteResult);
                UserDefinedDeleteResult userDeleteResult = new UserDefinedDeleteResult();
                userDeleteResult.setDeleteSuccess(deleteResult);
                mCallback.getUserDefinedDeleteResult(userDeleteResult);
            }
        } else {
            decodeData(data, userIndex);
        }

    }

    /**
     * Copies the decoded values into the given record and stamps the algorithm. The raw
     * resistances always go into the true-resistance fields, while the plain resistance fields are
     * zeroed when body fat is 0. For example, bodyFat 0 with resistance50 500 stores
     * trueResistance50 500 and resistance50 0.
     */
    private void initScaleData(
            BleScaleData bleScaleData,
            Date measureTime,
            int bmr,
            double muscle,
            double muscleMass,
            double lbm,
            double water,
            int resistance50,
            int resistance500,
            double bodyFat,
            double bone,
            int visFat,
            double subFat,
            double protein,
            int bodyAge,
            int heartRate,
            double bodyScore,
            int bodyShape,
            double heartIndex,
            int algorithm) {
        bleScaleData.setBodyfat(bodyFat);
        bleScaleData.setMeasureTime(measureTime);
        bleScaleData.setBmr(bmr);
        bleScaleData.setMuscle(muscle);
        bleScaleData.setMuscleMass(muscleMass);
        bleScaleData.setLbm(lbm);
        bleScaleData.setWater(water);
        bleScaleData.setTrueResistance50(resistance50);
        bleScaleData.setTrueResistance500(resistance500);
        if (bodyFat == 0) {
            resistance50 = 0;
            resistance500 = 0;
        }
        bleScaleData.setResistance50(resistance50);
        bleScaleData.setResistance500(resistance500);
        bleScaleData.setBone(bone);
        bleScaleData.setVisfat(visFat);
        bleScaleData.setSubfat(subFat);
        bleScaleData.setProtein(protein);
        bleScaleData.setBodyAge(bodyAge);
        bleScaleData.setHeartRate(heartRate);
        bleScaleData.setScore(bodyScore);
        bleScaleData.setBodyShape(bodyShape);
        bleScaleData.setHeartIndex(heartIndex);
        bleScaleData.setMethod(algorithm);
    }


    /**
     * Handles user-management replies and the WiFi provisioning chain. Each WiFi case answers a
     * scale reply by sending the next command through onWriteWIFIData, so the steps run strictly
     * in turn: open WiFi, name chunks, password chunks, server URL chunks, fota URL chunks, key,
     * then the check and connect results.
     */
    public void decodeData(byte[] data, int userIndex) {

        switch (data[0]) {
            case 32:
                // Register reply: byte 2 equal to 1 means success, and byte 3 carries the assigned
                // index. That index is written to mUser before visitUser is called and before the
                // register result is reported.
                if (data[1] == 1) {
                    // 注册结果
                    UserRegisterResult userRegisterResult = new UserRegisterResult();
                    boolean registerSuccess = (data[2] == 1);
                    userRegisterResult.setSuccess(registerSuccess);
                    if (registerSuccess) {
                        userRegisterResult.setUserIndex(data[3] & 0xff);
                        userRegisterResult.setUserId(mUser.getUserId());

                        mUser.setUserIndex(data[3] & 0xff);

                        mCallback.visitUser();
                        QNLogUtils.logAndWrite("注册用户成功,userIndex=" + (data[3] & 0xff));
                    } else {
                        userRegisterResult.setUserId(mUser.getUserId());
                        QNLogUtils.logAndWrite("注册用户失败，超过秤端最大用户");
                    }

                    mCallback.getUserRegisterResult(userRegisterResult);
                } else if (data[1] == 2) {
                    // 登入结果
                    UserVisitResult userQueryResult = new UserVisitResult();
                    // Visit and delete replies take the index from the userIndex argument, not
                    // from the frame; byte 2 is the result code.
                    userQueryResult.setUserIndex(userIndex);
                    userQueryResult.setVisitResult(data[2] & 0xff);
                    mCallback.getUserVisitResult(userQueryResult);
                    QNLogUtils.logAndWrite("用户(" + userIndex + ")访问结果：" + (data[2] & 0xff) + "，1-访问成功 4-访问失败(UserIndex 错误）5-访问失败（Key错误)");
                } else if (data[1] == 3) {
                    // 删除结果
                    UserDeleteResult userDeleteResult = new UserDeleteResult();
                    userDeleteResult.setUserIndex(userIndex);
                    userDeleteResult.setDeleteResult(data[2] & 0xff);
                    mCallback.getUserDeleteResult(userDeleteResult);
                    QNLogUtils.logAndWrite("用户(" + userIndex + ")删除结果：" + data[2] + "，1-删除成功，其他-删除失败");
                }
                break;
            // Reply to command 96. Restoring intervalNum and removing startWifiRunnable stops the
            // retries. Any byte 2 other than 1 ends provisioning with state 21, and 1 sends the
            // first name chunk.
            case 0x61:
                // 打开wifi返回
                intervalNum = 3;
                mHandler.removeCallbacks(startWifiRunnable);
                byte wifistate = data[2];
                if (wifistate != (byte) 0x01) {
                    // 打开WiFi开关失败，失败
                    changeMeasureState(21);
                } else {
                    // 打开WiFi开关成功，发送设置WiFi名称
                    buildWIFICmd(true);

                }
                break;
            // Replies that arrive with no name list, or before any chunk was sent (mNum 0), are
            // ignored.
            case 0x63:
                // 设置WiFi名称
                if (mWIFINameList == null || mNum == 0) {
                    return;
                }
                // When mNum reaches the name chunk count, every name chunk has been acknowledged:
                // mNum returns to 0 and command 100 announces the password chunk count. Otherwise
                // the next name chunk goes out. With three name chunks, the replies after chunks 1
                // and 2 send the next chunk, and the reply after chunk 3 moves on.
                if (mNum == mWIFINameList.size()) {
                    QNLogUtils.logAndWrite(TAG, "发送设置wifi名字的命令完成");
                    if (mWIFISecretList != null) {
                        // 有wifi密码，发送设置WIFI密码命令
                        mNum = 0;
                        byte[] receiveCmd = CmdBuilder.buildCmd(100, mWIFISecretList.size());
                        mCallback.onWriteWIFIData(receiveCmd);
                    } else {
                        // 无wifi密码，wifi配网失败
                        changeMeasureState(21);
                    }
                } else {
                    buildWIFICmd(true);
                }
                break;
            // Password-phase start reply. Success sends the first password chunk, or, for an empty
            // list, a command 102 carrying only the number 1.
            case 0x65:
                // 设置WiFi密码
                if (data[2] != (byte) 0x01) {
                    // 设置wifi密码失败
                    changeMeasureState(21);
                } else {
                    // 设置wifi密码成功
                    buildWIFICmd(false);
                }
                break;
            case 0x67:
                // 设置WiFi密码
                if (mWIFISecretList == null || mNum == 0) {
                    return;
                }
                // The greater-than test covers an empty password: after that single empty command,
                // mNum is 1 and the list size is 0. Once all chunks are done, state 30 is set,
                // serverNum is reset and command 104 announces the server URL chunk count.
                if (mNum == mWIFISecretList.size() || mNum > mWIFISecretList.size()) {
                    // 发送所有密码命令完成，启动服务其配置命令
                    QNLogUtils.logAndWrite(TAG, "发送设置wifi秘钥命令完成");
                    changeMeasureState(30);
                    serverNum = 0;
                    byte[] receiveCmd = CmdBuilder.buildCmd(104, serverUrlList.size());
                    mCallback.onWriteWIFIData(receiveCmd);
                    QNLogUtils.logAndWrite(TAG, "启动服务器配置的命令");
                } else {
                    buildWIFICmd(false);
                }
                break;
            // Server setup start reply. Failure gives state 31, and success sends the first server
            // URL chunk.
            case (byte) 0x69:
                // 启动服务器配置命令
                if (data[2] != (byte) 0x01) {
                    // 服务器配置失败
                    QNLogUtils.logAndWrite(TAG, "server ip设置失败");
                    changeMeasureState(31);
                } else {
                    // 服务器配置成功，配置server的URL
                    buildServerCmd(0);
                }
                break;
            case (byte) 0x6B:
                // 配置服务的状态（Server IP）
                if (serverUrlList == null || serverNum == 0) {
                    return;
                }
                // Same chunk stepping as the name phase, keyed on serverNum. When every server URL
                // chunk is acknowledged, serverNum returns to 0 and command 110 announces the fota
                // URL chunk count.
                if (serverNum == serverUrlList.size()) {
                    // 发送URL数据完成
                    serverNum = 0;
                    QNLogUtils.logAndWrite(TAG, "serverURL数据发送完成");
                    byte[] cmd = CmdBuilder.buildCmd(110, fotalUrlList.size());
                    mCallback.onWriteWIFIData(cmd);
                } else {
                    buildServerCmd(0);
                }
                break;
            // Fota setup start reply. Failure gives state 31, and success sends the first fota URL
            // chunk.
            case 0x6f:
                // 服务器fota地址
                if (data[2] != (byte) 0x01) {
                    // 服务器配置失败
                    QNLogUtils.logAndWrite(TAG, "启动fotaurl设置失败");
                    changeMeasureState(31);
                } else {
                    // 服务器配置成功，配置fota的URL
                    buildServerCmd(1);
                }
                break;
            case 0x71:
                // 配置服务的状态（Fota URL）
                if (fotalUrlList == null || serverNum == 0) {
                    return;
                }
                // After the last fota URL chunk, command 114 carries the encryption key as ASCII
                // values.
                if (serverNum == fotalUrlList.size()) {
                    // 发送URL数据完成
                    serverNum = 0;
                    QNLogUtils.logAndWrite(TAG, "fotaurl数据发送完成");
                    byte[] cmd = CmdBuilder.buildCmdOther(114, 1, ConvertUtils.bytes2Ints(ConvertUtils.strToAscii(encryptionKey)));
                    mCallback.onWriteWIFIData(cmd);
                } else {
                    buildServerCmd(1);
                }
                break;
            // Key reply: state 32 ends the server setup, and state 31 reports failure.
            case 0x73:
                // 加密秘钥设置
                if (data[2] != (byte) 0x01) {
                    QNLogUtils.logAndWrite(TAG, "加密密钥设置失败");
                    changeMeasureState(31);
                } else {
                    changeMeasureState(32);
                    QNLogUtils.logAndWrite(TAG, "加密密钥设置成功");
                    QNLogUtils.logAndWrite(TAG, "WIFI服务器配置完成");
                }
                break;
            // Success sends commands 117 and 118 back to back, without waiting for a reply in
            // between; failure gives state 21.
            case 0x74:
                // 设置WIFI信息 check
                if (data[2] == (byte) 0x01) {
                    // 设置WIFI成功，发送连接命令
                    QNLogUtils.logAndWrite(TAG, "秤端配网成功");
                    byte[] receiveCmd = CmdBuilder.buildCmd(117, 1);
                    mCallback.onWriteWIFIData(receiveCmd);
                    byte[] serverStatus = CmdBuilder.buildCmd(118, 1);
                    mCallback.onWriteWIFIData(serverStatus);

                } else {
                    changeMeasureState(21);
                    QNLogUtils.logAndWrite(TAG, "秤端配网失败");
                }
                break;
            // State 34 or 35 is set, and the callback receives true only when byte 2 is exactly 1.
            case 0x77:
                // 连接wifi
                if (data[2] != (byte) 0x01) {
                    // 连接失败
                    changeMeasureState(35);
                    QNLogUtils.logAndWrite(TAG, "wifi未连接");
                } else {
                    // 连接成功
                    changeMeasureState(34);
                    QNLogUtils.logAndWrite(TAG, "wifi已成功");
                }
                mCallback.getWIFIConnectStatus(data[2] == 1);
                break;
        }
    }

    /**
     * Maps unit code 8 to 3 and passes every other code through unchanged.
     */
    private int transUnit(int unit) {
        if (unit == 8) {
            return 3;
        } else {
            return unit;
        }
    }


    /**
     * Takes a snapshot of the current user's profile in a new object. The index is left for the
     * caller to set from the frame, so mUser's own index stays untouched.
     */
    private BleUser buildUser() {
        BleUser user = new BleUser();
        user.setAthleteType(mUser.getAthleteType());
        user.setBirthday(mUser.getBirthday());
        user.setHeight(mUser.getHeight());
        user.setGender(mUser.getGender());
        user.setUserId(mUser.getUserId());
        user.setClothesWeight(mUser.getClothesWeight());
        user.setAlgorithm(mUser.getAlgorithm());
        return user;
    }

    /**
     * 发送WIFI信息
     */
    @Override
    public boolean sendWIFIInfo(WSPWiFIInfo wspWifiInfo) {
        // Validates the input, prepares every chunk list and starts the retrying open command. On
        // the first failed check it returns false and sets a state code. In order: name null
        // (201), name longer than 32 characters (201), password over 64 bytes (202), then empty
        // server URL (26), fota URL (28) or key (29).
        String name = wspWifiInfo.getWifiName();
        String secret = wspWifiInfo.getWifiPassword();
        String serverUrl = wspWifiInfo.getServerUrl();
        String fotaUrl = wspWifiInfo.getFotaUrl();
        String encryptionKey = wspWifiInfo.getEncryptionKey();
        byte[] secretBytes;
        if (name == null) {
            // wifi名称不能为空
            changeMeasureState(201);
            return false;
        }
        // With no password the byte array is empty, and it later becomes an empty chunk list
        // rather than null.
        if (TextUtils.isEmpty(secret)) {
            secretBytes = new byte[0];
        } else {
            secretBytes = ConvertUtils.strToAscii(secret);
        }
        // The name is Base64-encoded before conversion to ASCII bytes, so the chunks carry the
        // encoded form. The 32-character limit applies to the raw name, not to the encoded bytes;
        // a 12-character ASCII name, for instance, becomes 16 Base64 characters.
        byte[] nameBytes = ConvertUtils.strToAscii(Base64.encodeToString(name.getBytes(), Base64.NO_WRAP));
        if (wspWifiInfo.getWifiName().length() > 32) {
            // wifi名称超过最大长度
            changeMeasureState(201);
            return false;
        } else if (secretBytes.length > 64) {
            // wifi密码超过最大长度
            changeMeasureState(202);
            return false;
        } else if (TextUtils.isEmpty(serverUrl)) {
            // 服务器url不能为空
            changeMeasureState(26);
            return false;
        } else if (TextUtils.isEmpty(fotaUrl)) {
            // fota地址不能为空
            changeMeasureState(28);
            return false;
        } else if (TextUtils.isEmpty(encryptionKey)) {
            // 加密key不能为空
            changeMeasureState(29);
            return false;
        }

        // The stored lists are replaced only after every check has passed, so a rejected call
        // leaves the previous lists in place.
        ArrayList<byte[]> nameList = ConvertUtils.splitArray(nameBytes, 16, 16);
        ArrayList<byte[]> secretList;
        if (secretBytes.length > 0) {
            secretList = ConvertUtils.splitArray(secretBytes, 16, 16);
        } else {
            secretList = new ArrayList<>();
        }
        mWIFINameList = nameList;
        mWIFISecretList = secretList;
        this.encryptionKey = encryptionKey;

        byte[] serverIPBytes = ConvertUtils.strToAscii(serverUrl);
        byte[] fotaUrlBytes = ConvertUtils.strToAscii(fotaUrl);

        ArrayList<byte[]> serverIpList = ConvertUtils.splitArray(serverIPBytes, 16, 16);
        ArrayList<byte[]> fotaUrlList = ConvertUtils.splitArray(fotaUrlBytes, 16, 16);

        serverUrlList = serverIpList;
        this.fotalUrlList = fotaUrlList;

        // serverNum and the retry budget are reset here; mNum is reset by the runnable itself.
        serverNum = 0;
        intervalNum = 3;
        // 开始配网流程
        changeMeasureState(20);
        // The first attempt runs through mHandler, the same handler that schedules the retries and
        // that the 0x61 reply clears.
        mHandler.post(startWifiRunnable);
        return true;
    }

    /**
     * 构建wifi名字或wifi密码命令
     *
     * @param isName 是否是构建wifi名
     */
    private void buildWIFICmd(boolean isName) {
        // Sends the next name chunk (command 98) or password chunk (command 102) and advances
        // mNum; the command carries the 1-based chunk number. For name chunks ["ab", "cd"], the
        // first call sends 98 with number 1 and the values of "ab".
        byte[] receiveCmd;
        int headCmd;
        ArrayList<byte[]> list;
        if (isName) {
            headCmd = 98;
            list = mWIFINameList;
            QNLogUtils.logAndWrite(TAG, "发送设置wifi名称命令");
        } else {
            headCmd = 102;
            list = mWIFISecretList;
            QNLogUtils.logAndWrite(TAG, "发送设置wifi密码命令");
        }
        if (list == null) {
            QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令数据异常");
            return;
        }

        if (!list.isEmpty()) {
            // An index past the last chunk is logged and nothing is sent.
            if (mNum > list.size() - 1) {
                QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令条数异常");
                return;
            }
            int[] values = ConvertUtils.bytes2Ints(list.get(mNum));
            mNum++;
            receiveCmd = CmdBuilder.buildCmd(headCmd, mNum, values);
        } else {
            // An empty list, which is the no-password case, still gets one command with number 1
            // and no values, so the scale replies and the 0x67 case can move on.
            mNum++;
            receiveCmd = CmdBuilder.buildCmd(headCmd, mNum);
        }
        mCallback.onWriteWIFIData(receiveCmd);
    }

    /**
     * 构建服务器配置命令
     *
     * @param type 0-配置url 1-配置Fota Url
     */
    private void buildServerCmd(int type) {
        // Sends the next server URL chunk (106) or fota URL chunk (112) with its 1-based number
        // and advances serverNum. Unlike buildWIFICmd, an empty list sends nothing.
        byte[] receiveCmd;
        int headCmd;
        ArrayList<byte[]> list;
        if (type == 0) {
            headCmd = 106;
            list = serverUrlList;
            QNLogUtils.logAndWrite(TAG, "发送设置server URL命令");
        } else {
            headCmd = 112;
            list = fotalUrlList;
            QNLogUtils.logAndWrite(TAG, "发送设置fota lUrl命令");
        }

        if (list == null || list.isEmpty()) {
            QNLogUtils.logAndWrite(TAG, "构建配置服务器命令数据异常");
            return;
        }
        if (serverNum > list.size() - 1) {
            QNLogUtils.logAndWrite(TAG, "构建配置服务器命令条数异常");
            return;
        }
        int[] values = ConvertUtils.bytes2Ints(list.get(serverNum));
        serverNum++;
        receiveCmd = CmdBuilder.buildCmd(headCmd, serverNum, values);
        mCallback.onWriteWIFIData(receiveCmd);

    }

    @Override
    public void decodeData(UUID uuid, byte[] datas) {
    }

    /**
     * 启动wifi配网命令
     */
    private Runnable startWifiRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run sends command 96 with the name chunk count and reposts itself after 400 ms
            // until the 0x61 reply removes it. With intervalNum at 3, sends happen at 0, 400 and
            // 800 ms, and the run at 1200 ms fails the setup with state 21.
            if (intervalNum <= 0) {
                QNLogUtils.error("已经发送了三次启动wifi配网的命令了");
                // 已经发送了三次启动wifi配网的命令了，直接上传失败
                changeMeasureState(21);
                return;
            }
            // mNum restarts, so the first name chunk after the 0x61 reply is chunk 0.
            mNum = 0;
            byte[] receiveCmd = CmdBuilder.buildCmd(96, mWIFINameList.size());
            mCallback.onWriteWIFIData(receiveCmd);
            intervalNum--;
            QNLogUtils.logAndWrite(TAG, "发送开启wifi配网命令");

            mHandler.postDelayed(startWifiRunnable, INTERVAL_MILLS);
        }
    };
}
