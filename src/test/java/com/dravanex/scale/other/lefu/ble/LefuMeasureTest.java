/*
 * Drives ScaleLefuBleService with a StubScale that offers the Lefu service. setUp starts the
 * service for a 30-year-old user with gender 1 and idles so the link is ready. Each test then
 * sends 0xCF frames on the notify characteristic. The assertions read the unit frame the service
 * wrote, plus the real-time, stable and measured-data broadcasts. Looper idle runs queued work
 * without moving the clock, so frames sent before one idle are handled in order during it.
 * tearDown stops the service and idles so the stop completes before the next test.
 */
package com.dravanex.scale.other.lefu.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.other.lefu.LefuConstant;
import com.dravanex.scale.measure.LocalBroadcasts;
import com.dravanex.stub.StubScale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

/**
 * A Lefu scale through ScaleLefuBleService: the unit frame goes out on the first packet, 0xCF
 * frames give the real-time weight, the stable weight and the measured data.
 */
@RunWith(RobolectricTestRunner.class)
public class LefuMeasureTest {
    private static final String MAC = "C1:00:00:00:00:04";

    private Context context;
    private StubScale scale;
    private LocalBroadcasts broadcasts;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // addService returns the stub itself, which is why the call can be chained onto the
        // constructor.
        scale = new StubScale(MAC, "Lefu").addService(LefuConstant.UUID_LEFU_HEALTH_SCALE_SERVICES,
                LefuConstant.UUID_LEFU_HEALTH_NOTIFY, LefuConstant.UUID_LEFU_HEALTH_WRITE);
        broadcasts = LocalBroadcasts.listen(context,
                "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT",
                "com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT",
                "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");

        BleScale bleScale = new BleScale();
        bleScale.setMac(MAC);
        bleScale.setScaleCategory(ScaleType.SCALE_BLE_DEFAULT);
        BleUser user = new BleUser();
        user.setUserId("u1");
        user.setHeight(170);
        user.setGender(1);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        user.setBirthday(birthday.getTime());
        ScaleLefuBleService.start(context, bleScale, user);
        idle();
    }

    @After
    public void tearDown() {
        ScaleLefuBleService.stop(context);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 0xCF frame: weight in 0.01 kg, low byte first; byte 9 is 1 for real-time, 0 for stable. */
    private static byte[] frame(int weightCenti, int realTime) {
        // Eleven bytes in all. The weight sits at bytes 3-4, low byte first: 6890 = 0x1aea is
        // stored as 0xea, then 0x1a.
        return new byte[]{(byte) 0xCF, 0, 0, (byte) weightCenti, (byte) (weightCenti >> 8), 0, 0, 0, 0,
                (byte) realTime, 0};
    }


    @Test
    public void measurementDecodedFromFrames() {
        // First a real-time 68.90 kg, then a stable 70.50 kg, both handled during the single idle
        // below.
        scale.sendNotification(LefuConstant.UUID_LEFU_HEALTH_NOTIFY, frame(6890, 1));
        scale.sendNotification(LefuConstant.UUID_LEFU_HEALTH_NOTIFY, frame(7050, 0));
        idle();

        // Unit frame for kg: 0xFD, zeros, XOR check 0xFD.
        byte[] unit = scale.getWrites(LefuConstant.UUID_LEFU_HEALTH_WRITE).get(0);
        assertEquals((byte) 0xFD, unit[0]);
        // XOR of 0xFD with nine zero bytes is 0xFD, so the check byte at index 10 equals the first
        // byte.
        assertEquals((byte) 0xFD, unit[10]);
        assertEquals(68.9, broadcasts.of("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT").get(0)
                .getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0), 1e-9);
        assertEquals(70.5, broadcasts.of("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT").get(0)
                .getDoubleExtra("com.dravanex.scale.constant.STABLE_WEIGHT", 0), 1e-9);
        List<Intent> results = broadcasts.of("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        // Exactly one measured-data broadcast, from the stable frame; the real-time frame adds
        // none.
        assertEquals(1, results.size());
        ScaleMeasuredBean bean = results.get(0).getParcelableExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA");
        assertEquals(70.5, bean.getData().getWeight(), 1e-9);
    }

    @Test
    public void repeatedStableFrameIsIgnored() {
        scale.sendNotification(LefuConstant.UUID_LEFU_HEALTH_NOTIFY, frame(7050, 0));
        // The same stable weight twice in a row.
        scale.sendNotification(LefuConstant.UUID_LEFU_HEALTH_NOTIFY, frame(7050, 0));
        idle();

        // Only the first of the two produces a stable-weight broadcast.
        assertEquals(1, broadcasts.of("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT").size());
    }

    @Test
    public void stableFrameWithUserButNoFatIsDecoded() {
        // Extended to 15 bytes, with zeros past the 11-byte frame, so only bytes 12 to 14 get
        // values and all other fields stay 0.
        byte[] f = java.util.Arrays.copyOf(frame(7050, 0), 15);
        f[12] = 1; // scale user: gender 1, height 175, age 30
        f[13] = (byte) 175;
        f[14] = 30;
        scale.sendNotification(LefuConstant.UUID_LEFU_HEALTH_NOTIFY, f);
        idle();

        // A stable frame that carries a user but no fat values still yields one measured-data
        // broadcast.
        assertEquals(1, broadcasts.of("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA").size());
    }
}
