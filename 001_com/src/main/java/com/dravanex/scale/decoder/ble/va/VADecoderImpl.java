/*
 * Turns frames from a VA-protocol scale into measurement and user-management events, and writes
 * the scale's follow-up commands through the callback. decodeData dispatches on the first byte.
 * The 0x12 configuration frame sets the ratio, unit flags and device type, then setScaleConfig
 * answers with 0x13. The 0x14 reply starts syncTime once, and the 0x21 reply starts either a
 * pending deletion or syncUserInfo once. 0xA1 replies carry register, visit and delete results, a
 * successful visit asks for stored records with 0x22, and 0x23 frames are buffered in storeList
 * until the last one flushes them.
 */
package com.dravanex.scale.decoder.ble.va;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * <p>
 * VA协议体重秤的协议解析类
 */
public class VADecoderImpl extends MeasureDecoder implements VADecoder {

    private static final String TAG = "VADecoderImpl";

    private ScaleInfo mScaleInfo;
    private List<ScaleMeasuredBean> storeList;
    private VADecoderCallback callback;
    protected int bleVersion;          //蓝牙模块版本
    protected int scaleVersion;        //主控模块软件版本
    private int deviceType;
    /**
     * Multiplier for the raw kg weight: 0.1 until a 0x12 frame with bit 0 of data[10] set switches
     * it to 0.01, so frames decoded before configuration use 0.1.
     */
    private double kgWeightRatio = 0.1;
    private double lbWeightRatio = 0.2;
    private boolean isSupportJin;
    private boolean isSupportStLb;
    private boolean isSupportSt;
    private boolean isSupportUserSetting;
    private boolean isSupportBattery;
    private boolean isSupportHeart;
    private boolean isSupportLAR;
    private boolean isSupportRestScreenTime;
    /**
     * Last live weight and its arrival time in ms, kept from status-0x00 frames so the final frame
     * can judge whether impedance had time to be measured.
     */
    private double lastRealTimeWeight;
    private long lastRealTimeWeightTime;

    /**
     * 是否已发起同步时间
     */
    private boolean isSyncTime;

    /**
     * 是否已发起同步用户
     */
    private boolean isSyncUser;

    /**
     * Seeds mScaleInfo with the scale category and the unit configured at construction;
     * setScaleConfig reads the configuration again when the 0x12 frame arrives.
     */
    public VADecoderImpl(BleScale scale, BleUser user, VADecoderCallback callback) {
        super(scale, user, callback);

        this.storeList = new ArrayList<>();
        this.callback = callback;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(scale.getScaleCategory());
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        mScaleInfo.setScaleUnit(bleScaleConfig.getScaleUnit());
    }

    /**
     * Copies only athlete type, birthday, height, gender, user id and clothes weight into a new
     * object for the live result; the user index is not copied, unlike the clone used for stored
     * records.
     */
    private BleUser buildUser() {
        BleUser user = new BleUser();
        user.setAthleteType(mUser.getAthleteType());
        user.setBirthday(mUser.getBirthday());
        user.setHeight(mUser.getHeight());
        user.setGender(mUser.getGender());
        user.setUserId(mUser.getUserId());
        user.setClothesWeight(mUser.getClothesWeight());
        return user;
    }

    /**
     * Delivers buffered records once the record number reaches the total. With totalCNT 3, the
     * first two 0x23 frames only accumulate and the third delivers all kept records. The copy is
     * handed out before clearing, so the callback never sees storeList emptied or refilled by
     * later frames. Nothing is sent when every record was rejected.
     */
    private void flushStoreData(int totalCNT, int curCNT) {
        if (totalCNT == curCNT && storeList.size() > 0) {
            List<ScaleMeasuredBean> storeListCopy = new ArrayList<>(storeList);
            storeList.clear();
            callback.onGetStoreData(storeListCopy);
        }
    }

    private void setScaleConfig(UUID address) {
        int cfgUnit;
        int cfgBrightness;
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        // Without a stored config, the unit falls back to 1 and the brightness value to 16.
        cfgUnit = (bleScaleConfig == null) ? 1 : bleScaleConfig.getScaleUnit();
        cfgBrightness = (bleScaleConfig == null) ? 16 : bleScaleConfig.getLightInterval();
        /*
         * 单位
         */
        int unit = 1;
        // Maps the requested unit to one the scale reported support for: 4 needs jin support, else
        // 1; 8 needs st:lb, else 2; 16 needs st, else 2; any value other than 2, 4, 8 or 16
        // becomes 1. For example, cfgUnit 16 on a scale whose data[10] was 0x04 (bit 2 only) has
        // isSupportSt false, so 2 is sent.
        switch (cfgUnit) {
            case 2:
                unit = 2;
                break;
            case 4:
                if (isSupportJin) {
                    unit = 4;
                } else {
                    unit = 1;
                }
                break;
            case 8:
                if (isSupportStLb) {
                    unit = 8;
                } else {
                    unit = 2;
                }
                break;
            case 16:
                if (isSupportSt) {
                    unit = 16;
                } else {
                    unit = 2;
                }
                break;
            default:
                unit = 1;
                break;
        }

        // The 0x13 command carries device type, unit and brightness; the scale's 0x14 reply
        // continues the setup chain in decodeData.
        byte[] result = CmdBuilder.buildCmd(0x13, deviceType, unit, cfgBrightness, 0, 0, 0);
        callback.onWriteBleData(address, result);

    }


    @Override
    public void decode(UUID aux_char, byte[] scanRecord) {
        // A null frame is dropped before dispatch.
        if (scanRecord == null) {
            return;
        }
        decodeData(aux_char, scanRecord);
    }

    @Override
    public void decodeData(UUID aux_char, byte[] data) {
        // Dispatches on the command byte in data[0]; commands not listed are ignored.
        switch (data[0]) {
            case 0x10://实时/稳定体重
                byte lock = data[3];
                byte status = data[4];
                // Bytes 5–6 hold the raw weight, scaled with kgWeightRatio as set by the last 0x12
                // frame.
                int value1 = ConvertUtils.bytes2Int(data[5], data[6]);
                double weightKg = decodeWeightByMultiplication(value1, this.kgWeightRatio);

                // Status 0x00 is a live reading, 0x01 means body fat is being measured, and 0x02
                // is the final result; other status values do nothing.
                if (status == 0x00) {
                    QNLogUtils.logAndWrite(TAG, "实时的重量数据");
                    changeMeasureState(6);
                    this.lastRealTimeWeight = weightKg;
                    this.lastRealTimeWeightTime = System.currentTimeMillis();
                    callback.onGetRealTimeWeight(weightKg, 0D);

                } else if (status == 0x01) {
                    QNLogUtils.logAndWrite(TAG, "正在测量体脂");

                    // 正在测量阻抗
                    changeMeasureState(7);

                    callback.onGetRealTimeWeight(weightKg, 0D);
                } else if (status == 0x02) {
                    QNLogUtils.logAndWrite(TAG, "本次测量完成");
                    // The over command is written for every status-0x02 frame, before the
                    // duplicate check below, so repeated final frames are each acknowledged.
                    byte[] over = CmdBuilder.buildOverCmd(this.deviceType, 16);
                    callback.onWriteBleData(aux_char, over);
                    int z1 = ConvertUtils.bytes2Int(data[7], data[8]);
                    int z2 = ConvertUtils.bytes2Int(data[9], data[10]);

                    // Impedance readings of 60000 or more are reported as 0.
                    if (z1 >= 60000) {
                        z1 = 0;
                    }
                    if (z2 >= 60000) {
                        z2 = 0;
                    }

                    // Impedance counts as complete only if the final weight equals the last live
                    // weight exactly and that live frame came at least 4500 ms earlier. A live
                    // 70.0 at t and a final 70.0 at t+5000 give true, while a final 70.1, or one
                    // at t+3000, gives false.
                    boolean hasImpedance = (this.lastRealTimeWeight == weightKg && ((System.currentTimeMillis() - this.lastRealTimeWeightTime) >= 4500));
                    QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量：" + hasImpedance);
                    int bf_value = ConvertUtils.bytes2Int(data[11], data[12]);
                    // Body fat arrives in tenths, so a raw 235 becomes 23.5.
                    double bodyFat = bf_value * 0.1;

                    int heartRate = 0;
                    // Byte 13 is read as heart rate only when bit 5 of the 0x12 unit byte was set;
                    // otherwise 0 is reported.
                    if (isSupportHeart) {
                        heartRate = data[13] & 0xFF;
                    }

                    BleScaleData bleScaleData = buildData(weightKg, Calendar.getInstance().getTime(), z1, z2, hasImpedance);
                    bleScaleData.setMethod(this.mScale.getAlgorithm());
                    bleScaleData.setHeartRate(heartRate);
                    bleScaleData.setBodyfat(bodyFat);

                    ScaleMeasuredBean scaleData = buildBean(bleScaleData, buildUser());
                    scaleData.setScaleProtocolType(2);
                    // Once mBleState is 9, later final frames still send the over command above
                    // but do not call onGetData again.
                    if (mBleState != 9) {
                        changeMeasureState(9);
                        callback.onGetData(scaleData);
                    }

                }


                break;
            case 0x12://秤端配置信息

                // deviceType from data[2] goes into every later 0x13, 0x22, time and over command,
                // so any of those sent before this frame carry 0.
                this.deviceType = ConvertUtils.byte2Int(data[2]);
                this.scaleVersion = data[9];
                this.bleVersion = data[11];

                byte unitCfg = data[10];
                // Bits of data[10]: bit 0 picks a 0.01 kg ratio instead of 0.1, bits 1 and 2 give
                // the unit flags below, bit 3 user setting, bit 4 battery, bit 5 heart rate, bit 7
                // LAR.
                double weightRatio = ((unitCfg & 0x01) == 1) ? 0.01 : 0.1;
                this.kgWeightRatio = weightRatio;

                // Jin needs bit 1 or bit 2, st:lb needs bit 2, and st needs both; 0x06 sets all
                // three, while 0x02 sets only jin.
                boolean isSupportJin = ((unitCfg >> 1 & 0x01) == 1) || ((unitCfg >> 2 & 0x01) == 1);
                this.isSupportJin = isSupportJin;

                boolean isSupportStLb = (unitCfg >> 2 & 0x01) == 1;
                this.isSupportStLb = isSupportStLb;

                boolean isSupportSt = ((unitCfg >> 1 & 0x01) == 1) && ((unitCfg >> 2 & 0x01) == 1);
                this.isSupportSt = isSupportSt;

                boolean isSupportUserSetting = ((unitCfg >> 3 & 0x01) == 1);
                this.isSupportUserSetting = isSupportUserSetting;

                boolean isSupportBattery = ((unitCfg >> 4 & 0x01) == 1);
                this.isSupportBattery = isSupportBattery;

                boolean isSupportHeart = ((unitCfg >> 5 & 0x01) == 1);
                this.isSupportHeart = isSupportHeart;

                boolean isSupportLAR = ((unitCfg >> 7 & 0x01) == 1);
                this.isSupportLAR = isSupportLAR;

                // Bit 5 of data[15] marks screen-off time support, and bit 1 of data[16] picks a
                // 0.1 lb ratio instead of 0.2.
                unitCfg = data[15];
                this.isSupportRestScreenTime = ((unitCfg >> 5 & 0x01) == 1);

                unitCfg = data[16];
                double weightRatioLb = ((unitCfg >> 1 & 0x01) == 1) ? 0.1 : 0.2;
                this.lbWeightRatio = weightRatioLb;

                // Answering with 0x13 starts the setup chain that continues at 0x14 and then 0x21.
                setScaleConfig(aux_char);
                break;


            case 0x14://设置单位与息屏时间的回复

                int status2 = data[5];
                QNLogUtils.logAndWrite(TAG, "设置秤端单位与息屏时间的回复: " + (status2 == 0x01));
                // isSyncTime is never cleared here, so only the first 0x14 reply per decoder
                // starts a time sync, whatever its status byte says.
                if (!this.isSyncTime) {
                    this.isSyncTime = true;
                    syncTime();
                }
                break;
            case 0x21://同步时间
                QNLogUtils.logAndWrite(TAG, "同步时间的回复: " + (data[3] == 0x01));
                // Also runs once per decoder. Pending deletions are taken out of
                // WspUserDeleteConfig and cleared there before being sent. The delete reply (0xA1
                // with an unlisted sub-type) then calls syncUserInfo, so user sync follows either
                // way.
                if (!this.isSyncUser) {
                    this.isSyncUser = true;
                    List<VisitUser> users = WspUserDeleteConfig.getInstance().getDeleteUser();
                    if (users != null && !users.isEmpty()) {
                        ArrayList<VisitUser> deleteUser = new ArrayList<>();
                        deleteUser.addAll(users);
                        users.clear();
                        WspUserDeleteConfig.getInstance().setDeleteUser(null);
                        deleteUser(deleteUser);
                    } else {
                        syncUserInfo();
                    }
                }
                break;
            case (byte) 0xA1:
                // data[3] is the user index and data[2] the sub-type: 0x01 register, 0x02 visit,
                // and anything else is handled as a delete reply.
                int userIndex = data[3] & 0xFF;
                switch (data[2]) {
                    case 0x01:
                        UserRegisterResult registerResult = new UserRegisterResult();
                        // data[4] of 0x01 is reported as success. On success, the new index is
                        // stored on mUser, so the syncUserInfo call that follows sends mode 0x02
                        // with that index (when positive) instead of the mode 0x01 registration.
                        boolean isOverLimit = data[4] == 0x01;
                        registerResult.setSuccess(isOverLimit);
                        if (isOverLimit) {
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
                        break;
                    case 0x02:
                        int result = data[4] & 0xFF;
                        UserVisitResult userVisitResult = new UserVisitResult();
                        userVisitResult.setUserIndex(userIndex);
                        userVisitResult.setVisitResult(result);
                        callback.onUserVisitResult(userVisitResult);
                        QNLogUtils.logAndWrite(TAG, "用户(" + userIndex + ")访问结果：" + result + "，1-访问成功 0-访问失败");
                        if (result == 1) {
                            // Builds the mask for the 0x22 read: bit 0 is always set, plus bit
                            // userIndex unless data[3] is the visitor index 0xFE. For example,
                            // userIndex 3 gives 1 | 8 = 9, packed into two bytes.
                            int bit = 1;
                            if (data[3] != (byte) 0xFE) {
                                bit = bit | 1 << userIndex;
                            }
                            byte[] eigenValue = ConvertUtils.int2Bytes(bit, 2);
                            byte[] sendCmd = CmdBuilder.buildCmd(0x22, deviceType, eigenValue[0], eigenValue[1]);
                            callback.onWriteBleData(aux_char, sendCmd);
                            QNLogUtils.logAndWrite(TAG, "发送读取用户存储数据指令：" + ConvertUtils.bytesToHexStr(sendCmd));
                        }
                        break;
                    case 0x03:
                    default:
                        // After the delete result is reported, user info is synced, which ends the
                        // chain begun at 0x21 when deletions were pending.
                        boolean isDeleteSuccess = data[4] == 0x01;
                        UserDefinedDeleteResult deleteResult = new UserDefinedDeleteResult();
                        deleteResult.setDeleteSuccess(isDeleteSuccess);
                        callback.onDeleteUserResult(mUser.getUserId(), deleteResult);
                        QNLogUtils.logAndWrite(TAG, "删除用户结果： " + isDeleteSuccess);
                        QNLogUtils.logAndWrite(TAG, "开始同步用户信息");
                        syncUserInfo();
                        break;
                }

                break;
            case 0x23: {
                // A totalCNT of 0 means no stored records and returns without flushing.
                int totalCNT = data[3] & 0xFF;
                if (totalCNT == 0) {
                    QNLogUtils.logAndWrite(TAG, "没有存储数据");
                    return;
                }

                int curCNT = data[4] & 0xFF;
                int storeUserIndex = data[5] & 0xFF;
                QNLogUtils.logAndWrite(TAG, "totalCNT: " + totalCNT);
                QNLogUtils.logAndWrite(TAG, "curCNT: " + curCNT);
                QNLogUtils.logAndWrite(TAG, "storeUserIndex: " + storeUserIndex);

                long utcTime = 0;
                // Bytes 6–9 form a little-endian seconds count; for example, 10 00 00 00 gives 16.
                for (int i = 0; i < 4; i++) {
                    utcTime |= (long) (data[i + 6] & 0xFF) << (8 * i);
                }
                long current = System.currentTimeMillis();
                // Adding the constant moves the scale's seconds onto the same base as
                // System.currentTimeMillis, and multiplying by 1000 gives milliseconds.
                long bleTime = (utcTime + 946656000) * 1000;
                // Records dated in the future or more than 365 days back are dropped, but
                // flushStoreData still runs, so a batch whose last record is dropped still
                // delivers the earlier ones.
                if (current < bleTime || current - bleTime > (365L * 24 * 60 * 60 * 1000)) {// 存储的测量时间不正确，则丢弃数据
                    QNLogUtils.logAndWrite(TAG, "存储的测量时间不正确，则丢弃数据");
                    flushStoreData(totalCNT, curCNT);
                    return;
                }

                int weightValue = ConvertUtils.bytes2Int(data[10], data[11]);
                double measureWeight = decodeWeightByMultiplication(weightValue, this.kgWeightRatio);

                int zValue = ConvertUtils.bytes2Int(data[12], data[13]);
                int z1Value = ConvertUtils.bytes2Int(data[14], data[15]);

                if (zValue >= 60000) {
                    zValue = 0;
                }
                if (z1Value >= 60000) {
                    z1Value = 0;
                }

                int bfValue = ConvertUtils.bytes2Int(data[16], data[17]);
                double bodyFat = bfValue * 0.1;

                // Stored records pass false for impedance completeness and use the decoded scale
                // time instead of the current time.
                BleScaleData bleScaleData = buildData(measureWeight, new Date(bleTime), zValue, z1Value, false);
                bleScaleData.setMethod(this.mScale.getAlgorithm());

                // A clone of mUser takes the stored record's user index, leaving mUser's own index
                // unchanged.
                BleUser bleUser = mUser.clone();
                ScaleMeasuredBean weightData = buildBean(bleScaleData, bleUser);
                weightData.setScaleProtocolType(2);
                weightData.getUser().setUserIndex(storeUserIndex);

                // For records whose data[5] is not 0xF0, generate() runs and body fat from bytes
                // 16–17 is applied; a null result drops the record but still checks for the end of
                // the batch. Records with 0xF0 are kept as built, without that body-fat value.
                if (data[5] != (byte) 0xF0) {
                    weightData = weightData.generate();
                    if (weightData == null) {
                        // 不进行体脂计算直接返回
                        flushStoreData(totalCNT, curCNT);
                        return;
                    }

                    weightData.getData().setBodyfat(bodyFat);
                }

                storeList.add(weightData);
                QNLogUtils.log(TAG, "storeList:" + storeList.size());
                flushStoreData(totalCNT, curCNT);

            }
            break;
            default:
                break;
        }
    }

    @Override
    public void sendFatAndBmiLevel(UUID aux_char, double fat, int bmiLevel, double weight, int
            athleteType) {


    }

    @Override
    public void syncTime() {
        // Writes with a null characteristic, as syncUserInfo and deleteUser also do; the 0x21
        // reply continues the chain in decodeData.
        byte[] cmd = CmdBuilder.builderTimeCmd(this.deviceType, System.currentTimeMillis());
        callback.onWriteBleData(null, cmd);
    }

    @Override
    public void syncUserInfo() {
        // Gender 1 is sent as 0 and every other value as 1; height goes in tenths over two bytes,
        // so 170 becomes 1700.
        int sex = mUser.getGender() == 1 ? 0 : 1;
        int age = mUser.calcAge();
        byte[] height = ConvertUtils.int2Bytes(mUser.getHeight() * 10, 2);
        int kitchenOrAlgorithm = (int) mUser.getAlgorithm();

        int mode;
        int index;
        int user_key_h;
        int user_key_l;

        int fatGrade = (int) mUser.getFatGrade();
        // Visitor mode sends mode 0x02 with index 0xFE and fixed key bytes 0xFF and 0xEE. A user
        // without a positive index registers with mode 0x01 and index 0. A registered user sends
        // mode 0x02 with its stored index and the user key split into two bytes.
        if (mUser.isVisitorMode()) {
            mode = 0x02;
            index = 0xFE;
            user_key_l = 0xFF;
            user_key_h = 0xEE;
        } else {
            index = mUser.getUserIndex();
            if (index <= 0) {
                mode = 0x01;
                index = 0;
                byte[] user_key = ConvertUtils.int2Bytes(mUser.getUserKey(), 2);
                user_key_l = user_key[0];
                user_key_h = user_key[1];
            } else {
                mode = 0x02;
                byte[] user_key = ConvertUtils.int2Bytes(mUser.getUserKey(), 2);
                user_key_l = user_key[0];
                user_key_h = user_key[1];
            }
        }

        byte[] cmd = CmdBuilder.buildCmd(0xA0, mode, index, user_key_l, user_key_h, sex, age, height[0], height[1], kitchenOrAlgorithm, fatGrade);
        QNLogUtils.logAndWrite(TAG, "syncUserInfo: " + ConvertUtils.bytesToHexStr(cmd));
        callback.onWriteBleData(null, cmd);
    }

    /**
     * 访客模式，删除用户，且更改A0指令为同步用户信息
     *
     * @param deleteUser 要删除的用户
     */
    @Override
    public void deleteUser(ArrayList<VisitUser> deleteUser) {
        // Builds a bitmask in which user index n sets bit n−1, skipping indexes of 0 or less;
        // indexes 1 and 3 give binary 101, which is 5.
        int arrayList = 0;
        for (VisitUser list :
                deleteUser) {
            if (list.getUserIndex() > 0) {
                arrayList = arrayList | (1 << (list.getUserIndex() - 1));
            }
        }
        int type = 0;

        deleteUser(arrayList, type);
    }

    @Override
    public void deleteUser(int arrayList, int type) {
        // Reuses the 0xA0 frame with mode 0x04: the index slot carries the user bitmask and the
        // key bytes are zero. Sex, age, height and algorithm are filled as in syncUserInfo, but no
        // fat grade is appended.
        int cmd = 0xA0;
        int mode = 0x04;
        int index = arrayList;
        int user_key_l = 0;
        int user_key_h = 0;
        int sex = mUser.getGender() == 1 ? 0 : 1;
        int age = mUser.calcAge();
        byte[] height = ConvertUtils.int2Bytes(mUser.getHeight() * 10, 2);
        int kitchenOrAlgorithm = (int) mUser.getAlgorithm();
        byte[] data = CmdBuilder.buildCmd(cmd, mode, index, user_key_l, user_key_h, sex, age,
                height[0], height[1], kitchenOrAlgorithm);
        QNLogUtils.logAndWrite(TAG, "deleteUser: " + ConvertUtils.bytesToHexStr(data));
        callback.onWriteBleData(null, data);
    }

}
