/*
 * Receives decoder output: supported-unit bytes, single and stored measurements, measurement state
 * changes, and real-time weight with its precision.
 */
package com.dravanex.scale.decoder;

import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

public interface MeasureCallback {

    void onGetSupportUnitList(byte[] data);

    void onGetData(ScaleMeasuredBean data);

    void onGetStoreData(List<ScaleMeasuredBean> scaleStoreData);

    void onMeasureStateChange(int state);

    void onGetRealTimeWeight(double weight, double precision);
}
