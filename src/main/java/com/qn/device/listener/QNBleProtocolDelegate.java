/*
 * Both UUIDs arrive as strings, so the implementation must find the GATT service and
 * characteristic itself before writing the bytes to the given device.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;

/**
 * 由 app 自己收发蓝牙数据时，SDK 通过它写出数据
 */
public interface QNBleProtocolDelegate {

    void writeCharacteristicValue(String serviceUUID, String characteristicUUID, byte[] data, QNBleDevice device);
}
