/*
 * Checks that TapeBleService, started for a TapeUser bound to the tape's MAC, turns notification
 * bytes from a StubScale peripheral into TapeMeasureResult broadcasts. setUp registers a
 * LocalBroadcastManager receiver that appends each result to a list, starts the service and drains
 * the main looper. Each test then pushes frames with sendNotification, drains the looper again and
 * checks the list. tearDown stops the service and drains once more, so no queued work carries into
 * the next test.
 */
package com.dravanex.tape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.stub.StubScale;
import com.dravanex.tape.ble.TapeBleService;
import com.dravanex.tape.model.TapeMeasureResult;
import com.dravanex.tape.model.TapeUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The tape job: TapeBleService connects the stand-in tape, its notifications are decoded and the
 * results go out as the broadcast the ruler receiver listens to.
 */
@RunWith(RobolectricTestRunner.class)
public class TapeMeasureTest {
    /**
     * Service and measurement characteristic UUIDs given to the peripheral in setUp; every test
     * notifies on MEASURE.
     */
    private static final UUID SERVICE = UUID.fromString("0783B03E-8535-B5A0-7140-A304D2495CB7");
    private static final UUID MEASURE = UUID.fromString("0783B03E-8535-B5A0-7140-A304D2495CB8");
    private static final String MAC = "C1:00:00:00:00:01";

    private Context context;
    private StubScale tape;
    private final List<TapeMeasureResult> results = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        tape = new StubScale(MAC, "QN-Tape").addService(SERVICE, MEASURE);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // A broadcast without this extra still adds a null entry, so the list size counts
                // broadcasts rather than valid results.
                results.add(intent.getParcelableExtra("com.dravanex.tape.EXTRA_TAPE_MEASURE_DATA"));
            }
        }, new IntentFilter("com.dravanex.tape.ACTION_GET_TAPE_MEASURE_DATA"));

        TapeUser user = new TapeUser();
        user.setMac(MAC);
        user.setUserId("u1");
        TapeBleService.start(context, user);
        // Runs the setup work the start queued on the main looper, so it has finished before any
        // test sends a frame.
        idle();
    }

    @After
    public void tearDown() {
        TapeBleService.stop(context);
        idle();
    }

    /** The tape's 20-byte frame: '*', five ASCII digits, save flag at 17, unit at 18, '\n'. */
    private static byte[] frame(String digits, boolean save, char unit) {
        byte[] f = new byte[20];
        f[0] = 42;
        // Copies exactly five digit bytes; a shorter string makes arraycopy throw, and bytes 6 to
        // 16 stay zero.
        System.arraycopy(digits.getBytes(StandardCharsets.US_ASCII), 0, f, 1, 5);
        f[17] = (byte) (save ? 'S' : 'R');
        f[18] = (byte) unit;
        f[19] = 10;
        return f;
    }

    private static void idle() {
        // Local broadcasts are delivered on the main looper, so nothing reaches results until this
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedMeasurementReachesResult() {
        assertTrue(tape.sendNotification(MEASURE, frame("12345", true, 'M')));
        idle();

        assertEquals(1, results.size());
        TapeMeasureResult result = results.get(0);
        // Digits 12345 with unit 'M' are expected as 123.4 and unit code 0.
        assertEquals(123.4, result.getValue(), 1e-9);
        assertEquals(0, result.getUnit());
        assertTrue(result.isSave());
    }

    @Test
    public void frameSplitOverTwoNotificationsIsJoined() {
        byte[] f = frame("12345", false, 'I');
        tape.sendNotification(MEASURE, Arrays.copyOfRange(f, 0, 8));
        tape.sendNotification(MEASURE, Arrays.copyOfRange(f, 8, 20));
        idle();

        assertEquals(1, results.size());
        assertEquals(12.34, results.get(0).getValue(), 1e-9);
        // The same digits under 'I' are expected as 12.34 with unit code 1.
        assertEquals(1, results.get(0).getUnit());

        // the last piece of a frame also carries the start of the next one: both are reported
        byte[] next = frame("23456", false, 'M');
        // 18 bytes: the 12-byte tail of f followed by the first 6 bytes of next.
        byte[] tailAndHead = new byte[12 + 6];
        System.arraycopy(f, 8, tailAndHead, 0, 12);
        System.arraycopy(next, 0, tailAndHead, 12, 6);
        tape.sendNotification(MEASURE, Arrays.copyOfRange(f, 0, 8));
        tape.sendNotification(MEASURE, tailAndHead);
        tape.sendNotification(MEASURE, Arrays.copyOfRange(next, 6, 20));
        idle();

        // One result from the first exchange plus one for each frame completed here: f again at
        // index 1, and next at index 2, where 23456 under 'M' gives 234.5.
        assertEquals(3, results.size());
        assertEquals(12.34, results.get(1).getValue(), 1e-9);
        assertEquals(234.5, results.get(2).getValue(), 1e-9);
    }

    @Test
    public void sameSavedValueWithin900msIsDropped() {
        tape.sendNotification(MEASURE, frame("12345", true, 'M'));
        // Both frames are sent before the looper is idled, so no clock time passes between them.
        tape.sendNotification(MEASURE, frame("12345", true, 'M'));
        idle();

        assertEquals(1, results.size());
    }
}
