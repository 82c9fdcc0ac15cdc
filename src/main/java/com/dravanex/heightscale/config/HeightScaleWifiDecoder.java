/*
 * Contract for decoders that can also push Wi-Fi settings to a height scale.
 */
package com.dravanex.heightscale.config;

import com.dravanex.common.decoder.QNBaseDecoder;
import com.dravanex.heightscale.model.HeightScaleWiFIInfo;

public interface HeightScaleWifiDecoder extends QNBaseDecoder {

    boolean sendWIFIInfo(HeightScaleWiFIInfo wifiInfo);
}
