/*
 * Runs a tape ruler through the public API. A connect before any ruler listener is set is refused.
 * Discovery then finds the advertised tape, and the test connects, sends two measurement frames
 * and disconnects. The strings the ruler listener writes into seen are compared as one string, so
 * their order is checked as well. Discovered rulers are collected by overriding the discover
 * callback of the shared event helper.
 */
package com.qn.device.out;

import static com.qn.device.out.ApiTestSupport.ad;
import static com.qn.device.out.ApiTestSupport.record;
import static com.qn.device.out.ApiTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravanex.stub.StubScale;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A tape ruler found by discovery, connected, measuring, disconnected. */
@RunWith(RobolectricTestRunner.class)
public class RulerTest {

    @After
    public void tearDown() {
        ApiTestSupport.shutdown();
    }

    private static final UUID SERVICE = UUID.fromString("0783B03E-8535-B5A0-7140-A304D2495CB7");
    private static final UUID MEASURE = UUID.fromString("0783B03E-8535-B5A0-7140-A304D2495CB8");
    private static final String MAC = "C1:00:00:00:00:81";

    /** The tape's 20-byte frame: '*', five ASCII digits, save flag at 17, unit at 18 ('M' cm, 'I' inch), '\n'. */
    private static byte[] frame(String digits, boolean save, char unit) {
        // digits must have at least five ASCII characters or the copy throws; bytes 6 to 16 stay
        // zero.
        byte[] f = new byte[20];
        f[0] = '*';
        System.arraycopy(digits.getBytes(StandardCharsets.US_ASCII), 0, f, 1, 5);
        f[17] = (byte) (save ? 'S' : 'R');
        f[18] = (byte) unit;
        f[19] = '\n';
        return f;
    }

    @Test
    public void rulerMeasuresThroughTheFacade() throws Exception {
        QNBleApi api = ApiTestSupport.readyApi();
        ApiTestSupport.Result result = new ApiTestSupport.Result();
        List<String> seen = new ArrayList<>();
        List<QNBleRulerDevice> rulers = new ArrayList<>();
        DiscoveryTest.RulerEvents rulerListener = new DiscoveryTest.RulerEvents(seen) {
            @Override public void onRulerDeviceDiscover(QNBleRulerDevice device) { rulers.add(device); }
        };
        QNBleRulerDevice unseen = new QNBleRulerDevice();
        unseen.setMac(MAC);
        // The ruler is built by hand from a MAC only; with no ruler listener set yet, the connect
        // is refused.
        api.connectRulerDevice(unseen, result);
        assertEquals(CheckStatus.ERROR_MISS_DATA_LISTENER.getCode(), result.code);

        StubScale tape = new StubScale(MAC, "QN-Tape").addService(SERVICE, MEASURE);
        api.setBleRulerListener(rulerListener);
        // A discovery listener whose callbacks do nothing; rulers reach the test through the ruler
        // listener's discover callback instead.
        api.setBleDeviceDiscoveryListener(new QNBleDeviceDiscoveryListener() {
            @Override public void onDeviceDiscover(QNBleDevice device) { }
            @Override public void onStartScan() { }
            @Override public void onStopScan() { }
            @Override public void onScanFail(int code) { }
            @Override public void onBroadcastDeviceDiscover(QNBleBroadcastDevice device) { }
            @Override public void onKitchenDeviceDiscover(QNBleKitchenDevice device) { }
        });
        api.startBleDeviceDiscovery(result);
        // The advertisement holds only flags and the complete local name "QN-Tape", which is
        // enough for the tape to be reported as a ruler.
        tape.advertise(record(ad(0x01, 0x06), ad(0x09, text("QN-Tape"))), -50);
        ApiTestSupport.idleUntil(() -> !rulers.isEmpty());
        api.stopBleDeviceDiscovery(result);

        api.connectRulerDevice(rulers.get(0), result);
        assertEquals(CheckStatus.OK.getCode(), result.code);
        ApiTestSupport.idle(10);
        // An unsaved frame ('R') is expected as a live reading and a saved one ('S') as a result:
        // "12345" in cm gives live 123.4, and "01234" in inches gives result 1.23.
        assertTrue(tape.sendNotification(MEASURE, frame("12345", false, 'M')));
        assertTrue(tape.sendNotification(MEASURE, frame("01234", true, 'I')));
        ApiTestSupport.idle(10);
        api.disconnectRulerDevice(rulers.get(0), result);
        // Gives the disconnect time to finish before the events are read.
        ApiTestSupport.idle(300);

        assertEquals(CheckStatus.OK.getCode(), result.code);
        // Only the first five events are compared, so any later ones do not fail the test.
        assertEquals("[ruler connecting, ruler connected, ruler live 123.4 QNBleRulerUnitCM, "
                + "ruler result 1.23 QNBleRulerUnitIN, ruler disconnected]", seen.subList(0, 5).toString());
    }
}
