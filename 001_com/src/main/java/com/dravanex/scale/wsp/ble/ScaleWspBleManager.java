/*
 * Connects to a Bluetooth LE scale, finds its standard and vendor GATT characteristics, and moves
 * scale commands and firmware-update packets over one connection. Commands and OTA packets each go
 * through their own queue, and the fields latestCmd and latestOTACmd mark a write as pending.
 * Every write, read or descriptor completion callback first advances the command queue, then the
 * OTA queue, so commands go before firmware packets. Notified, indicated and read values are
 * passed to the owner's callback together with the user index of the most recent command that
 * carried one. Characteristic references are set during service discovery and cleared on
 * disconnect, so writes made while disconnected fail without being sent.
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

public class ScaleWspBleManager extends BleManager<ScaleWspBleManager.ScaleWspBleManagerCallback> implements AddWSPCmd {

    /**
     * Log tag for every QNLogUtils entry written by this manager.
     */
    private String TAG = ScaleWspBleManager.class.getSimpleName();

    /**
     * Holds commands that arrived while latestCmd marked a command as pending; addWspCmd fills it
     * and continueWrite drains it.
     */
    private ConcurrentLinkedQueue<WspCmd> cmdQueue = new ConcurrentLinkedQueue<>();
    /**
     * Holds OTA packets in arrival order; continueOTAWrite sends one only when neither channel has
     * a pending write.
     */
    private ConcurrentLinkedQueue<BleCmd> otaQueue = new ConcurrentLinkedQueue<>();

    /**
     * MTU asked for in requestMtu; the value the device grants is reported back through
     * onMtuChanged.
     */
    private static final int MTU_SIZE = 517;
    /**
     * Non-null while a command is pending; an empty array stands for a command with no payload,
     * such as a read or an indication enable.
     */
    private byte[] latestCmd;
    private byte[] latestOTACmd;
    private BluetoothGattService timeService;
    private BluetoothGattCharacteristic timeReadWrite;
    /**
     * Replaced by userDefinedRead when the device exposes customerService, so the same WiFi code
     * path reaches either layout.
     */
    private BluetoothGattCharacteristic wifiRead;
    private BluetoothGattCharacteristic wifiWrite;

    private BluetoothGattService userService;
    private BluetoothGattCharacteristic userReadWrite;
    private BluetoothGattCharacteristic userGrand;
    private BluetoothGattCharacteristic userHeight;
    private BluetoothGattCharacteristic userBirthday;
    private BluetoothGattCharacteristic userAge;
    private BluetoothGattCharacteristic algorithm;

    private BluetoothGattService weightService;
    private BluetoothGattCharacteristic weightNotify;
    private BluetoothGattCharacteristic weightRead;

    private BluetoothGattService bodyService;
    private BluetoothGattCharacteristic bodyNotify;
    private BluetoothGattCharacteristic bodyRead;
    private BluetoothGattCharacteristic userDefinedRead;
    private BluetoothGattCharacteristic userDefinedWrite;

    private BluetoothGattService snService;
    private BluetoothGattCharacteristic snRead;

    private BluetoothGattService customerService;

    /**
     * Last non-negative user index passed with a command; attached to every received value so the
     * owner can tell which user the data belongs to.
     */
    private int currentUserIndex;
    /**
     * Usable payload size per write: the negotiated MTU minus 3 bytes of ATT header, or 20 before
     * any negotiation (23 minus 3).
     */
    private int MTU_SIZE_USE = 20;
    /**
     * GATT handle saved during service discovery so requestMtu can reach it; it is cleared on
     * disconnect.
     */
    private BluetoothGatt otaGatt;
    private BluetoothGattCharacteristic recvBgc;
    private BluetoothGattCharacteristic progressBgc;
    private BluetoothGattCharacteristic commandBgc;
    private BluetoothGattCharacteristic customerBgc;

    public ScaleWspBleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManager<ScaleWspBleManagerCallback>.BleManagerGattCallback getGattCallback() {
        return wspManagerGattCallback;
    }

    /**
     * Handles every GATT event for this manager; getGattCallback hands this single instance to the
     * base BleManager.
     */
    private BleManagerGattCallback wspManagerGattCallback = new BleManagerGattCallback() {

        // This method will be called when the device is connected and services are discovered.
        // You need to find the required services in the peripheral and save the reference to them.
        @Override
        protected boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {
            // Each service is looked up on its own, and a missing service only leaves its
            // characteristics null; whether the device is usable is decided by the check at the
            // end.
            timeService = gatt.getService(UUID.fromString("00001805-0000-1000-8000-00805f9b34fb"));
            if (timeService != null) {
                timeReadWrite = timeService.getCharacteristic(UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb"));
                wifiRead = timeService.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
                wifiWrite = timeService.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
            }

            userService = gatt.getService(UUID.fromString("0000181c-0000-1000-8000-00805f9b34fb"));
            if (userService != null) {
                userReadWrite = userService.getCharacteristic(UUID.fromString("00002a9f-0000-1000-8000-00805f9b34fb"));
                userGrand = userService.getCharacteristic(UUID.fromString("00002a8c-0000-1000-8000-00805f9b34fb"));
                userHeight = userService.getCharacteristic(UUID.fromString("00002a8e-0000-1000-8000-00805f9b34fb"));
                userBirthday = userService.getCharacteristic(UUID.fromString("00002a85-0000-1000-8000-00805f9b34fb"));
                userAge = userService.getCharacteristic(UUID.fromString("00002a80-0000-1000-8000-00805f9b34fb"));
                algorithm = userService.getCharacteristic(UUID.fromString("00002aff-0000-1000-8000-00805f9b34fb"));
            }

            weightService = gatt.getService(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"));
            if (weightService != null) {
                weightNotify = weightService.getCharacteristic(UUID.fromString("00002a9d-0000-1000-8000-00805f9b34fb"));
                weightRead = weightService.getCharacteristic(UUID.fromString("00002a9e-0000-1000-8000-00805f9b34fb"));
            }

            bodyService = gatt.getService(UUID.fromString("0000181b-0000-1000-8000-00805f9b34fb"));
            if (bodyService != null) {
                bodyNotify = bodyService.getCharacteristic(UUID.fromString("00002a9c-0000-1000-8000-00805f9b34fb"));
                bodyRead = bodyService.getCharacteristic(UUID.fromString("00002a9b-0000-1000-8000-00805f9b34fb"));
                userDefinedRead = bodyService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                userDefinedWrite = bodyService.getCharacteristic(UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb"));
            }

            snService = gatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
            if (snService != null) {
                snRead = snService.getCharacteristic(UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb"));
            }

            // Runs after the body service lookup, so on devices with customerService its
            // user-defined characteristics replace the ones found there and also serve as the WiFi
            // channel.
            customerService = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
            if (customerService != null) {
                userDefinedRead = customerService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                userDefinedWrite = customerService.getCharacteristic(UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb"));
                wifiRead = userDefinedRead;
                wifiWrite = userDefinedWrite;
            }

            // Kept even when no OTA service is found, because requestMtu also relies on this
            // handle.
            otaGatt = gatt;
            gatt.getService(OTAConst.UUID_OTA_SERVICES);
            recvBgc = getCharacteristic(gatt, OTAConst.UUID_OTA_SERVICES, OTAConst.UUID_OTA_RECV);
            progressBgc = getCharacteristic(gatt, OTAConst.UUID_OTA_SERVICES, OTAConst.UUID_OTA_PROGRESS);
            commandBgc = getCharacteristic(gatt, OTAConst.UUID_OTA_SERVICES, OTAConst.UUID_OTA_COMMAND);
            customerBgc = getCharacteristic(gatt, OTAConst.UUID_OTA_SERVICES, OTAConst.UUID_OTA_CUSTOMER);
            // OTA support is reported on its own and needs all four OTA characteristics; it does
            // not affect the return value below.
            mCallbacks.onSupportBleOTA(recvBgc != null && progressBgc != null && commandBgc != null && customerBgc != null);
            // The device is accepted only if every listed characteristic exists; snRead, algorithm
            // and the OTA characteristics are optional.
            return timeReadWrite != null && userReadWrite != null && userGrand != null && userHeight != null && userBirthday
                    != null && userAge != null && weightNotify != null && weightRead != null && bodyNotify != null &&
                    bodyRead != null && wifiWrite != null && wifiRead != null && userDefinedRead != null && userDefinedWrite != null;
        }

        public void onMtuChanged(@NonNull BluetoothGatt gatt, int mtu, int status) {
            if (BluetoothGatt.GATT_SUCCESS == status) {
                // For example, a granted MTU of 517 gives 514 usable bytes; a failed negotiation
                // falls back to 20.
                MTU_SIZE_USE = mtu - 3;
            } else {
                MTU_SIZE_USE = 20;
            }
            mCallbacks.onMtuChanged(MTU_SIZE_USE);
        }

        // Initialize your device here. Often you need to enable notifications and set required
        // MTU or write some initial data.
        @Override
        protected Queue<Request> initGatt(@NonNull final BluetoothGatt gatt) {
            // Requests run in list order, so notifications and indications are enabled before any
            // OTA channel is set up.
            final LinkedList<Request> requests = new LinkedList<>();
            if (timeReadWrite != null) {
                requests.add(Request.newEnableNotificationsRequest(timeReadWrite));
            }
            if (userReadWrite != null) {
                requests.add(Request.newEnableIndicationsRequest(userReadWrite));
            }
            // With customerService present, wifiRead and userDefinedRead point at the same
            // characteristic, so it is enabled only once.
            if (customerService != null) {
                if (userDefinedRead != null){
                    requests.add(Request.newEnableNotificationsRequest(userDefinedRead));
                }
            } else {
                if (wifiRead != null) {
                    requests.add(Request.newEnableNotificationsRequest(wifiRead));
                }
                if (userDefinedRead != null) {
                    requests.add(Request.newEnableNotificationsRequest(userDefinedRead));
                }
            }
            if (recvBgc != null) {
                requests.add(Request.newEnableNotificationsRequest(recvBgc));
            }
            if (progressBgc != null){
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

            // Clearing these makes every writeCmd branch that checks for null skip its write after
            // a disconnect, so the command reports a failed send.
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
            snRead = null;
            customerBgc = null;
            commandBgc = null;
            progressBgc = null;
            recvBgc = null;
            otaGatt = null;
            latestOTACmd = null;
        }

        @Override
        protected void onCharacteristicNotified(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
            // Values from notifications, indications and reads all go through onReceiveData,
            // tagged with the index of the last command that set one.
            mCallbacks.onReceiveData(characteristic, currentUserIndex);
        }

        @Override
        protected void onCharacteristicIndicated(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic, currentUserIndex);
        }

        @Override
        protected void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
            // A completed read also ends a pending read command such as the weight, body or serial
            // read, so the queues move on after the value is passed on.
            mCallbacks.onReceiveData(characteristic, currentUserIndex);
            QNLogUtils.logAndWrite(TAG, "onCharacteristicRead," + ConvertUtils.bytesToHexStr(characteristic.getValue()));
            continueWrite();
            continueOTAWrite();
        }

        @Override
        public void onCharacteristicWrite(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
            // Runs for every written characteristic, including OTA ones, and may start the next
            // queued command before the OTA check below.
            continueWrite();
            mCallbacks.onCharacteristicWrite(gatt,characteristic);
            // Only a write to one of the four OTA characteristics ends a pending OTA packet;
            // command writes leave latestOTACmd as it is.
            if (characteristic == recvBgc || characteristic == progressBgc || characteristic == commandBgc || characteristic == customerBgc) {
                latestOTACmd = null;
            }
            continueOTAWrite();
        }

        @Override
        protected void onDescribeWrite(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattDescriptor descriptor) {
            // Enabling or disabling indications finishes with a descriptor write, so this is where
            // the weight and body indication commands complete.
            continueWrite();
            continueOTAWrite();
        }

    };

    /**
     * OTA packets are sent only when no OTA write and no command is marked as pending; each
     * completed operation pulls the next packet from otaQueue.
     */
    private void continueOTAWrite() {
        // Checking latestCmd here means a queued command always goes before the next firmware
        // packet.
        if (null == latestOTACmd && null == latestCmd) {
            if (!otaQueue.isEmpty()) {
                BleCmd cmd = otaQueue.poll();
                sendOTAData(cmd.getCharacteristics(), cmd.getData());
            } else {
                latestOTACmd = null;
            }
        }
    }
    /**
     * latestOTACmd stays set until the OTA write completes, so the next write callback sends the
     * following queued packet.
     */
    private void sendOTAData(BluetoothGattCharacteristic bgc, byte[] data) {
        if (null != data) {
            latestOTACmd = data;
        }
        bgc.setValue(data);
        // If the write cannot be started, the pending mark is dropped at once so later callbacks
        // are not blocked by a packet that was never sent.
        boolean sendResult = writeCharacteristic(bgc);
        if (!sendResult) {
            latestOTACmd = null;
            QNLogUtils.logAndWrite(TAG, "sendOTAData发送命令时失败 -> " + ConvertUtils.bytesToHexStr(data));
        }
    }

    private void continueWrite() {
        // Commands that fail to send clear latestCmd inside writeCmd, so the loop moves straight
        // on to the next queued command.
        while (!cmdQueue.isEmpty()) {
            WspCmd cmd = cmdQueue.poll();
            writeCmd(cmd.getUuid(), cmd.getData(), cmd.getUserIndex());
            // Stops as soon as one command is actually in flight; its completion callback calls
            // this method again.
            if (null != latestCmd) {
                return;
            }
        }
        // Reached when the queue is empty: the command that just completed is no longer pending,
        // so the next addWspCmd writes directly.
        latestCmd = null;
    }

    private void writeCmd(String uuid, byte[] data, int userIndex) {
        // Commands without data, such as reads and indication enables, also mark the channel busy
        // until their callback arrives.
        latestCmd = null != data ? data : new byte[0];
        boolean sendResult = false;
        // Each UUID string selects one characteristic: most are written with data, the indication
        // UUIDs enable indications, and the read UUIDs start reads that ignore data. An unknown
        // UUID leaves sendResult false.
        switch (uuid) {
            case "00002a2b-0000-1000-8000-00805f9b34fb":
                if (timeReadWrite != null) {
                    timeReadWrite.setValue(data);
                    sendResult = writeCharacteristic(timeReadWrite);
                }
                break;
            case "00002a9f-0000-1000-8000-00805f9b34fb":
                if (userReadWrite != null) {
                    userReadWrite.setValue(data);
                    sendResult = writeCharacteristic(userReadWrite);
                }
                break;
            case "00002a8c-0000-1000-8000-00805f9b34fb":
                if (userGrand != null) {
                    userGrand.setValue(data);
                    sendResult = writeCharacteristic(userGrand);
                }
                break;
            case "00002a8e-0000-1000-8000-00805f9b34fb":
                if (userHeight != null) {
                    userHeight.setValue(data);
                    sendResult = writeCharacteristic(userHeight);
                }
                break;
            case "00002a85-0000-1000-8000-00805f9b34fb":
                if (userBirthday != null) {
                    userBirthday.setValue(data);
                    sendResult = writeCharacteristic(userBirthday);
                }
                break;
            case "00002aff-0000-1000-8000-00805f9b34fb":
                if (algorithm != null) {
                    algorithm.setValue(data);
                    sendResult = writeCharacteristic(algorithm);
                    // Reports only whether writeCharacteristic started the write, before any write
                    // callback for the algorithm value has arrived.
                    mCallbacks.syncUserInfoComplete(sendResult);
                }
                break;
            case "00002a80-0000-1000-8000-00805f9b34fb":
                if (userAge != null) {
                    userAge.setValue(data);
                    sendResult = writeCharacteristic(userAge);
                }
                break;
            case "00002a9d-0000-1000-8000-00805f9b34fb":
                sendResult = enableIndications(weightNotify);
                // Called after the enable attempt whatever its result, so the owner is told it may
                // expect weight and body data.
                mCallbacks.onReadyReadWeightAndBodyData();
                break;
            case "00002a9c-0000-1000-8000-00805f9b34fb":
                if (bodyNotify != null) {
                    sendResult = enableIndications(bodyNotify);
                }
                break;
            // Read commands finish in onCharacteristicRead, which both passes on the value and
            // frees the command channel.
            case "00002a9e-0000-1000-8000-00805f9b34fb":
                if (weightRead != null) {
                    sendResult = readCharacteristic(weightRead);
                }
                break;
            case "00002a9b-0000-1000-8000-00805f9b34fb":
                if (bodyRead != null) {
                    sendResult = readCharacteristic(bodyRead);
                }

                break;
            case "0000fff2-0000-1000-8000-00805f9b34fb":
                if (wifiWrite != null) {
                    wifiWrite.setValue(data);
                    sendResult = writeCharacteristic(wifiWrite);
                }
                break;
            case "00002a25-0000-1000-8000-00805f9b34fb":
                if (snRead != null) {
                    sendResult = readCharacteristic(snRead);
                }
                break;
            case "0000ffe2-0000-1000-8000-00805f9b34fb":
                if (userDefinedWrite != null) {
                    userDefinedWrite.setValue(data);
                    sendResult = writeCharacteristic(userDefinedWrite);
                }
                break;
            default:
                break;
        }
        QNLogUtils.logAndWrite(TAG, "sendResult=" + sendResult);
        // A command that was not started must not block the channel, otherwise no callback would
        // ever clear latestCmd.
        if (!sendResult) {
            latestCmd = null;
        }
        // A userIndex of -1 keeps the current index, so commands with no user attached do not
        // change how later data is tagged.
        if (-1 != userIndex) {
            currentUserIndex = userIndex;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void writeOTAData(UUID uuid, byte[] data) {
        // Only the four OTA UUIDs are accepted; any other UUID, or a characteristic the device
        // lacks, is logged and the packet is dropped.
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
        if (null != bgc){
            BleCmd cmd = new BleCmd();
            cmd.setCharacteristics(bgc);
            cmd.setData(data);
            otaQueue.add(cmd);
            // Sends at once if nothing is pending; otherwise the packet waits until a completion
            // callback calls continueOTAWrite.
            continueOTAWrite();
        } else {
            QNLogUtils.logAndWrite(TAG, "writeData发送命令时bgc为null");
        }
    }

    @Override
    public void addWspCmd(WspCmd cmd) {
        // Writes directly only when no command is pending; otherwise the command waits in
        // cmdQueue, and sending both would overlap GATT operations.
        if (null == latestCmd) {
            writeCmd(cmd.getUuid(), cmd.getData(), cmd.getUserIndex());
        } else {
            cmdQueue.offer(cmd);
        }
    }

    public void closeAllNotifyOrIndication() {
        // These calls do not go through the command queue and do not set latestCmd; their
        // descriptor callbacks still run continueWrite.
        if (weightNotify != null) {
            disableIndications(weightNotify);
        }
        if (bodyNotify != null) {
            disableIndications(bodyNotify);
        }
    }

    public void requestMtu() {
        // BluetoothGatt.requestMtu exists only from API 21, so older systems log and keep the
        // 20-byte payload size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (null != otaGatt) {
                // The result arrives later in onMtuChanged, which updates MTU_SIZE_USE and
                // notifies the owner.
                otaGatt.requestMtu(MTU_SIZE);
            } else {
                QNLogUtils.logAndWrite(TAG, "otaGatt为null");
            }
        } else {
            QNLogUtils.logAndWrite(TAG, "requestMtu SDK_INT低于21");
        }
    }

    /**
     * 所有的回调方法的必须实现的接口
     */
    public interface ScaleWspBleManagerCallback extends BleManagerCallbacks {

        /**
         * currentUserIndex is the user index stored by the most recent command that passed one
         * other than -1.
         */
        void onReceiveData(BluetoothGattCharacteristic characteristic, int currentUserIndex);

        void onReadyReadWeightAndBodyData();

        void syncUserInfoComplete(boolean success);

        // 判断设备是否支持空中升级
        void onSupportBleOTA(boolean support);

        /**
         * Receives the usable payload size, already reduced by the 3-byte header, not the raw MTU.
         */
        void onMtuChanged(int mtuSize);

        /**
         * Forwarded for every completed write, command or OTA, after the command queue has been
         * advanced.
         */
        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }
}
