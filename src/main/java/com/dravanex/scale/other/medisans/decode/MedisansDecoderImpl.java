/*
 * Turns BLE notifications from a Medisans scale into callback events, choosing the handling by
 * characteristic UUID. Live-weight and body-fat packets become weight callbacks and state changes.
 * A full measurement arrives as three packets on two characteristics; they are buffered in a queue
 * and decoded together. A notification on one characteristic schedules a time sync, whose command
 * bytes are handed back through the callback for the caller to write, and the scale's
 * acknowledgement is only logged.
 */
package com.dravanex.scale.other.medisans.decode;

import static com.dravanex.scale.constant.DecoderConst.STATE_BODYFAT;
import static com.dravanex.scale.constant.DecoderConst.STATE_MEASURE_COMPLETED;
import static com.dravanex.scale.constant.DecoderConst.STATE_REAL_TIME;

import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.other.medisans.constant.MedisansDataType;
import com.dravanex.scale.other.medisans.model.MedisansMesureData;
import com.dravanex.scale.other.medisans.model.MedisansScaleUser;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MedisansDecoderImpl implements MedisansDecoder {

    private final String TAG = "MedisansDecoderImpl";

    /**
     * Must be non-null for decodeData and syncTime, which call it without a check; only
     * changeMeasureState tolerates null.
     */
    private MedisansDecoderCallback medisansDecoderCallback;

    /**
     * Bound to the main looper, so the delayed syncTime runs on the main thread whichever thread
     * delivered the notification.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Last state reported; starts at 1, and changeMeasureState notifies only when a new value
     * differs from it.
     */
    protected int mBleState = 1;
    /**
     * Set on the first body-fat packet and never cleared in this class, so getStableWeightData
     * fires at most once per decoder instance.
     */
    private boolean hasSendStableWeight;

    public MedisansDecoderImpl(MedisansDecoderCallback callback) {
        medisansDecoderCallback = callback;
    }

    /**
     * Holds one measurement's packets in arrival order: the 0x84 user packet, then the 0x10
     * weight-record packet, then the body packet; the 8a22 handler decodes once exactly three are
     * present and discards any other count.
     */
    private ConcurrentLinkedQueue<byte[]> measureDatas = new ConcurrentLinkedQueue<>();

    /**
     * Reads the 10-byte user packet: bytes 2 to 6 and byte 9 as single values, and height from
     * bytes 7 and 8 divided by 10.
     */
    private MedisansScaleUser decodeMeasureUser(byte[] info) {
        MedisansScaleUser mesUser = new MedisansScaleUser();
        mesUser.setUserIndex(ConvertUtils.byte2Int(info[2]));
        mesUser.setSetValue1(ConvertUtils.byte2Int(info[3]));
        mesUser.setSetValue2(ConvertUtils.byte2Int(info[4]));
        mesUser.setSex(ConvertUtils.byte2Int(info[5]));
        mesUser.setAge(ConvertUtils.byte2Int(info[6]));
        mesUser.setHeight(ConvertUtils.twoByte2Int(info[7], info[8]) / 10);
        mesUser.setAlgorithm(ConvertUtils.byte2Int(info[9]));
        return mesUser;
    }

    /**
     * Builds one record from the 14-byte weight packet (user index, type, weight with a 0.01
     * factor, two impedances, timestamp from bytes 10 to 13) and the 15-byte body packet (five
     * values with a 0.1 factor, then BMR).
     */
    private MedisansMesureData decodeMeasureData(byte[] scaleInfo, byte[] bodyInfo) {
        MedisansMesureData mesData = new MedisansMesureData();
        mesData.setUserIndex(ConvertUtils.byte2Int(scaleInfo[2]));
        // Type byte 0x04 marks a stored record; every other value is treated as a live measurement
        // that has just ended.
        MedisansDataType dataType = MedisansDataType.END;
        if (scaleInfo[3] == 0x04) {
            dataType = MedisansDataType.STORAGE;
        }
        mesData.setDataType(dataType);
        mesData.setWeight(ConvertUtils.twoByte2Double(scaleInfo[4], scaleInfo[5], 0.01));
        mesData.setRes50Hz(ConvertUtils.twoByte2Int(scaleInfo[6], scaleInfo[7]));
        mesData.setRes500Hz(ConvertUtils.twoByte2Int(scaleInfo[8], scaleInfo[9]));
        mesData.setMeasureTime(ConvertUtils.secondBytes2Utc(scaleInfo[10], scaleInfo[11], scaleInfo[12], scaleInfo[13]));

        mesData.setFatRate(ConvertUtils.twoByte2Double(bodyInfo[3], bodyInfo[4], 0.1));
        mesData.setBone(ConvertUtils.twoByte2Double(bodyInfo[5], bodyInfo[6], 0.1));
        mesData.setWaterRate(ConvertUtils.twoByte2Double(bodyInfo[7], bodyInfo[8], 0.1));
        mesData.setMuscleRate(ConvertUtils.twoByte2Double(bodyInfo[9], bodyInfo[10], 0.1));
        mesData.setBmi(ConvertUtils.twoByte2Double(bodyInfo[11], bodyInfo[12], 0.1));
        mesData.setBmr(ConvertUtils.twoByte2Int(bodyInfo[13], bodyInfo[14]));
        return mesData;
    }


    @Override
    public void decodeData(UUID uuid, byte[] data) {
        if (data == null)
            return;
        // uuid must be non-null; the lowercased string is matched against full 128-bit forms built
        // on the Bluetooth base UUID, and unmatched UUIDs are ignored.
        String uuidStr = uuid.toString().toLowerCase();

        switch (uuidStr) {
            case "00008a22-0000-1000-8000-00805f9b34fb":
                //测量数据为3包，进行3包合并处理
                measureDatas.add(data);
                // Example: a 0x84 packet on 8a82 (queue size 1), a 0x10 record packet on 8a21
                // (size 2), then this packet (size 3) decodes; if the record packet was missed,
                // the size is 2 and the queue is dropped.
                if (measureDatas.size() == 3) {
                    byte[] scaleUserInfo = measureDatas.poll();
                    byte[] scaleInfo = measureDatas.poll();
                    byte[] bodyInfo = measureDatas.poll();
                    //解析测量用户信息，重量指标信息，体脂指标信息
                    if (scaleUserInfo.length == 10 && scaleInfo.length == 14
                            && bodyInfo.length == 15) {
                        MedisansScaleUser mesUser = decodeMeasureUser(scaleUserInfo);
                        MedisansMesureData mesData = decodeMeasureData(scaleInfo, bodyInfo);
                        // 是实时测量数据既为测量完成
                        if (mesData.getDataType() == MedisansDataType.END) {
                            // Stored records leave the state alone; a finished live measurement
                            // reports the completed state before its data is delivered.
                            changeMeasureState(STATE_MEASURE_COMPLETED);
                        }
                        medisansDecoderCallback.onGetMeasureData(mesUser, mesData);
                    } else {
                        // The three packets were already polled, so a wrong length loses them and
                        // decoding restarts with the next 0x84 packet.
                        measureDatas.clear();
                        QNLogUtils.logAndWrite(TAG, "测量数据长度异常");
                    }
                } else {
                    QNLogUtils.logAndWrite(TAG, "测量数据包数异常！" + measureDatas.size());
                    measureDatas.clear();
                }

                break;
            case "00008a21-0000-1000-8000-00805f9b34fb":
                // Only packets starting with 0x10 are handled; byte 3 selects live weight (0),
                // body fat in progress (1), or a weight-record packet to buffer (any other value).
                if (data[0] == 0x10) {
                    if (data[3] == 0) {
                        QNLogUtils.logAndWrite(TAG, "实时的重量数据");
                        changeMeasureState(STATE_REAL_TIME);
                        double weight = ConvertUtils.twoByte2Double(data[4], data[5], 0.01);
                        medisansDecoderCallback.onGetRealTimeWeight(weight);
                    } else if (data[3] == 1) {
                        QNLogUtils.logAndWrite(TAG, "正在测量体脂");
                        changeMeasureState(STATE_BODYFAT);
                        if (!hasSendStableWeight) {
                            hasSendStableWeight = true;
                            double weight = ConvertUtils.twoByte2Double(data[4], data[5], 0.01);
                            medisansDecoderCallback.getStableWeightData(weight);
                        }
                    } else {
                        // Queued as the second packet of a measurement, so it has to follow the
                        // 0x84 packet that reset the queue.
                        measureDatas.add(data);
                    }
                }
                break;
            case "00008a20-0000-1000-8000-00805f9b34fb":
                //收到该特征值数据时，延时同步时间
                mHandler.postDelayed(MedisansDecoderImpl.this::syncTime, 200);
                break;
            case "00008a82-0000-1000-8000-00805f9b34fb":
                if (data[0] == 0x21) {
                    boolean syncTimeRet = false;
                    // Byte 2 equal to 1 means the scale accepted the time; the result is only
                    // logged.
                    if (data[2] == 0x01) {
                        syncTimeRet = true;
                    }
                    QNLogUtils.logAndWrite(TAG, "设置时间结果 " + syncTimeRet);
                } else if (ConvertUtils.byte2Int(data[0]) == 0x84) {
                    // A 0x84 packet starts a new measurement; resetting the queue keeps leftovers
                    // from an incomplete one from shifting the packet order.
                    measureDatas.clear();
                    measureDatas.add(data);
                }
                break;
        }
    }

    /**
     * mBleState 6:称重中，7:体脂测量，9:测量完成
     *
     * @param newState mBleState
     */
    @Override
    public void changeMeasureState(int newState) {
        // Repeated states are dropped, so a stream of live-weight packets produces one
        // STATE_REAL_TIME notification rather than one per packet.
        if (mBleState == newState) {
            return;
        }
        mBleState = newState;
        if (medisansDecoderCallback != null) {
            medisansDecoderCallback.onMeasureStateChange(newState);
        }
    }

    @Override
    public void syncTime() {
        byte[] sendInfo;
        // Whole seconds since the Unix epoch, converted to bytes and prefixed with command byte
        // 0x20.
        long now = System.currentTimeMillis() / 1000;
        byte[] time = ConvertUtils.secondUtc2Bytes(now);
        sendInfo = ConvertUtils.objectArrayConvertToByteArray(0x20, time);
        QNLogUtils.logAndWrite(TAG, "同步时间");
        // The decoder does not write anything itself; the caller's onWriteBleData must send these
        // bytes to the scale.
        medisansDecoderCallback.onWriteBleData(sendInfo);
    }
}
