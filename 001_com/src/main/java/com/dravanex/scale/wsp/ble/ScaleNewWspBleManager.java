/*
 * Drives a BLE link to a device exposing service ffa0. Commands written to ffa1 and ffa3 and reads
 * from ffa2 and ffa4 go through a queue of WspCmd objects. The GATT callback locates the four
 * characteristics and enables notifications on ffa2 and ffa4. Every notification, indication and
 * read result is handed to the caller's callback, tagged with the user index of the latest command
 * that carried one. Completion callbacks and failed sends advance the queue through continueWrite
 * and writeCmd.
 */
package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.WspCmd;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * GATT operations run one at a time. Commands wait in cmdQueue, and each completion callback sends
 * the next one. A non-null latestCmd marks a write or read in flight.
 */
public class ScaleNewWspBleManager extends BleManager<ScaleNewWspBleManager.ScaleNewWspBleManagerCallback> implements AddWSPCmd {
    private static final String TAG = "ScaleNewWspBleManager";

    /**
     * addWspCmd adds to the tail and continueWrite removes from the head, so commands run in
     * arrival order.
     */
    private ConcurrentLinkedQueue<WspCmd> cmdQueue = new ConcurrentLinkedQueue<>();

    /**
     * Only whether it is null is checked, in addWspCmd; its bytes are not read back.
     */
    private byte [] latestCmd;

    /**
     * Starts at 0 and changes only when writeCmd gets an index other than -1. Received data is
     * therefore tagged with the last real index sent, not with the command that caused it.
     */
    private int currentUserIndex;
    private BleManagerGattCallback bleManagerGattCallback = new BleManagerGattCallback() {
        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {

            // The characteristic fields set here are the ones writeCmd later targets. If the
            // service is absent they keep their earlier values, which onDeviceDisconnected resets
            // to null.
            wspService = gatt.getService(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"));
            if (wspService != null) {
                businessNotify = wspService.getCharacteristic(UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb"));
                businessRead = wspService.getCharacteristic(UUID.fromString("0000ffa2-0000-1000-8000-00805f9b34fb"));
                wifiNotify = wspService.getCharacteristic(UUID.fromString("0000ffa3-0000-1000-8000-00805f9b34fb"));
                wifiRead = wspService.getCharacteristic(UUID.fromString("0000ffa4-0000-1000-8000-00805f9b34fb"));
            }


            return businessNotify != null
                    && businessRead != null
                    && wifiNotify != null
                    && wifiRead != null;
        }

        @Override
        protected Queue<BleManager.Request> initGatt(final BluetoothGatt gatt) {
            // Only ffa2 and ffa4 get notifications; ffa1 and ffa3 are written to, not subscribed.
            final Queue<Request> requests = new LinkedList<>();
            if (businessRead != null) {
                requests.add(Request.newEnableNotificationsRequest(businessRead));
            }
            if (wifiRead != null) {
                requests.add(Request.newEnableNotificationsRequest(wifiRead));
            }
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Nulling these makes writeCmd skip sends for a dead link, and makes the next
            // discovery start from empty fields.
            wifiRead = null;
            wifiNotify = null;
            businessRead = null;
            businessNotify = null;
            wspService = null;
        }

        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic, currentUserIndex);
        }

        @Override
        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic, currentUserIndex);
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is delivered before the next command starts, so the callback sees this
            // read's data rather than a later one.
            mCallbacks.onReceiveData(characteristic, currentUserIndex);
            QNLogUtils.logAndWrite(TAG, "onCharacteristicRead," + ConvertUtils.bytesToHexStr(characteristic.getValue()));
            continueWrite();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            continueWrite();
        }

        @Override
        protected void onDescribeWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
            // Descriptor write completions advance the queue too, the same way as characteristic
            // writes.
            continueWrite();
        }
    };

    /**
     * Each completion calls this once, so at most one operation is started per callback. An empty
     * queue clears latestCmd so the next addWspCmd starts immediately.
     */
    private void continueWrite() {
        if (!cmdQueue.isEmpty()) {
            WspCmd nextCmd = cmdQueue.poll();
            writeCmd(nextCmd.getUuid(), nextCmd.getData(), nextCmd.getUserIndex());
        }else {
            latestCmd = null;
        }
    }

    /**
     * ffa1 and ffa3 are written with data, while ffa2 and ffa4 are read and ignore data. An
     * unknown uuid or an undiscovered characteristic leaves sendOK false. That command is dropped
     * and the next one starts, e.g. queue [unknown, B] sends B at once.
     */
    private void writeCmd(String uuid, byte[] data, int userIndex) {
        // Read commands carry no data and set an empty latestCmd.
        latestCmd = data != null ? data : new byte[0];
        boolean sendOK = false;
        switch (uuid) {
            case "0000ffa1-0000-1000-8000-00805f9b34fb":
                if (businessNotify != null) {
                    businessNotify.setValue(data);
                    sendOK =  writeCharacteristic(businessNotify);
                }
                break;
            case "0000ffa2-0000-1000-8000-00805f9b34fb":
                if (businessRead != null) {
                    sendOK =  readCharacteristic(businessRead);
                }
                break;
            case "0000ffa3-0000-1000-8000-00805f9b34fb":
                if (wifiNotify != null) {
                    wifiNotify.setValue(data);
                    sendOK =  writeCharacteristic(wifiNotify);
                }
                break;
            case "0000ffa4-0000-1000-8000-00805f9b34fb":
                if (wifiRead != null){
                    sendOK =  readCharacteristic(wifiRead);
                }
                break;
            default:
                break;
        }
        QNLogUtils.logAndWrite(TAG, "sendResult="+sendOK);
        // After a failed send no callback calls continueWrite, so the next queued command is
        // started below, or latestCmd stays cleared when the queue is empty.
        if (!sendOK){
            latestCmd = null;
        }
        // -1 means "keep the current user index".
        if (-1 != userIndex){
            currentUserIndex = userIndex;
        }
        // Calls continueWrite again, which may call writeCmd. A run of failing commands recurses
        // once per command until one succeeds or the queue empties.
        if (!sendOK){
            continueWrite();
        }
    }

    private BluetoothGattService wspService;
    private BluetoothGattCharacteristic businessNotify;
    private BluetoothGattCharacteristic businessRead;
    private BluetoothGattCharacteristic wifiNotify;
    private BluetoothGattCharacteristic wifiRead;

    public ScaleNewWspBleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return bleManagerGattCallback;
    }

    @Override
    public void addWspCmd(WspCmd cmd) {
        // The command is enqueued before the idle check. When idle it is polled and sent at once;
        // otherwise it waits for a completion callback, e.g. a second call during a write just
        // queues.
        cmdQueue.offer(cmd);
        if (latestCmd == null) {
            continueWrite();
        }
    }


    /**
     * Acts on ffa2 and ffa4, whose notifications initGatt enabled, and skips any that were not
     * discovered.
     */
    public void closeAllNotifyOrIndication() {
        if (businessRead != null) {
            disableIndications(businessRead);
        }
        if (wifiRead != null) {
            disableIndications(wifiRead);
        }
    }

    /**
     * Implementations read the received bytes from the characteristic's value. userIndex is the
     * value described at currentUserIndex.
     */
    public interface ScaleNewWspBleManagerCallback extends BleManagerCallbacks {
       void onReceiveData(BluetoothGattCharacteristic characteristic, int userIndex);
    }
}
