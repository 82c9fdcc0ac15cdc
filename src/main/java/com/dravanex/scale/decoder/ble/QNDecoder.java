/*
 * Extends QNBaseDecoder with sending fat and BMI values plus their levels, and with ending
 * automatic measuring.
 */
package com.dravanex.scale.decoder.ble;

import com.dravanex.common.decoder.QNBaseDecoder;

import java.util.UUID;

public interface QNDecoder extends QNBaseDecoder {
    void sendFatAndBmiLevel(UUID notifyUUID, double fat, int fatLevel,  double bmi, int bmiLevel);

    /**
     * Ends the scale's automatic measuring run.
     */
    void endAutomation();
}
