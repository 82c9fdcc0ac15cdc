/*
 * OTA presenter that adds nothing to MeasurePresenter, passing the device address and context
 * straight to it.
 */
package com.dravanex.scale.ota;

import android.content.Context;

import com.dravanex.scale.measure.MeasurePresenter;

public class OTAPresenter extends MeasurePresenter {

    public OTAPresenter(String deviceAddress, Context context) {
        super(deviceAddress, context);
    }
}
