/*
 * Decodes notifications and reads from a body-composition scale and runs the scale's Wi-Fi and
 * server setup exchange, reporting everything through a WSPDecoderCallBack. decode routes each
 * characteristic by its UUID. A feature read sets the support flags. Weight frames decide whether
 * the current measurement is stored or live and build the data and user objects that the following
 * body-composition packets, joined from two or three notifications, complete. Stored records build
 * up in storeList and are handed over together just before the next live result. Frames on other
 * characteristics go to decodeData, where each setup acknowledgement triggers the next command of
 * the exchange that sendWIFIInfo and startWifiRunnable begin.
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
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.utils.WspUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 双频wsp协议解析
 */
public class WspDoubleDecoderImpl extends MeasureDecoder implements WspDecoder, DoubleWspDecoderAdapter {
    private static final String TAG = "WspDoubleDecoderImpl";

    /**
     * Delay in milliseconds between resends of the start command by startWifiRunnable.
     */
    private static final long INTERVAL_MILLS = 2000;

    /**
     * Resolution code for weight, turned into a multiplier by WspUtils.transWeightKGRatio; a
     * result of 0 leaves the decoded weight at 0. Nothing here reassigns it.
     */
    private int weightRatio = 4;
    private int heightRatio = 0;
    /**
     * Resolution code for the mass fields of the body-composition record (muscle mass, lean mass,
     * bone); the converted value multiplies their raw two-byte readings.
     */
    private int massRatio = 4;
    /**
     * Support flags, one per bit of the feature mask read in decode; the defaults hold until that
     * read arrives.
     */
    private int isSupportTime = 1;

    private int isSupportMultiUser = 1;
    private int isSupportBMR = 1;
    private int isSupportMuscleRate = 1;
    private int isSupportMuscleMass = 1;
    private int isSupportLBM = 1;
    private int isSupportSoftLeanMass = 0;
    private int isSupportWater = 1;
    private int isSupportResistance = 1;
    private int isSupportWeight = 0;
    private int isSupportHeight = 0;

    private int isSupportBone = 1;
    private int isSupportVisfat = 1;
    private int isSupportSubfat = 1;
    private int isSupportProtein = 1;
    private int isSupportBodyAge = 1;
    private int isSupportHeartRate = 1;
    private int isSupportScore = 1;
    private int isSupportAMR = 0;
    private int isSupportBodyShape = 1;
    private int isSupportHeartIndex = 1;


    /**
     * Both flags are set by every weight frame of 3 bytes or more and read by decodeMeasureData,
     * so a body-composition record is filed as stored or live according to the weight frame that
     * came before it.
     */
    private boolean isRealTimeData = false;
    private boolean isStoreData;

    /**
     * Data and user objects for the live measurement, created by a finished weight frame and
     * completed by decodeMeasureData.
     */
    private BleUser measureUser;
    private BleScaleData measureScaleData;

    /**
     * The same pair for a stored record; each stored weight frame replaces them before its
     * body-composition record is added to storeList.
     */
    private BleUser storeUser;
    private BleScaleData storeScaleData;
    private int cmdLenght;

    private WSPDecoderCallBack mCallback;

    /**
     * Stored records gathered until the next live body-composition result, which passes a copy to
     * onGetStoreData and then empties this list.
     */
    private List<ScaleMeasuredBean> storeList = new ArrayList<>();
    /**
     * Both keep the last values seen: a weight frame of 17 bytes or fewer leaves them unchanged,
     * and a left count of 255 keeps the earlier leftWeight.
     */
    private boolean isPregnantWoman = false;
    private double leftWeight = 0;
    private ScaleInfo mScaleInfo;
    private BleScale mBleScale;

    private boolean isSupportKG;
    private boolean isSupportLB;
    private boolean isSupportStAndLb;
    private boolean isSupportJIN;
    private boolean isSupportST;
    private boolean isSupportReset;
    private boolean isSupportDisSwitch;
    /**
     * Wi-Fi name and password chunks prepared by sendWIFIInfo; mNum is the index of the next chunk
     * to send, which after a send equals the sequence number of the chunk just sent.
     */
    private ArrayList<byte[]> mWIFINameList;
    private ArrayList<byte[]> mWIFISecretList;
    private int mNum;
    /**
     * Remaining sends of the start command; startWifiRunnable counts it down, and both a start
     * reply and sendWIFIInfo restore it to 3.
     */
    private int intervalNum = 3;
    /**
     * Server and firmware-update URL chunks; serverNum is the one cursor for both lists and is
     * reset to 0 before each list is walked.
     */
    private ArrayList<byte[]> serverUrlList;
    private ArrayList<byte[]> fotalUrlList;
    private String encryptionKey;
    private int serverNum = 0;
    /**
     * Body-composition notifications waiting to be joined into one record.
     */
    private ConcurrentLinkedQueue<byte[]> bodyDatas = new ConcurrentLinkedQueue<>();
    /**
     * Wi-Fi name fragments from 0x56 scan frames, held until the last fragment of an entry
     * arrives.
     */
    private ConcurrentLinkedQueue<byte[]> ssidList = new ConcurrentLinkedQueue<byte[]>();

    /**
     * Keeps the callback and scale, and fills a ScaleInfo with the scale category and the unit
     * from the ScaleConfigManager configuration.
     */
    public WspDoubleDecoderImpl(BleScale scale, BleUser user, WSPDecoderCallBack callback) {
        super(scale, user, callback);
        this.mCallback = callback;
        this.mScale = scale;
        this.mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(scale.getScaleCategory());
        mScaleInfo.setScaleUnit(ScaleConfigManager.getInstance().getScaleConfig().getScaleUnit());
    }

    /**
     * Dispatches one notified or read value by the UUID of its characteristic. The userIndex
     * argument is used only for the visit reply and is passed on to decodeData. A null value, or
     * one shorter than its branch needs, is dropped with no callback.
     */
    @Override
    public void decode(BluetoothGattCharacteristic characteristic, int userIndex) {
        byte[] dataByte = characteristic.getValue();
        if (dataByte == null) {
            return;
        }
        // Feature read: bits 0 to 10 and 18 to 27 of a 32-bit mask set the support flags, then
        // weight and body data are requested and state 5 is set.
        if (characteristic.getUuid().toString().equals("00002a9b-0000-1000-8000-00805f9b34fb")) {//2A9B属性的读取
            if (dataByte.length < 4) {
                return;
            }
            // The four bytes go in from index 3 down to index 0.
            long isSupport = ConvertUtils.bytes2Long(dataByte[3], dataByte[2], dataByte[1], dataByte[0]);
            long isTimeSupport = (isSupport >> 0) & 1;
            isSupportTime = (int) isTimeSupport;
            long isMultiUserSupport = (isSupport >> 1) & 1;
            isSupportMultiUser = (int) isMultiUserSupport;
            long isSupportPDBP = (isSupport >> 2) & 1;
            isSupportBMR = (int) isSupportPDBP;
            long isSupportMuscleRatio = (isSupport >> 3) & 1;
            isSupportMuscleRate = (int) isSupportMuscleRatio;
            long isSupportMuscle = (isSupport >> 4) & 1;
            isSupportMuscleMass = (int) isSupportMuscle;
            long isSupportLBM = (isSupport >> 5) & 1;
            this.isSupportLBM = (int) isSupportLBM;
            long isSupportSoftLeanMass = (isSupport >> 6) & 1;
            this.isSupportSoftLeanMass = (int) isSupportSoftLeanMass;
            long isSupportWaterRatio = (isSupport >> 7) & 1;
            isSupportWater = (int) isSupportWaterRatio;
            long isSupportResistance = (isSupport >> 8) & 1;
            this.isSupportResistance = (int) isSupportResistance;
            long isSupportWeight = (isSupport >> 9) & 1;
            this.isSupportWeight = (int) isSupportWeight;
            long isSupportHeight = (isSupport >> 10) & 1;
            this.isSupportHeight = (int) isSupportHeight;
            // Bits 11 to 17 are not tested; the next flags start at bit 18.
            long isSupportBone = (isSupport >> 18) & 1;
            this.isSupportBone = (int) isSupportBone;
            long isSupportVisFat = (isSupport >> 19) & 1;
            isSupportVisfat = (int) isSupportVisFat;
            long isSupportSubFat = (isSupport >> 20) & 1;
            isSupportSubfat = (int) isSupportSubFat;
            long isSupportProtein = (isSupport >> 21) & 1;
            this.isSupportProtein = (int) isSupportProtein;
            long isSupportBodyAge = (isSupport >> 22) & 1;
            this.isSupportBodyAge = (int) isSupportBodyAge;
            long isSupportHeartRate = (isSupport >> 23) & 1;
            this.isSupportHeartRate = (int) isSupportHeartRate;
            long isSupportScore = (isSupport >> 24) & 1;
            this.isSupportScore = (int) isSupportScore;
            long isSupportWaterWave = (isSupport >> 25) & 1;
            isSupportAMR = (int) isSupportWaterWave;
            long isSupportBodyShape = (isSupport >> 26) & 1;
            this.isSupportBodyShape = (int) isSupportBodyShape;
            long isSupportHeartIndex = (isSupport >> 27) & 1;
            this.isSupportHeartIndex = (int) isSupportHeartIndex;
            cmdLenght = 4 + (int) isTimeSupport * 7 + (int) isMultiUserSupport * 1 + (int) isSupportPDBP * 2 + (int) isSupportMuscleRatio * 2
                    + (int) isSupportMuscle * 2 + (int) isSupportLBM * 2 + (int) isSupportWaterRatio * 2 + (int) isSupportResistance * 2 * 2
                    + (int) isSupportBone * 2 + (int) isSupportVisFat * 1 + (int) isSupportSubFat * 2 + (int) isSupportProtein * 2 + (int) isSupportBodyAge * 1
                    + (int) isSupportHeartRate * 1 + (int) isSupportScore * 2 + (int) isSupportBodyShape * 1
                    + (int) isSupportHeartIndex * 1;
            QNLogUtils.logAndWrite(TAG, "人体成分支持属性回复结果=" + ConvertUtils.bytesToHexStr(dataByte));
            this.mCallback.readWeightData();
            this.mCallback.readBodyData();
            changeMeasureState(5);
        } else if (characteristic.getUuid().toString().equals("00002a9d-0000-1000-8000-00805f9b34fb")) {//2A9D 体重数据
            if (dataByte.length < 3) {
                return;
            }
            boolean isWeightDataNumberRes = ((dataByte[0] >> 4) & 1) == 1;
            isStoreData = isWeightDataNumberRes;
            QNLogUtils.logAndWrite(TAG, "是否是存储数据：" + this.isStoreData);
            // A clear bit 5 marks a live reading; a set bit marks a finished one that carries a
            // timestamp.
            isRealTimeData = !(((dataByte[0] >> 5) & 1) == 1);
            QNLogUtils.logAndWrite(TAG, "是否是实时数据：" + this.isRealTimeData);
            boolean isCurFatState = ((dataByte[0] >> 6) & 1) == 1; //启动标识
            QNLogUtils.logAndWrite(TAG, "是否启动测脂：" + isCurFatState);
            boolean isHeartRateStart = ((dataByte[0] >> 7) & 1) == 1; //启动标识
            QNLogUtils.logAndWrite(TAG, "是否启动心率：" + isHeartRateStart);
            double weigth = 0;
            // When the resolution converts to 0 the weight stays 0, and the frame is still
            // processed with that value.
            double realWeightRatio = WspUtils.transWeightKGRatio(this.weightRatio);
            if (realWeightRatio != 0) {
                weigth = WspUtils.decodeWeight(ConvertUtils.bytes2Int(dataByte[2], dataByte[1]), realWeightRatio);
            } else {
                QNLogUtils.logAndWrite(TAG, "KG体重分辨率错误，realWeightRatio="
                        + realWeightRatio + "，weightRatio" + this.weightRatio);
            }
            // Once fat measurement starts, the weight is reported as stable and the rest of the
            // frame is skipped; isStoreData and isRealTimeData have already changed, but the body
            // queue and the data objects stay as they were.
            if (isCurFatState) {
                this.mCallback.getStableWeightData(weigth);
                changeMeasureState(7);
                return;
            }
            // Heart-rate start likewise only changes the state, leaving the body queue and data
            // objects untouched.
            if (isHeartRateStart) {
                changeMeasureState(8);
                return;
            }
            int dataLen = dataByte.length;
            byte[] data = new byte[dataLen];
            // Frames under 13 bytes stop here, so they also skip the clearing of bodyDatas at the
            // end.
            if (dataLen < 13) {
                return;
            }
            System.arraycopy(dataByte, 0, data, 0, dataByte.length);
            // Bytes 15 to 17 exist only from 18 bytes on: bit 0 of byte 15 is the pregnancy flag
            // and bytes 16 to 17 a left count in tenths, so 523 gives 52.3.
            if (dataLen > 17) {
                isPregnantWoman = ((data[15] & 1) == 1);
                int leftcount = ConvertUtils.bytes2Int(data[17], data[16]);
                QNLogUtils.logAndWrite(TAG, "左重量为：" + leftcount);
                if (leftcount != 255) {
                    leftWeight = leftcount * 0.1;
                }
            }
            QNLogUtils.logAndWrite(TAG, "isPregnantWoman=" + isPregnantWoman + ",leftWeight=" + leftWeight);

            // Live frames only change the state and report the weight; timestamp, BMI and user
            // index are read only from finished frames.
            if (isRealTimeData) {
                changeMeasureState(6);
                this.mCallback.onGetRealTimeWeight(weigth, isPregnantWoman, leftWeight);
            } else {
                // Timestamp: year in bytes 3 to 4, then month, day, hour, minute and second one
                // byte each; Calendar months start at 0, hence the minus one on byte 5.
                Calendar time = Calendar.getInstance();
                time.set(Calendar.YEAR, ConvertUtils.bytes2Int(data[4], data[3]));
                time.set(Calendar.MONTH, data[5] - 1);
                time.set(Calendar.DATE, data[6]);
                time.set(Calendar.HOUR_OF_DAY, data[7]);
                time.set(Calendar.MINUTE, data[8]);

                // BMI sits in bytes 11 to 12 in tenths, so a raw 224 gives 22.4.
                double bmi = ConvertUtils.bytes2Int(data[12], data[11]) * 0.1;
                time.set(Calendar.SECOND, data[9]);
                // Adding the zone and daylight offsets reads the scale's clock fields as UTC: at
                // an offset of +8 hours, fields showing 02:00 become 10:00 local time.
                time.add(Calendar.MILLISECOND, time.get(Calendar.ZONE_OFFSET) + time.get(Calendar.DST_OFFSET));

                // Byte 10 is the user index on the scale, read unsigned so values up to 255 stay
                // positive.
                int scaleUserIndex = data[10] & 0xff;
                //-----------------对于测量时间有个时间差的处理------------------
                long nowTime = System.currentTimeMillis();
                Date measureDate;
                // A timestamp later than the phone's clock is replaced by the current time.
                if (time.getTimeInMillis() > nowTime) {
                    measureDate = new Date(nowTime);
                } else {
                    measureDate = time.getTime();
                }
                // Stored and live frames fill separate objects, so a stored record can't overwrite
                // the live measurement; buildData gets the current time, which setMeasureTime then
                // replaces with the decoded one.
                if (isStoreData) {
                    this.storeScaleData = buildData(weigth, Calendar.getInstance().getTime(), 0, 0, true);
                    this.storeUser = buildUser();
                    this.storeScaleData.setBmi(bmi);
                    this.storeScaleData.setPregnantWoman(isPregnantWoman);
                    this.storeScaleData.setLeftWeight(leftWeight);
                    this.storeScaleData.setMeasureTime(measureDate);
                    storeUser.setUserIndex(scaleUserIndex);
                } else {
                    this.measureScaleData = buildData(weigth, Calendar.getInstance().getTime(), 0, 0, true);
                    this.measureUser = buildUser();
                    this.measureScaleData.setBmi(bmi);
                    this.measureScaleData.setPregnantWoman(isPregnantWoman);
                    this.measureScaleData.setLeftWeight(leftWeight);
                    this.measureScaleData.setMeasureTime(measureDate);
                    measureUser.setUserIndex(scaleUserIndex);
                    if (!isCurFatState) {
                        this.mCallback.getStableWeightData(weigth);
                    }
                }
            }
            QNLogUtils.logAndWrite(TAG, "体重返回数据：" + ConvertUtils.bytesToHexStr(dataByte));
            QNLogUtils.logAndWrite(TAG, "清除bodyDatas数据");
            // Only finished or live frames of 13 bytes or more get here; clearing drops packets
            // left from an incomplete body-composition reading, so they can't be joined with the
            // next measurement.
            bodyDatas.clear();
        } else if (characteristic.getUuid().toString().equals("00002a9c-0000-1000-8000-00805f9b34fb")) {//2A9C 体成分数据
            bodyDatas.offer(dataByte);
            QNLogUtils.logAndWrite(TAG, "人体成分返回数据：" + ConvertUtils.bytesToHexStr(dataByte) + "---数据包数---" + bodyDatas.size());
            if (mScale.isSupportWSPEight()) {
                if (bodyDatas.size() == 3) {
                    byte[] data = bodyDatas.poll();
                    byte[] data2 = bodyDatas.poll();
                    byte[] data3 = bodyDatas.poll();
                    int len = data.length + data2.length + data3.length;
                    dataByte = new byte[len];
                    System.arraycopy(data, 0, dataByte, 0, data.length);
                    System.arraycopy(data2, 0, dataByte, data.length, data2.length);
                    System.arraycopy(data3, 0, dataByte, data.length + data2.length, data3.length);
                    if (dataByte.length < 59) {
                        return;
                    }
                    decodeMeasureData(dataByte, true);
                }
            } else {
                if (bodyDatas.size() == 2) {
                    byte[] data = bodyDatas.poll();
                    byte[] data2 = bodyDatas.poll();
                    int len = data.length + data2.length;
                    dataByte = new byte[len];
                    System.arraycopy(data, 0, dataByte, 0, data.length);
                    System.arraycopy(data2, 0, dataByte, data.length, data2.length);
                    if (dataByte.length < 39) {
                        return;
                    }
                    decodeMeasureData(dataByte, false);
                }
            }
        } else if (characteristic.getUuid().toString().equals("00002a9f-0000-1000-8000-00805f9b34fb")) {//2A9F 控制与回复
            // Control-point reply: byte 0 must be 0x20, and byte 1 selects registration (0x01) or
            // user visit (0x02); other values are ignored.
            if (dataByte.length < 3) {
                return;
            }
            if (dataByte[0] == (byte) 0x20) {
                if (dataByte[1] == (byte) 0x01) {
                    UserRegisterResult result = new UserRegisterResult();
                    // Success is byte 2 equal to 1 and needs byte 3 for the assigned index; a
                    // success reply without it is dropped and no result is reported.
                    boolean isRegisterSuccess = (dataByte[2]) == (byte) 0x01;
                    if (isRegisterSuccess && dataByte.length < 4) {
                        return;
                    }
                    result.setSuccess(isRegisterSuccess);
                    if (isRegisterSuccess) {
                        result.setUserIndex(dataByte[3] & 0xFF);
                        result.setUserId(this.mUser.getUserId());
                        // The session user takes the new index and is marked for sync, and only
                        // then is visitUser requested.
                        this.mUser.setUserIndex(dataByte[3] & 0xFF);
                        this.mUser.setNeedSyncUserInfo(true);
                        this.mCallback.visitUser();
                        QNLogUtils.logAndWrite(TAG, "注册用户成功,userIndex=" + (dataByte[3] & 0xFF));
                    } else {
                        result.setUserId(this.mUser.getUserId());
                        QNLogUtils.logAndWrite(TAG, "注册用户失败，超过秤端最大用户");
                    }
                    this.mCallback.getUserRegisterResult(result);
                } else if (dataByte[1] == (byte) 0x02) {
                    UserVisitResult result = new UserVisitResult();
                    // The index comes from the caller's argument, not from the frame, whose only
                    // result is the code in byte 2.
                    result.setUserIndex(userIndex);
                    result.setVisitResult((dataByte[2]) & 0XFF);
                    this.mCallback.getUserVisitResult(result);
                    QNLogUtils.logAndWrite(TAG, "用户(" + userIndex + ")访问结果：" + (dataByte[2] & 0xff)
                            + "，1-访问成功 4-访问失败(UserIndex 错误）5-访问失败（Key错误)");
                }
            }
        } else if (characteristic.getUuid().toString().equals("00002a25-0000-1000-8000-00805f9b34fb")) {
            // Serial number: the whole value is turned into text by ConvertUtils.asciiToStr.
            String snString = ConvertUtils.asciiToStr(dataByte);
            QNLogUtils.logAndWrite(TAG, "读取的SN=" + snString);
            this.mCallback.getSNString(snString);
        } else {
            // Any other characteristic carries the vendor frames handled by decodeData.
            decodeData(dataByte, userIndex);
        }
    }

    /**
     * Decodes a joined body-composition record and files it by isStoreData, which the preceding
     * weight frame set; the matching data and user objects must already exist from that frame.
     * Two-byte fields are passed to bytes2Int higher index first, and percentages are in tenths,
     * so a raw body fat of 215 gives 21.5.
     */
    private void decodeMeasureData(byte[] array, boolean isEightElectrode) {
        double realMassRatio = WspUtils.transWeightKGRatio(this.massRatio);
        double bodyFat = ConvertUtils.bytes2Int(array[3], array[2]) * 0.1;//体脂率
        Calendar time = Calendar.getInstance();
        time.set(Calendar.YEAR, ConvertUtils.bytes2Int(array[5], array[4]));
        time.set(Calendar.MONTH, array[6] - 1);
        time.set(Calendar.DATE, array[7]);
        time.set(Calendar.HOUR_OF_DAY, array[8]);
        time.set(Calendar.MINUTE, array[9]);

        time.set(Calendar.SECOND, array[10]);
        // As in the weight frame, the clock fields are shifted by the zone and daylight offsets
        // and a time later than now is replaced by now.
        time.add(Calendar.MILLISECOND, time.get(Calendar.ZONE_OFFSET) + time.get(Calendar.DST_OFFSET));
        long nowTime = System.currentTimeMillis();
        Date measureDate;
        if (time.getTimeInMillis() > nowTime) {
            measureDate = new Date(nowTime);
            QNLogUtils.logAndWrite(TAG, "秤返回的异常时间戳：" + time.getTime().toString());
        } else {
            measureDate = time.getTime();
        }
        QNLogUtils.logAndWrite(TAG, "收到数据时间戳:", measureDate.getTime());
        //基础代谢
        int bmr = ConvertUtils.bytes2Int(array[13], array[12]);
        //肌肉率
        double mRate = ConvertUtils.bytes2Int(array[15], array[14]) * 0.1;
        //肌肉量
        double mMass = ConvertUtils.bytes2Int(array[17], array[16]) * realMassRatio;
        //去脂体重
        double lbm = ConvertUtils.bytes2Int(array[19], array[18]) * realMassRatio;
        //含水率
        double water = ConvertUtils.bytes2Int(array[21], array[20]) * 0.1;
        // Bytes 22 to 23 and 24 to 25 hold the two impedances, used as read unless the scale
        // reports them scrambled.
        int resistance50;
        int resistance500;
        if (mScale.isResistanceDisrupt()) {
            int overAllResistant50 = ConvertUtils.bytes2Int(array[23], array[22]);
            int overAllResistant500 = ConvertUtils.bytes2Int(array[25], array[24]);
            QNLogUtils.logAndWrite(TAG, " 收到阻抗resistance50=" + overAllResistant50 + ",resistance500=" + overAllResistant500);
            // Scrambled values are recombined and rounded half up through BigDecimal: for raw 501
            // and 450, 450·3 − 501·1.5 = 598.5 gives 599, and 501·1.5 − 450 = 301.5 gives 302.
            resistance50 = new BigDecimal(String.valueOf(overAllResistant500 * 3 - overAllResistant50 * 1.5)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            resistance500 = new BigDecimal(String.valueOf(overAllResistant50 * 1.5 - overAllResistant500)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        } else {
            resistance50 = ConvertUtils.bytes2Int(array[23], array[22]);
            resistance500 = ConvertUtils.bytes2Int(array[25], array[24]);
        }
        QNLogUtils.logAndWrite(TAG, "阻抗是否扰乱:" + mScale.isResistanceDisrupt() + "收到阻抗:resistance50=" + resistance50 + ",resistance500=" + resistance500);
        //骨量
        double bone = ConvertUtils.bytes2Int(array[27], array[26]) * realMassRatio;
        //内脏脂肪
        int vFat = (int) (array[28] & 0xFF);
        //皮下脂肪
        double subCutaneousFat = ConvertUtils.bytes2Int(array[30], array[29]) * 0.1;
        //蛋白率
        double proteinDegree = ConvertUtils.bytes2Int(array[32], array[31]) * 0.1;
        //身体年龄
        int bodyAge = (int) (array[33] & 0xFF);
        //心率
        int heartRate = (int) (array[34] & 0xFF);
        //综合评分
        double bodyScore = ConvertUtils.bytes2Int(array[36], array[35]) * 0.1;
        //身型
        int bodyShape = (int) (array[37] & 0xFF);
        //心率指数
        double heartIndex = (int) (array[38] & 0xFF) * 0.1;
        // Stored records are completed and added to storeList with no callback; they go out only
        // when a live record arrives.
        if (isStoreData) {
            initScaleData(storeScaleData, measureDate, bmr, mRate, mMass, lbm, water, resistance50, resistance500,
                    bodyFat, bone, vFat, subCutaneousFat, proteinDegree, bodyAge, heartRate, bodyScore, bodyShape,
                    heartIndex, mScale.getAlgorithm());
            // setEightScaleResitance must run after initScaleData, because it replaces the method
            // set there with 7.
            if (isEightElectrode) {
                setEightScaleResitance(storeScaleData, array);
            }
            // Each bean gets protocol type 1 before it is stored or delivered.
            ScaleMeasuredBean bean = buildBean(storeScaleData, storeUser);
            bean.setScaleProtocolType(1);
            storeList.add(bean);
            QNLogUtils.logAndWrite(TAG, "人体成分返回存储数据：" + ConvertUtils.bytesToHexStr(array));
        } else {
            // Pending stored records are handed over as a copy before the list is cleared, so the
            // receiver keeps its records.
            if (!storeList.isEmpty()) {
                ArrayList<ScaleMeasuredBean> list = new ArrayList<>();
                list.addAll(storeList);
                this.mCallback.onGetStoreData(list);
                storeList.clear();
            }
            initScaleData(measureScaleData, measureDate, bmr, mRate, mMass, lbm, water, resistance50, resistance500,
                    bodyFat, bone, vFat, subCutaneousFat, proteinDegree, bodyAge, heartRate, bodyScore, bodyShape,
                    heartIndex, mScale.getAlgorithm());
            if (isEightElectrode) {
                setEightScaleResitance(measureScaleData, array);
            }
            ScaleMeasuredBean bean = buildBean(measureScaleData, measureUser);
            bean.setScaleProtocolType(1);
            // The live result is delivered once: state 9 is set with the delivery, and a repeated
            // record while in state 9 only refreshes measureScaleData.
            if (mBleState != 9) {
                changeMeasureState(9);
                this.mCallback.onGetData(bean);
            }
            QNLogUtils.logAndWrite(TAG, "人体成分返回测量数据：" + ConvertUtils.bytesToHexStr(array));
        }
    }

    /**
     * Copies the profile fields of the session user into a new BleUser, so each record can carry
     * the user index from its own frame, set by the caller, without changing mUser.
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
     * Sends the next Wi-Fi name (type 98) or password (type 102) chunk. mNum goes up before the
     * command is built, so the chunk at index 0 goes out with sequence number 1. With an empty
     * list a command holding only the sequence number is sent, which is how an empty password
     * reaches the scale. A null list or a cursor past the end sends nothing.
     */
    private void buildWIFICmd(boolean isName) {
        int type;
        ArrayList<byte[]> arrayList;
        if (isName) {
            type = 98;
            arrayList = mWIFINameList;
            QNLogUtils.logAndWrite(TAG, "发送设置wifi名称命令");
        } else {
            type = 102;
            arrayList = mWIFISecretList;
            QNLogUtils.logAndWrite(TAG, "发送设置wifi密码命令");
        }
        byte[] cmd;
        if (arrayList == null) {
            QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令数据异常");
            return;
        }
        if (!arrayList.isEmpty()) {
            if (mNum > arrayList.size() - 1) {
                QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令条数异常");
                return;
            }
            int[] arr = ConvertUtils.bytes2Ints(arrayList.get(mNum));
            mNum++;
            cmd = CmdBuilder.buildCmd(type, mNum, arr);
        } else {
            mNum++;
            cmd = CmdBuilder.buildCmd(type, mNum);
        }
        mCallback.onWriteWIFIData(cmd);
    }

    /**
     * Sends the next server URL (counter 0, type 106) or firmware-update URL chunk (type 112) with
     * serverNum, after incrementing, as its 1-based sequence number. Unlike the Wi-Fi helper, an
     * empty or null list sends nothing.
     */
    private void buildServerCmd(int counter) {
        int type;
        ArrayList<byte[]> arrayList;
        if (counter == 0) {
            type = 106;
            arrayList = serverUrlList;
            QNLogUtils.logAndWrite(TAG, "发送设置server URL命令");
        } else {
            type = 112;
            arrayList = fotalUrlList;
            QNLogUtils.logAndWrite(TAG, "发送设置fota lUrl命令");
        }
        byte[] cmd;
        if (arrayList == null || arrayList.isEmpty()) {
            QNLogUtils.logAndWrite(TAG, "构建配置服务器命令数据异常");
            return;
        }
        if (serverNum > arrayList.size() - 1) {
            QNLogUtils.logAndWrite(TAG, "构建配置服务器命令条数异常");
            return;
        }
        int[] arr = ConvertUtils.bytes2Ints(arrayList.get(serverNum));
        serverNum++;
        cmd = CmdBuilder.buildCmd(type, serverNum, arr);
        mCallback.onWriteWIFIData(cmd);
    }

    /**
     * Reads ten segment impedances in tenths from bytes 39 to 58, two per segment, so a raw 4123
     * becomes 412.3, then sets method 7. A record under 59 bytes is logged and the data is left
     * unchanged.
     */
    private void setEightScaleResitance(BleScaleData scaleData, byte[] array) {
        if (array.length < 59) {
            QNLogUtils.logAndWrite(TAG, "八电极收到的数据有误");
        } else {
            double resistanceLF20 = ConvertUtils.bytes2Int(array[40], array[39]) * 0.1;
            double resistanceLF100 = ConvertUtils.bytes2Int(array[42], array[41]) * 0.1;
            double resistanceRF20 = ConvertUtils.bytes2Int(array[44], array[43]) * 0.1;
            double resistanceRF100 = ConvertUtils.bytes2Int(array[46], array[45]) * 0.1;
            double resistanceLH20 = ConvertUtils.bytes2Int(array[48], array[47]) * 0.1;
            double resistanceLH100 = ConvertUtils.bytes2Int(array[50], array[49]) * 0.1;
            double resistanceRH20 = ConvertUtils.bytes2Int(array[52], array[51]) * 0.1;
            double resistanceRH100 = ConvertUtils.bytes2Int(array[54], array[53]) * 0.1;
            double resistanceT20 = ConvertUtils.bytes2Int(array[56], array[55]) * 0.1;
            double resistanceT100 = ConvertUtils.bytes2Int(array[58], array[57]) * 0.1;
            QNLogUtils.logAndWrite(TAG, "八电极节段阻抗 resistanceLF20：" + resistanceLF20);
            QNLogUtils.logAndWrite(TAG, "八电极节段阻抗 resistanceLF100：" + resistanceLF100);
            QNLogUtils.logAndWrite(TAG, "八电极节段阻抗 resistanceRF20：" + resistanceRF20);
            QNLogUtils.logAndWrite(TAG, "八电极节段阻抗 resistanceRF100：" + resistanceRF100);
            QNLogUtils.logAndWrite(TAG, "八电极节段阻抗 resistanceLH20：" + resistanceLH20);
            QNLogUtils.logAndWrite(TAG, "八电极节段阻抗 resistanceLH100：" + resistanceLH100);
            QNLogUtils.logAndWrite(TAG, "八电极节段阻抗 resistanceRH20：" + resistanceRH20);
            QNLogUtils.logAndWrite(TAG, "八电极节段阻抗 resistanceRH100：" + resistanceRH100);
            QNLogUtils.logAndWrite(TAG, "八电极节段阻抗 resistanceT20：" + resistanceT20);
            QNLogUtils.logAndWrite(TAG, "八电极节段阻抗 resistanceT100：" + resistanceT100);
            scaleData.setResistanceLF20(resistanceLF20);
            scaleData.setResistanceLF100(resistanceLF100);
            scaleData.setResistanceRF20(resistanceRF20);
            scaleData.setResistanceRF100(resistanceRF100);
            scaleData.setResistanceLH20(resistanceLH20);
            scaleData.setResistanceLH100(resistanceLH100);
            scaleData.setResistanceRH20(resistanceRH20);
            scaleData.setResistanceRH100(resistanceRH100);
            scaleData.setResistanceT20(resistanceT20);
            scaleData.setResistanceT100(resistanceT100);
            scaleData.setMethod(7);
        }
    }

    /**
     * Copies the decoded values onto scaleData. The true impedances are always kept, while the
     * reported ones are set to zero when body fat is 0, so a record with no fat result reports
     * zero impedance.
     */
    private void initScaleData(BleScaleData scaleData, Date measureDate, int bmr, double mRate, double mMass, double lbm, double water,
                               int resistance50, int resistance500, double bodyFat,
                               double bone, int vFat, double subCutaneousFat, double proteinDegree, int bodyAge, int heartRate, double bodyScore,
                               int bodyShape, double heartIndex, int method) {
        scaleData.setBodyfat(bodyFat);
        scaleData.setMeasureTime(measureDate);
        //基础代谢
        scaleData.setBmr(bmr);
        //肌肉率
        scaleData.setMuscle(mRate);
        //肌肉量
        scaleData.setMuscleMass(mMass);
        //去脂体重
        scaleData.setLbm(lbm);
        //含水率
        scaleData.setWater(water);
        //阻抗
        scaleData.setTrueResistance50(resistance50);
        scaleData.setTrueResistance500(resistance500);
        if (bodyFat == 0) {
            resistance50 = 0;
            resistance500 = 0;
        }
        scaleData.setResistance50(resistance50);
        scaleData.setResistance500(resistance500);
        //骨量
        scaleData.setBone(bone);
        //内脏脂肪
        scaleData.setVisfat(vFat);
        //皮下脂肪
        scaleData.setSubfat(subCutaneousFat);
        //蛋白率
        scaleData.setProtein(proteinDegree);
        //身体年龄
        scaleData.setBodyAge(bodyAge);
        //心率
        scaleData.setHeartRate(heartRate);
        //综合评分
        scaleData.setScore(bodyScore);
        //身型
        scaleData.setBodyShape(bodyShape);
        //心率指数
        scaleData.setHeartIndex(heartIndex);
        //算法
        scaleData.setMethod(method);
    }

    /**
     * 获取存取的数据集合
     */
    public List<ScaleMeasuredBean> getStoreList() {
        // Returns the list itself, so a caller holding it sees it emptied when the next live
        // record is delivered.
        return storeList;
    }

    @Override
    public void decodeData(UUID uuid, byte[] dataByte) {


    }

    /**
     * Handles vendor frames by the opcode in byte 0: 0x20 answers app commands, 0x56 and 0x58
     * carry Wi-Fi scan results, and 0x61 to 0x77 drive the setup exchange, where each
     * acknowledgement brings the next command. Null or empty frames and unknown opcodes are
     * ignored.
     */
    public void decodeData(byte[] dataByte, int userIndex) {
        if (dataByte == null) {
            return;
        }
        if (dataByte.length == 0) {
            return;
        }
        switch (dataByte[0]) {
            case 0x20:
                if (dataByte.length < 3) {
                    return;
                }
                // Byte 1 picks the command being answered and byte 2 usually holds its result;
                // most of these answers are only logged.
                int type = (dataByte[1] & 0xff);
                if (type == 0x03) {
                    int value = (dataByte[2] & 0xff);
                    QNLogUtils.logAndWrite(TAG, "秤体改变单位数据返回，weightUnit=" + value);
                    return;
                } else if (type == 0x04) {
                    QNLogUtils.logAndWrite(TAG, "OTA 升级结果：" + dataByte[2] + ",0 未执行，1 已执OWs行");
                    return;
                } else if (type == 0x05) {
                    // Here 0 means success, unlike the replies to 0x0e, 0x0f, 0x11 and 0x12, where
                    // 1 does.
                    boolean result = dataByte[2] == 0x00;
                    QNLogUtils.logAndWrite(TAG, "自定义协议删除用户，result=" + result);
                    UserDefinedDeleteResult deleteResult = new UserDefinedDeleteResult();
                    deleteResult.setDeleteSuccess(result);
                    mCallback.getUserDefinedDeleteResult(deleteResult);
                    return;
                } else if (type == 0x06) {
                    QNLogUtils.logAndWrite(TAG, "自定义协议通知秤延迟息屏时间，result=" + dataByte[2] + ", 0为成功，1为失败");
                    return;
                } else if (type == 0x07) {
                    QNLogUtils.logAndWrite(TAG, "自定义更新用户测量最新数据，result=" + dataByte[2] + ", 0为成功，1为失败");
                    return;
                } else if (type == 0x08) {
                    QNLogUtils.logAndWrite(TAG, "自定义APP设置秤端位置信息，result=" + dataByte[2] + ", 0为成功，1为失败");
                    mCallback.getScaleLocationResult(dataByte[2] == 0x00);
                    return;
                } else if (type == 0x09) {
                    QNLogUtils.logAndWrite(TAG, "自定义APP设置秤端用户名，result=" + dataByte[2] + ", 0为成功，1为失败");
                    return;
                } else if (type == 0x0a) {
                    if (dataByte.length < 4) {
                        return;
                    }
                    QNLogUtils.logAndWrite(TAG, "自定义APP设置/读取秤端控制显示指标，回复的指标为=" + ConvertUtils.bytes2Int(dataByte[3], dataByte[2]));
                    return;
                } else if (type == 0x0e) {
                    QNLogUtils.logAndWrite(TAG, "自定义APP控制固定语音播放，result=" + dataByte[2] + ", 1为成功，0为失败");
                    return;
                } else if (type == 0x0f) {
                    QNLogUtils.logAndWrite(TAG, "自定义APP设置用户语音功能，result=" + dataByte[2] + ", 1为成功，0为失败");
                    return;
                } else if (type == 0x10) {
                    // Unit support: bits 0 to 4 of byte 2 give the units and bit 0 of bytes 3 and
                    // 4 the two switches; only ST, reset and the display switch are passed to the
                    // callback.
                    if (dataByte.length < 5) {
                        return;
                    }
                    byte supportFlag = dataByte[2];
                    QNLogUtils.logAndWrite(TAG, "app读取设备可支持的单位信息 => " + supportFlag);
                    isSupportKG = ((supportFlag) & 1) == 1;
                    isSupportLB = ((supportFlag >> 1) & 1) == 1;
                    isSupportStAndLb = ((supportFlag >> 2) & 1) == 1;
                    isSupportJIN = ((supportFlag >> 3) & 1) == 1;
                    isSupportST = ((supportFlag >> 4) & 1) == 1;
                    byte supportReset = dataByte[3];
                    byte supportDisSwitch = dataByte[4];
                    isSupportReset = (supportReset & 1) == 1;
                    isSupportDisSwitch = (supportDisSwitch & 1) == 1;
                    QNLogUtils.logAndWrite(TAG, "app读取设备可支持的单位信息 isSupportKG => " + isSupportKG);
                    QNLogUtils.logAndWrite(TAG, "app读取设备可支持的单位信息 isSupportLB => " + isSupportLB);
                    QNLogUtils.logAndWrite(TAG, "app读取设备可支持的单位信息 isSupportStAndLb => " + isSupportStAndLb);
                    QNLogUtils.logAndWrite(TAG, "app读取设备可支持的单位信息 isSupportJIN => " + isSupportJIN);
                    QNLogUtils.logAndWrite(TAG, "app读取设备可支持的单位信息 isSupportST => " + isSupportST);
                    QNLogUtils.logAndWrite(TAG, "app读取设备可支持的单位信息 isSupportReset => " + isSupportReset);
                    QNLogUtils.logAndWrite(TAG, "app读取设备可支持的单位信息 isSupportDisSwitch => " + isSupportDisSwitch);
                    mCallback.onReadWspDeviceInfo(isSupportST, isSupportReset, isSupportDisSwitch);
                    return;
                } else if (type == 0x11) {
                    int result = (dataByte[2] & 0xff);
                    QNLogUtils.logAndWrite(TAG, "reset设置结果 => " + (result == 1));
                    return;
                } else if (type == 0x12) {
                    int isDoSuccess = (dataByte[2] & 0xff);
                    QNLogUtils.logAndWrite(TAG, "startBleOTA设置结果 => " + (isDoSuccess == 1));
                    mCallback.onStartBleOTA(isDoSuccess == 1);
                    return;
                }
                return;

            // Start reply: cancels further resends and restores the retry count whether or not the
            // scale accepted; on acceptance the first name chunk follows.
            case 0x61:
                if (dataByte.length < 3) {
                    return;
                }
                intervalNum = 3;
                mHandler.removeCallbacks(startWifiRunnable);
                if (dataByte[2] != 0x01) {
                    changeMeasureState(21);
                    this.mCallback.getWifiException(1243);
                    return;
                }
                buildWIFICmd(true);
                return;
            case 0x63:
                // Name chunk acknowledged. mNum of 0 means no chunk of this run has gone out, so a
                // stray reply is ignored. Once all chunks are out, mNum is reset and the password
                // start command goes with the number of password chunks.
                if (mWIFINameList == null || mNum == 0) {
                    return;
                }
                if (mNum == mWIFINameList.size()) {
                    QNLogUtils.logAndWrite(TAG, "发送设置wifi名字的命令完成");
                    if (mWIFISecretList != null) {
                        mNum = 0;
                        byte[] cmd = CmdBuilder.buildCmd(100, mWIFISecretList.size());
                        this.mCallback.onWriteWIFIData(cmd);
                    } else {
                        changeMeasureState(21);
                        this.mCallback.getWifiException(1243);
                    }
                    return;
                }
                buildWIFICmd(true);
                return;
            // Password start accepted: the first password chunk follows, or the empty command if
            // the password was empty.
            case 0x65:
                if (dataByte.length < 3) {
                    return;
                }
                if (dataByte[2] != 0x01) {
                    changeMeasureState(21);
                    this.mCallback.getWifiException(1243);
                    return;
                }
                buildWIFICmd(false);
                return;
            // With an empty password the one empty command leaves mNum at 1 against a size of 0,
            // which the greater-than test also treats as done; then state 30 is set and the server
            // URL start goes with its chunk count.
            case 0x67:
                if (mWIFISecretList == null || mNum == 0) {
                    return;
                }
                if (mNum == mWIFISecretList.size() || mNum > mWIFISecretList.size()) {
                    QNLogUtils.logAndWrite(TAG, "发送设置wifi秘钥命令完成");
                    changeMeasureState(30);
                    serverNum = 0;
                    byte[] cmd = CmdBuilder.buildCmd(104, serverUrlList.size());
                    this.mCallback.onWriteWIFIData(cmd);
                    QNLogUtils.logAndWrite(TAG, "启动服务器配置的命令");
                } else {
                    buildWIFICmd(false);
                }
                return;
            // Server URL start reply: failure sets state 31 and reports an error, success sends
            // the first URL chunk.
            case 0x69:
                if (dataByte.length < 3) {
                    return;
                }
                if (dataByte[2] != 0x01) {
                    QNLogUtils.logAndWrite(TAG, "server ip设置失败");
                    changeMeasureState(31);
                    this.mCallback.getWifiException(1243);
                    return;
                }
                buildServerCmd(0);
                return;
            // Each acknowledged server URL chunk brings the next until serverNum equals the chunk
            // count; then the cursor is reset and the firmware-update URL start goes with that
            // list's size.
            case 0x6b:
                if (serverUrlList == null || serverNum == 0) {
                    return;
                }
                if (serverNum != serverUrlList.size()) {
                    buildServerCmd(0);
                } else {
                    serverNum = 0;
                    QNLogUtils.logAndWrite(TAG, "serverURL数据发送完成");
                    byte[] cmd = CmdBuilder.buildCmd(110, fotalUrlList.size());
                    this.mCallback.onWriteWIFIData(cmd);
                }
                return;
            // Firmware-update URL start reply, handled like the server URL start.
            case 0x6f:
                if (dataByte.length < 3) {
                    return;
                }
                if (dataByte[2] != 0x01) {
                    QNLogUtils.logAndWrite(TAG, "启动fotaurl设置失败");
                    changeMeasureState(31);
                    this.mCallback.getWifiException(1243);
                    return;
                }
                buildServerCmd(1);
                return;
            // After the last firmware-update URL chunk the encryption key is sent as ASCII in one
            // command built by buildCmdOther with sequence 1.
            case 0x71:
                if (fotalUrlList == null || serverNum == 0) {
                    return;
                }
                if (serverNum != fotalUrlList.size()) {
                    buildServerCmd(1);
                } else {
                    serverNum = 0;
                    QNLogUtils.logAndWrite(TAG, "fotaurl数据发送完成");
                    int[] arr = ConvertUtils.bytes2Ints(ConvertUtils.strToAscii(encryptionKey));
                    byte[] cmd = CmdBuilder.buildCmdOther(114, 1, arr);
                    this.mCallback.onWriteWIFIData(cmd);
                }
                return;
            // Key reply: state 32 on success ends the server setup; failure sets state 31.
            case 0x73:
                if (dataByte.length < 3) {
                    return;
                }
                if (dataByte[2] != 0x01) {
                    QNLogUtils.logAndWrite(TAG, "加密密钥设置失败");
                    changeMeasureState(31);
                    this.mCallback.getWifiException(1243);
                    return;
                }
                changeMeasureState(32);
                QNLogUtils.logAndWrite(TAG, "加密密钥设置成功");
                QNLogUtils.logAndWrite(TAG, "WIFI服务器配置完成");
                return;
            // Network result from the scale; after either outcome's callback, command 117 is sent.
            case 0x74:
                if (dataByte.length < 3) {
                    return;
                }
                if (dataByte[2] != 0x01) {
                    changeMeasureState(21);
                    QNLogUtils.logAndWrite(TAG, "秤端配网失败");
                    this.mCallback.getWifiException(1240);
                } else {
                    QNLogUtils.logAndWrite(TAG, "秤端配网成功");
                    changeMeasureState(22);
                    this.mCallback.setWIFISuccess();
                }
                byte[] cmd = CmdBuilder.buildCmd(117, 1);
                this.mCallback.onWriteWIFIData(cmd);
                return;
            // Connection status: byte 2 equal to 1 is reported as connected, any other value as
            // not.
            case 0x77:
                if (dataByte.length < 3) {
                    return;
                }
                if (dataByte[2] == 0x01) {
                    QNLogUtils.logAndWrite(TAG, "秤端与wifi已连接");
                } else {
                    QNLogUtils.logAndWrite(TAG, "秤端与wifi未连接");
                }
                this.mCallback.getWIFIConnectStatus(dataByte[2] == 0x01);
                return;
            // Scan entry: byte 1 is the signal strength, byte 2 holds the fragment total in its
            // high nibble and this fragment's number in its low nibble, and the fragment runs from
            // byte 3 up to the byte before last, which is not copied. Every fragment is
            // acknowledged with byte 2.
            case 0x56:
                if (dataByte.length < 4) {
                    return;
                }
                byte wifiRssi = dataByte[1];
                int total = (dataByte[2] >> 4) & 0x0f;
                int current = (dataByte[2] & 0x0f);
                byte[] ssidData = new byte[dataByte.length - 4];
                System.arraycopy(dataByte, 3, ssidData, 0, ssidData.length);
                ssidList.offer(ssidData);
                this.mCallback.writeWifiReply(dataByte[2]);
                // When the fragment number equals the total and the queue holds exactly that many,
                // the fragments are joined in arrival order and decoded; with a total of 2,
                // fragments 1 and 2 are joined on arrival of the second. A count mismatch empties
                // the queue, and a failed decode or empty name reports nothing.
                if (total == current) {
                    StringBuilder sb = new StringBuilder();
                    if (!ssidList.isEmpty() && ssidList.size() == total) {
                        List<Byte> wifiByteList = new ArrayList<>();
                        for (int i = 0; i < total; i++) {
                            byte[] value = ssidList.poll();
                            for (int b : value) {
                                wifiByteList.add((byte) b);
                            }
                        }
                        Byte[] allWifiByte = wifiByteList.toArray(new Byte[wifiByteList.size()]);
                        byte[] wifiByte = new byte[allWifiByte.length];
                        for (int i = 0; i < allWifiByte.length; i++) {
                            wifiByte[i] = allWifiByte[i];
                        }
                        try {
                            // NO_WRAP matches the encoding applied to the name in sendWIFIInfo;
                            // the decoded bytes become text in the platform default charset.
                            sb.append(new String(Base64.decode(wifiByte, Base64.NO_WRAP)));
                        } catch (IllegalArgumentException e) {
                            QNLogUtils.logAndWrite(TAG, "WiFi名称数据解析失败");
                        }
                    } else {
                        ssidList.clear();
                    }
                    if (!TextUtils.isEmpty(sb.toString())) {
                        WSPWiFIInfo wifiInfo = new WSPWiFIInfo();
                        wifiInfo.setRssi(wifiRssi);
                        wifiInfo.setWifiName(sb.toString());
                        this.mCallback.onFetchWifiInfo(wifiInfo);
                        QNLogUtils.logAndWrite(TAG, "收到WiFi信息：" + wifiInfo);
                    }
                }
                return;
            // End of the scan; it only notifies the callback.
            case 0x58:
                this.mCallback.writeWifiScanOver();
        }
    }

    /**
     * Checks the setup data, prepares the chunk lists and schedules the start command; returns
     * false with a state change when a check fails, and true once started. The replies in
     * decodeData carry the rest of the exchange.
     */
    @Override
    public boolean sendWIFIInfo(WSPWiFIInfo wifiInfo) {
        String wifiName = wifiInfo.getWifiName();
        String wifiPwd = wifiInfo.getWifiPassword();
        String serverUrl = wifiInfo.getServerUrl();
        String fotaUrl = wifiInfo.getFotaUrl();
        String encryptionKey = wifiInfo.getEncryptionKey();
        QNLogUtils.logAndWrite(TAG, "设置的wifi名称为：" + wifiName + "，密码为：" + "******" + ",serverUrl:" + serverUrl + ",fotaUrl:" + fotaUrl);
        // Only null stops the name here; an empty name is not rejected.
        if (wifiName == null) {
            QNLogUtils.logAndWrite(TAG, "WIFI名称为空，不能设置");
            changeMeasureState(201);
            return false;
        }
        byte[] secretByte;
        if (TextUtils.isEmpty(wifiPwd)) {
            secretByte = new byte[0];
        } else {
            secretByte = ConvertUtils.strToAscii(wifiPwd);
        }
        // The name is Base64-encoded before chunking, so 32 ASCII characters become 44 bytes to
        // send; the limit of 32 below counts characters of the original name, while the limit of
        // 64 counts password bytes.
        byte[] wifiByte = ConvertUtils.strToAscii(Base64.encodeToString(wifiName.getBytes(), Base64.NO_WRAP));
        if (wifiInfo.getWifiName().length() > 32) {
            QNLogUtils.logAndWrite(TAG, "WIFI名称超过32位");
            changeMeasureState(201);
            return false;
        }
        if (secretByte.length > 64) {
            QNLogUtils.logAndWrite(TAG, "WIFI密钥超过64位");
            changeMeasureState(202);
            return false;
        }
        if (TextUtils.isEmpty(serverUrl)) {
            QNLogUtils.logAndWrite(TAG, "WIFI配置服务器地址为空");
            changeMeasureState(26);
            return false;
        }
        if (TextUtils.isEmpty(fotaUrl)) {
            QNLogUtils.logAndWrite(TAG, "WIFI配置OTA地址为空");
            changeMeasureState(28);
            return false;
        }
        if (TextUtils.isEmpty(encryptionKey)) {
            QNLogUtils.logAndWrite(TAG, "WIFI配置加密密钥为空");
            changeMeasureState(29);
            return false;
        }
        // Name, password and both URLs are split by ConvertUtils.splitArray; an empty password
        // gives an empty list, which buildWIFICmd turns into a single empty command.
        ArrayList<byte[]> nameList = ConvertUtils.splitArray(wifiByte, 16, 16);
        ArrayList<byte[]> secretList;
        if (secretByte.length > 0) {
            secretList = ConvertUtils.splitArray(secretByte, 16, 16);
        } else {
            secretList = new ArrayList<>();
        }
        this.mWIFINameList = nameList;
        this.mWIFISecretList = secretList;
        this.encryptionKey = encryptionKey;
        byte[] serverUrlByteArr = ConvertUtils.strToAscii(serverUrl);
        byte[] fotaUrlByteArr = ConvertUtils.strToAscii(fotaUrl);
        ArrayList<byte[]> serverUrlList = ConvertUtils.splitArray(serverUrlByteArr, 16, 16);
        ArrayList<byte[]> fotaUrlList = ConvertUtils.splitArray(fotaUrlByteArr, 16, 16);
        this.serverUrlList = serverUrlList;
        this.fotalUrlList = fotaUrlList;
        // Cursors and retry count are reset so that a run broken off earlier can't leave them part
        // way.
        this.serverNum = 0;
        this.intervalNum = 3;
        changeMeasureState(20);
        // The start command is resent every 2000 ms until a 0x61 reply arrives. Sends happen at 0,
        // 2000 and 4000 ms, and at 6000 ms error 1242 is reported. The counter is restored to 3
        // by that reply and at the start of each setup call.
        this.mHandler.post(startWifiRunnable);
        return true;
    }

    /**
     * Each run resets mNum, so a resend starts the name chunks again from index 0, and sends
     * command 96 with the number of name chunks; it relies on sendWIFIInfo having set
     * mWIFINameList first.
     */
    private Runnable startWifiRunnable = new Runnable() {
        @Override
        public void run() {
            if (intervalNum <= 0) {
                QNLogUtils.error(TAG, "已经发送了三次启动wifi配网的命令了");
                mCallback.getWifiException(1242);
                changeMeasureState(21);
                return;
            }
            mNum = 0;
            byte[] cmd = CmdBuilder.buildCmd(96, mWIFINameList.size());
            mCallback.onWriteWIFIData(cmd);
            intervalNum--;
            QNLogUtils.logAndWrite(TAG, "发送开启wifi配网命令");
            mHandler.postDelayed(startWifiRunnable, INTERVAL_MILLS);
        }
    };
}
