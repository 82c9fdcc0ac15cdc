/*
 * A mutable pair of target characteristic and payload, filled through setters after the
 * no-argument constructor.
 */
package com.dravanex.scale.model;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * One write queued on a BleManager: the characteristic and the bytes written to it.
 */
public class BleCmd {

    private BluetoothGattCharacteristic characteristics;
    private byte[] data;

    public BleCmd() {
    }

    public BluetoothGattCharacteristic getCharacteristics() {
        return characteristics;
    }

    public void setCharacteristics(BluetoothGattCharacteristic characteristics) {
        this.characteristics = characteristics;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        // The array is kept as given, not copied.
        this.data = data;
    }

    @Override
    public String toString() {
        // Only the characteristic is printed; the payload bytes are left out of the string.
        return "BleCmd{" +
                "characteristics=" + characteristics +
                "}";
    }
}
