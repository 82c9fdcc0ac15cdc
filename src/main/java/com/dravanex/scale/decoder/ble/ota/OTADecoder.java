/*
 * Adds to QNDecoder the GATT write-complete and MTU-change hooks, plus a trigger for the start
 * command.
 */
package com.dravanex.scale.decoder.ble.ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.dravanex.scale.decoder.ble.QNDecoder;

/**
 * OTA 升级解析接口
 */
public interface OTADecoder extends QNDecoder {

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onMtuChanged(int mtu);

    void postCommandStart();
}
