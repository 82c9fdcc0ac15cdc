package com.dravanex.scale.decoder;

import com.dravanex.qnble.scanner.ScanResult;

/**
 * Extends MeasureCallback for readings decoded from scan results. Each packet's ScanResult is
 * passed through as received.
 */
public interface BroadcastMeasureCallback extends MeasureCallback {
    /**
     * 广播的实时回调
     *
     * @param isPeel       皮
     * @param isNegative   负数
     * @param isOverload   超载
     * @param weightKg     重量
     * @param scaleVersion 秤号
     * @param isStable     稳定
     * @param scanResult   扫描到的信息
     */
    void onBroadcastData(boolean isPeel, boolean isNegative, boolean isOverload,
                         double weightKg, int scaleVersion, boolean isStable, ScanResult scanResult);
}
