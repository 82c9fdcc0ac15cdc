/*
 * Eagerly created process-wide singleton holding one decoder reference; the setter replaces any
 * earlier decoder, and passing null clears it.
 */
package com.dravanex.heightscale.config;

/**
 * 持有当前连接的身高一体机的解析器，连接时登记，断开时清空
 */
public class HeightScaleDecoderManager {

    private static final HeightScaleDecoderManager instance = new HeightScaleDecoderManager();

    private HeightScaleWifiDecoder heightScaleWifiDecoder;

    private HeightScaleDecoderManager() {
    }

    public static HeightScaleDecoderManager getInstance() {
        return instance;
    }

    public void setHeightScaleWifiDecoder(HeightScaleWifiDecoder heightScaleWifiDecoder) {
        this.heightScaleWifiDecoder = heightScaleWifiDecoder;
    }
}
