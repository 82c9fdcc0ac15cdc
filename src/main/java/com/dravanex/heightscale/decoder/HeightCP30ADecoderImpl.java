/*
 * Decodes CP30A notification frames into one ScaleHeightBean per measurement. decode passes each
 * non-null frame to decodeData, which accepts only frames of at least 12 bytes whose first byte is
 * 0x10. A frame like that is parsed into a bean. The bean goes to the callback only on the first
 * transition into STATE_MEASURE_COMPLETED. Every such frame is then acknowledged by writing a
 * command back through the callback.
 */
package com.dravanex.heightscale.decoder;

import static com.dravanex.scale.constant.DecoderConst.STATE_MEASURE_COMPLETED;

import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.heightscale.model.ScaleHeightBean;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class HeightCP30ADecoderImpl extends MeasureDecoder implements HeightScaleDecoder {

    private final String TAG = "HeightCP30ADecoderImpl";

    /**
     * Kept as the CP30A-specific type so onGetCP30AData can be called; the same object is also
     * passed to the superclass.
     */
    protected HeightCP30ACallback callback;

    public HeightCP30ADecoderImpl(BleScale scale, BleUser user, HeightCP30ACallback callback) {
        super(scale, user, callback);
        this.callback = callback;
    }

    @Override
    public boolean sendWIFIInfo(HeightScaleWiFIInfo wifiInfo) {
        // This model has no Wi-Fi setup path, so the request is always reported as not sent.
        return false;
    }

    @Override
    public void decodeData(UUID uuid, byte[] value) {
        if (value == null) return;
        // The parser reads fixed offsets up to index 10, so shorter frames are dropped with a log
        // entry instead of risking an index error.
        if (value.length < 12) {
            QNLogUtils.logAndWrite(TAG, "数据长度异常，不进行测量数据的解析");
            return;
        }

        if (value[0] == 0x10) {
            byte sex = value[2];
            byte age = value[3];
            // Raw value is in tenths, e.g. a combined value of 1705 gives 170.5.
            double height = ConvertUtils.bytes2Int(value[4], value[5]) * 0.1;
            double impedance = 0;
            byte hMode = value[6];
            // Impedance is only read when mode byte is 0x01; for any other mode it stays 0 and
            // bytes 7–8 are ignored.
            if (hMode == 0x01) {
                impedance = ConvertUtils.bytes2Int(value[7], value[8]) * 0.1;
            }
            double weight = decodeWeight(ConvertUtils.bytes2Int(value[9], value[10]), 0.01);

            Date measureDate = Calendar.getInstance().getTime();
            ScaleHeightBean cp30A = new ScaleHeightBean();
            cp30A.setAge(age);
            // The bodyfat field of the bean receives the raw impedance value, not a computed
            // percentage.
            cp30A.setBodyfat(impedance);
            cp30A.setGender(sex);
            cp30A.setHeight(height);
            cp30A.setMac(mScale.getMac());
            cp30A.setMeasureDate(measureDate);
            cp30A.setMode(hMode);
            cp30A.setUserId(mUser.getUserId());
            cp30A.setWeight(weight);
            cp30A.setMethod(mScale.getAlgorithm());
            // 9: 测量结果稳定状态
            if (mBleState != STATE_MEASURE_COMPLETED) {
                changeMeasureState(STATE_MEASURE_COMPLETED);
                callback.onGetCP30AData(cp30A);
            }
            // Acknowledgement is written for every 0x10 frame, including repeats, on the same UUID
            // the frame arrived on.
            byte[] bytes = CmdBuilder.buildCmd(0x1F, 0x01);
            callback.onWriteScaleData(uuid, bytes);

        }
    }

    @Override
    public void decode(UUID uuid, byte[] value) {
        if (value == null) return;
        decodeData(uuid, value);
    }
}
