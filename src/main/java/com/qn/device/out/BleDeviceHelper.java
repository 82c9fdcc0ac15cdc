/*
 * Lazily created singleton, built on first getInstance call through a nested holder class, that
 * hands out new QNBleDevice objects.
 */
package com.qn.device.out;

public class BleDeviceHelper {

    private BleDeviceHelper() {
    }

    public static BleDeviceHelper getInstance() {
        return DeviceHelperHolder.instance;
    }

    private static class DeviceHelperHolder {
        private static BleDeviceHelper instance = new BleDeviceHelper();
    }

    public QNBleDevice newDevice() {
        return new QNBleDevice();
    }
}
