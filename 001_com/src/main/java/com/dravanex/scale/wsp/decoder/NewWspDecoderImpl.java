/*
 * Decodes notification frames from a body scale over Bluetooth LE and drives a step-by-step Wi-Fi
 * and server setup handshake with it. decode hands each frame to decodeData, which switches on the
 * first byte. 0xA4 frames carry weight, status flags and, on final frames, the measurement time. A
 * pair of 0xA5 frames carries body composition, which is either queued as stored history or
 * reported as the live result. sendWIFIInfo validates the settings, splits them into chunk lists
 * and posts startWifiRunnable. After that, each scale reply (0x61 through 0x73) triggers the next
 * write: name chunks, password chunks, server URL chunks, OTA URL chunks, then the encryption key.
 * The counters mNum and serverNum are shared across these replies.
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
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.utils.WspUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Fields such as mScale, mUser, mCallback, mHandler and mBleState, and the method
 * changeMeasureState, are not declared here and are inherited from MeasureDecoder.
 */
public class NewWspDecoderImpl extends MeasureDecoder implements WspDecoder, DoubleWspDecoderAdapter {

    private final static String TAG = "NewWspDecoderImpl";

    /**
     * Delay in milliseconds between repeats of the start-setup command sent by startWifiRunnable.
     */
    private final static long INTERVAL_MILLS = 2000;

    /**
     * Holds the unit the scale last confirmed. Non-final 0xA4 frames compare the configured unit
     * against it, and it is updated only by a non-zero 0xA7 result.
     */
    private ScaleInfo mScaleInfo;

    /**
     * The same object handed to the superclass, kept with its narrower type so the Wi-Fi and user
     * callbacks can be called.
     */
    private NewWspDecoderCallback callback;

    /**
     * Collects records decoded while the store flag is set. They are delivered together through
     * onGetStoreData when the next live composition pair arrives.
     */
    private List<ScaleMeasuredBean> storeList = new ArrayList<ScaleMeasuredBean>();

    /**
     * Bit 2 of byte 2 in the latest 0xA4 frame. It stays set until the next 0xA4 and decides
     * whether a 0xA5 pair fills the stored or the live objects.
     */
    private boolean isStoreData;

    /**
     * Bit 3 of byte 2 in the latest 0xA4 frame; only final frames build the data and user objects
     * that 0xA5 decoding fills.
     */
    private boolean isFinalData;

    /**
     * True while a unit write is pending. It is set before writeWeightUnit and cleared by the 0xA7
     * reply, so at most one write is requested at a time.
     */
    private boolean isSetUnit;

    /**
     * Built by a final 0xA4 frame with the store bit set. decodeMeasureData writes into it, so a
     * stored 0xA5 pair must follow such a frame.
     */
    private BleScaleData storeScaleData;

    /**
     * Built by a final 0xA4 frame without the store bit and completed by the next live 0xA5 pair.
     */
    private BleScaleData measureScaleData;

    private BleUser storeUser;

    private BleUser measureUser;

    private boolean isPregnant;

    /**
     * Last left-side weight, in units of raw value times 0.1. It keeps its previous value when a
     * frame reports the raw value 255.
     */
    private double leftWeight = 0;

    /**
     * Resolution code passed to WspUtils.transWeightKGRatio. The shown code never changes it from
     * 4.
     */
    private int weightRatio = 4;

    /**
     * Chunks of the Base64 form of the Wi-Fi name. The entry at index mNum is sent next.
     */
    private ArrayList<byte[]> mWIFINameList;

    /**
     * Chunks of the ASCII password. The list is empty, not null, when no password was given.
     */
    private ArrayList<byte[]> mWIFISecretList;

    /**
     * Chunks of the server URL, indexed by serverNum. The OTA list below uses the same counter.
     */
    private ArrayList<byte[]> serverUrlList;

    private ArrayList<byte[]> fotalUrlList;

    /**
     * Number of URL chunks already sent for the current list. It is reset to 0 before the server
     * list and again before the OTA list.
     */
    private int serverNum = 0;

    private String encryptionKey;

    /**
     * Number of name or password chunks already sent. It is reset when the start command is sent
     * and again when the password phase begins.
     */
    private int mNum;

    /**
     * Remaining attempts of the start command. It is reset to 3 by sendWIFIInfo and by the 0x61
     * reply.
     */
    private int intervalNum = 3;

    /**
     * Payload slices of 0x56 frames waiting to be joined into one SSID.
     */
    private ConcurrentLinkedQueue<byte[]> ssidList = new ConcurrentLinkedQueue<>();

    /**
     * Holds 0xA5 frames until two are present. It is cleared at the end of most 0xA4 frames so
     * that a pair does not mix frames from different measurements.
     */
    private ConcurrentLinkedQueue<byte[]> bodyDatas = new ConcurrentLinkedQueue<>();

    /**
     * Sends command 0x60 with the number of name chunks and reschedules itself every
     * INTERVAL_MILLS until the 0x61 reply removes it. Starting from 3, the counter goes 3, 2, 1
     * over three sends. On the fourth run it is 0, so error 1242 and state 21 are reported and
     * nothing is posted again.
     */
    private Runnable startWifiRunnable = new Runnable() {
        @Override
        public void run() {
            if (intervalNum <= 0) {
                QNLogUtils.error(TAG, "已经发送了三次启动wifi配网的命令了");
                callback.getWifiException(1242);
                changeMeasureState(21);
            } else {
                // Restarts the name chunk index so the first chunk sent after the 0x61 reply is
                // index 0.
                mNum = 0;
                byte[] cmd = CmdBuilder.buildCmd(0x60, mWIFINameList.size());
                callback.onWriteWIFIData(cmd);
                intervalNum--;
                QNLogUtils.logAndWrite(TAG, "发送开启wifi配网命令");
                mHandler.postDelayed(startWifiRunnable, INTERVAL_MILLS);
            }
        }
    };

    public NewWspDecoderImpl(BleScale scale, BleUser user, NewWspDecoderCallback callback) {
        super(scale, user, callback);
        this.callback = callback;
        this.mScale = scale;
        // A fresh ScaleInfo, so its unit starts at the class default. The first non-final 0xA4
        // frame therefore compares the configured unit against that default.
        this.mScaleInfo = new ScaleInfo();
        this.mScaleInfo.setScaleCategory(scale.getScaleCategory());
        ScaleConfigManager.getInstance().getScaleConfig();

    }

    /**
     * 构建wifi名称或密码命令
     *
     * @param isSSID true为名称，false为密码
     */
    private void buildWIFICmd(boolean isSSID) {
        // Writes the chunk at index mNum and increments mNum first, so the command carries a
        // 1-based position. With three name chunks, successive calls send chunk 0 as 1, chunk 1 as
        // 2 and chunk 2 as 3, leaving mNum at 3.
        ArrayList list;
        int cmdType;
        if (isSSID) {
            cmdType = 0x62;
            list = mWIFINameList;
            QNLogUtils.logAndWrite(TAG, "发送设置wifi名称命令");
        } else {
            cmdType = 0x66;
            list = mWIFISecretList;
            QNLogUtils.logAndWrite(TAG, "发送设置wifi密码命令");
        }
        if (list == null) {
            QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令数据异常");
            return;
        }
        byte[] cmd;
        // An empty list, as set up for a missing password, produces a command with only the
        // position number; mNum becomes 1.
        if (list.isEmpty()) {
            cmd = CmdBuilder.buildCmd(cmdType, ++mNum);
        } else {
            // With no chunk left at mNum, nothing is written, so no further reply arrives to
            // continue the handshake.
            if (mNum > list.size() - 1) {
                QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令条数异常");
                return;
            }
            byte[] nameBytes = (byte[]) list.get(mNum);
            cmd = CmdBuilder.buildCmd(cmdType, ++mNum, ConvertUtils.bytes2Ints(nameBytes));
        }
        callback.onWriteWIFIData(cmd);

    }

    /**
     * 构建server或fota命令
     *
     * @param type 0为server，其他为fota
     */
    private void buildServerCmd(int type) {
        // Same pattern as buildWIFICmd using serverNum. Type 0 selects the server list with
        // command 0x6A; any other value selects the OTA list with 0x70.
        ArrayList list;
        int cmdType;
        if (type == 0) {
            cmdType = 0x6A;
            list = serverUrlList;
            QNLogUtils.logAndWrite(TAG, "发送设置server URL命令");
        } else {
            cmdType = 0x70;
            list = fotalUrlList;
            QNLogUtils.logAndWrite(TAG, "发送设置fota lUrl命令");
        }
        // Unlike the Wi-Fi lists, an empty URL list sends nothing.
        if (list == null || list.isEmpty()) {
            QNLogUtils.logAndWrite(TAG, "构建配置服务器命令数据异常");
            return;
        }
        if (serverNum > list.size() - 1) {
            QNLogUtils.logAndWrite(TAG, "构建配置服务器命令条数异常");
            return;
        }
        byte[] nameBytes = (byte[]) list.get(serverNum);
        byte[] cmd = CmdBuilder.buildCmd(cmdType, ++serverNum, ConvertUtils.bytes2Ints(nameBytes));
        callback.onWriteWIFIData(cmd);

    }

    /**
     * Reads the joined composition record. Two-byte fields pass the higher-index byte first to
     * ConvertUtils.bytes2Int and are scaled by 0.1 or 0.05; for example, a raw bone value of 60
     * gives 3.0. Single-byte fields are read unsigned. Bytes 19 to 22 are not read here, and index
     * 37 is the highest used.
     */
    private void decodeMeasureData(byte[] value) {
        int impedance2 = ConvertUtils.bytes2Int(value[4], value[3]);
        int impedance = ConvertUtils.bytes2Int(value[6], value[5]);
        double bmi = ConvertUtils.bytes2Int(value[8], value[7]) * 0.1;
        double bodyFat = ConvertUtils.bytes2Int(value[10], value[9]) * 0.1;
        double water = ConvertUtils.bytes2Int(value[12], value[11]) * 0.1;
        double muscle = ConvertUtils.bytes2Int(value[14], value[13]) * 0.1;
        int bmr = ConvertUtils.bytes2Int(value[16], value[15]);
        double bone = ConvertUtils.bytes2Int(value[18], value[17]) * 0.05;
        int heartRate = value[23] & 0xFF;
        double heartIndex = ((value[24] & 0xFF)) * 0.1;
        int visFat = value[25] & 0xFF;
        int age = value[26] & 0xFF;
        int bodyType = value[27] & 0xFF;
        double subFat = ConvertUtils.bytes2Int(value[29], value[28]) * 0.1;
        double protein = ConvertUtils.bytes2Int(value[31], value[30]) * 0.1;
        double score = ConvertUtils.bytes2Int(value[33], value[32]) * 0.1;
        double muscleMass = ConvertUtils.bytes2Int(value[35], value[34]) * 0.05;
        double lbm = ConvertUtils.bytes2Int(value[37], value[36]) * 0.05;
        // Stored records go into storeList, and no callback fires yet.
        if (isStoreData) {
            initScaleData(storeScaleData, bmi, bmr, muscle, muscleMass, lbm, water, impedance2, impedance,
                    bodyFat, bone, visFat, subFat, protein, age, heartRate, score, bodyType, heartIndex,
                    mScale.getAlgorithm());
            ScaleMeasuredBean scaleMeasuredBean = buildBean(storeScaleData, storeUser);
            scaleMeasuredBean.setScaleProtocolType(1);
            storeList.add(scaleMeasuredBean);
        } else {
            // 发送存储数据
            if (!storeList.isEmpty()) {
                // The records are copied into a new list before storeList is cleared, so clearing
                // does not empty what the callback received.
                List<ScaleMeasuredBean> sendData = new ArrayList<>();
                sendData.addAll(storeList);
                mCallback.onGetStoreData(sendData);
                storeList.clear();
            }
            initScaleData(measureScaleData, bmi, bmr, muscle, muscleMass, lbm, water, impedance2, impedance,
                    bodyFat, bone, visFat, subFat, protein, age, heartRate, score, bodyType, heartIndex,
                    mScale.getAlgorithm());
            ScaleMeasuredBean scaleMeasuredBean = buildBean(measureScaleData, measureUser);
            scaleMeasuredBean.setScaleProtocolType(1);
            // The live result is reported only on entering state 9. Further pairs that arrive
            // while already in state 9 are not passed to onGetData.
            if (mBleState != 9) {
                changeMeasureState(9);
                mCallback.onGetData(scaleMeasuredBean);
            }

        }
    }

    /**
     * l and m are the two impedances read from bytes 3–4 and 5–6, stored first as the true
     * resistances.
     */
    private void initScaleData(BleScaleData data, double bmi, int bmr, double muscle, double muscleMass, double lbm,
            double water, int l, int m, double bodyFat, double bone, int visFat, double subFat,
            double protein, int age, int heartRate, double score, int bodyType, double heartIndex, int algorithm) {
        data.setBmi(bmi);
        data.setBodyfat(bodyFat);
        data.setBmr(bmr);
        data.setMuscle(muscle);
        data.setMuscleMass(muscleMass);
        data.setLbm(lbm);
        data.setWater(water);
        data.setTrueResistance50(l);
        data.setTrueResistance500(m);
        // When body fat is 0, the reported resistances are zeroed while the true resistances set
        // above keep the measured values.
        if (bodyFat == 0) {
            l = 0;
            m = 0;
        }
        data.setResistance50(l);
        data.setResistance500(m);
        data.setBone(bone);
        data.setVisfat(visFat);
        data.setSubfat(subFat);
        data.setProtein(protein);
        data.setBodyAge(age);
        data.setHeartRate(heartRate);
        data.setScore(score);
        data.setBodyShape(bodyType);
        data.setHeartIndex(heartIndex);
        data.setMethod(algorithm);
    }

    /**
     * Copies selected fields of mUser into a new object, so the per-record userIndex set later
     * does not change mUser.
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
     * Checks the inputs in order: missing name, name length, password length, server URL, OTA URL,
     * then key. The first failure sets its state (201, 202, 26, 28 or 29) and returns false. On
     * success it stores the chunk lists, resets the counters and posts the start runnable. true
     * means the handshake has started, not that the scale has joined the network.
     */
    @Override
    public boolean sendWIFIInfo(WSPWiFIInfo wiInfo) {
        String wifiName = wiInfo.getWifiName();
        String wifiPassword = wiInfo.getWifiPassword();
        String serverUrl = wiInfo.getServerUrl();
        String fotaUrl = wiInfo.getFotaUrl();
        String encryKey = wiInfo.getEncryptionKey();
        QNLogUtils.logAndWrite(TAG, "设置的wifi名称为：" + wifiName + ",serverUrl:" + serverUrl + ",fotaUrl:" + fotaUrl);
        if (wifiName == null) {
            QNLogUtils.logAndWrite(TAG, "WIFI名称为空，不能设置");
            changeMeasureState(201);
            return false;
        }
        byte[] passwordByte;
        if (TextUtils.isEmpty(wifiPassword)) {
            passwordByte = new byte[0];
        } else {
            passwordByte = ConvertUtils.strToAscii(wifiPassword);
        }
        // The name is Base64-encoded from its bytes in the platform default charset; the password
        // is sent as ASCII without encoding.
        String encodeStr = Base64.encodeToString(wifiName.getBytes(), Base64.NO_WRAP);
        byte[] nameBytes = ConvertUtils.strToAscii(encodeStr);
        // The limit applies to the characters of the raw name, not to the encoded form. For
        // example, 32 ASCII characters pass, yet they become 44 Base64 characters.
        if (wiInfo.getWifiName().length() > 32) {
            QNLogUtils.logAndWrite(TAG, "WIFI名称超过32位");
            changeMeasureState(201);
            return false;
        }
        // The password limit is counted in bytes from strToAscii; an empty password gives 0 bytes
        // and always passes.
        if (passwordByte.length > 64) {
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

        if (TextUtils.isEmpty(encryKey)) {
            QNLogUtils.logAndWrite(TAG, "WIFI配置加密密钥为空");
            changeMeasureState(29);
            return false;
        }
        ArrayList<byte[]> nameArrayList = ConvertUtils.splitArray(nameBytes, 16, 16);
        ArrayList<byte[]> secretArrayList;
        // An empty password gets an empty list rather than a split result, which buildWIFICmd and
        // the 0x67 branch handle as a number-only step.
        if (passwordByte.length > 0) {
            secretArrayList = ConvertUtils.splitArray(passwordByte, 16, 16);
        } else {
            secretArrayList = new ArrayList<>();
        }
        mWIFINameList = nameArrayList;
        mWIFISecretList = secretArrayList;
        encryptionKey = encryKey;
        byte[] serverUrlBytes = ConvertUtils.strToAscii(serverUrl);
        byte[] fotaUrlBytes = ConvertUtils.strToAscii(fotaUrl);
        ArrayList<byte[]> serverArrayList = ConvertUtils.splitArray(serverUrlBytes, 16, 16);
        ArrayList<byte[]> fotaArrayList = ConvertUtils.splitArray(fotaUrlBytes, 16, 16);
        serverUrlList = serverArrayList;
        fotalUrlList = fotaArrayList;
        serverNum = 0;
        // A new call gets the full three attempts even if an earlier attempt ran out.
        intervalNum = 3;
        changeMeasureState(20);
        // The runnable runs on the handler's thread, so the first 0x60 write happens after this
        // method returns.
        mHandler.post(startWifiRunnable);

        return true;
    }

    /**
     * Dispatches each notification on its first byte; the uuid argument is not consulted.
     */
    @Override
    public void decodeData(UUID uuid, byte[] value) {
        switch (value[0]) {
            case (byte) 0XA4:
                // 16 bytes cover every index this branch reads, the highest being 14.
                if (value.length < 16) {
                    QNLogUtils.logAndWrite(TAG, "0xA4返回的数据长度异常");
                    return;
                }
                // Byte 2 is a bit field: bit 0 is body fat in progress, bit 1 is heart rate in
                // progress, bit 2 is a stored record, bit 3 is final, and bit 4 is pregnant. For
                // example, 0x0C marks a final stored record.
                boolean isMeasureBodyFat = (value[2] & 0x01) == 0x01;
                boolean isMeasureHeart = (value[2] >> 1 & 0x01) == 0x01;
                isStoreData = (value[2] >> 2 & 0x01) == 0x01;
                isFinalData = (value[2] >> 3 & 0x01) == 0x01;
                isPregnant = (value[2] >> 4 & 0x01) == 0x01;
                QNLogUtils.logAndWrite(TAG, "isMeasureBodyFat:" + isMeasureBodyFat);
                QNLogUtils.logAndWrite(TAG, "isMeasureHeart:" + isMeasureHeart);
                QNLogUtils.logAndWrite(TAG, "isStoreData:" + isStoreData);
                QNLogUtils.logAndWrite(TAG, "isFinalData:" + isFinalData);
                QNLogUtils.logAndWrite(TAG, "isPregnant:" + isPregnant);
                double weight = 0;
                // WEIGHT
                int weightUnit = value[3];
                double realWeightRatio = WspUtils.transWeightKGRatio(weightRatio);
                // If the resolution is 0, weight stays 0 and decoding goes on with that value.
                if (realWeightRatio != 0) {
                    weight = WspUtils.decodeWeight(ConvertUtils.bytes2Int(value[12], value[11]), realWeightRatio);
                } else {
                    QNLogUtils.logAndWrite(TAG, "KG体重分辨率错误，realWeightRatio=" + realWeightRatio + "，weightRatio" + weightRatio);
                }

                // 如果是体脂测量中
                if (isMeasureBodyFat) {
                    callback.getStableWeightData(weight);
                    changeMeasureState(7);
                    return;
                } else if (isMeasureHeart) {
                    changeMeasureState(8);
                    return;
                } else {
                    int leftWeight = ConvertUtils.bytes2Int(value[14], value[13]);
                    QNLogUtils.logAndWrite(TAG, "左重量为：" + leftWeight);
                    // A raw value of 523 gives 52.3, while 255 keeps the previous value.
                    if (leftWeight != 255) {
                        this.leftWeight = leftWeight * 0.1;
                    }
                    if (!isFinalData) {
                        changeMeasureState(6);
                        callback.onGetRealTimeWeight(weight, isPregnant, this.leftWeight);
                        // A unit write is considered only on non-final frames and only while no
                        // write is pending.
                        if (!isSetUnit) {
                            BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
                            if (scaleConfig.getScaleUnit() != mScaleInfo.getScaleUnit()) {
                                isSetUnit = true;
                                int scaleUnit = scaleConfig.getScaleUnit();
                                int unit;
                                // Configured units 1, 2, 8, 4 and 16 map to device codes 1 through
                                // 5; any other value is written as 1.
                                switch (scaleUnit) {
                                    case 1:
                                        unit = 1;
                                        break;
                                    case 2:
                                        unit = 2;
                                        break;
                                    case 8:
                                        unit = 3;
                                        break;
                                    case 4:
                                        unit = 4;
                                        break;
                                    case 16:
                                        unit = 5;
                                        break;
                                    default:
                                        unit = 1;
                                        break;
                                }
                                callback.writeWeightUnit(unit);
                            }
                        }
                    } else {
                        // The time comes from bytes 4 to 10. The month byte is 1-based and
                        // Calendar months are 0-based, hence the minus 1. Milliseconds are not set
                        // and keep the current value.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, ConvertUtils.bytes2Int(value[5], value[4]));
                        calendar.set(Calendar.MONTH, (int) value[6] - 1);
                        calendar.set(Calendar.DAY_OF_MONTH, (int) value[7]);
                        calendar.set(Calendar.HOUR_OF_DAY, (int) value[8]);
                        calendar.set(Calendar.MINUTE, (int) value[9]);
                        calendar.set(Calendar.SECOND, (int) value[10]);
                        // The time is moved forward by the zone and daylight offsets; for example,
                        // an offset of 8 hours adds 28,800,000 ms.
                        calendar.add(Calendar.MILLISECOND, calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET));
                        // The user index is read from byte 3, the same byte read above as
                        // weightUnit.
                        int userIndex = value[3] & 0xFF;
                        Date date;
                        long l = System.currentTimeMillis();
                        // A timestamp later than now is replaced by the current time.
                        if (calendar.getTimeInMillis() > l) {
                            date = new Date(l);
                        } else {
                            date = calendar.getTime();
                        }
                        if (isStoreData) {
                            // buildData gets the current time, which setMeasureTime then replaces
                            // with the decoded or clamped date.
                            storeScaleData = buildData(weight, Calendar.getInstance().getTime(), 0, 0, true);
                            storeUser = buildUser();
                            storeScaleData.setPregnantWoman(isPregnant);
                            storeScaleData.setLeftWeight(this.leftWeight);
                            storeScaleData.setMeasureTime(date);
                            storeUser.setUserIndex(userIndex);
                        } else {
                            measureScaleData = buildData(weight, Calendar.getInstance().getTime(), 0, 0, true);
                            measureUser = buildUser();
                            measureScaleData.setPregnantWoman(isPregnant);
                            measureScaleData.setLeftWeight(this.leftWeight);
                            measureScaleData.setMeasureTime(date);
                            measureUser.setUserIndex(userIndex);
                            if (!isMeasureBodyFat) {
                                callback.getStableWeightData(weight);
                            }
                        }
                    }

                }
                // Dropping partial composition data keeps the next 0xA5 pair aligned with the
                // frame just handled.
                bodyDatas.clear();

                break;

            // Joins two consecutive 0xA5 frames. For example, 20 plus 20 bytes gives 40, which
            // passes the 39-byte check. A shorter pair has already been polled, so it is
            // discarded.
            case (byte) 0XA5: {
                bodyDatas.offer(value);
                if (bodyDatas.size() == 2) {
                    byte[] firstData = bodyDatas.poll();
                    byte[] secondData = bodyDatas.poll();
                    int length = firstData.length + secondData.length;
                    byte[] value25 = new byte[length];
                    System.arraycopy(firstData, 0, value25, 0, firstData.length);
                    System.arraycopy(secondData, 0, value25, firstData.length, secondData.length);
                    if (length < 39) {
                        QNLogUtils.logAndWrite(TAG, "人体成分返回数据长度异常：" + length);
                        return;
                    }
                    decodeMeasureData(value25);
                }
                break;
            }
            case (byte) 0XA7: {
                // Clearing the flag allows another write. A non-zero result stores the configured
                // unit, so later frames stop writing it. A result of 0 leaves the unit unchanged,
                // so the next non-final frame writes again.
                isSetUnit = false;
                int result = value[2] & 0xFF;
                QNLogUtils.logAndWrite(TAG, "单位设置结果：" + result);
                if (result != 0) {
                    BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
                    mScaleInfo.setScaleUnit(scaleConfig.getScaleUnit());
                }
                break;
            }
            // Byte 1 is the RSSI, and byte 2 holds the position in its high nibble and the total
            // in its low nibble. The payload runs from byte 3 up to, but not including, the last
            // byte; for example, a 20-byte frame yields 16 payload bytes. Every frame is
            // acknowledged with byte 2.
            case 0x56: {
                byte rssi = value[1];
                int position = value[2] >> 4 & 0x0f;
                int total = value[2] & 0x0f;
                byte[] valueBytes = new byte[value.length - 4];
                System.arraycopy(value, 3, valueBytes, 0, valueBytes.length);
                ssidList.offer(valueBytes);
                callback.writeWifiReply(value[2]);
                if (position == total) {
                    StringBuilder ssid = new StringBuilder();
                    // The slices are joined only when the number queued equals the position of the
                    // last frame; otherwise the queue is cleared and no network is reported.
                    if (!ssidList.isEmpty() && ssidList.size() == position) {
                        List<Byte> ssidBytes = new ArrayList<>();
                        for (int i = 0; i < position; i++) {
                            byte[] values = ssidList.poll();
                            int len = values.length;
                            for (int j = 0; j < len; j++) {
                                ssidBytes.add(values[j]);
                            }
                        }
                        // Unboxes the collected bytes into a plain array for Base64 decoding.
                        Byte[] userRecordsByteObject = ssidBytes.toArray(new Byte[ssidBytes.size()]);
                        byte[] ssidArr = new byte[userRecordsByteObject.length];
                        for (int p = 0; p < userRecordsByteObject.length; p++) {
                            ssidArr[p] = userRecordsByteObject[p];
                        }
                        // The decoded bytes become the SSID using the platform default charset.
                        String name = new String(Base64.decode(ssidArr, Base64.NO_WRAP));
                        ssid.append(name);
                    } else {
                        ssidList.clear();
                    }

                    if (!TextUtils.isEmpty(ssid.toString())) {
                        WSPWiFIInfo wiInfo = new WSPWiFIInfo();
                        wiInfo.setRssi(rssi);
                        wiInfo.setWifiName(ssid.toString());
                        callback.onFetchWifiInfo(wiInfo);
                        QNLogUtils.logAndWrite(TAG, "收到WiFi信息：" + wiInfo);
                    }
                }
                break;
            }

            case 0x58: {
                callback.writeWifiScanOver();
                break;
            }

            // The reply to the start command stops the retries and refills the attempt counter.
            // Byte 2 equal to 1 continues with the first name chunk.
            case 0x61: {
                intervalNum = 3;
                mHandler.removeCallbacks(startWifiRunnable);
                if (value[2] != 1) {
                    changeMeasureState(21);
                    callback.getWifiException(1243);
                } else {
                    buildWIFICmd(true);
                }
                break;
            }

            case 0x63: {
                // Replies that arrive before any name chunk has been sent are ignored.
                if (mWIFINameList == null || mNum == 0) {
                    return;
                }

                // While chunks remain, the next one is sent. After the last one, the password
                // phase is announced with 0x64 and the number of password chunks, and mNum is
                // reset.
                if (mNum != mWIFINameList.size()) {
                    buildWIFICmd(true);
                } else {
                    QNLogUtils.logAndWrite(TAG, "发送设置wifi名字的命令完成");
                    if (mWIFISecretList != null) {
                        mNum = 0;
                        byte[] cmd = CmdBuilder.buildCmd(0x64, mWIFISecretList.size());
                        callback.onWriteWIFIData(cmd);
                    } else {
                        changeMeasureState(21);
                        callback.getWifiException(1243);
                    }
                }
                break;
            }

            case 0x65: {
                // On success the first password chunk is sent, starting from mNum 0.
                if (value[2] != 1) {
                    changeMeasureState(21);
                    callback.getWifiException(1243);
                } else {
                    buildWIFICmd(false);
                }
                break;
            }

            case 0x67: {
                if (mWIFISecretList == null || mNum == 0) {
                    return;
                }

                // With no password, mNum is 1 after the number-only step and the list size is 0,
                // so the second test fails. Control then goes straight to the server phase.
                if (mNum != mWIFISecretList.size() && mNum <= mWIFISecretList.size()) {
                    buildWIFICmd(false);
                } else {
                    QNLogUtils.logAndWrite(TAG, "发送设置wifi秘钥命令完成");
                    changeMeasureState(30);
                    serverNum = 0;
                    // Announces the server URL phase with the number of server chunks, which the
                    // scale acknowledges with 0x69.
                    byte[] cmd = CmdBuilder.buildCmd(0x68, serverUrlList.size());
                    callback.onWriteWIFIData(cmd);
                    QNLogUtils.logAndWrite(TAG, "启动服务器配置的命令");
                }
                break;
            }

            case 0x69: {
                if (value[2] != 1) {
                    QNLogUtils.logAndWrite(TAG, "server ip设置失败");
                    changeMeasureState(31);
                    callback.getWifiException(1243);
                } else {
                    // A positive reply sends server chunk 0; each 0x6B acknowledgement then sends
                    // the next.
                    buildServerCmd(0);
                }
                break;
            }
            case 0x6B: {
                if (serverUrlList == null || serverNum == 0) {
                    return;
                }

                // After the last server chunk, serverNum is reset and the OTA phase is announced
                // with 0x6E and the number of OTA chunks.
                if (serverNum != serverUrlList.size()) {
                    buildServerCmd(0);
                } else {
                    serverNum = 0;
                    QNLogUtils.logAndWrite(TAG, "serverURL数据发送完成");
                    byte[] cmd = CmdBuilder.buildCmd(0x6E, fotalUrlList.size());
                    callback.onWriteWIFIData(cmd);
                }
                break;
            }

            case 0x6F: {
                if (value[2] != 1) {
                    QNLogUtils.logAndWrite(TAG, "启动fotaurl设置失败");
                    changeMeasureState(31);
                    callback.getWifiException(1243);
                } else {
                    // A positive reply sends OTA chunk 0; each 0x71 acknowledgement then sends the
                    // next.
                    buildServerCmd(1);
                }
                break;
            }

            case 0x71: {
                if (fotalUrlList == null || serverNum == 0) {
                    return;
                }

                // After the last OTA chunk, the whole key is sent in one 0x72 command built by
                // buildCmdOther, without splitting it into chunks.
                if (serverNum != fotalUrlList.size()) {
                    buildServerCmd(1);
                } else {
                    serverNum = 0;
                    QNLogUtils.logAndWrite(TAG, "fotaurl数据发送完成");
                    byte[] encryptionKeyByte = ConvertUtils.strToAscii(encryptionKey);
                    byte[] cmd = CmdBuilder.buildCmdOther(0x72, 1, ConvertUtils.bytes2Ints(encryptionKeyByte));
                    callback.onWriteWIFIData(cmd);
                }
                break;
            }

            case 0x73: {
                // The key reply ends the server configuration with state 32 on success, or with
                // state 31 and error 1243 on failure.
                if (value[2] != 1) {
                    QNLogUtils.logAndWrite(TAG, "加密密钥设置失败");
                    changeMeasureState(31);
                    callback.getWifiException(1243);
                } else {
                    changeMeasureState(32);
                    QNLogUtils.logAndWrite(TAG, "加密密钥设置成功");
                    QNLogUtils.logAndWrite(TAG, "WIFI服务器配置完成");
                }
                break;
            }

            // Result of the scale joining the network. It is answered with 0x75 whether it
            // succeeded or failed.
            case 0X74: {
                if (value[2] != 1) {
                    changeMeasureState(21);
                    QNLogUtils.logAndWrite(TAG, "秤端配网失败");
                    callback.getWifiException(1240);
                } else {
                    QNLogUtils.logAndWrite(TAG, "秤端配网成功");
                    changeMeasureState(22);
                    callback.setWIFISuccess();
                }
                byte[] cmd = CmdBuilder.buildCmd(0x75, 1);
                callback.onWriteWIFIData(cmd);
                break;
            }
            case 0x77: {
                // Byte 2 equal to 1 reports the scale as connected to Wi-Fi; the callback gets the
                // same test.
                if (value[2] != 1) {
                    QNLogUtils.logAndWrite(TAG, "秤端与wifi未连接");
                } else {
                    QNLogUtils.logAndWrite(TAG, "秤端与wifi已连接");
                }
                callback.getWIFIConnectStatus(value[2] == 1);
                break;
            }

            case (byte) 0XA1: {
                // The time sync result is only logged.
                boolean timeResult = (value[2] & 0xFF) == 1;
                QNLogUtils.logAndWrite(TAG, "同步时间结果返回，timeResult=" + timeResult);
                break;
            }
            // Byte 2 selects the operation: 1 registers a user, 2 visits a user, and any other
            // value is treated as a delete.
            case (byte) 0XA3: {
                // 用户操作结果,0X01注册用户，0X02-访问用户，0X03-删除用户
                int type = value[2];
                // 结果，0- 失败；1- 成功
                int result = value[3];
                // 用户索引 - 0-255
                int userIndex = value[4] & 0xFF;
                boolean success = (result == 1);
                // A successful registration writes the new index into mUser and asks for a user
                // info sync before the result callback. On failure, only the user id is reported.
                if (type == 1) {
                    UserRegisterResult resultObj = new UserRegisterResult();
                    resultObj.setSuccess(success);
                    // userIndex - 注册的用户索引
                    if (success) {
                        resultObj.setUserIndex(userIndex);
                        resultObj.setUserId(mUser.getUserId());
                        mUser.setUserIndex(userIndex);
                        mUser.setNeedSyncUserInfo(true);
                        callback.onNeedSyncUserInfo(mUser);
                        QNLogUtils.logAndWrite(TAG, "注册用户成功,userIndex=" + userIndex);
                    } else {
                        resultObj.setUserId(mUser.getUserId());
                        QNLogUtils.logAndWrite(TAG, "注册用户失败，超过秤端最大用户");
                    }
                    callback.getUserRegisterResult(resultObj);
                    return;
                }

                if (type == 2) {
                    // 访问用户
                    int resultType = result & 0xFF;
                    UserVisitResult visitResult = new UserVisitResult();
                    visitResult.setUserIndex(userIndex);
                    visitResult.setVisitResult(resultType);
                    callback.getUserVisitResult(visitResult);
                    QNLogUtils.logAndWrite(TAG, "用户(" + userIndex + ")访问结果：" + resultType + "，1-访问成功，4-访问失败（UserIndex 错误）5-访问失败（Key错误)");
                    changeMeasureState(5);
                    return;
                }

                // 删除用户
                UserDeleteResult deleteResult = new UserDeleteResult();
                // The raw byte 3 is passed on as the delete result, and a user info sync is
                // requested in both cases.
                deleteResult.setDeleteResult(value[3]);
                callback.getUserDeleteResult(deleteResult);
                QNLogUtils.logAndWrite(TAG, "删除用户结果： " + success);
                QNLogUtils.logAndWrite(TAG, "开始同步用户信息");
                callback.onNeedSyncUserInfo(mUser);
                break;

            }
            default:
                break;
        }
    }

    @Override
    public void decode(BluetoothGattCharacteristic characteristic, int mCurrentIndex) {
        byte[] value = characteristic.getValue();
        if (value == null) {
            return;
        }
        decodeData(characteristic.getUuid(), value);
    }

}
