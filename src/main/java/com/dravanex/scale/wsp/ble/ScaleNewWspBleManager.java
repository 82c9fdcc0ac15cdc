/*
 * Manages a BLE connection to a scale that exposes a WSP service with four characteristics and an
 * optional OTA service, and sends each channel's commands one at a time. Characteristics are
 * looked up during service discovery, then initGatt enables notifications on the ones that were
 * found. Callers queue WSP commands through addWspCmd and OTA data through writeOTAData. latestCmd
 * and latestOTACmd mark a command in flight, and the GATT read, write and descriptor callbacks
 * release that mark and start the next queued item. Received data goes to the callbacks together
 * with the last user index set by writeCmd.
 */
package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.OTAConst;
import com.dravanex.scale.model.BleCmd;
import com.dravanex.scale.model.WspCmd;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implements AddWSPCmd so callers feed commands through addWspCmd, and the generic argument gives
 * mCallbacks the ScaleNewWspBleManagerCallback methods used below.
 */
public class ScaleNewWspBleManager extends BleManager<ScaleNewWspBleManager.ScaleNewWspBleManagerCallback> implements AddWSPCmd {
    private static final String TAG = "ScaleNewWspBleManager";


    private final static int MTU_SIZE = 517; //要设置的MTU
    /**
     * Payload bytes per write, starting at 20 and updated by onMtuChanged; for example, a granted
     * MTU of 517 gives 514.
     */
    private int MTU_SIZE_USE = 20;//实际使用的MTU


    private BluetoothGattService wspService;

    private BluetoothGattCharacteristic businessWrite;
    private BluetoothGattCharacteristic businessRead;
    private BluetoothGattCharacteristic wifiWrite;
    private BluetoothGattCharacteristic wifiRead;

    /**
     * Non-null while a WSP command is pending, including reads, which store an empty array so they
     * still count as busy.
     */
    private byte[] latestCmd;
    /**
     * 指令队列
     */
    private ConcurrentLinkedQueue<WspCmd> cmdQueue = new ConcurrentLinkedQueue<>();

    /**
     * OTA指令队列
     */
    private ConcurrentLinkedQueue<BleCmd> otaQueue = new ConcurrentLinkedQueue<>();

    /**
     * Non-null while an OTA write is pending; cleared by the write callback for an OTA
     * characteristic, by a failed send or by a disconnect.
     */
    private byte[] latestOTACmd;

    /**
     * Last user index other than -1 passed to writeCmd, attached to every data callback.
     */
    private int currentUserIndex;

    /**
     * Gatt kept from service discovery so requestMtu can be called later.
     */
    private BluetoothGatt otaGatt;
    private BluetoothGattCharacteristic recvBgc;
    private BluetoothGattCharacteristic progressBgc;
    private BluetoothGattCharacteristic commandBgc;
    private BluetoothGattCharacteristic customerBgc;

    public ScaleNewWspBleManager(Context context) {
        super(context);
    }

    private BleManagerGattCallback bleManagerGattCallback = new BleManagerGattCallback() {

        @Override
        protected boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {
            // If the service is absent, the four WSP fields keep their current values, which are
            // null at first and after a disconnect.
            wspService = gatt.getService(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"));
            if (wspService != null) {
                businessWrite = wspService.getCharacteristic(UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb"));
                businessRead = wspService.getCharacteristic(UUID.fromString("0000ffa2-0000-1000-8000-00805f9b34fb"));
                wifiWrite = wspService.getCharacteristic(UUID.fromString("0000ffa3-0000-1000-8000-00805f9b34fb"));
                wifiRead = wspService.getCharacteristic(UUID.fromString("0000ffa4-0000-1000-8000-00805f9b34fb"));
            }

            // The OTA lookup runs even without the WSP service, and OTA support is reported as
            // true only when all four OTA characteristics exist.
            otaGatt = gatt;
            UUID otaServiceUuid = OTAConst.UUID_OTA_SERVICES;
            recvBgc = getCharacteristic(gatt, otaServiceUuid, OTAConst.UUID_OTA_RECV);
            progressBgc = getCharacteristic(gatt, otaServiceUuid, OTAConst.UUID_OTA_PROGRESS);
            commandBgc = getCharacteristic(gatt, otaServiceUuid, OTAConst.UUID_OTA_COMMAND);
            customerBgc = getCharacteristic(gatt, otaServiceUuid, OTAConst.UUID_OTA_CUSTOMER);
            mCallbacks.onSupportBleOTA(recvBgc != null && progressBgc != null && commandBgc != null && customerBgc != null);

            // Only the four WSP characteristics decide whether the device is accepted, so OTA
            // stays optional.
            return businessWrite != null && businessRead != null && wifiWrite != null && wifiRead != null;
        }

        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A granted MTU is reduced by 3 for the ATT header; a failed request falls back to
                // 20.
                MTU_SIZE_USE = mtu - 3;
            } else {
                MTU_SIZE_USE = 20;
            }
            mCallbacks.onMtuChanged(MTU_SIZE_USE);
        }

        @NonNull
        @Override
        protected Queue<Request> initGatt(final BluetoothGatt gatt) {
            // Each readable characteristic found during discovery gets a notification request, and
            // missing ones are skipped, so the queue may be empty.
            final LinkedList<Request> requests = new LinkedList<>();
            if (businessRead != null) {
                requests.add(Request.newEnableNotificationsRequest(businessRead));
            }
            if (wifiRead != null) {
                requests.add(Request.newEnableNotificationsRequest(wifiRead));
            }
            if (recvBgc != null) {
                requests.add(Request.newEnableNotificationsRequest(recvBgc));
            }
            if (progressBgc != null) {
                requests.add(Request.newEnableNotificationsRequest(progressBgc));
            }
            if (commandBgc != null) {
                requests.add(Request.newEnableNotificationsRequest(commandBgc));
            }
            if (customerBgc != null) {
                requests.add(Request.newEnableNotificationsRequest(customerBgc));
            }
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            latestOTACmd = null;
            // Dropping the WSP references makes writeCmd skip these characteristics until the next
            // discovery fills them again.
            wifiRead = null;
            wifiWrite = null;
            businessRead = null;
            businessWrite = null;
            wspService = null;
        }

        @Override
        protected void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Notifications and indications are both handed on as received data.
            mCallbacks.onReceiveData(characteristic, currentUserIndex);
        }

        @Override
        protected void onCharacteristicIndicated(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic, currentUserIndex);
        }

        @Override
        protected void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // A finished read completes a read that writeCmd started, so the WSP queue is advanced
            // first and then the OTA queue.
            mCallbacks.onReceiveData(characteristic, currentUserIndex);
            QNLogUtils.logAndWrite(TAG, "onCharacteristicRead," + ConvertUtils.bytesToHexStr(characteristic.getValue()));
            continueWrite();
            continueOTAWrite();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Advances the WSP queue for any write, and clears latestCmd when that queue is empty.
            continueWrite();

            mCallbacks.onCharacteristicWrite(gatt, characteristic);

            // The OTA marker is released only for OTA characteristics, so continueOTAWrite starts
            // the next OTA item only once both channels are idle.
            if (characteristic == recvBgc || characteristic == progressBgc || characteristic == commandBgc || characteristic == customerBgc) {
                latestOTACmd = null;
            }
            continueOTAWrite();
        }

        @Override
        protected void onDescribeWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
            // A descriptor write, such as a notification enable, also advances the WSP queue.
            continueWrite();
        }

    };

    /**
     * sendOTAData leaves latestOTACmd set while its write is in flight, so a call here sends the
     * next queued OTA item only when no OTA or WSP command is pending. An empty queue sends nothing.
     */
    private void continueOTAWrite() {
        if (latestOTACmd == null && latestCmd == null) {
            if (!otaQueue.isEmpty()) {
                BleCmd cmd = otaQueue.poll();
                sendOTAData(cmd.getCharacteristics(), cmd.getData());
            } else {
                latestOTACmd = null;
            }
        }
    }

    /**
     * 发送OTA消息
     *
     * @param bgc  Characteristic
     * @param data data数据
     */
    private void sendOTAData(BluetoothGattCharacteristic bgc, byte[] data) {
        // With null data, whatever latestOTACmd already holds is written.
        if (data != null) {
            latestOTACmd = data;
        }
        bgc.setValue(latestOTACmd);
        boolean result = writeCharacteristic(bgc);
        if (!result) {
            // After a failure the OTA queue stays where it is until the next writeOTAData call or
            // GATT callback runs continueOTAWrite.
            latestOTACmd = null;
            QNLogUtils.logAndWrite(TAG, "sendOTAData发送命令时失败 -> " + ConvertUtils.bytesToHexStr(data));
        }
    }


    // 继续下一条指令
    private void continueWrite() {
        // 检测指令队列
        if (!cmdQueue.isEmpty()) {
            // Takes the head of the queue and sends it; when the queue is empty, the WSP channel
            // is marked idle.
            WspCmd wspCmd = cmdQueue.poll();
            writeCmd(wspCmd.getUuid(), wspCmd.getData(), wspCmd.getUserIndex());
        } else {
            latestCmd = null;
        }
    }


    /**
     * Dispatches on the UUID string: ffa1 and ffa3 write latestCmd, while ffa2 and ffa4 issue a
     * read and use the data only as the busy marker.
     */
    private void writeCmd(String uuid, byte[] data, int userIndex) {
        if (data != null) {
            latestCmd = data;
        }
        boolean sendResult = false;
        // An unknown UUID, or a characteristic that was not found, leaves sendResult false and is
        // treated like a failed send.
        switch (uuid) {
            case "0000ffa1-0000-1000-8000-00805f9b34fb":
                if (businessWrite != null) {
                    businessWrite.setValue(latestCmd);
                    sendResult = writeCharacteristic(businessWrite);
                }
                break;
            case "0000ffa2-0000-1000-8000-00805f9b34fb":
                if (businessRead != null) {
                    sendResult = readCharacteristic(businessRead);
                }
                break;
            case "0000ffa3-0000-1000-8000-00805f9b34fb":
                if (wifiWrite != null) {
                    wifiWrite.setValue(latestCmd);
                    sendResult = writeCharacteristic(wifiWrite);
                }
                break;
            case "0000ffa4-0000-1000-8000-00805f9b34fb":
                if (wifiRead != null) {
                    sendResult = readCharacteristic(wifiRead);
                }
                break;
            default:
                break;
        }
        QNLogUtils.logAndWrite(TAG, ConvertUtils.bytesToHexStr(latestCmd) + " sendResult=" + sendResult);
        // A failed send gets no callback, so latestCmd is cleared and the next queued command is
        // started below, or the channel goes idle when the queue is empty.
        if (!sendResult) {
            latestCmd = null;
        } else if (latestCmd == null) {
            // A successful read queued with null data sets latestCmd to an empty array, so
            // addWspCmd waits until onCharacteristicRead. For example, uuid ffa2 with null data
            // gives byte[0].
            latestCmd = new byte[0];
        }
        // Passing -1 keeps the previous user index.
        if (-1 != userIndex) {
            currentUserIndex = userIndex;
        }
        if (!sendResult) {
            // Each failed command uses up one queue entry, so this recursion stops once the queue
            // is empty or a send succeeds.
            continueWrite();
        }
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return bleManagerGattCallback;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void writeOTAData(UUID uuid, byte[] data) {
        // Maps the UUID to an OTA characteristic found during discovery; an unknown UUID or a
        // missing characteristic is logged and the data is dropped.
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
            BleCmd ota = new BleCmd();
            ota.setCharacteristics(bgc);
            ota.setData(data);
            // The item is queued first and sent right away only if neither channel is busy.
            otaQueue.add(ota);
            continueOTAWrite();
        } else {
            QNLogUtils.logAndWrite(TAG, "writeData发送命令时bgc为null");
        }
    }

    @Override
    public void addWspCmd(WspCmd wspCmd) {
        // The command is queued before latestCmd is checked, so when busy it waits for the next
        // GATT callback that runs continueWrite.
        cmdQueue.offer(wspCmd);
        if (latestCmd == null) {// 当前没有指令时,立即发送指令
            continueWrite();
        }
    }

    public void requestMtu() {
        // requestMtu needs API 21; the result arrives through onMtuChanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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
     * 关闭所有的与WSP连接的BGC Notify或Indication
     */
    public void closeAllNotifyOrIndication() {
        // ffa2 and ffa4 are the WSP characteristics whose notifications initGatt enabled.
        if (businessRead != null) {
            disableIndications(businessRead);
        }
        if (wifiRead != null) {
            disableIndications(wifiRead);
        }
    }

    /**
     * Callback interface for received data, OTA support, the usable MTU and write completions.
     */
    public interface ScaleNewWspBleManagerCallback extends BleManagerCallbacks {
        void onReceiveData(BluetoothGattCharacteristic characteristic, int currentUserIndex);

        void onSupportBleOTA(boolean supportOTA);

        void onMtuChanged(int mtu);

        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

}
