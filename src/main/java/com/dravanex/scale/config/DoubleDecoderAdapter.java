package com.dravanex.scale.config;

/**
 * A dual-mode (Bluetooth and Wi-Fi) scale decoder that can send the scale a Wi-Fi network;
 * the current one is held by {@link DecoderAdapterManager}.
 */
public interface DoubleDecoderAdapter {

    /**
     * @return false when the network could not be sent
     */
    boolean sendWIFIInfo(String ssid, String pwd, int authMode, int secretType);
}
