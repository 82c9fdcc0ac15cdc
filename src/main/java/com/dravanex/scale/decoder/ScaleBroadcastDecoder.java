/*
 * Subclasses must implement decodeBroadcast; scale, user and callback pass to MeasureDecoder
 * unchanged.
 */
package com.dravanex.scale.decoder;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * 广播秤解析抽象类：解析扫描到的广播包
 */
public abstract class ScaleBroadcastDecoder extends MeasureDecoder {

    /**
     * Unlike FoodietMeaureDecoder's empty hook, decodeBroadcast here is abstract, so every
     * broadcast decoder handles its packets itself.
     */
    public ScaleBroadcastDecoder(BleScale scale, BleUser user, MeasureCallback callback) {
        super(scale, user, callback);
    }

    /**
     * @param rawData 广播包数据
     * @param result  该广播包的扫描结果
     */
    public abstract void decodeBroadcast(byte[] rawData, ScanResult result);
}
