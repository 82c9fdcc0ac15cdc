package com.dravanex.scale.config;

/**
 * Marks a decoder whose configuration {@link DecoderAdapterManager} may hold for the app.
 */
public interface DecoderConfigAdapter {
}
