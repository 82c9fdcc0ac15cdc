/*
 * Robolectric tests of FoodietBleManager against a StubScale: connect, service discovery, queued
 * writes, notifications, the connect time-out, a missing characteristic and link loss. Every
 * callback appends a label to events and every notification value goes to received, so tests
 * assert the exact callback order. setUp resets ScanConfigManager so the connect time-out is the
 * default, enables the shadow adapter and builds a fresh manager for each test.
 */
package com.dravanex.qnble.blemanage.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.measure.ble.FoodietBleManager;
import com.dravanex.stub.StubScale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    private static final String MAC = "C4:AA:01:02:03:04";

    private Context context;
    private StubScale scale;
    private FoodietBleManager manager;
    /**
     * Callback labels in arrival order; assertions compare whole lists, so an extra or reordered
     * callback fails a test.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Values of notified characteristics, taken with getValue while onReceiveData runs.
     */
    private final List<byte[]> received = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // the default configuration (scan and connect time-outs), whatever an earlier test set
        ScanConfigManager.getInstance().setConfig(null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        scale = new StubScale(MAC, "scale");
        manager = new FoodietBleManager(context);
        manager.setGattCallbacks(new FoodietBleManager.FoodBleCallBack() {
            @Override public void onReceiveData(BluetoothGattCharacteristic c) { received.add(c.getValue()); }
            @Override public void onDeviceConnected() { events.add("connected"); }
            @Override public void onDeviceDisconnecting() { events.add("disconnecting"); }
            @Override public void onDeviceDisconnected() { events.add("disconnected"); }
            @Override public void onLinklossOccur() { events.add("linkloss"); }
            @Override public void onServicesDiscovered(boolean optional) { events.add("discovered"); }
            @Override public void onDeviceReady() { events.add("ready"); }
            @Override public void onDeviceNotSupported() { events.add("notSupported"); }
            @Override public void onBatteryValueReceived(int value) { events.add("battery"); }
            @Override public void onBondingRequired() { events.add("bonding"); }
            @Override public void onBonded() { events.add("bonded"); }
            @Override public void onError(String message, int errorCode) { events.add("error"); }
        });
    }

    /**
     * Connects and runs the main looper until idle, so the connect, discovery and ready callbacks
     * have all arrived when it returns.
     */
    private void connect() {
        manager.connect(scale.getDevice());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectsDiscoversWritesCommandAndReceivesNotification() {
        // Read and write characteristics both present, which is the set the manager needs before
        // it reports ready.
        scale.addService(BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1, BleConst.UUID_IBT_WRITE_1);
        connect();
        assertEquals(Arrays.asList("connected", "discovered", "ready"), events);

        byte[] command = {0x13, 0x09, 0x15, 0x01, 0x10, 0x00, 0x00, 0x00, 0x42};
        manager.writeScaleData(command);
        byte[] second = {0x20, 0x05, 0x15, 0x00, 0x3a};
        // the second command waits for the first write's completion, then goes out
        manager.writeScaleData(second);
        // Checked before the looper runs: StubScale has recorded one write, and the completion
        // that releases the second is only delivered when the main looper is idled.
        assertEquals(1, scale.getWrites(BleConst.UUID_IBT_WRITE_1).size());
        shadowOf(Looper.getMainLooper()).idle();
        List<byte[]> written = scale.getWrites(BleConst.UUID_IBT_WRITE_1);
        assertEquals(2, written.size());
        // Commands go out in the order writeScaleData received them.
        assertArrayEquals(command, written.get(0));
        assertArrayEquals(second, written.get(1));

        byte[] frame = {0x10, 0x0b, 0x15, 0x01, 0x2c, 0x00, 0x00, 0x00, 0x00, 0x00, 0x6d};
        // The notification reaches received at once, without idling; sendNotification returns true
        // here and false once the manager has disconnected, as the unsupported-service test shows.
        assertTrue(scale.sendNotification(BleConst.UUID_IBT_READ_1, frame));
        assertEquals(1, received.size());
        assertArrayEquals(frame, received.get(0));
    }

    @Test
    public void connectTimeoutFiresWhenScaleNeverAnswers() {
        scale.addService(BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1, BleConst.UUID_IBT_WRITE_1);
        // The scale never answers the connect, so only the time-out can end the attempt.
        scale.setAnswersConnect(false);
        final List<String> timedOut = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                timedOut.add(intent.getStringExtra(BleProfileService.EXTRA_DEVICE_ADDRESS));
            }
        }, new IntentFilter(BleProfileService.BROADCAST_CONNECT_OUTTIME));
        // The default connect time-out, since setUp passed null to setConfig.
        long outTime = ScanConfigManager.getInstance().getConfig().getConnectOutTime();

        manager.connect(scale.getDevice());
        // One millisecond short of the time-out nothing has fired; the next millisecond crosses
        // it, showing the timer is set to exactly outTime.
        ShadowLooper.idleMainLooper(outTime - 1, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(timedOut.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));

        assertEquals(Arrays.asList(MAC), timedOut);
        // The time-out reports only a disconnect, never connected, and closes the GATT client.
        assertEquals(Arrays.asList("disconnected"), events);
        assertTrue(((ShadowBluetoothGatt) shadowOf(scale.getGatt())).isClosed());
    }

    @Test
    public void scaleWithoutTheRequiredServiceIsRefusedAndDisconnected() {
        // Write characteristic left out: discovery succeeds, but the manager reports not supported
        // and then disconnects, in that order.
        scale.addService(BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1);
        connect();
        assertEquals(Arrays.asList("connected", "notSupported", "disconnecting", "disconnected"), events);
        // After the forced disconnect no notification is delivered, so sendNotification returns
        // false.
        assertFalse(scale.sendNotification(BleConst.UUID_IBT_READ_1, new byte[]{1}));
    }

    @Test
    public void linkDroppedByTheScaleIsLinkLossNotDisconnect() {
        scale.addService(BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1, BleConst.UUID_IBT_WRITE_1);
        connect();
        // The scale drops the link without the manager asking, which is reported as link loss
        // rather than as a plain disconnect.
        scale.disconnect();
        assertEquals("linkloss", events.get(events.size() - 1));
        // the lost link cleared the characteristics: nothing more is written
        manager.writeScaleData(new byte[]{1, 2});
        assertTrue(scale.getWrites(BleConst.UUID_IBT_WRITE_1).isEmpty());
    }
}
