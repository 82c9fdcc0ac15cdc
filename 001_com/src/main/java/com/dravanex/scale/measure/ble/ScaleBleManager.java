/*
 * Connects to a scale over GATT, finds its read, write and optional characteristics, sets them up,
 * passes every incoming value to the host callbacks, and sends outgoing bytes one write at a time.
 * isRequiredServiceSupported fills the characteristic fields by choosing one of two service
 * layouts, and initGatt then builds its setup requests from those fields. Writes share two pieces
 * of state: latestCmd is non-null while a write waits for its completion, and cmdQueue holds
 * writes that arrive in the meantime. Each completion calls continueWrite, which sends the next
 * queued write or clears latestCmd, and disconnection resets both.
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
import com.dravanex.scale.model.BleCmd;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ScaleBleManager extends BleManager<ScaleBleManager.ScaleBleManagerCallback> {

    /**
     * The host gets every read, notified or indicated characteristic through onReceiveData.
     * setHoltek fires when UUID_IBT_SERVICES_1 is present, isSupportOTA fires when the OTA service
     * is present, and sendProgress fires after an OTA write has started.
     */
    public interface ScaleBleManagerCallback extends BleManagerCallbacks {
        void onReceiveData(BluetoothGattCharacteristic characteristic);

        void setHoltek();

        /**
         * 是否支持ota
         */
        void isSupportOTA();

        void sendProgress();
    }

    /**
     * These are filled during service discovery and stay null when the device lacks them; every
     * writer checks its target for null before using it.
     */
    private BluetoothGattCharacteristic yolandaReadBgc;
    private BluetoothGattCharacteristic yolandaWriteBgc;
    private BluetoothGattCharacteristic yolandaBleReadBgc;
    private BluetoothGattCharacteristic yolandaBleWriteBgc;
    private BluetoothGattCharacteristic yolandaNameReadBgc;
    private BluetoothGattCharacteristic yolandaBleInfoWriterBgc;
    private BluetoothGattCharacteristic batteryBgc;
    private BluetoothGattCharacteristic otaBgc;

    /**
     * Holds writes made while latestCmd is set. A ConcurrentLinkedQueue tolerates callers adding
     * from one thread while the GATT callback polls from another.
     */
    private ConcurrentLinkedQueue<BleCmd> cmdQueue = new ConcurrentLinkedQueue<>();
    /**
     * Non-null means a write has been issued and its completion has not yet arrived. It is cleared
     * on a failed write, when the queue drains, and on disconnect.
     */
    private byte[] latestCmd;

    ScaleBleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManager<ScaleBleManagerCallback>.BleManagerGattCallback getGattCallback() {
        return bleManagerGattCallback;
    }

    private final BleManagerGattCallback bleManagerGattCallback
            = new BleManagerGattCallback() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            // The presence of this service alone decides which layout is read. The other layout's
            // extra characteristics are then never looked up, so they stay null unless a previous
            // connection set them.
            BluetoothGattService holtekService = gatt.getService(BleConst.UUID_IBT_SERVICES_1);
            boolean supportHoltek = (holtekService != null);
            // The battery characteristic is looked up under both layouts, so readBattery works on
            // either when the device exposes it.
            batteryBgc = getCharacteristic(gatt, BleConst.UUID_BATTERY_INFO_SERVICE, BleConst.UUID_BATTERY_INFO_READER);

            if (supportHoltek) {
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
            BluetoothGattService otaService = gatt.getService(BleConst.UUID_OTA_SERVICES);
            if (otaService != null) {
                otaBgc = getCharacteristic(gatt, BleConst.UUID_OTA_SERVICES, BleConst.UUID_OTA_WRITE);
                mCallbacks.isSupportOTA();
            }
            // Only the chosen layout's read and write pair decides support. Battery, OTA and the
            // extra characteristics are optional.
            return yolandaReadBgc != null && yolandaWriteBgc != null;
        }

        @Override
        protected Queue<Request> initGatt(final BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();
            // The requests run in list order. Each optional step is added only when its
            // characteristic was found, so a device with the first layout gets notifications
            // alone.
            requests.add(Request.newEnableNotificationsRequest(yolandaReadBgc));
            if (yolandaBleReadBgc != null) {
                requests.add(Request.newEnableIndicationsRequest(yolandaBleReadBgc));
            }
            if (yolandaNameReadBgc != null) {
                requests.add(Request.newReadRequest(yolandaNameReadBgc));
            }
            if (yolandaBleInfoWriterBgc != null) {
                // Sends a fixed two-byte value to the internal-model characteristic as part of
                // setup.
                requests.add(Request.newWriteRequest(yolandaBleInfoWriterBgc, new byte[]{0x42, 0x04}));
            }
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Resetting latestCmd and the queue here matters. A write left marked in flight would
            // make every later writeScaleData call queue behind a completion that will never
            // arrive.
            yolandaReadBgc = null;
            yolandaWriteBgc = null;
            yolandaBleReadBgc = null;
            yolandaBleWriteBgc = null;
            yolandaNameReadBgc = null;
            yolandaBleInfoWriterBgc = null;
            batteryBgc = null;
            cmdQueue.clear();
            latestCmd = null;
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
     * For example, with three quick calls A, B and C: A goes out and latestCmd becomes A, while B
     * and C are queued. A's completion sends B and B's completion sends C. C's completion finds
     * the queue empty and nulls latestCmd, so the next call writes immediately.
     */
    private void continueWrite() {
        if (!cmdQueue.isEmpty()) {
            BleCmd cmd = cmdQueue.poll();
            writeData(cmd.getCharacteristics(), cmd.getData());
        } else {
            latestCmd = null;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void writeScaleData(byte[] data) {
        if (null == yolandaWriteBgc) {
            return;
        }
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

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void writeBleData(byte[] data) {
        // Falls back to the main write characteristic when the separate one is absent, as it
        // always is under the first layout.
        BluetoothGattCharacteristic blecharacteristic = (null != yolandaBleWriteBgc) ? yolandaBleWriteBgc : yolandaWriteBgc;
        if (null == blecharacteristic) {
            return;
        }
        if (latestCmd == null) {
            writeData(blecharacteristic, data);
        } else {
            BleCmd cmd = new BleCmd();
            cmd.setCharacteristics(blecharacteristic);
            cmd.setData(data);
            cmdQueue.add(cmd);
        }
    }

    /**
     * 发送ota数据
     */
    public void WriteOTAData(byte[] data) {
        // Uses the same in-flight check and queue as the other writers. When writeData sees the
        // OTA UUID, it also reports progress.
        if (null == otaBgc) {
            return;
        }
        if (latestCmd == null) {
            writeData(otaBgc, data);
        } else {
            BleCmd cmd = new BleCmd();
            cmd.setCharacteristics(otaBgc);
            cmd.setData(data);
            cmdQueue.add(cmd);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void writeModelData(byte[] data) {
        // Falls back to the main write characteristic. This write skips the latestCmd check and
        // the queue, but its completion still reaches onCharacteristicWrite, which polls the
        // queue.
        BluetoothGattCharacteristic characteristic = (null != yolandaBleInfoWriterBgc) ? yolandaBleInfoWriterBgc : yolandaWriteBgc;
        if (null == characteristic) {
            return;
        }
        characteristic.setValue(data);
        writeCharacteristic(characteristic);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean readBattery() {
        // Returns false without a battery characteristic, and otherwise returns whether the read
        // was issued. The value itself arrives later through onCharacteristicRead and
        // onReceiveData.
        return batteryBgc != null ? readCharacteristic(batteryBgc) : false;
    }

    private void writeData(BluetoothGattCharacteristic characteristic, byte[] data) {
        // latestCmd is set before the write so that calls made during the write queue up. A null
        // payload leaves it unchanged.
        if (data != null) {
            latestCmd = data;
        }
        characteristic.setValue(data);
        boolean ret = writeCharacteristic(characteristic);
        // A rejected write produces no completion callback to clear latestCmd, so it is cleared
        // here; without this, all later writes would only queue.
        if (!ret) {
            latestCmd = null;
            return;
        }
        // sendProgress fires only for an OTA write that started. The UUID is compared as strings.
        if (characteristic.getUuid().toString().equals(BleConst.UUID_OTA_WRITE.toString())) {
            mCallbacks.sendProgress();
        }
    }
}
