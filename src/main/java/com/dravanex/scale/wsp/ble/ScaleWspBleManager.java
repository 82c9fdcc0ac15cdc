/*
 * Runs one BLE connection to a body scale that uses standard Bluetooth user, weight, body
 * composition, time and device information services plus custom characteristics, and sends
 * firmware OTA packets over the same connection. During discovery it stores each characteristic in
 * a field, reports whether OTA is possible, and accepts the device only when the full scale set is
 * present; initGatt then queues the subscriptions. Scale commands (WspCmd) and OTA packets each
 * have a queue and are sent one operation at a time: latestCmdUUID and latestOTACmd mark which
 * channel has an operation pending. Each GATT read, write or descriptor-write callback advances
 * the scale queue first, and the OTA queue only once the scale queue is idle. Incoming
 * notifications, indications and reads go to the callback tagged with the user index of the latest
 * command that carried one.
 */
package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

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
 * Callers pass WspCmd objects keyed by a characteristic UUID string through addWspCmd, and
 * writeCmd maps that string to the matching field resolved at discovery.
 */
public class ScaleWspBleManager extends BleManager<ScaleWspBleManager.ScaleWspBleManagerCallback> implements AddWSPCmd {
    private String TAG = "ScaleWspBleManager";
    //需要读取或者发送的bgc
    //时间 WiFi
    private BluetoothGattService timeService;
    private BluetoothGattCharacteristic timeReadWrite;
    //用户
    private BluetoothGattService userService;
    private BluetoothGattCharacteristic userReadWrite;
    private BluetoothGattCharacteristic userGender;
    private BluetoothGattCharacteristic userHeight;
    private BluetoothGattCharacteristic userBirthday;
    private BluetoothGattCharacteristic userAge;
    private BluetoothGattCharacteristic algorithm;
    //重量
    private BluetoothGattService weightService;
    private BluetoothGattCharacteristic weightNotify;
    private BluetoothGattCharacteristic weightRead;
    /**
     * Set at discovery from the 2A9D characteristic's property flags; writeCmd subscribes with
     * notifications when true and with indications otherwise.
     */
    private boolean supportNotify2A9D;
    //体脂
    private BluetoothGattService bodyService;
    private BluetoothGattCharacteristic bodyNotify;
    private BluetoothGattCharacteristic bodyRead;
    //WiFi
    private BluetoothGattCharacteristic wifiWrite;
    /**
     * When the ffe0 service exists, wifiRead and wifiWrite hold the same objects as
     * userDefinedRead and userDefinedWrite, so a command addressed to fff2 is then written to the
     * ffe2 characteristic.
     */
    private BluetoothGattCharacteristic wifiRead;
    //自定义
    private BluetoothGattCharacteristic userDefinedRead;
    private BluetoothGattCharacteristic userDefinedWrite;

    private BluetoothGattService snService;
    private BluetoothGattCharacteristic snRead;

    /**
     * Whether this service exists decides if initGatt enables one shared custom notification or
     * separate WiFi and custom ones.
     */
    private BluetoothGattService customerService;

    //发送命令队列缓存
    private ConcurrentLinkedQueue<WspCmd> cmdQueue = new ConcurrentLinkedQueue<>();
    //发送OTA命令队列缓存
    private ConcurrentLinkedQueue<BleCmd> otaQueue = new ConcurrentLinkedQueue<>();

    //最新发送的命令
    private volatile String latestCmdUUID;
    /**
     * Payload of the OTA write in flight; while non-null, continueOTAWrite sends nothing until
     * onCharacteristicWrite or a failed send clears it.
     */
    private byte[] latestOTACmd;

    //当前用户序号
    private int currentUserIndex;
    /**
     * Size asked for by requestMtu; if 517 is granted, onMtuChanged's minus-3 rule leaves 514
     * payload bytes.
     */
    private static final int MTU_SIZE = 517;
    /**
     * Payload size per packet, 20 until an MTU exchange succeeds; it is only stored and passed to
     * mCallbacks.onMtuChanged.
     */
    private int MTU_SIZE_USE = 20;


    //OTA相关
    private BluetoothGatt otaGatt;
    /**
     * The four OTA characteristics; OTA is reported as supported only when all four resolve, and
     * writeOTAData picks among them by UUID.
     */
    private BluetoothGattCharacteristic recvBgc;
    private BluetoothGattCharacteristic progressBgc;
    private BluetoothGattCharacteristic commandBgc;
    private BluetoothGattCharacteristic customerBgc;


    public ScaleWspBleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return wspManagerGattCallback;
    }

    /**
     * The one GATT callback instance returned by getGattCallback; its hooks fill and clear the
     * characteristic fields and drive both send queues.
     */
    private BleManagerGattCallback wspManagerGattCallback = new BleManagerGattCallback() {

        // Each service is looked up by a 16-bit ID in the Bluetooth base UUID form, and its
        // characteristics are read only when the service exists, so absent ones stay null. The
        // ffe0 block runs after the 181b block, so its ffe1 and ffe2 characteristics replace any
        // found under 181b. OTA support is reported before the result is returned, so that
        // callback fires even when the scale check fails.
        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            //时间WiFi
            timeService = gatt.getService(UUID.fromString("00001805-0000-1000-8000-00805f9b34fb"));
            if (timeService != null) {
                timeReadWrite = timeService.getCharacteristic(UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb"));
                wifiRead = timeService.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
                wifiWrite = timeService.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
            }
            //设置用户信息
            userService = gatt.getService(UUID.fromString("0000181c-0000-1000-8000-00805f9b34fb"));
            if (userService != null) {
                userReadWrite = userService.getCharacteristic(UUID.fromString("00002a9f-0000-1000-8000-00805f9b34fb"));
                userGender = userService.getCharacteristic(UUID.fromString("00002a8c-0000-1000-8000-00805f9b34fb"));
                userHeight = userService.getCharacteristic(UUID.fromString("00002a8e-0000-1000-8000-00805f9b34fb"));
                userBirthday = userService.getCharacteristic(UUID.fromString("00002a85-0000-1000-8000-00805f9b34fb"));
                userAge = userService.getCharacteristic(UUID.fromString("00002a80-0000-1000-8000-00805f9b34fb"));
                algorithm = userService.getCharacteristic(UUID.fromString("00002aff-0000-1000-8000-00805f9b34fb"));
            }
            //重量
            weightService = gatt.getService(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"));
            if (weightService != null) {
                weightNotify = weightService.getCharacteristic(UUID.fromString("00002a9d-0000-1000-8000-00805f9b34fb"));
                if (weightNotify != null) {
                    // Bit test on the property flags; for example properties 0x30 (notify 0x10
                    // plus indicate 0x20) give true, while 0x20 alone gives false.
                    if ((weightNotify.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        QNLogUtils.logAndWrite(TAG, "2A9D支持notify");
                        supportNotify2A9D = true;
                    } else {
                        QNLogUtils.logAndWrite(TAG, "2A9D不支持notify");
                        supportNotify2A9D = false;
                    }
                }
                weightRead = weightService.getCharacteristic(UUID.fromString("00002a9e-0000-1000-8000-00805f9b34fb"));
            }

            //体脂信息
            bodyService = gatt.getService(UUID.fromString("0000181b-0000-1000-8000-00805f9b34fb"));
            if (bodyService != null) {
                bodyNotify = bodyService.getCharacteristic(UUID.fromString("00002a9c-0000-1000-8000-00805f9b34fb"));
                bodyRead = bodyService.getCharacteristic(UUID.fromString("00002a9b-0000-1000-8000-00805f9b34fb"));
                userDefinedRead = bodyService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                userDefinedWrite = bodyService.getCharacteristic(UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb"));
            }
            //设备信息
            snService = gatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
            if (snService != null) {
                snRead = snService.getCharacteristic(UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb"));
            }

            //customer
            customerService = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
            if (customerService != null) {
                userDefinedRead = customerService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                userDefinedWrite = customerService.getCharacteristic(UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb"));
                wifiRead = userDefinedRead;
                wifiWrite = userDefinedWrite;
            }

            //OTAservices
            // WSP秤和OTA通信公用一个connect
            otaGatt = gatt;
            // The GATT handle stored just above is what requestMtu uses later;
            // onDeviceDisconnected sets it back to null.
            UUID uuid = OTAConst.UUID_OTA_SERVICES;
            gatt.getService(uuid);
            recvBgc = getCharacteristic(gatt, uuid, OTAConst.UUID_OTA_RECV);
            progressBgc = getCharacteristic(gatt, uuid, OTAConst.UUID_OTA_PROGRESS);
            commandBgc = getCharacteristic(gatt, uuid, OTAConst.UUID_OTA_COMMAND);
            customerBgc = getCharacteristic(gatt, uuid, OTAConst.UUID_OTA_CUSTOMER);
            boolean canBlutoothOTA = false;
            if (recvBgc != null && progressBgc != null && commandBgc != null && customerBgc != null) {
                canBlutoothOTA = true;
            }
            mCallbacks.onSupportBleOTA(canBlutoothOTA);

            // All fourteen of these must be found for the device to be accepted; algorithm and
            // snRead are not required, and writeCmd skips them when they are null.
            boolean wspServcesCharacteristic = (timeReadWrite != null
                    && userReadWrite != null
                    && userGender != null
                    && userHeight != null
                    && userBirthday != null
                    && userAge != null
                    && weightNotify != null
                    && weightRead != null
                    && bodyNotify != null
                    && bodyRead != null
                    && wifiWrite != null
                    && wifiRead != null
                    && userDefinedRead != null
                    && userDefinedWrite != null
            );
            return wspServcesCharacteristic;

        }

        // The 3 bytes taken off are the ATT write header (opcode plus handle), so a granted 247
        // gives 244; a failed exchange falls back to 20, the payload of the default 23-byte MTU.
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                MTU_SIZE_USE = mtu - 3;
            } else {
                MTU_SIZE_USE = 20;
            }
            mCallbacks.onMtuChanged(MTU_SIZE_USE);
        }

        // Builds the subscription requests that run after discovery, in this order: time, user
        // control, custom or WiFi, then the four OTA characteristics; each is added only if it was
        // found.
        @Override
        protected Queue<Request> initGatt(final BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();
            if (timeReadWrite != null) {
                requests.add(Request.newEnableNotificationsRequest(timeReadWrite));
            }
            if (userReadWrite != null) {
                requests.add(Request.newEnableIndicationsRequest(userReadWrite));
            }
            // With ffe0 present wifiRead is the same object as userDefinedRead, so only one
            // request is queued to avoid enabling that characteristic twice.
            if (customerService != null) {
                if (userDefinedRead != null) {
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

        // Drops every per-connection characteristic, so later sends find null and are skipped.
        // latestOTACmd is cleared so that a write which will never be acknowledged does not hold
        // up OTA sends on the next connection.
        @Override
        protected void onDeviceDisconnected() {
            timeReadWrite = null;
            userReadWrite = null;
            userGender = null;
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

        // Notifications, indications and reads are forwarded alike, and the receiver tells them
        // apart by characteristic; the index is whatever the last command with an index other than
        // -1 set.
        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic, currentUserIndex);
        }

        @Override
        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic, currentUserIndex);
        }

        // Reads issued by writeCmd (2A9E, 2A25, 2A9B) complete here, so this is what moves the
        // scale queue past them; the OTA queue is tried next and sends only if continueWrite left
        // the scale channel idle.
        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic, currentUserIndex);
            QNLogUtils.logAndWrite(TAG, "onCharacteristicRead," + ConvertUtils.bytesToHexStr(characteristic.getValue()));
            continueWrite();
            continueOTAWrite();
        }

        // Fires for scale and OTA writes alike. continueWrite runs first, so a queued scale
        // command starts and sets latestCmdUUID before continueOTAWrite checks it, and OTA packets
        // wait until the scale queue is empty. For example, with one scale command queued and OTA
        // packets waiting, this callback sends the scale command; the next write callback finds
        // the queue empty, clears latestCmdUUID and lets the next OTA packet go.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            QNLogUtils.logAndWrite("准备因为写入数据的结果继续队列");
            continueWrite();
            mCallbacks.onCharacteristicWrite(gatt, characteristic);
            latestOTACmd = null;
            continueOTAWrite();
        }

        // Each completed descriptor write, such as those queued by initGatt, advances both queues
        // in the same order as a characteristic write.
        @Override
        protected void onDescribeWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
            QNLogUtils.logAndWrite("准备因为使能成功的结果继续队列");
            continueWrite();
            continueOTAWrite();
        }
    };

    /**
     * latestOTACmd stays set while an OTA write is pending, so this method sends the next queued
     * OTA packet only after the previous write's callback has arrived and no WSP command is in
     * flight.
     */
    private void continueOTAWrite() {
        if (null == latestOTACmd && null == latestCmdUUID) {
            if (!otaQueue.isEmpty()) {
                BleCmd poll = otaQueue.poll();
                sendOTAData(poll.getCharacteristics(), poll.getData());
            } else {
                latestOTACmd = null;
            }
        }
    }

    /**
     * A null payload leaves latestOTACmd unset, so such a packet does not mark the OTA channel
     * busy.
     */
    private void sendOTAData(BluetoothGattCharacteristic bgc, byte[] data) {
        if (null != data) {
            latestOTACmd = data;
        }
        bgc.setValue(data);
        boolean sendResult = writeCharacteristic(bgc);
        // Cleared when the write callback arrives, or here if the write was not issued.
        if (!sendResult) {
            latestOTACmd = null;
            QNLogUtils.logAndWrite(TAG, "sendOTAData发送命令时失败 -> " + ConvertUtils.bytesToHexStr(data));
        }
    }

    /**
     * Called from every GATT completion and after a failed send. With an empty queue it sets
     * latestCmdUUID to null, which marks the scale channel idle, so addWspCmd writes directly and
     * continueOTAWrite may send.
     */
    private void continueWrite() {
        if (!cmdQueue.isEmpty()) {
            WspCmd poll = cmdQueue.poll();
            writeCmd(poll.getUuid(), poll.getData(), poll.getUserIndex());
        } else {
            latestCmdUUID = null;
        }
    }

    /**
     * latestCmdUUID is set before the switch so the channel counts as busy even if a callback
     * arrives before this method returns. The 2A9E, 2A25 and 2A9B cases issue reads and ignore
     * data, 2A9C and 2A9D subscribe, and the rest write data to the matching characteristic. An
     * unknown UUID or a null characteristic leaves sendResult false.
     */
    private void writeCmd(String uuid, byte[] data, int userIndex) {
        latestCmdUUID = uuid;
        boolean sendResult = false;
        switch (uuid) {
            case "00002a2b-0000-1000-8000-00805f9b34fb":
                if (timeReadWrite != null) {
                    timeReadWrite.setValue(data);
                    sendResult = writeCharacteristic(timeReadWrite);
                }
                break;
            case "00002a9e-0000-1000-8000-00805f9b34fb":
                if (weightRead != null) {
                    sendResult = readCharacteristic(weightRead);
                }
                break;
            case "00002aff-0000-1000-8000-00805f9b34fb":
                if (algorithm != null) {
                    algorithm.setValue(data);
                    sendResult = writeCharacteristic(algorithm);
                    // Reports whether the write was issued, not a reply from the scale, and fires
                    // before the write's callback arrives.
                    mCallbacks.syncUserInfoComplete(sendResult);
                }
                break;
            case "00002a9f-0000-1000-8000-00805f9b34fb":
                if (userReadWrite != null) {
                    userReadWrite.setValue(data);
                    sendResult = writeCharacteristic(userReadWrite);
                }
                break;
            case "00002a80-0000-1000-8000-00805f9b34fb":
                if (userAge != null) {
                    userAge.setValue(data);
                    sendResult = writeCharacteristic(userAge);
                }
                break;
            case "00002a8c-0000-1000-8000-00805f9b34fb":
                if (userGender != null) {
                    userGender.setValue(data);
                    sendResult = writeCharacteristic(userGender);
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
            case "00002a9c-0000-1000-8000-00805f9b34fb":
                if (bodyNotify != null) {
                    sendResult = enableIndications(bodyNotify);
                }
                break;
            case "00002a9b-0000-1000-8000-00805f9b34fb":
                if (bodyRead != null) {
                    sendResult = readCharacteristic(bodyRead);
                }
                break;
            case "00002a9d-0000-1000-8000-00805f9b34fb":
                if (supportNotify2A9D) {
                    sendResult = enableNotifications(weightNotify);
                } else {
                    sendResult = enableIndications(weightNotify);
                }
                // Fires whatever the subscription result was, right after the request is made.
                mCallbacks.onReadyReadWeightAndBodyData();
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
        // -1 keeps the current index; for example, a command with index 2 makes later
        // notifications report 2 until another command carries an index other than -1.
        if (-1 != userIndex) {
            currentUserIndex = userIndex;
        }

        // A failed or skipped send produces no callback to drain the queue, so the next queued
        // command is started here, or the channel goes idle when the queue is empty.
        if (!sendResult) {
            // Consecutive failures recurse through continueWrite and writeCmd, one level for each
            // failed command, until one is issued or the queue runs out.
            continueWrite();
        }
    }

    //OTA相关
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void writeOTAData(UUID uuid, byte[] data) {
        // Unknown UUIDs, and characteristics not found or cleared by a disconnect, are logged and
        // the packet dropped. Otherwise the packet is queued and sent at once if neither channel
        // is busy.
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
            BleCmd bleCmd = new BleCmd();
            bleCmd.setCharacteristics(bgc);
            bleCmd.setData(data);
            otaQueue.add(bleCmd);
            continueOTAWrite();
        } else {
            QNLogUtils.logAndWrite(TAG, "writeData发送命令时bgc为null");
        }
    }

    // WSP相关
    @Override
    public void addWspCmd(WspCmd wspCmd) {
        // A null latestCmdUUID means no scale command is pending, so this one is written now;
        // otherwise it waits in cmdQueue and runs in arrival order as callbacks call
        // continueWrite.
        if (latestCmdUUID == null) {
            QNLogUtils.logAndWrite("直接开始命令 " + wspCmd.getUuid());
            writeCmd(wspCmd.getUuid(), wspCmd.getData(), wspCmd.getUserIndex());
        } else {
            QNLogUtils.logAndWrite("把命令加入队列 " + wspCmd.getUuid());
            cmdQueue.offer(wspCmd);
        }
    }

    /**
     * Turns off the weight and body subscriptions that writeCmd enables; the subscriptions from
     * initGatt stay on.
     */
    public void closeAllNotifyOrIndication() {
        if (weightNotify != null) {
            disableIndications(weightNotify);
        }
        if (bodyNotify != null) {
            disableIndications(bodyNotify);
        }
    }

    /**
     * Uses the connection stored at discovery, which is null before discovery and after a
     * disconnect; the granted size arrives later in onMtuChanged. requestMtu needs API 21, so
     * older versions only log.
     */
    public void requestMtu() {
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
     * Events that the manager reports to its owner; all calls come from the GATT hooks and send
     * paths above.
     */
    public interface ScaleWspBleManagerCallback extends BleManagerCallbacks {

        /**
         * userIndex is the value last set by writeCmd, 0 until a command carries an index other
         * than -1.
         */
        void onReceiveData(BluetoothGattCharacteristic characteristic, int userIndex);

        /**
         * Called by writeCmd right after the 2A9D subscription request is made.
         */
        void onReadyReadWeightAndBodyData();

        /**
         * success tells whether the algorithm characteristic write was issued.
         */
        void syncUserInfoComplete(boolean success);

        //OTA相关
        void onSupportBleOTA(boolean canOta);

        /**
         * Receives the payload size: the MTU minus 3, or 20 when the exchange failed.
         */
        void onMtuChanged(int mtuSize);

        /**
         * Forwarded for each characteristic write completion, scale or OTA, before latestOTACmd is
         * cleared.
         */
        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

}
