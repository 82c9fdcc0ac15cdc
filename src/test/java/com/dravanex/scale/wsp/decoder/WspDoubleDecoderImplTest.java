/*
 * Feeds raw WSP characteristic values straight into WspDoubleDecoderImpl, with no Bluetooth stack,
 * and checks which callbacks it makes and which records it stores. Callback invocations are
 * captured in a CallRecorder that the tests query by method name; clearing its call list separates
 * the phases of a test. The Wi-Fi test advances the fake clock so the decoder's retry timers fire.
 */
package com.dravanex.scale.wsp.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dravanex.scale.decoder.CallRecorder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * WSP scale notifications (user-data 2a9f, weight 2a9d, body composition 2a9c, fields
 * little-endian) fed to WspDoubleDecoderImpl.
 */
@RunWith(RobolectricTestRunner.class)
public class WspDoubleDecoderImplTest {

    /**
     * Every call on the WSPDecoderCallBack built from this recorder is logged here, with its
     * arguments, in call order.
     */
    private final CallRecorder rec = new CallRecorder();
    private BleUser user;
    private WspDoubleDecoderImpl decoder;

    @Before
    public void setUp() {
        BleScale scale = new BleScale();
        scale.setMac("C4:AA:01:02:03:04");
        user = new BleUser();
        user.setUserId("user-1");
        user.setHeight(170);
        // The same user object is handed to the decoder, which is how a test can see the index the
        // decoder writes back.
        decoder = new WspDoubleDecoderImpl(scale, user, CallRecorder.create(WSPDecoderCallBack.class, rec));
    }

    /**
     * The bytes are taken as int varargs so values above 127 need no cast; each one is cut to its
     * low 8 bits.
     */
    private void notify(String uuid16, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                UUID.fromString("0000" + uuid16 + "-0000-1000-8000-00805f9b34fb"), 0, 0);
        c.setValue(value);
        // Decoding is selected by the characteristic UUID alone; the second argument is always 0
        // here.
        decoder.decode(c, 0);
    }

    @Test
    public void registersUserAndReportsAFullScale() {
        notify("2a9f", 0x20, 0x01, 0x01, 0x03); // register reply: success, index 3
        UserRegisterResult result = (UserRegisterResult) rec.only("getUserRegisterResult")[0];
        assertTrue(result.isSuccess());
        assertEquals(3, result.getUserIndex());
        assertEquals("user-1", result.getUserId());
        // A successful registration stores the new index on the shared BleUser as well as in the
        // result.
        assertEquals(3, user.getUserIndex());
        // only() requires exactly one visitUser call: a successful registration is followed by
        // visiting the user.
        rec.only("visitUser");

        rec.calls.clear();
        notify("2a9f", 0x20, 0x01, 0x00); // register reply: refused (scale full)
        assertFalse(((UserRegisterResult) rec.only("getUserRegisterResult")[0]).isSuccess());
        assertTrue(rec.named("visitUser").isEmpty());
    }

    @Test
    public void storedRecordIsBuiltFromWeightAndCompositionPackets() {
        // Two days back, read in UTC; MONTH is zero-based, hence the +1 before it goes into the
        // packet.
        Calendar t = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        t.add(Calendar.DAY_OF_MONTH, -2);
        int y = t.get(Calendar.YEAR), mo = t.get(Calendar.MONTH) + 1, d = t.get(Calendar.DAY_OF_MONTH);
        int h = t.get(Calendar.HOUR_OF_DAY), mi = t.get(Calendar.MINUTE), s = t.get(Calendar.SECOND);

        // flags 0x30: stored record, not real-time; weight 1300 x 0.05 kg; time; user 3; BMI 22.5
        notify("2a9d", 0x30, 1300 & 0xFF, 1300 >> 8, y & 0xFF, y >> 8, mo, d, h, mi, s, 3, 225, 0);
        // composition in two packets: fat 25.3 %, same time, resistances 500 / 450 ohm
        notify("2a9c", 0, 0, 253, 0, y & 0xFF, y >> 8, mo, d, h, mi, s, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // The second composition packet holds the resistances little-endian: 0xF4, 0x01 is 500 and
        // 0xC2, 0x01 is 450.
        notify("2a9c", 0, 0, 0xF4, 0x01, 0xC2, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        // Three packets make exactly one stored record; the composition is merged into the
        // weight's record, not stored as a second one.
        assertEquals(1, decoder.getStoreList().size());
        ScaleMeasuredBean bean = decoder.getStoreList().get(0);
        assertEquals(65.0, bean.getData().getWeight(), 1e-9);
        assertEquals(25.3, bean.getData().getBodyfat(), 1e-9);
        assertEquals(22.5, bean.getData().getBmi(), 1e-9);
        assertEquals(500, bean.getData().getResistance50());
        assertEquals(450, bean.getData().getResistance500());
        assertEquals(3, bean.getUser().getUserIndex());
        // The comparison is in whole seconds, because the packet carries no milliseconds.
        assertEquals(t.getTimeInMillis() / 1000, bean.getData().getMeasureTime().getTime() / 1000);
    }

    @Test
    public void dropsAWeightPacketWithoutTimeAndUser() {
        notify("2a9d", 0x30, 1300 & 0xFF, 1300 >> 8, 0, 0, 0, 0, 0, 0, 0, 0, 0); // 12 bytes, needs 13
        // No callback at all is made for the short packet, not even a partial one.
        assertTrue(rec.names().isEmpty());
        assertTrue(decoder.getStoreList().isEmpty());
    }

    @Test
    public void wifiSetupIsSentAgainAfterTheScaleMissedTheStartCommand() {
        WSPWiFIInfo wifi = new WSPWiFIInfo();
        wifi.setWifiName("home");
        wifi.setWifiPassword("password1");
        wifi.setServerUrl("server.example");
        wifi.setFotaUrl("fota.example");
        wifi.setEncryptionKey("key");

        assertTrue(decoder.sendWIFIInfo(wifi));
        // Ten seconds of fake time lets every resend timer of the setup run out.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // three start commands (96) without a reply, then the set-up gives up
        assertEquals(3, rec.named("onWriteWIFIData").size());
        // After the third unanswered start command the decoder reports the failure once, with code
        // 1242.
        assertEquals(1242, rec.only("getWifiException")[0]);

        rec.calls.clear();
        assertTrue(decoder.sendWIFIInfo(wifi));
        // Idles without moving the clock, so only the immediate first send of the retry runs.
        ShadowLooper.idleMainLooper();
        // the user's retry sends the start command again
        assertEquals(rec.names().toString(), 1, rec.named("onWriteWIFIData").size());
        // The counter left by the failed attempt does not carry over, so a fresh start command
        // (96) is sent.
        assertEquals(96, ((byte[]) rec.named("onWriteWIFIData").get(0).args[0])[0]);
    }
}
