/*
 * Decodes food-scale broadcast frames that arrive with their ScanResult and forwards every parsed
 * reading to the FoodMeasureCallback. The UUID overload of decodeData is empty, so frames are
 * handled only through the ScanResult overload. Each frame records the device type and unit in
 * mScaleInfo and notifies the RealScaleInfoListener when the unit changes. It then passes the
 * weight, peel, sign, overload, stability, ratio and version to the callback, whether the reading
 * is stable or not.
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

import java.util.ArrayList;
import java.util.UUID;

/**
 * 设备ID为123的广播食物秤数据服务类
 */
public class BroadcastFoodietDecoderImpl extends FoodietMeaureDecoder {

    public static final String TAG = BroadcastFoodietDecoderImpl.class.getSimpleName();

    private FoodMeasureCallback foodMeasureCallback;
    private Context mCtx;
    private ScaleInfo mScaleInfo;
    /**
     * This class never adds to the list, so the callback receives it empty.
     */
    private final ArrayList<Integer> mSupportUnitList = new ArrayList<>();

    public BroadcastFoodietDecoderImpl(Context ctx, BleScale mBleDevice, BleUser mBleUser, FoodMeasureCallback callback) {
        super(mBleDevice, mBleUser, callback);
        mCtx = ctx;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(mBleDevice.getScaleCategory());
        foodMeasureCallback = callback;
        mBleState = 0;
    }

    /**
     * Does nothing; food frames need the ScanResult overload below.
     */
    @Override
    public void decodeData(UUID service_uuid, byte[] data) {

    }

    @Override
    public void decodeData(byte[] data, ScanResult scanResult) {
        BaseBroadcastData broadcastData = BaseBroadcastData.buildData(data, 0x7B);
        if (broadcastData == null) {
            return;
        }

        //标记设备类型
        int broadCastDeviceType = data[10] >> 4 & 0x01;
        mScaleInfo.setBroadCastDeviceType(broadCastDeviceType);

        int unit = broadcastData.getUnitType();
        RealScaleInfoListener realScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        if (realScaleInfoListener != null && mScaleInfo != null) {
            //与当前设备单位不一致的时候需要同步到本地
            if (mScaleInfo.getScaleUnit() != unit) {
                mScaleInfo.setScaleUnit(unit);
                realScaleInfoListener.onScaleInfo(mScaleInfo);
            }
        }
        scaleVersion = broadcastData.getScaleVersion();
        double weight = broadcastData.getWeight();
        boolean isPeelEnabled = broadcastData.isPeel();
        boolean isStable = broadcastData.isSteady();
        boolean isNegative = broadcastData.isNegative();
        boolean isOverload = broadcastData.isOverload();
        double weight_radio = broadcastData.getWeightRadio();
        // Readings are not deduplicated, so every frame, including repeated stable ones, reaches
        // the callback. The trailing arguments are fixed values for this scale type.
        foodMeasureCallback.getFoodScaleData(isPeelEnabled, isNegative, isOverload, weight, scaleVersion, isStable, scanResult, weight_radio, false,
                false, false, mSupportUnitList, 0, 0, false, false, 0, 0);
    }
}
