/*
 * Sets up the Robolectric phone the facade tests need and hands out a facade returned to its first
 * state. phone() declares BLE, grants the Bluetooth and location permissions and switches the
 * shadow adapter on. fresh() clears the JVM-wide singleton and the static status through
 * reflection, so a test never inherits an earlier one's facade. behindLicence() calls fresh(),
 * lets initSdk refuse, then installs the configuration, scan configuration and flags a passed
 * check leaves. The idle helpers drain or advance the main looper so posted work has run before
 * assertions.
 */
package com.yolanda.health.qnblesdk.out;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.yolanda.health.qnblesdk.bean.FileData;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.utils.QNFileDataUtils;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The phone as the tests need it, and a fresh facade. {@link #behindLicence} leaves the facade in
 * the state a passed licence check leaves (the check itself is never passed: no key, no valid
 * configuration file exists).
 */
final class Facade {
    /**
     * The one app id both passed to initSdk and written into the loaded configuration, so the two
     * agree.
     */
    static final String APP_ID = "test-app";

    private Facade() {
    }

    /** A phone with BLE, Bluetooth on and the permissions granted. */
    static Application phone() {
        Application app = RuntimeEnvironment.getApplication();
        // Declares the BLE feature, grants every Bluetooth and location permission including the
        // newer scan and connect ones, and turns the adapter on; no test meets a missing
        // capability unless it removes one itself, as the discovery test does with the adapter.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return app;
    }

    /** The facade as the app first gets it: the JVM-wide instance of an earlier test is dropped. */
    static QNBleApi fresh(Application app) {
        try {
            // The singleton sits in a static field of the nested holder class, reached by name
            // through reflection; nulling it keeps the next getInstance call from handing back an
            // earlier test's facade.
            Field instance = Class.forName(QNBleApi.class.getName() + "$BleApiHolder").getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed holder or field breaks every test built on this setup, so it fails loudly
            // instead of going on with a stale instance.
            throw new AssertionError(e);
        }
        // These statics are separate from the instance, so they are reset too; otherwise a test
        // would start with an earlier test's OK status.
        QNBleApi.sdkInitialized = false;
        QNBleApi.lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
        return QNBleApi.getInstance(app);
    }

    /**
     * initSdk as an app calls it (here with a URI that names no file, which it refuses, as it
     * refuses every configuration this build can offer), then the state its passed check leaves:
     * the configuration file's models loaded, the scan configuration installed, the facade marked
     * initialised.
     */
    static QNBleApi behindLicence(Application app, FileData.ModelsBean... models) {
        QNBleApi api = fresh(app);
        List<Integer> codes = new ArrayList<>();
        api.initSdk(APP_ID, URI.create("http://nowhere/config"), (code, msg) -> codes.add(code));
        // Exactly one callback carrying the illegal-argument code is expected; no answer, two
        // answers or any other code stops the setup at once.
        if (!codes.equals(Collections.singletonList(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode()))) {
            throw new AssertionError("initSdk answered " + codes);
        }
        FileData file = new FileData();
        file.setAppId(APP_ID);
        file.setDefaultModel("Scale");
        file.setDefaultMethod(4);
        // 0x7fffffffL has all 31 low bits set.
        file.setDefaultIndexFlag(0x7fffffffL);
        List<FileData.ModelsBean> list = new ArrayList<>();
        Collections.addAll(list, models);
        file.setModels(list);
        QNFileDataUtils.initFileData(file);
        // Configuration and scan configuration go in before the flags below, so once the facade
        // reports initialised its lookups already have data.
        ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
        QNBleApi.sdkInitialized = true;
        QNBleApi.lastStatus = CheckStatus.OK;
        return api;
    }

    /**
     * A configuration entry matched by internal model id, such as "0002", against an
     * advertisement; the name is what discovery reports, as the "found ... QN-Test" event in the
     * discovery test shows.
     */
    static FileData.ModelsBean model(String internalModel, String name, int method) {
        FileData.ModelsBean bean = new FileData.ModelsBean();
        bean.setInternalModel(internalModel);
        bean.setModel(name);
        bean.setMethod(method);
        bean.setBodyIndexFlag(0x7fffffffL);
        return bean;
    }

    static void idle() {
        // Runs only the tasks already due; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle(long millis) {
        // Moves the looper clock forward by millis, running every task that falls due on the way;
        // used for waits such as the 2 s Wi-Fi window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Narrowing keeps the low 8 bits, so 0xff becomes -1; byte tables can be written with
            // unsigned literals and chars.
            b[i] = (byte) values[i];
        }
        return b;
    }
}
