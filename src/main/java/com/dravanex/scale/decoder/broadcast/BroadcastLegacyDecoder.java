/*
 * Decodes legacy broadcast-scale packets of at least 17 bytes, reading resistance, device type,
 * unit, stable flag and weight from fixed offsets. It keeps the listener informed of unit changes.
 * Unstable weights are reported as real-time values and stable weights as complete measurements.
 * The ScaleInfo and lastSequence fields persist between calls, so one decoder instance must see
 * the whole packet stream.
 */
package com.dravanex.scale.decoder.broadcast;

import static com.dravanex.scale.constant.DecoderConst.STATE_MEASURE_COMPLETED;
import static com.dravanex.scale.constant.DecoderConst.STATE_REAL_TIME;

import android.content.Context;

import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Calendar;
import java.util.UUID;

/**
 * 广播秤的数据解析器
 *
 */
public class BroadcastLegacyDecoder extends MeasureDecoder {
    public static final String TAG = BroadcastLegacyDecoder.class.getSimpleName();

    private ScaleInfo scaleInfo;
    private Context context;
    private int lastSequence = Integer.MIN_VALUE;

    public BroadcastLegacyDecoder(Context context, BleScale scale, BleUser mUser, MeasureCallback mCallback) {
        super(scale, mUser, mCallback);
        this.context = context;
        scaleInfo = new ScaleInfo();
        // Because the unit starts at 0, the first packet reports its unit to the listener unless
        // broadcastToBle maps it to 0.
        scaleInfo.setScaleUnit(0);
        scaleInfo.setScaleCategory(scale.getScaleCategory());
    }

    @Override
    public void decodeData(UUID characteristic, byte[] rawData) {
        if (rawData == null) {
            return;
        }

        if (rawData.length < 17) {
            return;
        }

        // Reads byte 7 unsigned and scales it by ten: 0x2C gives 44 and a resistance of 440.
        int resistance = (rawData[7] & 0xff) * 10;

        int deviceState = rawData[10] & 0xff;
        // Takes bit 3 of byte 10: for 0x09, (0x09 & 0x08) >> 3 gives 1.
        scaleInfo.setBroadCastDeviceType((deviceState & 0x08) >> 3);

        // Takes bits 1 and 2 of byte 10: 0x05 shifted right once is 2, and masking with 3 keeps 2.
        int unitTypeInData = (rawData[10] >> 1) & 0x0003;
        //单位为0时默认按1处理
        if (unitTypeInData == 0) {
            unitTypeInData = 1;
        }

        RealScaleInfoListener realScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        if (realScaleInfoListener != null && scaleInfo != null) {
            boolean isSetScaleUnit = scaleInfo.getScaleUnit() != UnitTransform.broadcastToBle(unitTypeInData);
            if (isSetScaleUnit) {
                scaleInfo.setScaleUnit(UnitTransform.broadcastToBle(unitTypeInData));
                realScaleInfoListener.onScaleInfo(scaleInfo);
            }
        }


        //判断是稳定体重还是动态体重
        //用原始数据判断 &表示只看最后一位的bit
        //稳定体重 1   动态体重 0
        boolean isStable = ((rawData[10] & 0xFF) & 0x01) == 1;

        int weightWithUserUnit = ConvertUtils.bytes2Int(rawData[5], rawData[6]);
        // Bytes 5 and 6 are joined by ConvertUtils.bytes2Int and handed, together with 100, to the
        // inherited decodeWeight.
        double weightKg = decodeWeight(weightWithUserUnit, 100);

        if (isStable) {
            // The phone's current time becomes the measurement time, and the trailing arguments
            // are passed as 0 and false.
            BleScaleData data = buildData(weightKg, Calendar.getInstance().getTime(), resistance, 0, false);
            ScaleMeasuredBean buildBean = buildBean(data, mUser);

            //稳定体重，通过sequence是否改变来判断是否是新数据
            boolean isNewData = lastSequence != rawData[4];
            // The sequence is compared as a signed byte. lastSequence starts outside the byte
            // range, so the first stable packet is reported whatever its sequence.
            if (isNewData) {
                mCallback.onGetData(buildBean);
                changeMeasureState(STATE_MEASURE_COMPLETED);
            }
            // The sequence is stored on every stable packet, whether new or not.
            lastSequence = rawData[4];

        } else {
            mCallback.onGetRealTimeWeight(weightKg, 0.0);
            changeMeasureState(STATE_REAL_TIME);
        }
    }
}
