/*
 * Contract for a decoder that consumes BLE characteristic updates and sends fat and BMI levels.
 */
package com.dravanex.scale.decoder.ble;

import android.bluetooth.BluetoothGattCharacteristic;

public interface QNDecoder {

    public void decode(BluetoothGattCharacteristic characteristic);

    void sendFatAndBmiLevel(double fat, int fatLevel, double bmi, int bmiLevel);
}
