/*
 * Decodes advertisement packets from a broadcast body scale by reading fixed byte offsets directly
 * rather than through BaseBroadcastData. Each packet yields impedance, device type, unit,
 * stability and weight. Unit changes go to the global info listener, and unstable weights are
 * streamed. A stable reading is reported once per change of the serial number held in byte 4.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;

import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Calendar;
import java.util.UUID;

public class BroadcastNewDecoderImpl extends MeasureDecoder {

    public static final String TAG = BroadcastNewDecoderImpl.class.getSimpleName();

    private Context mCtx;

    private int serialNumber;

    private ScaleInfo mScaleInfo;

    public BroadcastNewDecoderImpl(Context ctx, BleScale scale, BleUser user, MeasureCallback callback) {
        super(scale, user, callback);
        this.mCtx = ctx;
        mScaleInfo = new ScaleInfo();
        // The unit starts at 0, so the first packet whose mapped unit differs from 0 notifies the
        // listener.
        mScaleInfo.setScaleUnit(0);
        mScaleInfo.setScaleCategory(scale.getScaleCategory());
    }

    @Override
    public void decodeData(UUID uuid, byte[] datas) {
        // Packets shorter than 17 bytes are ignored; this covers every index read below, the
        // highest being 10.
        if (datas.length < 17) {
            return;
        }
        //电阻数据
        int impedance = (datas[7] & 0xff) * 10;
        //设备类型
        int broadCastDeviceType = (datas[10] & 0x08) >> 3;
        // The device type is bit 3 of byte 10; for example, 0x08 gives 1 and 0x07 gives 0.
        mScaleInfo.setBroadCastDeviceType(broadCastDeviceType);
        //单位
        int unit = (datas[10] >> 1) & 0x03;
        // The unit is bits 1 and 2 of byte 10, and a value of 0 is treated as 1 before mapping;
        // for example, 0x04 gives (0x04 >> 1) & 3 = 2.
        if (unit == 0) {
            unit = 1;
        }
        RealScaleInfoListener mRealScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        //返回连接信息
        if (null != mRealScaleInfoListener && null != mScaleInfo) {
            boolean isChange = mScaleInfo.getScaleUnit() != UnitTransform.broadcastToBle(unit);
            if (isChange) {
                mScaleInfo.setScaleUnit(UnitTransform.broadcastToBle(unit));
                mRealScaleInfoListener.onScaleInfo(mScaleInfo);
            }
        }

        // Bit 0 of byte 10 marks a stable reading.
        boolean isStabilized = (datas[10] & 0x01) == 0x01;
        // The weight is bytes 5 and 6 combined by bytes2Int and passed to decodeWeight with 100.
        double weight = decodeWeight(ConvertUtils.bytes2Int(datas[5], datas[6]), 100);

        if (isStabilized) {//稳定
            // The impedance is byte 7 read unsigned times 10, so 0x32 gives 500; the time is the
            // phone's current time.
            BleScaleData bleData = buildData(weight, Calendar.getInstance().getTime(), impedance, 0, false);
            ScaleMeasuredBean bean = buildBean(bleData, mUser);

            // serialNumber is updated after every stable packet, so only the first stable packet
            // with a new byte-4 value is reported. Byte 4 is read signed, so values above 0x7F are
            // held as negatives.
            if (serialNumber != datas[4]) {//控制重复数据的问题
                mCallback.onGetData(bean);
                changeMeasureState(9);
            }
            serialNumber = datas[4];
        } else {
            mCallback.onGetRealTimeWeight(weight, 0);
            changeMeasureState(6);
        }
    }
}
