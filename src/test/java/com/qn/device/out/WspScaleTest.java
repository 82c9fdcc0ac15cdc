/*
 * Exercises QNBleApi against StubScale peripherals laid out like WSP scales. Each test builds a
 * device from an advertising record made with the ApiTestSupport helpers, sets a WspEvents object
 * as both listeners, connects, and idles the looper so the SDK's traffic with the peripheral runs.
 * It then checks result codes, the bytes written to characteristics and descriptors, and the
 * recorded events. The three tests cover user registration and later commands, notification
 * switches across a disconnect of a new-protocol scale, and coordinate strings under a German
 * default locale.
 */
package com.qn.device.out;

import static com.qn.device.out.ApiTestSupport.ad;
import static com.qn.device.out.ApiTestSupport.record;
import static com.qn.device.out.ApiTestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravanex.stub.StubScale;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNWspScaleDataListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** A WSP (Wi-Fi + Bluetooth) scale: a user registered on it, then its user and setting commands. */
@RunWith(RobolectricTestRunner.class)
public class WspScaleTest {

    @After
    public void tearDown() {
        // Runs after every test, including failed ones.
        ApiTestSupport.shutdown();
    }

    private static final String MAC = "C4:AA:01:02:03:61";
    /**
     * Characteristic 2a9f of service 181c; the user-registration requests and the scale's answer
     * travel on it.
     */
    private static final UUID USER_CONTROL = uuid("2a9f");

    private static UUID uuid(String shortUuid) {
        // Expands a 16-bit UUID into the Bluetooth base UUID, e.g. "2a9f" becomes
        // 00002a9f-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    private static byte[] last(List<byte[]> writes) {
        // Throws on an empty list, since get(-1) is out of range.
        return writes.get(writes.size() - 1);
    }

    /** The notification switches the SDK wrote, in order. */
    private static List<StubScale.Write> descriptorWrites(StubScale scale) {
        // Copies first so removeIf leaves the list from getWrites untouched; writes with no
        // descriptor are characteristic writes and drop out, leaving descriptor writes in their
        // order.
        List<StubScale.Write> writes = new ArrayList<>(scale.getWrites());
        writes.removeIf(write -> write.descriptor == null);
        return writes;
    }

    /** The GATT layout of a WSP scale. */
    static StubScale wspScale(String mac) {
        StubScale scale = new StubScale(mac, "QN-WSP");
        // The first argument of each addService is the service and the rest are its
        // characteristics.
        scale.addService(uuid("1805"), uuid("2a2b"), uuid("fff1"), uuid("fff2"));
        scale.addService(uuid("181c"), USER_CONTROL, uuid("2a8c"), uuid("2a8e"), uuid("2a85"), uuid("2a80"));
        scale.addService(uuid("181d"), uuid("2a9d"), uuid("2a9e"));
        scale.addService(uuid("181b"), uuid("2a9c"), uuid("2a9b"), uuid("ffe1"), uuid("ffe2"));
        return scale;
    }

    /** An old-protocol WSP scale (type 131): weight-scale service 181d, manufacturer 0xffff. */
    static byte[] wspRecord() {
        // AD types: 0x01 flags, 0x09 complete name, 0x03 complete 16-bit UUID list with 0x181d low
        // byte first, 0xff manufacturer data.
        return record(ad(0x01, 0x06), ad(0x09, text("QN-WSP")), ad(0x03, 0x1d, 0x18),
                ad(0xff, 0xff, 0xff, 0x00, 0x03, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
    }

    /**
     * Records each callback as a string in events and keeps the last registered user for the
     * assertions.
     */
    static class WspEvents extends Recorder implements QNWspScaleDataListener {
        QNUser registered;
        @Override public void wspRegisterUserComplete(QNBleDevice d, QNUser user) { registered = user; events.add("registered " + user.getIndex()); }
        @Override public void wspLocationSyncStatus(QNBleDevice d, boolean sync) { events.add("location " + sync); }
        @Override public void wspReadSnComplete(QNBleDevice d, String sn) { events.add("sn " + sn); }
        @Override public void wspRestoreFactorySettings(QNBleDevice d, boolean result) { events.add("reset " + result); }
        @Override public String wspGetLastDataHmac(QNBleDevice d, QNUser user) { return null; }
    }

    @Test
    public void userIsRegisteredOnTheScaleAndItsCommandsGoOut() throws Exception {
        QNBleApi api = ApiTestSupport.readyApi();
        ApiTestSupport.Result result = new ApiTestSupport.Result();
        StubScale scale = wspScale(MAC);
        QNBleDevice device = api.buildDevice(scale.getDevice(), -50, wspRecord(), result);
        assertEquals(140, device.getDeviceType());
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -28);
        // The 0x1234 argument is the secret that appears low byte first, as 0x34 0x12, in the
        // user-control writes below.
        QNUser user = api.buildUser("u1", 170, "female", birthday.getTime(), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE,
                0, 0, 0x1234, result);
        WspEvents app = new WspEvents();
        api.setBleConnectionChangeListener(app);
        api.setDataListener(app);

        QNWspConfig config = new QNWspConfig();
        config.setCurUser(user);
        config.setRegist(true);
        config.setChange(true);
        api.connectWspDevice(device, config, result);
        // Asking to register and to change in one config is rejected.
        assertEquals(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), result.code);
        config.setChange(false);
        // A Wi-Fi config whose first argument is empty is rejected as well.
        config.setWifiConfig(new QNWiFiConfig("", "12345678"));
        api.connectWspDevice(device, config, result);
        assertEquals(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), result.code);
        config.setWifiConfig(null);
        api.connectWspDevice(device, config, result);
        assertEquals(CheckStatus.OK.getCode(), result.code);
        ApiTestSupport.idle(10);

        // not yet registered: the SDK asks the scale to register the user's secret; the scale answers index 3
        assertArrayEquals(new byte[]{0x01, 0x34, 0x12}, scale.getWrites(USER_CONTROL).get(0));
        assertTrue(scale.sendNotification(USER_CONTROL, new byte[]{0x20, 0x01, 0x01, 0x03}));
        ApiTestSupport.idle(10);
        assertTrue(app.events.toString(), app.events.contains("registered 3"));
        assertEquals("u1", app.registered.getUserId());
        // then the new user is visited with that index and its secret
        assertArrayEquals(new byte[]{0x02, 0x03, 0x34, 0x12}, scale.getWrites(USER_CONTROL).get(1));

        // Baseline, so the final check can see that the reset sent new writes.
        int writes = scale.getWrites().size();
        api.deleteScaleUsers(Collections.singletonList(2), result);
        assertEquals(CheckStatus.OK.getCode(), result.code);
        api.setBabyCarryingModelSwitch(true, result);
        // baby carrying is a user-scale (VA) setting
        assertEquals(CheckStatus.ERROR_DEVICE_TYPE.getCode(), result.code);
        api.restoreFactorySettingsCallback(result);
        // the scale has not said yet that it can be reset
        assertEquals(CheckStatus.ERROR_DEVICE_TYPE.getCode(), result.code);
        // its function report: units kg..st, reset supported, fat measuring can be switched
        assertTrue(scale.sendNotification(uuid("fff1"), new byte[]{0x20, 0x10, 0x1F, 0x01, 0x00, 0x00, 0x00, 0x04, 0x00}));
        ApiTestSupport.idle(10);
        // closing fat measuring sets bit 0 of the switch frame, keeping it durable sets bit 1
        api.setFatMeasurementSwitch(true, false, result);
        assertEquals(CheckStatus.OK.getCode(), result.code);
        ApiTestSupport.idle(10);
        // In both expected frames the last byte is the sum of the first two: 0x19 + 0x01 = 0x1A
        // here, and 0x19 + 0x02 = 0x1B below.
        assertArrayEquals(new byte[]{0x19, 0x01, 0x1A}, last(scale.getWrites(uuid("ffe2"))));
        // Fat measuring left open but kept durable sets bit 1 only, so the middle byte is 0x02.
        api.setFatMeasurementSwitch(false, true, result);
        ApiTestSupport.idle(10);
        assertArrayEquals(new byte[]{0x19, 0x02, 0x1B}, last(scale.getWrites(uuid("ffe2"))));
        // After the function report the reset is accepted, unlike the same call before it.
        api.restoreFactorySettingsCallback(result);
        assertEquals(CheckStatus.OK.getCode(), result.code);
        ApiTestSupport.idle(10);
        assertTrue(scale.getWrites().toString(), scale.getWrites().size() > writes);
    }

    @Test
    public void newWspScaleDisconnectedTurnsOffTheNotificationsItTurnedOn() throws Exception {
        QNBleApi api = ApiTestSupport.readyApi();
        ApiTestSupport.Result result = new ApiTestSupport.Result();
        StubScale scale = new StubScale("C4:AA:01:02:03:63", "QN-WSP");
        // Service ffa0 with four characteristics, and none of the 18xx services that wspScale
        // adds.
        scale.addService(uuid("ffa0"), uuid("ffa1"), uuid("ffa2"), uuid("ffa3"), uuid("ffa4"));
        // a new-protocol WSP scale (type 132): service ffa0
        byte[] record = record(ad(0x01, 0x06), ad(0x09, text("QN-WSP")), ad(0x03, 0xa0, 0xff),
                ad(0xff, 0xff, 0xff, 0x00, 0x03, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        QNBleDevice device = api.buildDevice(scale.getDevice(), -50, record, result);
        assertTrue(device.isNewWspScale());
        WspEvents app = new WspEvents();
        api.setBleConnectionChangeListener(app);
        api.setDataListener(app);
        api.connectDevice(device, ApiTestSupport.user(api, "u1"), result);
        assertEquals(CheckStatus.OK.getCode(), result.code);
        ApiTestSupport.idle(10);
        List<StubScale.Write> writes = descriptorWrites(scale);
        // Notifications are switched on for ffa2 first, then for ffa4.
        assertEquals(uuid("ffa2"), writes.get(0).characteristic);
        assertEquals(uuid("ffa4"), writes.get(1).characteristic);
        int enabled = writes.size();

        api.disconnectDevice(device, result);
        ApiTestSupport.idle(10);
        writes = descriptorWrites(scale);
        assertEquals(writes.toString(), uuid("ffa2"), writes.get(enabled).characteristic);
        // {0, 0} is the Bluetooth client configuration value that switches off both notifications
        // and indications.
        assertArrayEquals(new byte[]{0, 0}, writes.get(enabled).value);
        // ffa4 is switched off second, in the same order in which it was switched on.
        assertEquals(uuid("ffa4"), writes.get(enabled + 1).characteristic);
    }

    @Test
    public void bowScaleCoordinatesKeepTheirDotUnderADecimalComma() throws Exception {
        QNBleApi api = ApiTestSupport.readyApi();
        ApiTestSupport.Result result = new ApiTestSupport.Result();
        StubScale scale = wspScale("C4:AA:01:02:03:62");
        // manufacturer byte 8, bit 3: the scale speaks the bow protocol
        byte[] bow = record(ad(0x01, 0x06), ad(0x09, text("QN-WSP")), ad(0x03, 0x1d, 0x18),
                ad(0xff, 0xff, 0xff, 0x00, 0x03, 0, 0, 0, 0, 0, 0, 0x08, 0, 0, 0, 0, 0, 0));
        QNBleDevice device = api.buildDevice(scale.getDevice(), -50, bow, result);
        WspEvents app = new WspEvents();
        api.setBleConnectionChangeListener(app);
        api.setDataListener(app);
        QNWspConfig config = new QNWspConfig();
        config.setLongitude("12.3");
        config.setLatitude("-5.5");
        Locale locale = Locale.getDefault();
        // The German default locale formats decimals with a comma, which the expected strings must
        // not contain.
        Locale.setDefault(Locale.GERMANY);
        try {
            api.connectWspDevice(device, config, result);
        } finally {
            // Restored in finally so the changed default cannot leak into later tests, even if
            // connect throws.
            Locale.setDefault(locale);
        }
        assertEquals(CheckStatus.OK.getCode(), result.code);
        ApiTestSupport.idle(10);
        // Connect rewrote the config's strings as a sign, three integer digits, a dot and four
        // decimals: 12.3 gives +012.3000 and -5.5 gives -005.5000.
        assertEquals("+012.3000", config.getLongitude());
        assertEquals("-005.5000", config.getLatitude());
    }
}
