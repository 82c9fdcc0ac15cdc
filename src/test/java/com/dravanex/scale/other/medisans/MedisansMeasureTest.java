/*
 * Drives a Medisans scale end to end through MedisansBleServiceManager against a stub GATT device,
 * collecting what the manager broadcasts. setUp registers two local receivers, one for decoded
 * records and one for real-time weights, into lists that the tests read back, and only then starts
 * the connection, so nothing sent during connect is missed. Each test sends notifications on the
 * stub characteristics and then idles the main looper so the decoding and broadcasts finish before
 * the asserts. tearDown stops the shared manager singleton so the next test starts from a
 * disconnected state.
 */
package com.dravanex.scale.other.medisans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.other.medisans.ble.MedisansBleServiceManager;
import com.dravanex.scale.other.medisans.constant.MedisansConst;
import com.dravanex.scale.other.medisans.constant.MedisansDataType;
import com.dravanex.scale.other.medisans.model.MedisansMesureData;
import com.dravanex.stub.StubScale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A Medisans scale through MedisansBleServiceManager: the time is synced once 8a20 is read, and a
 * record of three packets (user on 8a82, weight on 8a21, body on 8a22) is decoded into the
 * measure-data broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class MedisansMeasureTest {
    /**
     * Full 128-bit forms of the 16-bit Medisans characteristics, built on the standard Bluetooth
     * base UUID.
     */
    private static final UUID C8A20 = UUID.fromString("00008a20-0000-1000-8000-00805f9b34fb");
    private static final UUID C8A21 = UUID.fromString("00008a21-0000-1000-8000-00805f9b34fb");
    private static final UUID C8A22 = UUID.fromString("00008a22-0000-1000-8000-00805f9b34fb");
    private static final UUID C8A81 = UUID.fromString("00008a81-0000-1000-8000-00805f9b34fb");
    private static final UUID C8A82 = UUID.fromString("00008a82-0000-1000-8000-00805f9b34fb");
    private static final String MAC = "C1:00:00:00:00:02";

    private Context context;
    private StubScale scale;
    /**
     * Filled by the receivers on the main looper; the lists are emptied only by creating a new
     * test instance, which JUnit does for every test.
     */
    private final List<MedisansMesureData> records = new ArrayList<>();
    private final List<Double> realTimeWeights = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        scale = new StubScale(MAC, "Medisans").addService(MedisansConst.UUID_MEDISANS_SERVICE,
                C8A20, C8A21, C8A22, C8A81, C8A82);
        // Gives 8a20 a readable value; the first test expects that read to lead to exactly one
        // write on 8a81 whose first byte is 0x20.
        scale.setValue(C8A20, new byte[]{1});
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                records.add(intent.getParcelableExtra("com.dravanex.EXTRA_GET_MEDISANS_MEASURE_DATA"));
            }
        }, new IntentFilter("com.dravanex.ACTION_GET_MEDISANS_MEASURE_DATA"));
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                realTimeWeights.add(intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", -1));
            }
        }, new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT"));

        BleScale bleScale = new BleScale();
        bleScale.setMac(MAC);
        // getInstance returns the process-wide manager, which is why tearDown must stop the same
        // instance.
        MedisansBleServiceManager.getInstance(context).startConnect(context, bleScale);
        idle();
    }

    @After
    public void tearDown() {
        MedisansBleServiceManager.getInstance(context).stopConnect();
        idle();
    }

    private static void idle() {
        // Advances the looper clock by 300 ms, so posts delayed up to that long also run, not only
        // the ones already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * The weight goes in big-endian at bytes 4 and 5, in hundredths of a kilogram: 7050 is 0x1B8A,
     * giving 0x1B then 0x8A, and decodes to 70.5.
     */
    private static byte[] weightPacket(int state, int weightCenti) {
        return new byte[]{0x10, 0x0E, 1, (byte) state, (byte) (weightCenti >> 8), (byte) weightCenti,
                0x01, (byte) 0xF4, 0x01, (byte) 0x90, 0x00, 0x5E, 0x10, 0x65};
    }

    /**
     * Only byte 4 is set; the rest stay zero, and the length alone decides acceptance: 15 bytes is
     * decoded, 14 is dropped.
     */
    private static byte[] bodyPacket(int length) {
        byte[] b = new byte[length];
        b[3] = 0x00;
        b[4] = (byte) 235; // fat 23.5
        return b;
    }

    /**
     * User, weight and body packets are sent in that order with no idle between them, so the
     * manager must join them into one record.
     */
    private void sendRecord(byte[] body) {
        scale.sendNotification(C8A82, new byte[]{(byte) 0x84, 0x0A, 1, 0, 0, 1, 30, 0x06, (byte) 0xDB, 0});
        scale.sendNotification(C8A21, weightPacket(2, 7050));
        scale.sendNotification(C8A22, body);
        idle();
    }

    /** The weight the record carries, read back through its parcel form. */
    private static double weightOf(MedisansMesureData data) {
        // Reads back through the parcel because the weight has no getter here; the int and string
        // skipped before it must match the order writeToParcel uses.
        Parcel p = Parcel.obtain();
        data.writeToParcel(p, 0);
        p.setDataPosition(0);
        p.readInt();
        p.readString();
        double weight = p.readDouble();
        p.recycle();
        return weight;
    }

    @Test
    public void measurementDecodedFromThreePackets() {
        List<byte[]> written = scale.getWrites(C8A81);
        assertEquals(1, written.size());
        // The one write on 8a81 is the time sync that follows the 8a20 read in setUp.
        assertEquals(0x20, written.get(0)[0]);

        // A state-0 weight packet outside a record comes out as a real-time weight, 6890 becoming
        // 68.9.
        scale.sendNotification(C8A21, weightPacket(0, 6890));
        sendRecord(bodyPacket(15));

        // Only one real-time weight arrives, so the state-2 weight inside the record is not
        // broadcast as real-time.
        assertEquals(1, realTimeWeights.size());
        assertEquals(68.9, realTimeWeights.get(0), 1e-9);
        assertEquals(1, records.size());
        assertEquals(MedisansDataType.END, records.get(0).getDataType());
        assertEquals(70.5, weightOf(records.get(0)), 1e-9);
    }

    @Test
    public void recordWithShortBodyPacketIsDropped() {
        sendRecord(bodyPacket(14));

        assertTrue(records.isEmpty());
    }
}
