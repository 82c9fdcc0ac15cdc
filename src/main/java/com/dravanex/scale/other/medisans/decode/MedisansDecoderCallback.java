/*
 * Receives what the Medisans decoder produces: combined measurement records, live and stable
 * weights, measurement state changes, and bytes to be written back to the scale.
 */
package com.dravanex.scale.other.medisans.decode;

import com.dravanex.scale.other.medisans.model.MedisansMesureData;
import com.dravanex.scale.other.medisans.model.MedisansScaleUser;

public interface MedisansDecoderCallback {

    void onGetMeasureData(MedisansScaleUser scaleUser, MedisansMesureData mesureData);

    void onGetRealTimeWeight(double weight);

    void getStableWeightData(double weight);

    void onMeasureStateChange(int state);

    void onWriteBleData(byte[] bleData);
}
