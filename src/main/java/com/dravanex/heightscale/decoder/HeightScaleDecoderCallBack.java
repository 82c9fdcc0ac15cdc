/*
 * Declares the callbacks through which a height-scale decoder reports battery, weight, height,
 * barcode and write requests to its caller, adding to the measurement callbacks it inherits.
 */
package com.dravanex.heightscale.decoder;

import com.dravanex.heightscale.model.HeightModeStatus;
import com.dravanex.scale.decoder.MeasureCallback;

import java.util.UUID;

public interface HeightScaleDecoderCallBack extends MeasureCallback {

    /**
     * Asks the caller to write the given bytes to the characteristic identified by uuid.
     */
    void onWriteScaleData(UUID uuid, byte[] value);

    void readBattery(UUID uuid);

    void onGetBatteryInfo(int battery);

    void isHeartRateScale(boolean boolHR);

    void getStableWeightData(double weight);

    void getRealTimeHeight(double height, HeightModeStatus status);

    /**
     * A failed real-time height reading passes only the mode status, with no height value.
     */
    void getRealTimeHeightFail(HeightModeStatus status);

    void onGetRealTimeWeight(double weight, HeightModeStatus status);

    void onGetBarCode(String barcode);

    void onGetBarCodeFail();
}
