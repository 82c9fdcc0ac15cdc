/*
 * For a good connection, callers receive onDeviceConnected, then onServicesDiscovered, then
 * onDeviceReady, and at the end either onDeviceDisconnected or onLinklossOccur. A failed set-up
 * step gives onError instead of onDeviceReady. Most events come from the GATT callback and arrive
 * on its thread. The connect time-out reports onDeviceDisconnected from the main looper.
 * onServicesDiscovered always receives false from BleManager.
 */
package com.dravanex.qnble.blemanage.profile;

/**
 * Connection events that a {@link BleManager} reports. BleProfileServiceManager implements it and
 * turns each event into a local broadcast; each scale manager's callback interface extends it with
 * its own data events.
 */
public interface BleManagerCallbacks {

    /**
     * The GATT link is up; service discovery starts next.
     */
    void onDeviceConnected();

    /**
     * disconnect() was called on a connected device.
     */
    void onDeviceDisconnecting();

    /**
     * The link went down after disconnect() was called, or the connection ended before it came up.
     */
    void onDeviceDisconnected();

    /**
     * The link went down without disconnect() having been called.
     */
    void onLinklossOccur();

    /**
     * The required services were found; the requests of initGatt run next.
     */
    void onServicesDiscovered(boolean optionalServicesFound);

    /**
     * All requests of initGatt have completed.
     */
    void onDeviceReady();

    /**
     * The device lacks the required services; it is disconnected.
     */
    void onDeviceNotSupported();

    void onBatteryValueReceived(int value);

    void onBondingRequired();

    void onBonded();

    /**
     * A GATT operation failed; errorCode is the GATT status.
     */
    void onError(String message, int errorCode);
}
