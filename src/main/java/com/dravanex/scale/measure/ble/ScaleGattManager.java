/*
 * Finds the scale's GATT characteristics, sets up notifications and the first reads and writes,
 * and offers write and battery-read helpers. The BleManager base class drives gattCallback:
 * isRequiredServiceSupported fills the characteristic fields, initGatt queues setup requests built
 * from them, received values go to ScaleGattCallbacks.onCharacteristicData, and
 * onDeviceDisconnected clears the fields. The send helpers read the same fields, so they send
 * nothing before discovery has succeeded or after a disconnect.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.support.annotation.RequiresApi;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.scale.constant.BleConst;

import java.util.LinkedList;
import java.util.Queue;

public class ScaleGattManager extends BleManager<ScaleGattManager.ScaleGattCallbacks> {
    /**
     * Package-private handles filled during service discovery; readChar and writeChar are
     * required, the rest are optional and may stay null.
     */
    BluetoothGattCharacteristic readChar;
    BluetoothGattCharacteristic writeChar;
    BluetoothGattCharacteristic bleReadChar;
    BluetoothGattCharacteristic bleWriteChar;
    BluetoothGattCharacteristic nameReadChar;
    BluetoothGattCharacteristic modelChar;
    BluetoothGattCharacteristic batteryChar;

    public interface ScaleGattCallbacks extends BleManagerCallbacks {
        /**
         * Called when the device exposes the UUID_IBT_SERVICES_1 service.
         */
        void onHoltekDetected();

        void onCharacteristicData(BluetoothGattCharacteristic characteristic);
    }

    private final BleManagerGattCallback gattCallback = new BleManagerGattCallback() {

        @RequiresApi(api = 18)
        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            // Two layouts: if UUID_IBT_SERVICES_1 exists, only its read and write characteristics
            // are used and the callback is told; otherwise read, write, the optional BLE reader
            // and writer and the model characteristic come from UUID_IBT_SERVICES, and the name
            // reader from UUID_IBT_NAME_SERVICES. The battery characteristic is looked up in both
            // cases.
            final boolean holtek = gatt.getService(BleConst.UUID_IBT_SERVICES_1) != null;
            batteryChar = getCharacteristic(gatt, BleConst.UUID_BATTERY_INFO_SERVICE, BleConst.UUID_BATTERY_INFO_READER);
            if (holtek) {
                mCallbacks.onHoltekDetected();
                readChar = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1);
                writeChar = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_WRITE_1);
            } else {
                readChar = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_READ);
                writeChar = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_WRITE);
                bleReadChar = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_READER);
                bleWriteChar = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_WRITER);
                nameReadChar = getCharacteristic(gatt, BleConst.UUID_IBT_NAME_SERVICES, BleConst.UUID_IBT_NAME_READ);
                modelChar = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_INTERNAL_MODEL);
            }

            // Discovery counts as supported only when both read and write were found in the chosen
            // layout.
            return readChar != null && writeChar != null;
        }

        @Override
        protected Queue<Request> initGatt(final BluetoothGatt gatt) {
            // Requests run in list order: notifications on readChar first, then indications on the
            // BLE reader, a read of the name and a fixed two-byte write to the model
            // characteristic, each only when that characteristic was found.
            final LinkedList<Request> requests = new LinkedList<>();
            requests.add(Request.newEnableNotificationsRequest(readChar));
            if (bleReadChar != null) {
                requests.add(Request.newEnableIndicationsRequest(bleReadChar));
            }
            if (nameReadChar != null) {
                requests.add(Request.newReadRequest(nameReadChar));
            }
            if (modelChar != null) {
                requests.add(Request.newWriteRequest(modelChar, new byte[]{(byte) 0x42, (byte) 0x04}));
            }

            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Clearing every handle turns the send helpers and the battery read into no-ops until
            // the next discovery.
            readChar = null;
            writeChar = null;
            bleReadChar = null;
            bleWriteChar = null;
            nameReadChar = null;
            modelChar = null;
            batteryChar = null;
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Reads, notifications and indications all reach onCharacteristicData alike; only the
            // characteristic's UUID and value tell them apart.
            mCallbacks.onCharacteristicData(characteristic);
        }

        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onCharacteristicData(characteristic);
        }

        @Override
        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onCharacteristicData(characteristic);
        }
    };

    ScaleGattManager(final Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return gattCallback;
    }

    @RequiresApi(api = 18)
    public void sendData(byte[] data) {
        // Writes only to the main write characteristic, with no fallback; when it is null nothing
        // is sent.
        if (writeChar == null)
            return;
        writeChar.setValue(data);
        writeCharacteristic(writeChar);
    }

    @RequiresApi(api = 18)
    public void sendBleData(byte[] data) {
        // Falls back to the main write characteristic on layouts without a separate BLE writer,
        // such as the UUID_IBT_SERVICES_1 layout.
        BluetoothGattCharacteristic characteristic = (bleWriteChar == null) ? writeChar : bleWriteChar;
        if (characteristic == null)
            return;
        characteristic.setValue(data);
        writeCharacteristic(characteristic);
    }

    @RequiresApi(api = 18)
    public void sendModelData(byte[] data) {
        // The same fallback holds for the model characteristic, which the UUID_IBT_SERVICES_1
        // layout never sets.
        BluetoothGattCharacteristic characteristic = (modelChar == null) ? writeChar : modelChar;
        if (characteristic == null)
            return;
        characteristic.setValue(data);
        writeCharacteristic(characteristic);
    }

    @RequiresApi(api = 18)
    public boolean readBatteryCharacteristic() {
        // Returns false when the scale has no battery characteristic, otherwise whatever the base
        // read returns.
        if (batteryChar != null) {
            return readCharacteristic(batteryChar);
        }
        return false;
    }

}
