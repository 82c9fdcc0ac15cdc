/*
 * Drives the QNBleApi facade under Robolectric through the jobs that need no scale, each test
 * taking its api from Facade (fresh or behindLicence) on the application from Facade.phone. Every
 * status code arrives through record in the shared codes list, which tests read in arrival order.
 * A synchronous answer is read straight after the call; work run on a background task is read
 * through awaitCode. Bluetooth state is changed through the Robolectric shadows of the adapter,
 * the permissions and the package features, and Facade.idle delivers adapter broadcasts before the
 * assertions.
 */
package com.yolanda.health.qnblesdk.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dravanex.qnble.scanner.BleScanService;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.constant.QNBLEState;
import com.yolanda.health.qnblesdk.constant.QNUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The facade's jobs that need no scale: start, Bluetooth state, configuration, units, logs. */
@RunWith(RobolectricTestRunner.class)
public class QNBleApiSetupTest {
    private Application app;
    /**
     * Copy-on-write because background tasks may add codes while the test thread polls and removes
     * them.
     */
    private final List<Integer> codes = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = Facade.phone();
    }

    @After
    public void tearDown() {
        // Runs after every test, so a scan service one test started does not carry into the next.
        BleScanService.stop(app);
    }

    /**
     * Has the shape of every status callback, so it serves as a method reference for all of them;
     * the message is dropped and only the code is kept in order.
     */
    private void record(int code, String msg) {
        codes.add(code);
    }

    private int awaitCode() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, running Facade.idle each round so posted work
        // can finish. If nothing arrives, remove(0) throws IndexOutOfBoundsException and the test
        // fails.
        for (int i = 0; i < 500 && codes.isEmpty(); i++) {
            Thread.sleep(10);
            Facade.idle();
        }
        return codes.remove(0);
    }

    @Test
    public void initSdkRefusesEveryConfigurationItCannotCheckInEachForm() throws Exception {
        QNBleApi api = Facade.fresh(app);
        // These four are checked without waiting, so they are refused on the calling thread, in
        // call order. A null app id, a null path, a URI that is not a file and text that is no
        // configuration each get their own code.
        api.initSdk(null, "/sdcard/config.qn", this::record);
        api.initSdk(Facade.APP_ID, (String) null, this::record);
        api.initSdk(Facade.APP_ID, URI.create("http://host/config.qn"), this::record);
        api.initSdk(Facade.APP_ID, "not a configuration", false, this::record);
        assertEquals(List.of(CheckStatus.ERROR_INVALIDATE_APP_ID.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_INIT_FILE.getCode()), codes);
        codes.clear();

        // the file forms read on a background task: a missing file, then one whose content is no
        // configuration the SDK can decode (as a path and as a file URI)
        File foreign = File.createTempFile("config", ".qn");
        try (FileWriter writer = new FileWriter(foreign)) {
            writer.write("0123456789ABCDEF0123456789ABCDEF");
        }
        api.initSdk(Facade.APP_ID, new File(foreign.getParent(), "missing.qn").getPath(), this::record);
        // A missing file gets ERROR_FIRST_DATA_FILE_URI, apart from the ERROR_INIT_FILE given to a
        // file that exists but cannot be decoded.
        assertEquals(CheckStatus.ERROR_FIRST_DATA_FILE_URI.getCode(), awaitCode());
        api.initSdk(Facade.APP_ID, foreign.getPath(), this::record);
        assertEquals(CheckStatus.ERROR_INIT_FILE.getCode(), awaitCode());
        api.initSdk(Facade.APP_ID, foreign.toURI(), this::record);
        assertEquals(CheckStatus.ERROR_INIT_FILE.getCode(), awaitCode());

        // nothing passed: every job still answers with the reason
        api.startBleDeviceDiscovery(this::record);
        // The answer is the reason the last init failed, not ERROR_NOT_INIT_SDK, which a fresh api
        // gives in the notification test below.
        assertEquals(CheckStatus.ERROR_INIT_FILE.getCode(), awaitCode());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Same unreadable file as before, yet the answer is now ERROR_BLUETOOTH_UNSUPPORTED, so
        // the LE feature check comes before the file's content is judged.
        api.initSdk(Facade.APP_ID, foreign.getPath(), this::record);
        assertEquals(CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED.getCode(), awaitCode());
    }

    @Test
    public void bluetoothStateFollowsTheAdapterAndReachesTheStateListener() {
        QNBleApi api = Facade.behindLicence(app);
        List<QNBLEState> states = new ArrayList<>();
        api.setBleStateListener(states::add);
        // The state comes back as an int, so it is compared with the enum's ordinal.
        assertEquals(QNBLEState.PoweredOn.ordinal(), api.getCurSystemBleState());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // setEnabled changes what the adapter reports; the broadcast is what reaches the SDK's
        // receiver, and Facade.idle delivers it before the assertion.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Facade.idle();
        assertEquals(QNBLEState.PoweredOff.ordinal(), api.getCurSystemBleState());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Facade.idle();
        assertEquals(List.of(QNBLEState.PoweredOff, QNBLEState.PoweredOn), states);

        // No broadcast is sent here, so getCurSystemBleState reads the permission on each call
        // rather than keeping the last broadcast state.
        shadowOf(app).denyPermissions(android.Manifest.permission.BLUETOOTH);
        assertEquals(QNBLEState.Unauthiorized.ordinal(), api.getCurSystemBleState());
        // Setting the listener while power was on added nothing (the list held only the two
        // broadcast states). Set now, with permission denied, it adds Unauthiorized at once, at
        // index 2.
        api.setBleStateListener(states::add);
        assertEquals(QNBLEState.Unauthiorized, states.get(2));
        // The permission is still denied, yet Unsupported is reported, so the missing LE feature
        // wins over the missing permission.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(QNBLEState.Unsupported.ordinal(), api.getCurSystemBleState());
    }

    @Test
    public void stateListenerSetAgainAfterClearingHearsTheAdapter() {
        QNBleApi api = Facade.behindLicence(app);
        List<QNBLEState> states = new ArrayList<>();
        api.setBleStateListener(states::add);
        // Exactly one PoweredOff must arrive, so a listener cleared and set again still hears the
        // adapter and does not hear it twice.
        api.setBleStateListener(null);
        api.setBleStateListener(states::add);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Facade.idle();
        assertEquals(List.of(QNBLEState.PoweredOff), states);
    }

    @Test
    public void configNotificationAndLogListenerAreKeptForTheSdk() {
        QNBleApi api = Facade.fresh(app);
        api.setNotificationInfo("title", "content", this::record);
        // Read without waiting: the refusal before init comes on the calling thread.
        assertEquals(CheckStatus.ERROR_NOT_INIT_SDK.getCode(), (int) codes.remove(0));

        api = Facade.behindLicence(app);
        api.setNotificationInfo("title", "content", this::record);
        assertEquals(CheckStatus.OK.getCode(), (int) codes.remove(0));

        QNConfig config = api.getConfig();
        config.setUnit(QNUnit.WEIGHT_UNIT_LB);
        config.save(this::record);
        assertEquals(CheckStatus.OK.getCode(), (int) codes.remove(0));
        // getConfig hands back the same object after save, so changes made on it stay visible to
        // later calls.
        assertSame(config, api.getConfig());

        List<String> logs = new ArrayList<>();
        api.setLogListener(logs::add);
        // a call without a callback has nobody to answer: it is only logged
        api.startBleDeviceDiscovery(null);
        // A null callback gets no code, but the refused call still reaches the log listener under
        // the method's name.
        assertTrue(codes.isEmpty());
        assertTrue(logs.toString(), logs.stream().anyMatch(log -> log.contains("startBleDeviceDiscovery")));
    }

    @Test
    public void weightIsConvertedToTheTargetUnit() {
        QNBleApi api = Facade.fresh(app);
        // 70 kg: 7000 * 11023 + 50000 = 77211000, / 100000 = 772 steps of 0.2 lb = 154.4 lb;
        // 154.4 lb = 11 st and 0.4 lb; 1 kg = 2 jin
        assertEquals("70.00kg", api.convertWeightWithTargetUnit(70, QNUnit.WEIGHT_UNIT_KG));
        // kg keeps two decimals, while lb, jin and st keep one.
        assertEquals("154.4lb", api.convertWeightWithTargetUnit(70, QNUnit.WEIGHT_UNIT_LB));
        assertEquals("140.0斤", api.convertWeightWithTargetUnit(70, QNUnit.WEIGHT_UNIT_JIN));
        assertEquals("11st0.4lb", api.convertWeightWithTargetUnit(70, QNUnit.WEIGHT_UNIT_ST));
        // a unit it does not know falls back to kg
        assertEquals("70.00kg", api.convertWeightWithTargetUnit(70, 7));
    }

    @Test
    public void generateScaleDataRefusesAnHmacItCannotRead() {
        QNBleApi api = Facade.behindLicence(app);
        QNUser user = api.buildUser("u1", 175, "male", new Date(0), this::record);
        assertEquals(CheckStatus.OK.getCode(), (int) codes.remove(0));
        // buildUser answered OK at once. A bad hmac gives null from generateScaleData rather than
        // a callback code.
        assertNull(api.generateScaleData(user, "0001", 70, 500, 400, 70, "not an hmac", new Date()));
    }
}
