/*
 * Checks a height scale end to end: discovery finds it and reports device type 160 and model 0005,
 * connectDevice routes it to the height-scale handling, and notification frames on the
 * height-scale read characteristic turn into app events. A reading with no height gives a failure
 * state and no data; a later reading with a height gives one QNScaleData that holds both the
 * weight and the height. frame builds the fixed measurement frames that carry the three values.
 */
package com.qn.device.out;

import static com.qn.device.out.ApiTestSupport.ad;
import static com.qn.device.out.ApiTestSupport.record;
import static com.qn.device.out.ApiTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravanex.heightscale.constant.HeightScaleConstant;
import com.dravanex.stub.StubScale;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A height scale found by discovery and connected as the facade routes it (device type 160). */
@RunWith(RobolectricTestRunner.class)
public class HeightScaleTest {

    @After
    public void tearDown() {
        ApiTestSupport.shutdown();
    }

    /**
     * One MAC serves both the advertisement and the connection, so the discovered device maps to
     * this StubScale.
     */
    private static final String MAC = "C1:00:00:00:00:91";

    /** A 0x10 measurement frame: weight in 0.01 kg, state, height in 0.1 cm, height mode. */
    private static byte[] frame(int weightCenti, int state, int heightDeci) {
        // Values are split big-endian and cut to bytes: 7050 gives 0x1B, 0x8A and 1755 gives 0x06,
        // 0xDB, read back as 70.50 kg and 175.5 cm; values above 65535 lose their high bits.
        return new byte[]{0x10, 19, 1, (byte) (weightCenti >> 8), (byte) weightCenti, (byte) state,
                0, 0, 0, 0, 0, (byte) (heightDeci >> 8), (byte) heightDeci, 0, 0, 0, 1, 0, 0};
    }

    @Test
    public void heightAndWeightReachTheDataListener() throws Exception {
        QNBleApi api = ApiTestSupport.readyApi();
        ApiTestSupport.Result result = new ApiTestSupport.Result();
        StubScale scale = new StubScale(MAC, "QN-HS").addService(HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES,
                HeightScaleConstant.UUID_HEIGHT_SCALE_READ, HeightScaleConstant.UUID_HEIGHT_SCALE_WRITE);
        List<QNBleDevice> found = new ArrayList<>();
        // Only onDeviceDiscover matters; every discovered body-type device is kept, and the test
        // uses the first one.
        api.setBleDeviceDiscoveryListener(new QNBleDeviceDiscoveryListener() {
            @Override public void onDeviceDiscover(QNBleDevice device) { found.add(device); }
            @Override public void onStartScan() { }
            @Override public void onStopScan() { }
            @Override public void onScanFail(int code) { }
            @Override public void onBroadcastDeviceDiscover(QNBleBroadcastDevice device) { }
            @Override public void onKitchenDeviceDiscover(QNBleKitchenDevice device) { }
        });
        Recorder app = new Recorder();
        api.setBleConnectionChangeListener(app);
        api.setDataListener(app);
        api.startBleDeviceDiscovery(result);
        // QN-HS, manufacturer 0xffff: model 0005, payload byte 11 = 0x50 (the scale measures impedance)
        scale.advertise(record(ad(0x01, 0x06), ad(0x09, text("QN-HS")),
                ad(0xff, 0xff, 0xff, 0x00, 0x05, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x50)), -50);
        ApiTestSupport.idleUntil(() -> !found.isEmpty());
        // Discovery is stopped once the scale is found, before connecting.
        api.stopBleDeviceDiscovery(result);
        QNBleDevice device = found.get(0);
        assertEquals(160, device.getDeviceType());
        assertEquals("0005", device.getModeId());

        // The listeners were set before discovery, so this connect is accepted straight away.
        api.connectDevice(device, ApiTestSupport.user(api, "u1"), result);
        assertEquals(CheckStatus.OK.getCode(), result.code);
        ApiTestSupport.idle(10);
        // scale info: weights in 0.01 kg, no stored records
        assertTrue(scale.sendNotification(HeightScaleConstant.UUID_HEIGHT_SCALE_READ,
                new byte[]{0x12, 15, 1, 0, 0, 0, 0, 0, 0, 2, 1, 3, 0, 0, 0}));
        // The scale-info frame is given time to be handled before any measurement frame is sent.
        ApiTestSupport.idle(700);
        // no height measured: the app hears of the failure (state 14) and gets no data
        assertTrue(scale.sendNotification(HeightScaleConstant.UUID_HEIGHT_SCALE_READ, frame(7050, 4, 0)));
        ApiTestSupport.idle(10);
        // State 4 with a height of 0 shows up as the event "state 14", and no measurement is
        // delivered.
        assertTrue(app.events.toString(), app.events.contains("state 14"));
        assertTrue(app.data.isEmpty());

        // A frame with state 0 comes first, then the state 4 frame with a height; only the latter
        // is expected to produce data.
        assertTrue(scale.sendNotification(HeightScaleConstant.UUID_HEIGHT_SCALE_READ, frame(7050, 0, 0)));
        assertTrue(scale.sendNotification(HeightScaleConstant.UUID_HEIGHT_SCALE_READ, frame(7050, 4, 1755)));
        ApiTestSupport.idle(10);
        assertTrue(app.events.toString(), app.events.contains("weight 70.5"));
        assertEquals(app.events.toString(), 1, app.data.size());
        assertEquals(70.5, app.data.get(0).getWeight(), 1e-9);
        // The height comes from the frame, 1755 tenths giving 175.5 cm, not from the user profile.
        assertEquals(175.5, app.data.get(0).getHeight(), 1e-9);
    }
}
