/*
 * Drives the GATT link to the scale. When the service is discovered it caches five characteristics
 * of one service and enables indications on three of them, and every read, notified or indicated
 * value goes to the callback's onReceiveData. Outgoing data is queued as BleCmd entries aimed at
 * 8A81 and written one at a time: latestCmd holds the bytes in flight, and each write completion
 * clears it and pulls the next entry. A disconnect clears the cached characteristics, latestCmd
 * and the queue.
 */
package com.dravanex.scale.other.medisans.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleCmd;
import com.dravanex.scale.other.medisans.constant.MedisansConst;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The type parameter types mCallbacks as BleManagerCallback, so the GATT callback below can call
 * onReceiveData on it directly.
 */
public class MedisansBleManager extends BleManager<MedisansBleManager.BleManagerCallback> {
    public interface BleManagerCallback extends BleManagerCallbacks {
        /**
         * Called for reads, notifications and indications alike, so the receiver can tell them
         * apart only by the characteristic's UUID.
         */
        void onReceiveData(BluetoothGattCharacteristic characteristic);
    }

    /**
     * Filled by isRequiredServiceSupported and reset to null on disconnect; 8A81 is the write
     * target, 8A20 is only read, and 8A21, 8A22 and 8A82 receive indications.
     */
    private BluetoothGattCharacteristic table8A21,table8A22,table8A81,table8A82,table8A20;

    /**
     * Pending writes, drained in FIFO order by continueWrite; a concurrent queue, so adding and
     * polling need no extra lock.
     */
    private ConcurrentLinkedQueue<BleCmd> cmdQueue = new ConcurrentLinkedQueue<>();
    /**
     * Bytes of the write in flight; while non-null, continueWrite starts no other write until
     * onCharacteristicWrite clears it.
     */
    private byte[] latestCmd;
    MedisansBleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return medisansBleManagerGattCallback;
    }

    /**
     * BluetoothGatt callbacks object.
     */
    private final BleManagerGattCallback medisansBleManagerGattCallback = new BleManagerGattCallback() {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        protected boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {
            // If the service is missing, the fields keep their previous values; after a disconnect
            // those are null, so the check below fails.
            final BluetoothGattService service = gatt.getService(MedisansConst.UUID_MEDISANS_SERVICE);
            if (service != null) {

                table8A21 = service.getCharacteristic(UUID.fromString("00008a21-0000-1000-8000-00805f9b34fb"));
                table8A22 = service.getCharacteristic(UUID.fromString("00008a22-0000-1000-8000-00805f9b34fb"));
                table8A20 = service.getCharacteristic(UUID.fromString("00008a20-0000-1000-8000-00805f9b34fb"));
                table8A81 = service.getCharacteristic(UUID.fromString("00008a81-0000-1000-8000-00805f9b34fb"));
                table8A82 = service.getCharacteristic(UUID.fromString("00008a82-0000-1000-8000-00805f9b34fb"));

            }
            // All five must be present, even though initGatt below treats each one as optional.
            return table8A21 != null && table8A22 != null
                    && table8A20 != null
                    && table8A81 != null && table8A82 != null;
        }

        @Override
        protected Queue<Request> initGatt(final BluetoothGatt gatt) {
            // 8A20 and 8A81 get no indication request, because 8A20 is read on demand and 8A81 is
            // written.
            final LinkedList<Request> requests = new LinkedList<>();
            if (table8A21 != null) {
                requests.add(Request.newEnableIndicationsRequest(table8A21));
            }
            if(table8A22 != null){
                requests.add(Request.newEnableIndicationsRequest(table8A22));
            }
            if(table8A82 != null){
                requests.add(Request.newEnableIndicationsRequest(table8A82));
            }
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Clearing the cache makes read8A20 and writeBleData log and return until the service
            // is found again; dropping latestCmd and the queue lets a new connection start with
            // nothing blocking writes.
            table8A21 = null;
            table8A22 = null;
            table8A20 = null;
            table8A81 = null;
            table8A82 = null;
            latestCmd = null;
            cmdQueue.clear();
        }

        @Override
        protected void onCharacteristicRead(@NonNull final BluetoothGatt gatt,
                                            @NonNull final BluetoothGattCharacteristic characteristic) {
            // Reads, notifications and indications all take this same path to the callback.
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicNotified(@NonNull final BluetoothGatt gatt,
                                                @NonNull final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicIndicated(@NonNull final BluetoothGatt gatt,
                                                @NonNull final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Any write completion, on any characteristic, frees the slot and starts the next
            // queued command.
            latestCmd = null;
            continueWrite();
        }
    };

    // 依次发送队列中的数据
    private void continueWrite() {
        // Example: two writeBleData calls in a row send the first at once; the second waits in
        // cmdQueue until the first one's onCharacteristicWrite runs.
        if (latestCmd == null) {
            if (!cmdQueue.isEmpty()) {
                BleCmd cmd = cmdQueue.poll();
                writeData(cmd.getCharacteristics(), cmd.getData());
            }
            else
            {
                latestCmd =null;
            }
        }
    }
    /**
     * 写蓝牙数据
     */
    private void writeData(BluetoothGattCharacteristic bgc, final byte[] data) {
        // A null payload leaves latestCmd null, so it does not hold back the next queued command.
        if (data != null) {
            latestCmd = data;
        }
        bgc.setValue(data);
        writeCharacteristic(bgc);
    }


    public void read8A20(){
        // Null before service discovery or after a disconnect; the read is skipped with a log
        // line.
        if(table8A20 == null){
            QNLogUtils.logAndWrite("MedisansBleManager","read8A20为null");
            return;
        }
        readCharacteristic(table8A20);
    }
    /**
     * 发送数据
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void writeBleData(byte[] data) {

        // With no cached 8A81 the data is logged and dropped, not queued for later.
        if(table8A81 != null){
            BleCmd cmd = new BleCmd();
            cmd.setCharacteristics(table8A81);
            cmd.setData(data);
            cmdQueue.add(cmd);
            continueWrite();
        }else{
            QNLogUtils.logAndWrite("MedisansBleManager","writeBleData发送命令时ropeWrite为null");
        }

    }
}
