/*
 * Checks the kitchen-scale path of ScaleFoodietManager against a StubScale that offers the second
 * service set. The test connects, sends one weight notification and expects it back as the
 * food-data broadcast with the address and the weight in grams. It then stops the link and checks
 * the connection states in order. The manager is a singleton reached through getInstance, so the
 * test stops it itself. Looper idle runs posted tasks without moving the clock, so only work that
 * is not delayed happens between the steps.
 */
package com.dravanex.scale.measure.ble;

import static com.dravanex.qnble.blemanage.profile.BleProfileService.BROADCAST_CONNECTION_STATE;
import static com.dravanex.qnble.blemanage.profile.BleProfileService.EXTRA_CONNECTION_STATE;
import static com.dravanex.qnble.blemanage.profile.BleProfileService.EXTRA_DEVICE_ADDRESS;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_READ_1;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_SERVICES_1;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_WRITE_1;
import static com.dravanex.scale.measure.LocalBroadcasts.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.measure.LocalBroadcasts;
import com.dravanex.scale.model.BleScale;
import com.dravanex.stub.StubScale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScaleFoodietManagerTest {
    private static final String MAC = "C4:AA:01:02:03:20";
    private static final String FOOD_DATA = "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA";

    @Test
    public void kitchenScaleWeightFrameBecomesTheFoodDataBroadcast() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StubScale scale = new StubScale(MAC, "QN-KS");
        scale.addService(UUID_IBT_SERVICES_1, UUID_IBT_READ_1, UUID_IBT_WRITE_1);
        LocalBroadcasts broadcasts = LocalBroadcasts.listen(context, BROADCAST_CONNECTION_STATE, FOOD_DATA);

        BleScale bleScale = new BleScale();
        bleScale.setMac(MAC);
        // Sets the kitchen-scale category this manager is tested with.
        bleScale.setScaleCategory(ScaleType.SCALE_BLE_FOODIET);
        ScaleFoodietManager.getInstance(context).startConnect(bleScale);
        shadowOf(Looper.getMainLooper()).idle();

        // weight frame: unit g (1), flags 0 (whole grams), weight 0x01f4 = 500
        assertTrue(scale.sendNotification(UUID_IBT_READ_1, bytes(0x10, 0x0b, 0, 0, 0x01, 0x00, 0x01, 0x01, 0x00, 0x01, 0xf4)));
        shadowOf(Looper.getMainLooper()).idle();

        Intent data = broadcasts.last(FOOD_DATA);
        assertEquals(MAC, data.getStringExtra(EXTRA_DEVICE_ADDRESS));
        assertEquals(500.0, data.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0), 1e-9);

        ScaleFoodietManager.getInstance(context).stopConnect();
        shadowOf(Looper.getMainLooper()).idle();
        // connecting, connected, then (stopped) disconnecting and disconnected
        List<Integer> states = broadcasts.ints(BROADCAST_CONNECTION_STATE, EXTRA_CONNECTION_STATE);
        // Disconnecting (3) before disconnected (0) comes from the requested stop. The sublist
        // pins the first four states, and the last check still holds if more states follow.
        assertEquals(Arrays.asList(2, 1, 3, 0), states.subList(0, 4));
        assertEquals(Integer.valueOf(0), states.get(states.size() - 1));
    }
}
