/*
 * Lazily created singleton whose createDevice returns a new QNBleDevice on every call, so callers
 * never share a device instance.
 */
package com.qn.device.out;

public class BleDeviceFactory {
    private BleDeviceFactory() {}

    private static class InstanceHolder {
        private static BleDeviceFactory instance = new BleDeviceFactory();
    }

    public static BleDeviceFactory getInstance() {
        return InstanceHolder.instance;
    }

    public QNBleDevice createDevice() {
        return new QNBleDevice();
    }
}
