/*
 * Lazy-holder singleton that hands out empty QNBleDevice instances, since that constructor is
 * package-private. The holder class is initialised on the first getInstance call, and callers fill
 * each device through a getBleDevice overload.
 */
package com.yolanda.health.qnblesdk.out;

/**
 * 描述：QNBleDevice管理类，便于构造QNBleDevice
 */
public class QNBleDeviceManager {

    private QNBleDeviceManager() {
        //empty constructor---by singleton
    }

    private static class SingletonHolder {
        private static QNBleDeviceManager instance = new QNBleDeviceManager();
    }

    public static QNBleDeviceManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 创建对象
     *
     * @return QNBleDevice
     */
    public QNBleDevice createDevice() {
        return new QNBleDevice();
    }
}
