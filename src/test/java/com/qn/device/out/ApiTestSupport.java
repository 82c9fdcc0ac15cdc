/*
 * Shared set-up for the facade tests in this package: it fakes a phone with Bluetooth on and
 * permissions granted, resets the process-wide singletons that Robolectric would otherwise carry
 * from test to test, and drives QNBleApi into a ready state. The expected order is phone,
 * freshApi, initSdk, and then writing the passed-check state straight into the package-visible
 * static fields; readyApi does all of this. The remaining helpers build BLE advertising records as
 * length-type-data structures, build users through the facade, and pump the main looper. shutdown
 * stops every service a test may have started, so the singletons are idle before they are reset.
 */
package com.qn.device.out;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.qn.device.constant.CheckStatus;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.util.ScaleConfig;

/**
 * Brings QNBleApi into the state a passed licence check leaves, without passing the check: the app
 * calls initSdk (whose check refuses, as no valid config file exists), and the test then sets, from
 * this package, what verifyPackageName sets on success.
 */
final class ApiTestSupport {

    /**
     * The same id is given to initSdk and written to ScaleConfig.appId, so both sides of the
     * app-id check agree.
     */
    static final String APP_ID = "test-app";

    private ApiTestSupport() {
    }

    /** Bluetooth on, the app's permissions granted. */
    static Application phone() {
        Application app = RuntimeEnvironment.getApplication();
        // AsyncTask work runs at once, in order (the background thread of a real phone made the
        // order depend on timing)
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Covers both the Android 12+ runtime Bluetooth permissions and the older Bluetooth and
        // location ones.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // an app built for Android 12+ (runtime Bluetooth permissions)
        app.getApplicationInfo().targetSdkVersion = 35;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Both calls are made so the adapter reports STATE_ON no matter which of the two the code
        // under test checks.
        adapter(app).enable();
        shadowOf(adapter(app)).setState(BluetoothAdapter.STATE_ON);
        return app;
    }

    static BluetoothAdapter adapter(Context context) {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * The process singletons that keep the Context of the app that first used them. Robolectric
     * gives every test a new Application in the same JVM; a real app gets a new process, so a test
     * starts them afresh, as a new process would.
     */
    private static final String[] PROCESS_SINGLETONS = {
            QNBleApi.class.getName() + "$InstanceHolder",
            "com.dravanex.qnble.scanner.ScanManager",
            "com.dravanex.scale.measure.ble.ScaleBleServiceManager",
            "com.dravanex.scale.measure.ble.ScaleFoodietManager",
            "com.dravanex.scale.measure.ble.va.ScaleVAManagerService",
            "com.dravanex.scale.measure.broadcast.ScaleBroadcastServiceManager",
            "com.dravanex.scale.measure.broadcast.ScaleFoodBroadcastServiceManager",
            "com.dravanex.scale.wsp.ble.ScaleWspBleServiceManager",
            "com.dravanex.scale.wsp.ble.ScaleNewWspServiceManager",
            "com.dravanex.heightscale.ble.HeightScaleBleServiceManager",
            "com.dravanex.tape.ble.TapeBleServiceManager",
    };

    /** The facade as a freshly started app process has it: no instance yet, the check not passed. */
    static QNBleApi freshApi(Application app) {
        // Each singleton class must keep its instance in a static field named "instance"; setting
        // it to null makes the next getInstance build a new one with the current Application.
        for (String name : PROCESS_SINGLETONS) {
            try {
                java.lang.reflect.Field instance = Class.forName(name).getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ClassNotFoundException e) {
                // not in the build
            } catch (ReflectiveOperationException e) {
                // Any reflection failure other than a missing class fails the test, because a
                // singleton left set would leak the previous test's Context.
                throw new AssertionError(e);
            }
        }
        // Also resets the static check state, which the singleton reset does not touch.
        QNBleApi.sdkReady = false;
        QNBleApi.currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
        return QNBleApi.getInstance(app);
    }

    /**
     * Ends what a test started (scan, connections), as Bluetooth turned off does (BleStateReceiver),
     * so the process singletons are idle for the next test.
     */
    static void shutdown() {
        Context context = RuntimeEnvironment.getApplication();
        com.dravanex.qnble.scanner.BleScanService.stop(context);
        com.dravanex.scale.measure.ble.ScaleFoodietManager.getInstance(context).stopConnect();
        com.dravanex.tape.ble.TapeBleService.stop(context);
        com.dravanex.scale.measure.broadcast.ScaleBroadcastService.stop(context);
        com.dravanex.scale.measure.ble.va.ScaleVAManagerService.getInstance(context).stopConnect();
        com.dravanex.scale.wsp.ble.ScaleWspBleService.stop(context);
        com.dravanex.scale.wsp.ble.ScaleNewWspService.stop(context);
        com.dravanex.heightscale.ble.HeightScaleBleService.stop(context);
        com.dravanex.scale.measure.ble.ScaleBleService.stop(context);
        // Runs the work the stop calls posted, so teardown has finished before the next test
        // resets the singletons.
        ShadowLooper.idleMainLooper();
    }

    /** initSdk with a config file that is not there, then the state a passed check leaves. */
    static QNBleApi readyApi() throws InterruptedException {
        Application app = phone();
        QNBleApi api = freshApi(app);
        CountDownLatch done = new CountDownLatch(1);
        // The callback counts down whatever code it gets; initSdk is expected to report a refusal
        // here, and only its completion matters.
        api.initSdk(APP_ID, app.getFilesDir() + "/no-such-config.qn", (code, msg) -> done.countDown());
        // Up to 3000 rounds of idling plus a 10 ms wait, about 30 s at most, because the check may
        // finish on another thread.
        for (int i = 0; i < 3000 && done.getCount() > 0; i++) {
            ShadowLooper.idleMainLooper();
            done.await(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getCount() == 0);
        // what verifyPackageName leaves after ScaleConfig.load(fileData) and checkAppId pass
        ScaleConfig.appId = APP_ID;
        ScaleConfig.connectOther = 1;
        // every indicator of the default model shown
        ScaleConfig.defaultIndexFlag = -1L;
        ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
        // The status and ready flag are set last, after the config they stand for, so the facade
        // never sees ready before the config is in place.
        QNBleApi.currentStatus = CheckStatus.OK;
        QNBleApi.sdkReady = true;
        return api;
    }

    /** Runs the main looper until the condition holds (work handed to background threads comes back). */
    static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 3000 rounds of 5 ms, about 15 s; the final idle runs whatever the condition's
        // arrival posted.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        ShadowLooper.idleMainLooper();
    }

    /** One advertising data structure: length, type, data. */
    static byte[] ad(int type, int... data) {
        // The length byte counts the type byte plus the data: ad(0x01, 0x06) gives {2, 1, 6}.
        byte[] b = new byte[data.length + 2];
        b[0] = (byte) (data.length + 1);
        b[1] = (byte) type;
        for (int i = 0; i < data.length; i++) b[i + 2] = (byte) data[i];
        return b;
    }

    static int[] text(String s) {
        int[] r = new int[s.length()];
        // Each char becomes an int and is cut to 8 bits in ad, so only characters up to 0xFF come
        // through intact.
        for (int i = 0; i < r.length; i++) r[i] = s.charAt(i);
        return r;
    }

    static byte[] record(byte[]... structures) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] s : structures) out.write(s, 0, s.length);
        return out.toByteArray();
    }

    /** A BLE body scale (scale type 100): name, service ffe0, manufacturer 0xffff with model 0001. */
    static byte[] bleScaleRecord(String name) {
        // Standard AD types: 0x01 flags, 0x09 complete local name, 0x03 complete list of 16-bit
        // service UUIDs (ffe0 written low byte first), and 0xff manufacturer data beginning with
        // company id 0xffff.
        return record(ad(0x01, 0x06), ad(0x09, text(name)), ad(0x03, 0xe0, 0xff),
                ad(0xff, 0xff, 0xff, 0x00, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0));
    }

    /** A user of 30 years, 175 cm, built through the facade. */
    static QNUser user(QNBleApi api, String userId) {
        java.util.Calendar birthday = java.util.Calendar.getInstance();
        birthday.add(java.util.Calendar.YEAR, -30);
        Result result = new Result();
        QNUser user = api.buildUser(userId, 175, "male", birthday.getTime(), result);
        // A code still at its initial value means the callback never ran, and the message shown is
        // null.
        org.junit.Assert.assertEquals(result.msg, CheckStatus.OK.getCode(), result.code);
        return user;
    }

    static void idle(long millis) {
        // Advances the fake clock by millis, so delayed posts due in that span also run.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Collects the callback's code. */
    static final class Result implements com.qn.device.listener.QNResultCallback {
        /**
         * MIN_VALUE marks "not called", since no real result code is expected to take it.
         */
        int code = Integer.MIN_VALUE;
        String msg;

        @Override
        public void onResult(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }
}
