package com.dravanex.scale.config;

import com.dravanex.scale.model.WSPWiFIInfo;

/**
 * A Wi-Fi scale (WSP) decoder that can send the scale a Wi-Fi network and its servers; the
 * current one is held by {@link DecoderAdapterManager}.
 */
public interface DoubleWspDecoderAdapter {

    /**
     * @return false when the network could not be sent
     */
    boolean sendWIFIInfo(WSPWiFIInfo wifiInfo);
}
