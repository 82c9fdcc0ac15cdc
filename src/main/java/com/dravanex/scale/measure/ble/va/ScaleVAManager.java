/*
 * Manages a BLE link to a VA scale. Service discovery looks up a read and a write characteristic
 * in one service and enables notifications on the read one. Values that arrive by read,
 * notification or indication all go to onReceiveData on the callback. Writes are queued and sent
 * one at a time: latestCmd marks the write in flight and is cleared by the write callback or by a
 * failed write, and that lets the next queued command go out.
 */
package com.dravanex.scale.measure.ble.va;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.model.BleCmd;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * @Description: VA协议管理类
 */
public class ScaleVAManager extends BleManager<ScaleVAManager.ScaleVAManagerCallback> {
    private final static String TAG = "ScaleVAManager";

    /**
     * 服务、特征值
     */
    private BluetoothGattCharacteristic yolandaReadBgc;
    private BluetoothGattCharacteristic yolandaWriteBgc;
    /**
     * Commands waiting to be sent; it is a concurrent queue because writeBleData and the write
     * callback both poll it.
     */
    private ConcurrentLinkedQueue<BleCmd> cmdQueue = new ConcurrentLinkedQueue<>();
    /**
     * Non-null while a write is waiting for onCharacteristicWrite, which blocks further sends.
     */
    private byte[] latestCmd;

    ScaleVAManager(Context context) {
        super(context);
    }

    /**
     * BleManager Callbacks
     */
    public interface ScaleVAManagerCallback extends BleManagerCallbacks {

        /**
         * VA协议，数据传输报文接收方法
         */
        void onReceiveData(BluetoothGattCharacteristic characteristic);
    }

    /**
     * BluetoothGatt callbacks for operation events.
     */
    private final BleManagerGattCallback bleManagerGattCallback = new BleManagerGattCallback() {
        /**
         * 回调-该手机是否支持此蓝牙设备的 GATT 功能
         * @param gatt gatt
         * @return true:是支持 ，false:不支持
         */
        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            gatt.getService(BleConst.UUID_IBT_SERVICES_1);

            // Both characteristics come from the same service, and the device counts as supported
            // only if both are found.
            yolandaReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1);
            yolandaWriteBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_WRITE_1);
            return (yolandaReadBgc != null && yolandaWriteBgc != null);
        }

        /**
         * 回调-接收UUID 队列方法
         * @param gatt gatt
         */
        @Override
        protected Queue<Request> initGatt(final BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();
            // Only the read characteristic needs setup: enabling its notifications lets the scale
            // push data.
            requests.add(Request.newEnableNotificationsRequest(yolandaReadBgc));
            return requests;
        }

        /**
         * 回调-关闭服务列表
         */
        @Override
        protected void onDeviceDisconnected() {
            // After a disconnect the queued commands and the in-flight marker are dropped, so a
            // new connection starts idle, and writeBleData logs and discards commands until the
            // characteristics are found again.
            yolandaReadBgc = null;
            yolandaWriteBgc = null;
            cmdQueue.clear();
            latestCmd = null;
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        /**
         * 回调-接收设备传送的报文
         * @param gatt gatt
         * @param characteristic characteristic
         */
        @Override
        protected void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            mCallbacks.onReceiveData(characteristic);

        }

        @Override
        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // A confirmed write frees the slot and sends the next queued command.
            latestCmd = null;
            continueWrite();
        }
    };

    /**
     * 返回BleManagerGattCallback实现类
     * @return callback
     */
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return bleManagerGattCallback;
    }

    /**
     * 自定义-发送命令
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void writeBleData(final byte[] buffer) {
        if (yolandaWriteBgc != null) {
            BleCmd bleCmd = new BleCmd();
            bleCmd.setCharacteristics(yolandaWriteBgc);
            bleCmd.setData(buffer);
            // Queue first, then try to send. If A, B and C come in quickly, A is written and marks
            // latestCmd, B and C wait, and each write confirmation sends the next one.
            cmdQueue.add(bleCmd);
            continueWrite();
        } else {
            QNLogUtils.logAndWrite(TAG, "writeBleData发送命令时yolandaWriteBgc为null");
        }
    }

    private void continueWrite() {
        // A new command is taken from the queue only when no write is in flight.
        if (latestCmd == null) {
            if (!cmdQueue.isEmpty()) {
                BleCmd bleCmd = cmdQueue.poll();
                writeData(bleCmd.getCharacteristics(), bleCmd.getData());
            } else {
                latestCmd = null;
            }
        }
    }

    private void writeData(BluetoothGattCharacteristic characteristic, byte[] buffer) {
        if (buffer != null) {
            // The marker is set before the write starts so that a second continueWrite cannot send
            // in parallel.
            latestCmd = buffer;
        }
        characteristic.setValue(buffer);
        // If the write cannot start, the marker is cleared and that command is not retried; the
        // remaining commands wait for the next writeBleData or write callback.
        if (!writeCharacteristic(characteristic)) {
            latestCmd = null;
        }
    }
}
