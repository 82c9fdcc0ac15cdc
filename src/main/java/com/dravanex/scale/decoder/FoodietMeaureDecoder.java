/*
 * Extends MeasureDecoder with a food-measure callback and an optional entry point for broadcast
 * packets.
 */
package com.dravanex.scale.decoder;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * 食物秤解析抽象类：蓝牙食物秤解析特征值数据，广播食物秤解析广播包
 */
public abstract class FoodietMeaureDecoder extends MeasureDecoder {

    /**
     * The FoodMeasureCallback goes to MeasureDecoder's constructor. The empty decodeData means
     * broadcast packets are ignored unless a subclass overrides it.
     */
    public FoodietMeaureDecoder(BleScale scale, BleUser user, FoodMeasureCallback callback) {
        super(scale, user, callback);
    }

    /**
     * 解析广播食物秤的广播包
     *
     * @param data       广播包数据
     * @param scanResult 该广播包的扫描结果
     */
    public void decodeData(byte[] data, ScanResult scanResult) {
    }
}
