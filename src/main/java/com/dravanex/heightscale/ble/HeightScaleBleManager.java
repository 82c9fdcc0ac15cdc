/*
 * Runs the GATT side of a height scale link and sends outgoing commands one at a time. During
 * service discovery the CP30A flag picks which service's read and write characteristics to bind;
 * initGatt then enables indications (CP30A) or notifications (other models) on the read
 * characteristic. Every notified, indicated or read value is handed to the callback's
 * onReceiveData. Outgoing commands go through addCmd: latestCmd marks a write in flight, later
 * commands wait in cmdQueue, and each write or read completion sends the next. A disconnect clears
 * the characteristics and all pending commands.
 */
package com.dravanex.heightscale.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import androidx.annotation.RequiresApi;

import com.dravanex.heightscale.constant.HeightScaleConstant;
import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class HeightScaleBleManager extends BleManager<HeightScaleBleManager.ScaleBleManagerCallback> implements AddCmd {
    private static final String TAG = "HeightScaleBleManager";
    /**
     * Both characteristics are bound only during service discovery and reset on disconnect; while
     * either is null, reads fail and writes are skipped.
     */
    private BluetoothGattCharacteristic yolandaReadBgc;
    private BluetoothGattCharacteristic yolandaWriteBgc;
    /**
     * Used only as a busy marker: non-null means a write is outstanding, and its bytes are never
     * re-sent.
     */
    private byte[] latestCmd;
    private ConcurrentLinkedQueue<byte[]> cmdQueue = new ConcurrentLinkedQueue<>();
    /**
     * Read during service discovery and initGatt, so it has to be set before the connection
     * starts.
     */
    private boolean isCp30A;

    HeightScaleBleManager(Context context) {
        super(context);
    }

    public interface ScaleBleManagerCallback extends BleManagerCallbacks {
        void onReceiveData(BluetoothGattCharacteristic characteristic);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return bleManagerGattCallback;
    }

    /**
     * Returns false when the read characteristic has not been discovered; otherwise a read is
     * issued and its result reaches onCharacteristicRead.
     */
    public boolean readCmd() {
        if (yolandaReadBgc != null) {
            return readCharacteristic(yolandaReadBgc);

        }
        return false;
    }

    @Override
    public void addCmd(final byte[] cmd) {
        // Example: idle, addCmd(A) writes A and latestCmd becomes A; addCmd(B) is queued; A's
        // write callback polls and writes B; B's callback finds the queue empty and clears
        // latestCmd, so the next addCmd writes directly.
        if (latestCmd == null) {
            latestCmd = cmd;
            writeScaleData(cmd);
        } else {
            cmdQueue.offer(cmd);
        }
    }

    private final BleManagerGattCallback bleManagerGattCallback = new BleManagerGattCallback() {


        @Override
        @RequiresApi(api = 18)
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {

            // If the expected service is missing, the characteristics stay null (they were cleared
            // on the last disconnect) and the check below reports the device as unsupported.
            if (isCp30A) {
                if (gatt.getService(HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_SERVICES) != null) {
                    yolandaReadBgc = getCharacteristic(gatt, HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_SERVICES, HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_READ);
                    yolandaWriteBgc = getCharacteristic(gatt, HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_SERVICES, HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_WRITE);
                }
                QNLogUtils.logAndWrite(TAG, "走CP30A逻辑");
            } else {
                if (gatt.getService(HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES) != null) {
                    yolandaReadBgc = getCharacteristic(gatt, HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES, HeightScaleConstant.UUID_HEIGHT_SCALE_READ);
                    yolandaWriteBgc = getCharacteristic(gatt, HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES, HeightScaleConstant.UUID_HEIGHT_SCALE_WRITE);
                }
            }
            return yolandaReadBgc != null && yolandaWriteBgc != null;
        }

        @Override
        protected Queue<Request> initGatt(final BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();

            // Only the read characteristic is subscribed; the write characteristic needs no setup.
            if (isCp30A) {
                requests.add(Request.newEnableIndicationsRequest(yolandaReadBgc));
            } else {
                requests.add(Request.newEnableNotificationsRequest(yolandaReadBgc));
            }
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Clearing the queue and the busy marker keeps commands meant for one connection from
            // being sent over the next.
            yolandaReadBgc = null;
            yolandaWriteBgc = null;
            latestCmd = null;
            cmdQueue.clear();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The status is not checked, so a failed write still advances the queue.
            continueWrite();
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
            // A completed read also releases the next queued command.
            continueWrite();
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

    /**
     * 将从队列中取出的指令进行发送
     */
    private void continueWrite() {
        // Polls in arrival order; once the queue is empty the busy marker is cleared so addCmd
        // writes straight away again.
        if (!cmdQueue.isEmpty()) {
            writeScaleData(cmdQueue.poll());

        } else {
            latestCmd = null;
        }
    }

    @RequiresApi(api = 18)
    private void writeScaleData(final byte[] data) {
        if (yolandaWriteBgc != null) {
            yolandaWriteBgc.setValue(data);
            if (writeCharacteristic(yolandaWriteBgc)) {
                return;
            }
        }
        // When there is no write characteristic or the write could not be issued, no completion
        // callback will come, so the busy marker is cleared here instead.
        latestCmd = null;
    }

    /**
     * 设置是否为CP30A设备
     */
    public void setCp30A(boolean cp30A) {
        isCp30A = cp30A;
    }
}
