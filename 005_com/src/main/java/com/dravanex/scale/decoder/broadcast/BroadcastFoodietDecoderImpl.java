/*
 * Decodes advertisement packets from a broadcast kitchen scale and passes each one's weight and
 * flags to a FoodMeasureCallback, together with the scan result. Only the ScanResult overload of
 * decodeData does work; the UUID overload is empty. Unit changes are reported to the global info
 * listener through one ScaleInfo kept across packets.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.decoder.FoodietMeaureDecoder;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;

import java.util.UUID;

public class BroadcastFoodietDecoderImpl extends FoodietMeaureDecoder {

    public static final String TAG = BroadcastFoodietDecoderImpl.class.getSimpleName();

    private Context mCtx;

    private ScaleInfo mScaleInfo;

    private FoodMeasureCallback foodMeasureCallback;

    public BroadcastFoodietDecoderImpl(Context ctx, BleScale scale, BleUser user, FoodMeasureCallback callback) {
        super(scale, user, callback);
        this.mCtx = ctx;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(scale.getScaleCategory());
        foodMeasureCallback = callback;
    }

    /**
     * Does nothing; decoding happens only in the ScanResult overload below.
     */
    @Override
    public void decodeData(UUID uuid, byte[] datas) {

    }

    @Override
    public void decodeData(byte[] datas, ScanResult mScanResult) {
        BaseBroadcastData baseBroadcastData = BaseBroadcastData.buildData(datas, 123);

        if (baseBroadcastData == null) {
            return;
        }
        // The device type is bit 4 of byte 10, giving 0 or 1; for example, 0x10 gives 1 and 0x2F
        // gives 0.
        int broadCastDeviceType = (datas[10] >> 4) & 0x01;
        mScaleInfo.setBroadCastDeviceType(broadCastDeviceType);
        int unit = baseBroadcastData.getUnitType();
        RealScaleInfoListener mRealScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        //返回连接信息
        if (null != mRealScaleInfoListener && null != mScaleInfo) {
            // Unlike the body-scale decoders, the unit is stored and compared exactly as parsed,
            // with no UnitTransform mapping.
            boolean isChange = mScaleInfo.getScaleUnit() != unit;
            if (isChange) {
                mScaleInfo.setScaleUnit(unit);
                mRealScaleInfoListener.onScaleInfo(mScaleInfo);
            }
        }
        double weight = baseBroadcastData.getWeight();
        boolean isPeel = baseBroadcastData.isPeel();
        boolean isNeg = baseBroadcastData.isNegative();
        boolean isOverload = baseBroadcastData.isOverload();
        // Every parsed packet is forwarded, whether stable or repeated. scaleVersion is the
        // inherited field, which this class never sets.
        foodMeasureCallback.getFoodScaleData(isPeel, isNeg, isOverload, weight, scaleVersion, mScanResult);

    }
}
