/*
 * Adds two calls the decoder needs beyond MeasureCallback: one writes a command to the scale and
 * one reports a stable weight.
 */
package com.dravanex.scale.other.lefu.ble;

import com.dravanex.scale.decoder.MeasureCallback;

import java.util.UUID;

public interface LefuDecoderCallback extends MeasureCallback {

  void onWriteScaleData(UUID uuid, byte[] bytes);

  void getStableWeightData(double weight);
}
