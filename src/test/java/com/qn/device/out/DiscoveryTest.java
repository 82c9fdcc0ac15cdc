/*
 * Checks that one discovery run sorts advertisements by kind: body scales and broadcast and
 * kitchen scales go to the QNBleDeviceDiscoveryListener callbacks, and tape rulers go to the
 * QNBleRulerListener. Both listeners write formatted strings into one shared list, which the test
 * polls until enough events have come and then searches. A second test checks the
 * advertise-permission check that startBleDeviceDiscovery makes, and how setIgnoreAdvertise
 * removes it. RulerEvents is shared with other tests that need a ruler listener.
 */
package com.qn.device.out;

import static com.qn.device.out.ApiTestSupport.ad;
import static com.qn.device.out.ApiTestSupport.record;
import static com.qn.device.out.ApiTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.dravanex.stub.StubScale;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleRulerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Discovery turns advertisements into scale, broadcast, kitchen and ruler devices. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    @After
    public void tearDown() {
        ApiTestSupport.shutdown();
    }

    /**
     * JUnit builds a new instance for each test method, so this list starts empty every time.
     */
    private final List<String> seen = new ArrayList<>();

    /**
     * Each callback adds one string; the device lines hold the MAC plus a type number or a weight,
     * which the assertions compare as text.
     */
    private final QNBleDeviceDiscoveryListener listener = new QNBleDeviceDiscoveryListener() {
        @Override public void onDeviceDiscover(QNBleDevice device) { seen.add("scale " + device.getMac() + " " + device.getDeviceType()); }
        @Override public void onStartScan() { seen.add("start"); }
        @Override public void onStopScan() { seen.add("stop"); }
        @Override public void onScanFail(int code) { seen.add("fail " + code); }
        @Override public void onBroadcastDeviceDiscover(QNBleBroadcastDevice device) { seen.add("broadcast " + device.getMac() + " " + device.getWeight()); }
        @Override public void onKitchenDeviceDiscover(QNBleKitchenDevice device) { seen.add("kitchen " + device.getMac()); }
    };

    /**
     * The ruler listener shares the same list, so ruler discoveries interleave with scale events
     * in the order they arrive.
     */
    private final QNBleRulerListener rulerListener = new RulerEvents(seen);

    /** QN-S3 broadcast scale: steady, kg, 65.43 kg, model 0001 (the 0201060609 layout ScaleBleUtils reads). */
    static byte[] broadcastRecord() {
        // Also used by BroadcastAndKitchenTest; the bytes are fixed, so the weight 65.43 read from
        // them is the same in both tests.
        return record(ad(0x01, 0x06), ad(0x09, text("QN-S3")),
                ad(0xff, 0xff, 0xff, 0, 0, 0, 0, 0, 0, 0x03, 0x8F, 0x19, 0xF4, 0x01, 1, 1, 0x01, 0x00, 0x12, 0x34));
    }

    @Test
    public void advertisementsBecomeDevicesOnTheListener() throws Exception {
        QNBleApi api = ApiTestSupport.readyApi();
        ApiTestSupport.Result result = new ApiTestSupport.Result();
        // Starting discovery with no discovery listener is refused before any scan begins.
        api.startBleDeviceDiscovery(result);
        assertEquals(CheckStatus.ERROR_MISS_DISCOVERY_LISTENER.getCode(), result.code);

        api.setBleDeviceDiscoveryListener(listener);
        // Without a ruler listener, the tape advertisement below would have nowhere to be
        // reported.
        api.setBleRulerListener(rulerListener);
        api.startBleDeviceDiscovery(result);
        assertEquals(CheckStatus.OK.getCode(), result.code);

        // Each StubScale advertises one record at RSSI -50; one advertisement per kind is enough
        // to produce one discovery entry each.
        new StubScale("C4:AA:00:00:00:01", "QN-Scale").advertise(ApiTestSupport.bleScaleRecord("QN-Scale"), -50);
        new StubScale("C4:AA:00:00:00:02", "QN-S3").advertise(broadcastRecord(), -50);
        // The kitchen record carries manufacturer data but no flags structure, unlike the other
        // three.
        new StubScale("C4:AA:00:00:00:03", "KitchenScale").advertise(
                record(ad(0xff, 0x7A, 0x5F, 0, 0x01, 0xF4, 1, 0x00, 0x01, 0x83, 0, 0, 0, 0, 0, 0, 0), ad(0x09, text("KitchenScale"))), -50);
        // The tape record has only flags and a name, yet it is expected as "ruler ... 0001".
        new StubScale("C4:AA:00:00:00:04", "QN-Tape").advertise(record(ad(0x01, 0x06), ad(0x09, text("QN-Tape"))), -50);
        // Waits until at least six entries have arrived; the checks below only test that each
        // expected entry is present, not how many times or in what order.
        ApiTestSupport.idleUntil(() -> seen.size() >= 6);

        assertTrue(seen.toString(), seen.contains("start"));
        // 100 is the device type as getDeviceType returns it, compared here as text.
        assertTrue(seen.toString(), seen.contains("scale C4:AA:00:00:00:01 100"));
        assertTrue(seen.toString(), seen.contains("broadcast C4:AA:00:00:00:02 65.43"));
        assertTrue(seen.toString(), seen.contains("kitchen C4:AA:00:00:00:03"));
        assertTrue(seen.toString(), seen.contains("ruler C4:AA:00:00:00:04 0001"));

        api.stopBleDeviceDiscovery(result);
        // stopBleDeviceDiscovery reports onStopScan asynchronously, so the test polls for "stop"
        // instead of asserting straight away.
        ApiTestSupport.idleUntil(() -> seen.contains("stop"));
        assertTrue(seen.toString(), seen.contains("stop"));
    }

    @Test
    public void ignoreAdvertiseDropsTheAdvertisePermissionFromTheCheck() throws Exception {
        QNBleApi api = ApiTestSupport.readyApi();
        api.setBleDeviceDiscoveryListener(listener);
        Application app = RuntimeEnvironment.getApplication();
        // Only the advertise permission is denied; the rest of what readyApi grants stays in
        // place.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        ApiTestSupport.Result result = new ApiTestSupport.Result();
        api.setIgnoreAdvertise(false);
        api.startBleDeviceDiscovery(result);
        // With the advertise permission required and denied, discovery is refused with
        // ERROR_BLUETOOTH_CLOSED and not a permission-specific code.
        assertEquals(CheckStatus.ERROR_BLUETOOTH_CLOSED.getCode(), result.code);
        api.setIgnoreAdvertise(true);
        api.startBleDeviceDiscovery(result);
        // The flag is set back to false before the assertion, so it is restored whether the
        // assertion passes or fails.
        api.setIgnoreAdvertise(false);
        assertEquals(CheckStatus.OK.getCode(), result.code);
    }

    /** Records ruler events in the same list. */
    static class RulerEvents implements QNBleRulerListener {
        /**
         * The list is the caller's own, not a copy, so events land wherever the caller reads.
         */
        final List<String> seen;

        RulerEvents(List<String> seen) {
            this.seen = seen;
        }

        /**
         * Discovery lines carry the MAC and getModeId, as in "ruler <mac> 0001"; live and result
         * data carry value and unit.
         */
        @Override public void onRulerDeviceDiscover(QNBleRulerDevice device) { seen.add("ruler " + device.getMac() + " " + device.getModeId()); }
        @Override public void onRulerConnecting(QNBleRulerDevice device) { seen.add("ruler connecting"); }
        @Override public void onRulerConnected(QNBleRulerDevice device) { seen.add("ruler connected"); }
        @Override public void onRulerDisconnected(QNBleRulerDevice device) { seen.add("ruler disconnected"); }
        @Override public void onRulerConnectFail(QNBleRulerDevice device) { seen.add("ruler fail"); }
        @Override public void onGetReceiveRealTimeData(QNBleRulerData data, QNBleRulerDevice device) { seen.add("ruler live " + data.getValue() + " " + data.getUnit()); }
        @Override public void onGetReceiveResultData(QNBleRulerData data, QNBleRulerDevice device) { seen.add("ruler result " + data.getValue() + " " + data.getUnit()); }
    }
}
