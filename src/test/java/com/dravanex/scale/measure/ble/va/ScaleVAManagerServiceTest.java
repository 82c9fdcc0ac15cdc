/*
 * Checks that ScaleVAManagerService turns a user scale's final frame into the measured-data
 * broadcast. The broadcast keeps the body fat value the frame carries. The test starts the
 * singleton for one scale and a 35-year-old user with gender 0. It idles so the connection is
 * made, sends one notification, then idles 500 ms for the broadcast. tearDown calls stopConnect on
 * the same singleton so its connection does not reach the next test.
 */
package com.dravanex.scale.measure.ble.va;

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

import com.dravanex.scale.measure.LocalBroadcasts;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.stub.StubScale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ScaleVAManagerServiceTest {
    private static final String MAC = "C4:AA:01:02:03:40";
    private static final String DATA = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA";

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ScaleVAManagerService.getInstance(context).stopConnect();
    }

    @Test
    public void userScaleFinalFrameBecomesTheMeasuredDataBroadcastWithTheScaleBodyFat() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StubScale scale = new StubScale(MAC, "QN-VA");
        scale.addService(UUID_IBT_SERVICES_1, UUID_IBT_READ_1, UUID_IBT_WRITE_1);
        LocalBroadcasts broadcasts = LocalBroadcasts.listen(context, DATA);
        BleScale bleScale = new BleScale();
        bleScale.setMac(MAC);
        BleUser user = new BleUser();
        user.setUserId("u1");
        user.setHeight(168);
        user.setGender(0);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -35);
        user.setBirthday(birthday.getTime());

        ScaleVAManagerService.getInstance(context).startConnect(context, bleScale, user);
        shadowOf(Looper.getMainLooper()).idle();

        // final frame (byte 4 = 2): weight 0x0262 = 610 tenths, resistances 480 / 460, body fat 0x0113 = 27.5 %
        assertTrue(scale.sendNotification(UUID_IBT_READ_1,
                bytes(0x10, 0x0e, 0x00, 0x00, 0x02, 0x02, 0x62, 0x01, 0xe0, 0x01, 0xcc, 0x01, 0x13, 0x00)));
        // Half a second of clock, so any delayed step before the broadcast runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        Intent data = broadcasts.last(DATA);
        assertEquals(MAC, data.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS"));
        ScaleMeasuredBean bean = data.getParcelableExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA");
        // 0x0262 = 2 * 256 + 98 = 610 tenths, so 61.0 kg.
        assertEquals(61.0, bean.getData().getWeight(), 1e-9);
        // 0x0113 = 256 + 19 = 275, read as tenths of a percent, so 27.5.
        assertEquals(27.5, bean.getData().getBodyfat(), 1e-9);
    }
}
