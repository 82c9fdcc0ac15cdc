/*
 * Turns scan advertisements into real-time weight callbacks. decodeBroadcast parses each packet
 * with BaseBroadcastData and records the device-type bit and unit in a ScaleInfo kept across
 * packets. It tells the RealScaleInfoListener when the unit changes, then passes the weight and
 * status flags to the BroadcastMeasureCallback. Characteristic data arriving through decodeData is
 * ignored.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.decoder.BroadcastMeasureCallback;
import com.dravanex.scale.decoder.ScaleBroadcastDecoder;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;

import java.util.UUID;

/**
 * 广播数据解码器，回调实时广播数据
 *
 */
public class BroadcastDataDecoder extends ScaleBroadcastDecoder {

    public static final String TAG = BroadcastDataDecoder.class.getSimpleName();
    private Context context;
    private ScaleInfo scaleInfo;

    private BroadcastMeasureCallback callback;

    public BroadcastDataDecoder(Context context, BleScale scale, BleUser mUser, BroadcastMeasureCallback mCallback) {
        super(scale, mUser, mCallback);
        this.context = context;
        scaleInfo = new ScaleInfo();
        scaleInfo.setScaleCategory(scale.getScaleCategory());
        this.callback = mCallback;
    }

    @Override
    public void decodeData(UUID characteristic, byte[] rawData) {

    }

    @Override
    public void decodeBroadcast(byte[] rawData, ScanResult result) {
        BaseBroadcastData transform = BaseBroadcastData.buildData(rawData, 123);
        if (transform == null) {
            return;
        }

        // Takes bit 4 of byte 10: for 0x15 (0001 0101) the shift gives 1 and the mask keeps 1, and
        // the mask also removes the sign extension from shifting a byte.
        int broadCastDeviceType = (rawData[10] >> 4) & 0x0001;
        scaleInfo.setBroadCastDeviceType(broadCastDeviceType);
        int unitType = transform.getUnitType();
        RealScaleInfoListener realScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        if (realScaleInfoListener != null && scaleInfo != null) {
            // The listener hears only a change of unit, so a stream of packets in one unit
            // triggers a single notification.
            boolean isSetScaleUnit = scaleInfo.getScaleUnit() != unitType;
            if (isSetScaleUnit) {
                scaleInfo.setScaleUnit(unitType);
                realScaleInfoListener.onScaleInfo(scaleInfo);
            }
        }


        double weightKg = transform.getWeight();

        boolean isPeel = transform.isPeel();
        boolean isNegative = transform.isNegative();
        boolean isOverload = transform.isOverload();
        boolean isStable = transform.isSteady();
        // scaleVersion is an inherited field that this decoder does not assign.
        callback.onBroadcastData(isPeel, isNegative, isOverload, weightKg, scaleVersion, isStable, result);
    }
}
