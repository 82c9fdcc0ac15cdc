/*
 * Drives ScaleBleService end to end against a StubScale under Robolectric. Each test starts the
 * service for one scale and user and idles the main looper so the connection and its callbacks
 * run. It then pushes notification frames from the stub and checks what the service wrote to the
 * stub and what it broadcast locally. setUp enables the shadow adapter and registers the recorder
 * before any start, so the first connection states are captured. tearDown stops the service so no
 * link carries into the next test. The states read as 2 connecting, 1 connected, 0 disconnected,
 * -1 lost and 9 measured.
 */
package com.dravanex.scale.measure.ble;

import static com.dravanex.qnble.blemanage.profile.BleProfileService.BROADCAST_CONNECTION_STATE;
import static com.dravanex.qnble.blemanage.profile.BleProfileService.BROADCAST_CONNECT_OUTTIME;
import static com.dravanex.qnble.blemanage.profile.BleProfileService.EXTRA_CONNECTION_STATE;
import static com.dravanex.qnble.blemanage.profile.BleProfileService.EXTRA_DEVICE_ADDRESS;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_READ;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_READ_1;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_SERVICES;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_SERVICES_1;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_WRITE;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_WRITE_1;
import static com.dravanex.scale.constant.BleConst.UUID_OTA_SERVICES;
import static com.dravanex.scale.constant.BleConst.UUID_OTA_WRITE;
import static com.dravanex.scale.measure.LocalBroadcasts.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.scale.measure.LocalBroadcasts;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.ota.OTAPacketParser;
import com.dravanex.stub.StubScale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScaleBleServiceManagerTest {
    /**
     * The stub scale and the BleScale given to the service share this address, and the assertions
     * expect it back in EXTRA_DEVICE_ADDRESS.
     */
    private static final String MAC = "C4:AA:01:02:03:10";
    /**
     * The action strings are spelled out here; they must equal what the service broadcasts, or the
     * recorder never receives them.
     */
    private static final String DATA = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA";
    private static final String WEIGHT = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT";
    private static final String OTA_PROGRESS = "com.dravanex.scale.constant.BROADCAST_GET_OTA_PROGRESS";

    private Context context;
    private StubScale scale;
    private LocalBroadcasts broadcasts;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The adapter is enabled before every start, because each test except the no-user one
        // expects a connection attempt.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        scale = new StubScale(MAC, "QN-Scale");
        broadcasts = LocalBroadcasts.listen(context, BROADCAST_CONNECTION_STATE, BROADCAST_CONNECT_OUTTIME,
                DATA, WEIGHT, OTA_PROGRESS);
    }

    @After
    public void tearDown() {
        ScaleBleService.stop(context);
    }

    /**
     * The birthday is 30 years back from the run date, so the user is 30 whenever the test runs.
     */
    static BleUser user() {
        BleUser user = new BleUser();
        user.setUserId("u1");
        user.setHeight(175);
        user.setGender(1);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        user.setBirthday(birthday.getTime());
        return user;
    }

    private BleScale bleScale() {
        BleScale bleScale = new BleScale();
        bleScale.setMac(MAC);
        return bleScale;
    }

    /**
     * Advances the paused main looper's clock by millis and runs every task due in that time; this
     * is how posted and delayed service work gets done here.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Scale information (0x12): scale type 1, weights in tenths (data[10] bit 0 clear). */
    private static final byte[] SCALE_INFO = bytes(0x12, 0x0f, 0x01, 0, 0, 0, 0, 0, 0, 0x05, 0x00, 0x02, 0, 0, 0x2b);

    /**
     * The connection states in broadcast order; a broadcast without the extra shows as
     * Integer.MIN_VALUE.
     */
    private List<Integer> states() {
        return broadcasts.ints(BROADCAST_CONNECTION_STATE, EXTRA_CONNECTION_STATE);
    }

    @Test
    public void measurementEndsInTheMeasuredDataBroadcastWithTheWeightTheScaleSent() {
        // The stub answers only on the services added to it; this is the first service set with
        // its read and write characteristics.
        scale.addService(UUID_IBT_SERVICES, UUID_IBT_READ, UUID_IBT_WRITE);
        ScaleBleService.start(context, bleScale(), user());
        idle(10);

        // The info frame goes first, and the weights in the frames after it are read in tenths.
        assertTrue(scale.sendNotification(UUID_IBT_READ, SCALE_INFO));
        // real-time weight 72.5 kg (725 in tenths), then the final one with both resistances
        assertTrue(scale.sendNotification(UUID_IBT_READ, bytes(0x10, 0x0b, 0x01, 0x02, 0xd5, 0x00, 0, 0, 0, 0, 0)));
        // Differs from the real-time frame at byte 5 (0 becomes 1) and carries 0x01f4 = 500 and
        // 0x0208 = 520 after it.
        assertTrue(scale.sendNotification(UUID_IBT_READ, bytes(0x10, 0x0b, 0x01, 0x02, 0xd5, 0x01, 0x01, 0xf4, 0x02, 0x08, 0)));
        // A full second, so the final frame's handling and the measured broadcast finish,
        // including any delayed step.
        idle(1000);

        // 0x02d5 = 2 * 256 + 213 = 725 tenths, so 72.5 kg.
        assertEquals(72.5, broadcasts.last(WEIGHT).getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0), 1e-9);
        Intent data = broadcasts.last(DATA);
        assertNotNull(data);
        assertEquals(MAC, data.getStringExtra(EXTRA_DEVICE_ADDRESS));
        ScaleMeasuredBean bean = data.getParcelableExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA");
        assertEquals(72.5, bean.getData().getWeight(), 1e-9);
        // connecting, connected, then the scale's measuring states ending in "measured" (9)
        List<Integer> states = states();
        // Only the first two states and the last one are fixed; the number of measuring states in
        // between may vary.
        assertEquals(Arrays.asList(2, 1), states.subList(0, 2));
        assertEquals(Integer.valueOf(9), states.get(states.size() - 1));
    }

    @Test
    public void otaImageIsWrittenInIndexedPacketsBetweenStartAndEndCommands() {
        scale.addService(UUID_IBT_SERVICES, UUID_IBT_READ, UUID_IBT_WRITE);
        scale.addService(UUID_OTA_SERVICES, UUID_OTA_WRITE);
        // 40 bytes valued 1 to 40; at 16 image bytes a packet this gives packets of 16, 16 and 8
        // bytes, so the last packet shows the padding.
        byte[] image = new byte[40];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i + 1);
        }
        BleScale bleScale = bleScale();
        bleScale.setFirmwareData(image);
        ScaleBleService.start(context, bleScale, user());
        idle(10);

        assertTrue(scale.sendNotification(UUID_IBT_READ, SCALE_INFO));
        // All five OTA writes are expected within these 10 ms after the info frame.
        idle(10);

        List<byte[]> written = scale.getWrites(UUID_OTA_WRITE);
        // A start command, three data packets, then an end command.
        assertEquals(5, written.size());
        assertArrayEquals(bytes(0x01, 0xff), written.get(0));
        for (int index = 0; index < 3; index++) {
            byte[] packet = written.get(index + 1);
            assertEquals(20, packet.length);
            // The packet index sits in bytes 0-1, low byte first.
            assertEquals(index, packet[0] | packet[1] << 8);
            // Packet 2 holds 40 - 32 = 8 image bytes; packets 0 and 1 hold 16 each.
            int length = Math.min(16, image.length - index * 16);
            assertArrayEquals(Arrays.copyOfRange(image, index * 16, index * 16 + length), Arrays.copyOfRange(packet, 2, 2 + length));
            // The rest of the 18-byte body is 0xff; for packet 2 that is bytes 10 to 17.
            for (int i = 2 + length; i < 18; i++) {
                assertEquals((byte) 0xff, packet[i]);
            }
            // The CRC covers the index and the body, bytes 0 to 17, and is stored in bytes 18-19,
            // low byte first.
            int crc = OTAPacketParser.crc(packet, 0, 18);
            assertEquals(crc, (packet[18] & 0xff) | (packet[19] & 0xff) << 8);
        }
        // end: last index 2 little-endian, then its complement
        byte[] end = written.get(4);
        // ~2 as 16 bits is 0xfffd, stored low byte first as 0xfd 0xff; only the first six bytes
        // are compared here, because the CRC follows them.
        assertArrayEquals(bytes(0x02, 0xff, 0x02, 0x00, 0xfd, 0xff), Arrays.copyOf(end, 6));
        // and the CRC of those six bytes
        assertEquals(OTAPacketParser.crc(end, 0, 6), (end[6] & 0xff) | (end[7] & 0xff) << 8);
        // Progress rises by 20 per write, one fifth of the transfer for each of the five writes.
        assertEquals(Arrays.asList(20, 40, 60, 80, 100), broadcasts.ints(OTA_PROGRESS, "com.dravanex.scale.constant.EXTRA_OTA_PROGRESS"));
        // the packet check sum is the standard CRC-16 (poly 0xA001, start 0xFFFF): check value 0x4B37
        assertEquals(0x4B37, OTAPacketParser.crc("123456789".getBytes()));
    }

    @Test
    public void scaleConnectedAfterALostHoltekScaleGetsTheTimeCommandAfterItsInfo() {
        // A second stub at another address that offers the other service set (the _1 UUIDs).
        StubScale holtek = new StubScale("C4:AA:01:02:03:11", "QN-Scale");
        holtek.addService(UUID_IBT_SERVICES_1, UUID_IBT_READ_1, UUID_IBT_WRITE_1);
        BleScale first = new BleScale();
        first.setMac("C4:AA:01:02:03:11");
        ScaleBleService.start(context, first, user());
        idle(10);
        // The first link is lost, not stopped, before the second start, so whatever that session
        // left in the service is still there when the next scale connects.
        holtek.disconnect();
        idle(10);

        scale.addService(UUID_IBT_SERVICES, UUID_IBT_READ, UUID_IBT_WRITE);
        ScaleBleService.start(context, bleScale(), user());
        idle(10);
        assertTrue(scale.sendNotification(UUID_IBT_READ, SCALE_INFO));
        // The time command must have gone out within 400 ms.
        idle(400);

        // not a Holtek scale: the time command (0x20) follows its info without waiting for 0x14
        boolean timeSent = false;
        for (byte[] write : scale.getWrites(UUID_IBT_WRITE)) {
            // Any write whose first byte is 0x20 counts; the order of the writes is not checked.
            timeSent |= write[0] == 0x20;
        }
        assertTrue(timeSent);
    }

    @Test
    public void lostLinkAndStopAreBroadcastAsConnectionStates() {
        scale.addService(UUID_IBT_SERVICES, UUID_IBT_READ, UUID_IBT_WRITE);
        ScaleBleService.start(context, bleScale(), user());
        idle(10);
        // The link drops from the scale's side.
        scale.disconnect();
        idle(10);
        // -1 stands for a link lost without a stop.
        assertEquals(Integer.valueOf(-1), states().get(states().size() - 1));

        ScaleBleService.stop(context);
        idle(10);
        // After the stop the state is 0 and the GATT is closed, so the stub can no longer deliver
        // notifications.
        assertEquals(Integer.valueOf(0), states().get(states().size() - 1));
        assertTrue(((ShadowBluetoothGatt) shadowOf(scale.getGatt())).isClosed());
        assertFalse(scale.sendNotification(UUID_IBT_READ, SCALE_INFO));
    }

    @Test
    public void scaleThatNeverAnswersTimesOutAndIsReportedDisconnected() {
        scale.addService(UUID_IBT_SERVICES, UUID_IBT_READ, UUID_IBT_WRITE);
        // The stub never completes the connection, so only the service's timeout can end the
        // attempt.
        scale.setAnswersConnect(false);
        ScaleBleService.start(context, bleScale(), user());
        // Idles just past the connect timeout set in ScanConfigManager, so the test follows
        // whatever value is configured.
        idle(ScanConfigManager.getInstance().getConfig().getConnectOutTime() + 10);

        assertEquals(MAC, broadcasts.last(BROADCAST_CONNECT_OUTTIME).getStringExtra(EXTRA_DEVICE_ADDRESS));
        // connecting, then disconnected, never connected
        assertEquals(Arrays.asList(2, 0), states().subList(0, 2));
        assertFalse(states().contains(1));
    }

    @Test
    public void startWithoutAUserConnectsNothing() {
        scale.addService(UUID_IBT_SERVICES, UUID_IBT_READ, UUID_IBT_WRITE);
        // With a null user the start goes no further: no state is broadcast and the stub never
        // gets a GATT.
        ScaleBleService.start(context, bleScale(), null);
        idle(10);
        assertTrue(states().isEmpty());
        assertEquals(null, scale.getGatt());
    }
}
