/*
 * Shares three pieces of state between caller-thread methods and the GATT callback: the client
 * object, the connected flag and the user-disconnect flag. Together these decide whether a
 * disconnection is reported as intended or as link loss. Callers set the callbacks, call connect,
 * and later call disconnect; close releases the client and resets both flags so connect can run
 * again. After discovery, the subclass's request queue runs strictly one request per completion
 * callback, and onDeviceReady fires once the queue is empty.
 */
package com.dravanex.qnble.blemanage.profile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.Queue;
import java.util.UUID;

/**
 * Drives one GATT connection: connects, discovers services, runs the subclass's initGatt requests
 * (notification/indication enables, reads, writes) one at a time, and hands reads, writes and
 * notifications to the subclass's {@link BleManagerGattCallback}. Connection events go to the
 * {@link BleManagerCallbacks} set with {@link #setGattCallbacks}. A connect that has not reached
 * service discovery within the configured connect time-out is given up.
 */
public abstract class BleManager<E extends BleManagerCallbacks> {
    private static final String TAG = "BleManager";

    /**
     * Standard Client Characteristic Configuration descriptor (0x2902). Writing it switches
     * notifications or indications on the device, and its value is read back to tell the two
     * apart.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context mContext;

    /**
     * The GATT callback dereferences this without a null check, so it must be set before connect.
     */
    protected E mCallbacks;

    /**
     * Main-looper handler that runs the connect time-out.
     */
    protected final Handler mHandler;

    /**
     * Set by connect or by the connected callback; closed and nulled by close or by the next
     * connect.
     */
    private BluetoothGatt mBluetoothGatt;

    private BluetoothDevice mBluetoothDevice;

    /**
     * True from a successful STATE_CONNECTED until STATE_DISCONNECTED or close; it gates both
     * connect and disconnect.
     */
    private boolean mConnected;

    /**
     * True once disconnect() was called, so the following disconnection is not a link loss.
     */
    private boolean mUserDisconnected;

    /**
     * Posted on connect with the connect time-out of ScanConfig; removed once services are
     * discovered (by BleProfileServiceManager). When it runs, the time-out broadcast goes out and
     * the connection is given up.
     */
    protected final Runnable connectOverRunnable = new Runnable() {
        @Override
        public void run() {
            final String address = mBluetoothDevice != null ? mBluetoothDevice.getAddress() : null;
            QNLogUtils.logAndWrite(TAG, "connect time-out: " + address);
            final Intent broadcast = new Intent(BleProfileService.BROADCAST_CONNECT_OUTTIME);
            broadcast.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, address);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
            // A device that never answered gives no disconnection callback, so the end is
            // reported here.
            if (!disconnect()) {
                close();
                if (mCallbacks != null) {
                    mCallbacks.onDeviceDisconnected();
                }
            }
        }
    };

    public BleManager(final Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The subclass's GATT callback, handed to connectGatt.
     */
    protected abstract BleManagerGattCallback getGattCallback();

    public void setGattCallbacks(final E callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Connects to the device; the result arrives through the callbacks.
     */
    public void connect(final BluetoothDevice device) {
        // A second connect while connected is ignored, even when it names a different device.
        if (mConnected) {
            return;
        }
        // A client left over from an earlier attempt or a link loss is closed, so the manager owns
        // at most one client.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mBluetoothDevice = device;
        // Cleared so that the next disconnection counts as link loss unless disconnect is called
        // again.
        mUserDisconnected = false;

        // Only one time-out is pending at a time. A configured time of 0 or less turns it off,
        // while 10000 gives up after ten seconds.
        mHandler.removeCallbacks(connectOverRunnable);
        final long connectOutTime = ScanConfigManager.getInstance().getConfig().getConnectOutTime();
        if (connectOutTime > 0) {
            mHandler.postDelayed(connectOverRunnable, connectOutTime);
        }
        QNLogUtils.logAndWrite(TAG, "connect " + device.getAddress());
        final BluetoothGatt gatt;
        // From API 23 the LE transport is requested explicitly; autoConnect false makes a direct,
        // one-off connection attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(mContext, false, getGattCallback(), BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(mContext, false, getGattCallback());
        }
        // The connection callback may already have set it.
        if (mBluetoothGatt == null) {
            mBluetoothGatt = gatt;
        }
    }

    /**
     * Disconnects a connected device; returns false when there was no connection to end.
     */
    public boolean disconnect() {
        // Set before the check, so it is true even when false is returned; close and connect reset
        // it.
        mUserDisconnected = true;
        if (mConnected && mBluetoothGatt != null) {
            if (mCallbacks != null) {
                mCallbacks.onDeviceDisconnecting();
            }
            // Only the request is made here; onDeviceDisconnected follows from the
            // STATE_DISCONNECTED callback, which also closes the client.
            mBluetoothGatt.disconnect();
            return true;
        }
        return false;
    }

    /**
     * Releases the GATT client.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // Resetting both flags lets connect run again; the callbacks object is kept.
        mConnected = false;
        mUserDisconnected = false;
    }

    protected BluetoothGattCharacteristic getCharacteristic(final BluetoothGatt gatt, final UUID serviceUuid, final UUID characteristicUuid) {
        final BluetoothGattService service = gatt.getService(serviceUuid);
        // Null when discovery has not found the service; the characteristic lookup may also give
        // null.
        if (service == null) {
            return null;
        }
        return service.getCharacteristic(characteristicUuid);
    }

    protected final boolean enableNotifications(final BluetoothGattCharacteristic characteristic) {
        // Without the NOTIFY property nothing is written, and the false result lets nextRequest
        // move on.
        if (characteristic == null || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            return false;
        }
        return writeClientConfiguration(characteristic, true, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    protected final boolean enableIndications(final BluetoothGattCharacteristic characteristic) {
        if (characteristic == null || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
            return false;
        }
        return writeClientConfiguration(characteristic, true, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    /**
     * Writes 0x0000 to the configuration descriptor, which ends notifications and indications
     * alike.
     */
    protected final boolean disableIndications(final BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return false;
        }
        return writeClientConfiguration(characteristic, false, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    private boolean writeClientConfiguration(final BluetoothGattCharacteristic characteristic, final boolean enable, final byte[] value) {
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null) {
            return false;
        }
        // Local delivery is switched before the descriptor lookup, so it stays switched even when
        // the descriptor is missing and false is returned.
        gatt.setCharacteristicNotification(characteristic, enable);
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(value);
        // Completion arrives in onDescriptorWrite; the result is false when the platform could not
        // start the write.
        return gatt.writeDescriptor(descriptor);
    }

    protected final boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || characteristic == null
                || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return false;
        }
        // The value arrives later through onCharacteristicRead.
        return gatt.readCharacteristic(characteristic);
    }

    /**
     * Writes the value already set on the characteristic.
     */
    protected final boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        final BluetoothGatt gatt = mBluetoothGatt;
        // Either write property is enough; the write type already set on the characteristic is
        // used as is.
        if (gatt == null || characteristic == null
                || (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            return false;
        }
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * One step of the connection set-up returned by initGatt.
     */
    protected static final class Request {
        private enum Type {
            WRITE,
            READ,
            ENABLE_NOTIFICATIONS,
            ENABLE_INDICATIONS
        }

        private final Type type;
        private final BluetoothGattCharacteristic characteristic;
        /**
         * Only write requests carry a value. It is the array passed in, not a copy, and it is set
         * on the characteristic when the request runs.
         */
        private final byte[] value;

        private Request(final Type type, final BluetoothGattCharacteristic characteristic, final byte[] value) {
            this.type = type;
            this.characteristic = characteristic;
            this.value = value;
        }

        public static Request newReadRequest(final BluetoothGattCharacteristic characteristic) {
            return new Request(Type.READ, characteristic, null);
        }

        public static Request newWriteRequest(final BluetoothGattCharacteristic characteristic, final byte[] value) {
            return new Request(Type.WRITE, characteristic, value);
        }

        public static Request newEnableNotificationsRequest(final BluetoothGattCharacteristic characteristic) {
            return new Request(Type.ENABLE_NOTIFICATIONS, characteristic, null);
        }

        public static Request newEnableIndicationsRequest(final BluetoothGattCharacteristic characteristic) {
            return new Request(Type.ENABLE_INDICATIONS, characteristic, null);
        }
    }

    /**
     * The GATT callback that each scale manager subclasses: it says which services it needs and
     * which requests set the device up, and receives the data.
     */
    protected abstract class BleManagerGattCallback extends BluetoothGattCallback {
        /**
         * Set from initGatt after discovery, drained by nextRequest, and dropped on completion or
         * disconnection; mInitInProgress makes onDeviceReady fire once per set-up.
         */
        private Queue<Request> mInitQueue;
        private boolean mInitInProgress;

        /**
         * Looks up the characteristics the manager needs; false when the device lacks them.
         */
        protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

        /**
         * The requests that set the device up, run in order after discovery.
         */
        protected abstract Queue<Request> initGatt(BluetoothGatt gatt);

        /**
         * The link went down; the characteristics found are no longer valid.
         */
        protected abstract void onDeviceDisconnected();

        /**
         * These hooks are called only on GATT_SUCCESS, before the next set-up request starts; the
         * defaults do nothing.
         */
        protected void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicIndicated(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        }

        /**
         * A descriptor write (notification or indication switch) has completed.
         */
        protected void onDescribeWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor) {
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            QNLogUtils.logAndWrite(TAG, "onConnectionStateChange status=" + status + " newState=" + newState);
            // Only a successful change to STATE_CONNECTED counts as up.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothGatt = gatt;
                mConnected = true;
                mCallbacks.onDeviceConnected();
                // Discovery starts at once; its result arrives in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnected = false;
                // Set-up state is cleared so a half-run queue is never resumed on the next
                // connection.
                mInitQueue = null;
                mInitInProgress = false;
                // The subclass drops its characteristics before the listeners hear of the
                // disconnection.
                onDeviceDisconnected();
                if (mUserDisconnected) {
                    mCallbacks.onDeviceDisconnected();
                    close();
                } else {
                    // On link loss the client stays open; the next connect closes it.
                    mCallbacks.onLinklossOccur();
                }
            } else {
                // Any other pair, such as STATE_CONNECTED with a failing status, reports an error
                // and leaves the flags unchanged.
                mCallbacks.onError("Error on connection state change", status);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // No set-up runs, so onDeviceReady never comes for this connection.
                mCallbacks.onError("Error on discovering services", status);
                return;
            }
            if (isRequiredServiceSupported(gatt)) {
                // Always false; no optional services are looked up.
                mCallbacks.onServicesDiscovered(false);
                // Set before the queue is built, so an empty or null queue makes the first
                // nextRequest report ready at once.
                mInitInProgress = true;
                mInitQueue = initGatt(gatt);
                nextRequest();
            } else {
                QNLogUtils.logAndWrite(TAG, "device not supported");
                mCallbacks.onDeviceNotSupported();
                // mUserDisconnected is now true, so the coming disconnection is reported as
                // onDeviceDisconnected and the client is closed.
                disconnect();
            }
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicRead(gatt, characteristic);
                nextRequest();
            } else {
                // A failed step ends the set-up: no later request starts and onDeviceReady is not
                // sent.
                mCallbacks.onError("Error on reading characteristic", status);
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicWrite(gatt, characteristic);
                // Writes made after set-up also end here; nextRequest then finds no queue and
                // returns.
                nextRequest();
            } else {
                mCallbacks.onError("Error on writing characteristic", status);
            }
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onDescribeWrite(gatt, descriptor);
                // This completion is what starts the next request after an enable step.
                nextRequest();
            } else {
                mCallbacks.onError("Error on writing descriptor", status);
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // The configuration descriptor tells whether the value came as an indication.
            final BluetoothGattDescriptor cccd = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
            final byte[] config = cccd != null ? cccd.getValue() : null;
            // Under the Bluetooth standard the descriptor holds 0x02 0x00 for indications and 0x01
            // 0x00 for notifications, so comparing the first byte is enough. A missing or short
            // value counts as a notification.
            if (config != null && config.length == 2 && config[0] == BluetoothGattDescriptor.ENABLE_INDICATION_VALUE[0]) {
                onCharacteristicIndicated(gatt, characteristic);
            } else {
                onCharacteristicNotified(gatt, characteristic);
            }
        }

        /**
         * Starts the next set-up request; when none is left, the device is ready. A request that
         * cannot be started gets no callback, so the one after it is started at once.
         */
        private void nextRequest() {
            final Queue<Request> requests = mInitQueue;
            final Request request = requests != null ? requests.poll() : null;
            if (request == null) {
                // Guarded so that completions after set-up, with the queue already null, do not
                // report ready a second time.
                if (mInitInProgress) {
                    mInitInProgress = false;
                    mInitQueue = null;
                    mCallbacks.onDeviceReady();
                }
                return;
            }
            boolean started;
            // The platform runs one GATT operation at a time, so each request is only started here
            // and the next one waits for its completion callback.
            switch (request.type) {
                case READ:
                    started = readCharacteristic(request.characteristic);
                    break;
                case WRITE:
                    if (request.characteristic != null) {
                        // The value is placed on the shared characteristic right before the write,
                        // replacing whatever was set there.
                        request.characteristic.setValue(request.value);
                    }
                    started = writeCharacteristic(request.characteristic);
                    break;
                case ENABLE_NOTIFICATIONS:
                    started = enableNotifications(request.characteristic);
                    break;
                case ENABLE_INDICATIONS:
                default:
                    started = enableIndications(request.characteristic);
                    break;
            }
            // A request that cannot start is skipped at once. With a queue holding an enable on a
            // characteristic without NOTIFY and then a read, the enable is skipped and the read
            // starts in the same call. Recursion depth is at most the queue length.
            if (!started) {
                nextRequest();
            }
        }
    }
}
