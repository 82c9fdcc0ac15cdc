/*
 * Manages a BLE connection to a device's OTA service: it finds four characteristics under one
 * service, turns on notifications for each, and sends writes one at a time through a queue. Public
 * writeData maps a UUID to a found characteristic and adds a command to the queue. continueWrite
 * sends one command only while latestCmd is null, and onCharacteristicWrite clears that mark and
 * sends the next. Reads, notifications, MTU results and write completions are passed on to the
 * registered callbacks. On disconnect the queue and every characteristic handle are dropped, so
 * writes made before the next service discovery are logged and discarded.
 */
package com.dravanex.scale.ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.OTAConst;
import com.dravanex.scale.model.BleCmd;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class OTABleManager extends BleManager<OTABleManager.OTABleManagerCallback> {

    private static final String TAG = "OTABleManager";

    /**
     * Asked for in requestMtu; the device may grant less, and the granted value arrives in
     * onMtuChanged.
     */
    private static final int MTU_SIZE = 1034;
    /**
     * Usable payload per write is the negotiated MTU minus the 3-byte ATT header, e.g. a granted
     * 247 gives 244; 20 fits the default MTU of 23.
     */
    private int MTU_SIZE_USE = 20;
    private BluetoothGatt otaGatt;

    private BluetoothGattCharacteristic recvBgc;  //记录绑定的服务ota_recv
    private BluetoothGattCharacteristic progressBgc; //记录绑定的服务ota_progress
    private BluetoothGattCharacteristic commandBgc;  //记录绑定的服务ota_command
    private BluetoothGattCharacteristic customerBgc; //记录绑定的服务ota_customer

    /**
     * 存储待发送的命令队列
     */
    private ConcurrentLinkedQueue<BleCmd> cmdQueue = new ConcurrentLinkedQueue<>();

    /**
     * Non-null while a write is in flight; continueWrite sends nothing else until it is cleared.
     */
    private byte[] latestCmd;

    OTABleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return otaManagerGattCallback;
    }

    private final BleManagerGattCallback otaManagerGattCallback = new BleManagerGattCallback() {
        // Keeps the GATT for requestMtu and caches the four characteristics; the connection counts
        // as supported only if all four exist in the OTA service.
        @RequiresApi(api = 18)
        @Override
        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            otaGatt = gatt;
            gatt.getService(OTAConst.UUID_OTA_SERVICES);
            recvBgc = getCharacteristic(gatt, OTAConst.UUID_OTA_SERVICES, OTAConst.UUID_OTA_RECV);
            progressBgc = getCharacteristic(gatt, OTAConst.UUID_OTA_SERVICES, OTAConst.UUID_OTA_PROGRESS);
            commandBgc = getCharacteristic(gatt, OTAConst.UUID_OTA_SERVICES, OTAConst.UUID_OTA_COMMAND);
            customerBgc = getCharacteristic(gatt, OTAConst.UUID_OTA_SERVICES, OTAConst.UUID_OTA_CUSTOMER);
            return recvBgc != null && progressBgc != null && commandBgc != null && customerBgc != null;
        }

        // A failed negotiation falls back to 20 bytes, so callers still get a size that fits the
        // default MTU.
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                MTU_SIZE_USE = mtu - 3;
            } else {
                MTU_SIZE_USE = 20;
            }
            mCallbacks.onMtuChanged(MTU_SIZE_USE);
        }

        @Override
        protected Queue<Request> initGatt(BluetoothGatt gatt) {
            // Notifications are enabled on all four characteristics, queued in this order.
            LinkedList<Request> requests = new LinkedList<>();
            requests.add(Request.newEnableNotificationsRequest(recvBgc));
            requests.add(Request.newEnableNotificationsRequest(progressBgc));
            requests.add(Request.newEnableNotificationsRequest(commandBgc));
            requests.add(Request.newEnableNotificationsRequest(customerBgc));
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Clearing the handles and the queue means commands queued on the old connection are
            // never sent on a new one; public writeData logs and drops data until services are
            // found again.
            latestCmd = null;
            cmdQueue.clear();
            customerBgc = null;
            commandBgc = null;
            progressBgc = null;
            recvBgc = null;
            otaGatt = null;
        }

        /**
         * 设备应答的命令被读
         */
        @Override
        protected void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        /**
         * 设备通知的数据
         */
        @Override
        protected void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        /**
         * 当发送命令给设备后调用
         */
        @Override
        protected void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onCharacteristicWrite(gatt, characteristic);
            // Each write completion clears the in-flight mark and pulls the next queued command, so
            // commands go out in the order they were added.
            latestCmd = null;
            continueWrite();
        }
    };

    /**
     * Sends the head of the queue only when no write is outstanding; it is called both after a
     * command is added and after each write completes.
     */
    private void continueWrite() {
        if (latestCmd == null) {
            if (!cmdQueue.isEmpty()) {  //如果数据队列里面存在等待发送的命令
                BleCmd cmd = cmdQueue.poll();
                writeData(cmd.getCharacteristics(), cmd.getData());
            } else {
                latestCmd = null;
            }
        }
    }

    /**
     * Sets the value and starts the GATT write; a rejected write clears the in-flight mark, and
     * the failed command is logged and not retried.
     */
    private void writeData(final BluetoothGattCharacteristic characteristic, byte[] data) {
        if (data != null) {
            latestCmd = data;
        }

        characteristic.setValue(data);
        boolean result = writeCharacteristic(characteristic);
        // The in-flight mark stays set until the write completes, unless the write is rejected.

        if (!result) {
            latestCmd = null;
            QNLogUtils.logAndWrite(TAG, "writeData发送命令时失败 -> " + ConvertUtils.bytesToHexStr(data));
        }
    }

    /**
     * Resolves the UUID to one of the four cached characteristics; an unknown UUID, or one not yet
     * found, is logged and its bytes are dropped, otherwise the command waits behind any pending
     * ones.
     */
    @RequiresApi(api = 18)
    public void writeData(UUID uuid, byte[] bytes) {
        BluetoothGattCharacteristic bgc = null;
        if (OTAConst.UUID_OTA_RECV.equals(uuid)) {
            bgc = recvBgc;
        } else if (OTAConst.UUID_OTA_PROGRESS.equals(uuid)) {
            bgc = progressBgc;
        } else if (OTAConst.UUID_OTA_COMMAND.equals(uuid)) {
            bgc = commandBgc;
        } else if (OTAConst.UUID_OTA_CUSTOMER.equals(uuid)) {
            bgc = customerBgc;
        }

        if (bgc != null) {
            BleCmd cmd = new BleCmd();
            cmd.setCharacteristics(bgc);
            cmd.setData(bytes);
            cmdQueue.add(cmd);
            continueWrite();
        } else {
            QNLogUtils.logAndWrite(TAG, "writeData发送命令时bgc为null");
        }
    }

    /**
     * Needs API 21 and a GATT kept from service discovery; the result comes back later in
     * onMtuChanged.
     */
    public void requestMtu() {
        if (Build.VERSION.SDK_INT >= 21) {
            if (otaGatt != null) {
                otaGatt.requestMtu(MTU_SIZE);
            } else {
                QNLogUtils.logAndWrite(TAG, "otaGatt为null");
            }
        } else {
            QNLogUtils.logAndWrite(TAG, "requestMtu SDK_INT低于21");
        }
    }

    /**
     * Gets both read responses and notifications through onReceiveData, the usable payload size
     * through onMtuChanged, and each write completion before the next queued write is sent.
     */
    public interface OTABleManagerCallback extends BleManagerCallbacks {
        boolean isSupportOTA();

        void onReceiveData(BluetoothGattCharacteristic characteristic);

        void sendProgress();

        void onMtuChanged(int mtu);

        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    }
}
