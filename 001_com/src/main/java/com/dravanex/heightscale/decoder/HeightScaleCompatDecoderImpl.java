/*
 * Decodes notification frames from a height-and-weight scale and drives the multi-step command
 * exchanges the scale expects after each reply. decodeData dispatches on the first byte of each
 * frame: a configuration frame fills the support lists and feature flags and then schedules the
 * settings write, a clock sync, a stored-data request and a battery read, while measurement frames
 * reach the callback as real-time or final results. sendWIFIInfo and sendQrCodeUrl split strings
 * into chunk lists held in fields, and each acknowledgement frame handled by decodeData sends the
 * next chunk. The counters mNum, serverNum and qrCodeSendNum carry that progress from one frame to
 * the next, and delayed or retried work runs on mHandler.
 */
package com.dravanex.heightscale.decoder;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import com.dravanex.heightscale.constant.StorageMeaMode;
import com.dravanex.heightscale.constant.UserMode;
import com.dravanex.heightscale.constant.WorkMode;
import com.dravanex.heightscale.model.CompatHeightScaleConfigResult;
import com.dravanex.heightscale.model.HeightModeStatus;
import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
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
import com.dravanex.utils.QNHeightScaleLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds per-connection decoding state; every field below is written either by decodeData while
 * frames arrive or by the two public send methods, and read back on later frames.
 */
public class HeightScaleCompatDecoderImpl extends MeasureDecoder implements HeightScaleDecoder {

    /**
     * Divisor handed to decodeWeight; replaced by 100 or 10 from bit 0 of byte 8 of each
     * configuration frame (type 22).
     */
    private double weightRatio = 100;

    /**
     * Filled with MAC and versions when a configuration frame arrives, then handed to the
     * RealScaleInfoListener if one is registered.
     */
    private ScaleInfo mScaleInfo;

    /**
     * Same object passed to the superclass, kept here with its height-scale type so the
     * height-specific callbacks can be called.
     */
    protected HeightScaleDecoderCallBack callback;
    /**
     * Epoch seconds of the last clock sync written to the scale; set only inside the delayed sync
     * runnable.
     */
    private long currentTime = 0;

    private boolean isSupportHeart = false;//是否支持心率测量
    private boolean isSupportSwitchUserMode;//是否支持模式切换
    private boolean isSupportBattery;//是否支持电池测量
    /**
     * Filled with the values 1, 2, 4 and 8 from bits 0 to 3 of byte 5 of a configuration frame and
     * consulted by getChangeWeightUnit; it is never cleared, so a repeated configuration frame
     * appends duplicates, which contains ignores.
     */
    private final ArrayList<Byte> mSupportWeightUnitList = new ArrayList<>();//支持的体重单位
    private final ArrayList<Byte> mSupportHeightUnitList = new ArrayList<>();//支持的身高单位
    private final ArrayList<Byte> mSupportVoiceList = new ArrayList<>();//支持的语音设置
    private boolean isSupportBarcodeGun;//是否支持条形码枪
    private boolean isSupportUsb2RS232;//是否支持USB转串口

    /**
     * Taken from byte 2 of frame 18 and sent as the second field of the settings, clock-sync,
     * stored-data and over commands; it stays 0 until frame 18 arrives.
     */
    private int scaleType;//协议种类
    /**
     * Barcode payload chunks in arrival order; emptied whenever a packet with index 1 arrives, so
     * a new barcode restarts the collection.
     */
    private ConcurrentLinkedQueue<byte[]> barCodeList = new ConcurrentLinkedQueue<>();
    /**
     * Makes sure state 5 is reported once per decoder, on the first configuration frame that
     * arrives while mBleState is 1.
     */
    private boolean hasSendStartMeasure;
    /**
     * Records decoded from stored-data frames, accumulated across frames and handed over whole
     * when the last serial number is reached.
     */
    private List<ScaleMeasuredBean> storeList = new ArrayList<>();
    /**
     * Count of stored records from bytes 9 and 10 of the configuration frame; when it is 0 no
     * stored-data request is sent.
     */
    private int storeCount;
    /**
     * Buffers the packets of one stored record until both have arrived.
     */
    private ConcurrentLinkedQueue<byte[]> storeDatas = new ConcurrentLinkedQueue<>();

    /**
     * Weight and arrival time of the latest real-time weight frame (status 0).
     */
    private double lastRealTimeWeight;
    private long lastRealTimeWeightTime;


    /**
     * WiFi name, Base64-encoded and converted to ASCII, split into the chunks that buildWIFICmd
     * sends one per frame.
     */
    private ArrayList<byte[]> mWIFINameList;
    //WiFi发送间隔
    private static final long INTERVAL_MILLS = 400;
    /**
     * Index of the next chunk in whichever WiFi list is being sent. After chunk k has gone out it
     * holds k, which is also the 1-based frame number in that command, and it is reset to 0 before
     * the name phase and before the password phase.
     */
    private int mNum;
    /**
     * Remaining sends of start command 96. It is reset to 3 by frame 97 and by sendWIFIInfo, and
     * each run of startWifiRunnable decrements it.
     */
    private int intervalNum = 3;
    /**
     * WiFi password as ASCII chunks; an empty list when no password was given.
     */
    private ArrayList<byte[]> mWIFISecretList;
    //服务器URL
    private ArrayList<byte[]> serverUrlList;
    //固件升级URL
    private ArrayList<byte[]> fotalUrlList;
    //透传数据加密秘钥
    private String encryptionKey;
    /**
     * Shared index first into serverUrlList and then into fotalUrlList; reset to 0 between the two
     * lists and again before the key is sent.
     */
    private int serverNum = 0;
    //二维码和条形码URL转ASCII后
    private ArrayList<byte[]> mQrCodeList;
    /**
     * Number of QR or barcode URL chunks already sent, which is also the 1-based number of the
     * last one.
     */
    private int qrCodeSendNum = 0;
    /**
     * Raw height of the latest measurement frame times 0.1; status 4 of that same frame reads it
     * back.
     */
    private double height;

    /**
     * getScaleConfig must return a config here, since getScaleUnit is called on it directly,
     * whereas the configuration-frame handler tolerates a missing config.
     */
    public HeightScaleCompatDecoderImpl(BleScale bleScale, BleUser user, HeightScaleDecoderCallBack callBack) {
        super(bleScale, user, callBack);
        callback = callBack;
        //返回的Model
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(bleScale.getScaleCategory());

        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        mScaleInfo.setScaleUnit(bleScaleConfig.getScaleUnit());
    }

    /**
     * Sends command 23 with a count checksum. Each requested setting is first mapped through the
     * support tables from the configuration frame, so a unit or voice the scale did not advertise
     * goes out as -1 and an unsupported mode switch goes out as NO_CHANGE.
     */
    private void setScaleConfig(UUID uuid, int weightUnit, int heightUnit, int voice, UserMode userMode) {
        byte changeWeightUnit = getChangeWeightUnit(weightUnit);
        byte changeHeightUnit = getChangeHeightUnit(heightUnit);
        byte changeVoice = getChangeVoice(voice);
        int configUserMode = getChangeUserMode(userMode).getCode();
        byte[] bytes = ConvertUtils.cmdWithCntCheckSum(23, scaleType, changeWeightUnit, changeHeightUnit, changeVoice, configUserMode);
        callback.onWriteScaleData(uuid, bytes);
    }

    /**
     * Maps a requested weight unit to one the scale advertised. A missing 4 falls back to 1 and a
     * missing 8 falls back to 2; after that, an unsupported 1 becomes -1 and an unsupported 2
     * becomes 1, or -1 if 1 is missing too. Example: request 8 with the list {1} gives 2 from the
     * switch, 2 is unsupported and 1 is supported, so 1 is returned. Any other request returns -1.
     */
    private byte getChangeWeightUnit(int scaleUnit) {
        boolean unit1Supported = mSupportWeightUnitList.contains((byte) 1);
        boolean unit2Supported = mSupportWeightUnitList.contains((byte) 2);
        boolean unit4Supported = mSupportWeightUnitList.contains((byte) 4);
        boolean unit8Supported = mSupportWeightUnitList.contains((byte) 8);
        boolean unit16Supported = mSupportWeightUnitList.contains((byte) 16);

        int changeUnit = -1;
        switch (scaleUnit) {
            case 1:
                changeUnit = 1;
                break;
            case 2:
                changeUnit = 2;
                break;
            case 4:
                if (!unit4Supported) {
                    changeUnit = 1;
                } else {
                    changeUnit = 4;
                }
                break;
            case 8:
                if (!unit8Supported) {
                    changeUnit = 2;
                } else {
                    changeUnit = 8;
                }
                break;
            case 16:
                if (!unit16Supported) {
                    changeUnit = 2;
                } else {
                    changeUnit = 8;
                }
                break;
            default:
                break;
        }
        //不支持的单位回退
        if (changeUnit == 1 && !unit1Supported) {
            changeUnit = -1;
        } else if (changeUnit == 2 && !unit2Supported) {
            changeUnit = unit1Supported ? 1 : -1;
        }
        return (byte) changeUnit;
    }

    /**
     * Unlike the weight unit there is no fallback here: a height unit that is unknown or not in
     * the advertised list returns -1.
     */
    private byte getChangeHeightUnit(int scaleUnit) {
        boolean unit1Supported = mSupportHeightUnitList.contains((byte) 1);
        boolean unit2Supported = mSupportHeightUnitList.contains((byte) 2);
        boolean unit4Supported = mSupportHeightUnitList.contains((byte) 4);
        boolean unit8Supported = mSupportHeightUnitList.contains((byte) 8);

        int changeUnit = -1;
        switch (scaleUnit) {
            case 1:
                if (unit1Supported) {
                    changeUnit = 1;
                }
                break;
            case 2:
                if (unit2Supported) {
                    changeUnit = 2;
                }
                break;
            case 4:
                if (unit4Supported) {
                    changeUnit = 4;
                }
                break;
            case 8:
                if (unit8Supported) {
                    changeUnit = 8;
                }
                break;
            default:
                break;
        }
        return (byte) changeUnit;
    }

    /**
     * Voice settings 1 and 2 pass through only if advertised; anything else returns -1.
     */
    private byte getChangeVoice(int voiceSet) {
        boolean voice1Supported = mSupportVoiceList.contains((byte) 1);
        boolean voice2Supported = mSupportVoiceList.contains((byte) 2);

        int voiceSetResult = -1;
        switch (voiceSet) {
            case 1:
                if (voice1Supported) {
                    voiceSetResult = 1;
                }
                break;
            case 2:
                if (voice2Supported) {
                    voiceSetResult = 2;
                }
                break;
            default:
                break;
        }
        return (byte) voiceSetResult;
    }

    /**
     * FAMILY and BUSINESS pass through only when the configuration frame set the mode-switch bit.
     * Every other case, including a scale without that bit, returns NO_CHANGE.
     */
    private UserMode getChangeUserMode(UserMode userMode) {
        UserMode changeUserMode = UserMode.NO_CHANGE;
        if (isSupportSwitchUserMode) {
            switch (userMode) {
                case FAMILY:
                    changeUserMode = UserMode.FAMILY;
                    break;
                case BUSINESS:
                    changeUserMode = UserMode.BUSINESS;
                    break;
                default:
                    break;
            }
        }
        return changeUserMode;
    }

    /**
     * 构建快速传入的用户
     *
     * @return BleUser
     */
    private BleUser buildUser() {
        // Copies the fields of mUser into a fresh BleUser instance, which becomes the user of the
        // live measurement bean built for status 4.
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
     * Sends one WiFi name chunk (command 98) or password chunk (command 102) taken from index
     * mNum, then advances mNum and uses the new value as the frame number. With an empty list it
     * still sends the command with frame number mNum+1 and no payload; with a null list, or once
     * mNum is past the end, nothing is sent.
     */
    private void buildWIFICmd(boolean isName) {
        int command;
        ArrayList list;
        byte[] bytes;
        if (isName) {
            command = 98;
            list = mWIFINameList;
        } else {
            command = 102;
            list = mWIFISecretList;
        }
        if (list == null) {
            return;
        }
        //发送WiFi名或密码
        if (!list.isEmpty()) {
            if (mNum > list.size() - 1) {
                return;
            }
            int[] bytes2Ints = ConvertUtils.bytes2Ints((byte[]) list.get(mNum));
            mNum++;
            bytes = CmdBuilder.buildCmd(command, mNum, bytes2Ints);
        } else {
            mNum++;
            bytes = CmdBuilder.buildCmd(command, mNum);
        }
        callback.onWriteScaleData(null, bytes);
    }

    /**
     * Same pattern for the server URL (command 106) or the second URL list (command 112), indexed
     * by serverNum. Unlike the WiFi case, an empty list sends nothing.
     */
    private void buildServerCmd(int type) {
        ArrayList list;
        int command;
        byte[] bytes;
        if (type == 0) {
            command = 106;
            list = serverUrlList;
        } else {
            command = 112;
            list = fotalUrlList;
        }
        if (list == null || list.isEmpty()) {
            return;
        }
        if (serverNum > list.size() - 1) {
            return;
        }
        int[] bytes2Ints = ConvertUtils.bytes2Ints((byte[]) list.get(serverNum));
        serverNum++;
        bytes = CmdBuilder.buildCmd(command, serverNum, bytes2Ints);
        callback.onWriteScaleData(null, bytes);
    }

    /**
     * Command 37 acknowledges a barcode packet by echoing its id byte together with the packet
     * index.
     */
    private void replyReceiveBarcode(byte id, int nextReceiveFrameNum) {
        byte[] bytes = ConvertUtils.cmdWithCntCheckSum(37, id, nextReceiveFrameNum);
        callback.onWriteScaleData(null, bytes);
    }

    /**
     * Sends command 96 with the name chunk count every INTERVAL_MILLS until frame 97 removes the
     * callback. Example: starting from 3, sends go out at about 0, 400 and 800 ms, and if no reply
     * arrives the run at about 1200 ms finds 0 and reports state 21 without rescheduling.
     */
    private Runnable startWifiRunnable = new Runnable() {
        @Override
        public void run() {
            //如果常发送次数小于等于0，则认为测量失败
            if (intervalNum <= 0) {
                changeMeasureState(21);
                return;
            }
            mNum = 0;
            byte[] cmd = CmdBuilder.buildCmd(96, mWIFINameList.size());
            callback.onWriteScaleData(null, cmd);
            intervalNum--;
            mHandler.postDelayed(startWifiRunnable, INTERVAL_MILLS);
        }
    };

    /**
     * Posted 3000 ms after sendQrCodeUrl; frame 127 removes it, and if no such frame arrives in
     * time it reports state 38.
     */
    private Runnable qrCodeOvertimeRunnable = new Runnable() {
        @Override
        public void run() {
            changeMeasureState(38);
        }
    };

    @Override
    @RequiresApi(api = 18)
    public void decode(UUID uuid, byte[] data) {
        if (data == null) {
            return;
        }

        decodeData(uuid, data);

    }

    @Override
    public void decodeData(UUID uuid, byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        // Byte 0 selects the frame type. In the acknowledgement frames, byte 2 equal to 1 is
        // treated as accepted and any other value as failure.
        switch (data[0]) {
            case 97:
                if (data.length < 3) {
                    return;
                }
                // Any reply stops the start retries and restores the retry count for a later
                // sendWIFIInfo.
                intervalNum = 3;
                mHandler.removeCallbacks(startWifiRunnable);
                if (data[2] != 1) {
                    changeMeasureState(21);
                    return;
                }
                buildWIFICmd(true);
                break;
            case 99:
                // While mNum is 0 no name chunk has gone out yet, so early acknowledgements are
                // ignored. Once every name chunk is sent, command 100 announces the password chunk
                // count and mNum restarts at 0.
                if (mWIFINameList != null && mNum != 0) {
                    if (mNum != mWIFINameList.size()) {
                        buildWIFICmd(true);
                        return;
                    }
                    //发密码
                    if (mWIFISecretList == null) {
                        changeMeasureState(21);
                        return;
                    }
                    mNum = 0;
                    byte[] bytes = CmdBuilder.buildCmd(100,
                            mWIFISecretList.size());
                    callback.onWriteScaleData(uuid, bytes);
                }
                break;
            case 101:
                if (data.length < 3) {
                    return;
                }
                if (data[2] != 1) {
                    changeMeasureState(21);
                    return;
                }
                buildWIFICmd(false);
                break;
            case 103:
                if (mWIFISecretList != null && mNum != 0) {
                    // The second test keeps buildWIFICmd from running past the list. Example: with
                    // an empty password list the first chunk call leaves mNum at 1 against size 0,
                    // so this branch moves straight on to state 30.
                    if (mNum != mWIFISecretList.size() && mNum <= mWIFISecretList.size()) {
                        buildWIFICmd(false);
                        return;
                    }
                    // Password phase finished: state 30 is reported and serverNum reset for the
                    // URL chunks; the URL count itself is sent later, when frame 116 is handled.
                    changeMeasureState(30);
                    serverNum = 0;

                }
                break;
            case 105:
                if (data.length < 3) {
                    return;
                }
                if (data[2] != 1) {
                    changeMeasureState(31);
                    return;
                }
                buildServerCmd(0);

                break;
            case 107:
                // Ignored until at least one server URL chunk has been sent.
                if (serverUrlList == null || serverNum == 0) {
                    return;
                }
                //发送服务器地址完成，发送文件升级地址
                if (serverNum == serverUrlList.size()) {
                    serverNum = 0;
                    byte[] bytes = CmdBuilder.buildCmd(110,
                            fotalUrlList.size());
                    callback.onWriteScaleData(uuid, bytes);
                } else {
                    buildServerCmd(0);
                }
                break;
            case 111:
                if (data.length < 3) {
                    return;
                }
                if (data[2] != 1) {
                    changeMeasureState(31);
                    return;
                }
                buildServerCmd(1);

                break;
            case 113:
                if (fotalUrlList == null || serverNum == 0) {
                    return;
                }
                //发送固件升级完成，发送透传加密秘钥
                if (serverNum == fotalUrlList.size()) {
                    serverNum = 0;
                    byte[] bytes = CmdBuilder.buildCmdOther(
                            114,
                            1,
                            ConvertUtils.bytes2Ints(ConvertUtils.strToAscii(encryptionKey))
                    );
                    callback.onWriteScaleData(uuid, bytes);
                } else {
                    buildServerCmd(1);
                }
                break;
            case 115:
                if (data.length < 3) {
                    return;
                }
                if (data[2] != 1) {
                    changeMeasureState(31);
                    return;
                }
                // Key accepted: state 32 is reported first, then state 22.
                changeMeasureState(32);
                changeMeasureState(22);
                break;
            case 116: {
                if (data.length < 3) {
                    return;
                }
                if (data[2] != 1) {
                    changeMeasureState(21);
                    return;
                }
                // On success, command 117 is sent at once and command 104 with the server URL
                // chunk count 100 ms later, which starts the URL phase; this relies on
                // sendWIFIInfo having filled serverUrlList.
                byte[] bytes = CmdBuilder.buildCmd(117, 1);
                callback.onWriteScaleData(uuid, bytes);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        byte[] bytes = CmdBuilder.buildCmd(104, serverUrlList.size());
                        callback.onWriteScaleData(uuid, bytes);
                    }
                }, 100);
                break;
            }
            case 119:
                if (data.length < 3) {
                    return;
                }
                if (data[2] != 1) {
                    changeMeasureState(35);
                    return;
                }
                // Frame 119 only reports state 34 on success or 35 on failure; nothing is sent
                // back.
                changeMeasureState(34);
                break;
            //获取配置项结果
            case 22: {
                // A configuration frame needs 11 bytes: 3 and 4 are the versions, 5 to 7 the
                // support bitmasks, 8 the feature bits, and 9 and 10 the stored record count.
                if (data.length < 11) {
                    return;
                }
                // If mBleState is not 1 when the first configuration frame arrives, a later
                // configuration frame can still report state 5.
                if (!hasSendStartMeasure) {
                    if (mBleState == 1) {
                        hasSendStartMeasure = true;
                        changeMeasureState(5);
                    }
                }

                scaleVersion = data[3];
                bleVersion = data[4];
                mScaleInfo.setMac(mScale.getMac());
                mScaleInfo.setBleVersion(bleVersion);
                mScaleInfo.setScaleVersion(scaleVersion);
                RealScaleInfoListener realScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
                if (realScaleInfoListener != null) {
                    realScaleInfoListener.onScaleInfo(mScaleInfo);
                }

                //b0:支持的体重单位
                if ((data[5] & 1) == 1) {
                    mSupportWeightUnitList.add((byte) 1);
                }
                if ((data[5] >> 1 & 1) == 1) {
                    mSupportWeightUnitList.add((byte) 2);
                }
                if ((data[5] >> 2 & 1) == 1) {
                    mSupportWeightUnitList.add((byte) 4);
                }
                if ((data[5] >> 3 & 1) == 1) {
                    mSupportWeightUnitList.add((byte) 8);
                }

                //b1:支持的身高单位
                if ((data[6] & 1) == 1) {
                    mSupportHeightUnitList.add((byte) 1);
                }
                if ((data[6] >> 1 & 1) == 1) {
                    mSupportHeightUnitList.add((byte) 2);
                }
                if ((data[6] >> 2 & 1) == 1) {
                    mSupportHeightUnitList.add((byte) 4);
                }
                if ((data[6] >> 3 & 1) == 1) {
                    mSupportHeightUnitList.add((byte) 8);
                }

                //b2:支持的音量
                if ((data[7] & 1) == 1) {
                    mSupportVoiceList.add((byte) 1);
                }
                if ((data[7] >> 1 & 1) == 1) {
                    mSupportVoiceList.add((byte) 2);
                }
                //b3:特性
                weightRatio = (data[8] & 1) == 1 ? 100 : 10;
                isSupportBattery = (data[8] >> 1 & 1) == 1;
                isSupportSwitchUserMode = (data[8] >> 2 & 1) == 1;
                isSupportBarcodeGun = (data[8] >> 3 & 1) == 1;
                isSupportUsb2RS232 = (data[8] >> 4 & 1) == 1;
                // Bit 5 of byte 8 is stored on the shared BleScale itself rather than in a field
                // of this decoder.
                mScale.setUseResistanceEncrypt((data[8] >> 5 & 1) == 1);
                //b4:存储数据量
                storeCount = ConvertUtils.twoByte2Int(data[9], data[10]);

                BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
                // Without a global config every setting becomes -1 and the mode NO_CHANGE, which
                // the mapping helpers pass on as -1 and NO_CHANGE.
                int scaleUnit = bleScaleConfig == null ? -1 : bleScaleConfig.getScaleUnit();
                int heightUnit = bleScaleConfig == null ? -1 : bleScaleConfig.getHeightUnit();
                int voiceSet = bleScaleConfig == null ? -1 : bleScaleConfig.getVoiceSet();
                UserMode bleUseMode = bleScaleConfig == null ? UserMode.NO_CHANGE : bleScaleConfig.getUserMode();

                // The settings are written right away, the battery read follows at 100 ms, the
                // clock sync at 300 ms and the stored-data request at 600 ms, so the writes reach
                // the scale in that order.
                setScaleConfig(uuid, scaleUnit, heightUnit, voiceSet, bleUseMode);

                //同步时间(延迟300毫秒)
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Packs the epoch seconds least significant byte first: element i holds
                        // bits 8i to 8i+7. Example: 0x12345678 becomes [0x78, 0x56, 0x34, 0x12].
                        long second = System.currentTimeMillis() / 1000;
                        currentTime = second;
                        int len = 4;//int所占的字节数
                        int[] secondByteArr = new int[len];
                        for (int i = 0; i < secondByteArr.length; i++) {
                            int offset = i * 8;//位移的偏移量
                            int temp = (int) (second >> offset) & 0xff;
                            secondByteArr[i] = temp;
                        }
                        byte[] bytes = CmdBuilder.buildCmd(32, scaleType, secondByteArr);
                        callback.onWriteScaleData(uuid, bytes);
                    }
                }, 300);

                //5发送存储数据，延迟600毫秒
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // storeCount is read when the runnable runs, so it is the value from the
                        // most recent configuration frame.
                        if (storeCount > 0) {
                            byte[] sendBytes = CmdBuilder.buildCmd(34, scaleType);
                            callback.onWriteScaleData(uuid, sendBytes);
                        }
                    }
                }, 600);

                //6心率设置
                callback.isHeartRateScale(isSupportHeart);

                //11获取电量,延迟100毫秒
                if (isSupportBattery) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.readBattery(uuid);
                        }
                    }, 100);
                } else {
                    //错误电量
                    callback.onGetBatteryInfo(-1);
                }
                break;
            }
            //配置设置结果
            case 24: {
                // Bytes 3 to 6 each report one setting from command 23; a value of 1 counts as
                // success for weight unit, height unit, voice and user mode respectively.
                if (data.length < 7) {
                    return;
                }
                CompatHeightScaleConfigResult configResult = new CompatHeightScaleConfigResult();
                configResult.setChangeWeightUnitResult(data[3] == 1);
                configResult.setChangeHeightUnitResult(data[4] == 1);
                configResult.setChangeVoiceSetResult(data[5] == 1);
                configResult.setChangeUserModeResult(data[6] == 1);
                callback.onSetCompatConfigResult(configResult);
                break;
            }
            //测量数据
            case 17: {
                // Byte 14 selects the path: 0 gives real-time weight, 1 real-time height, 2 stable
                // weight, 3 state 8, 4 the final result, 5 the height failure, and any other value
                // is ignored.
                if (data.length < 17) {
                    return;
                }
                int bytes2Int = ConvertUtils.bytes2Int(data[3], data[4]);//体重
                double decodeWeight = decodeWeight(bytes2Int, weightRatio);  //得到对应的体重
                height = ConvertUtils.bytes2Int(data[5], data[6]) * 0.1d;//身高
                int z1 = fourResTwoByte2Int(data[7], data[8]);//阻抗
                int y1 = fourResTwoByte2Int(data[9], data[10]);//阻抗
                int heart = ConvertUtils.byte2Int(data[11]);//心率
                double bmi = ConvertUtils.bytes2Int(data[12], data[13]) * 0.1d;//bmi
                int heightErrorCode = data[14];// 测量状态
                UserMode userMode = UserMode.createUserMode(data[15]);//当前的模式
                WorkMode heightMode = WorkMode.createWorkMode(data[16]);
                HeightModeStatus heightStatus = new HeightModeStatus(userMode, heightMode, null);
                if (heightErrorCode == 0x00) {
                    changeMeasureState(6);
                    lastRealTimeWeight = decodeWeight;
                    lastRealTimeWeightTime = System.currentTimeMillis();
                    callback.onGetRealTimeWeight(decodeWeight, heightStatus);
                } else if (heightErrorCode == 0x01) { //身高的
                    // For status 1, bytes 11 and 12 are read as the real-time height and passed on
                    // raw without the 0.1 factor; other statuses read those same bytes as heart
                    // rate and BMI.
                    int z2 = ConvertUtils.bytes2Int(data[11], data[12]);//实时身高
                    callback.getRealTimeHeight(z2, heightStatus);
                    changeMeasureState(10);
                } else if (heightErrorCode == 0x02) { //测量成功
                    changeMeasureState(7);
                    callback.getStableWeightData(decodeWeight, 0);
                } else if (heightErrorCode == 0x03) {
                    changeMeasureState(8);
                } else {
                    if (heightErrorCode == 0x04) {
                        // Status 4 first sends the over command with 16, then builds a record
                        // stamped with the local time. It returns without reporting while
                        // mBleState is 9.
                        byte[] bytes = CmdBuilder.buildOverCmd(scaleType, 16);
                        callback.onWriteScaleData(uuid, bytes);

                        Date now = Calendar.getInstance().getTime();
                        BleScaleData bodyFatData = buildData(decodeWeight, now, z1, y1, heightMode == WorkMode.FAT);
                        bodyFatData.setHeight(height);
                        bodyFatData.setHeightMode(heightMode == WorkMode.FAT ? 2 : 1);
                        bodyFatData.setHeartRate(heart);
                        ScaleMeasuredBean bean = buildBean(bodyFatData, buildUser());
                        if (mBleState == 9) {
                            return;
                        }
                        // A height of 0 or less falls through to the same failure report as status
                        // 5: getRealTimeHeightFail and then state 11.
                        if (height > 0) {
                            changeMeasureState(9);
                            bean.setHeightModeStatus(heightStatus);
                            bean.getData().setBmi(bmi);
                            callback.onGetData(bean, mScale);
                            return;
                        }
                    } else if (heightErrorCode != 0x05) {
                        return;
                    }
                    callback.getRealTimeHeightFail(heightStatus);
                    changeMeasureState(11);
                }
                break;
            }
            case 18: {
                if (data.length < 3) {
                    return;
                }
                // Frame 18 sets scaleType, then replies with command 21 carrying scaleType, 1 and
                // a byte derived from the scale MAC.
                scaleType = ConvertUtils.byte2Int(data[2]);
                String[] macParts = mScale.getMac().split(":");
                // Each of the first and last MAC octets is shifted left by one with bit 0 set, the
                // two are ANDed, and the low 8 bits are kept. Example: octets 0xA4 and 0x3C give
                // 0x149 and 0x79, and their AND is 0x49. The MAC must split into at least six
                // colon-separated hex parts.
                byte macByte = (byte) ((Integer.parseInt(macParts[5], 16) << 1 | 0x01) & (Integer.parseInt(macParts[0], 16) << 1 | 0x01));
                int nfcMacAddress = ConvertUtils.byte2Int(macByte);
                byte[] bytes = ConvertUtils.cmdWithCntCheckSum(21, scaleType, 1, nfcMacAddress);
                callback.onWriteScaleData(uuid, bytes);
                break;
            }
            case 38: {
                if (data.length < 6) {
                    return;
                }
                // A stored packet with serial 0 is dropped before it is queued.
                int fnNo = ConvertUtils.bytes2Int(data[3], data[4]);//存储序列号
                if (fnNo == 0) {
                    return;
                }
                int packageNum = ConvertUtils.byte2Int(data[5]);//包数

                storeDatas.add(data);

                //收到一组完整数据
                if (packageNum == 2 && storeDatas.size() == 2) {
                    byte[] date = storeDatas.poll();
                    byte[] bodyData = storeDatas.poll();
                    if (date == null || bodyData == null || date.length < 19 || bodyData.length < 11) {
                        QNHeightScaleLogger.innerD("存储数据长度异常");
                        return;
                    }

                    //得到时间戳
                    long dateInt = ((date[9] << 24 & 0xff000000) + (date[8] << 16 & 0xff0000)
                            + (date[7] << 8 & 0xff00) + (date[6] & 0xff)) * 1000L;
                    int weightbytes2Int = ConvertUtils.bytes2Int(date[10], date[11]);
                    double weight = decodeWeight(weightbytes2Int, weightRatio);
                    double height = ConvertUtils.bytes2Int(date[12], date[13]) * 0.1d;//身高
                    int z = fourResTwoByte2Int(date[14], date[15]);//阻抗
                    int y = fourResTwoByte2Int(date[16], date[17]);//阻抗

                    int heart = ConvertUtils.byte2Int(bodyData[6]);//心率
                    double bmi = ConvertUtils.bytes2Int(bodyData[7], bodyData[8]) * 0.1d;//bmi
                    // Stored records always pass false as the last argument of buildData, and
                    // their bean uses mUser directly instead of the copy from buildUser.
                    BleScaleData bodyFatData = buildData(weight, new Date(dateInt), z, y, false);
                    bodyFatData.setHeight(height);
                    bodyFatData.setHeightMode(bodyData[9]);
                    bodyFatData.setHeartRate(heart);
                    ScaleMeasuredBean bean = buildBean(bodyFatData, mUser);
                    bean.getData().setBmi(bmi);
                    StorageMeaMode storageMeaMode = StorageMeaMode.createStorageMeaMode(bodyData[9]);
                    bean.setHeightModeStatus(new HeightModeStatus(null, null, storageMeaMode));
                    storeList.add(bean);
                    //本地存储数据
                    if (fnNo == storeCount) {
                        callback.onGetStoreData(storeList);
                    }
                } else if (storeDatas.size() > 2) {
                    QNHeightScaleLogger.innerD("存储数据包数异常");
                    storeDatas.clear();
                }
                break;
            }
            case 36: {
                if (data.length < 6) {
                    return;
                }
                // Byte 3 is the total packet count and byte 4 the 1-based index of this packet.
                // The payload runs from byte 5 up to, but not including, the final byte, so a
                // 12-byte frame carries bytes 5 to 10.
                int barNum = ConvertUtils.byte2Int(data[3]);//包数
                int barcodeIndex = ConvertUtils.byte2Int(data[4]);
                if (barcodeIndex == 1) {
                    barCodeList.clear();
                }
                //构建条形码
                byte[] bytes = new byte[data.length - 6];
                System.arraycopy(data, 5, bytes, 0, bytes.length);
                barCodeList.offer(bytes);
                // Every packet is acknowledged with its id and index before the code decides
                // whether the barcode is complete.
                replyReceiveBarcode(data[2], barcodeIndex);
                // A zero count or index is reported as a failure; a packet that is not the last
                // one just waits for more.
                if (barNum == 0 || barcodeIndex == 0) {
                    callback.onGetBarCodeFail();
                    return;
                } else if (barNum != barcodeIndex) {
                    return;
                } else if (barNum == 0) {
                    return;
                }

                StringBuilder barCode = new StringBuilder();

                // The packets are joined only if the queue holds exactly barNum chunks; otherwise
                // the queue is discarded and nothing is reported, because barCode stays empty.
                if (barCodeList.isEmpty() || barCodeList.size() != barNum) {
                    barCodeList.clear();
                } else {
                    // 拼接所有分包
                    List<Byte> list = new ArrayList<>();
                    for (int i = 0; i < barNum; i++) {
                        byte[] pop = barCodeList.poll();
                        for (byte popV : pop) {
                            list.add(popV);
                        }
                    }
                    Byte[] boxedArray = list.toArray(new Byte[list.size()]);
                    byte[] byteBarArray = new byte[boxedArray.length];
                    for (int i = 0; i < boxedArray.length; i++) {
                        byteBarArray[i] = boxedArray[i];
                    }
                    barCode.append(ConvertUtils.asciiToStr(byteBarArray));
                }

                // A barcode that decodes to an empty string is not reported.
                if (!TextUtils.isEmpty(barCode.toString())) {
                    callback.onGetBarCode(barCode.toString());
                }
                break;
            }
            //二维码和条形码发送结果
            case 127:
                if (data.length < 3) {
                    return;
                }
                // Any reply cancels the 3 s timeout; on success the first URL chunk is sent.
                mHandler.removeCallbacks(qrCodeOvertimeRunnable);
                if (data[2] != 1) {
                    changeMeasureState(38);
                    return;
                }
                sendQrCodeUrlData();
                break;
            //二维码和条形码发送中结果
            case -127: {
                // As a signed byte this is frame type 0x81. Byte 2 counts the chunks the scale has
                // taken: when it equals the list size the list is emptied and state 37 is
                // reported, otherwise the next chunk is sent.
                if (data.length < 3 || mQrCodeList == null) {
                    return;
                }
                int dataFn = ConvertUtils.byte2Int(data[2]);
                if (dataFn == mQrCodeList.size()) {
                    mQrCodeList.clear();
                    changeMeasureState(37);
                } else {
                    //继续发送下一包
                    sendQrCodeUrlData();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean sendWIFIInfo(HeightScaleWiFIInfo wifiInfo) {
        // Every input is checked before anything is stored or sent. Each failure reports its own
        // state and returns false, and the lists from any earlier call stay as they were.
        String wifiName = wifiInfo.getWifiName();
        String wifiPwd = wifiInfo.getWifiPassword();
        String serverUrl = wifiInfo.getServerUrl();
        String fotaUrl = wifiInfo.getFotaUrl();
        String key = wifiInfo.getEncryptionKey();

        //name和pwd
        if (wifiName == null) {
            changeMeasureState(201);
            return false;
        }
        byte[] wifiPwdByte = TextUtils.isEmpty(wifiPwd) ? new byte[0] : ConvertUtils.strToAscii(wifiPwd);
        byte[] wifiByte = ConvertUtils.strToAscii(Base64.encodeToString(wifiName.getBytes(), Base64.NO_WRAP));
        // The 32 limit applies to the character count of the original name, not to its Base64
        // form; the password limit of 64 applies to its ASCII bytes.
        if (wifiInfo.getWifiName().length() > 32) {
            changeMeasureState(201);
            return false;
        }
        //密码限制
        if (wifiPwdByte.length > 64) {
            changeMeasureState(202);
            return false;
        }

        //判断地址
        if (TextUtils.isEmpty(serverUrl)) {
            changeMeasureState(26);
            return false;
        }
        //判断固件升级(fota)地址
        if (TextUtils.isEmpty(fotaUrl)) {
            changeMeasureState(28);
            return false;
        }
        //判断透传加密秘钥
        if (TextUtils.isEmpty(key)) {
            changeMeasureState(29);
            return false;
        }

        // Each ASCII byte array is cut into the chunk lists by ConvertUtils.splitArray with 16 and
        // 16; an empty password skips splitting and gives an empty list.
        ArrayList<byte[]> wifiNameList = ConvertUtils.splitArray(wifiByte, 16, 16);
        ArrayList<byte[]> wifiSecretList;
        if (wifiPwdByte.length > 0) {
            wifiSecretList = ConvertUtils.splitArray(wifiPwdByte, 16, 16);
        } else {
            wifiSecretList = new ArrayList<>();
        }
        mWIFINameList = wifiNameList;
        mWIFISecretList = wifiSecretList;
        encryptionKey = key;

        byte[] urlByte = ConvertUtils.strToAscii(serverUrl);
        byte[] fotaByte = ConvertUtils.strToAscii(fotaUrl);
        ArrayList<byte[]> urlList = ConvertUtils.splitArray(urlByte, 16, 16);
        ArrayList<byte[]> fotaUrlList = ConvertUtils.splitArray(fotaByte, 16, 16);
        serverUrlList = urlList;
        this.fotalUrlList = fotaUrlList;
        serverNum = 0;
        intervalNum = 3;

        // State 20 is reported before the first start command goes out through the retry runnable.
        changeMeasureState(20);
        mHandler.post(startWifiRunnable);
        return true;
    }

    @Override
    public boolean sendQrCodeUrl(UserMode userModel, String url) {
        // A null or BAR_CODE mode, or an empty URL, returns false without changing any state.
        if (userModel == null || userModel == UserMode.BAR_CODE) {
            //userModel==null或者UserModel==BAR_CODE时都认为参数错误
            return false;
        }
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        byte[] urlBytes = ConvertUtils.strToAscii(url);
        mQrCodeList = ConvertUtils.splitArray(urlBytes, 16, 16);
        // Resetting the counter means a successful frame 127 sends chunk number 1.
        qrCodeSendNum = 0;

        changeMeasureState(36);
        // The timeout is armed before command 126 with the mode code and chunk count is written,
        // so a reply cannot arrive ahead of the timeout it cancels.
        mHandler.postDelayed(qrCodeOvertimeRunnable, 3000);
        byte[] sendData = ConvertUtils.cmdWithCntCheckSum(126, userModel.getCode(), mQrCodeList.size());
        callback.onWriteScaleData(null, sendData);
        return true;
    }

    /**
     * Sends the next URL chunk as command 128 with its 1-based number; once every chunk is out it
     * does nothing. Example: with three chunks the numbers sent are 1, 2 and 3, and a fourth call
     * returns.
     */
    private void sendQrCodeUrlData() {
        if (mQrCodeList == null || qrCodeSendNum >= mQrCodeList.size()) {
            return;
        }
        qrCodeSendNum++;
        byte[] bytes = ConvertUtils.cmdWithCntCheckSum(128, qrCodeSendNum, mQrCodeList.get(qrCodeSendNum - 1));
        callback.onWriteScaleData(null, bytes);
    }
}
