/*
 * Callback for food-scale measuring. getFoodScaleData reports each live or final reading with its
 * stability, calibration and heart-rate flags, weight and unit, and onScanScale reports scanned
 * scales.
 */
package com.dravanex.scale.decoder;

import com.dravanex.qnble.scanner.ScanResult;

import java.util.ArrayList;

/**
 * 菜谱秤回调参数
 */
public interface FoodMeasureCallback extends MeasureCallback {

    /**
     * 电子秤称重中或者称重结束的实时数据
     *
     * @param weight     当前重量
     * @param unitType   单位类型
     * @param scanResult 扫描结果
     */
    void getFoodScaleData(boolean isStabilized, boolean isHeartRateMeasured, boolean isCalibInvalid, double weight, int unitType,
                          boolean isScale, ScanResult scanResult, double waterHeight, boolean adChange, ArrayList<Integer> userInfo);

    void onScanScale(ScanResult scanResult);
}
