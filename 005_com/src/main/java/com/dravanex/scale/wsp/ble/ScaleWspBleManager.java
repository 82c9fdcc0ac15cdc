/*
 * Drives a smart scale over Bluetooth GATT, sending one command at a time and passing every value
 * the scale returns to a callback. isRequiredServiceSupported looks up the characteristics and
 * accepts the device only if all the required ones exist; initGatt then subscribes to four of
 * them. addWspCmd sends a command at once when none is in flight, otherwise queues it. Each write,
 * read or descriptor-write completion calls continueWrite, which sends the next queued command or
 * clears the busy marker. Received data carries the user index of the last command that gave one.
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

public class ScaleWspBleManager extends BleManager<ScaleWspBleManager.ScaleWspBleManagerCallback> implements AddWSPCmd {

    private String TAG = ScaleWspBleManager.class.getSimpleName();
    /**
     * Filled during discovery in isRequiredServiceSupported; the characteristic references are
     * nulled in onDeviceDisconnected, and writeCmd checks most of them for null before use.
     */
    private BluetoothGattService timeService, userService, weightService, bodyService;
    private BluetoothGattCharacteristic timeReadWrite, userReadWrite, userGrand, userHeight, userBirthday, userAge, algorithm;
    private BluetoothGattCharacteristic weightNotify, weightRead;
    private BluetoothGattCharacteristic bodyNotify, bodyRead;
    private BluetoothGattCharacteristic wifiWrite, wifiRead;
    private BluetoothGattCharacteristic userDefinedRead, userDefinedWrite;

    /**
     * Commands that arrived while another was in flight, sent in arrival order by continueWrite.
     */
    private ConcurrentLinkedQueue<WspCmd> cmdQueue = new ConcurrentLinkedQueue<>();
    /**
     * User index attached to every received value; it changes only when writeCmd gets a userIndex
     * other than -1.
     */
    private int currentUserIndex;
    /**
     * Busy marker: non-null from the moment writeCmd starts a command until continueWrite finds
     * the queue empty. Only its null state is read.
     */
    private byte[] latestCmd;

    public ScaleWspBleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return wspManagerGattCallback;
    }

    @Override
    public void addWspCmd(WspCmd wspCmd) {
        // Idle means no command is in flight, so this one goes out directly; otherwise it waits
        // for a completion callback to reach continueWrite.
        if (null == latestCmd) {
            writeCmd(wspCmd.getUuid(), wspCmd.getData(), wspCmd.getUserIndex());
        } else {
            cmdQueue.offer(wspCmd);
        }
    }

    /**
     * Translates GATT events into callbacks on mCallbacks and advances the command queue on
     * completions.
     */
    private BleManagerGattCallback wspManagerGattCallback = new BleManagerGattCallback() {

        @Override
        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            // The two wifi characteristics are looked up under the time service, not a service of
            // their own.
            timeService = gatt.getService(UUID.fromString("00001805-0000-1000-8000-00805f9b34fb"));
            if (null != timeService) {
                timeReadWrite = timeService.getCharacteristic(UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb"));
                wifiRead = timeService.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
                wifiWrite = timeService.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
            }

            userService = gatt.getService(UUID.fromString("0000181c-0000-1000-8000-00805f9b34fb"));
            if (null != userService) {
                userReadWrite = userService.getCharacteristic(UUID.fromString("00002a9f-0000-1000-8000-00805f9b34fb"));
                userGrand = userService.getCharacteristic(UUID.fromString("00002a8c-0000-1000-8000-00805f9b34fb"));
                userHeight = userService.getCharacteristic(UUID.fromString("00002a8e-0000-1000-8000-00805f9b34fb"));
                userBirthday = userService.getCharacteristic(UUID.fromString("00002a85-0000-1000-8000-00805f9b34fb"));
                userAge = userService.getCharacteristic(UUID.fromString("00002a80-0000-1000-8000-00805f9b34fb"));
                algorithm = userService.getCharacteristic(UUID.fromString("00002aff-0000-1000-8000-00805f9b34fb"));
            }

            weightService = gatt.getService(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"));
            if (null != weightService) {
                weightNotify = weightService.getCharacteristic(UUID.fromString("00002a9d-0000-1000-8000-00805f9b34fb"));
                weightRead = weightService.getCharacteristic(UUID.fromString("00002a9e-0000-1000-8000-00805f9b34fb"));
            }

            bodyService = gatt.getService(UUID.fromString("0000181b-0000-1000-8000-00805f9b34fb"));
            if (null != bodyService) {
                bodyNotify = bodyService.getCharacteristic(UUID.fromString("00002a9c-0000-1000-8000-00805f9b34fb"));
                bodyRead = bodyService.getCharacteristic(UUID.fromString("00002a9b-0000-1000-8000-00805f9b34fb"));
                userDefinedRead = bodyService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                userDefinedWrite = bodyService.getCharacteristic(UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb"));
            }
            // True only if all fourteen listed characteristics were found. algorithm is looked up
            // but not required, so writeCmd still checks it for null.
            return null != timeReadWrite
                    && null != userReadWrite && null != userGrand
                    && null != userHeight && null != userBirthday && null != userAge
                    && null != weightNotify && null != weightRead
                    && null != bodyNotify && null != bodyRead
                    && null != wifiWrite && null != wifiRead
                    && null != userDefinedRead && null != userDefinedWrite;
        }

        @Override
        protected Queue<Request> initGatt(final BluetoothGatt gatt) {
            // Subscribes to three characteristics by notification and one, userReadWrite, by
            // indication.
            final LinkedList<Request> requests = new LinkedList<>();
            if (null != timeReadWrite)
                requests.add(Request.newEnableNotificationsRequest(timeReadWrite));
            if (null != wifiRead)
                requests.add(Request.newEnableNotificationsRequest(wifiRead));
            if (null != userReadWrite)
                requests.add(Request.newEnableIndicationsRequest(userReadWrite));
            if (null != userDefinedRead)
                requests.add(Request.newEnableNotificationsRequest(userDefinedRead));
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Dropping the references makes writeCmd skip these characteristics after a disconnect
            // instead of using stale objects.
            timeReadWrite = null;
            userReadWrite = null;
            userGrand = null;
            userHeight = null;
            userBirthday = null;
            userAge = null;
            weightNotify = null;
            weightRead = null;
            bodyNotify = null;
            bodyRead = null;
            wifiWrite = null;
            wifiRead = null;
            userDefinedRead = null;
            userDefinedWrite = null;
        }

        //订阅Notification返回数据
        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Unsolicited data does not finish a command, so the queue is not advanced here.
            mCallbacks.onReceiveData(characteristic, currentUserIndex);
        }

        @Override
        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic, currentUserIndex);
        }

        //执行Read命令返回数据
        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // A read is a command in its own right, so after its value is forwarded the next
            // queued command is sent.
            mCallbacks.onReceiveData(characteristic, currentUserIndex);
            QNLogUtils.logAndWrite(TAG, "onCharacteristicRead," + ConvertUtils.bytesToHexStr(characteristic.getValue()));
            continueWrite();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The write has finished, so the scale can take the next command.
            continueWrite();
        }

        //Descriptor写入完成后继续发送队列中的命令
        @Override
        protected void onDescribeWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
            // Enable commands in writeCmd finish with a descriptor write, so they also move the
            // queue on here.
            continueWrite();
        }
    };

    /**
     * 关闭体重和身体数据的indications
     */
    public void closeAllNotifyOrIndication() {
        // These calls bypass cmdQueue and latestCmd, so they are not ordered against queued
        // commands.
        if (null != weightNotify) disableIndications(weightNotify);
        if (null != bodyNotify) disableIndications(bodyNotify);
    }

    /**
     * 继续写
     */
    private void continueWrite() {
        // Each completion sends at most one command, which keeps a single operation in flight.
        if (!cmdQueue.isEmpty()) {
            WspCmd wspCmdModel = cmdQueue.poll();
            writeCmd(wspCmdModel.getUuid(), wspCmdModel.getData(), wspCmdModel.getUserIndex());
        } else {
            // Nothing left to send, so the next addWspCmd writes directly.
            latestCmd = null;
        }
    }

    /**
     * 发送命令
     *
     * @param uuidStr
     * @param datas
     */
    private void writeCmd(String uuidStr, byte[] datas, int userIndex) {
        // Read and enable commands may carry null data. latestCmd then holds an empty array, so
        // the queue is still marked busy for them.
        latestCmd = null != datas ? datas : new byte[0];

        boolean sendResult = false;
        // The UUID string picks the operation: most cases set the value and write, a9e and a9b
        // cases read, a9d and a9c cases enable indications. For example, "00002a9e-…" reads
        // weightRead, and the result comes back through onCharacteristicRead, which forwards it
        // and continues the queue.
        switch (uuidStr) {
            case "00002a2b-0000-1000-8000-00805f9b34fb":
                if (null != timeReadWrite) {
                    timeReadWrite.setValue(datas);
                    sendResult = writeCharacteristic(timeReadWrite);
                }
                break;
            case "00002a9f-0000-1000-8000-00805f9b34fb":
                if (null != userReadWrite) {
                    userReadWrite.setValue(datas);
                    sendResult = writeCharacteristic(userReadWrite);
                }
                break;
            case "00002a8c-0000-1000-8000-00805f9b34fb":
                if (null != userGrand) {
                    userGrand.setValue(datas);
                    sendResult = writeCharacteristic(userGrand);
                }
                break;
            case "00002a8e-0000-1000-8000-00805f9b34fb":
                if (null != userHeight) {
                    userHeight.setValue(datas);
                    sendResult = writeCharacteristic(userHeight);
                }
                break;
            case "00002a85-0000-1000-8000-00805f9b34fb":
                if (null != userBirthday) {
                    userBirthday.setValue(datas);
                    sendResult = writeCharacteristic(userBirthday);
                }
                break;
            case "00002a80-0000-1000-8000-00805f9b34fb":
                if (null != userAge) {
                    userAge.setValue(datas);
                    sendResult = writeCharacteristic(userAge);
                }
                break;
            case "00002aff-0000-1000-8000-00805f9b34fb":
                if (null != algorithm) {
                    algorithm.setValue(datas);
                    sendResult = writeCharacteristic(algorithm);
                    // Reported as soon as the write has been started, before its completion
                    // callback.
                    mCallbacks.syncUserInfoComplete();
                }
                break;
            case "00002a9d-0000-1000-8000-00805f9b34fb":
                sendResult = enableIndications(weightNotify);
                // Called whether or not enabling succeeded.
                mCallbacks.onReadyReadWeightAndBodyData();
                break;
            case "00002a9e-0000-1000-8000-00805f9b34fb":
                if (null != weightRead) {
                    sendResult = readCharacteristic(weightRead);
                }
                break;
            case "00002a9c-0000-1000-8000-00805f9b34fb":
                if (null != bodyNotify) {
                    sendResult = enableIndications(bodyNotify);
                }
                break;
            case "00002a9b-0000-1000-8000-00805f9b34fb":
                if (null != bodyRead) {
                    sendResult = readCharacteristic(bodyRead);
                }
                break;
            case "0000fff2-0000-1000-8000-00805f9b34fb":
                if (null != wifiWrite) {
                    wifiWrite.setValue(datas);
                    sendResult = writeCharacteristic(wifiWrite);
                }
                break;
            case "0000ffe2-0000-1000-8000-00805f9b34fb":
                if (null != userDefinedWrite) {
                    userDefinedWrite.setValue(datas);
                    sendResult = writeCharacteristic(userDefinedWrite);
                }
                break;
            // An unknown UUID leaves sendResult false, so the failure branch moves straight on to
            // the next command.
            default:
                break;
        }

        QNLogUtils.logAndWrite(TAG, "sendResult=" + sendResult);

        // A failed start produces no completion callback, so the next queued command is sent here,
        // or the busy flag is cleared when the queue is empty.
        if (!sendResult) {
            // Recording the index here as well keeps attribution the same as for a successful
            // start. For example, after commands with indexes 2 and then -1, data is still
            // reported for user 2.
            if (-1 != userIndex) {
                currentUserIndex = userIndex;
            }
            // This recurses through continueWrite, so a run of failing commands is drained in one
            // call chain.
            continueWrite();
            return;
        }

        if (-1 != userIndex) {
            currentUserIndex = userIndex;
        }
    }

    /**
     * Implemented by the owner of this manager to receive scale data and progress events.
     */
    public interface ScaleWspBleManagerCallback extends BleManagerCallbacks {
        void onReceiveData(BluetoothGattCharacteristic characteristic, int userIndex);

        void onReadyReadWeightAndBodyData();

        void syncUserInfoComplete();
    }

}
