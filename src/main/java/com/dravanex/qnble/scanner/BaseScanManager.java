/*
 * Holds the state every scanner shares: the application context, a main-looper handler and the
 * adapter looked up once at construction. startScan and stopScan set isScanning before calling the
 * abstract platform step, so the subclass already sees the new value.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Base of the platform scanners (legacy, Lollipop, Marshmallow, Android 12). Each one starts and
 * stops the platform scan in internalStartScan / internalStopScan and reports results through
 * the project's {@link ScanCallback}; results are handed on on the main looper.
 */
public abstract class BaseScanManager {

    protected final Context context;

    protected final Handler handler;

    protected final BluetoothAdapter bluetoothAdapter;

    protected boolean isScanning;

    protected BaseScanManager(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is null when getSystemService gives no Bluetooth manager.
        this.bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    /**
     * The scanner for this device: it checks permissions and state, then uses the platform
     * scanner of the running API level.
     */
    public static BaseScanManager getScanner(Context context) {
        // A new scanner on every call; no instance is cached here.
        return new BleScanManagerImpl(context);
    }

    public void startScan(ScanCallback callback, boolean isNotCheckGPS) {
        isScanning = true;
        internalStartScan(callback, isNotCheckGPS);
    }

    public void stopScan(ScanCallback callback) {
        isScanning = false;
        internalStopScan();
    }

    abstract void internalStartScan(ScanCallback callback, boolean isNotCheckGPS);

    abstract void internalStopScan();
}
