/*
 * Callbacks for one kitchen scale: its connection life cycle from connecting to disconnected,
 * weight readings as a double, and an integer error code; every call names the device it concerns.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleKitchenDevice;

public interface QNBleKitchenDataListener {

    void onGetBleKitchenWeight(QNBleKitchenDevice device, double weight);

    void onBleKitchenConnecting(QNBleKitchenDevice device);

    void onBleKitchenConnected(QNBleKitchenDevice device);

    void onBleKitchenDisconnected(QNBleKitchenDevice device);

    void onBleKitchenError(QNBleKitchenDevice device, int errorCode);
}
