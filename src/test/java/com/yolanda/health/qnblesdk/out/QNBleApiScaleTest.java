/*
 * Drives the facade through a plain BLE body scale's life: discovery from advertisements,
 * connecting, real-time and final measurement, stored records and disconnect, plus a scale known
 * only by another brand's service. QNBleApiDevicesTest reuses its MAC, advertisement, scale
 * information and yearsAgo. Every call's code goes through record into codes and is removed from
 * the front as it is checked, while listener callbacks become strings in events. StubScale
 * advertises and answers in place of a real scale, and the main looper is idled after each step so
 * posted work has run before assertions.
 */
package com.yolanda.health.qnblesdk.out;

import static com.dravanex.scale.constant.BleConst.UUID_IBT_READ;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_SERVICES;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_WRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.other.lefu.ble.ScaleLefuBleService;
import com.dravanex.stub.StubScale;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listen.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.listener.QNScaleDataListener;
import com.yolanda.health.qnblesdk.utils.QNFileDataUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/** The facade's jobs with a BLE body scale: discovery, connection, measurement, stored records. */
@RunWith(RobolectricTestRunner.class)
public class QNBleApiScaleTest {
    /**
     * The same MAC the other test class uses for its plain scale.
     */
    static final String MAC = "C4:AA:01:02:03:20";
    /** flags; name "QN-Scale"; service ffe0; company ffff + internal model 0001, stable, type byte 0. */
    static final byte[] SCALE_AD = Facade.bytes(
            0x02, 0x01, 0x06,
            0x09, 0x09, 'Q', 'N', '-', 'S', 'c', 'a', 'l', 'e',
            0x03, 0x03, 0xe0, 0xff,
            0x0f, 0xff, 0xff, 0xff, 0x00, 0x01, 0x00, 0x01, 0, 0, 0, 0, 0, 0, 0, 0x00);
    /** Scale information (0x12): scale type 1, weights in tenths. */
    static final byte[] SCALE_INFO = Facade.bytes(0x12, 0x0f, 0x01, 0, 0, 0, 0, 0, 0, 0x05, 0x00, 0x02, 0, 0, 0x2b);

    private Application app;
    private final List<Integer> codes = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final List<QNScaleData> measured = new ArrayList<>();
    /**
     * One entry per onGetStoredScale call, so its size counts deliveries, not records.
     */
    private final List<List<QNScaleStoreData>> stored = new ArrayList<>();

    @Before
    public void setUp() {
        app = Facade.phone();
    }

    @After
    public void tearDown() {
        ScaleBleService.stop(app);
        // Stops the other brand's service, which the last test's connection starts.
        ScaleLefuBleService.stop(app);
        BleScanService.stop(app);
    }

    private void record(int code, String msg) {
        codes.add(code);
    }

    private final QNBleDeviceDiscoveryListener discovery = new QNBleDeviceDiscoveryListener() {
        @Override
        public void onScanFail(int errorCode) {
            events.add("fail " + errorCode);
        }

        @Override
        public void onDeviceDiscover(QNBleDevice device) {
            // The text carries MAC, model id, configured name and device type, so the expected
            // list pins all four.
            events.add("found " + device.getMac() + " " + device.getModeId() + " " + device.getName() + " " + device.getDeviceType());
        }

        @Override
        public void onStartScan() {
            events.add("start");
        }

        @Override
        public void onStopScan() {
            events.add("stop");
        }

        @Override
        public void onBroadcastDeviceDiscover(QNBleBroadcastDevice device) {
            events.add("broadcast " + device.getMac());
        }

        @Override
        public void onKitchenDeviceDiscover(QNBleKitchenDevice device) {
            events.add("kitchen " + device.getMac());
        }
    };

    private final QNBleConnectionChangeListener connection = new QNBleConnectionChangeListener() {
        @Override
        public void onConnecting(QNBleDevice bleDevice) {
            events.add("connecting");
        }

        @Override
        public void onConnected(QNBleDevice bleDevice) {
            events.add("connected");
        }

        @Override
        public void onServiceSearchComplete(QNBleDevice bleDevice) {
            events.add("services");
        }

        @Override
        public void onDisconnecting(QNBleDevice bleDevice) {
            events.add("disconnecting");
        }

        @Override
        public void onDisconnected(QNBleDevice bleDevice) {
            events.add("disconnected");
        }

        @Override
        public void onConnectError(QNBleDevice bleDevice, int errorCode) {
            events.add("error " + errorCode);
        }

        @Override
        public void onScaleStateChange(QNBleDevice bleDevice, int stateCode) {
            events.add("state " + stateCode);
        }
    };

    private final QNScaleDataListener data = new QNScaleDataListener() {
        @Override
        public void onGetScaleData(QNBleDevice device, QNScaleData scaleData) {
            measured.add(scaleData);
        }

        @Override
        public void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> storedDataList) {
            stored.add(storedDataList);
        }

        @Override
        public void onGetElectric(QNBleDevice device, int electric) {
            events.add("battery " + electric);
        }

        @Override
        public void onGetUnsteadyWeight(QNBleDevice device, double weight) {
            events.add("weight " + weight);
        }

        @Override
        public void onScaleEventChange(QNBleDevice device, int event) {
            events.add("event " + event);
        }

        @Override
        public void onScaleStateChange(QNBleDevice device, int state) {
            events.add("measure " + state);
        }
    };

    static Calendar yearsAgo(int years) {
        // Today's date moved back by the given number of years.
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -years);
        return birthday;
    }

    @Test
    public void discoveryTurnsAdvertisementsOfKnownScalesIntoDevices() {
        QNBleApi api = Facade.behindLicence(app, Facade.model("0001", "QN-Test", 4), Facade.model("0002", "QN-Broadcast", 4));
        // a configuration that also admits scales named otherwise (the kitchen scale)
        QNFileDataUtils.connectOther = 1;
        api.startBleDeviceDiscovery(this::record);
        // With the adapter on and no listener, the first call is refused for the listener.
        assertEquals(CheckStatus.ERROR_MISS_DISCOVERY_LISTENER.getCode(), (int) codes.remove(0));
        api.setBleDeviceDiscoveryListener(discovery);
        // With the listener set and the adapter off, the Bluetooth check answers instead.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        api.startBleDeviceDiscovery(this::record);
        assertEquals(CheckStatus.ERROR_BLUETOOTH_CLOSED.getCode(), (int) codes.remove(0));
        // The adapter goes back on, or the rest of the test would run without Bluetooth.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        api.startBleDeviceDiscovery(this::record);
        assertEquals(CheckStatus.OK.getCode(), (int) codes.remove(0));
        // Lets the scan start, and its "start" event arrive, before anything advertises.
        Facade.idle();
        new StubScale(MAC, "QN-Scale").advertise(SCALE_AD, -60);
        // a device without the scale service and company data is no scale
        new StubScale("C4:AA:01:02:03:21", "Phone").advertise(Facade.bytes(0x02, 0x01, 0x06, 0x06, 0x09, 'P', 'h', 'o', 'n', 'e'), -50);
        // Idling after each advertisement keeps events in the order the devices appear.
        Facade.idle();
        new StubScale("C4:AA:01:02:03:30", "QN-S3").advertise(QNBleApiDevicesTest.broadcastRecord(), -50);
        Facade.idle();
        new StubScale("C4:AA:01:02:03:31", "KitchenScale").advertise(QNBleApiDevicesTest.kitchenRecord(), -50);
        Facade.idle();
        api.stopBleDeviceDiscovery(this::record);
        Facade.idle();

        // a broadcast scale is reported as such and as a device; a kitchen scale only as such
        assertEquals(List.of("start", "found " + MAC + " 0001 QN-Test 100",
                "broadcast C4:AA:01:02:03:30", "found C4:AA:01:02:03:30 0002 QN-Broadcast 120",
                "kitchen C4:AA:01:02:03:31", "stop"), events);
        // The stop call's OK; the start's was removed above.
        assertEquals(CheckStatus.OK.getCode(), (int) codes.remove(0));
    }

    @Test
    public void bleScaleMeasurementReachesTheDataListenerUntilDisconnect() {
        QNBleApi api = Facade.behindLicence(app, Facade.model("0001", "QN-Test", 4));
        StubScale scale = new StubScale(MAC, "QN-Scale");
        scale.addService(UUID_IBT_SERVICES, UUID_IBT_READ, UUID_IBT_WRITE);
        // a device built from its advertisement (success is returned, not called back)
        QNBleDevice device = api.buildDevice(scale.getDevice(), -60, SCALE_AD, this::record);
        assertNotNull(device);
        // The short buildUser overload: no WSP index or secret.
        QNUser user = api.buildUser("u1", 175, "male", yearsAgo(30).getTime(), this::record);
        assertEquals(CheckStatus.OK.getCode(), (int) codes.remove(0));
        // refusals: no data listener yet, no device, a gender the SDK does not know
        api.connectDevice(device, user, this::record);
        assertEquals(CheckStatus.ERROR_MISS_DATA_LISTENER.getCode(), (int) codes.remove(0));
        api.setDataListener(data);
        api.connectDevice(null, user, this::record);
        assertEquals(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), (int) codes.remove(0));
        assertNull(api.buildUser("u1", 175, "other", yearsAgo(30).getTime(), this::record));
        assertEquals(CheckStatus.ERROR_USER_GENDER.getCode(), (int) codes.remove(0));

        api.setBleConnectionChangeListener(connection);
        api.connectDevice(device, user, this::record);
        assertEquals(CheckStatus.OK.getCode(), (int) codes.remove(0));
        // 10 ms is enough for the stub to report connecting and connected.
        Facade.idle(10);
        api.connectDevice(device, user, this::record);
        // A second connect while the first holds the device is refused.
        assertEquals(CheckStatus.ERROR_CONNECT_WHEN_HAS_CONNECTED.getCode(), (int) codes.remove(0));
        // the listener set again while connected (as a screen does when it opens): each record
        // still arrives once
        api.setDataListener(data);

        // Scale information comes first, before the weight frames.
        assertTrue(scale.sendNotification(UUID_IBT_READ, SCALE_INFO));
        // real-time weight 72.5 kg (725 in tenths), then the final one with resistances 500 and 520
        assertTrue(scale.sendNotification(UUID_IBT_READ, Facade.bytes(0x10, 0x0b, 0x01, 0x02, 0xd5, 0x00, 0, 0, 0, 0, 0)));
        assertTrue(scale.sendNotification(UUID_IBT_READ, Facade.bytes(0x10, 0x0b, 0x01, 0x02, 0xd5, 0x01, 0x01, 0xf4, 0x02, 0x08, 0)));
        Facade.idle(1000);
        // one stored record an hour old: 70.00 kg, resistances 480 and 420
        long t = System.currentTimeMillis() / 1000 - 3600 - 946656000;
        // The weight 7000 hundredths is written high byte first, unlike the time.
        assertTrue(scale.sendNotification(UUID_IBT_READ, CmdBuilder.buildCmd(0x23, 0x00, 1, 1,
                (int) t & 0xFF, (int) (t >> 8) & 0xFF, (int) (t >> 16) & 0xFF, (int) (t >> 24) & 0xFF,
                7000 >> 8, 7000 & 0xFF, 0x01, 0xE0, 0x01, 0xA4)));
        Facade.idle(1000);

        // Only the first two events are pinned by position; later ones are checked by content.
        assertEquals(List.of("connecting", "connected"), events.subList(0, 2));
        assertTrue(events.toString(), events.contains("weight 72.5"));
        QNScaleData result = measured.get(measured.size() - 1);
        assertEquals(72.5, result.getItemValue(1), 1e-9);
        // BMI = 72.5 / 1.75^2 = 23.67
        assertEquals(23.7, result.getItemValue(2), 0.05);
        assertEquals("u1", result.getQnUser().getUserId());
        // One delivery even though the listener was set twice.
        assertEquals(1, stored.size());
        assertEquals(70.0, stored.get(0).get(0).getWeight(), 1e-9);
        // the stored record, worked out for the user, keeps the time the scale stored it at
        QNScaleStoreData record = stored.get(0).get(0);
        record.setUser(user);
        assertNotNull(record.getMeasureTime());
        assertEquals(record.getMeasureTime(), record.generateScaleData().getMeasureTime());

        api.disconnectDevice(device, this::record);
        Facade.idle(1000);
        assertEquals(CheckStatus.OK.getCode(), (int) codes.remove(0));
        assertEquals("disconnected", events.get(events.size() - 1));
        // The MAC string overload refuses an empty string.
        api.disconnectDevice("", this::record);
        assertEquals(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), (int) codes.remove(0));
    }

    @Test
    public void scaleOfTheOtherBrandIsRecognisedAndConnectedThroughItsOwnServiceUntilDisconnect() {
        // No models at all: the device is recognised from its service alone, and connectOther
        // admits its non-QN name.
        QNBleApi api = Facade.behindLicence(app);
        QNFileDataUtils.connectOther = 1;
        UUID service = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
        UUID notify = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
        StubScale scale = new StubScale("C4:AA:01:02:03:60", "Health Scale");
        scale.addService(service, notify, UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
        // no QN company data: only the other brand's service
        QNBleDevice device = api.buildDevice(scale.getDevice(), -55, Facade.bytes(
                0x02, 0x01, 0x06, 0x0d, 0x09, 'H', 'e', 'a', 'l', 't', 'h', ' ', 'S', 'c', 'a', 'l', 'e',
                0x03, 0x03, 0xf0, 0xff), this::record);
        // 0334 is the model id this service is given, with no configuration entry.
        assertEquals("0334", device.getModeId());
        api.setDataListener(data);
        api.setBleConnectionChangeListener(connection);
        api.connectDevice(device, api.buildUser("u1", 175, "male", yearsAgo(30).getTime(), this::record), this::record);
        // buildUser's OK, then connectDevice's, in call order; the successful buildDevice adds no
        // code.
        assertEquals(List.of(CheckStatus.OK.getCode(), CheckStatus.OK.getCode()), codes);
        Facade.idle(10);
        assertEquals(List.of("connecting", "connected"), events.subList(0, 2));

        api.disconnectDevice(device, this::record);
        Facade.idle(300);
        // A false return means the stub's link is down, so the disconnect went through.
        assertFalse("the scale is still connected", scale.sendNotification(notify, Facade.bytes(0x01)));
    }
}
