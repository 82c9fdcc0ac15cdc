/*
 * Turns notifications from a body-composition scale into weight, measurement and user-management
 * callbacks, and runs a step-by-step WiFi provisioning exchange with the same scale.
 * handleCharacteristic routes by characteristic UUID to one of four handlers, and any other
 * characteristic goes to handleWifiResponse. Those handlers read a capability bitmask, a weight
 * packet that builds realtimeData or storeData, a two-packet composition record that completes
 * those objects, and a custom channel. sendWIFIInfo must run before provisioning: it stores the
 * chunked name, password, URLs and key in fields. wifiEnableTask then opens the exchange, and each
 * reply code in handleWifiResponse sends the next command.
 */
package com.dravanex.scale.wsp.wifi;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.util.Base64;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DoubleWspDecoderAdapter;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.CommandBuilder;
import com.dravanex.scale.decoder.ScaleDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.calc.BodyScaleUtils;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds per-connection parsing state in fields. The latest weight packet's data and user objects
 * are later completed by the composition packets, and chunk cursors persist between provisioning
 * replies, so one instance serves one scale session.
 */
public class WifiDecoder extends ScaleDecoder implements DoubleWspDecoderAdapter {

    private static final String logTag = WifiDecoder.class
            .getSimpleName();
    private WifiCallback callback;
    private BleScaleData realtimeData;
    private BleUser realtimeUser;
    private BleScaleData storeData;
    private BleUser storeUser;
    /**
     * Precision level turned into a multiplier by BodyScaleUtils.levelToPrecision. It is not
     * reassigned in this class, so weight always uses level 4.
     */
    private int weightRatio = 4;    // 重量分辨率
    private int sequenceIndex = 0;
    /**
     * Precision level for muscle mass, lean body mass and bone. Like weightRatio, it stays at 4 in
     * this class.
     */
    private int compositionRatio = 4;   //成分精度
    /**
     * Set from bit 4 of each weight packet's status byte. It also decides whether the next
     * composition record is queued as stored data or reported live.
     */
    private boolean isStored;
    /**
     * True when bit 5 of the weight status byte is 0. In that case only the weight is parsed and
     * no data object is built.
     */
    private boolean isRealtime = false;
    /**
     * Defaults used until the feature characteristic is read. After that, each field holds one bit
     * (0 or 1) of that 32-bit value.
     */
    private int capabilityBit0 = 1;
    private int capabilityBit1 = 1;
    private int capabilityBit2 = 1;
    private int capabilityBit3 = 1;
    private int capabilityBit4 = 1;
    private int capabilityBit5 = 1;
    private int capabilityBit6 = 0;
    private int capabilityBit7 = 1;
    private int capabilityBit8 = 1;
    private int capabilityBit9 = 0;
    private int capabilityBit10 = 0;
    private int capabilityBit18 = 1;
    private int capabilityBit19 = 1;
    private int capabilityBit20 = 1;
    private int capabilityBit21 = 1;
    private int capabilityBit22 = 1;
    private int capabilityBit23 = 1;
    private int capabilityBit24 = 1;
    private int capabilityBit25 = 0;
    private int capabilityBit26 = 1;
    private int capabilityBit27 = 1;

    private ScaleInfo scaleInfo;

    /**
     * Byte count computed from the capability bits when the feature characteristic arrives.
     */
    private int capabilityLength;
    /**
     * Beans from stored composition records, held until a live composition record flushes them to
     * onGetStoreData.
     */
    private List<ScaleMeasuredBean> measuredList = new ArrayList<>();
    /**
     * Chunked WiFi name and password. chunkIndex is shared by both passes and is reset to 0 before
     * each pass, so it counts only the current field's chunks.
     */
    private ArrayList<byte[]> wifiNameChunks;
    private ArrayList<byte[]> wifiPasswordChunks;
    private int chunkIndex;
    /**
     * Remaining attempts for wifiEnableTask. It is reset to 3 by sendWIFIInfo and by every reply
     * with code 97.
     */
    private int retryCount = 3;

    /**
     * URL chunks and key saved by sendWIFIInfo. serverChunkIndex is shared by the server and OTA
     * URL passes and is reset to 0 between them.
     */
    private ArrayList<byte[]> serverUrlChunks;
    private ArrayList<byte[]> fotaUrlChunks;
    private String encryptionKey;
    private int serverChunkIndex = 0;

    /**
     * Builds a ScaleInfo from the scale's category and the unit held by the global
     * ScaleConfigManager config.
     */
    public WifiDecoder(BleScale mScale, BleUser mUser, WifiCallback callback) {
        super(mScale, mUser, callback);
        this.callback = callback;
        this.mScale = mScale;
        scaleInfo = new ScaleInfo();
        scaleInfo.setScaleCategory(mScale.getScaleCategory());
        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        scaleInfo.setScaleUnit(config.getScaleUnit());
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and the clear that happens
     * when stored data is flushed.
     */
    public List<ScaleMeasuredBean> getMeasuredList() {
        return this.measuredList;
    }


    /**
     * Dispatches one notification by its characteristic UUID. A null value is ignored. The user
     * argument is only passed on to handleWifiResponse, where it becomes the index in visit and
     * delete results.
     */
    public void handleCharacteristic(BluetoothGattCharacteristic characteristic, int user) {
        byte[] data = characteristic.getValue();
        if (data == null) {
            return;
        }
        // UUID.toString yields lowercase hex, so these lowercase literals match regardless of how
        // the peer writes them.
        if (characteristic.getUuid().toString().equals("00002a9b-0000-1000-8000-00805f9b34fb")) {
            // The first four bytes are passed to bytes2Long with data[3] first and data[0] last,
            // forming the capability bitmask. Bits 11–17 are not read.
            long lSize = ConvertUtils.bytes2Long(data[3], data[2], data[1], data[0]);
            capabilityBit0 = (int) (lSize & 0x01);
            capabilityBit1 = (int) ((lSize >> 1) & 0x01);
            capabilityBit2 = (int) ((lSize >> 2) & 0x01);
            capabilityBit3 = (int) ((lSize >> 3) & 0x01);
            capabilityBit4 = (int) ((lSize >> 4) & 0x01);
            capabilityBit5 = (int) ((lSize >> 5) & 0x01);
            capabilityBit6 = (int) ((lSize >> 6) & 0x01);
            capabilityBit7 = (int) ((lSize >> 7) & 0x01);
            capabilityBit8 = (int) ((lSize >> 8) & 0x01);
            capabilityBit9 = (int) ((lSize >> 9) & 0x01);
            capabilityBit10 = (int) ((lSize >> 10) & 0x01);
            capabilityBit18 = (int) ((lSize >> 18) & 0x01);
            capabilityBit19 = (int) ((lSize >> 19) & 0x01);
            capabilityBit20 = (int) ((lSize >> 20) & 0x01);
            capabilityBit21 = (int) ((lSize >> 21) & 0x01);
            capabilityBit22 = (int) ((lSize >> 22) & 0x01);
            capabilityBit23 = (int) ((lSize >> 23) & 0x01);
            capabilityBit24 = (int) ((lSize >> 24) & 0x01);
            capabilityBit25 = (int) ((lSize >> 25) & 0x01);
            capabilityBit26 = (int) ((lSize >> 26) & 0x01);
            capabilityBit27 = (int) ((lSize >> 27) & 0x01);
            // Adds a byte width for each supported field on top of a 4-byte base. For example,
            // with only bits 0, 1 and 2 set, the result is 4 + 7 + 1 + 2 = 14.
            capabilityLength = 4 + capabilityBit0 * 7 + capabilityBit1 * 1 + capabilityBit2 * 2 +
                    capabilityBit3 * 2 + capabilityBit4 * 2 + capabilityBit5 * 2 + capabilityBit7 * 2 +
                    capabilityBit8 * 4 + capabilityBit18 * 2 + capabilityBit19 * 1 + capabilityBit20 * 2 +
                    capabilityBit21 * 2 + capabilityBit22 * 1 + capabilityBit23 * 1 + capabilityBit24 * 2 +
                    capabilityBit26 * 1 + capabilityBit27 * 1;

            QNLogUtils.logAndWrite("人体成分支持属性回复结果=" + ConvertUtils.bytesToHexStr(data));
            // Both feature callbacks fire before the state moves to 5, so listeners see the new
            // capability bits already stored.
            callback.onFeatureRead();
            callback.afterFeatureRead();
            changeMeasureState(5);
        } else if (characteristic.getUuid().toString().equals("00002a9d-0000-1000-8000-00805f9b34fb")) {
            // The status byte carries flags in its high nibble: bit 4 is stored, bit 5 is clear
            // for live weight, bit 6 is fat analysis started and bit 7 is heart-rate analysis
            // started.
            byte status = data[0];
            isStored = ((status >> 4) & 1) == 1;
            QNLogUtils.logAndWrite(logTag, "是否是存储数据：" + isStored);
            isRealtime = ((status >> 5) & 1) == 0;
            QNLogUtils.logAndWrite(logTag, "是否是实时数据：" + isRealtime);
            boolean isEnterFatAnalysis = ((status >> 6) & 1) == 1;
            QNLogUtils.logAndWrite(logTag, "是否启动测脂：" + isEnterFatAnalysis);
            boolean isEnterHrAnalysis = ((status >> 7) & 1) == 1;
            QNLogUtils.logAndWrite(logTag, "是否启动心率：" + isEnterHrAnalysis);

            // These state changes happen before the length check, so even a short packet advances
            // the measure state.
            if (isEnterFatAnalysis) {
                changeMeasureState(7);
            }
            if (isEnterHrAnalysis) {
                changeMeasureState(8);
            }

            byte[] value = new byte[data.length];
            // Offsets up to 12 are read below, so packets shorter than 13 bytes are dropped after
            // the flags are logged.
            if (value.length < 13) {
                return;
            }

            System.arraycopy(data, 0, value, 0, data.length);
            double weight = 0;
            //如果是实时数据，只解析重量
            if (isRealtime) {
                // The 16-bit raw weight at offsets 1–2, with offset 2 passed first, is scaled by
                // the precision multiplier. If the multiplier is 0, weight stays 0 and is still
                // reported.
                double realWeightRatio = BodyScaleUtils.levelToPrecision(weightRatio);
                if (realWeightRatio != 0) {
                    weight = BodyScaleUtils.reduceToLimit(ConvertUtils.bytes2Int(data[2], data[1]), realWeightRatio);
                } else {
                    QNLogUtils.logAndWrite(logTag, "KG体重分辨率错误，realWeightRatio=" + realWeightRatio + "，weightRatio" + weightRatio);
                }
                callback.onGetRealTimeWeight(weight, 0);

                // When fat analysis has started, the live weight is also treated as stable,
                // because no non-live packet is relied on to report it.
                if (isEnterFatAnalysis) {
                    callback.onGetStableWeight(weight);
                }
            } else {
                double realWeightRatio = BodyScaleUtils.levelToPrecision(weightRatio);
                if (realWeightRatio != 0) {
                    weight = BodyScaleUtils.reduceToLimit(ConvertUtils.bytes2Int(data[2], data[1]), realWeightRatio);
                } else {
                    QNLogUtils.logAndWrite(logTag, "KG体重分辨率错误，realWeightRatio=" + realWeightRatio + "，weightRatio" + weightRatio);
                }

                // BMI is stored in tenths, so a raw value of 235 gives 23.5.
                double bmi = ConvertUtils.bytes2Int(value[12], value[11]) * 0.1;
                Calendar calendar = Calendar.getInstance();
                // Year comes from offsets 3–4. Calendar months are zero-based, so a month byte of
                // 3 becomes Calendar.MARCH.
                calendar.set(Calendar.YEAR, ConvertUtils.bytes2Int(value[4], value[3]));
                calendar.set(Calendar.MONTH, value[5] - 1);
                calendar.set(Calendar.DAY_OF_MONTH, value[6]);
                calendar.set(Calendar.HOUR_OF_DAY, value[7]);
                calendar.set(Calendar.MINUTE, value[8]);
                calendar.set(Calendar.SECOND, value[9]);
                // The local zone and DST offsets are added in milliseconds, so the scale's clock
                // fields, read as local time, are shifted forward. On a UTC+8 device without DST,
                // 28,800,000 ms is added.
                calendar.add(Calendar.MILLISECOND, calendar.get(Calendar.ZONE_OFFSET)
                        + calendar.get(Calendar.DST_OFFSET));
                Date measureTime = calendar.getTime();
                // Masked to read the byte as unsigned (0–255) rather than as a negative Java byte.
                int receivedUserIndex = value[10] & 0xFF;

                // Stored and live packets fill separate data/user pairs. This lets a stored
                // composition record and a live one be completed without overwriting each other.
                if (isStored) {
                    // buildData receives the current time, but the packet's time replaces it two
                    // lines later.
                    storeData = buildData(weight, Calendar.getInstance().getTime(), 0, 0, true);
                    storeUser = copyUser();
                    storeData.setBmi(bmi);
                    storeData.setMeasureTime(measureTime);
                    storeUser.setUserIndex(receivedUserIndex);
                } else {
                    realtimeData = buildData(weight, Calendar.getInstance().getTime(), 0, 0, true);
                    realtimeUser = copyUser();
                    realtimeData.setBmi(bmi);
                    realtimeData.setMeasureTime(measureTime);
                    realtimeUser.setUserIndex(receivedUserIndex);

                    // Reports the stable weight only if the live branch above has not already
                    // reported it because fat analysis started.
                    if (!isEnterFatAnalysis) {
                        callback.onGetStableWeight(weight);
                    }
                }
            }

            QNLogUtils.logAndWrite("体重返回数据：" + ConvertUtils.bytesToHexStr(data));
        } else if (characteristic.getUuid().toString().equals("00002a9c-0000-1000-8000-00805f9b34fb")) {
            // A composition record spans two notifications. The first waits in responseQueue until
            // the second arrives.
            responseQueue.offer(data);
            QNLogUtils.logAndWrite(
                    "人体成分返回数据：" + ConvertUtils.bytesToHexStr(data) + "---数据包数---" + responseQueue.size());
            // Once the second packet arrives, both are removed in arrival order and concatenated.
            // Because the queue is emptied first, a too-short pair is discarded as a whole.
            if (responseQueue.size() == 2) {
                byte[] value = responseQueue.poll();
                byte[] value2 = responseQueue.poll();
                byte[] sum = new byte[value.length + value2.length];
                System.arraycopy(value, 0, sum, 0, value.length);
                System.arraycopy(value2, 0, sum, value.length, value2.length);

                // Indices up to 38 are read below, so anything shorter than 39 bytes is dropped.
                if (sum.length < 39) {
                    return;
                }

                double realCompositionRatio = BodyScaleUtils.levelToPrecision(compositionRatio);
                int index = 4 + capabilityBit0 * 7;
                // Body fat is at offsets 2–3 in tenths of a percent, and the measurement time
                // fields are at offsets 4–10. Offset 11 is not read.
                double bodyfat = ConvertUtils.bytes2Int(sum[3], sum[2]) * 0.1;

                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, ConvertUtils.bytes2Int(sum[5], sum[4]));
                calendar.set(Calendar.MONTH, sum[6] - 1);
                calendar.set(Calendar.DAY_OF_MONTH, sum[7]);
                calendar.set(Calendar.HOUR_OF_DAY, sum[8]);
                calendar.set(Calendar.MINUTE, sum[9]);
                calendar.set(Calendar.SECOND, sum[10]);
                calendar.add(Calendar.MILLISECOND, calendar.get(Calendar.ZONE_OFFSET)
                        + calendar.get(Calendar.DST_OFFSET));
                Date measureTime = calendar.getTime();// 收到数据的时间
                QNLogUtils.logAndWrite("收到数据时间戳:", measureTime.getTime());
                // The remaining fields follow in a fixed order. Each 16-bit value has its higher
                // offset passed first. Percentages use 0.1, and masses use the composition
                // precision multiplier.
                int bmr = ConvertUtils.bytes2Int(sum[13], sum[12]);
                double muscle = ConvertUtils.bytes2Int(sum[15], sum[14]) * 0.1;
                double muscleMass = ConvertUtils.bytes2Int(sum[17], sum[16]) * realCompositionRatio;
                double lbm = ConvertUtils.bytes2Int(sum[19], sum[18]) * realCompositionRatio;
                double water = ConvertUtils.bytes2Int(sum[21], sum[20]) * 0.1;
                int resistance50;
                int resistance500;
                // When the scale reports scrambled resistances, the true values are rebuilt with
                // rounding half up. For example, raw values 400 and 500 give 500*3 − 400*1.5 =
                // 900, and 400*1.5 − 500 = 100.
                if (mScale.isResistanceDisrupt()) {
                    //阻抗被扰乱时，按公式还原阻抗
                    int umResistance50 = ConvertUtils.bytes2Int(sum[23], sum[22]);
                    int umResistance500 = ConvertUtils.bytes2Int(sum[25], sum[24]);
                    QNLogUtils.logAndWrite(" 收到阻抗resistance50=" + umResistance50 + ",resistance500=" + umResistance500);
                    resistance50 = new BigDecimal(String.valueOf(umResistance500 * 3 - umResistance50 * 1.5)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                    resistance500 = new BigDecimal(String.valueOf(umResistance50 * 1.5 - umResistance500)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                } else {
                    resistance50 = ConvertUtils.bytes2Int(sum[23], sum[22]);
                    resistance500 = ConvertUtils.bytes2Int(sum[25], sum[24]);
                }
                QNLogUtils.logAndWrite("阻抗是否扰乱:" + mScale.isResistanceDisrupt() + "收到阻抗:resistance50=" + resistance50 + ",resistance500=" + resistance500);
                double bone = ConvertUtils.bytes2Int(sum[27], sum[26]) * realCompositionRatio;
                // Single-byte fields are masked to unsigned 0–255. Heart index is the only
                // single-byte field scaled, by 0.1.
                int visfat = sum[28] & 0xFF;
                double subfat = ConvertUtils.bytes2Int(sum[30], sum[29]) * 0.1;
                double protein = ConvertUtils.bytes2Int(sum[32], sum[31]) * 0.1;
                int bodyAge = sum[33] & 0xff;
                int heartRate = sum[34] & 0xff;
                double score = ConvertUtils.bytes2Int(sum[36], sum[35]) * 0.1;
                int bodyShape = sum[37] & 0xff;
                double heartIndex = (sum[38] & 0xff) * 0.1;

                // Stored records are completed on storeData and appended to measuredList, with no
                // callback until a live record arrives.
                if (isStored) {
                    ScaleMeasuredBean bean;
                    fillScaleData(storeData, measureTime, bmr, muscle, muscleMass, lbm, water, resistance50, resistance500, bodyfat,
                            bone, visfat, subfat, protein, bodyAge, heartRate, score, bodyShape, heartIndex, mScale.getAlgorithm());
                    bean = buildBean(storeData, storeUser);
                    bean.setScaleProtocolType(1);
                    measuredList.add(bean);
                    QNLogUtils.logAndWrite("人体成分返回存储数据：" + ConvertUtils.bytesToHexStr(sum));
                } else {
                    // Pending stored records are handed over as a separate copy before
                    // measuredList is cleared. Clearing the list therefore does not empty what the
                    // callback received.
                    if (!measuredList.isEmpty()) {
                        ArrayList<ScaleMeasuredBean> storeList = new ArrayList<>();
                        storeList.addAll(measuredList);
                        callback.onGetStoreData(storeList);
                        measuredList.clear();
                    }

                    //防止多次上报数据
                    ScaleMeasuredBean bean;
                    fillScaleData(realtimeData, measureTime, bmr, muscle, muscleMass, lbm, water, resistance50, resistance500, bodyfat,
                            bone, visfat, subfat, protein, bodyAge, heartRate, score, bodyShape, heartIndex, mScale.getAlgorithm());
                    bean = buildBean(realtimeData, realtimeUser);
                    bean.setScaleProtocolType(1);
                    // State 9 marks that the live result was delivered, so repeated composition
                    // packets in the same measurement do not report it again.
                    if (mBleState != 9) {
                        changeMeasureState(9);
                        callback.onGetData(bean);
                    }
                    QNLogUtils.logAndWrite("人体成分返回测量数据：" + ConvertUtils.bytesToHexStr(sum));
                }
            }
        } else if (characteristic.getUuid().toString().equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
            // Custom channel frames start with 0x20. Subcommand 0x03 reports a unit change and is
            // only logged.
            if (data[0] == 0x20 && data[1] == 0x03) {
                int weightUnit = data[2] & 0xff;
                QNLogUtils.logAndWrite("秤体改变单位数据返回，weightUnit=" + weightUnit);
            } else if (data[0] == 0x20 && data[1] == 0x05) {
                // On this channel a status byte of 0 means success, unlike the register reply in
                // handleWifiResponse, where success is 0x01.
                boolean deleteSuccess = data[2] == 0;
                QNLogUtils.logAndWrite("自定义协议删除用户，result=" + deleteSuccess);
                UserDefinedDeleteResult userDefinedDeleteResult = new UserDefinedDeleteResult();
                userDefinedDeleteResult.setDeleteSuccess(deleteSuccess);
                callback.onUserDefinedDeleteResult(userDefinedDeleteResult);
            }
        } else {
            // 其他特征值的数据按指令回复处理
            handleWifiResponse(data, user);
        }
    }

    /**
     * Copies the parsed values onto the given data object, which is storeData or realtimeData.
     */
    private void fillScaleData(BleScaleData realtimeData, Date measureTime, int bmr, double muscle,
                               double muscleMass, double lbm, double water, int resistance50,
                               int resistance500, double bodyfat, double bone, int visfat, double subfat,
                               double protein, int bodyAge, int heartRate, double score, int bodyShape,
                               double heartIndex, int algorithm) {
        realtimeData.setBodyfat(bodyfat);
        realtimeData.setMeasureTime(measureTime);
        realtimeData.setBmr(bmr);
        realtimeData.setMuscle(muscle);
        realtimeData.setMuscleMass(muscleMass);
        realtimeData.setLbm(lbm);
        realtimeData.setWater(water);
        // The unmodified resistances are always kept in the true-resistance fields, even when the
        // plain fields are zeroed below.
        realtimeData.setTrueResistance50(resistance50);
        realtimeData.setTrueResistance500(resistance500);
        // A body fat of exactly 0 zeroes the plain resistance fields only.
        if (bodyfat == 0) {
            resistance50 = 0;
            resistance500 = 0;
        }
        realtimeData.setResistance50(resistance50);
        realtimeData.setResistance500(resistance500);
        realtimeData.setBone(bone);
        realtimeData.setVisfat(visfat);
        realtimeData.setSubfat(subfat);
        realtimeData.setProtein(protein);
        realtimeData.setBodyAge(bodyAge);
        realtimeData.setHeartRate(heartRate);
        realtimeData.setScore(score);
        realtimeData.setBodyShape(bodyShape);
        realtimeData.setHeartIndex(heartIndex);
        realtimeData.setMethod(algorithm);
    }

    /**
     * Handles replies by their first byte, written as decimal case labels. Most provisioning cases
     * check data[2] == 1 for success, then send the next chunk or command, so the scale's replies
     * pace the sequence.
     */
    public void handleWifiResponse(byte[] data, int user) {
        switch (data[0]) {
            // 32 is 0x20. Subcommands 0x01, 0x02 and 0x03 report register, visit and delete
            // results.
            case 32:
                if (data[1] == (byte) 0x01) {
                    UserRegisterResult registerResult = new UserRegisterResult();
                    boolean registerSuccess = data[2] == 0x01;
                    registerResult.setSuccess(registerSuccess);
                    if (registerSuccess) {
                        registerResult.setUserIndex(data[3] & 0xFF);
                        registerResult.setUserId(mUser.getUserId());
                        // On success, the index the scale assigned (data[3], unsigned) is written
                        // back to the shared mUser, so later commands use it.
                        mUser.setUserIndex(data[3] & 0xFF);
                        callback.onRegisterSuccess();
                        QNLogUtils.logAndWrite("注册用户成功,userIndex=" + (data[3] & 0xFF));
                    } else {
                        registerResult.setUserId(mUser.getUserId());
                        QNLogUtils.logAndWrite("注册用户失败，超过秤端最大用户");
                    }
                    callback.onRegisterResult(registerResult);
                } else if (data[1] == (byte) 0x02) {
                    UserVisitResult useResult = new UserVisitResult();
                    // The visit and delete replies carry no index, so the caller's user argument
                    // is reported as the index.
                    useResult.setUserIndex(user);
                    useResult.setVisitResult(data[2] & 0xFF);
                    callback.onVisitResult(useResult);
                    QNLogUtils.logAndWrite("用户(" + user + ")访问结果：" + (data[2] & 0xFF)
                            + "，1-访问成功 4-访问失败(UserIndex 错误）5-访问失败（Key错误)");
                } else if (data[1] == (byte) 0x03) {
                    UserDeleteResult userResult = new UserDeleteResult();
                    userResult.setUserIndex(user);
                    userResult.setDeleteResult(data[2] & 0xFF);
                    callback.onDeleteResult(userResult);
                    QNLogUtils.logAndWrite("用户(" + user + ")删除结果：" + data[2] + "，1-删除成功，其他-删除失败");
                }
                break;
            // Reply to the enable command (96) sent by wifiEnableTask. It stops the retry loop,
            // then sends the first name chunk, or fails with state 21 and code 1243.
            case 97:
                retryCount = 3;
                mHandler.removeCallbacks(wifiEnableTask);
                if (data[2] != (byte) 0x01) {
                    changeMeasureState(21);
                    callback.onWifiConfigFailed(1243);
                    return;
                }
                sendWifiChunk(true);
                break;
            // Reply to the password-count command (100). On success, the first password chunk is
            // sent.
            case 101:
                if (data[2] != (byte) 0x01) {
                    changeMeasureState(21);
                    callback.onWifiConfigFailed(1243);
                    return;
                }
                sendWifiChunk(false);
                break;
            // Acknowledges a password chunk. The ">" case covers an empty password: sendWifiChunk
            // then sends one frame with no data and raises chunkIndex to 1 while the list size is
            // 0, which ends this pass.
            case 103:
                if (wifiPasswordChunks != null && chunkIndex != 0) {
                    if (chunkIndex == wifiPasswordChunks.size() || chunkIndex > wifiPasswordChunks.size()) {
                        QNLogUtils.logAndWrite(logTag, "发送设置wifi秘钥命令完成");
                        changeMeasureState(30);
                        serverChunkIndex = 0;
                        // After the password pass, the server URL pass starts with command 104,
                        // which carries the server URL chunk count.
                        byte[] bytes = CommandBuilder.buildCommand(104, this.serverUrlChunks.size());
                        callback.sendCommand(bytes);
                        QNLogUtils.logAndWrite(logTag, "启动服务器配置的命令");
                        return;
                    }
                    sendWifiChunk(false);
                    return;
                }
                break;
            // Acknowledges a name chunk. With two name chunks, the reply to 97 sends chunk 1
            // (chunkIndex 1), the next reply sends chunk 2 (chunkIndex 2), and the reply after
            // that finds 2 == size and moves on.
            case 99:
                if (wifiNameChunks != null && chunkIndex != 0) {
                    if (chunkIndex == wifiNameChunks.size()) {
                        QNLogUtils.logAndWrite(logTag, "发送设置wifi名字的命令完成");
                        // The password list is non-null whenever sendWIFIInfo succeeded, since an
                        // empty password yields an empty list. chunkIndex is reset so the password
                        // pass starts at chunk 0.
                        if (wifiPasswordChunks != null) {
                            chunkIndex = 0;
                            byte[] bytes = CommandBuilder.buildCommand(100, this.wifiPasswordChunks.size());
                            callback.sendCommand(bytes);
                            return;
                        }
                        changeMeasureState(21);
                        callback.onWifiConfigFailed(1243);
                        return;
                    }
                    sendWifiChunk(true);
                }
                break;
            // Reply to the server URL count command (104). On success, the first server URL chunk
            // is sent.
            case 105:
                if (data[2] != (byte) 0x01) {
                    QNLogUtils.logAndWrite(logTag, "server ip设置失败");
                    changeMeasureState(31);
                    callback.onWifiConfigFailed(1243);
                    return;
                }
                sendServerChunk(0);
                break;
            // Acknowledges a server URL chunk, then sends the next one or, after the last, command
            // 110 with the OTA URL chunk count.
            case 107: {
                if (serverUrlChunks != null && serverChunkIndex != 0) {
                    if (serverChunkIndex == serverUrlChunks.size()) {
                        serverChunkIndex = 0;
                        QNLogUtils.logAndWrite(logTag, "serverURL数据发送完成");
                        byte[] bytes = CommandBuilder.buildCommand(110, this.fotaUrlChunks.size());
                        callback.sendCommand(bytes);
                        return;
                    }
                    sendServerChunk(0);
                }
            }
            break;
            // Reply to the OTA URL count command. On success, the first OTA URL chunk is sent,
            // using the reset serverChunkIndex.
            case 111: {
                if (data[2] != (byte) 0x01) {
                    QNLogUtils.logAndWrite(logTag, "启动fotaurl设置失败");
                    changeMeasureState(31);
                    callback.onWifiConfigFailed(1243);
                    return;
                }
                sendServerChunk(1);
            }
            break;
            // Acknowledges an OTA URL chunk. After the last one, the encryption key's ASCII bytes
            // go out in one key command, 114.
            case 113: {
                if (fotaUrlChunks != null && serverChunkIndex != 0) {
                    if (serverChunkIndex == fotaUrlChunks.size()) {
                        serverChunkIndex = 0;
                        QNLogUtils.logAndWrite(logTag, "fotaurl数据发送完成");
                        byte[] bytes = CommandBuilder.buildKeyCommand(114, 1,
                                ConvertUtils.bytes2Ints(ConvertUtils.strToAscii(this.encryptionKey)));
                        callback.sendCommand(bytes);
                        return;
                    }
                    sendServerChunk(1);
                }
            }
            break;
            // Reply to the key command. Success sets state 32, which ends the configuration
            // upload. Whether the scale joins the network is reported separately by codes 116 and
            // 119.
            case 115: {
                if (data[2] != (byte) 0x01) {
                    QNLogUtils.logAndWrite(logTag, "加密密钥设置失败");
                    changeMeasureState(31);
                    callback.onWifiConfigFailed(1243);
                    return;
                }
                changeMeasureState(32);
                QNLogUtils.logAndWrite(logTag, "加密密钥设置成功");
                QNLogUtils.logAndWrite(logTag, "WIFI服务器配置完成");
            }
            break;
            // The scale's own network setup result. On success, commands 117 and 118 are sent back
            // to back without waiting for a reply in between.
            case 116:
                if (data[2] != (byte) 0x01) {
                    changeMeasureState(21);
                    QNLogUtils.logAndWrite(logTag, "秤端配网失败");
                    callback.onWifiConfigFailed(1240);
                    return;
                }
                QNLogUtils.logAndWrite(logTag, "秤端配网成功");
                byte[] enableCMD = CommandBuilder.buildCommand(117, 1);
                callback.sendCommand(enableCMD);
                byte[] enable2CMD = CommandBuilder.buildCommand(118, 1);
                callback.sendCommand(enable2CMD);
                break;
            // Final connection result. Both outcomes set a state, and both are passed to
            // onWifiConnectResult as a boolean.
            case 119:
                if (data[2] != (byte) 0x01) {
                    changeMeasureState(35);
                    callback.onWifiConfigFailed(1241);
                    QNLogUtils.logAndWrite(logTag, "wifi未连接");
                } else {
                    changeMeasureState(34);
                    QNLogUtils.logAndWrite(logTag, "wifi已成功");
                }
                callback.onWifiConnectResult(data[2] == (byte) 0x01);
                break;
        }
    }

    /**
     * Builds a fresh BleUser from selected mUser fields for one measurement. userIndex is not
     * copied; callers set it from the packet.
     */
    private BleUser copyUser() {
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
     * Validates the WiFi settings and stores them as chunk lists, then starts the exchange.
     * Returning true only means the exchange started; the outcome arrives through callbacks.
     */
    @Override
    public boolean sendWIFIInfo(WSPWiFIInfo wifiInfo) {
        String wifiName = wifiInfo.getWifiName();
        String wifiPassword = wifiInfo.getWifiPassword();
        String serverUrl = wifiInfo.getServerUrl();
        String fotaUrl = wifiInfo.getFotaUrl();
        String encryptionKey = wifiInfo.getEncryptionKey();
        QNLogUtils.logAndWrite(logTag, "设置的wifi名称为：" + wifiName + "，密码为："
                + (TextUtils.isEmpty(wifiPassword) ? "" : "******")
                + ",serverUrl:" + serverUrl + ",fotaUrl:" + fotaUrl);
        // A null name fails immediately. An empty name passes this check and the length check.
        if (wifiName == null) {
            QNLogUtils.logAndWrite(logTag, "WIFI名称为空，不能设置");
            changeMeasureState(201);
            return false;
        }
        byte[] password;
        if (TextUtils.isEmpty(wifiPassword)) {
            password = new byte[0];
        } else {
            password = ConvertUtils.strToAscii(wifiPassword);
        }

        // wifi名称先做Base64编码再发送
        byte[] wifiName1 = ConvertUtils.strToAscii(Base64.encodeToString(wifiName.getBytes(), Base64.NO_WRAP));

        // The length limit applies to the raw name's characters, but the encoded Base64 bytes are
        // what is sent. A 20-byte name becomes 28 Base64 characters.
        if (wifiInfo.getWifiName().length() > 32) {
            QNLogUtils.logAndWrite(logTag, "WIFI名称超过32位");
            changeMeasureState(201);
            return false;
        }
        // The password limit counts ASCII bytes. Each rejection sets its own state and sends
        // nothing.
        if (password.length > 64) {
            QNLogUtils.logAndWrite(logTag, "WIFI密钥超过64位");
            changeMeasureState(202);
            return false;
        }
        if (TextUtils.isEmpty(serverUrl)) {
            QNLogUtils.logAndWrite(logTag, "WIFI配置服务器地址为空");
            changeMeasureState(26);
            return false;
        }
        if (TextUtils.isEmpty(fotaUrl)) {
            QNLogUtils.logAndWrite(logTag, "WIFI配置OTA地址为空");
            changeMeasureState(28);
            return false;
        }
        if (TextUtils.isEmpty(encryptionKey)) {
            QNLogUtils.logAndWrite(logTag, "WIFI配置加密密钥为空");
            changeMeasureState(29);
            return false;
        }

        // Name, password and URLs are cut into pieces with splitArray(…, 16, 16). Each piece later
        // becomes one numbered frame.
        ArrayList<byte[]> nameChunks = ConvertUtils.splitArray(wifiName1, 16, 16);
        ArrayList<byte[]> passwordChunks = new ArrayList<>();

        // An empty password keeps an empty, non-null list, which handleWifiResponse treats as a
        // one-frame pass with no data.
        if (password.length > 0) {
            passwordChunks = ConvertUtils.splitArray(password, 16, 16);
        }

        this.wifiNameChunks = nameChunks;
        this.wifiPasswordChunks = passwordChunks;
        this.encryptionKey = encryptionKey;

        byte[] serverBytes = ConvertUtils.strToAscii(serverUrl);
        byte[] fotaBytes = ConvertUtils.strToAscii(fotaUrl);
        ArrayList<byte[]> serverUrlBytes = ConvertUtils.splitArray(serverBytes, 16, 16);
        ArrayList<byte[]> fotaUrlBytes = ConvertUtils.splitArray(fotaBytes, 16, 16);
        this.serverUrlChunks = serverUrlBytes;
        this.fotaUrlChunks = fotaUrlBytes;
        // Cursors and retries are reset so that a second call starts a new exchange instead of
        // continuing a previous one.
        this.serverChunkIndex = 0;
        this.retryCount = 3;
        // State 20 is set before the enable task is posted, so the first command goes out on the
        // handler thread after this method returns.
        changeMeasureState(20);
        // 进入Wifi配网模式
        mHandler.post(wifiEnableTask);
        return true;
    }

    /**
     * Sends the chunk at chunkIndex for the name (command 98) or password (command 102), then
     * advances the cursor. The next call comes from the matching acknowledgement in
     * handleWifiResponse.
     */
    private void sendWifiChunk(boolean isName) {
        int cmd;
        ArrayList<byte[]> chunks;
        if (isName) {
            cmd = 98;
            chunks = wifiNameChunks;
            QNLogUtils.logAndWrite(logTag, "发送设置wifi名称命令");
        } else {
            cmd = 102;
            chunks = wifiPasswordChunks;
            QNLogUtils.logAndWrite(logTag, "发送设置wifi密码命令");
        }
        if (chunks == null) {
            QNLogUtils.logAndWrite(logTag, "构建WIFI配网命令数据异常");
            return;
        }
        byte[] bytes;
        if (!chunks.isEmpty()) {
            // Stops without sending when the cursor is past the last chunk.
            if (chunkIndex > chunks.size() - 1) {
                QNLogUtils.logAndWrite(logTag, "构建WIFI配网命令条数异常");
                return;
            }
            byte[] datas = chunks.get(chunkIndex);
            int[] wifiData = ConvertUtils.bytes2Ints(datas);
            // The cursor is incremented before the frame is built, so frames carry 1-based
            // sequence numbers while list access stays 0-based.
            chunkIndex++;
            bytes = CommandBuilder.buildCommand(cmd, chunkIndex, wifiData);
        } else {
            // An empty list still sends one frame carrying only sequence number 1. This lets the
            // password pass produce an acknowledgement.
            chunkIndex++;
            bytes = CommandBuilder.buildCommand(cmd, chunkIndex);
        }
        callback.sendCommand(bytes);
    }

    /**
     * Sends the next server URL chunk (type 0, command 106) or OTA URL chunk (any other type,
     * command 112), using the shared serverChunkIndex in the same 1-based way as sendWifiChunk.
     */
    private void sendServerChunk(int tytpe) {
        // url
        int cmd;
        ArrayList<byte[]> chunks;
        if (tytpe == 0) {
            cmd = 106;
            chunks = this.serverUrlChunks;
            QNLogUtils.logAndWrite(logTag, "发送设置server URL命令");
        } else {
            cmd = 112;
            chunks = this.fotaUrlChunks;
            QNLogUtils.logAndWrite(logTag, "发送设置fota lUrl命令");
        }
        // A null or empty list, or a cursor past the end, sends nothing and only logs.
        if (chunks != null && !chunks.isEmpty()) {
            if (this.serverChunkIndex > chunks.size() - 1) {
                QNLogUtils.logAndWrite(logTag, "构建配置服务器命令条数异常");
                return;
            }
            byte[] datas = chunks.get(this.serverChunkIndex);
            int[] wifiData = ConvertUtils.bytes2Ints(datas);
            this.serverChunkIndex++;
            byte[] bytes = CommandBuilder.buildCommand(cmd, this.serverChunkIndex, wifiData);
            callback.sendCommand(bytes);
            return;
        }
        QNLogUtils.logAndWrite(logTag, "构建配置服务器命令数据异常");
    }

    /**
     * Left empty: this decoder receives its data through handleCharacteristic.
     */
    @Override
    public void decodeData(UUID uuid, byte[] bs) {}

    /**
     * Holds the first half of a composition record until its second notification arrives.
     */
    private ConcurrentLinkedQueue<byte[]> responseQueue = new ConcurrentLinkedQueue<>();
    /**
     * Sends the enable command (96), which carries the name chunk count, and reposts itself every
     * 400 ms. It stops when a 97 reply removes it or after three sends, when the fourth run
     * reports failure code 1242.
     */
    private Runnable wifiEnableTask = new Runnable() {
        @Override
        public void run() {
            if (retryCount <= 0) {
                QNLogUtils.error("已经发送了三次启动wifi配网的命令了");
                callback.onWifiConfigFailed(1242);
                changeMeasureState(21);
                return;
            }
            // Each attempt restarts the name pass at chunk 0, so a late reply to a retried enable
            // still starts at the first name chunk.
            chunkIndex = 0;

            byte[] bytes = CommandBuilder.buildCommand(96, wifiNameChunks.size());
            callback.sendCommand(bytes);
            retryCount--;
            QNLogUtils.logAndWrite(logTag, "发送开启wifi配网命令");
            mHandler.postDelayed(wifiEnableTask, 400);
        }
    };

}
