/*
 * Decodes notification packets from a BLE height-and-weight scale and drives the command exchange
 * with it, keyed on the first byte of each packet. An info packet (18) sets the capability flags,
 * sends unit and user settings, and then schedules time sync, a stored-record request and a
 * battery read. Measurement packets (16) move the measure state and pass built results to the
 * callback, and history packets (35) collect into storeList. WiFi setup starts in sendWIFIInfo,
 * which splits the name, password and URLs into 16-byte chunks. After that each scale reply
 * triggers the next write, with mNum and serverNum as the shared chunk cursors and mHandler
 * running every delayed step.
 */
package com.dravanex.heightscale.decoder;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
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
import java.util.List;
import java.util.UUID;

public class HeightScaleDecoderImpl extends MeasureDecoder implements HeightScaleDecoder {

    private static final String TAG = "HeightScaleDecoderImpl";

    protected HeightScaleDecoderCallBack callback;
    /**
     * Epoch seconds, set when the delayed time-sync task runs, not when the info packet arrives.
     */
    private long currentTime = 0;
    private boolean hasSendStartMeasure;
    /**
     * History beans collected from 35 packets; nothing in this class clears it, so later batches
     * append to earlier ones.
     */
    private List<ScaleMeasuredBean> storeList = new ArrayList<>();
    private ScaleInfo mScaleInfo;
    /**
     * Divisor for raw weights: 100 when bit 0 of info byte 10 is set, otherwise 10.
     */
    private double weightRatio = 100;
    private boolean isSupportHeart;
    private boolean isSupportBattery;
    private boolean isSupportJin;
    private boolean isSupportSt;
    /**
     * Scale type from byte 2 of the info packet; it is passed into every config, time, store and
     * over command.
     */
    private int scaleType;
    /**
     * Record count announced in info byte 13; a history batch is delivered when a record's index
     * byte equals it.
     */
    private int storeCount;
    /**
     * Height in tenths converted to whole units, written by both live and history packets, e.g.
     * raw 1705 becomes 170.5.
     */
    private double height;

    /**
     * Last real-time weight and its arrival time, used to judge whether a stable reading had a
     * full resistance measurement.
     */
    private double lastRealTimeWeight;
    private long lastRealTimeWeightTime;

    /**
     * Retry spacing for the open-WiFi command: sends at 0, 400 and 800 ms, and the run at 1200 ms
     * gives up.
     */
    private static final long INTERVAL_MILLS = 400;
    /**
     * Count of name or password chunks already sent; after each send it also equals the 1-based
     * sequence number written into that command.
     */
    private int mNum;
    /**
     * WIFI名称列表
     */
    private ArrayList<byte[]> mWIFINameList;
    /**
     * WIFI秘钥列表
     */
    private ArrayList<byte[]> mWIFISecretList;
    /**
     * 发送开启wifi配网命令的剩余次数
     */
    private int intervalNum = 3;

    /**
     * 发送开启wifi配网命令
     */
    private Runnable startWifiRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run sends open-WiFi (96) with the name chunk count and then reschedules itself.
            // Only a 97 reply, which removes the pending run, stops the cycle before the retry
            // budget runs out and the state is set to 21.
            if (intervalNum <= 0) {
                QNLogUtils.error(TAG, "已经发送了三次启动wifi配网的命令了");
                changeMeasureState(21);
                return;
            }
            // Restarts name chunking from the first chunk for each attempt.
            mNum = 0;
            byte[] cmd = CmdBuilder.buildCmd(96, mWIFINameList.size());
            callback.onWriteScaleData(null, cmd);
            intervalNum--;
            QNLogUtils.logAndWrite(TAG, "发送开启wifi配网命令");
            mHandler.postDelayed(startWifiRunnable, INTERVAL_MILLS);
        }
    };

    /**
     * Seeds mScaleInfo with the scale category and the configured unit; the versions are filled in
     * later by the first full info packet.
     */
    public HeightScaleDecoderImpl(BleScale scale, BleUser user, final HeightScaleDecoderCallBack callback) {
        super(scale, user, callback);
        this.callback = callback;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(scale.getScaleCategory());
        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        mScaleInfo.setScaleUnit(config.getScaleUnit());
    }

    /**
     * 设置秤参数
     */
    private void setScaleConfig(UUID uuid, int mUnit, int lightType) {
        // Maps the configured unit to one the scale supports: 2 is kept, 4 falls back to 1 without
        // jin support, 8 falls back to 2 without st support, and any other value becomes 1. It
        // relies on the flags that the info packet sets just before this call.
        int scaleUnit = 1;
        switch (mUnit) {
            case 2:
                scaleUnit = 2;
                break;
            case 4:
                if (isSupportJin) {
                    scaleUnit = 4;
                } else {
                    scaleUnit = 1;
                }
                break;
            case 8:
                if (isSupportSt) {
                    scaleUnit = 8;
                } else {
                    scaleUnit = 2;
                }
                break;
        }
        int height = mUser.getHeight();// 用户身高
        int age = mUser.calcAge();
        // Stored gender 1 is sent as 0, and every other value is sent as 1.
        int gender = 1 == mUser.getGender() ? 0 : 1;
        byte[] cmd = CmdBuilder.buildCmd(19, scaleType, scaleUnit, lightType, height, age, gender);
        callback.onWriteScaleData(uuid, cmd);
    }

    /**
     * Builds a fresh BleUser holding only these six fields for live results; history beans use
     * mUser directly instead.
     */
    private BleUser buildUser() {
        BleUser bleUser = new BleUser();
        bleUser.setAthleteType(mUser.getAthleteType());
        bleUser.setBirthday(mUser.getBirthday());
        bleUser.setHeight(mUser.getHeight());
        bleUser.setGender(mUser.getGender());
        bleUser.setUserId(mUser.getUserId());
        bleUser.setClothesWeight(mUser.getClothesWeight());
        return bleUser;
    }

    /**
     * 构建WIFI配网命令
     */
    private void buildWIFICmd(boolean isName) {
        // Sends the chunk at mNum and then advances it. With two chunks, the first call sends
        // chunk 0 as sequence 1, the second sends chunk 1 as sequence 2, and a third only logs. An
        // empty list still sends one command with sequence 1 and no payload.
        byte[] cmd;
        int cmdId;
        ArrayList<byte[]> list;
        if (isName) {
            cmdId = 98;
            list = mWIFINameList;
            QNLogUtils.logAndWrite(TAG, "发送设置wifi名称命令");
        } else {
            cmdId = 102;
            list = mWIFISecretList;
            QNLogUtils.logAndWrite(TAG, "发送设置wifi密码命令");
        }
        if (list == null) {
            QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令数据异常");
            return;
        }
        if (!list.isEmpty()) {
            if (mNum > list.size() - 1) {
                QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令条数异常");
                return;
            }
            int[] bytes = ConvertUtils.bytes2Ints(list.get(mNum));
            mNum++;
            cmd = CmdBuilder.buildCmd(cmdId, mNum, bytes);
        } else {
            mNum++;
            cmd = CmdBuilder.buildCmd(cmdId, mNum);
        }
        callback.onWriteScaleData(null, cmd);
    }

    /**
     * 构建配置服务器url的命令
     */
    private void buildServerCmd(int type) {
        // Type 0 sends server-URL chunks (106) and any other type sends fota-URL chunks (112),
        // sharing the serverNum cursor. Unlike the WiFi chunks, a null or empty list sends
        // nothing.
        byte[] cmd;
        int cmdId;
        ArrayList<byte[]> list;
        if (type == 0) {
            cmdId = 106;
            list = serverUrlList;
            QNLogUtils.logAndWrite(TAG, "发送设置server URL命令");
        } else {
            cmdId = 112;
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
        int[] bytes = ConvertUtils.bytes2Ints(list.get(serverNum));
        serverNum++;
        cmd = CmdBuilder.buildCmd(cmdId, serverNum, bytes);
        callback.onWriteScaleData(null, cmd);
    }


    /**
     * Drops null packets, then hands the rest to decodeData.
     */
    @RequiresApi(api = 18)
    @Override
    public void decode(UUID uuid, byte[] value) {
        if(value == null){
            return;
        }
        decodeData(uuid, value);
    }

    @Override
    public void decodeData(UUID uuid, byte[] data) {
        if (data == null) {
            return;
        }
        // Scale replies to provisioning steps use the command id plus one, e.g. 97 answers 96 and
        // 99 answers 98.
        switch (data[0]) {
            case 18:
                // scaleType is taken before the length check, so a short info packet still updates
                // it but changes nothing else.
                scaleType = ConvertUtils.byte2Int(data[2]);
                if (data.length < 15) {
                    return;
                }
                storeCount = data[13];
                // State 5 is raised once per decoder, and only while the BLE state is 1.
                if (!hasSendStartMeasure && mBleState == 1) {
                    hasSendStartMeasure = true;
                    changeMeasureState(5);
                }
                scaleVersion = data[9];
                bleVersion = data[11];
                mScaleInfo.setBleVersion(bleVersion);
                mScaleInfo.setScaleVersion(scaleVersion);
                RealScaleInfoManager manager = RealScaleInfoManager.getInstance();
                RealScaleInfoListener listener = manager.getRealScaleInfoListener();
                if (listener != null) {
                    listener.onScaleInfo(mScaleInfo);
                }

                // Bits of byte 10: bit 0 is 100 g resolution, bit 1 jin, bit 2 st, bit 4 battery
                // and bit 5 heart rate. For example, 0x21 gives ratio 100 with heart-rate support
                // and no battery, jin or st.
                boolean is_100g = ((data[10] & 0x01) == 0x01);
                weightRatio = (is_100g ? 100 : 10);

                isSupportBattery = ((data[10] >> 4) & 0x01) == 0x01; // 是否有电池
                isSupportHeart = ((data[10] >> 5) & 0x01) == 0x01; // 是否有心率
                isSupportJin = ((data[10] >> 1) & 0x01) == 0x01; // 是否有斤单位
                isSupportSt = ((data[10] >> 2) & 0x01) == 0x01; //是否有st单位

                BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
                // Without a config, unit 1 and light interval 0x10 are used.
                int unit = config == null ? 1 : config.getScaleUnit();
                int lightInterval = config == null ? 0x10 : config.getLightInterval();

                // This must stay after the flag parsing above, because the unit fallbacks read
                // isSupportJin and isSupportSt.
                setScaleConfig(uuid, unit, lightInterval);
                // 开始设置秤时间
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        currentTime = System.currentTimeMillis() / 1000;
                        // Packs the seconds little-endian into four bytes, e.g. 0x5F00AA01 becomes
                        // 0x01, 0xAA, 0x00, 0x5F.
                        int[] time = new int[4];
                        for (int i = 0; i < 4; i++) {
                            time[i] = (int) (currentTime >> (8 * i) & 0xff);
                        }
                        byte[] cmd = CmdBuilder.buildCmd(32, scaleType, time);
                        callback.onWriteScaleData(uuid, cmd);
                    }
                }, 300);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // storeCount is read when the task runs, 600 ms after the packet.
                        if (storeCount > 0) {
                            byte[] cmd = CmdBuilder.buildCmd(34, scaleType);
                            callback.onWriteScaleData(uuid, cmd);
                        }
                    }
                }, 600);

                callback.isHeartRateScale(isSupportHeart);
                if (isSupportBattery) {
                    // 有电池
                    QNLogUtils.log(TAG, "充电款秤");
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            QNLogUtils.log(TAG, "发送读取命令");
                            callback.readBattery(uuid);
                        }
                    }, 100);
                } else {
                    // 纯电池存储
                    callback.onGetBatteryInfo(-1);
                }
                break;
            case 16:
                if (data.length < 16) {
                    return;
                }
                // Raw weight from bytes 3–4 is scaled by weightRatio; byte 5 selects one of the
                // sub-states handled below, from 0 to 5.
                double weightData = decodeWeight(ConvertUtils.bytes2Int(data[3], data[4]), weightRatio);
                height = ConvertUtils.bytes2Int(data[11], data[12]) * 0.1;
                int weightMeasureState = data[5];
                int r50 = ConvertUtils.bytes2Int(data[6], data[7]);
                int r500 = ConvertUtils.bytes2Int(data[8], data[9]);

                if (weightMeasureState == 0) {
                    // 实时体重
                    changeMeasureState(6);
                    // Remembers this reading so the stable packet can compare weight and elapsed
                    // time.
                    lastRealTimeWeight = weightData;
                    lastRealTimeWeightTime = System.currentTimeMillis();
                    callback.onGetRealTimeWeight(weightData, 0);
                } else if (weightMeasureState == 1) {
                    // 稳定体重
                    byte[] cmd = CmdBuilder.buildOverCmd(scaleType, 16);
                    callback.onWriteScaleData(uuid, cmd);
                    r50 = r50 >= 60000 ? 0 : r50;
                    r500 = r500 >= 60000 ? 0 : r500;
                    // True only for an exactly equal weight with at least 4500 ms since the last
                    // real-time packet. A real-time 62.4 followed 5000 ms later by a stable 62.4
                    // gives true; 3000 ms later gives false.
                    boolean isMeasureResistance = lastRealTimeWeight == weightData && System.currentTimeMillis() - lastRealTimeWeightTime >= 4500;
                    QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量：" + isMeasureResistance);
                    QNLogUtils.logAndWrite(TAG, "本次01测量时的阻抗：" + "resistance50：" + r50 + "  resistance500：" + r500);
                    BleScaleData bleScaleData = buildData(weightData, Calendar.getInstance().getTime(), r50, r500, isMeasureResistance);
                    bleScaleData.setHeight(height);
                    if (height > 0) {
                        bleScaleData.setHeightMode(2);
                    }
                    ScaleMeasuredBean scaleMeasuredBean = buildBean(bleScaleData, buildUser());
                    // Heart-rate scales enter state 8 and wait for a sub-state 2 packet to carry
                    // the result. Other scales deliver now unless the state is already 9, so each
                    // result is delivered once. getStableWeightData is called on both paths.
                    if (isSupportHeart) {
                        changeMeasureState(8);
                    } else {
                        if (mBleState != 9) {
                            changeMeasureState(9);
                            callback.onGetData(scaleMeasuredBean);
                        }
                    }
                    callback.getStableWeightData(weightData);
                } else if (weightMeasureState == 2) {
                    // 阻抗测量
                    byte[] cmd = CmdBuilder.buildOverCmd(scaleType, 16);
                    callback.onWriteScaleData(uuid, cmd);
                    r50 = r50 >= 60000 ? 0 : r50;
                    r500 = r500 >= 60000 ? 0 : r500;
                    // Sub-state 2 adds the heart rate from byte 10, read unsigned, and delivers
                    // only if the state is not already 9.
                    boolean isMeasureResistance = lastRealTimeWeight == weightData && System.currentTimeMillis() - lastRealTimeWeightTime >= 4500;
                    QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量：" + isMeasureResistance);
                    BleScaleData bleScaleData = buildData(weightData, Calendar.getInstance().getTime(), r50, r500, isMeasureResistance);
                    bleScaleData.setHeight(height);
                    bleScaleData.setHeartRate(data[10] & 0xff);
                    ScaleMeasuredBean scaleMeasuredBean = buildBean(bleScaleData, buildUser());
                    if (mBleState == 9) {
                        break;
                    }
                    changeMeasureState(9);
                    callback.onGetData(scaleMeasuredBean);
                } else if (weightMeasureState == 3) {
                    // 实时测量身高
                    int realTimeHeight = ConvertUtils.bytes2Int(data[11], data[12]);
                    QNLogUtils.logAndWrite(TAG, "实时身高为：" + realTimeHeight);
                    callback.getRealTimeHeight(realTimeHeight);
                } else if (weightMeasureState == 4) {
                    // 测量身高模式完成
                    int type = (data[15] & 0xff) + 1;
                    if (data[15] == 0) {
                        byte[] cmd = CmdBuilder.buildOverCmd(scaleType, 16);
                        callback.onWriteScaleData(uuid, cmd);
                        r50 = r50 >= 60000 ? 0 : r50;
                        r500 = r500 >= 60000 ? 0 : r500;
                        // A combined height-and-weight result is always marked as having no full
                        // resistance measurement.
                        boolean isMeasureResistance = false;
                        QNLogUtils.logAndWrite(TAG, "本次身高体重测量没有完整的阻抗测量");
                        QNLogUtils.logAndWrite(TAG, "本次04测量时的阻抗：" + "resistance50：" + r50 + "  resistance500：" + r500);
                        BleScaleData bleScaleData = buildData(weightData, Calendar.getInstance().getTime(), r50, r500, isMeasureResistance);
                        bleScaleData.setHeight(height);
                        bleScaleData.setHeightMode(type);
                        bleScaleData.setHeartRate(data[10] & 0xff);
                        ScaleMeasuredBean scaleMeasuredBean = buildBean(bleScaleData, buildUser());
                        if (mBleState == 9) {
                            break;
                        }
                        // A zero height reports a height failure instead of data and leaves the
                        // state unchanged.
                        if (height > 0) {
                            changeMeasureState(9);
                            callback.onGetData(scaleMeasuredBean);
                        } else {
                            callback.getRealTimeHeightFail();
                            QNLogUtils.logAndWrite(TAG, "身高为0，身高一体机测量失败");
                        }
                    } else if (data[15] == 1) {
                        // 延时进入阻抗测量模式
                        mHandler.removeCallbacks(measureResistanceAction);
                        if (weightData > 0) {
                            mHandler.postDelayed(measureResistanceAction, 1500);
                        }
                    }
                } else if (weightMeasureState == 5) {
                    // 身高测量失败
                    callback.getRealTimeHeightFail();
                    QNLogUtils.logAndWrite(TAG, "身高一体机测量失败");
                }
                break;
            case 35:
                // 历史数据
                double stotreWeightData = decodeWeight(ConvertUtils.bytes2Int(data[8], data[9]), weightRatio);
                height = ConvertUtils.bytes2Int(data[15], data[16]) * 0.1;
                int hisType = (data[17] & 0xff);
                // A zero weight carries no record; it can still finish the batch when its index
                // matches storeCount.
                if (stotreWeightData == 0) {
                    if (data[3] == storeCount && storeList.size() > 0) {
                        callback.onGetStoreData(storeList);
                    }
                    return;
                }
                // 小端模式
                int dataTimes = ((((data[7] << 24) & 0xff000000) | ((data[6] << 16) & 0x00ff0000) | ((data[5] << 8) & 0x0000ff00) | (data[4] & 0x000000ff)));
                long time = dataTimes * 1000L;
                QNLogUtils.logAndWrite(TAG, "测量时间戳为：" + time);
                // 阻抗
                int r502 = ConvertUtils.bytes2Int(data[10], data[11]);
                int r5002 = ConvertUtils.bytes2Int(data[12], data[13]);
                r502 = r502 >= 60000 ? 0 : r502;
                r5002 = r5002 >= 60000 ? 0 : r5002;

                Date date = new Date(time);
                boolean isMeasureResistance = false;
                BleScaleData bleScaleData = buildData(stotreWeightData, date, r502, r5002, isMeasureResistance);
                bleScaleData.setHeight(height);
                bleScaleData.setHeightMode(hisType);
                // Byte 14 is used as heart rate only when the info packet reported heart support.
                if (isSupportHeart) {
                    bleScaleData.setHeartRate(data[14] & 0xff);
                }
                ScaleMeasuredBean scaleMeasuredBean = buildBean(bleScaleData, mUser);
                storeList.add(scaleMeasuredBean);
                QNLogUtils.log(TAG, "storeList:" + storeList.size());

                // The batch is handed over when this record's index equals the announced count.
                if (data[3] == storeCount && storeList.size() > 0) {
                    callback.onGetStoreData(storeList);
                }
                break;
            case 97:
                // Any 97 reply stops the open-WiFi retries and restores three tries. A non-1
                // status fails with state 21; otherwise the first name chunk is sent.
                intervalNum = 3;
                mHandler.removeCallbacks(startWifiRunnable);
                if (data[2] != 0x01) {
                    changeMeasureState(21);
                } else {
                    buildWIFICmd(true);
                }
                break;
            case 99:
                // A nonzero mNum shows that a name chunk was sent. After the last name chunk, mNum
                // resets and the password phase opens with 100 and the password chunk count.
                if (mWIFINameList != null && mNum != 0) {
                    if (mNum == mWIFINameList.size()) {
                        QNLogUtils.logAndWrite(TAG, "发送设置wifi名字的命令完成");
                        if (mWIFISecretList != null) {
                            mNum = 0;
                            byte[] cmd = CmdBuilder.buildCmd(100, mWIFISecretList.size());
                            callback.onWriteScaleData(uuid, cmd);
                        } else {
                            changeMeasureState(21);
                        }
                    } else {
                        buildWIFICmd(true);
                    }
                }
                break;
            case 103:
                if (mWIFISecretList != null && mNum != 0) {
                    // The greater-than test covers an empty password: its single empty command
                    // leaves mNum at 1 against a list size of 0. Finishing sets state 30 and
                    // resets serverNum for the URL steps.
                    if (mNum == mWIFISecretList.size() || mNum > mWIFISecretList.size()) {
                        QNLogUtils.logAndWrite(TAG, "发送设置wifi秘钥命令完成");
                        changeMeasureState(30);
                        serverNum = 0;
                    } else {
                        buildWIFICmd(false);
                    }
                }
                break;
            case 101:
                // 01 is an octal literal equal to 1. A successful open-password reply sends the
                // first password chunk.
                if (data[2] != 01) {
                    changeMeasureState(21);
                } else {
                    buildWIFICmd(false);
                }
                break;
            case 105:
                // 105 answers the start-server command (104); success sends the first server-URL
                // chunk and failure sets state 31.
                if (data[2] != 1) {
                    QNLogUtils.logAndWrite(TAG, "server ip设置失败");
                    changeMeasureState(31);
                } else {
                    buildServerCmd(0);
                }
                break;
            case 107:
                // After the last server chunk, the cursor resets and the fota phase opens with 110
                // and the fota chunk count.
                if (serverUrlList != null && serverNum != 0) {
                    if (serverNum == serverUrlList.size()) {
                        serverNum = 0;
                        QNLogUtils.logAndWrite(TAG, "serverURL数据发送完成");
                        byte[] cmd = CmdBuilder.buildCmd(110, fotalUrlList.size());
                        callback.onWriteScaleData(uuid, cmd);
                    } else {
                        buildServerCmd(0);
                    }
                }
                break;
            case 111:
                if (data[2] != 1) {
                    QNLogUtils.logAndWrite(TAG, "启动fotaurl设置失败");
                    changeMeasureState(31);
                } else {
                    buildServerCmd(1);
                }
                break;
            case 113:
                if (fotalUrlList != null && serverNum != 0) {
                    if (serverNum == fotalUrlList.size()) {
                        serverNum = 0;
                        QNLogUtils.logAndWrite(TAG, "fotaurl数据发送完成");
                        // After the last fota chunk, the encryption key is sent as its ASCII bytes
                        // in a single 114 command.
                        int[] key = ConvertUtils.bytes2Ints(ConvertUtils.strToAscii(encryptionKey));
                        byte[] cmd = CmdBuilder.buildCmdOther(114, 1, key);
                        callback.onWriteScaleData(uuid, cmd);
                    } else {
                        buildServerCmd(1);
                    }
                }
                break;
            case 115:
                if (data[2] != 1) {
                    QNLogUtils.logAndWrite(TAG, "加密密钥设置失败");
                    changeMeasureState(31);
                } else {
                    // On key success, state 32 is raised and then 22, in that order.
                    changeMeasureState(32);
                    changeMeasureState(22);
                    QNLogUtils.logAndWrite(TAG, "加密密钥设置成功");
                    QNLogUtils.logAndWrite(TAG, "WIFI服务器配置完成");
                    QNLogUtils.logAndWrite(TAG, "秤端配网成功，流程完成");
                }
                break;
            case 116:
                // 116 reports the scale's network join. Success sends 117 and, 100 ms later,
                // starts server setup with 104 and the server chunk count.
                if (data[2] != 1) {
                    // 失败
                    changeMeasureState(21);
                    QNLogUtils.logAndWrite(TAG, "秤端连接网络失败");
                } else {
                    // 成功
                    QNLogUtils.logAndWrite(TAG, "秤端连接网络成功");
                    byte[] cmd = CmdBuilder.buildCmd(117, 1);
                    callback.onWriteScaleData(uuid, cmd);

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            byte[] cmd = CmdBuilder.buildCmd(104, serverUrlList.size());
                            callback.onWriteScaleData(uuid, cmd);
                            QNLogUtils.logAndWrite(TAG, "启动服务器配置的命令");
                        }
                    }, 100);
                }
                break;
            case 119:
                // 119 reports WiFi status: state 34 when connected, 35 otherwise.
                if (data[2] != 1) {
                    changeMeasureState(35);
                    QNLogUtils.logAndWrite(TAG, "wifi未连接");
                } else {
                    changeMeasureState(34);
                    QNLogUtils.logAndWrite(TAG, "wifi已成功");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean sendWIFIInfo(HeightScaleWiFIInfo info) {
        String mWIFIName = info.getWifiName();
        String mWIFISecret = info.getWifiPassword();
        String serverUrl = info.getServerUrl();
        String fotaUrl = info.getFotaUrl();
        String mEncryptionKey = info.getEncryptionKey();
        // Only a mask is logged in place of the password.
        QNLogUtils.logAndWrite(TAG, "设置的wifi名称为：" + mWIFIName + "，密码为：" + (TextUtils.isEmpty(mWIFISecret) ? "" : "******") + ",serverUrl:" + serverUrl + ",fotaUrl:" + fotaUrl);
        if (mWIFIName == null) {
            QNLogUtils.logAndWrite(TAG, "WIFI名称为空，不能设置");
            changeMeasureState(201);
            return false;
        }
        byte[] secretTemp;
        int limitSize = 32;
        if (TextUtils.isEmpty(mWIFISecret)) {
            secretTemp = new byte[0];
        } else {
            secretTemp = ConvertUtils.strToAscii(mWIFISecret);
        }
        // The name is Base64-encoded without line breaks before chunking, but the 32-character
        // limit is checked on the unencoded name.
        byte[] nameTemp = ConvertUtils.strToAscii(Base64.encodeToString(mWIFIName.getBytes(), Base64.NO_WRAP));
        if (info.getWifiName().length() > limitSize) {
            QNLogUtils.logAndWrite(TAG, "WIFI名称超过32位");
            changeMeasureState(201);
            return false;
        }
        limitSize = 64;
        if (secretTemp.length > limitSize) {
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

        if (TextUtils.isEmpty(mEncryptionKey)) {
            QNLogUtils.logAndWrite(TAG, "WIFI配置加密密钥为空");
            changeMeasureState(29);
            return false;
        }
        // 名字和密码按16位进行分包
        ArrayList<byte[]> mWIFINameList = ConvertUtils.splitArray(nameTemp, 16, 16);
        ArrayList<byte[]> mWIFISecretList;
        // An empty password becomes an empty list, which still produces one empty password command
        // during setup.
        if (secretTemp.length > 0) {
            mWIFISecretList = ConvertUtils.splitArray(secretTemp, 16, 16);
        } else {
            mWIFISecretList = new ArrayList<>();
        }
        this.mWIFINameList = mWIFINameList;
        this.mWIFISecretList = mWIFISecretList;

        // The key is kept as text and converted to ASCII only when the fota phase ends.
        encryptionKey = mEncryptionKey;

        byte[] serverUrlData = ConvertUtils.strToAscii(serverUrl);
        byte[] fotaUrlData = ConvertUtils.strToAscii(fotaUrl);

        ArrayList<byte[]> serverUrlList = ConvertUtils.splitArray(serverUrlData, 16, 16);
        ArrayList<byte[]> fotalUrlList = ConvertUtils.splitArray(fotaUrlData, 16, 16);

        this.serverUrlList = serverUrlList;
        this.fotalUrlList = fotalUrlList;
        // Resetting the cursor and retry count lets a repeated call restart the exchange from the
        // beginning.
        serverNum = 0;
        changeMeasureState(20);
        intervalNum = 3;
        mHandler.post(startWifiRunnable);
        return true;
    }


    /**
     * Set only by sendWIFIInfo; serverNum counts URL chunks sent in the current phase, as mNum
     * does for WiFi chunks.
     */
    private ArrayList<byte[]> serverUrlList;
    private ArrayList<byte[]> fotalUrlList;
    private String encryptionKey;
    private int serverNum = 0;

    /**
     * 阻抗测量模式
     */
    private Runnable measureResistanceAction = new Runnable() {
        @Override
        public void run() {
            // 开始阻抗测量模式
            if (lastRealTimeWeight != 0 && callback != null && mBleState == 6) {
                changeMeasureState(7);
            }
        }
    };

}
