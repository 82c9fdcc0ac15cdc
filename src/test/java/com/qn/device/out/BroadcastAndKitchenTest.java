/*
 * Covers the two devices that are not ordinary BLE body scales. A broadcast scale is measured from
 * its advertisement alone: buildBroadcastDevice reads the weight, and generateScaleData combines
 * it with a user profile with no connection. A BLE kitchen scale is built from its advertisement,
 * connected once a kitchen data listener exists, fed one weight notification and then
 * disconnected. The kitchen listener records its callbacks as strings, so the last assertion
 * checks both which events came and in what order.
 */
package com.qn.device.out;

import static com.dravanex.scale.constant.BleConst.UUID_IBT_READ_1;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_SERVICES_1;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_WRITE_1;
import static com.qn.device.out.ApiTestSupport.ad;
import static com.qn.device.out.ApiTestSupport.record;
import static com.qn.device.out.ApiTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.stub.StubScale;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNBleKitchenDataListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A broadcast scale measured from its advertisement, a BLE kitchen scale connected. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastAndKitchenTest {

    /**
     * Runs after every test so each one starts from the state that ApiTestSupport.readyApi sets
     * up.
     */
    @After
    public void tearDown() {
        ApiTestSupport.shutdown();
    }

    @Test
    public void broadcastScaleMeasurementComesFromTheAdvertisement() throws Exception {
        QNBleApi api = ApiTestSupport.readyApi();
        ApiTestSupport.Result result = new ApiTestSupport.Result();
        StubScale scale = new StubScale("C4:AA:01:02:03:51", "QN-S3");
        QNUser user = ApiTestSupport.user(api, "u1");

        // A record meant for a BLE body scale is not a broadcast device: the call returns null and
        // still writes ERROR_DEVICE_TYPE into result.
        assertNull(api.buildBroadcastDevice(scale.getDevice(), -50, ApiTestSupport.bleScaleRecord("QN-Scale"), result));
        assertEquals(CheckStatus.ERROR_DEVICE_TYPE.getCode(), result.code);
        // The weight comes from the advertisement itself at build time, so no connection or
        // notification is needed before getWeight.
        QNBleBroadcastDevice device = api.buildBroadcastDevice(scale.getDevice(), -50, DiscoveryTest.broadcastRecord(), result);
        assertEquals(CheckStatus.OK.getCode(), result.code);
        assertEquals(65.43, device.getWeight(), 1e-9);
        // generateScaleData pairs the advertised weight with the user; the BMI check relies on the
        // 175 cm height that ApiTestSupport.user gives.
        QNScaleData data = device.generateScaleData(user, result);
        assertEquals(CheckStatus.OK.getCode(), result.code);
        assertEquals(65.43, data.getWeight(), 1e-9);
        // 65.43 / 1.75^2 = 21.36
        assertEquals(21.4, data.getItemValue(2), 0.05);
    }

    @Test
    public void bleKitchenScaleWeightReachesTheKitchenListener() throws Exception {
        QNBleApi api = ApiTestSupport.readyApi();
        ApiTestSupport.Result result = new ApiTestSupport.Result();
        StubScale scale = new StubScale("C4:AA:01:02:03:52", "QN-KS");
        scale.addService(UUID_IBT_SERVICES_1, UUID_IBT_READ_1, UUID_IBT_WRITE_1);
        // a BLE kitchen scale: service fff0, manufacturer 0xffff, payload byte 11 = 0x21
        byte[] advertisement = record(ad(0x01, 0x06), ad(0x09, text("QN-KS")), ad(0x03, 0xf0, 0xff),
                ad(0xff, 0xff, 0xff, 0x00, 0x02, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x21));
        // The kitchen device is recognised from the manufacturer data described above; result is
        // OK before any connection.
        QNBleKitchenDevice device = api.buildKitchenDevice(scale.getDevice(), -50, advertisement, result);
        assertEquals(CheckStatus.OK.getCode(), result.code);

        List<String> seen = new ArrayList<>();
        // Connecting with no kitchen data listener is refused before any link is tried, so
        // "connecting" never appears in the list.
        api.connectBleKitchenDevice(device, result);
        assertEquals(CheckStatus.ERROR_MISS_DATA_LISTENER.getCode(), result.code);
        api.setKitchenDataListener(new QNBleKitchenDataListener() {
            @Override public void onGetBleKitchenWeight(QNBleKitchenDevice d, double weight) { seen.add("weight " + weight); }
            @Override public void onBleKitchenConnecting(QNBleKitchenDevice d) { seen.add("connecting"); }
            @Override public void onBleKitchenConnected(QNBleKitchenDevice d) { seen.add("connected"); }
            @Override public void onBleKitchenDisconnected(QNBleKitchenDevice d) { seen.add("disconnected"); }
            @Override public void onBleKitchenError(QNBleKitchenDevice d, int errorCode) { seen.add("error " + errorCode); }
        });
        api.setBleKitchenDeviceConfig(new QNBleKitchenConfig());
        api.connectBleKitchenDevice(device, result);
        assertEquals(CheckStatus.OK.getCode(), result.code);
        ApiTestSupport.idle(10);

        // another device's link ends: the kitchen scale stays the tracked one
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE")
                        .putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0)
                        .putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", "C4:AA:01:02:03:99"));

        // weight frame: unit g, whole grams, 0x01f4 = 500 g
        assertTrue(scale.sendNotification(UUID_IBT_READ_1, new byte[]{0x10, 0x0b, 0, 0, 0x01, 0x00, 0x01, 0x01, 0x00, 0x01, (byte) 0xf4}));
        // Idling lets the weight notification be parsed and delivered before the disconnect is
        // requested.
        ApiTestSupport.idle(10);
        // The kitchen device is disconnected through the general disconnectDevice by its MAC
        // string.
        api.disconnectDevice(device.getMac(), result);
        ApiTestSupport.idle(300);
        // The exact list proves order and count: the broadcast about another address added no
        // "disconnected", and the weight of 500 g arrives as the double 500.0.
        assertEquals(seen.toString(), "[connecting, connected, weight 500.0, disconnected]", seen.toString());
    }
}
