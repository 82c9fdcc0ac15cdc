/*
 * Robolectric tests that run HeightScaleBleService against a StubScale offering the height scale
 * service, feed notification frames into its read characteristic and check the local broadcasts
 * and the bytes written back. setUp records five broadcast actions, starts the service with a
 * CP30B scale and a user, and idles the main looper so the queued connection work has run before
 * each test; tearDown stops the service. Notifications are handled on the main looper, so each
 * test idles before asserting.
 */
package com.dravanex.heightscale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.heightscale.constant.HeightScaleConstant;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.measure.LocalBroadcasts;
import com.dravanex.stub.StubScale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/**
 * The height scale job: HeightScaleBleService connects the stand-in scale, its 0x10 frames are
 * decoded and the presenter's broadcasts carry the real-time weight and the final height and
 * weight.
 */
@RunWith(RobolectricTestRunner.class)
public class HeightScaleMeasureTest {
    private static final String MAC = "C1:00:00:00:00:03";

    private Context context;
    private StubScale scale;
    private LocalBroadcasts broadcasts;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // StubScale exposes one service with a read characteristic that delivers notifications and
        // a write characteristic whose writes the tests inspect.
        scale = new StubScale(MAC, "QN-HS").addService(HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES,
                HeightScaleConstant.UUID_HEIGHT_SCALE_READ, HeightScaleConstant.UUID_HEIGHT_SCALE_WRITE);
        // Records only these five actions; broadcasts.of(action) later returns the intents
        // received for that action.
        broadcasts = LocalBroadcasts.listen(context,
                "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT",
                "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA",
                "com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL",
                "com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT",
                "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");

        BleScale bleScale = new BleScale();
        bleScale.setMac(MAC);
        bleScale.setScaleCategory(ScaleType.SCALE_HEIGHT_CP30B);
        // Height 170 cm and an age of 30; the asserted BMI uses the measured 175.5 cm, since 70.5
        // / 1.70^2 would give 24.4 instead of 22.9.
        BleUser user = new BleUser();
        user.setUserId("u1");
        user.setHeight(170);
        user.setGender(1);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        user.setBirthday(birthday.getTime());
        HeightScaleBleService.start(context, bleScale, user);
        idle();
    }

    @After
    public void tearDown() {
        HeightScaleBleService.stop(context);
        // Idled so the stop is processed before the next test's setUp starts another service.
        idle();
    }

    private static void idle() {
        // Runs the tasks already due on the paused main looper without moving its clock; work
        // scheduled for later needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 0x10 measurement frame: weight in 0.01 kg, height in 0.1 cm, state, height mode. */
    private static byte[] frame(int weightCenti, int state, int heightDeci, int heightMode) {
        // Big-endian fields: weightCenti 7050 becomes 0x1B, 0x8A at index 3-4 and heightDeci 1755
        // becomes 0x06, 0xDB at index 11-12; state sits at index 5, height mode at 15, and byte 1
        // equals the array length, 19. Only the low 16 bits of each value fit.
        return new byte[]{0x10, 19, 1, (byte) (weightCenti >> 8), (byte) weightCenti, (byte) state,
                0, 0, 0, 0, 0, (byte) (heightDeci >> 8), (byte) heightDeci, 0, 0, (byte) heightMode,
                1, 0, 0};
    }


    @Test
    public void heightAndWeightReachTheResult() {
        // Scale info: type 1, weight in 0.01 kg (bit 0 of byte 10), no stored records.
        scale.sendNotification(HeightScaleConstant.UUID_HEIGHT_SCALE_READ,
                new byte[]{0x12, 15, 1, 0, 0, 0, 0, 0, 0, 2, 1, 3, 0, 0, 0});
        // Moves the main-looper clock 700 ms forward, running any work the info frame scheduled
        // for later, before the measurement frames are sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // State 0 and height 0: the frame that yields the single real-time weight broadcast, 7050
        // / 100 = 70.5 kg.
        scale.sendNotification(HeightScaleConstant.UUID_HEIGHT_SCALE_READ, frame(7050, 0, 0, 0));
        // State 4 with height 1755: the final frame, giving 175.5 cm and no second real-time
        // weight broadcast, as the size check of 1 shows.
        scale.sendNotification(HeightScaleConstant.UUID_HEIGHT_SCALE_READ, frame(7050, 4, 1755, 0));
        idle();

        List<Intent> realTime = broadcasts.of("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        assertEquals(1, realTime.size());
        assertEquals(70.5, realTime.get(0).getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0), 1e-9);

        List<Intent> results = broadcasts.of("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        assertEquals(1, results.size());
        // The result names the connected scale by its MAC in the device-address extra.
        assertEquals(MAC, results.get(0).getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS"));
        ScaleMeasuredBean bean = results.get(0).getParcelableExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA");
        assertEquals(70.5, bean.getData().getWeight(), 1e-9);
        assertEquals(175.5, bean.getData().getHeight(), 1e-9);
        // 70.5 / 1.755^2 = 22.89
        assertEquals(22.9, bean.getData().getBmi(), 1e-9);
        // The SDK answered with the unit config (0x13) and the time (0x20), and told the scale the
        // measurement is over (0x1F).
        List<byte[]> written = scale.getWrites(HeightScaleConstant.UUID_HEIGHT_SCALE_WRITE);
        // Exactly three writes with these first bytes in this order; one more command from the
        // service would change the count and fail here.
        assertEquals(3, written.size());
        assertEquals(0x13, written.get(0)[0]);
        assertEquals(0x20, written.get(1)[0]);
        assertEquals(0x1F, written.get(2)[0]);
    }

    @Test
    public void stableWeightBroadcastCarriesTheWeight() {
        scale.sendNotification(HeightScaleConstant.UUID_HEIGHT_SCALE_READ,
                new byte[]{0x12, 15, 1, 0, 0, 0, 0, 0, 0, 2, 1, 3, 0, 0, 0});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // state 1: the weight is stable
        scale.sendNotification(HeightScaleConstant.UUID_HEIGHT_SCALE_READ, frame(7050, 1, 1755, 0));
        idle();

        List<Intent> stable = broadcasts.of("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        // State 1 yields one stable-weight broadcast carrying 70.5 kg, although the same frame
        // also carries height 1755.
        assertEquals(1, stable.size());
        assertEquals(70.5, stable.get(0).getDoubleExtra("com.dravanex.scale.constant.STABLE_WEIGHT", 0), 1e-9);
    }

    @Test
    public void storedRecordsAreDeliveredWhenTheLastOneHasZeroWeight() {
        // Scale info as above, with two stored records (byte 13).
        scale.sendNotification(HeightScaleConstant.UUID_HEIGHT_SCALE_READ,
                new byte[]{0x12, 15, 1, 0, 0, 0, 0, 0, 0, 2, 1, 3, 0, 2, 0});
        // Same 700 ms advance as before; the first record that follows has index 1 at byte 3,
        // weight 7050 at bytes 8-9 and height 1755 at bytes 15-16, and byte 1 equals its length,
        // 18.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // 0x23 stored record: index, time, weight in 0.01 kg, height in 0.1 cm, height mode
        scale.sendNotification(HeightScaleConstant.UUID_HEIGHT_SCALE_READ, new byte[]{0x23, 18, 1, 1,
                0, 0x10, 0x20, 0x60, (byte) (7050 >> 8), (byte) 7050, 0, 0, 0, 0, 0, (byte) (1755 >> 8), (byte) 1755, 0});
        // Index 2 is the last of the two records the info frame announced; its weight and height
        // are zero, and it ends the batch without becoming a bean.
        scale.sendNotification(HeightScaleConstant.UUID_HEIGHT_SCALE_READ, new byte[]{0x23, 18, 1, 2,
                0, 0x10, 0x20, 0x60, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        idle();

        List<Intent> stored = broadcasts.of("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        // One broadcast for the whole batch, holding only the non-zero record: 7050 / 100 = 70.5
        // kg.
        assertEquals(1, stored.size());
        List<ScaleMeasuredBean> beans = stored.get(0).getParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS");
        assertEquals(1, beans.size());
        assertEquals(70.5, beans.get(0).getData().getWeight(), 1e-9);
    }

    @Test
    public void zeroHeightIsReportedAsHeightFailureWithoutResult() {
        // No info frame and no clock advance: a state-4 frame with height 0 alone triggers the
        // height failure.
        scale.sendNotification(HeightScaleConstant.UUID_HEIGHT_SCALE_READ, frame(7050, 4, 0, 0));
        idle();

        assertEquals(1, broadcasts.of("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL").size());
        // A failed height produces no result broadcast at all.
        assertTrue(broadcasts.of("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA").isEmpty());
    }
}
