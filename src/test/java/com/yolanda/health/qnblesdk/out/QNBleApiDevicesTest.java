/*
 * Exercises the facade's device builders and jobs beyond the plain BLE body scale: broadcast and
 * kitchen scales, the app-carried protocol handler, Wi-Fi set-up and registration, and WSP user
 * registration. Every facade call answers through record, which only appends the code, and each
 * assertion removes codes from the front, so the list checks both that a call answered and that it
 * answered once. Listener callbacks become strings in events and measurements go into measured,
 * while StubScale answers writes and sends notifications in place of a real scale. tearDown stops
 * the three services the jobs can start, so none outlives its test.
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

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Parcel;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.stub.StubScale;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listener.QNBleProtocolDelegate;
import com.yolanda.health.qnblesdk.listener.QNWspScaleDataListener;
import com.yolanda.health.qnblesdk.stub.RegisterServerStub;
import com.yolanda.health.qnblesdk.stub.StubHttpRoutes;
import com.yolanda.health.qnblesdk.utils.QNFileDataUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** The facade's jobs with broadcast, kitchen, Wi-Fi and WSP scales, and the app-carried protocol. */
@RunWith(RobolectricTestRunner.class)
public class QNBleApiDevicesTest {
    private Application app;
    /**
     * Copy-on-write because the registration test polls it while the server's answer arrives
     * asynchronously.
     */
    private final List<Integer> codes = new CopyOnWriteArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final List<QNScaleData> measured = new ArrayList<>();

    @Before
    public void setUp() {
        app = Facade.phone();
    }

    @After
    public void tearDown() {
        // Runs even when an assertion failed midway, so a connected stub does not carry over into
        // the next test.
        ScaleBleService.stop(app);
        BleScanService.stop(app);
        ScaleWspBleService.stop(app);
    }

    private void record(int code, String msg) {
        // The message is dropped; assertions compare codes only.
        codes.add(code);
    }

    /**
     * Stored data, battery and state callbacks are ignored here; the rest become text matched
     * exactly, such as "weight 72.5" from a double.
     */
    private final QNWspScaleDataListener data = new QNWspScaleDataListener() {
        @Override
        public void wspRegisterUserComplete(QNBleDevice device, QNUser user) {
            // The index is the one the scale sends back: the WSP test builds the user with index 0
            // and expects "registered u1 3".
            events.add("registered " + user.getUserId() + " " + user.getIndex());
        }

        @Override
        public void onGetScaleData(QNBleDevice device, QNScaleData scaleData) {
            measured.add(scaleData);
        }

        @Override
        public void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> storedDataList) {
        }

        @Override
        public void onGetElectric(QNBleDevice device, int electric) {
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
        }
    };

    private static BluetoothDevice device(String mac) {
        // The Robolectric adapter returns a device for any valid MAC string, with no scan.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /**
     * Builds u1 (175, male, 30 years old) with the given WSP index and secret, and removes its OK
     * so the caller starts from an empty code list; a refused user fails here rather than in a
     * later assertion.
     */
    private QNUser user(QNBleApi api, int index, int secret) {
        QNUser user = api.buildUser("u1", 175, "male", QNBleApiScaleTest.yearsAgo(30).getTime(), 0,
                com.yolanda.health.qnblesdk.constant.UserShape.SHAPE_NONE,
                com.yolanda.health.qnblesdk.constant.UserGoal.GOAL_NONE, 0, index, secret, this::record);
        assertEquals(CheckStatus.OK.getCode(), (int) codes.remove(0));
        return user;
    }

    /**
     * Broadcast scale record: flags; name "QN-S3"; company ffff; status (steady, kg) at 20, weight
     * 72.50 kg little-endian at 21, resistance 500 at 23, internal model 0002 at 27, measure code at 29.
     */
    static byte[] broadcastRecord() {
        // 31 bytes, the size of a legacy advertisement; bytes left unset stay 0.
        byte[] r = new byte[31];
        // The company-data structure starts at index 10 with length 20, so it runs to the last
        // byte: 11 + 20 = 31.
        byte[] head = Facade.bytes(0x02, 0x01, 0x06, 0x06, 0x09, 'Q', 'N', '-', 'S', '3', 20, 0xff, 0xff, 0xff);
        System.arraycopy(head, 0, r, 0, head.length);
        r[20] = 0x01;
        // Little-endian 0x1c52 = 7250 hundredths, the 72.50 kg getWeight must return.
        r[21] = 0x52;
        r[22] = 0x1c;
        // Little-endian 0x01f4 = 500.
        r[23] = (byte) 0xf4;
        r[24] = 0x01;
        r[27] = 0x02;
        r[28] = 0x00;
        r[29] = 0x12;
        r[30] = 0x34;
        return r;
    }

    /** Kitchen scale record: company 5f7a; 250 g steady at 5-6/10; internal model 0003; name "KitchenScale". */
    static byte[] kitchenRecord() {
        byte[] r = new byte[31];
        // The company-data structure has length 16 and fills indexes 1 to 16, so the name
        // structure starts at 17.
        byte[] head = Facade.bytes(16, 0xff, 0x7a, 0x5f, 0x00, 0x00, 0xfa, 0x01, 0x00, 0x03, 0x82);
        System.arraycopy(head, 0, r, 0, head.length);
        byte[] name = "KitchenScale".getBytes(StandardCharsets.US_ASCII);
        // 13 = the type byte plus 12 name characters; 17 + 1 + 13 = 31, so the record is exactly
        // full.
        r[17] = 13;
        r[18] = 0x09;
        System.arraycopy(name, 0, r, 19, name.length);
        return r;
    }

    @Test
    public void broadcastAndKitchenDevicesAreBuiltFromTheirAdvertisements() {
        QNBleApi api = Facade.fresh(app);
        // Before initialisation the builder returns null and reports not initialised instead of
        // building.
        assertNull(api.buildBroadcastDevice(device("C4:AA:01:02:03:30"), -50, broadcastRecord(), this::record));
        assertEquals(CheckStatus.ERROR_NOT_INIT_SDK.getCode(), (int) codes.remove(0));

        // Models 0002 and 0003 must be configured for the two records' internal models to resolve.
        api = Facade.behindLicence(app, Facade.model("0002", "QN-Broadcast", 4), Facade.model("0003", "QN-Kitchen", 4));
        QNBleBroadcastDevice scale = api.buildBroadcastDevice(device("C4:AA:01:02:03:30"), -50, broadcastRecord(), this::record);
        assertEquals(CheckStatus.OK.getCode(), (int) codes.remove(0));
        assertEquals("C4:AA:01:02:03:30", scale.getMac());
        assertEquals("0002", scale.getModeId());
        assertEquals(72.5, scale.getWeight(), 1e-9);
        assertTrue(scale.isComplete());
        // a device built from a MAC and a model id, with no scan
        QNBleDevice flutter = api.buildFlutterDevice("D2:B4:10:20:30:61", "0002");
        assertEquals("D2:B4:10:20:30:61", flutter.getMac());
        assertEquals("0002", flutter.getModeId());
        // generateScaleData needs a user; user() has already taken its own OK, so the next code is
        // the generation's.
        QNScaleData result = scale.generateScaleData(user(api, 0, 0), this::record);
        assertEquals(CheckStatus.OK.getCode(), (int) codes.remove(0));
        // Item 1 is the weight, the same item the BLE scale test reads next to the BMI in item 2.
        assertEquals(72.5, result.getItemValue(1), 1e-9);
        // a copy passed on in a Parcel (as an Intent carries it) holds no items
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        QNScaleData copy = QNScaleData.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // getItem gives null for the missing item while getItemValue falls back to 0.0; both are
        // pinned.
        assertNull(copy.getItem(1));
        assertEquals(0.0, copy.getItemValue(1), 1e-9);
        // the broadcast scale is no kitchen scale
        assertNull(api.buildKitchenDevice(device("C4:AA:01:02:03:30"), -50, broadcastRecord(), this::record));
        // The record is well formed but of the wrong kind, hence the device-type code.
        assertEquals(CheckStatus.ERROR_DEVICE_TYPE.getCode(), (int) codes.remove(0));

        // the kitchen scale's name is on no QN list: a configuration that allows other devices
        QNFileDataUtils.connectOther = 1;
        QNBleKitchenDevice kitchen = api.buildKitchenDevice(device("C4:AA:01:02:03:31"), -40, kitchenRecord(), this::record);
        assertEquals(CheckStatus.OK.getCode(), (int) codes.remove(0));
        assertEquals("0003", kitchen.getModeId());
        assertEquals(250.0, kitchen.getWeight(), 1e-9);
        assertEquals(10, kitchen.getUnit());
    }

    @Test
    public void protocolHandlerTurnsFramesTheAppCarriesIntoScaleData() {
        QNBleApi api = Facade.behindLicence(app, Facade.model("0001", "QN-Test", 4));
        QNBleDevice device = api.buildDevice(device(QNBleApiScaleTest.MAC), -60, QNBleApiScaleTest.SCALE_AD, this::record);
        QNUser user = user(api, 0, 0);
        List<String> writes = new ArrayList<>();
        // Stands in for the app's own GATT link: the handler hands writes to it, and this one
        // keeps only the characteristic names.
        QNBleProtocolDelegate carrier = new QNBleProtocolDelegate() {
            @Override
            public void writeCharacteristicValue(String service, String characteristic, byte[] bytes) {
                writes.add(characteristic);
            }

            @Override
            public void readCharacteristic(String service, String characteristic) {
            }
        };
        // Each refusal returns null and reports a single code.
        assertNull(api.buildProtocolHandler(device, user, carrier, this::record));
        assertEquals(CheckStatus.ERROR_MISS_DATA_LISTENER.getCode(), (int) codes.remove(0));
        api.setDataListener(data);
        assertNull(api.buildProtocolHandler(device, user, null, this::record));
        assertEquals(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), (int) codes.remove(0));

        QNBleProtocolHandler handler = api.buildProtocolHandler(device, user, carrier, this::record);
        assertEquals(CheckStatus.OK.getCode(), (int) codes.remove(0));
        String service = UUID_IBT_SERVICES.toString();
        // prepare comes first, then the frames in the order a connected scale sends them: scale
        // information, real-time weight, final weight.
        handler.prepare(service);
        handler.onGetBleData(service, UUID_IBT_READ.toString(), QNBleApiScaleTest.SCALE_INFO);
        // 0x02d5 = 725 tenths, 72.5 kg.
        handler.onGetBleData(service, UUID_IBT_READ.toString(), Facade.bytes(0x10, 0x0b, 0x01, 0x02, 0xd5, 0x00, 0, 0, 0, 0, 0));
        // The final frame, carrying resistances 0x01f4 = 500 and 0x0208 = 520.
        handler.onGetBleData(service, UUID_IBT_READ.toString(), Facade.bytes(0x10, 0x0b, 0x01, 0x02, 0xd5, 0x01, 0x01, 0xf4, 0x02, 0x08, 0));
        // Advances the looper so any delayed delivery has run before the assertions.
        Facade.idle(1000);

        assertTrue(events.toString(), events.contains("weight 72.5"));
        // The last entry is read because earlier deliveries are not counted.
        assertEquals(72.5, measured.get(measured.size() - 1).getItemValue(1), 1e-9);
        // the handler answers the scale through the app, on the write characteristic
        assertTrue(writes.toString(), writes.contains(UUID_IBT_WRITE.toString()));
    }

    /** A Wi-Fi capable BLE scale: type byte 0x30 in the company data. */
    static final byte[] WIFI_AD = Facade.bytes(
            0x02, 0x01, 0x06,
            0x09, 0x09, 'Q', 'N', '-', 'S', 'c', 'a', 'l', 'e',
            0x03, 0x03, 0xe0, 0xff,
            0x0f, 0xff, 0xff, 0xff, 0x00, 0x04, 0x00, 0x01, 0, 0, 0, 0, 0, 0, 0, 0x30);

    @Test
    public void wifiIsSentToTheScaleOnceConnectedAndRegistrationGoesToTheServer() throws InterruptedException {
        // Both models are loaded so the plain scale (0001) and the Wi-Fi scale (0004) resolve.
        QNBleApi api = Facade.behindLicence(app, Facade.model("0001", "QN-Test", 4), Facade.model("0004", "QN-WiFi", 4));
        StubScale scale = new StubScale("C4:AA:01:02:03:40", "QN-Scale");
        scale.addService(UUID_IBT_SERVICES, UUID_IBT_READ, UUID_IBT_WRITE);
        QNBleDevice plain = api.buildDevice(device(QNBleApiScaleTest.MAC), -60, QNBleApiScaleTest.SCALE_AD, this::record);
        // The stub's device is used so connecting reaches the stub's GATT services.
        QNBleDevice wifi = api.buildDevice(scale.getDevice(), -60, WIFI_AD, this::record);
        // buildDevice calls back only on failure, so an empty list means both builds succeeded.
        assertTrue(codes.isEmpty());
        assertTrue(wifi.isSupportWifi());
        QNUser user = user(api, 0, 0);
        api.setDataListener(data);

        api.connectDeviceSetWiFi(plain, user, new QNWiFiConfig("home", "password1"), this::record);
        assertEquals(CheckStatus.ERROR_DEVICE_TYPE.getCode(), (int) codes.remove(0));
        // "short" (5 characters) is refused as Wi-Fi parameters while "password1" (9) passes; the
        // exact limit is not pinned.
        api.connectDeviceSetWiFi(wifi, user, new QNWiFiConfig("home", "short"), this::record);
        assertEquals(CheckStatus.ERROR_WIFI_PARAMS.getCode(), (int) codes.remove(0));
        api.connectDeviceSetWiFi(wifi, user, new QNWiFiConfig("home", "password1"), this::record);
        assertEquals(CheckStatus.OK.getCode(), (int) codes.remove(0));
        // Lets the connection start before the extra connection-state broadcast goes out.
        Facade.idle(10);
        // connected reported a second time within the 2 s (a quick reconnect): Wi-Fi goes out once
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE")
                .putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 1));
        // Scale information comes first, as in the plain measurement flow.
        assertTrue(scale.sendNotification(UUID_IBT_READ, QNBleApiScaleTest.SCALE_INFO));
        // once connected the SDK opens Wi-Fi set-up (0x60, one name segment); the scale agrees (0x61),
        // gets the name (0x62), agrees (0x63), gets the password header (0x64) and password (0x66),
        // agrees to each, and reports that the scale joined the network (0x68)
        Facade.idle(2100);
        assertEquals(0x60, lastWrite(scale)[0]);
        reply(scale, 0x61);
        byte[] name = lastWrite(scale);
        assertEquals(0x62, name[0]);
        // The payload starts at index 3 of the frame; 4 is the length of "home".
        assertEquals("home", new String(name, 3, 4, StandardCharsets.US_ASCII));
        reply(scale, 0x63);
        assertEquals(0x64, lastWrite(scale)[0]);
        reply(scale, 0x65);
        byte[] password = lastWrite(scale);
        assertEquals(0x66, password[0]);
        // 9 is the length of "password1".
        assertEquals("password1", new String(password, 3, 9, StandardCharsets.US_ASCII));
        reply(scale, 0x67);
        // The SDK answers 0x68 with 0x69, its last write of the exchange.
        reply(scale, 0x68);
        assertEquals(0x69, lastWrite(scale)[0]);
        Facade.idle(100);
        // the app heard: setting Wi-Fi (1), Wi-Fi set (2)
        assertTrue(events.toString(), events.indexOf("event 1") >= 0 && events.indexOf("event 2") > events.indexOf("event 1"));

        // registration: the task goes to the server the code names, but the request is encrypted
        // with a key only the SDK's native library holds, so without it registration fails
        RegisterServerStub server = new RegisterServerStub();
        // Requests for this host go to the stub server, so no network is used.
        StubHttpRoutes.route("sdk.example", server);
        api.registerWiFiBleDevice(plain, this::record);
        // The plain scale is refused at once; only the Wi-Fi scale reaches the server.
        assertEquals(CheckStatus.ERROR_DEVICE_TYPE.getCode(), (int) codes.remove(0));
        api.registerWiFiBleDevice(wifi, this::record);
        // Waits at most 500 × 10 ms = 5 s, running looper tasks each turn, and stops as soon as
        // one code arrives.
        for (int i = 0; i < 500 && codes.isEmpty(); i++) {
            Thread.sleep(10);
            Facade.idle();
        }
        assertEquals(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), (int) codes.remove(0));
        // The request still went out: some opened URL is HTTPS on the routed host and ends in the
        // registration path.
        assertTrue(StubHttpRoutes.opened().toString(),
                StubHttpRoutes.opened().stream().anyMatch(url -> url.startsWith("https://sdk.example/") && url.endsWith("/open_api/sdk/register_device")));
        assertTrue(server.getRegisteredMacs().isEmpty());
        StubHttpRoutes.unroute("sdk.example");
    }

    private static byte[] lastWrite(StubScale scale) {
        // With nothing written yet, get(-1) throws and fails the test.
        List<byte[]> writes = scale.getWrites(UUID_IBT_WRITE);
        return writes.get(writes.size() - 1);
    }

    /** The scale's acknowledgement frame: head, length, result 1 (ok), checksum. */
    private static void reply(StubScale scale, int head) {
        // A CmdBuilder frame with 1 as the result; the looper is then drained so the SDK's next
        // write is in place before lastWrite reads it.
        assertTrue(scale.sendNotification(UUID_IBT_READ, com.dravanex.scale.decoder.CmdBuilder.buildCmd(head, 1)));
        Facade.idle();
    }

    private static UUID uuid16(String id) {
        // Fills a 16-bit id into the Bluetooth base UUID, so "181d" becomes
        // 0000181d-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    /** A WSP scale: service 181d and company data longer than 14 bytes, internal model 0005. */
    static final byte[] WSP_AD = Facade.bytes(
            0x02, 0x01, 0x06,
            0x09, 0x09, 'Q', 'N', '-', 'S', 'c', 'a', 'l', 'e',
            0x03, 0x03, 0x1d, 0x18,
            0x12, 0xff, 0xff, 0xff, 0x00, 0x05, 0x00, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

    @Test
    public void wspScaleRegistersTheUserItIsGiven() {
        // Both models are loaded so the plain scale (0001) and the WSP scale (0005) resolve.
        QNBleApi api = Facade.behindLicence(app, Facade.model("0001", "QN-Test", 4), Facade.model("0005", "QN-WSP", 4));
        StubScale scale = new StubScale("C4:AA:01:02:03:50", "QN-Scale");
        scale.addService(uuid16("1805"), uuid16("2a2b"), uuid16("fff1"), uuid16("fff2"));
        // The stub offers the standard services the WSP job works with; 181c holds the user
        // control point 2a9f the test checks.
        scale.addService(uuid16("181c"), uuid16("2a9f"), uuid16("2a8c"), uuid16("2a8e"), uuid16("2a85"), uuid16("2a80"), uuid16("2aff"));
        scale.addService(uuid16("181d"), uuid16("2a9d"), uuid16("2a9e"));
        scale.addService(uuid16("181b"), uuid16("2a9c"), uuid16("2a9b"), uuid16("ffe1"), uuid16("ffe2"));
        QNBleDevice plain = api.buildDevice(device(QNBleApiScaleTest.MAC), -60, QNBleApiScaleTest.SCALE_AD, this::record);
        QNBleDevice wsp = api.buildDevice(scale.getDevice(), -60, WSP_AD, this::record);
        assertTrue(codes.isEmpty());
        // 140 is the type given a WSP scale; the discovery test shows 100 for a plain scale and
        // 120 for a broadcast one.
        assertEquals(140, wsp.getDeviceType());
        api.setDataListener(data);

        QNWspConfig config = new QNWspConfig();
        config.setCurUser(user(api, 0, 0));
        api.connectWspDevice(plain, config, this::record);
        assertEquals(CheckStatus.ERROR_DEVICE_TYPE.getCode(), (int) codes.remove(0));
        // Registering and changing at once is an illegal argument.
        config.setRegist(true);
        config.setChange(true);
        api.connectWspDevice(wsp, config, this::record);
        assertEquals(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), (int) codes.remove(0));
        // Registering with secret 0 is refused for the secret.
        config.setChange(false);
        api.connectWspDevice(wsp, config, this::record);
        assertEquals(CheckStatus.ERROR_WSP_USER_SECRET.getCode(), (int) codes.remove(0));
        // Neither registering nor changing, with index 0, is refused for the index.
        config.setRegist(false);
        api.connectWspDevice(wsp, config, this::record);
        assertEquals(CheckStatus.ERROR_WSP_USER_INDEX.getCode(), (int) codes.remove(0));

        // With secret 1234 registration is accepted; index 0 stays, since the scale sends back the
        // index it assigned.
        config.setCurUser(user(api, 0, 1234));
        config.setRegist(true);
        api.connectWspDevice(wsp, config, this::record);
        assertEquals(CheckStatus.OK.getCode(), (int) codes.remove(0));
        // 3 s leaves room for connection and service discovery before the register request is
        // checked.
        Facade.idle(3000);
        // the SDK asked the scale to register a user (user control point 2a9f)
        assertFalse(scale.getWrites(uuid16("2a9f")).isEmpty());
        // the scale answers: registered, index 3
        assertTrue(scale.sendNotification(uuid16("2a9f"), Facade.bytes(0x20, 0x01, 0x01, 0x03)));
        Facade.idle(100);
        // Both the event and the registration callback come from the scale's single answer.
        assertTrue(events.toString(), events.contains("event 4"));
        assertTrue(events.toString(), events.contains("registered u1 3"));

        api.disconnectDevice(wsp, this::record);
        Facade.idle(300);
        // Disconnect's OK arrives only after the looper runs.
        assertEquals(CheckStatus.OK.getCode(), (int) codes.remove(0));
        // sendNotification returns false once the link is gone, which shows the disconnect reached
        // the stub.
        assertFalse("the WSP scale is still connected", scale.sendNotification(uuid16("2a9f"), Facade.bytes(0x20, 0x01, 0x01, 0x03)));
    }
}
