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

    static final String APP_ID = "test-app";

    private ApiTestSupport() {
    }

    /** Bluetooth on, the app's permissions granted. */
    static Application phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // an app built for Android 12+ (runtime Bluetooth permissions)
        app.getApplicationInfo().targetSdkVersion = 35;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter(app).enable();
        shadowOf(adapter(app)).setState(BluetoothAdapter.STATE_ON);
        return app;
    }

    static BluetoothAdapter adapter(Context context) {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** initSdk with a config file that is not there, then the state a passed check leaves. */
    static QNBleApi readyApi() throws InterruptedException {
        Application app = phone();
        QNBleApi api = QNBleApi.getInstance(app);
        CountDownLatch done = new CountDownLatch(1);
        api.initSdk(APP_ID, app.getFilesDir() + "/no-such-config.qn", (code, msg) -> done.countDown());
        for (int i = 0; i < 200 && done.getCount() > 0; i++) {
            ShadowLooper.idleMainLooper();
            done.await(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getCount() == 0);
        // what verifyPackageName leaves after ScaleConfig.load(fileData) and checkAppId pass
        ScaleConfig.appId = APP_ID;
        ScaleConfig.connectOther = 1;
        ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
        QNBleApi.currentStatus = CheckStatus.OK;
        QNBleApi.sdkReady = true;
        return api;
    }

    /** Runs the main looper until the condition holds (work handed to background threads comes back). */
    static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        ShadowLooper.idleMainLooper();
    }

    /** One advertising data structure: length, type, data. */
    static byte[] ad(int type, int... data) {
        byte[] b = new byte[data.length + 2];
        b[0] = (byte) (data.length + 1);
        b[1] = (byte) type;
        for (int i = 0; i < data.length; i++) b[i + 2] = (byte) data[i];
        return b;
    }

    static int[] text(String s) {
        int[] r = new int[s.length()];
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
        return record(ad(0x01, 0x06), ad(0x09, text(name)), ad(0x03, 0xe0, 0xff),
                ad(0xff, 0xff, 0xff, 0x00, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0));
    }

    /** Collects the callback's code. */
    static final class Result implements com.qn.device.listener.QNResultCallback {
        int code = Integer.MIN_VALUE;
        String msg;

        @Override
        public void onResult(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }
}
