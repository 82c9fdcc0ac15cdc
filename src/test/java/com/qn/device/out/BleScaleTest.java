/*
 * Drives a body scale through the QNBleApi facade the way an app does: a StubScale offers the
 * scale's BLE services, the test sends notification frames as if the scale sent them, and a
 * Recorder collects what reaches the app's listeners. Each test builds the device from an
 * advertisement record, registers listeners, connects, pushes frames and then disconnects.
 * Delivery is not expected inside the calls themselves: every check on app.events or app.data
 * follows an ApiTestSupport.idle call. ScaleConfig.defaultAddedFlag is static state that one test
 * changes and tearDown puts back.
 */
package com.qn.device.out;

import static com.dravanex.scale.constant.BleConst.UUID_BATTERY_INFO_READER;
import static com.dravanex.scale.constant.BleConst.UUID_BATTERY_INFO_SERVICE;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_READ;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_SERVICES;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_WRITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.stub.StubScale;
import com.qn.device.constant.CheckStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.ScaleConfig;

/** A BLE body scale connected through the facade, as an app does it. */
@RunWith(RobolectricTestRunner.class)
public class BleScaleTest {

    /**
     * Runs after every test, so the ScaleConfig.defaultAddedFlag = 1 set in the first test cannot
     * leak into later tests that run in the same JVM.
     */
    @After
    public void tearDown() {
        ApiTestSupport.shutdown();
        ScaleConfig.defaultAddedFlag = 0;
    }

    private static final String MAC = "C4:AA:01:02:03:21";
    /** scale type 0x20: a scale with a battery characteristic */
    private static final int TYPE = 0x20;

    /** 0x10 frame: weight in tenths of a kg (as the 0x12 frame announces), flag 1 = final with resistances. */
    static byte[] weight(int tenths, int flag, int... resistance) {
        // The payload always has seven slots: weight high byte, weight low byte, flag, then up to
        // four resistance bytes; with fewer values the rest stay zero, and more than four make
        // arraycopy throw. For example, weight(725, 1, 0x01, 0xF4, 0x02, 0x08) gives 2, 213, 1, 1,
        // 244, 2, 8, so the resistances read as 0x01F4 = 500 and 0x0208 = 520.
        int[] payload = new int[7];
        payload[0] = tenths >> 8;
        payload[1] = tenths & 0xFF;
        payload[2] = flag;
        System.arraycopy(resistance, 0, payload, 3, resistance.length);
        // CmdBuilder wraps the payload into a frame with command 0x10 and this scale type; the
        // tests never spell out its header bytes.
        return CmdBuilder.buildCmd(0x10, TYPE, payload);
    }

    @Test
    public void bodyScaleMeasurementReachesTheAppListeners() throws Exception {
        QNBleApi api = ApiTestSupport.readyApi();
        Recorder app = new Recorder();
        ApiTestSupport.Result result = new ApiTestSupport.Result();
        StubScale scale = new StubScale(MAC, "QN-Scale");
        scale.addService(UUID_IBT_SERVICES, UUID_IBT_READ, UUID_IBT_WRITE);
        scale.addService(UUID_BATTERY_INFO_SERVICE, UUID_BATTERY_INFO_READER);
        // The battery characteristic is preloaded with 85, the value later expected as "battery
        // 85" in the recorded events.
        scale.setValue(UUID_BATTERY_INFO_READER, new byte[]{85});
        // buildDevice takes the BluetoothDevice, an RSSI of -50 and the advertisement record;
        // result receives the status code, which this test does not check.
        QNBleDevice device = api.buildDevice(scale.getDevice(), -50, ApiTestSupport.bleScaleRecord("QN-Scale"), result);
        QNUser user = ApiTestSupport.user(api, "u1");
        // the added indicators (21..31) shown too
        ScaleConfig.defaultAddedFlag = 1;

        // The first connect happens before any listener is registered and is refused with
        // ERROR_MISS_DATA_LISTENER.
        api.connectDevice(device, user, result);
        assertEquals(CheckStatus.ERROR_MISS_DATA_LISTENER.getCode(), result.code);
        api.setBleConnectionChangeListener(app);
        api.setDataListener(app);
        // Once the listeners are set, a null device is still refused, this time as an illegal
        // argument.
        api.connectDevice(null, user, result);
        assertEquals(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), result.code);
        api.connectDevice(device, user, result);
        assertEquals(CheckStatus.OK.getCode(), result.code);
        // The connected event is checked only after idling, so connectDevice is not expected to
        // report it synchronously.
        ApiTestSupport.idle(10);
        assertTrue(app.events.toString(), app.events.contains("connected"));

        // scale information: weights in tenths; then a live weight and the final one (72.5 kg, 500/520 ohm)
        assertTrue(scale.sendNotification(UUID_IBT_READ, CmdBuilder.buildCmd(0x12, TYPE, 0, 0, 0, 0, 0, 0, 0x05, 0x00, 0x02, 0, 0)));
        assertTrue(scale.sendNotification(UUID_IBT_READ, weight(725, 0)));
        assertTrue(scale.sendNotification(UUID_IBT_READ, weight(725, 1, 0x01, 0xF4, 0x02, 0x08)));
        ApiTestSupport.idle(1000);
        assertTrue(app.events.toString(), app.events.contains("weight 72.5"));
        assertTrue(app.events.toString(), app.events.contains("battery 85"));
        // The first recorded measurement; both frames carry 72.5 kg, so the weight check does not
        // show which of them produced it.
        QNScaleData data = app.data.get(0);
        assertEquals(72.5, data.getWeight(), 1e-9);
        // BMI from the user's 175 cm: 72.5 / 1.75^2 = 23.67
        assertEquals(23.7, data.getItemValue(2), 0.05);
        // body fat computed from the resistances
        assertTrue(data.getItemValue(3) > 0);
        // mineral salt: bone 2.9 kg lies in the 2.7..3.1 band of a 60..75 kg man
        assertEquals(1, data.getItemValue(25), 0);

        // a record the scale stored while offline
        long t = System.currentTimeMillis() / 1000 - 3600 - 946656000;
        // After the leading bytes 1 and 1, the time t goes in low byte first, then the weight 700
        // in tenths as 700 >> 8 = 2 and 700 & 0xFF = 188, which gives the 70.0 kg asserted below.
        assertTrue(scale.sendNotification(UUID_IBT_READ, CmdBuilder.buildCmd(0x23, TYPE, 1, 1,
                (int) t & 0xFF, (int) (t >> 8) & 0xFF, (int) (t >> 16) & 0xFF, (int) (t >> 24) & 0xFF,
                700 >> 8, 700 & 0xFF, 0x01, 0xE0, 0x01, 0xA4)));
        ApiTestSupport.idle(100);
        // A stored record must reach app.stored and must not be counted with the live
        // measurements.
        assertEquals(app.events.toString(), 1, app.stored.size());
        assertEquals(70.0, app.stored.get(0).getWeight(), 1e-9);

        // Disconnecting by an empty MAC string is refused.
        api.disconnectDevice("", result);
        assertEquals(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), result.code);
        // A well-formed MAC that matches no known device is refused as well.
        api.disconnectDevice("C4:AA:FF:FF:FF:FF", result);
        assertEquals(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), result.code);
        // The code is cleared first, so the OK checked after idling can only come from this
        // disconnect.
        result.code = -1;
        api.disconnectDevice(device, result);
        ApiTestSupport.idle(300);
        assertEquals(CheckStatus.OK.getCode(), result.code);
        assertTrue(app.events.toString(), app.events.contains("disconnected"));
        // with no device connected any more, disconnecting by MAC just answers OK
        api.disconnectDevice(MAC, result);
        assertEquals(CheckStatus.OK.getCode(), result.code);
    }

    @Test
    public void listenersSetAgainAndARulerListenerLeaveTheBodyScaleAsItWas() throws Exception {
        QNBleApi api = ApiTestSupport.readyApi();
        Recorder app = new Recorder();
        ApiTestSupport.Result result = new ApiTestSupport.Result();
        StubScale scale = new StubScale(MAC, "QN-Scale");
        scale.addService(UUID_IBT_SERVICES, UUID_IBT_READ, UUID_IBT_WRITE);
        // This scale offers no battery service, so this test only looks at measurement count and
        // disconnection.
        QNBleDevice device = api.buildDevice(scale.getDevice(), -50, ApiTestSupport.bleScaleRecord("QN-Scale"), result);
        // the app also listens for tape rulers, and sets its data listener again once connected
        api.setBleConnectionChangeListener(app);
        api.setDataListener(app);
        // The ruler listener is given its own throwaway list, because its events are not checked
        // here.
        api.setBleRulerListener(new DiscoveryTest.RulerEvents(new java.util.ArrayList<>()));
        api.connectDevice(device, ApiTestSupport.user(api, "u1"), result);
        assertEquals(CheckStatus.OK.getCode(), result.code);
        ApiTestSupport.idle(10);
        // The data listener is set a second time while connected; the count of one below shows
        // that this does not cause the measurement to be delivered twice.
        api.setDataListener(app);

        assertTrue(scale.sendNotification(UUID_IBT_READ, CmdBuilder.buildCmd(0x12, TYPE, 0, 0, 0, 0, 0, 0, 0x05, 0x00, 0x02, 0, 0)));
        assertTrue(scale.sendNotification(UUID_IBT_READ, weight(725, 1, 0x01, 0xF4, 0x02, 0x08)));
        ApiTestSupport.idle(1000);
        // one measurement, told once
        assertEquals(app.events.toString(), 1, app.data.size());

        // the body scale is disconnected, not just reported so
        api.disconnectDevice(device, result);
        // OK and the "disconnected" event are checked only after idling, because the disconnect
        // completes asynchronously.
        ApiTestSupport.idle(300);
        assertEquals(CheckStatus.OK.getCode(), result.code);
        assertTrue(app.events.toString(), app.events.contains("disconnected"));
    }
}
