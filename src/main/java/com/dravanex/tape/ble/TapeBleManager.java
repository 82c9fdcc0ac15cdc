/*
 * Binds one measurement characteristic on the tape device and relays each value received from it
 * to the callback. Service discovery stores the characteristic in measureRead, and initGatt then
 * queues a request to enable its notifications. Disconnection clears it, so the next connection
 * looks it up again. Reads, notifications and indications all end in onReceiveData, so the
 * callback cannot tell them apart.
 */
package com.dravanex.tape.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class TapeBleManager extends BleManager<TapeBleManager.BleManagerCallback> {

    /**
     * Set during service discovery and reset on disconnect; the supported-service check and
     * initGatt both depend on it.
     */
    private BluetoothGattCharacteristic measureRead;

    /**
     * Package-private, so instances can be created only from this package, as
     * TapeBleServiceManager does.
     */
    TapeBleManager(final Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return tapeBleManagerGattCallback;
    }

    /**
     * BluetoothGatt callbacks for connection/disconnection, service discovery, receiving indication, etc
     */
    private final BleManagerGattCallback tapeBleManagerGattCallback = new BleManagerGattCallback() {

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        protected boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {

            // The characteristic is looked up only when this service exists, and the device counts
            // as supported only if the characteristic was found.
            final BluetoothGattService measureService = gatt.getService(UUID.fromString("0783B03E-8535-B5A0-7140-A304D2495CB7"));

            if (null != measureService) {
                measureRead = measureService.getCharacteristic(UUID.fromString("0783B03E-8535-B5A0-7140-A304D2495CB8"));
            }
            return measureRead != null;
        }

        @Override
        protected Queue<Request> initGatt(@NonNull final BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();
            // With no characteristic the queue is empty and no notifications get enabled.
            if (measureRead != null) {
                requests.add(Request.newEnableNotificationsRequest(measureRead));
            }
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Clearing it makes the next connection repeat the lookup instead of keeping a handle
            // from the old GATT session.
            measureRead = null;
        }

        @Override
        protected void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicNotified(@NonNull final BluetoothGatt gatt, @NonNull final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicIndicated(@NonNull final BluetoothGatt gatt, @NonNull final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

    };

    /**
     * Adds the single data hook that TapeBleServiceManager implements to feed its decoder.
     */
    public interface BleManagerCallback extends BleManagerCallbacks {
        void onReceiveData(BluetoothGattCharacteristic characteristic);
    }
}
