/*
 * Robolectric tests drive the broadcast-scale and kitchen-scale services with a stub scale that
 * emits raw advertisement bytes, then check the local broadcasts those services send. setUp grants
 * Bluetooth permissions, enables the shadow adapter, installs a default scale config, creates the
 * stub at one MAC and starts listening for connection-state, real-time weight and measured-data
 * broadcasts. Each test starts a service, advances the main looper in steps so queued work can
 * run, and then asserts on the last broadcast of an action or on the looper's schedule.
 */
package com.dravanex.scale.measure.broadcast;

import static com.dravanex.qnble.blemanage.profile.BleProfileService.BROADCAST_CONNECTION_STATE;
import static com.dravanex.qnble.blemanage.profile.BleProfileService.EXTRA_CONNECTION_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.measure.LocalBroadcasts;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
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

@RunWith(RobolectricTestRunner.class)
public class ScaleBroadcastServiceManagerTest {
    /**
     * The stub and every BleScale built here share this MAC, and the kitchen test expects it back
     * in the food broadcast.
     */
    private static final String MAC = "C4:AA:01:02:03:50";
    private static final String DATA = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA";
    private static final String WEIGHT = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT";

    private final Context context = RuntimeEnvironment.getApplication();
    private StubScale scale;
    private LocalBroadcasts broadcasts;

    @Before
    public void setUp() {
        // The older Bluetooth permissions and the newer scan, connect and advertise ones are all
        // granted, so whichever set is checked is present.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the unit setting the app's configuration leaves (the decoder answers the scale in it)
        ScaleConfigManager.getInstance().setScaleConfig(new BleScaleConfig());
        scale = new StubScale(MAC, null);
        broadcasts = LocalBroadcasts.listen(context, BROADCAST_CONNECTION_STATE, DATA, WEIGHT);
    }

    @After
    public void tearDown() {
        ScaleBroadcastService.stop(context);
        // the scanner is a singleton: let the next test start on its own phone
        BleScanService.stop(context);
    }

    /** The scale the app connects: this MAC, model 0001, the given category. */
    private static BleScale bleScale(int category) {
        // Only the MAC, model id and category are set; every other field keeps its default.
        BleScale bleScale = new BleScale();
        bleScale.setMac(MAC);
        bleScale.setModelId("0001");
        bleScale.setScaleCategory(category);
        return bleScale;
    }

    /**
     * Advancing the main looper by 100 ms lets posted handler work and broadcast delivery run,
     * which is why each start and advertise is followed by a call to this method.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * A broadcast scale's advertisement (layout 120/121): flags, then manufacturer data whose bytes
     * land at record offsets 20 (bit 0 steady, unit kg), 21-22 weight in 0.01 kg (low, high),
     * 23-24 resistance (low, high) and 29-30 measure number (high, low).
     */
    private static byte[] advertisement(boolean steady, int weight, int resistance, int measure) {
        // The record is 31 bytes. Bytes 0-2 are a flags structure (length 2, type 1, value 6), and
        // byte 3 gives 27 as the length of the manufacturer structure that byte 4 opens with type
        // 0xff. Unset bytes stay zero.
        byte[] record = new byte[31];
        record[0] = 0x02;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = 27;
        record[4] = (byte) 0xff;
        record[5] = (byte) 0xff;
        record[6] = (byte) 0xff;
        record[20] = (byte) (steady ? 0x01 : 0x00);
        // The weight is stored little-endian. For example, 8012 puts 0x4C at offset 21 and 0x1F at
        // offset 22, which reads back as 80.12 kg.
        record[21] = (byte) weight;
        record[22] = (byte) (weight >> 8);
        record[23] = (byte) resistance;
        record[24] = (byte) (resistance >> 8);
        // Unlike weight and resistance, the measure number is stored high byte first, so measure 1
        // puts 0 at offset 29 and 1 at offset 30.
        record[29] = (byte) (measure >> 8);
        record[30] = (byte) measure;
        return record;
    }

    @Test
    public void advertisementsGiveRealTimeWeightThenTheMeasuredData() {
        BleScale bleScale = bleScale(ScaleType.SCALE_BROADCAST_DOUBLE);
        BleUser user = new BleUser();
        user.setUserId("u1");
        user.setHeight(180);
        user.setGender(1);
        // The birthday is counted back from today, so the user is 40 on whatever day the test
        // runs.
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -40);
        user.setBirthday(birthday.getTime());

        ScaleBroadcastService.start(context, bleScale, user, true);
        idle();
        // Two unsteady readings, 80.12 and 80.34 kg, come before one steady reading of 80.50 kg
        // that carries resistance 520 and measure number 1.
        scale.advertise(advertisement(false, 8012, 0, 0), -50);
        idle();
        scale.advertise(advertisement(false, 8034, 0, 0), -50);
        idle();
        scale.advertise(advertisement(true, 8050, 520, 1), -50);
        idle();

        // The last real-time weight is the second unsteady reading, so the steady advert does not
        // produce another weight broadcast; its values appear in the measured data instead.
        assertEquals(80.34, broadcasts.last(WEIGHT).getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0), 1e-9);
        Intent data = broadcasts.last(DATA);
        ScaleMeasuredBean bean = data.getParcelableExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA");
        assertEquals(80.5, bean.getData().getWeight(), 1e-9);
        assertEquals(520, bean.getData().getResistance50());
        // The state list must include 1 at some point and end on 9.
        List<Integer> states = broadcasts.ints(BROADCAST_CONNECTION_STATE, EXTRA_CONNECTION_STATE);
        assertTrue(states.contains(1));
        assertEquals(Integer.valueOf(9), states.get(states.size() - 1));
    }

    @Test
    public void scaleThatStopsAdvertisingIsReportedDisconnectedAfterFiveSeconds() {
        BleScale bleScale = bleScale(ScaleType.SCALE_BROADCAST_DOUBLE);
        ScaleBroadcastService.start(context, bleScale, new BleUser(), true);
        idle();
        scale.advertise(advertisement(false, 8012, 0, 0), -50);
        idle();
        // After the single advert, 5000 ms more pass with no further adverts, and the last
        // reported state must then be 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));

        List<Integer> states = broadcasts.ints(BROADCAST_CONNECTION_STATE, EXTRA_CONNECTION_STATE);
        assertEquals(Integer.valueOf(0), states.get(states.size() - 1));
    }

    @Test
    public void oneToOneScaleStoppedLeavesNoAnswerResendBehind() {
        BleScale bleScale = bleScale(ScaleType.SCALE_BROADCAST_DOUBLE_QS1);
        ScaleBroadcastService.start(context, bleScale, new BleUser(), true);
        idle();
        // Both services are stopped before 10 s of looper time passes, and a next scheduled time
        // of zero means no task is left queued on the main looper.
        ScaleBroadcastService.stop(context);
        BleScanService.stop(context);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));

        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void kitchenScanStoppedWithinHalfASecondIsNeverStarted() {
        LocalBroadcasts scans = LocalBroadcasts.listen(context, BleScanService.ACTION_START_SCAN);
        // The stop comes straight after the start, and the 600 ms wait outlasts the half-second
        // start delay, yet no start-scan broadcast may appear.
        ScaleFoodBroadcastService.startFoodScan(context, false);
        ScaleFoodBroadcastService.stopFoodScan(context);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        assertTrue(scans.intents.isEmpty());
    }

    @Test
    public void kitchenScaleAdvertisementBecomesTheFoodDataBroadcast() {
        LocalBroadcasts food = LocalBroadcasts.listen(context, "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        // this scan checks location (permission and location mode on), as the phone asks for it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location mode is set in the shadow secure settings, along with the permissions above, so
        // the scan's location check passes.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        ScaleFoodBroadcastService.startFoodScan(context, false);
        // the scan starts half a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // kitchen layout (123): bytes 5-6 weight in grams (high, low), 7 version, 10 bit 7 steady
        byte[] record = {0x02, 0x01, 0x06, 0x0e, (byte) 0xff, 0x01, (byte) 0xf4, 0x03, 0, 0, (byte) 0x80, 0, 0, 0, 0, 0, 0, 0};
        // Bytes 5-6 hold 0x01F4, which is 500 g and matches the 500.0 asserted below. The 0x80 at
        // byte 10 sets the steady bit.
        scale.advertise(record, -50);
        idle();
        // The food broadcast is already captured when the scan stops, so it can be read after
        // stopping.
        ScaleFoodBroadcastService.stopFoodScan(context);

        Intent data = food.last("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        assertEquals(MAC, data.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS"));
        assertEquals(500.0, data.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0), 1e-9);
        assertTrue(data.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_STEADY", false));
    }
}
