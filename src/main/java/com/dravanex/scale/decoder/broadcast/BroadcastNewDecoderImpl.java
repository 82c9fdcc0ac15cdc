/*
 * Decodes raw broadcast frames of at least 17 bytes straight from fixed byte offsets, without
 * BaseBroadcastData, into real-time weights and stable measurements. Each frame records the device
 * type and unit in mScaleInfo and notifies the RealScaleInfoListener when the unit changes. Stable
 * frames are reported only when their serial byte differs from the previous stable frame's, and
 * unstable frames are reported as real-time weight.
 */
package com.dravanex.scale.decoder.broadcast;

import static com.dravanex.scale.constant.DecoderConst.STATE_BODYFAT;
import static com.dravanex.scale.constant.DecoderConst.STATE_MEASURE_COMPLETED;
import static com.dravanex.scale.constant.DecoderConst.STATE_REAL_TIME;

import android.content.Context;

import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Calendar;
import java.util.UUID;

public class BroadcastNewDecoderImpl extends MeasureDecoder {

    public static final String TAG = BroadcastNewDecoderImpl.class.getSimpleName();

    private ScaleInfo mScaleInfo;
    private Context mCtx;
    /**
     * Holds byte 4 of the last stable frame. It starts at 0, so a first stable frame whose byte 4
     * is 0 counts as a repeat.
     */
    private int serialNumber;

    public BroadcastNewDecoderImpl(Context ctx, BleScale mBleDevice, BleUser mBleUser,
                                   MeasureCallback callback) {
        super(mBleDevice, mBleUser, callback);
        mCtx = ctx;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleUnit(0);
        mScaleInfo.setScaleCategory(mBleDevice.getScaleCategory());
    }

    @Override
    public void decodeData(UUID service_uuid, byte[] data) {
        // Null frames and frames shorter than 17 bytes are ignored, which keeps every index below
        // within bounds.
        if (data == null) {
            return;
        }
        if (data.length < 17) {
            return;
        }
        //解析数据
        int rValue = (data[7] & 0xFF) * 10;
        //标记设备类型
        int broadCastDeviceType = (data[10] & 0x08) >> 3;
        mScaleInfo.setBroadCastDeviceType(broadCastDeviceType);

        // Bits 1 and 2 of byte 10 give the unit, and 0 is treated as 1. For example, 0x05 >> 1 is
        // 2, and 2 & 0x03 gives unit 2. The mask also discards any sign bits carried in by the
        // shift.
        int unit = data[10] >> 1 & 0x03;
        if (unit == 0x00) {
            unit = 0x01;
        }
        RealScaleInfoListener realScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        if (realScaleInfoListener != null && mScaleInfo != null) {
            //与当前设备单位不一致的时候需要同步到本地
            if (mScaleInfo.getScaleUnit() != UnitTransform.broadcastToBle(unit)) {
                mScaleInfo.setScaleUnit(UnitTransform.broadcastToBle(unit));
                realScaleInfoListener.onScaleInfo(mScaleInfo);
            }
        }

        // Bit 0 of byte 10 marks a stable reading.
        boolean isStable = (data[10] & 0x01) == 0x01;
        // Bytes 5 and 6 are combined and then passed to decodeWeight with the 100.00 factor.
        int weight = ConvertUtils.bytes2Int(data[5], data[6]);
        double wkg = decodeWeight(weight, 100.00);
        // This runs on any frame with resistance, stable or not, so real-time frames can switch
        // the state to body fat too.
        if (rValue > 0) {
            changeMeasureState(STATE_BODYFAT);
        }
        if (isStable) {
            // The bean is built for every stable frame, even one that is then dropped as a repeat.
            ScaleMeasuredBean bean = buildBean(buildData(wkg, Calendar.getInstance()
                    .getTime(), rValue, 0, false), mUser);
            //同一序号的稳定数据只回调一次
            if (serialNumber != data[4]) {
                mCallback.onGetData(bean);
                changeMeasureState(STATE_MEASURE_COMPLETED);
            }
            serialNumber = data[4];

        } else {
            mCallback.onGetRealTimeWeight(wkg, 0.00);
            changeMeasureState(STATE_REAL_TIME);
        }
    }

}
