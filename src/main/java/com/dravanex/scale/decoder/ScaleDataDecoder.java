/*
 * Single-method contract through which raw bytes tagged with a UUID reach a decoder.
 */
package com.dravanex.scale.decoder;

import java.util.UUID;

public interface ScaleDataDecoder {


    public void decodeData(UUID uuid, byte[] data);

}
