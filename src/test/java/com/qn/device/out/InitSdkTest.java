/*
 * Checks the licence gate of initSdk and the Bluetooth state that the facade reports. The first
 * test sends each form of initSdk (file path, URI, config text) inputs it must reject and collects
 * the codes each one answers with. Because the path and URI forms answer through a callback, await
 * runs the main looper while it polls for the code. The second test changes the shadow adapter and
 * permissions and checks getCurSystemBleState and the state listener.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNBLEState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The licence check of initSdk, in its three forms, and the phone's Bluetooth state. */
@RunWith(RobolectricTestRunner.class)
public class InitSdkTest {

    @After
    public void tearDown() {
        ApiTestSupport.shutdown();
    }

    /**
     * Each pass runs the main looper, then waits up to 10 ms for a code, so callbacks posted there
     * are delivered; after 3000 passes, about 30 s, it fails.
     */
    private static int await(BlockingQueue<Integer> codes) throws InterruptedException {
        // The first code that arrives is returned; codes are read in the order they arrive.
        for (int i = 0; i < 3000; i++) {
            ShadowLooper.idleMainLooper();
            Integer code = codes.poll(10, TimeUnit.MILLISECONDS);
            if (code != null) return code;
        }
        throw new AssertionError("initSdk never answered");
    }

    @Test
    public void everyInitSdkFormRefusesAConfigItCannotVerify() throws Exception {
        Application app = ApiTestSupport.phone();
        QNBleApi api = ApiTestSupport.freshApi(app);
        // The queue holds at most four codes; each initSdk call below is awaited before the next,
        // so no more than one waits at a time.
        BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(4);
        File missing = new File(app.getFilesDir(), "missing.qn");
        File foreign = new File(app.getFilesDir(), "foreign.qn");
        try (FileWriter w = new FileWriter(foreign)) {
            // The file holds plain JSON with the right app_id, which is still not a config initSdk
            // accepts.
            w.write("{\"app_id\":\"" + ApiTestSupport.APP_ID + "\",\"connect_other\":1,\"models\":[]}");
        }

        // A path to a file that does not exist gives ERROR_FIRST_DATA_FILE_URI, while an
        // unreadable file gives ERROR_INIT_FILE.
        api.initSdk(ApiTestSupport.APP_ID, missing.getAbsolutePath(), (c, m) -> codes.add(c));
        assertEquals(CheckStatus.ERROR_FIRST_DATA_FILE_URI.getCode(), await(codes));
        api.initSdk(ApiTestSupport.APP_ID, foreign.getAbsolutePath(), (c, m) -> codes.add(c));
        assertEquals(CheckStatus.ERROR_INIT_FILE.getCode(), await(codes));

        // The URI form must answer the same two codes as the path form.
        api.initSdk(ApiTestSupport.APP_ID, missing.toURI(), (c, m) -> codes.add(c));
        assertEquals(CheckStatus.ERROR_FIRST_DATA_FILE_URI.getCode(), await(codes));
        api.initSdk(ApiTestSupport.APP_ID, foreign.toURI(), (c, m) -> codes.add(c));
        assertEquals(CheckStatus.ERROR_INIT_FILE.getCode(), await(codes));

        // the plain (unencrypted) config text is no licence either
        ApiTestSupport.Result result = new ApiTestSupport.Result();
        // The text form answers through result rather than a callback, so no await is needed.
        api.initSdk(ApiTestSupport.APP_ID, "{\"app_id\":\"" + ApiTestSupport.APP_ID + "\"}", false, result);
        assertEquals(CheckStatus.ERROR_INIT_FILE.getCode(), result.code);
        // A null app id is refused as ERROR_INVALIDATE_APP_ID, before the file is considered.
        api.initSdk(null, foreign.getAbsolutePath(), result);
        assertEquals(CheckStatus.ERROR_INVALIDATE_APP_ID.getCode(), result.code);
        api.initSdk(ApiTestSupport.APP_ID, "", false, result);
        assertEquals(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), result.code);

        // After every refusal the static sdkReady flag is still false, and discovery is refused as
        // not initialised.
        assertFalse(QNBleApi.sdkReady);
        api.startBleDeviceDiscovery(result);
        assertEquals(CheckStatus.ERROR_NOT_INIT_SDK.getCode(), result.code);
    }

    @Test
    public void bleStateFollowsTheAdapter() throws Exception {
        QNBleApi api = ApiTestSupport.readyApi();
        Application app = ApiTestSupport.phone();
        // getCurSystemBleState returns the ordinal of a QNBLEState, so the tests compare ordinals.
        assertEquals(QNBLEState.PoweredOn.ordinal(), api.getCurSystemBleState());

        List<QNBLEState> states = new ArrayList<>();
        // a listener cleared, then set again
        api.setBleStateListener(null);
        // The listener is cleared and then set again; it must still receive the state change
        // below.
        api.setBleStateListener(states::add);
        ApiTestSupport.adapter(app).disable();
        shadowOf(ApiTestSupport.adapter(app)).setState(BluetoothAdapter.STATE_OFF);
        // The adapter state and the broadcast both say off; running the main looper delivers the
        // broadcast to the receiver.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals(QNBLEState.PoweredOff.ordinal(), api.getCurSystemBleState());
        // The first state the listener received is PoweredOff.
        assertEquals(QNBLEState.PoweredOff, states.get(0));

        shadowOf(app).denyPermissions(android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH);
        // With the connect permissions denied, the reported state is Unauthiorized (spelled as in
        // QNBLEState), even though the adapter is off.
        assertEquals(QNBLEState.Unauthiorized.ordinal(), api.getCurSystemBleState());
    }
}
