/*
 * Decodes a smart scale's Bluetooth GATT data into weight, body composition, user, serial-number
 * and device-capability results, and drives a multi-step WiFi and server setup exchange with the
 * scale. decode routes each characteristic by UUID: a feature packet sets the support flags, a
 * weight packet reports weight or opens a live or stored record, and body packets are queued until
 * a scale-specific count is reached, then joined and parsed by decodeMeasureData. Any other UUID
 * falls through to decodeData, which handles replies keyed by command code. sendWIFIInfo splits
 * the credentials, URLs and key into chunk lists and starts startWifiRunnable; each later reply in
 * decodeData sends the next chunk or phase, sharing the counters mNum and serverNum. Stored
 * records collect in storeList and are delivered together ahead of the next live result.
 */
package com.dravanex.scale.wsp.decoder;

import static com.dravanex.scale.constant.DecoderConst.STATE_BODYFAT;
import static com.dravanex.scale.constant.DecoderConst.STATE_HEART_RATE;
import static com.dravanex.scale.constant.DecoderConst.STATE_MEASURE_COMPLETED;
import static com.dravanex.scale.constant.DecoderConst.STATE_REAL_TIME;
import static com.dravanex.scale.constant.DecoderConst.STATE_START_MEASURE;
import static com.dravanex.scale.constant.DoubleConst.STATE_ENCRYPTION_KEY_ERROR;
import static com.dravanex.scale.constant.DoubleConst.STATE_FOTA_URL_ERROR;
import static com.dravanex.scale.constant.DoubleConst.STATE_SERVER_START;
import static com.dravanex.scale.constant.DoubleConst.STATE_SERVER_URL_ERROR;
import static com.dravanex.scale.constant.DoubleConst.STATE_SET_ENCRYPTION_KEY_SUCCESS;
import static com.dravanex.scale.constant.DoubleConst.STATE_SET_SERVER_FAIL;
import static com.dravanex.scale.constant.DoubleConst.STATE_SET_WIFI_FAIL;
import static com.dravanex.scale.constant.DoubleConst.STATE_SET_WIFI_SUC;
import static com.dravanex.scale.constant.DoubleConst.STATE_WIFI_NAME_ERROR;
import static com.dravanex.scale.constant.DoubleConst.STATE_WIFI_SECRET_ERROR;
import static com.dravanex.scale.constant.DoubleConst.STATE_WIFI_START;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.util.Base64;

import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DoubleWspDecoderAdapter;
import com.dravanex.scale.config.EightVisitorAdjust;
import com.dravanex.scale.config.EightVisitorAdjustManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspSupportFuction;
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
 * 默认的数据解析类,测量等蓝牙交互类,可继承此类
 */
public class WspDoubleDecoderImpl extends MeasureDecoder implements WspDecoder, DoubleWspDecoderAdapter {

    private static final String TAG = "WspDoubleDecoderImpl";
    /**
     * Same callback passed to the superclass, kept here with its WSP type so the store-data, WiFi,
     * user and device-info callbacks can be called directly.
     */
    private WSPDecoderCallBack mCallback;
    private BleScale mBleScale;
    private ScaleInfo mScaleInfo;

    /**
     * Passed to WspUtils.transWeightKGRatio; in decode a zero factor skips weight decoding and
     * leaves the weight at 0, while massRatio gives the factor for muscle mass, lean mass and bone
     * in decodeMeasureData.
     */
    private int weightRatio = 4;
    private int heightRatio = 0;
    private int massRatio = 4;
    /**
     * 是否支持时间戳存储
     */
    private int isSupportTime = 1;
    /**
     * 是否支持多人存储
     */
    private int isSupportMultiUser = 1;
    /**
     * 是否支持基础代谢
     */
    private int isSupportBMR = 1;
    /**
     * 是否支持肌肉率
     */
    private int isSupportMuscleRate = 1;
    /**
     * 是否支持肌肉量
     */
    private int isSupportMuscleMass = 1;
    /**
     * 是否支持瘦体重
     */
    private int isSupportLBM = 1;
    /**
     * 是否支持软组织总量
     */
    private int isSupportSoftLeanMass = 0;
    /**
     * 是否支持水分
     */
    private int isSupportWater = 1;
    /**
     * 是否支持电阻
     */
    private int isSupportResistance = 1;
    /**
     * 是否支持体重
     */
    private int isSupportWeight = 0;
    /**
     * 是否支持身高
     */
    private int isSupportHeight = 0;
    /**
     * 是否支持骨量
     */
    private int isSupportBone = 1;
    /**
     * 是否支持内脏脂肪Lv
     */
    private int isSupportVisfat = 1;
    /**
     * 是否支持皮下脂肪
     */
    private int isSupportSubfat = 1;
    /**
     * 是否支持蛋白质
     */
    private int isSupportProtein = 1;
    /**
     * 是否支持身体年龄
     */
    private int isSupportBodyAge = 1;
    /**
     * 是否支持心率
     */
    private int isSupportHeartRate = 1;
    /**
     * 是否支持体型评分
     */
    private int isSupportScore = 1;
    /**
     * 是否支持主动代谢量
     */
    private int isSupportAMR = 0;
    /**
     * 是否支持体型
     */
    private int isSupportBodyShape = 1;
    /**
     * 是否支持心脏指数
     */
    private int isSupportHeartIndex = 1;

    /**
     * 是否为实时测量数据获取
     */
    private boolean isRealTimeData = false;
    /**
     * 是否为存储数据获取
     */
    private boolean isStoreData;
    /**
     * Copy of mUser made by buildUser when a stored weight packet arrives, given that packet's
     * user index; paired with storeScaleData and attached to every stored bean built from the body
     * packets that follow.
     */
    private BleUser storeUser;

    /**
     * Eight-electrode visitor result held from decodeMeasureData until the scale answers
     * sub-command 22 of code 32, which delivers it through onGetData; it is null until that path
     * has run once.
     */
    private ScaleMeasuredBean visitorEightBean;

    /**
     * WiFi名称列表
     */
    private ArrayList<byte[]> mWIFINameList;
    /**
     * WiFi密钥列表
     */
    private ArrayList<byte[]> mWIFISecretList;
    /**
     * 发送的wifi命令条数目
     */
    private int mNum;

    /**
     * Remaining sends of the WiFi start command (code 96); startWifiRunnable decrements it, and
     * both sendWIFIInfo and the code 97 reply set it back to 3.
     */
    private int intervalNum = 3;

    /**
     * server URL列表
     */
    private ArrayList<byte[]> serverUrlList;

    /**
     * fota URL列表
     */
    private ArrayList<byte[]> fotalUrlList;

    /**
     * Key saved by sendWIFIInfo and sent as ASCII in command 114, only after every fota URL chunk
     * has been acknowledged.
     */
    private String encryptionKey;

    /**
     * server URL发送条数
     */
    private int serverNum = 0;

    /**
     * 秤存储的数据列表
     */
    private List<ScaleMeasuredBean> storeList = new ArrayList<>();
    /**
     * Bit 1 of byte 15 of a long weight packet; copied onto every delivered bean and passed with
     * each real-time weight callback.
     */
    private int lbPrecision;
    /**
     * Set from bit 0 of byte 15 of a weight packet longer than 17 bytes; a shorter packet leaves
     * the value from the previous long one.
     */
    private boolean isPregnantWoman = false;
    /**
     * Bytes 16 and 17 of a long weight packet times 0.1; a raw value of 0xFF keeps the previous
     * value, as does a short packet.
     */
    private double leftWeight = 0;
    /**
     * Record opened by a stable weight packet with the store flag set, and completed by
     * decodeMeasureData from the body packets that follow it.
     */
    private BleScaleData storeScaleData;
    /**
     * Live counterpart of storeScaleData; rebuilt by each stable live weight packet, so body
     * packets must arrive after the weight packet they belong to.
     */
    private BleScaleData measureScaleData;
    /**
     * Clone of mUser with the index from the live weight packet; index 255 together with a
     * non-empty BleScaleData.NOW_APP_ID sends the result through the store-data callback instead
     * of onGetData.
     */
    private BleUser measureUser;
    /**
     * 存放设备支持的单位
     */
    private boolean isSupportKG;
    /**
     * These unit and feature flags are set only from sub-command 16 of a code 32 reply, each only
     * when the packet is long enough to carry its byte, so a short reply keeps earlier values.
     */
    private boolean isSupportLB;
    private boolean isSupportStAndLb;
    private boolean isSupportJIN;
    private boolean isSupportST;
    private boolean isSupportReset;
    private boolean isSupportDisSwitch;
    private boolean isSupportHideWeight;
    private boolean isSupportCloseHeartRate;
    private boolean isSupportBleTransfer;
    /**
     * Last capability object reported by sub-command 16; startWifiRunnable reads it to choose the
     * router mode and uses the default mode while it is null.
     */
    private WspSupportFuction mWspSupportFuction;

    /**
     * Body-composition packets waiting to be joined; drained in groups of 2, 3 or 4 depending on
     * the scale, and cleared by each stable or real-time weight packet of at least 13 bytes that
     * is neither a body-fat nor a heart-rate start.
     */
    private ConcurrentLinkedQueue<byte[]> bodyDatas = new ConcurrentLinkedQueue<>();
    /**
     * Base64 SSID pieces from code 86 packets, joined once the packet whose serial equals the
     * packet count arrives.
     */
    private ConcurrentLinkedQueue<byte[]> ssidList = new ConcurrentLinkedQueue<>();
    /**
     * Expected body-data length, derived from the feature flags in decode.
     */
    private int cmdLenght;

    /**
     * Keeps the callback and scale; mScaleInfo takes the scale category and the unit held by the
     * global ScaleConfigManager configuration at construction time.
     */
    public WspDoubleDecoderImpl(BleScale bleScale, BleUser bleUser, WSPDecoderCallBack callback) {
        super(bleScale, bleUser, callback);
        this.mCallback = callback;
        this.mScale = bleScale;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(bleScale.getScaleCategory());
        mScaleInfo.setScaleUnit(ScaleConfigManager.getInstance().getScaleConfig().getScaleUnit());
    }

    /**
     * 解析测量的数据
     *
     * @param value      拼接后的人体成分数据
     * @param isEight    是否为八电极数据
     * @param isAdjusted 是否包含反写阻抗数据
     */
    private void decodeMeasureData(final byte[] value, boolean isEight, boolean isAdjusted) {
        // Fills either storeScaleData or measureScaleData from the joined packet and routes the
        // result: stored records are only queued in storeList, while a live record first flushes
        // storeList through onGetStoreData and then reports itself once, unless the measure state
        // is already completed.
        double massRatioUnit = WspUtils.transWeightKGRatio(massRatio);
        // Body fat is tenths of a percent from bytes 2 and 3, with the higher index passed first
        // as for every two-byte field here; e.g. raw 215 gives 21.5.
        int fatValue = ConvertUtils.bytes2Int(value[3], value[2]);
        double bodyfat = fatValue * 0.1;
        // Calendar.getInstance starts from now; the scale supplies year, month (1-based, hence
        // minus 1), day, hour, minute and second from bytes 4 to 10, while milliseconds keep the
        // current clock value.
        Calendar measureTime = Calendar.getInstance();
        measureTime.set(Calendar.YEAR, ConvertUtils.bytes2Int(value[5], value[4]));
        measureTime.set(Calendar.MONTH, value[6] - 1);
        measureTime.set(Calendar.DAY_OF_MONTH, value[7]);
        measureTime.set(Calendar.HOUR_OF_DAY, value[8]);
        measureTime.set(Calendar.MINUTE, value[9]);
        measureTime.set(Calendar.SECOND, value[10]);
        // 加上时区与夏令时偏移
        measureTime.add(Calendar.MILLISECOND, measureTime.get(Calendar.ZONE_OFFSET) + measureTime.get(Calendar.DST_OFFSET));
        // With the zone and DST offset added, the instant is the field values read as local time
        // plus that offset; in a UTC+8 zone without DST, fields reading 12:00 become 20:00 local.
        long currentTimeMillis = System.currentTimeMillis();
        Date time;
        // The L suffix makes the product a long: 365*24*60*60 is computed as an int, then
        // multiplied by 1000L to 31,536,000,000, which would overflow an int.
        if (measureTime.getTimeInMillis() > currentTimeMillis || currentTimeMillis - measureTime.getTimeInMillis() > 365 * 24 * 60 * 60 * 1000L) {
            //获取的时间戳是异常数据，晚于当前时间或者早于一年前，做兼容处理
            time = new Date(currentTimeMillis);
            QNLogUtils.logAndWrite(TAG, "秤返回的异常时间戳：" + measureTime.getTime().toString());
        } else {
            time = measureTime.getTime();
        }
        QNLogUtils.logAndWrite(TAG, "收到数据时间戳:", time.getTime());

        // BMR is kept as the raw integer with no scaling; byte 11, between the time and BMR, is
        // not read here.
        int bmr = ConvertUtils.bytes2Int(value[13], value[12]);
        int muscleValue = ConvertUtils.bytes2Int(value[15], value[14]);
        double muscle = muscleValue * 0.1;
        int muscleMassValue = ConvertUtils.bytes2Int(value[17], value[16]);
        // Muscle mass, lean mass and bone all use the factor from massRatio, so changing massRatio
        // rescales all three together.
        double muscleMass = muscleMassValue * massRatioUnit;
        int leanMassValue = ConvertUtils.bytes2Int(value[19], value[18]);
        double lbm = leanMassValue * massRatioUnit;

        int waterValue = ConvertUtils.bytes2Int(value[21], value[20]);
        double water = waterValue * 0.1;
        int resistance50;
        int resistance500;
        // When the scale marks its resistances as scrambled, the two raw values are recombined:
        // resistance50 = 3·raw500 − 1.5·raw50 and resistance500 = 1.5·raw50 − raw500, each rounded
        // half-up; e.g. raw50 500 and raw500 400 give 450 and 350.
        if (mScale.isResistanceDisrupt()) {
            int tmpRes50 = ConvertUtils.bytes2Int(value[23], value[22]);
            int tmpRes500 = ConvertUtils.bytes2Int(value[25], value[24]);
            QNLogUtils.logAndWrite(TAG, " 收到阻抗resistance50=" + tmpRes50 + ",resistance500=" + tmpRes500);
            // Going through String.valueOf into BigDecimal rounds the decimal text of the double,
            // so a result such as 449.5 becomes 450 instead of being truncated by a cast.
            resistance50 = new BigDecimal(String.valueOf(tmpRes500 * 3 - tmpRes50 * 1.5)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            resistance500 = new BigDecimal(String.valueOf(tmpRes50 * 1.5 - tmpRes500)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        } else {
            resistance50 = ConvertUtils.bytes2Int(value[23], value[22]);
            resistance500 = ConvertUtils.bytes2Int(value[25], value[24]);
        }
        QNLogUtils.logAndWrite(TAG, "阻抗是否扰乱:" + mScale.isResistanceDisrupt() + "收到阻抗:resistance50=" + resistance50 + ",resistance500=" + resistance500);
        int boneValue = ConvertUtils.bytes2Int(value[27], value[26]);
        double bone = boneValue * massRatioUnit;
        // Single-byte fields are masked with 0xFF so values 128 to 255 stay positive instead of
        // becoming negative bytes.
        int visfat = (value[28] & 0xFF);
        int subfatValue = ConvertUtils.bytes2Int(value[30], value[29]);
        double subfat = subfatValue * 0.1;
        int proteinValue = ConvertUtils.bytes2Int(value[32], value[31]);
        double protein = proteinValue * 0.1;
        int bodyAge = (value[33] & 0xFF);
        int heartRate = (value[34] & 0xFF);
        int scoreValue = ConvertUtils.bytes2Int(value[36], value[35]);
        double score = scoreValue * 0.1;
        int bodyShape = (value[37] & 0xFF);
        int heartIndexValue = (value[38] & 0xFF);
        double heartIndex = heartIndexValue * 0.1;
        // The store flag comes from the last weight packet; storeScaleData and storeUser must
        // already have been built by a stored weight packet before its body packets arrive.
        if (isStoreData) {
            initScaleData(storeScaleData, time, bmr, muscle, muscleMass, lbm, water,
                    resistance50, resistance500, bodyfat, bone, visfat,
                    subfat, protein, bodyAge, heartRate, score, bodyShape, heartIndex, mScale.getAlgorithm());
            if (isEight) {
                setEightScaleResistance(storeScaleData, value, isAdjusted);
            }
            // Stored beans get protocol type 1 and the current lbPrecision and are only queued;
            // they reach the app with the next live result.
            ScaleMeasuredBean bean = buildBean(storeScaleData, storeUser);
            bean.setScaleProtocolType(1);
            bean.getData().setLbPrecision(lbPrecision);
            storeList.add(bean);
            QNLogUtils.logAndWrite(TAG, "人体成分返回存储数据：" + ConvertUtils.bytesToHexStr(value));
        } else {
            // Marks the case where the live result goes out through the store-data path instead of
            // onGetData.
            boolean isHandleAppDataAndPeerBleTogether = false;

            //当前app在用 且是0xFF-SDK用户时
            if (!TextUtils.isEmpty(BleScaleData.NOW_APP_ID) && measureUser.getUserIndex() == 255) {
                // User index 255 with an app id set: the live record is built like a stored one
                // and added to storeList, so it goes out in the same onGetStoreData batch as any
                // queued stored records.
                isHandleAppDataAndPeerBleTogether = true;
                initScaleData(measureScaleData, time, bmr, muscle, muscleMass, lbm, water,
                        resistance50, resistance500, bodyfat, bone, visfat,
                        subfat, protein, bodyAge, heartRate, score, bodyShape, heartIndex, mScale.getAlgorithm());
                if (isEight) {
                    setEightScaleResistance(measureScaleData, value, isAdjusted);
                }
                final ScaleMeasuredBean bean = buildBean(measureScaleData, measureUser);
                bean.setScaleProtocolType(1);
                bean.getData().setLbPrecision(lbPrecision);
                storeList.add(bean);
                QNLogUtils.logAndWrite(TAG, "SDK模式 0XFF测量完成数据返回存储数据：" + ConvertUtils.bytesToHexStr(value));
            }
            // Queued stored records are flushed before the live result is handled, so the app
            // receives them ahead of onGetData; a copy is passed because storeList is cleared
            // right after.
            if (!storeList.isEmpty()) {
                List<ScaleMeasuredBean> list = new ArrayList<>();
                list.addAll(storeList);
                mCallback.onGetStoreData(list);
                storeList.clear();
            }
            //SDK模式下，0XFF测量完成数据上报，不需要上报实时测量数据
            if (isHandleAppDataAndPeerBleTogether) {
                // The 255-index record has already been delivered as store data, so no live
                // report, state change or visitor handling follows.
                return;
            }
            //游客模式下不展示人体成分，仅保留体重与阻抗
            if (mScale.isSupportVisitorResistanceAdjust() && measureUser.isVisitorMode()) {
                // For a visitor on a scale that supports visitor resistance adjustment, only
                // weight (set from the weight packet), resistances, time and algorithm are kept;
                // every composition value is zeroed.
                QNLogUtils.logAndWrite(TAG, "当前为八电极支持游客拟合设备，在游客模式下测量!");
                initScaleData(measureScaleData, time, 0, 0, 0, 0, 0,
                        resistance50, resistance500, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, mScale.getAlgorithm());
            } else {
                initScaleData(measureScaleData, time, bmr, muscle, muscleMass, lbm, water,
                        resistance50, resistance500, bodyfat, bone, visfat,
                        subfat, protein, bodyAge, heartRate, score, bodyShape, heartIndex, mScale.getAlgorithm());
            }
            // Set when an eight-electrode record has no body fat but a positive left-hand 20 kHz
            // resistance, after calcEightData has recalculated the composition; in visitor mode
            // body fat was zeroed above, so any positive LH20 triggers this.
            boolean needBleAdjust = false;
            if (isEight) {
                setEightScaleResistance(measureScaleData, value, isAdjusted);
                //八电极体脂率为0且阻抗大于0时，由SDK重新计算人体成分数据
                if (measureScaleData.getBodyfat() == 0 && measureScaleData.getResistanceLH20() > 0) {
                    QNLogUtils.logAndWrite(TAG, "八电极秤端测量数据没有体脂率但有阻抗！");
                    measureScaleData.calcEightData(measureUser, false);
                    needBleAdjust = true;
                }
            }
            // Built after the eight-electrode values are applied, so the bean carries the segment
            // resistances and any recalculated values.
            final ScaleMeasuredBean bean = buildBean(measureScaleData, measureUser);
            bean.setScaleProtocolType(1);
            //测量未完成时上报数据
            if (mBleState != STATE_MEASURE_COMPLETED) {
                // Reporting happens only while the measure state is not completed, so the same
                // measurement is not reported twice. The visitor branch does not mark completion
                // here; that happens when the scale answers sub-command 22.
                if (needBleAdjust && mScale.isSupportVisitorResistanceAdjust()) {
                    // The unadjusted bean is kept when no EightVisitorAdjust is registered, so
                    // sendWspAdjustVisitorData still gets a bean and the later sub-command 22
                    // reply has one to deliver.
                    visitorEightBean = bean;
                    EightVisitorAdjust eightVisitorAdjustor = EightVisitorAdjustManager.getInstance().getEightVisitorAdjustor();
                    if (eightVisitorAdjustor != null) {
                        //需要计算游客拟合数据
                        visitorEightBean = eightVisitorAdjustor.calcEightVisitorData(mScale.getMac(), bean, false);
                    }
                    //上报游客拟合数据
                    mCallback.sendWspAdjustVisitorData(visitorEightBean);
                } else {
                    // Marking completion here is what stops the check above from reporting this
                    // measurement again.
                    changeMeasureState(STATE_MEASURE_COMPLETED);
                    bean.getData().setLbPrecision(lbPrecision);
                    mCallback.onGetData(bean, needBleAdjust);
                }
            }
            QNLogUtils.logAndWrite(TAG, "人体成分返回测量数据：" + ConvertUtils.bytesToHexStr(value));
        }
    }

    /**
     * Each record works on its own clone of mUser, so setting the record's user index leaves mUser
     * unchanged.
     */
    private BleUser buildUser() {
        return mUser.clone();
    }

    /**
     * 构建WIFI命令，并且添加发送成功的命令条数控制
     *
     * @param isWifiName true，发送wifi名字命令 false 发送wifi密钥命令
     */
    private void buildWIFICmd(boolean isWifiName) {
        // Sends one chunk per call: mNum is the index of the next chunk and, after incrementing,
        // also the 1-based sequence number in the command; e.g. a three-chunk name list sends
        // chunks 0, 1 and 2 as sequences 1, 2 and 3, leaving mNum at 3.
        int cmd;
        ArrayList<byte[]> list;
        if (isWifiName) {
            cmd = 98;
            list = mWIFINameList;
            QNLogUtils.logAndWrite(TAG, "发送设置wifi名称命令");
        } else {
            cmd = 102;
            list = mWIFISecretList;
            QNLogUtils.logAndWrite(TAG, "发送设置wifi密码命令");
        }

        // A null list means sendWIFIInfo has not stored any settings; nothing is sent, so no
        // further reply moves the exchange on.
        if (list == null) {
            QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令数据异常");
            return;
        }
        if (!list.isEmpty()) {
            // A counter past the end sends nothing; the reply handlers move to the next phase once
            // the counter equals the list size.
            if (mNum > list.size() - 1) {
                QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令条数异常");
                return;
            }
            int[] mBytes = ConvertUtils.bytes2Ints(list.get(mNum));
            mNum += 1;
            byte[] scaleCmd = CmdBuilder.buildCmd(cmd, mNum, mBytes);
            mCallback.onWriteWIFIData(scaleCmd);
        } else {
            // An empty list, as for a network with no password, still sends one command without
            // payload as sequence 1, so mNum becomes 1 and the code 103 reply sees mNum above the
            // list size and moves on to the server phase.
            mNum += 1;
            byte[] scaleCmd = CmdBuilder.buildCmd(cmd, mNum);
            mCallback.onWriteWIFIData(scaleCmd);
        }
    }

    /**
     * 构建服务器配置命令
     */
    private void buildServerCmd(int type) {
        // Same chunk scheme as buildWIFICmd with serverNum as counter: type 0 sends server URL
        // chunks with command 106, any other type sends fota URL chunks with 112. serverNum is
        // shared, so it must be reset to 0 between the two lists.
        ArrayList<byte[]> list;
        int cmd;
        if (type == 0) {
            cmd = 106;
            list = serverUrlList;
            QNLogUtils.logAndWrite(TAG, "发送设置server URL命令");
        } else {
            cmd = 112;
            list = fotalUrlList;
            QNLogUtils.logAndWrite(TAG, "发送设置fota lUrl命令");
        }

        // Unlike the WiFi lists, an empty URL list sends nothing; sendWIFIInfo rejects empty URL
        // strings before the lists are built.
        if (list == null || list.isEmpty()) {
            QNLogUtils.logAndWrite(TAG, "构建配置服务器命令数据异常");
            return;
        }
        if (serverNum > list.size() - 1) {
            QNLogUtils.logAndWrite(TAG, "构建配置服务器命令条数异常");
            return;
        }
        // As with the WiFi chunks, the counter is incremented before building, so the command
        // carries a 1-based sequence number.
        int[] mBytes = ConvertUtils.bytes2Ints(list.get(serverNum));
        serverNum += 1;
        byte[] scaleCmd = CmdBuilder.buildCmd(cmd, serverNum, mBytes);
        mCallback.onWriteWIFIData(scaleCmd);
    }

    /**
     * 8电极阻抗解析方法，解析阻抗的各个频率
     *
     * @param info 测量数据
     * @param data 拼接后的人体成分数据
     */
    private void setEightScaleResistance(BleScaleData info, byte[] data, boolean isAdjusted) {
        // Packets shorter than 59 bytes return before anything is set, including method 7 at the
        // end, so the record keeps the algorithm set by initScaleData.
        if (data.length < 59) {
            QNLogUtils.logAndWrite(TAG, "八电极收到的数据有误");
            return;
        }
        // Ten two-byte values from byte 39 to 58, each at 0.1 per unit, in 20 kHz and 100 kHz
        // pairs for left leg, right leg, left hand, right hand and trunk.
        double resistanceLF20 = ConvertUtils.twoByte2Double(data[40], data[39], 0.1);
        double resistanceLF100 = ConvertUtils.twoByte2Double(data[42], data[41], 0.1);
        double resistanceRF20 = ConvertUtils.twoByte2Double(data[44], data[43], 0.1);
        double resistanceRF100 = ConvertUtils.twoByte2Double(data[46], data[45], 0.1);
        double resistanceLH20 = ConvertUtils.twoByte2Double(data[48], data[47], 0.1);
        double resistanceLH100 = ConvertUtils.twoByte2Double(data[50], data[49], 0.1);
        double resistanceRH20 = ConvertUtils.twoByte2Double(data[52], data[51], 0.1);
        double resistanceRH100 = ConvertUtils.twoByte2Double(data[54], data[53], 0.1);
        double resistanceT20 = ConvertUtils.twoByte2Double(data[56], data[55], 0.1);
        double resistanceT100 = ConvertUtils.twoByte2Double(data[58], data[57], 0.1);
        QNLogUtils.logAndWrite(TAG, "resistanceLF20: " + resistanceLF20);
        QNLogUtils.logAndWrite(TAG, "resistanceLF100: " + resistanceLF100);
        QNLogUtils.logAndWrite(TAG, "resistanceRF20: " + resistanceRF20);
        QNLogUtils.logAndWrite(TAG, "resistanceRF100: " + resistanceRF100);
        QNLogUtils.logAndWrite(TAG, "resistanceLH20: " + resistanceLH20);
        QNLogUtils.logAndWrite(TAG, "resistanceLH100: " + resistanceLH100);
        QNLogUtils.logAndWrite(TAG, "resistanceRH20: " + resistanceRH20);
        QNLogUtils.logAndWrite(TAG, "resistanceRH100: " + resistanceRH100);
        QNLogUtils.logAndWrite(TAG, "resistanceT20: " + resistanceT20);
        QNLogUtils.logAndWrite(TAG, "resistanceT100: " + resistanceT100);
        info.setResistanceLF20(resistanceLF20);//左大腿，20kHz
        info.setResistanceLF100(resistanceLF100);//左大腿，100kHz
        info.setResistanceRF20(resistanceRF20);//右大腿，20kHz
        info.setResistanceRF100(resistanceRF100);//右大腿，100kHz
        info.setResistanceLH20(resistanceLH20);//左手，20kHz
        info.setResistanceLH100(resistanceLH100);//左手，100kHz
        info.setResistanceRH20(resistanceRH20);//右手，20kHz
        info.setResistanceRH100(resistanceRH100);//右手，100kHz
        info.setResistanceT20(resistanceT20);//躯干，20kHz
        info.setResistanceT100(resistanceT100);//躯干，100kHz
        // buildOriginResistances runs on the values just set; when adjusted data is present, its
        // origin resistances are then replaced by the ones read from bytes 59 to 78.
        buildOriginResistances(info);
        //需要反写阻抗时，解析反写阻抗返回的阻抗
        if (isAdjusted && data.length >= 79) {
            //反写的阻抗数据
            double originResistanceLF20 = ConvertUtils.twoByte2Double(data[60], data[59], 0.1);
            // These ten values follow the same pair layout as bytes 39 to 58, shifted by 20 bytes,
            // so the packet must hold at least 79 bytes.
            double originResistanceLF100 = ConvertUtils.twoByte2Double(data[62], data[61], 0.1);
            double originResistanceRF20 = ConvertUtils.twoByte2Double(data[64], data[63], 0.1);
            double originResistanceRF100 = ConvertUtils.twoByte2Double(data[66], data[65], 0.1);
            double originResistanceLH20 = ConvertUtils.twoByte2Double(data[68], data[67], 0.1);
            double originResistanceLH100 = ConvertUtils.twoByte2Double(data[70], data[69], 0.1);
            double originResistanceRH20 = ConvertUtils.twoByte2Double(data[72], data[71], 0.1);
            double originResistanceRH100 = ConvertUtils.twoByte2Double(data[74], data[73], 0.1);
            double originResistanceT20 = ConvertUtils.twoByte2Double(data[76], data[75], 0.1);
            double originResistanceT100 = ConvertUtils.twoByte2Double(data[78], data[77], 0.1);
            // Arguments are passed in the order createOriginResistances takes them, all 20 kHz
            // values (LH, RH, LF, RF, T) and then the 100 kHz ones, which differs from the byte
            // order in the packet.
            info.setOriginResistances(
                    createOriginResistances(originResistanceLH20, originResistanceRH20,
                            originResistanceLF20, originResistanceRF20, originResistanceT20, originResistanceLH100,
                            originResistanceRH100,
                            originResistanceLF100, originResistanceRF100, originResistanceT100));
            QNLogUtils.logAndWrite(TAG, "originLF20: " + originResistanceLF20);
            QNLogUtils.logAndWrite(TAG, "originLF100: " + originResistanceLF100);
            QNLogUtils.logAndWrite(TAG, "originRF20: " + originResistanceRF20);
            QNLogUtils.logAndWrite(TAG, "originRF100: " + originResistanceRF100);
            QNLogUtils.logAndWrite(TAG, "originLH20: " + originResistanceLH20);
            QNLogUtils.logAndWrite(TAG, "originLH100: " + originResistanceLH100);
            QNLogUtils.logAndWrite(TAG, "originRH20: " + originResistanceRH20);
            QNLogUtils.logAndWrite(TAG, "originRH100: " + originResistanceRH100);
            QNLogUtils.logAndWrite(TAG, "originT20: " + originResistanceT20);
            QNLogUtils.logAndWrite(TAG, "originT100: " + originResistanceT100);
        }
        // Overwrites the algorithm stored by initScaleData with method 7 for every record that
        // reaches this point.
        info.setMethod(7);

    }

    /**
     * Writes decoded values into a record; the true and the plain resistance fields both receive
     * the same values, and the algorithm goes into the method field, which setEightScaleResistance
     * may later replace.
     */
    private void initScaleData(BleScaleData data, Date measureTime, int bmr, double muscle,
                               double muscleMass, double lbm, double water, int resistance50, int resistance500,
                               double bodyfat, double bone, int visfat, double subfat, double protein,
                               int bodyAge, int heartRate, double score, int bodyShape, double heartIndex,
                               int algorithm) {
        data.setBodyfat(bodyfat);
        data.setMeasureTime(measureTime);
        data.setBmr(bmr);
        data.setMuscle(muscle);
        data.setMuscleMass(muscleMass);
        data.setLbm(lbm);
        data.setWater(water);
        data.setTrueResistance50(resistance50);
        data.setTrueResistance500(resistance500);
        data.setResistance50(resistance50);
        data.setResistance500(resistance500);
        data.setBone(bone);
        data.setVisfat(visfat);
        data.setSubfat(subfat);
        data.setProtein(protein);
        data.setBodyAge(bodyAge);
        data.setHeartRate(heartRate);
        data.setScore(score);
        data.setBodyShape(bodyShape);
        data.setHeartIndex(heartIndex);
        data.setMethod(algorithm);
    }

    /**
     * Returns the live list, not a copy, so its entries are cleared when the next live result
     * flushes it.
     */
    public List<ScaleMeasuredBean> getStoreList() {
        return storeList;
    }

    /**
     * Entry point for each notification or read: dispatches on the characteristic UUID string, and
     * any UUID not matched here is handled as a command reply by decodeData.
     */
    @Override
    public void decode(BluetoothGattCharacteristic gattCharacteristic, int currentUserIndex) {
        // Nothing is decoded when the characteristic holds no value.
        byte[] value = gattCharacteristic.getValue();
        if (value == null) {
            return;
        }

        String uuid = gattCharacteristic.getUuid().toString();
        // Capability bits, read as one 32-bit value from four bytes passed highest index first;
        // each bit sets one isSupport flag used in the expected body-data length.
        if (uuid.equals("00002a9b-0000-1000-8000-00805f9b34fb")) {
            if (value.length < 4) {
                return;
            }
            long in = ConvertUtils.bytes2Long(value[3], value[2], value[1], value[0]);
            isSupportTime = (int) (in & 0x01);
            isSupportMultiUser = (int) ((in >> 1) & 0x01);
            isSupportBMR = (int) ((in >> 2) & 0x01);
            isSupportMuscleRate = (int) ((in >> 3) & 0x01);
            isSupportMuscleMass = (int) ((in >> 4) & 0x01);
            isSupportLBM = (int) ((in >> 5) & 0x01);
            isSupportSoftLeanMass = (int) ((in >> 6) & 0x01);
            isSupportWater = (int) ((in >> 7) & 0x01);
            isSupportResistance = (int) ((in >> 8) & 0x01);
            isSupportWeight = (int) ((in >> 9) & 0x01);
            isSupportHeight = (int) ((in >> 10) & 0x01);
            // Bits 11 to 17 are not read; the soft-lean-mass, weight, height and AMR bits are
            // stored but add nothing to the length.
            isSupportBone = (int) ((in >> 18) & 0x01);
            isSupportVisfat = (int) ((in >> 19) & 0x01);
            isSupportSubfat = (int) ((in >> 20) & 0x01);
            isSupportProtein = (int) ((in >> 21) & 0x01);
            isSupportBodyAge = (int) ((in >> 22) & 0x01);
            isSupportHeartRate = (int) ((in >> 23) & 0x01);
            isSupportScore = (int) ((in >> 24) & 0x01);
            isSupportAMR = (int) ((in >> 25) & 0x01);
            isSupportBodyShape = (int) ((in >> 26) & 0x01);
            isSupportHeartIndex = (int) ((in >> 27) & 0x01);
            // A fixed 4 bytes plus each supported field's width; with every counted bit set this
            // gives 4+7+1+2+2+2+2+2+4+2+1+2+2+1+1+2+1+1 = 39, the same minimum the
            // non-eight-electrode body data needs.
            cmdLenght = 4 + isSupportTime * 7 + isSupportMultiUser * 1 + isSupportBMR * 2 +
                    isSupportMuscleRate * 2 + isSupportMuscleMass * 2 + isSupportLBM * 2 +
                    isSupportWater * 2 + isSupportResistance * 4 + isSupportBone * 2 +
                    isSupportVisfat * 1 + isSupportSubfat * 2 + isSupportProtein * 2 +
                    isSupportBodyAge * 1 + isSupportHeartRate * 1 + isSupportScore * 2 +
                    isSupportBodyShape * 1 + isSupportHeartIndex * 1;
            QNLogUtils.logAndWrite(TAG, "人体成分支持属性回复结果=" + ConvertUtils.bytesToHexStr(value));
            // Once the capabilities are known, weight and body data are requested and the state
            // moves to start of measurement.
            mCallback.readWeightData();
            mCallback.readBodyData();
            changeMeasureState(STATE_START_MEASURE);
        } else if (uuid.equals("00002a9d-0000-1000-8000-00805f9b34fb")) {
            // 本次返回的是否为实时测量数据
            if (value.length < 3) {
                return;
            }

            // Flag byte 0 of a weight packet: bit 4 set means stored data, bit 5 clear means
            // real-time, bit 6 set means body-fat measurement started, bit 7 set means heart-rate
            // measurement started.
            isStoreData = ((value[0] >> 4) & 0x01) == 1;
            QNLogUtils.logAndWrite(TAG, "是否是存储数据：" + isStoreData);

            isRealTimeData = ((value[0] >> 5) & 0x01) == 0;
            QNLogUtils.logAndWrite(TAG, "是否是实时数据：" + isRealTimeData);

            boolean isBodyFat = ((value[0] >> 6) & 0x01) == 1;
            QNLogUtils.logAndWrite(TAG, "是否启动测脂：" + isBodyFat);

            boolean isStartHeartRate = ((value[0] >> 7) & 0x01) == 1;
            QNLogUtils.logAndWrite(TAG, "是否启动心率：" + isStartHeartRate);

            // Weight comes from bytes 1 and 2 scaled by the factor from weightRatio; if that
            // factor is 0 the weight stays 0 and is still reported.
            double realWeight = 0;
            double realWeightRatio = WspUtils.transWeightKGRatio(weightRatio);
            if (realWeightRatio != 0) {
                int weightValue = ConvertUtils.bytes2Int(value[2], value[1]);
                realWeight = WspUtils.decodeWeight(weightValue, realWeightRatio);
            } else {
                QNLogUtils.logAndWrite(TAG, "KG体重分辨率错误，realWeightRatio=" + realWeightRatio + "，weightRatio" +
                        weightRatio);
            }
            // A body-fat start takes precedence over a heart-rate start: weight is reported as
            // real-time and stable, then the state changes, and the body-data queue is not cleared
            // in this branch.
            if (isBodyFat) {
                mCallback.onGetRealTimeWeight(realWeight, isPregnantWoman, false, lbPrecision, leftWeight);
                // 此处可以更新体重数据
                mCallback.getStableWeightData(realWeight);
                // 返回启动测脂的状态
                changeMeasureState(STATE_BODYFAT);
            } else if (isStartHeartRate) {
                // When heart-rate measurement starts, a zero weight is not reported; only the
                // state changes.
                if (realWeight > 0) {
                    mCallback.onGetRealTimeWeight(realWeight, isPregnantWoman, false, lbPrecision, leftWeight);
                    // 此处可以更新体重数据
                    mCallback.getStableWeightData(realWeight);
                }
                changeMeasureState(STATE_HEART_RATE);
            } else {
                // Packets under 13 bytes end here without clearing the body queue; the reads below
                // work on a copy of the packet.
                int bodyDataLength = value.length;
                byte[] bodyValue = new byte[bodyDataLength];
                if (bodyValue.length < 13) {
                    return;
                }
                System.arraycopy(value, 0, bodyValue, 0, value.length);
                // Bytes 15 to 17 are read only from packets longer than 17 bytes.
                if (bodyDataLength > 17) {
                    isPregnantWoman = (bodyValue[15] & 0x01) == 1;
                    int getLeftWeight = ConvertUtils.bytes2Int(bodyValue[17], bodyValue[16]);
                    QNLogUtils.logAndWrite(TAG, "左重量为：" + getLeftWeight);
                    // A raw 0xFF (255) leaves the previous leftWeight; e.g. raw 523 gives 52.3.
                    if (getLeftWeight != 0xFF) {
                        leftWeight = getLeftWeight * 0.1;
                    }
                    lbPrecision = ((bodyValue[15] >> 1) & 0x01);
                }
                QNLogUtils.logAndWrite(TAG, "isPregnantWoman=" + isPregnantWoman + ",leftWeight=" + leftWeight);

                // Real-time packets only report weight; stable packets open a new stored or live
                // record.
                if (isRealTimeData) {
                    changeMeasureState(STATE_REAL_TIME);
                    mCallback.onGetRealTimeWeight(realWeight, isPregnantWoman, false, lbPrecision, leftWeight);
                } else {
                    // Stable packets carry time at bytes 3 to 9, user index at byte 10 and BMI at
                    // bytes 11 and 12 in tenths, one byte earlier than the body-data time; the
                    // same zone shift and one-year window as in decodeMeasureData apply.
                    int bmiValue = ConvertUtils.bytes2Int(bodyValue[12], bodyValue[11]);
                    double bmi = bmiValue * 0.1;
                    Calendar measureTime = Calendar.getInstance();
                    measureTime.set(Calendar.YEAR, ConvertUtils.bytes2Int(bodyValue[4], bodyValue[3]));
                    measureTime.set(Calendar.MONTH, bodyValue[5] - 1);
                    measureTime.set(Calendar.DAY_OF_MONTH, bodyValue[6]);
                    measureTime.set(Calendar.HOUR_OF_DAY, bodyValue[7]);
                    measureTime.set(Calendar.MINUTE, bodyValue[8]);
                    measureTime.set(Calendar.SECOND, bodyValue[9]);
                    // 加上时区与夏令时偏移
                    measureTime.add(Calendar.MILLISECOND, measureTime.get(Calendar.ZONE_OFFSET) + measureTime.get(Calendar.DST_OFFSET));
                    int userIndex = bodyValue[10] & 0xFF;
                    long currentTimeMillis = System.currentTimeMillis();
                    Date time;
                    if (measureTime.getTimeInMillis() > currentTimeMillis || currentTimeMillis - measureTime.getTimeInMillis() > 365 * 24 * 60 * 60 * 1000L) {
                        //获取的时间戳是异常数据，晚于当前时间或者早于一年前，做兼容处理
                        time = new Date(currentTimeMillis);
                    } else {
                        time = measureTime.getTime();
                    }
                    if (isStoreData) {
                        // buildData receives the current time, but the checked scale time replaces
                        // it a few lines later.
                        storeScaleData = buildData(realWeight, Calendar.getInstance().getTime(), 0, 0, true);
                        storeUser = buildUser();
                        storeScaleData.setBmi(bmi);
                        storeScaleData.setPregnantWoman(isPregnantWoman);
                        storeScaleData.setLeftWeight(leftWeight);
                        storeScaleData.setMeasureTime(time);
                        storeUser.setUserIndex(userIndex);
                    } else {
                        // The live record gets a fresh user clone each time, so the 255 check in
                        // decodeMeasureData uses this packet's index.
                        measureScaleData = buildData(realWeight, Calendar.getInstance().getTime(), 0, 0, true);
                        measureUser = buildUser();
                        measureScaleData.setBmi(bmi);
                        measureScaleData.setPregnantWoman(isPregnantWoman);
                        measureScaleData.setLeftWeight(leftWeight);
                        measureScaleData.setMeasureTime(time);
                        measureUser.setUserIndex(userIndex);
                        if (!isBodyFat) {
                            mCallback.getStableWeightData(realWeight);
                        }
                    }
                }
                QNLogUtils.logAndWrite(TAG, "体重返回数据：" + ConvertUtils.bytesToHexStr(value));
                QNLogUtils.logAndWrite(TAG, "清除bodyDatas数据");
                // Clearing here drops body packets left from an earlier incomplete group, so each
                // group starts with the packets that follow this weight packet.
                bodyDatas.clear();
            }
        } else if (uuid.equals("00002a9c-0000-1000-8000-00805f9b34fb")) {
            // Packets are grouped by count, not by content: eight-electrode scales with resistance
            // overwrite take 4, other eight-electrode scales 3, all others 2.
            bodyDatas.offer(value);
            QNLogUtils.logAndWrite(TAG, "人体成分返回数据：" + ConvertUtils.bytesToHexStr(value) + "---数据包数---" + bodyDatas.size());
            if (mScale.isSupportWSPEight()) {
                if (mScale.isSupportOverwriteResistance()) {
                    if (bodyDatas.size() == 4) {
                        byte[] bytes1 = bodyDatas.poll();
                        byte[] bytes2 = bodyDatas.poll();
                        byte[] bytes3 = bodyDatas.poll();
                        byte[] bytes4 = bodyDatas.poll();

                        // Packets are joined in arrival order; if the joined length is too short
                        // the group is discarded, since its packets have already been removed from
                        // the queue.
                        int packageLength = bytes1.length + bytes2.length + bytes3.length + bytes4.length;
                        byte[] bytes = new byte[packageLength];
                        System.arraycopy(bytes1, 0, bytes, 0, bytes1.length);
                        System.arraycopy(bytes2, 0, bytes, bytes1.length, bytes2.length);
                        System.arraycopy(bytes3, 0, bytes, bytes1.length + bytes2.length, bytes3.length);
                        System.arraycopy(bytes4, 0, bytes, bytes1.length + bytes2.length + bytes3.length,
                                bytes4.length);
                        // 79 bytes cover the 59-byte eight-electrode layout plus ten adjusted
                        // resistances at bytes 59 to 78.
                        if (packageLength >= 79) {
                            decodeMeasureData(bytes, true, true);
                        }
                    }
                } else {
                    if (bodyDatas.size() == 3) {
                        byte[] bytes1 = bodyDatas.poll();
                        byte[] bytes2 = bodyDatas.poll();
                        byte[] bytes3 = bodyDatas.poll();
                        int packageLength = bytes1.length + bytes2.length + bytes3.length;
                        byte[] bytes = new byte[packageLength];
                        System.arraycopy(bytes1, 0, bytes, 0, bytes1.length);
                        System.arraycopy(bytes2, 0, bytes, bytes1.length, bytes2.length);
                        System.arraycopy(bytes3, 0, bytes, bytes1.length + bytes2.length, bytes3.length);
                        // 59 bytes reach the last segment resistance at byte 58.
                        if (packageLength >= 59) {
                            decodeMeasureData(bytes, true, false);
                        }
                    }
                }
            } else {
                if (bodyDatas.size() == 2) {
                    byte[] bytes1 = bodyDatas.poll();
                    byte[] bytes2 = bodyDatas.poll();
                    int packageLength = bytes1.length + bytes2.length;
                    byte[] bytes = new byte[packageLength];
                    System.arraycopy(bytes1, 0, bytes, 0, bytes1.length);
                    System.arraycopy(bytes2, 0, bytes, bytes1.length, bytes2.length);
                    // 39 bytes reach the heart index at byte 38.
                    if (packageLength >= 39) {
                        decodeMeasureData(bytes, false, false);
                    }
                }
            }
        } else if (uuid.equals("00002a9f-0000-1000-8000-00805f9b34fb")) {
            // User control replies start with 0x20; byte 1 selects registration (1) or visit (2).
            if (value.length > 2 && value[0] == 0x20) {
                if (value[1] == 0x01) {
                    UserRegisterResult mResult = new UserRegisterResult();
                    // Success needs status byte 1 and a fourth byte holding the assigned index.
                    boolean isSuccess = value[2] == 0x01 && value.length > 3;
                    mResult.setSuccess(isSuccess);
                    if (isSuccess) {
                        int userIndex = value[3] & 0xFF;
                        mResult.setUserIndex(userIndex);
                        mResult.setUserId(mUser.getUserId());
                        //注册成功后需要及时保存更新用户信息
                        mUser.setUserIndex(userIndex);
                        // The new index is written to mUser and marked for sync, and the visit
                        // request follows at once through visitUser.
                        mUser.setNeedSyncUserInfo(true);
                        mCallback.visitUser();
                        QNLogUtils.logAndWrite(TAG, "注册用户成功,userIndex=" + userIndex);
                    } else {
                        mResult.setUserId(mUser.getUserId());
                        QNLogUtils.logAndWrite(TAG, "注册用户失败，超过秤端最大用户");
                    }
                    mCallback.getUserRegisterResult(mResult);
                } else if (value[1] == 0x02) {
                    UserVisitResult mResult = new UserVisitResult();
                    // The visit result carries the index passed in by the caller, not one read
                    // from the packet; the status codes are listed in the log line below.
                    mResult.setUserIndex(currentUserIndex);
                    mResult.setVisitResult(value[2] & 0xFF);
                    mCallback.getUserVisitResult(mResult);
                    QNLogUtils.logAndWrite(TAG, "用户(" + currentUserIndex + ")访问结果：" + (value[2] & 0xFF) +
                            "，1-访问成功 4-访问失败(UserIndex 错误）5-访问失败（Key错误）");
                }
            }
        } else if (uuid.equals("00002a25-0000-1000-8000-00805f9b34fb")) {
            // The serial number is converted from ASCII and passed on unchanged.
            String sn = ConvertUtils.asciiToStr(value);
            QNLogUtils.logAndWrite(TAG, "读取的SN=" + sn);
            mCallback.getSNString(sn);
        } else {
            decodeData(value, currentUserIndex);
        }
    }

    /**
     * Handles command replies keyed by byte 0. The WiFi chain pairs each sent command with a
     * reply: 96→97, 98→99, 100→101, 102→103, 104→105, 106→107, 110→111, 112→113, 114→115, and each
     * reply sends the next command; 116 is the scale's own setup result, 119 the connection
     * status, 32 the custom sub-commands, 86 and 88 the WiFi scan results.
     */
    public void decodeData(byte[] value, int currentUserIndex) {
        if (value == null || value.length == 0) {
            return;
        }
        switch (value[0]) {
            case 97:
                // 启动配网命令回复
                intervalNum = 3;
                // The reply stops the start-command retries and refills their budget.
                mHandler.removeCallbacks(startWifiRunnable);
                // Only status 1 in byte 2 moves on to the first name chunk; anything else fails
                // the setup.
                if (value.length > 2 && value[2] == 0x01) {
                    buildWIFICmd(true);
                } else {
                    changeMeasureState(STATE_SET_WIFI_FAIL);
                    mCallback.getWifiException(CheckException.WIFI_EXCEPTION_PROTOCOL_FAIL);
                }
                break;
            case 99:
                // wifi名称命令回复
                if (mWIFINameList != null && mNum != 0) {
                    // Name chunks continue until mNum equals the list size; then mNum is reset and
                    // command 100 announces the number of password chunks. A reply while mNum is 0
                    // is ignored.
                    if (mNum == mWIFINameList.size()) {
                        QNLogUtils.logAndWrite(TAG, "发送设置wifi名字的命令完成");
                        if (mWIFISecretList != null) {
                            mNum = 0;
                            byte[] scaleCmd = CmdBuilder.buildCmd(100, mWIFISecretList.size());
                            mCallback.onWriteWIFIData(scaleCmd);
                        } else {
                            changeMeasureState(STATE_SET_WIFI_FAIL);
                            mCallback.getWifiException(CheckException.WIFI_EXCEPTION_PROTOCOL_FAIL);
                        }
                    } else {
                        buildWIFICmd(true);
                    }
                }
                break;
            case 101:
                // 启动wifi密码设置回复
                if (value.length > 2 && value[2] == 0x01) {
                    buildWIFICmd(false);
                } else {
                    changeMeasureState(STATE_SET_WIFI_FAIL);
                    mCallback.getWifiException(CheckException.WIFI_EXCEPTION_PROTOCOL_FAIL);
                }
                break;
            case 103:
                // wifi密码命令回复
                if (mWIFISecretList != null && mNum != 0) {
                    // Testing for at least the size lets the empty-password case, where mNum is 1
                    // and the list has no entries, move on; the server phase then starts with
                    // command 104 and the server chunk count.
                    if (mNum == mWIFISecretList.size() || mNum > mWIFISecretList.size()) {
                        QNLogUtils.logAndWrite(TAG, "发送设置wifi密钥命令完成");
                        changeMeasureState(STATE_SERVER_START);
                        serverNum = 0;
                        // 发送完成后，进行下一个配置，配置服务器地址
                        byte[] scaleCmd = CmdBuilder.buildCmd(104, serverUrlList.size());
                        mCallback.onWriteWIFIData(scaleCmd);
                        QNLogUtils.logAndWrite(TAG, "启动服务器配置的命令");
                    } else {
                        buildWIFICmd(false);
                    }
                }
                break;

            case 105:
                // 启动server URL设置回复
                if (value.length > 2 && value[2] == 1) {
                    // The first server URL chunk goes out once the scale accepts the count.
                    buildServerCmd(0);
                } else {
                    QNLogUtils.logAndWrite(TAG, "server ip设置失败");
                    changeMeasureState(STATE_SET_SERVER_FAIL);
                    mCallback.getWifiException(CheckException.WIFI_EXCEPTION_PROTOCOL_FAIL);
                }
                break;

            case 107:
                // server URL命令回复
                if (serverUrlList != null && serverNum != 0) {
                    // After the last server chunk serverNum is reset so the fota chunks start at
                    // index 0, and command 110 announces their count.
                    if (serverNum == serverUrlList.size()) {
                        // URL发送完成，启动fota url字符串
                        serverNum = 0;
                        QNLogUtils.logAndWrite(TAG, "serverURL数据发送完成");
                        byte[] scaleCmd = CmdBuilder.buildCmd(110, fotalUrlList.size());
                        mCallback.onWriteWIFIData(scaleCmd);
                    } else {
                        buildServerCmd(0);
                    }
                }
                break;
            case 111:
                // 启动fota url设置回复
                if (value.length > 2 && value[2] == 1) {
                    buildServerCmd(1);
                } else {
                    QNLogUtils.logAndWrite(TAG, "启动fotaurl设置失败");
                    changeMeasureState(STATE_SET_SERVER_FAIL);
                    mCallback.getWifiException(CheckException.WIFI_EXCEPTION_PROTOCOL_FAIL);
                }
                break;

            case 113:
                // fota url命令回复
                if (fotalUrlList != null && serverNum != 0) {
                    // After the last fota chunk the key is sent as one command with sequence value
                    // 1, built with buildCmdOther instead of buildCmd.
                    if (serverNum == fotalUrlList.size()) {
                        // fota url发送完成，发送加密密钥
                        serverNum = 0;
                        QNLogUtils.logAndWrite(TAG, "fotaurl数据发送完成");
                        byte[] scaleCmd = CmdBuilder.buildCmdOther(114, 1,
                                ConvertUtils.bytes2Ints(ConvertUtils.strToAscii(encryptionKey)));
                        mCallback.onWriteWIFIData(scaleCmd);
                    } else {
                        buildServerCmd(1);
                    }
                }
                break;
            case 115:
                // 加密密钥设置回复
                if (value.length > 2 && value[2] == 1) {
                    // Success here ends the app-side exchange; the outcome of the scale's own
                    // network setup arrives later as code 116.
                    changeMeasureState(STATE_SET_ENCRYPTION_KEY_SUCCESS);
                    QNLogUtils.logAndWrite(TAG, "加密密钥设置成功");
                    QNLogUtils.logAndWrite(TAG, "WIFI服务器配置完成");
                } else {
                    QNLogUtils.logAndWrite(TAG, "加密密钥设置失败");
                    changeMeasureState(STATE_SET_SERVER_FAIL);
                    mCallback.getWifiException(CheckException.WIFI_EXCEPTION_PROTOCOL_FAIL);
                }
                break;

            case 116:
                // 3s后根据秤端结果回调配网状态
                boolean setWifiResult = value.length > 2 && value[2] == 1;
                // The result is captured now but reported 3 seconds later through mHandler, while
                // the acknowledgement command 117 is written at once.
                mHandler.postDelayed(() -> {
                    if (!setWifiResult) {
                        changeMeasureState(STATE_SET_WIFI_FAIL);
                        QNLogUtils.logAndWrite(TAG, "秤端配网失败");
                        mCallback.getWifiException(CheckException.WIFI_EXCEPTION_SCALE_REPLAY_FAIL);
                    } else {
                        QNLogUtils.logAndWrite(TAG, "秤端配网成功");
                        changeMeasureState(STATE_SET_WIFI_SUC);
                        mCallback.setWIFISuccess();
                    }
                }, 3 * 1000);

                byte[] cmd = CmdBuilder.buildCmd(117, 1);
                mCallback.onWriteWIFIData(cmd);
                break;
            case 119:
                // wifi连接状态回复
                boolean wifiConnected = value.length > 2 && value[2] == 1;
                // The connection status is reported either way; only the log differs.
                if (!wifiConnected) {
                    QNLogUtils.logAndWrite(TAG, "秤端与wifi未连接");
                } else {
                    QNLogUtils.logAndWrite(TAG, "秤端与wifi已连接");
                }
                mCallback.getWIFIConnectStatus(wifiConnected);
                break;

            case 32:
                // 自定义设置类命令回复
                if (value.length < 2 || (value.length < 3 && value[1] != 21 && value[1] != 32)) {
                    break;
                }
                // Two-byte replies pass the guard only for sub-commands 21 and 32, which read no
                // status byte; every other sub-command needs byte 2.
                if (value[1] == 3) {
                    // A unit change from the scale is only logged.
                    int weightUnit = value[2] & 0xFF;
                    QNLogUtils.logAndWrite(TAG, "秤体改变单位数据返回，weightUnit=" + weightUnit);
                } else if (value[1] == 4) {
                    QNLogUtils.logAndWrite(TAG, "OTA 升级结果：" + value[2] + ",0 未执行，1 已执OWs行");
                } else if (value[1] == 5) {
                    //删除蓝牙连接的用户成功或失败
                    boolean result = value[2] == 0;
                    // Status 0 means the deletion succeeded.
                    QNLogUtils.logAndWrite(TAG, "自定义协议删除用户，result=" + result);
                    UserDefinedDeleteResult entity = new UserDefinedDeleteResult();
                    entity.setDeleteSuccess(result);
                    mCallback.getUserDefinedDeleteResult(entity);
                } else if (value[1] == 6) {
                    //自定义通知秤命令延迟息屏时间
                    QNLogUtils.logAndWrite(TAG, "自定义协议通知秤延迟息屏时间，result=" + value[2] + ", 0为成功，1为失败");
                } else if (value[1] == 7) {
                    //自定义通知秤更新蓝牙用户的数据
                    boolean result = value[2] == 0x00;
                    QNLogUtils.logAndWrite(TAG, "自定义更新用户测量最新数据，result=" + value[2] + ", 0为成功，1为失败");
                    // Status 0 reports success and asks for resistance overwrite step 1; any other
                    // status passes -1 to end the overwrite task.
                    mCallback.onGetIdentifyWeightResult(result);
                    if (result) {
                        mCallback.tryOverwriteResistance(1);
                    } else {
                        QNLogUtils.logAndWrite("反写体重失败，直接结束反写阻抗的任务");
                        mCallback.tryOverwriteResistance(-1);
                    }
                } else if (value[1] == 8) {
                    //自定义APP设置秤端位置信息
                    QNLogUtils.logAndWrite(TAG, "自定义APP设置秤端位置信息，result=" + value[2] + ", 0为成功，1为失败");
                    mCallback.getScaleLocationResult(value[2] == 0x00);
                } else if (value[1] == 9) {
                    //自定义APP设置秤端用户名
                    QNLogUtils.logAndWrite(TAG, "自定义APP设置秤端用户名，result=" + value[2] + ", 0为成功，1为失败");
                } else if (value[1] == 10 && value.length > 3) {
                    //自定义APP设置/读取秤端控制显示指标
                    int targetResult = ConvertUtils.bytes2Int(value[3], value[2]);
                    // Sub-command 10 needs four bytes and reads a two-byte value, which is only
                    // logged.
                    QNLogUtils.logAndWrite(TAG, "自定义APP设置/读取秤端控制显示指标，回复的指标为=" + targetResult);
                } else if (value[1] == 14) {
                    //自定义APP控制固定语音播放
                    QNLogUtils.logAndWrite(TAG, "自定义APP控制固定语音播放，result=" + value[2] + ", 1为成功，0为失败");
                } else if (value[1] == 15) {
                    //自定义APP设置用户语音功能
                    QNLogUtils.logAndWrite(TAG, "自定义APP设置用户语音功能，result=" + value[2] + ", 1为成功，0为失败");
                } else if (value[1] == 16) {
                    //app读取设备可支持的单位
                    if (value.length > 2) {
                        // Byte 2 holds unit bits: 0 kg, 1 lb, 2 st:lb, 3 jin, 4 st.
                        byte data = value[2];
                        QNLogUtils.logAndWrite(TAG, "app读取设备可支持的单位信息 => " + data);
                        this.isSupportKG = (data & 0x01) == 1;
                        this.isSupportLB = ((data >> 0x01) & 0x01) == 1;
                        this.isSupportStAndLb = ((data >> 0x02) & 0x01) == 1;
                        this.isSupportJIN = ((data >> 0x03) & 0x01) == 1;
                        this.isSupportST = ((data >> 0x04) & 0x01) == 1;
                    }
                    // Bytes 3 and 4 hold reset and display-switch support and are read only when
                    // both are present.
                    if (value.length > 4) {
                        byte data0 = value[3];
                        byte data1 = value[4];
                        this.isSupportReset = (data0 & 0x01) == 1;
                        this.isSupportDisSwitch = (data1 & 0x01) == 1;
                    }
                    QNLogUtils.logAndWrite(TAG, "app读取设备可支持的信息 isSupportKG => " + this.isSupportKG);
                    QNLogUtils.logAndWrite(TAG, "app读取设备可支持的信息 isSupportLB => " + this.isSupportLB);
                    QNLogUtils.logAndWrite(TAG, "app读取设备可支持的信息 isSupportStAndLb => " + this.isSupportStAndLb);
                    QNLogUtils.logAndWrite(TAG, "app读取设备可支持的信息 isSupportJIN => " + this.isSupportJIN);
                    QNLogUtils.logAndWrite(TAG, "app读取设备可支持的信息 isSupportST => " + this.isSupportST);
                    QNLogUtils.logAndWrite(TAG, "app读取设备可支持的信息 isSupportReset => " + this.isSupportReset);
                    QNLogUtils.logAndWrite(TAG, "app读取设备可支持的信息 isSupportDisSwitch => " + this.isSupportDisSwitch);
                    // Bytes 5 and 6 likewise need at least seven bytes.
                    if (value.length > 6) {
                        byte hideWeight = value[5];
                        byte closeHeartRate = value[6];
                        this.isSupportHideWeight = (hideWeight & 0x01) == 1;
                        this.isSupportCloseHeartRate = (closeHeartRate & 0x01) == 1;
                        QNLogUtils.logAndWrite(TAG, "app读取设备可支持的信息 isSupportHideWeight => " + isSupportHideWeight);
                        QNLogUtils.logAndWrite(TAG, "app读取设备可支持的信息 isSupportCloseHeartRate => " + isSupportCloseHeartRate);
                    }
                    // The object is built from the fields, so values from an earlier reply carry
                    // over when this one is shorter; kg, lb, st:lb and jin are not copied into it.
                    WspSupportFuction wspSupportFuction = new WspSupportFuction();
                    wspSupportFuction.setSupportST(isSupportST);
                    wspSupportFuction.setSupportReset(isSupportReset);
                    wspSupportFuction.setSupportDisSwitch(isSupportDisSwitch);
                    wspSupportFuction.setSupportHideWeight(isSupportHideWeight);
                    wspSupportFuction.setSupportCloseHeartRate(isSupportCloseHeartRate);

                    // Byte 7 bits 0, 2 and 3 give Japanese router support, body-fat measurement
                    // control and BLE transfer; they are read only when the packet is longer than
                    // 8 bytes, otherwise they stay as a new WspSupportFuction holds them.
                    if (value.length > 8) {
                        byte data = value[7];
                        wspSupportFuction.setSupportJapanRouter((data & 0x01) == 1);
                        QNLogUtils.logAndWrite(TAG, "app读取设备可支持的信息 isSupportJapanRouter => " + wspSupportFuction.isSupportJapanRouter());
                        wspSupportFuction.setSupportMeasureFatControl(((data >> 2) & 0x01) == 1);
                        QNLogUtils.logAndWrite(TAG, "app读取设备可支持的信息 isSupportMeasureFatControl => " + wspSupportFuction.isSupportMeasureFatControl());
                        this.isSupportBleTransfer = ((data >> 3) & 0x01) == 1;
                        wspSupportFuction.setSupportBleTransfer(this.isSupportBleTransfer);
                        QNLogUtils.logAndWrite(TAG, "app读取设备可支持的信息 isSupportBleTransfer => " + wspSupportFuction.isSupportBleTransfer());
                    }
                    // Kept so startWifiRunnable can pick the router mode.
                    mWspSupportFuction = wspSupportFuction;
                    mCallback.onReadWspDeviceInfo(wspSupportFuction);
                } else if (value[1] == 17) {
                    //自定义APP请求恢复出厂设置
                    int resetResult = value[2] & 0xFF;
                    // Status 1 means success here, whereas the deletion, user-data and location
                    // replies treat 0 as success.
                    QNLogUtils.logAndWrite(TAG, "reset设置结果 => " + (resetResult == 0x01));
                    mCallback.onGetResetResult(resetResult == 0x01);
                } else if (value[1] == 18) {
                    //自定义APP设置OTA进入升级
                    int ret = value[2] & 0xFF;
                    QNLogUtils.logAndWrite(TAG, "startBleOTA设置结果 => " + (ret == 0x01));
                    mCallback.onStartBleOTA(ret == 0x01);
                } else if (value[1] == 21) {
                    //自定义APP请求开启或关闭心率测量返回
                    mCallback.onSwitchHeartRate();
                } else if (value[1] == 22) {
                    //自定义APP请求游客模式数据反写结果
                    int visitorResult = value[2] & 0xFF;
                    // The visitor result byte is only logged; the state becomes completed and the
                    // bean saved by decodeMeasureData is delivered with the adjust flag true.
                    QNLogUtils.logAndWrite(TAG, "游客模式平滑结果 => " + (visitorResult == 0x01));
                    changeMeasureState(STATE_MEASURE_COMPLETED);
                    visitorEightBean.getData().setLbPrecision(lbPrecision);
                    mCallback.onGetData(visitorEightBean, true);
                } else if (value[1] == 23) {
                    //尝试反写阻抗的结果
                    if (value[2] == 0x21) {
                        // 0x21 and 0x22 acknowledge the first and second resistance packets and
                        // pass 2 and 0 to tryOverwriteResistance; other values are ignored.
                        QNLogUtils.logAndWrite(TAG, "反写阻抗第一包完成");
                        mCallback.tryOverwriteResistance(2);
                    } else if (value[2] == 0x22) {
                        QNLogUtils.logAndWrite(TAG, "反写阻抗第二包完成");
                        mCallback.tryOverwriteResistance(0);
                    }
                } else if (value[1] == 25) {
                    //自定义APP设置测脂功能结果返回
                    int resetResult = value[2] & 0xFF;
                    QNLogUtils.logAndWrite(TAG, "测脂功能设置结果 => " + (resetResult == 0x01));
                    mCallback.onGetMeasureFatControlResult(resetResult == 0x01);
                } else if (value[1] == 32) {
                    //网关透传秤端开启返回
                    mCallback.onSetBleTransfer();
                }
                break;
            case 86:
                // 秤端返回的wifi信息
                if (value.length < 4) {
                    break;
                }
                // RSSI is the signed byte 1; byte 2 holds the packet count in the high nibble and
                // this packet's serial in the low nibble, e.g. 0x32 means packet 2 of 3.
                int rssi = value[1];
                int bagNum = (value[2] >> 4) & 0x0F;
                int serial = value[2] & 0x0F;
                // The payload is everything after byte 2 except the final byte.
                int length = value.length - 4;
                byte[] dataBytes = new byte[length];
                System.arraycopy(value, 3, dataBytes, 0, length);
                ssidList.offer(dataBytes);
                // Every packet is acknowledged with its count and serial byte, including packets
                // whose pieces are later dropped.
                mCallback.writeWifiReply(value[2]);
                // Joining happens only on the packet whose serial equals the count; if the queue
                // does not then hold exactly that many pieces, all pieces are dropped and nothing
                // is reported.
                if (bagNum == serial) {
                    StringBuilder sb = new StringBuilder();
                    if (!ssidList.isEmpty() && ssidList.size() == bagNum) {
                        List<Byte> byteList = new ArrayList<>();
                        for (int j = 0; j < bagNum; j++) {
                            byte[] bytes = ssidList.poll();
                            for (byte b : bytes) {
                                byteList.add(b);
                            }
                        }
                        // The boxed bytes are unboxed into a plain array for Base64.
                        Byte[] byteBytes = (Byte[]) (byteList.toArray(new Byte[byteList.size()]));
                        byte[] bytes = new byte[byteBytes.length];
                        for (int i = 0; i < byteBytes.length; i++) {
                            bytes[i] = byteBytes[i];
                        }
                        // The joined pieces are Base64-decoded with NO_WRAP and turned into a
                        // String in the platform default charset; a non-empty name is reported
                        // with the RSSI of this last packet.
                        byte[] decode = Base64.decode(bytes, Base64.NO_WRAP);
                        String ssid = new String(decode);
                        sb.append(ssid);
                    } else {
                        ssidList.clear();
                    }
                    if (!TextUtils.isEmpty(sb.toString())) {
                        WSPWiFIInfo wspwiFiInfo = new WSPWiFIInfo();
                        wspwiFiInfo.setRssi(rssi);
                        wspwiFiInfo.setWifiName(sb.toString());
                        mCallback.onFetchWifiInfo(wspwiFiInfo);
                        QNLogUtils.logAndWrite(TAG, "收到WiFi信息：" + wspwiFiInfo);
                    }
                }
                break;
            case 88:
                // wifi扫描结束
                mCallback.writeWifiScanOver();
                // Scan end is signalled without looking at the rest of the packet.
                break;
            default:
                break;
        }
    }

    /**
     * 发送WiFi相关信息到秤端
     */
    @Override
    public boolean sendWIFIInfo(WSPWiFIInfo wifiInfo) {
        // Validates the settings, splits them into chunk lists and starts the setup; returns false
        // with an error state for a null name, a name over 32 characters, a password over 64 ASCII
        // bytes, or an empty server URL, fota URL or key. The 32 limit applies to the original
        // name's characters, not its Base64 form.
        String wifiName = wifiInfo.getWifiName();
        String wifiPwd = wifiInfo.getWifiPassword();
        String serverUrl = wifiInfo.getServerUrl();
        String fotaUrl = wifiInfo.getFotaUrl();
        String encryptionKey = wifiInfo.getEncryptionKey();
        QNLogUtils.logAndWrite(TAG, "设置的wifi名称为：" + wifiName + "，密码为：" + (TextUtils.isEmpty(wifiPwd) ? "" : "******") + ",serverUrl:" + serverUrl + ",fotaUrl:" + fotaUrl);
        if (wifiName == null) {
            QNLogUtils.logAndWrite(TAG, "WIFI名称为空，不能设置");
            changeMeasureState(STATE_WIFI_NAME_ERROR);
            return false;
        }
        byte[] wifiPwdBytes;
        // A null or empty password becomes an empty byte array, which later leaves the password
        // chunk list empty.
        if (TextUtils.isEmpty(wifiPwd)) {
            wifiPwdBytes = new byte[]{};
        } else {
            wifiPwdBytes = ConvertUtils.strToAscii(wifiPwd);
        }
        // The name is Base64-encoded from its default-charset bytes with NO_WRAP before conversion
        // to ASCII, the reverse of the decoding applied to scan results in code 86.
        String ssidString = Base64.encodeToString(wifiName.getBytes(), Base64.NO_WRAP);
        byte[] ssid = ConvertUtils.strToAscii(ssidString);
        if (wifiInfo.getWifiName().length() > 32) {
            QNLogUtils.logAndWrite(TAG, "WIFI名称超过32位");
            changeMeasureState(STATE_WIFI_NAME_ERROR);
            return false;
        }
        if (wifiPwdBytes.length > 64) {
            QNLogUtils.logAndWrite(TAG, "WIFI密钥超过64位");
            changeMeasureState(STATE_WIFI_SECRET_ERROR);
            return false;
        }

        if (TextUtils.isEmpty(serverUrl)) {
            QNLogUtils.logAndWrite(TAG, "WIFI配置服务器地址为空");
            changeMeasureState(STATE_SERVER_URL_ERROR);
            return false;
        }

        if (TextUtils.isEmpty(fotaUrl)) {
            QNLogUtils.logAndWrite(TAG, "WIFI配置OTA地址为空");
            changeMeasureState(STATE_FOTA_URL_ERROR);
            return false;
        }

        if (TextUtils.isEmpty(encryptionKey)) {
            QNLogUtils.logAndWrite(TAG, "WIFI配置加密密钥为空");
            changeMeasureState(STATE_ENCRYPTION_KEY_ERROR);
            return false;
        }

        // All four values are split by ConvertUtils.splitArray with 16 and 16; the password list
        // stays empty when there is no password.
        ArrayList<byte[]> wifiNameList = ConvertUtils.splitArray(ssid, 16, 16);
        ArrayList<byte[]> wifiSecretList = new ArrayList<>();
        if (wifiPwdBytes.length > 0) {
            wifiSecretList = ConvertUtils.splitArray(wifiPwdBytes, 16, 16);
        }

        // The lists are stored only after every check passes, so a rejected call leaves an earlier
        // setup's lists in place.
        mWIFINameList = wifiNameList;
        mWIFISecretList = wifiSecretList;
        this.encryptionKey = encryptionKey;

        byte[] serverBytes = ConvertUtils.strToAscii(serverUrl);
        byte[] fotaUrlBytes = ConvertUtils.strToAscii(fotaUrl);

        ArrayList<byte[]> serverList = ConvertUtils.splitArray(serverBytes, 16, 16);
        ArrayList<byte[]> fotaList = ConvertUtils.splitArray(fotaUrlBytes, 16, 16);

        serverUrlList = serverList;
        fotalUrlList = fotaList;
        // Setup starts from a clean server counter and retry count. mNum is reset in the runnable.
        serverNum = 0;
        intervalNum = 3;
        changeMeasureState(STATE_WIFI_START);
        // Posting instead of calling run directly sends the first start command on mHandler's
        // thread.
        mHandler.post(startWifiRunnable);
        return true;
    }

    /**
     * Sends the start command and reschedules itself every INTERVAL_MILLS until the code 97 reply
     * removes it; with intervalNum at 3 it sends at 0, 2 and 4 seconds and reports a start failure
     * on its fourth run at 6 seconds.
     */
    private Runnable startWifiRunnable = new Runnable() {
        @Override
        public void run() {
            if (intervalNum <= 0) {
                QNLogUtils.error(TAG, "已经发送了三次启动wifi配网的命令了");
                mCallback.getWifiException(CheckException.WIFI_EXCEPTION_START_FAIL);
                changeMeasureState(STATE_SET_WIFI_FAIL);
                return;
            }
            // Each attempt resets mNum so the name chunks start at index 0 once the scale answers.
            mNum = 0;
            byte[] command;
            // The router mode stays default unless the device reported Japanese router support;
            // then the scale's isTryJapanRouterMode chooses the Japan payload {2} or the China
            // payload {1}.
            int mode = WspSupportFuction.ROUTER_MODE_DEFAULT;
            if (mWspSupportFuction != null) {
                if (mWspSupportFuction.isSupportJapanRouter()) {
                    if (mScale.isTryJapanRouterMode()) {
                        mode = WspSupportFuction.ROUTER_MODE_JAPAN;
                    } else {
                        mode = WspSupportFuction.ROUTER_MODE_CHINA;
                    }
                }
            }

            // Every form carries the number of name chunks; the default form adds no payload.
            if (mode == WspSupportFuction.ROUTER_MODE_JAPAN) {
                int length = mWIFINameList.size();
                command = CmdBuilder.buildCmd(96, length, new int[]{2});
            } else if (mode == WspSupportFuction.ROUTER_MODE_CHINA) {
                int length = mWIFINameList.size();
                command = CmdBuilder.buildCmd(96, length, new int[]{1});
            } else {
                command = CmdBuilder.buildCmd(96, mWIFINameList.size());
            }
            mCallback.onWriteWIFIData(command);
            intervalNum--;
            QNLogUtils.logAndWrite(TAG, "发送开启wifi配网命令 RouterMode: " + mode);
            mHandler.postDelayed(this, INTERVAL_MILLS);
        }
    };

    /**
     * Two seconds between start-command attempts.
     */
    private final static long INTERVAL_MILLS = 1000 * 2;

    /**
     * Data delivered with a service UUID is ignored by this decoder.
     */
    @Override
    public void decodeData(UUID serviceUUID, byte[] value) {
        //不需要处理
    }
}
