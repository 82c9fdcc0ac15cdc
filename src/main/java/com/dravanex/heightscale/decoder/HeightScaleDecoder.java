/*
 * Adds one optional operation to the Wi-Fi decoder contract; only implementations that override
 * sendQrCodeUrl can send QR code urls, and the rest inherit the refusing default.
 */
package com.dravanex.heightscale.decoder;

import com.dravanex.heightscale.config.HeightScaleWifiDecoder;
import com.dravanex.heightscale.constant.UserMode;

/**
 * 身高一体机的解析器：解析收到的数据、配网，以及下发二维码地址
 */
public interface HeightScaleDecoder extends HeightScaleWifiDecoder {

    /**
     * Sends the QR code url for the given user mode; a decoder without QR codes (CP30A) refuses
     * with false.
     */
    default boolean sendQrCodeUrl(UserMode userMode, String qrCodeUrl) {
        return false;
    }
}
