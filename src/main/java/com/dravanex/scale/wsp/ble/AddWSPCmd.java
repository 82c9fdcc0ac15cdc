/*
 * Single-method contract that receives each built WspCmd with its uuid, bytes and user index.
 */
package com.dravanex.scale.wsp.ble;

import com.dravanex.scale.model.WspCmd;

/**
 * The command queue of a WSP scale's GATT manager: the send managers build each command and hand
 * it in here, and the GATT manager writes them out one after another.
 */
public interface AddWSPCmd {

    void addWspCmd(WspCmd wspCmd);
}
