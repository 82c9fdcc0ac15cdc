/*
 * Decodes packets from a metal scale, reporting live weight and producing a result with two
 * impedance values from the stable packet. Each unstable 0x10 packet restarts a delayed task that
 * reports the last live weight as stable and moves to STATE_BODYFAT once no newer unstable packet
 * has come in time. A stable 0x10 packet builds the result and delivers it once. A 0x12 packet
 * schedules the start transition, the scaleType update and a reply for 300 ms later, so the
 * handler, mBleState and lastRealTimeWeight are shared between packet handling and these delayed
 * tasks.
 */
package com.dravanex.scale.decoder.ble;

import static com.dravanex.scale.constant.DecoderConst.DELAY_PREPARE_MEASURE_FAT;
import static com.dravanex.scale.constant.DecoderConst.STATE_BODYFAT;
import static com.dravanex.scale.constant.DecoderConst.STATE_MEASURE_COMPLETED;
import static com.dravanex.scale.constant.DecoderConst.STATE_REAL_TIME;
import static com.dravanex.scale.constant.DecoderConst.STATE_START_MEASURE;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Yolanda金属秤数据包解析
 *
 */
public class YolandaMetalDecoderImpl extends MeasureDecoder implements QNDecoder {

    private static final String TAG = "YolandaMetalDecoderImpl";
    protected QNDecoderCallback callback;
    private boolean hasSendStartMeasure;
    /**
     * Set only inside the delayed 0x12 task, so commands sent before that task runs use the
     * previous value, 0 at first.
     */
    private int scaleType;
    /**
     * Read by measureResistanceAction when it fires, so each unstable packet updates it before the
     * task can run.
     */
    private double lastRealTimeWeight;  // 最后一次实时体重

    public YolandaMetalDecoderImpl(BleScale scale, BleUser user, QNDecoderCallback callback) {
        super(scale, user, callback);
        this.callback = callback;
    }

    @Override
    public void decode(UUID uuid, byte[] data) {
        if (data == null) {
            return;
        }
        decodeData(uuid, data);
    }

    @Override
    public void endAutomation() {

    }

    @Override
    public void sendFatAndBmiLevel(UUID uuid, double fat, int fatLevel, double bmi, int bmiLevel) {

    }

    @Override
    public void decodeData(UUID uuid, byte[] data) {
        if (data == null) {
            return;
        }

        switch (data[0]) {
            case 0x10:// 实时体重数据回传
                // Both impedance values are read from every 0x10 packet, though only the stable
                // branch uses them.
                double weight = ConvertUtils.twoByte2Double(data[3], data[4], 0.1);
                int resistance50 = ConvertUtils.bytes2Int(data[6], data[7]);
                int resistance500 = ConvertUtils.bytes2Int(data[8], data[9]);
                // The top bit of byte 2 flags low power; for a byte of 0x85 the sign-extended
                // value shifted by 7 is -1, and masking with 1 gives 1, while 0x05 gives 0.
                int lowPower = (data[2] >> 7) & 0x1;
                if (lowPower == 1) {
                    QNLogUtils.logAndWrite(TAG, "设备低电量！");
                }
                if (data[5] == 0) {// 未稳定
                    // Cancelling before reposting means the task fires only after
                    // DELAY_PREPARE_MEASURE_FAT passes with no new unstable packet, and a zero
                    // reading leaves nothing scheduled.
                    mHandler.removeCallbacks(measureResistanceAction);
                    if (weight > 0) {
                        // 如果重量 > 0，延迟一段时间不返回重量就上传一次重量
                        mHandler.postDelayed(measureResistanceAction, DELAY_PREPARE_MEASURE_FAT);
                    }
                    lastRealTimeWeight = weight;
                    callback.onGetRealTimeWeight(weight, 0);
                } else if (data[5] == 1) {// 稳定后
                    byte[] cmd = ConvertUtils.cmdWithCntCheckSum(0x1f, scaleType, 0x10);
                    callback.onWriteScaleData(uuid, cmd);

                    Date date = Calendar.getInstance().getTime();
                    // Whether the result has a full impedance measurement is judged from this
                    // packet alone: a resistance50 of 0 gives false.
                    ScaleMeasuredBean scaleData = buildBean(buildData(weight, date, resistance50, resistance500,
                            resistance50 > 0), mUser);
                    // Later stable packets are still acknowledged but not delivered again.
                    if (mBleState != STATE_MEASURE_COMPLETED) {
                        changeMeasureState(STATE_MEASURE_COMPLETED);
                        callback.onGetData(scaleData);
                    }
                }
                break;
            case 0x12:// 解读秤端与手机的状态
                // data[2] and uuid are read when the task runs, 300 ms after the packet arrives.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!hasSendStartMeasure && mBleState == 1) {
                            hasSendStartMeasure = true;
                            changeMeasureState(STATE_START_MEASURE);
                        }
                        scaleType = data[2];
                        callback.onWriteScaleData(uuid, ConvertUtils.cmdWithCntCheckSum(
                                0x13, scaleType, 1));
                    }
                }, 300);
                break;
            case 0x14:// 回复确认
                callback.onWriteScaleData(uuid, ConvertUtils.cmdWithCntCheckSum(0x1f, scaleType, 0x14));
                break;
        }
    }

    private Runnable measureResistanceAction = new Runnable() {
        @Override
        public void run() {
            // Moving to STATE_BODYFAT makes a second firing do nothing until the state returns to
            // STATE_REAL_TIME; a zero weight or a null callback also stops it.
            if (lastRealTimeWeight != 0 && callback != null && (mBleState == STATE_REAL_TIME)) {
                changeMeasureState(STATE_BODYFAT);
                callback.getStableWeightData(lastRealTimeWeight);
            }
        }
    };
}
