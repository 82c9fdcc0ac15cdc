/*
 * Drives the GATT link to a scale that exposes current-time, user-data, weight and
 * body-composition services plus vendor characteristics, and sends commands to it one at a time.
 * After discovery the callback looks up the characteristics and accepts the device only when
 * fourteen of them exist, then subscribes to the standing notifications and indication.
 * sendCommand either issues a command at once or queues it. pendingData marks a command in flight,
 * and each write, read or descriptor-write completion calls sendNext, which issues the next queued
 * command or clears that mark. Received values go to WspBleCallbacks together with the last user
 * index that a command set.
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

public class WspBleManager extends BleManager<WspBleManager.WspBleCallbacks> implements WspCommandSender {
    String tag = WspBleManager.class.getSimpleName();
    /**
     * These fields are filled in by isRequiredServiceSupported and stay null when the device lacks
     * the service or characteristic, so most uses below check for null first.
     */
    BluetoothGattService currentTimeService;
    BluetoothGattCharacteristic currentTimeCharacteristic;

    BluetoothGattService userDataService;
    BluetoothGattCharacteristic userControlPoint;
    BluetoothGattCharacteristic genderCharacteristic;
    BluetoothGattCharacteristic heightCharacteristic;
    BluetoothGattCharacteristic birthDateCharacteristic;
    BluetoothGattCharacteristic ageCharacteristic;
    BluetoothGattCharacteristic vendorCharacteristic;

    BluetoothGattService weightScaleService;
    BluetoothGattCharacteristic weightMeasurementCharacteristic;
    BluetoothGattCharacteristic weightFeatureCharacteristic;

    BluetoothGattService bodyCompositionService;
    BluetoothGattCharacteristic bodyCompositionCharacteristic;
    BluetoothGattCharacteristic bodyCompositionFeatureCharacteristic;

    /**
     * These are looked up under the current-time service rather than a service of their own.
     */
    BluetoothGattCharacteristic vendorWriteCharacteristic;
    BluetoothGattCharacteristic vendorNotifyCharacteristic;

    /**
     * These are looked up under the body-composition service.
     */
    BluetoothGattCharacteristic vendorExtraNotifyCharacteristic;
    BluetoothGattCharacteristic vendorExtraWriteCharacteristic;

    // 命令队列
    private ConcurrentLinkedQueue<WspCmd> commandQueue = new ConcurrentLinkedQueue<>();

    // 当前正在处理的命令对应的数据
    private byte[] pendingData;

    // 当前用户的索引
    int userIndex;

    /**
     * 构造函数
     * @param context 上下文
     */
    public WspBleManager(Context context) {
        super(context);
    }

    /**
     * 获取ble回调
     */
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return gattCallback;
    }

    @Override
    public void sendCommand(WspCmd wspCmd) {
        // A null pendingData means nothing is in flight, so the command goes out now and becomes
        // pending. Otherwise it waits until a completion callback calls sendNext. Example: three
        // commands sent back to back give one immediate send and a queue of two.
        if(null == pendingData) {
            sendToCharacteristic(wspCmd.getUuid(), wspCmd.getData(), wspCmd.getUserIndex());

        } else {
            commandQueue.offer(wspCmd);
        }
    }

    // 取消通知
    public void stopIndications(){
        // Turns off the two indications that sendToCharacteristic enables only on demand. Each is
        // skipped when its characteristic was never found or was cleared on disconnect.
        if(null != weightMeasurementCharacteristic) {
            disableIndications(weightMeasurementCharacteristic);
        }
        if(null != bodyCompositionCharacteristic) {
            disableIndications(bodyCompositionCharacteristic);
        }
    }

    // ble回调
    private BleManagerGattCallback gattCallback = new BleManagerGattCallback() {

        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            // Each lookup result is stored even if the final check fails. A missing service leaves
            // its characteristic fields untouched.
            currentTimeService = gatt.getService(UUID.fromString("00001805-0000-1000-8000-00805f9b34fb"));
            if(null != currentTimeService) {
                currentTimeCharacteristic = currentTimeService.getCharacteristic((UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb")));
                vendorNotifyCharacteristic = currentTimeService.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
                vendorWriteCharacteristic = currentTimeService.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
            }

            userDataService = gatt.getService(UUID.fromString("0000181c-0000-1000-8000-00805f9b34fb"));
            if(null != userDataService) {
                userControlPoint = userDataService.getCharacteristic(UUID.fromString("00002a9f-0000-1000-8000-00805f9b34fb"));
                genderCharacteristic = userDataService.getCharacteristic(UUID.fromString("00002a8c-0000-1000-8000-00805f9b34fb"));
                heightCharacteristic = userDataService.getCharacteristic(UUID.fromString("00002a8e-0000-1000-8000-00805f9b34fb"));
                birthDateCharacteristic = userDataService.getCharacteristic(UUID.fromString("00002a85-0000-1000-8000-00805f9b34fb"));
                ageCharacteristic = userDataService.getCharacteristic(UUID.fromString("00002a80-0000-1000-8000-00805f9b34fb"));

                // This characteristic is not part of the required set below, so a device without
                // it is still accepted, and commands for it are skipped while it is null.
                vendorCharacteristic = userDataService.getCharacteristic(UUID.fromString("00002aff-0000-1000-8000-00805f9b34fb"));
            }

            weightScaleService = gatt.getService(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"));
            if (null != weightScaleService) {
                weightMeasurementCharacteristic = weightScaleService.getCharacteristic(UUID.fromString("00002a9d-0000-1000-8000-00805f9b34fb"));
                weightFeatureCharacteristic = weightScaleService.getCharacteristic(UUID.fromString("00002a9e-0000-1000-8000-00805f9b34fb"));
            }

            bodyCompositionService = gatt.getService(UUID.fromString("0000181b-0000-1000-8000-00805f9b34fb"));
            if (null != bodyCompositionService) {
                bodyCompositionCharacteristic = bodyCompositionService.getCharacteristic(UUID.fromString("00002a9c-0000-1000-8000-00805f9b34fb"));
                bodyCompositionFeatureCharacteristic = bodyCompositionService.getCharacteristic(UUID.fromString("00002a9b-0000-1000-8000-00805f9b34fb"));

                vendorExtraNotifyCharacteristic = bodyCompositionService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                vendorExtraWriteCharacteristic = bodyCompositionService.getCharacteristic(UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb"));
            }

            // True only when all fourteen characteristics listed here were found. A single missing
            // characteristic in any service rejects the device.
            return null != currentTimeCharacteristic && null != userControlPoint
                    && null != genderCharacteristic && null != heightCharacteristic
                    && null != birthDateCharacteristic && null != ageCharacteristic

                    && null != weightMeasurementCharacteristic && null != weightFeatureCharacteristic

                    && null != bodyCompositionCharacteristic && null != bodyCompositionFeatureCharacteristic

                    && null != vendorWriteCharacteristic && null != vendorNotifyCharacteristic
                    && null !=vendorExtraNotifyCharacteristic && null != vendorExtraWriteCharacteristic;
        }

        @Override
        protected Queue<Request> initGatt(final BluetoothGatt gatt) {
            // Only these four subscriptions are set up at connection. Weight-measurement and
            // body-composition indications are enabled later, when a command with their UUID is
            // sent. After a true result above these null checks all pass, since all four are in
            // the required set.
            final LinkedList<Request> requests = new LinkedList<>();

            if(null != currentTimeCharacteristic) {
                requests.add(Request.newEnableNotificationsRequest(currentTimeCharacteristic));
            }

            if(null != vendorNotifyCharacteristic) {
                requests.add(Request.newEnableNotificationsRequest(vendorNotifyCharacteristic));
            }

            if(null != userControlPoint) {
                requests.add(Request.newEnableIndicationsRequest(userControlPoint));
            }

            if(null != vendorExtraNotifyCharacteristic) {
                requests.add(Request.newEnableNotificationsRequest(vendorExtraNotifyCharacteristic));
            }

            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Clearing the references makes later commands for most of these characteristics fail
            // their null checks in sendToCharacteristic, so they report false and the queue moves
            // on.
            currentTimeCharacteristic = null;
            userControlPoint = null;
            genderCharacteristic = null;
            heightCharacteristic = null;
            birthDateCharacteristic = null;
            ageCharacteristic = null;

            weightMeasurementCharacteristic = null;
            weightFeatureCharacteristic = null;

            bodyCompositionCharacteristic = null;
            bodyCompositionFeatureCharacteristic = null;

            vendorWriteCharacteristic = null;
            vendorNotifyCharacteristic = null;

            vendorExtraNotifyCharacteristic = null;
            vendorExtraWriteCharacteristic = null;
        }

        @Override
        protected void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Notifications and indications deliver data but do not advance the command queue.
            // Only read, write and descriptor-write completions do.
            mCallbacks.onDataReceived(characteristic, userIndex);
        }

        @Override
        protected void onCharacteristicIndicated(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onDataReceived(characteristic, userIndex);
        }

        @Override
        protected void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // A read is itself a queued command, so its value is delivered and logged before the
            // next command is issued.
            mCallbacks.onDataReceived(characteristic, userIndex);
            QNLogUtils.logAndWrite(tag, "onCharacteristicRead," + ConvertUtils.bytesToHexStr(characteristic.getValue()));
            sendNext();
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // A finished write ends the command in flight.
            sendNext();
        }

        @Override
        protected void onDescribeWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
            // Enabling indications finishes with a descriptor write, so commands for the
            // weight-measurement and body-composition UUIDs complete here.
            sendNext();
        }
    };

    // 发送下一个命令
    final void sendNext(){
        // Called after each completed or failed command. Sending the head marks it pending again.
        // With an empty queue pendingData is cleared, so the next sendCommand goes out directly.
        if(!commandQueue.isEmpty()) {
            WspCmd wspCmd = commandQueue.poll();
            sendToCharacteristic(wspCmd.getUuid(), wspCmd.getData(), wspCmd.getUserIndex());
        } else{
            pendingData = null;
        }
    }

    /**
     * 根据特征值的uuid发送对应的命令。
     * @param uuid 特征值的uuid
     * @param data 数据
     * @param userIndex 用户索引
     */
    private void sendToCharacteristic(String uuid, byte[] data, int userIndex){
        // 记录当前正在处理的命令（无数据的命令同样需要标记）
        this.pendingData = null != data ? data : new byte[0];
        // result records whether the GATT operation was started. It stays false for an unknown
        // UUID and for a characteristic that is null.
        boolean result = false;
        // Dispatches on the command UUID. Writable characteristics get data written, the two
        // feature characteristics are read, and the two measurement characteristics get
        // indications enabled; data is ignored in the read and enable cases.
        switch (uuid) {
            case "00002a2b-0000-1000-8000-00805f9b34fb":
                if(null != currentTimeCharacteristic) {
                    currentTimeCharacteristic.setValue(data);
                    result = writeCharacteristic(currentTimeCharacteristic);
                }
                break;
            case "00002a9f-0000-1000-8000-00805f9b34fb":
                if(null != userControlPoint) {
                    userControlPoint.setValue(data);
                    result = writeCharacteristic(userControlPoint);
                }
                break;
            case "00002a8c-0000-1000-8000-00805f9b34fb":
                if(null != genderCharacteristic) {
                    genderCharacteristic.setValue(data);
                    result = writeCharacteristic(genderCharacteristic);
                }
                break;
            case "00002a8e-0000-1000-8000-00805f9b34fb":
                if(null != heightCharacteristic) {
                    heightCharacteristic.setValue(data);
                    result = writeCharacteristic(heightCharacteristic);
                }
                break;
            case "00002a85-0000-1000-8000-00805f9b34fb":
                if(null != birthDateCharacteristic) {
                    birthDateCharacteristic.setValue(data);
                    result = writeCharacteristic(birthDateCharacteristic);
                }
                break;
            case "00002a80-0000-1000-8000-00805f9b34fb":
                if(null != ageCharacteristic) {
                    ageCharacteristic.setValue(data);
                    result = writeCharacteristic(ageCharacteristic);
                }
                break;
            case "00002aff-0000-1000-8000-00805f9b34fb":
                if(null != vendorCharacteristic) {
                    vendorCharacteristic.setValue(data);
                    result = writeCharacteristic(vendorCharacteristic);
                    // This fires as soon as the write is requested, whether or not it was
                    // accepted.
                    mCallbacks.onVendorCommandSent();
                }
                break;
            case "00002a9d-0000-1000-8000-00805f9b34fb":
                // Unlike the other cases there is no null check here, and onWeightReady fires
                // whatever enableIndications returns.
                result = enableIndications(weightMeasurementCharacteristic);
                mCallbacks.onWeightReady();
                break;
            case "00002a9e-0000-1000-8000-00805f9b34fb":
                if(null != weightFeatureCharacteristic) {
                    result = readCharacteristic(weightFeatureCharacteristic);
                }
                break;
            case "00002a9c-0000-1000-8000-00805f9b34fb":
                if(null != bodyCompositionCharacteristic) {
                    result = enableIndications(bodyCompositionCharacteristic);
                }
                break;
            case "00002a9b-0000-1000-8000-00805f9b34fb":
                if(null != bodyCompositionFeatureCharacteristic) {
                    result = readCharacteristic(bodyCompositionFeatureCharacteristic);
                }
                break;
            case "0000fff2-0000-1000-8000-00805f9b34fb":
                if(null != vendorWriteCharacteristic) {
                    vendorWriteCharacteristic.setValue(data);
                    result = writeCharacteristic(vendorWriteCharacteristic);
                }
                break;
            case "0000ffe2-0000-1000-8000-00805f9b34fb":
                if(null != vendorExtraWriteCharacteristic) {
                    vendorExtraWriteCharacteristic.setValue(data);
                    result = writeCharacteristic(vendorExtraWriteCharacteristic);
                }
                break;

            default:
                break;
        }
        QNLogUtils.logAndWrite(tag, "sendResult=" + result);
        // A failed start means no completion callback will come, so the pending mark is cleared
        // here and the queue is advanced below. Without this the queue would stall with
        // pendingData set.
        if(!result) {
            this.pendingData = null;
        }
        // -1 keeps the previous index, and the index is updated whether or not the send succeeded.
        // Example: a command with index 3 followed by commands with -1 leaves 3, and later
        // received values are reported with 3.
        if(-1 != userIndex) {
            this.userIndex = userIndex;
        }
        // If every queued command fails, sendNext and this method call each other until the queue
        // is empty.
        if(!result) {
            sendNext();
        }
    }

    // WSP蓝牙回调
    public interface WspBleCallbacks extends BleManagerCallbacks {
        /**
         * userIndex is the index last set by a sent command, not one read from the characteristic.
         */
        void onDataReceived(BluetoothGattCharacteristic characteristic, int userIndex);
        void onWeightReady();
        void onVendorCommandSent();
    }
}
