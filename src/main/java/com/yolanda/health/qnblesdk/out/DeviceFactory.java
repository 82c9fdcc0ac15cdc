/*
 * Singleton whose nested holder builds the instance on the first getInstance call; newDevice
 * returns a new QNBleDevice on each call.
 */
package com.yolanda.health.qnblesdk.out;

public class DeviceFactory {
    private DeviceFactory() {

    }

    ;

    private static class SingletonHolder {
        private static DeviceFactory instance = new DeviceFactory();
    }

    public static DeviceFactory getInstance() {
        return SingletonHolder.instance;
    }

    public QNBleDevice newDevice() {
        return new QNBleDevice();
    }


}
