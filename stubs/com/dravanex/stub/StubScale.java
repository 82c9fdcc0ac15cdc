// Stand-in for a Bluetooth LE scale (the physical device), for Robolectric tests: a device at a MAC
// address with the GATT services the test gives, built on Robolectric's Bluetooth shadows.
package com.dravanex.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The scale answers a connect (posted on the main looper, as the stack does) unless
 * {@link #setAnswersConnect} turned that off, completes characteristic writes the same way
 * (posted), offers its services to discovery, serves reads with
 * the values set by {@link #setValue}, records every characteristic and descriptor write the SDK
 * makes (in order), and sends the notification bytes and advertisements the test hands it. It
 * holds no data of its own.
 */
public class StubScale {
    /** Client characteristic configuration descriptor: notifications/indications switch. */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** All properties a scale characteristic may have. */
    public static final int ALL_PROPERTIES = BluetoothGattCharacteristic.PROPERTY_READ
            | BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
            | BluetoothGattCharacteristic.PROPERTY_NOTIFY
            | BluetoothGattCharacteristic.PROPERTY_INDICATE;

    /** One write the SDK made: to a characteristic (descriptor null) or to its descriptor. */
    public static final class Write {
        public final UUID characteristic;
        public final UUID descriptor;
        public final byte[] value;

        Write(UUID characteristic, UUID descriptor, byte[] value) {
            this.characteristic = characteristic;
            this.descriptor = descriptor;
            this.value = value == null ? null : value.clone();
        }

        @Override
        public String toString() {
            return characteristic + (descriptor != null ? "/" + descriptor : "") + "=" + Arrays.toString(value);
        }
    }

    private final String mac;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final List<Write> writes = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean answersConnect = true;
    private BluetoothGatt gatt;
    private BluetoothGattCallback sdkCallback;

    public StubScale(String mac, String name) {
        this.mac = mac;
        adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** Adds a service whose characteristics have all properties. */
    public StubScale addService(UUID service, UUID... characteristics) {
        for (UUID characteristic : characteristics) {
            addCharacteristic(service, characteristic, ALL_PROPERTIES);
        }
        if (characteristics.length == 0) {
            serviceOf(service);
        }
        return this;
    }

    /** Adds a characteristic with the given properties (and a CCCD) to a service. */
    public StubScale addCharacteristic(UUID service, UUID characteristic, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(characteristic, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        serviceOf(service).addCharacteristic(c);
        return this;
    }

    /** false: the scale never answers a connect (for time-out paths). */
    public void setAnswersConnect(boolean answersConnect) {
        this.answersConnect = answersConnect;
    }

    /** The value the scale returns when the SDK reads this characteristic. */
    public void setValue(UUID characteristic, byte[] value) {
        find(characteristic).setValue(value);
    }

    /**
     * Sends a notification (or indication) with these bytes. Returns false, sending nothing, when
     * the scale is not connected or the SDK has not switched notifications on through the CCCD.
     */
    public boolean sendNotification(UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = find(characteristic);
        if (gatt == null || !((ShadowBluetoothGatt) Shadow.extract(gatt)).isConnected()) {
            return false;
        }
        BluetoothGattDescriptor cccd = c.getDescriptor(CCCD);
        byte[] config = cccd == null ? null : cccd.getValue();
        // Only the CCCD bits are checked. On a phone a notification also needs
        // setCharacteristicNotification on the client; here it is delivered whether or not the SDK
        // called it.
        if (config == null || config.length != 2 || (config[0] & 0x03) == 0) {
            return false;
        }
        c.setValue(value);
        sdkCallback.onCharacteristicChanged(gatt, c, value);
        return true;
    }

    /** The scale drops the link (switched off, walked away). */
    public void disconnect() {
        if (gatt != null) {
            ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(mac);
        }
    }

    /**
     * Advertises once with this raw scan record: running LE scans whose filters match (an empty
     * filter list matches all, as on a phone) and legacy startLeScan callbacks get it at once.
     * ShadowBluetoothLeScanner also keeps it, but hands kept results to a later scan only when that
     * scan has a matching filter (not to one with an empty list), so advertise after the scan
     * has started.
     */
    public void advertise(byte[] scanRecord, int rssi) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                // Always reports CALLBACK_TYPE_ALL_MATCHES and ignores the scan's settings
                // (callback type, report delay). On a phone the scanner honours them, for example
                // first-match or batched reports.
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, scanRecord);
        }
    }

    /** Every write the SDK made, in order. */
    public List<Write> getWrites() {
        return writes;
    }

    /** The values the SDK wrote to this characteristic, in order (descriptor writes left out). */
    public List<byte[]> getWrites(UUID characteristic) {
        List<byte[]> values = new ArrayList<>();
        for (Write write : writes) {
            if (write.descriptor == null && write.characteristic.equals(characteristic)) {
                values.add(write.value);
            }
        }
        return values;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The GATT client of the latest connect, or null before any. */
    public BluetoothGatt getGatt() {
        return gatt;
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    private BluetoothGattService serviceOf(UUID uuid) {
        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private BluetoothGattCharacteristic find(UUID uuid) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
            if (c != null) {
                return c;
            }
        }
        throw new IllegalArgumentException("the scale has no characteristic " + uuid);
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                shadowGatt.allowCharacteristicNotification(c);
                BluetoothGattDescriptor cccd = c.getDescriptor(CCCD);
                if (cccd != null) {
                    // A new connection starts with notifications off.
                    cccd.setValue(null);
                }
            }
        }
        sdkCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Recorder(sdkCallback));
        if (answersConnect) {
            mainHandler.post(() -> shadowGatt.notifyConnection(mac));
        }
    }

    /** Passes every event to the SDK's callback, recording the writes it completes. */
    private final class Recorder extends BluetoothGattCallback {
        /**
         * Events this class does not override, such as reliable-write completion, PHY updates or
         * service changes, stop here and never reach the SDK's callback, unlike on a phone.
         */
        private final BluetoothGattCallback sdk;

        Recorder(BluetoothGattCallback sdk) {
            this.sdk = sdk;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            sdk.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            sdk.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            sdk.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            sdk.onCharacteristicRead(g, c, status);
        }

        /**
         * As on a phone, the write completes later, not inside writeCharacteristic: the completion
         * is posted on the main looper (writers on other threads wait for it meanwhile).
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            writes.add(new Write(c.getUuid(), null, c.getValue()));
            mainHandler.post(() -> sdk.onCharacteristicWrite(g, c, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            writes.add(new Write(d.getCharacteristic().getUuid(), d.getUuid(), d.getValue()));
            // Unlike the characteristic write above, this completion reaches the SDK at once, not
            // posted. On a phone a descriptor write also completes later, from the stack.
            sdk.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            sdk.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            sdk.onDescriptorRead(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            sdk.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            sdk.onReadRemoteRssi(g, rssi, status);
        }
    }
}
