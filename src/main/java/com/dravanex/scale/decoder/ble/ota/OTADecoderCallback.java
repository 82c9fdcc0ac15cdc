/*
 * Callbacks through which the OTA decoder hands out packets to write and reports start, chunk
 * activity, progress and end.
 */
package com.dravanex.scale.decoder.ble.ota;

import com.dravanex.scale.decoder.MeasureCallback;

import java.util.UUID;

public interface OTADecoderCallback extends MeasureCallback {

    void onWriteOTAData(UUID uuid, byte[] data);

    void onStartOTA();

    void onProgressOTA(int progress);

    void onEndOTA();

    void onUpgradingOTA();

    void onFailOTA();

}
