/*
 * Finds the scale's GATT characteristics after service discovery, queues their setup and gives the
 * rest of the module helpers to write and read them. isRequiredServiceSupported picks one of two
 * service layouts and stores the characteristics in fields. initGatt then builds the setup queue
 * from whichever fields are non-null, and onDeviceDisconnected clears them all. Data that arrives
 * by read, notification or indication goes unchanged to onReceiveData on the callbacks, so the
 * listener must tell sources apart by the characteristic.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.scale.constant.BleConst;

import java.util.LinkedList;
import java.util.Queue;

public class ScaleBleManager extends BleManager<ScaleBleManager.ScaleBleManagerCallback> {
    /**
     * These fields are set during service discovery and cleared on disconnect; while they are
     * null, the write methods do nothing and readBattery returns false.
     */
    private BluetoothGattCharacteristic yolandaReadBgc;
    private BluetoothGattCharacteristic yolandaWriteBgc;
    private BluetoothGattCharacteristic batteryBgc;
    private BluetoothGattCharacteristic yolandaBleReadBgc;
    private BluetoothGattCharacteristic yolandaBleWriteBgc;
    private BluetoothGattCharacteristic yolandaNameReadBgc;
    private BluetoothGattCharacteristic yolandaBleInfoWriterBgc;

    ScaleBleManager(final Context context) {
        super(context);
    }

    /**
     * The manager callback interface.
     */
    public interface ScaleBleManagerCallback extends BleManagerCallbacks {
        void onReceiveData(final BluetoothGattCharacteristic characteristic);

        void setHoltek();
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return bleManagerGattCallback;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void writeScaleData(byte[] bytes) {
        // A write made before discovery or after a disconnect is dropped silently.
        if (yolandaWriteBgc != null) {
            yolandaWriteBgc.setValue(bytes);
            writeCharacteristic(yolandaWriteBgc);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void writeBleData(byte[] bytes) {
        // Falls back to the scale write characteristic when there is no separate BLE writer, for
        // example on the UUID_IBT_SERVICES_1 layout, where yolandaBleWriteBgc is never assigned.
        BluetoothGattCharacteristic operateBgc = yolandaBleWriteBgc == null ? yolandaWriteBgc : yolandaBleWriteBgc;
        if (operateBgc != null) {
            operateBgc.setValue(bytes);
            writeCharacteristic(operateBgc);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void writeModelData(byte[] bytes) {
        // Uses the same fallback as writeBleData, but for the internal-model characteristic.
        BluetoothGattCharacteristic operateBgc = yolandaBleInfoWriterBgc == null ? yolandaWriteBgc : yolandaBleInfoWriterBgc;
        if (operateBgc != null) {
            operateBgc.setValue(bytes);
            writeCharacteristic(operateBgc);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean readBattery() {
        if (null != batteryBgc) {
            // Returns only whether readCharacteristic accepted the request; the value itself
            // arrives later through onCharacteristicRead and onReceiveData.
            return readCharacteristic(batteryBgc);
        } else {
            return false;
        }
    }

    private final BleManagerGattCallback bleManagerGattCallback = new BleManagerGattCallback() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {

            BluetoothGattService service_1 = gatt.getService(BleConst.UUID_IBT_SERVICES_1);
            // The presence of UUID_IBT_SERVICES_1 selects the layout. When it is present, only its
            // read and write characteristics are used and setHoltek is called on the callbacks;
            // otherwise the main service and its optional characteristics are looked up.
            boolean isHoltek = service_1 != null;
            // The battery characteristic is looked up in both layouts and has no effect on whether
            // the device is accepted.
            batteryBgc = getCharacteristic(gatt, BleConst.UUID_BATTERY_INFO_SERVICE, BleConst.UUID_BATTERY_INFO_READER);
            if (isHoltek) {
                mCallbacks.setHoltek();
                yolandaReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1);
                yolandaWriteBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_WRITE_1);
            } else {
                yolandaReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_READ);
                yolandaWriteBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_WRITE);
                yolandaBleReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_READER);
                yolandaBleWriteBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_WRITER);
                yolandaNameReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_NAME_SERVICES, BleConst.UUID_IBT_NAME_READ);
                yolandaBleInfoWriterBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_INTERNAL_MODEL);
            }
            // Only the read and write characteristics are required; every other field may stay
            // null.
            return yolandaReadBgc != null && yolandaWriteBgc != null;
        }

        @Override
        protected Queue<Request> initGatt(final BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();
            // Order matters here. Notifications on the read characteristic are enabled first, and
            // the optional indication, name read and model write are added after it, each only
            // when its characteristic was found.
            requests.add(Request.newEnableNotificationsRequest(yolandaReadBgc));
            if (yolandaBleReadBgc != null) {
                requests.add((Request.newEnableIndicationsRequest(yolandaBleReadBgc)));
            }
            if (yolandaNameReadBgc != null) {
                requests.add((Request.newReadRequest(yolandaNameReadBgc)));
            }
            if (yolandaBleInfoWriterBgc != null) {
                // This fixed two-byte value is written during setup, before any write a caller
                // makes.
                requests.add((Request.newWriteRequest(yolandaBleInfoWriterBgc, new byte[]{0x42, 0x04})));
            }
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Every field must be cleared because the UUID_IBT_SERVICES_1 branch never assigns the
            // optional characteristics, so without this a later connection could keep stale ones
            // from an earlier device.
            yolandaReadBgc = null;
            yolandaWriteBgc = null;

            yolandaBleReadBgc = null;
            yolandaBleWriteBgc = null;

            yolandaNameReadBgc = null;
            yolandaBleInfoWriterBgc = null;

            batteryBgc = null;
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }
    };
}
