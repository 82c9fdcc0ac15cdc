/*
 * Runs ScaleWspBleService against a stub WSP scale and checks the commands written to the
 * user-control characteristic 2a9f and the broadcasts sent in reply. Each test enables the shadow
 * adapter, builds the stub, starts the service with a BleScale and BleUser, and idles the main
 * looper so the connect and command queue run. The scale's answers are injected as notifications,
 * and the writes the service made are read back from the stub in the order it sent them. tearDown
 * stops the service and clears the global resistance adapter, because both outlive a single test.
 */
package com.dravanex.scale.wsp.ble;

import static com.dravanex.scale.measure.LocalBroadcasts.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.config.ResistanceAdjustManager;
import com.dravanex.scale.measure.LocalBroadcasts;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.stub.StubScale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ScaleWspBleServiceManagerTest {
    private static final String MAC = "C4:AA:01:02:03:30";
    private static final String REGISTER = "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA";
    /**
     * 2a9f carries the register and visit commands and the scale's replies to them.
     */
    private static final UUID USER_CONTROL = uuid("2a9f");

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Expands a 16-bit id into the Bluetooth base UUID, e.g. "2a9f" becomes
     * 00002a9f-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    @After
    public void tearDown() {
        ScaleWspBleService.stop(context);
        // ResistanceAdjustManager is a singleton; an adapter left set here would change the flow
        // of later tests.
        ResistanceAdjustManager.getInstance().setResistanceAdapter(null);
    }

    /** The GATT layout of a WSP (Wi-Fi + Bluetooth) scale. */
    private StubScale wspScale() {
        StubScale scale = new StubScale(MAC, "QN-WSP");
        // Each addService call takes the service UUID first and then its characteristics; there is
        // no 2a25, which the SN test depends on.
        scale.addService(uuid("1805"), uuid("2a2b"), uuid("fff1"), uuid("fff2"));
        scale.addService(uuid("181c"), USER_CONTROL, uuid("2a8c"), uuid("2a8e"), uuid("2a85"), uuid("2a80"));
        scale.addService(uuid("181d"), uuid("2a9d"), uuid("2a9e"));
        scale.addService(uuid("181b"), uuid("2a9c"), uuid("2a9b"), uuid("ffe1"), uuid("ffe2"));
        return scale;
    }

    @Test
    public void newUserIsRegisteredAndTheResultBroadcastWithTheIndexTheScaleGave() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StubScale scale = wspScale();
        LocalBroadcasts broadcasts = LocalBroadcasts.listen(context, REGISTER);
        BleScale bleScale = new BleScale();
        bleScale.setMac(MAC);
        BleUser user = new BleUser();
        user.setUserId("u1");
        user.setHeight(170);
        user.setGender(0);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -28);
        user.setBirthday(birthday.getTime());
        // The key is written low byte first, so 0x1234 appears as 0x34, 0x12 in the commands
        // checked below.
        user.setUserKey(0x1234);

        ScaleWspBleService.start(context, bleScale, user);
        shadowOf(Looper.getMainLooper()).idle();

        // not yet registered (index -1): the SDK asks the scale to register the user's key
        List<byte[]> control = scale.getWrites(USER_CONTROL);
        // First byte 0x01, then the key; there is no index, because the user has none yet.
        assertArrayEquals(bytes(0x01, 0x34, 0x12), control.get(0));

        // the scale answers: registered, index 3
        assertTrue(scale.sendNotification(USER_CONTROL, bytes(0x20, 0x01, 0x01, 0x03)));
        shadowOf(Looper.getMainLooper()).idle();

        // The last register broadcast received; the service must tag it with the scale's MAC.
        Intent intent = broadcasts.last(REGISTER);
        assertEquals(MAC, intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS"));
        UserRegisterResult result = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA");
        assertTrue(result.isSuccess());
        assertEquals(3, result.getUserIndex());
        assertEquals("u1", result.getUserId());
        // then the new user is visited with its index and key, before its data is synced
        assertArrayEquals(bytes(0x02, 0x03, 0x34, 0x12), scale.getWrites(USER_CONTROL).get(1));
    }

    /**
     * Index -1 means not yet registered, so the service starts with registration; a real index
     * skips straight to visiting.
     */
    private static BleUser user(int index) {
        BleUser user = new BleUser();
        user.setUserId("u1");
        user.setHeight(170);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -28);
        user.setBirthday(birthday.getTime());
        user.setUserIndex(index);
        user.setUserKey(0x1234);
        return user;
    }

    @Test
    public void commandsQueuedBehindAnSnReadThatCannotStartStillGoOut() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the scale is said to have a serial number, but has no SN characteristic (2a25)
        StubScale scale = wspScale();
        BleScale bleScale = new BleScale();
        bleScale.setMac(MAC);
        // Both flags are set so the service queues an SN read ahead of the user step; with no 2a25
        // on the stub, that read can never start.
        bleScale.setSupportWSPReadSN(true);
        bleScale.setReadSN(true);

        ScaleWspBleService.start(context, bleScale, user(-1));
        shadowOf(Looper.getMainLooper()).idle();

        // the registration queued behind the SN read is still sent
        List<byte[]> control = scale.getWrites(USER_CONTROL);
        // The message lists every write on failure, which shows where the queue stopped.
        assertEquals(scale.getWrites().toString(), 1, control.size());
        assertArrayEquals(bytes(0x01, 0x34, 0x12), control.get(0));
    }

    @Test
    public void visitCommandBeforeTheUserStepOfAResistanceOverwritingScaleIsSent() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StubScale scale = wspScale();
        // The identity adapter returns each bean unchanged; it only has to be non-null for the
        // overwrite-resistance path to be taken.
        ResistanceAdjustManager.getInstance().setResistanceAdapter(measuredBean -> measuredBean);
        BleScale bleScale = new BleScale();
        bleScale.setMac(MAC);
        bleScale.setSupportOverwriteResistance(true);
        // with Wi-Fi to set up, the user step waits until the Wi-Fi is set
        WSPWiFIInfo wifi = new WSPWiFIInfo();
        wifi.setWifiName("home");
        // A Wi-Fi name is set so the service has Wi-Fi setup to do, which holds back the user
        // step.
        bleScale.setWspWiFIInfo(wifi);
        ScaleWspBleService.start(context, bleScale, user(3));
        shadowOf(Looper.getMainLooper()).idle();

        // the app asks to visit user 3 meanwhile
        VisitUser visit = new VisitUser();
        visit.setUserIndex(3);
        visit.setKey(0x1234);
        // The command reaches the service as a local broadcast, the way the app sends it, carrying
        // the VisitUser payload.
        Intent intent = new Intent("action_send_wsp_cmd");
        intent.putExtra("extra_wsp_cmd_type", 802);
        intent.putExtra("extra_type_user_visit", visit);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();

        // The visit is the first write on 2a9f: 0x02, index 3, then key 0x1234 low byte first. It
        // goes out even though the user step is still waiting on Wi-Fi.
        assertArrayEquals(bytes(0x02, 0x03, 0x34, 0x12), scale.getWrites(USER_CONTROL).get(0));
    }
}
