/*
 * Extends the measurement callback with a scan hook and with getFoodScaleData, which receives one
 * food-scale status reading.
 */
package com.dravanex.scale.decoder;

import com.dravanex.qnble.scanner.ScanResult;

import java.util.ArrayList;

public interface FoodMeasureCallback extends MeasureCallback {

    void onScanScale(ScanResult scanResult);

    /**
     * Receives one decoded status frame: stability, zero and overload flags, weight and its ratio,
     * feature flags, supported units, maximum weight, current unit, value count and range bits;
     * results may be null.
     */
    void getFoodScaleData(boolean mIsStablilized,
                          boolean isSameWeight,
                          boolean zero,
                          double weight,
                          int families,
                          boolean isOver,
                          ScanResult results,
                          double ratio,
                          boolean isSupportStandby,
                          boolean isScaleState,
                          boolean isSupportAppPeel,
                          ArrayList<Integer> mSupportUnitList,
                          double maxWeightValue,
                          int curUnit,
                          boolean isSupportSetScaleOvertime,
                          boolean isSupportMicroMeasureMode,
                          int mValueNumber,
                          int rangeBit);

}
