/*
 * Decodes packets from a weight-only scale and never writes commands back. In 0x10 packets, byte 1
 * selects a live weight update or a final reading. Scales whose name is not CS30C may also send a
 * final reading as a 0x11 packet. Results carry zero impedance with the flag false, and only the
 * first final reading reaches onGetData, because both paths stop once the state is
 * STATE_MEASURE_COMPLETED.
 */
package com.dravanex.scale.decoder.ble;

import static com.dravanex.scale.constant.DecoderConst.STATE_MEASURE_COMPLETED;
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

public class YolandaWeightDecoderImpl extends MeasureDecoder implements QNDecoder {

    private static final String TAG = "YolandaWeightDecoderImpl";
    protected QNDecoderCallback callback;
    private boolean hasSendStartMeasure;

    public YolandaWeightDecoderImpl(BleScale scale, BleUser user, QNDecoderCallback callback) {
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
    public void decodeData(UUID uuid, byte[] data) {
        // Expects a non-null packet; the null check is done in decode.
        QNLogUtils.logAndWrite(TAG, "收到数据 " + ConvertUtils.bytesToHexStr(data));

        // Compared on every packet against the exact device name; any other name, null included,
        // enables the 0x11 path.
        boolean is30C = "CS30C".equals(mScale.getDeviceName());

        if (data[0] == 0x10) {
            if (data[1] == 0x00) {
                double weight = ConvertUtils.twoByte2Double(data[3], data[4], 0.1);
                // The first live weight seen while mBleState equals 1 moves the state to
                // STATE_START_MEASURE, and the flag keeps this to once.
                if (!hasSendStartMeasure && mBleState == 1) {
                    hasSendStartMeasure = true;
                    changeMeasureState(STATE_START_MEASURE);
                }
                callback.onGetRealTimeWeight(weight, 0);
            } else if (data[1] == 0x01) {
                Date date = Calendar.getInstance().getTime();
                // Weight comes from bytes 3 and 4 with a 0.1 factor, and the impedance values are
                // fixed at 0.
                ScaleMeasuredBean scaleData = buildBean(buildData(ConvertUtils.twoByte2Double(data[3], data[4], 0.1),
                        date, 0, 0,
                        false), mUser);
                if (mBleState != STATE_MEASURE_COMPLETED) {
                    changeMeasureState(STATE_MEASURE_COMPLETED);
                    callback.onGetData(scaleData);
                }
            }
        } else {
            // A 0x11 packet must hold at least 5 bytes, since bytes 3 and 4 are read.
            if (!is30C && data.length > 1 && data[0] == 0x11) {
                if (mBleState == STATE_MEASURE_COMPLETED) {  // 如果在结束状态了，不继续匹配了.
                    return;
                }

                Date date = Calendar.getInstance().getTime();
                ScaleMeasuredBean scaleData = buildBean(buildData(ConvertUtils.twoByte2Double(data[3], data[4], 0.1),
                        date, 0, 0,
                        false), mUser);
                if (mBleState != STATE_MEASURE_COMPLETED) {
                    changeMeasureState(STATE_MEASURE_COMPLETED);
                    callback.onGetData(scaleData);
                }
            }
        }

    }

    @Override
    public void sendFatAndBmiLevel(UUID uuid, double fat, int fatLevel, double bmi, int bmiLevel) {
    }
}
