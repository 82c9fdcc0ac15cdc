/*
 * Connects to a food scale that exposes a single GATT service, subscribes to its read
 * characteristic, and forwards every incoming value to the host through onReceiveData. Outgoing
 * bytes go through writeScaleData. latestCmd marks a write awaiting completion, later writes wait
 * in cmdQueue, and each completion calls continueWrite to send the next one or clear the mark.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.model.BleCmd;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FoodietBleManager extends BleManager<FoodietBleManager.FoodBleCallBack> {

    private String TAG = "ScaleFoodBleManager";

    private BluetoothGattService bluetoothGattService;

    private ConcurrentLinkedQueue<BleCmd> cmdQueue = new ConcurrentLinkedQueue<>();
    private BluetoothGattCharacteristic yolandaReadBgc;
    private BluetoothGattCharacteristic yolandaWriteBgc;
    private byte[] latestCmd;

    public interface FoodBleCallBack extends BleManagerCallbacks {
        void onReceiveData(BluetoothGattCharacteristic characteristic);
    }

    public FoodietBleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManager<FoodBleCallBack>.BleManagerGattCallback getGattCallback() {
        return foodGattCallBack;
    }

    private final BleManagerGattCallback foodGattCallBack
            = new BleManagerGattCallback() {
        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            // Only UUID_IBT_SERVICES_1 is checked. When it is missing, both characteristics stay
            // null and the device is reported as unsupported.
            bluetoothGattService = gatt.getService(BleConst.UUID_IBT_SERVICES_1);
            if (bluetoothGattService != null) {
                yolandaReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1);
                yolandaWriteBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_WRITE_1);
            }

            return yolandaReadBgc != null && yolandaWriteBgc != null;
        }

        @Override
        protected Queue<Request> initGatt(final BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();
            // Notifications on the read characteristic are the only setup step; incoming data then
            // arrives through onCharacteristicNotified.
            requests.add(Request.newEnableNotificationsRequest(yolandaReadBgc));
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Clearing latestCmd and the queue keeps a half-finished write from the old connection
            // from blocking writes on the next one.
            yolandaReadBgc = null;
            yolandaWriteBgc = null;
            latestCmd = null;
            cmdQueue.clear();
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

        @Override
        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // 继续写入
            continueWrite();
        }
    };

    /**
     * Without the write characteristic, for example before discovery or after disconnect, the data
     * is dropped silently.
     */
    public void writeScaleData(byte[] data) {
        if (null == yolandaWriteBgc) {
            return;
        }

        // When nothing is in flight the bytes go out at once; otherwise they wait in cmdQueue
        // until continueWrite sends them in arrival order.
        if (latestCmd == null) {
            writeData(yolandaWriteBgc, data);
        } else {
            yolandaWriteBgc.setValue(data);
            BleCmd cmd = new BleCmd();
            cmd.setCharacteristics(yolandaWriteBgc);
            cmd.setData(data);
            cmdQueue.add(cmd);
        }
    }

    private void writeData(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (data != null) {
            latestCmd = data;
        }
        characteristic.setValue(data);
        boolean ret = writeCharacteristic(characteristic);

        // A rejected write gets no completion callback, so latestCmd is cleared here to let the
        // next call write directly instead of queuing.
        if (!ret) {
            latestCmd = null;
        }
    }

    /**
     * Runs on each write completion. It sends the oldest queued command, or clears latestCmd when
     * none remains, which marks the link idle.
     */
    private void continueWrite() {
        if (!cmdQueue.isEmpty()) {
            BleCmd cmd = cmdQueue.poll();
            writeData(cmd.getCharacteristics(), cmd.getData());
        } else {
            latestCmd = null;
        }
    }
}
