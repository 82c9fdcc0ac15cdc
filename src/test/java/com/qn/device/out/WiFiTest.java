/*
 * Covers two steps for a dual-mode scale through the public API. Registration is refused for a WSP
 * device. For a Wi-Fi capable device it opens exactly one request to the registration path, whose
 * answer is never read, so the call ends with ERROR_REGISTER_DEVICE. Setting the Wi-Fi then plays
 * the scale's side of a handshake covering start, name, password length, password and result. The
 * test checks each command the SDK writes, the name and password bytes, and the state and event
 * callbacks the app receives.
 */
package com.qn.device.out;

import static com.dravanex.scale.constant.BleConst.UUID_IBT_READ;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_SERVICES;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_WRITE;
import static com.qn.device.out.ApiTestSupport.ad;
import static com.qn.device.out.ApiTestSupport.record;
import static com.qn.device.out.ApiTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.stub.StubScale;
import com.qn.device.constant.CheckStatus;
import com.yolanda.health.qnblesdk.stub.RegisterServerStub;
import com.yolanda.health.qnblesdk.stub.StubHttpRoutes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A dual-mode (Wi-Fi + Bluetooth) scale: registered with the registration server (a stand-in
 * on this machine, reached at the code's own address), then given the Wi-Fi it should join.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiTest {
    private static final String MAC = "C4:AA:01:02:03:A1";
    private static final String SERVER = "sdk.scale-service.example";

    @After
    public void tearDown() {
        // The route is removed before shutdown so that later tests do not reach this server.
        StubHttpRoutes.unroute(SERVER);
        ApiTestSupport.shutdown();
    }

    /** A dual-mode scale: service ffe0, manufacturer 0xffff, payload byte 11 = 0x30. */
    static byte[] dualModeRecord() {
        // Flags, name, a 16-bit service list and manufacturer data; buildDevice reads this record
        // as Wi-Fi capable, as the test asserts.
        return record(ad(0x01, 0x06), ad(0x09, text("QN-Scale")), ad(0x03, 0xe0, 0xff),
                ad(0xff, 0xff, 0xff, 0x00, 0x06, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x30));
    }

    @Test
    public void dualModeScaleIsRegisteredAndGivenTheWifi() throws Exception {
        QNBleApi api = ApiTestSupport.readyApi();
        ApiTestSupport.Result result = new ApiTestSupport.Result();
        StubScale scale = new StubScale(MAC, "QN-Scale");
        scale.addService(UUID_IBT_SERVICES, UUID_IBT_READ, UUID_IBT_WRITE);
        QNBleDevice device = api.buildDevice(scale.getDevice(), -50, dualModeRecord(), result);
        assertTrue(device.isSupportWifi());
        // A WSP device built with the WSP test's helpers, used only to show that registration is
        // refused for the wrong device type.
        QNBleDevice wsp = api.buildDevice(WspScaleTest.wspScale("C4:AA:01:02:03:A2").getDevice(), -50, WspScaleTest.wspRecord(), result);

        // registration: the request goes to the code's address; without the SDK's key (its native
        // library) the request cannot be encoded, so the server's answer is never read
        RegisterServerStub server = new RegisterServerStub();
        StubHttpRoutes.route(SERVER, server);
        api.registerWiFiBleDevice(wsp, result);
        assertEquals(CheckStatus.ERROR_DEVICE_TYPE.getCode(), result.code);
        // Snapshots the number of URLs opened so far, so only those opened by the next call are
        // counted.
        int opened = StubHttpRoutes.opened().size();
        api.registerWiFiBleDevice(device, result);
        assertEquals(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), result.code);
        List<String> urls = StubHttpRoutes.opened().subList(opened, StubHttpRoutes.opened().size());
        assertEquals(1, urls.size());
        // Only the scheme with host and the path ending are checked; anything between them may
        // vary.
        assertTrue(urls.get(0), urls.get(0).startsWith("https://" + SERVER + "/") && urls.get(0).endsWith("/open_api/sdk/register_device"));
        assertTrue(server.getRegisteredMacs().isEmpty());

        // the Wi-Fi: refused with a password under 8 characters, sent to the scale otherwise
        Recorder app = new Recorder();
        api.setBleConnectionChangeListener(app);
        api.setDataListener(app);
        QNUser user = ApiTestSupport.user(api, "u1");
        // "short" has 5 characters, fewer than the 8 required, so the call is refused; "password1"
        // has 9 and goes through.
        api.connectDeviceSetWiFi(device, user, new QNWiFiConfig("home", "short"), result);
        assertEquals(CheckStatus.ERROR_WIFI_PARAMS.getCode(), result.code);
        api.connectDeviceSetWiFi(device, user, new QNWiFiConfig("home", "password1"), result);
        assertEquals(CheckStatus.OK.getCode(), result.code);
        // After this wait the start command 0x60 must be the newest write, which is why the check
        // below begins at first - 1.
        ApiTestSupport.idle(2100);
        // the scale accepts each step: start (0x60/61), name (62/63), password length (64/65), password (66/67), result (68)
        List<byte[]> written = scale.getWrites(UUID_IBT_WRITE);
        int first = written.size();
        // A short idle follows each reply so the SDK can write its next command before the next
        // reply arrives.
        for (int reply : new int[]{0x61, 0x63, 0x65, 0x67, 0x68}) {
            assertTrue(scale.sendNotification(UUID_IBT_READ, CmdBuilder.buildCmd(reply, 0x01)));
            ApiTestSupport.idle(10);
        }
        written = scale.getWrites(UUID_IBT_WRITE);
        StringBuilder heads = new StringBuilder();
        for (byte[] w : written.subList(first - 1, written.size())) heads.append(String.format("%02X ", w[0]));
        // Five replies yield four new writes (62, 64, 66 and 69), so one reply gets no write of
        // its own; 60 is the start command sent before the replies.
        assertEquals("60 62 64 66 69 ", heads.toString());
        // name and password as the scale got them
        assertEquals("home", new String(written.get(first), 3, 4));
        assertEquals("password1", new String(written.get(first + 2), 3, 9));
        // setting Wi-Fi (state 10), then set (state 11) and the success event
        assertTrue(app.events.toString(), app.events.containsAll(java.util.Arrays.asList("state 10", "state 11",
                "event " + com.qn.device.constant.QNScaleEvent.EVENT_WIFI_BLE_NETWORK_SUCCESS)));
    }
}
