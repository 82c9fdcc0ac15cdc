package com.yolanda.health.qnblesdk.listener;

import com.yolanda.health.qnblesdk.out.QNBleDevice;

/**
 * 连接和断开连接变化的监听器
 *
 */
public interface QNBleConnectionChangeListener {

    /**
     * 设备连接中
     *
     * @param device BLE设备对象
     */
    void onConnecting(QNBleDevice device);

    /**
     * 设备连接成功
     *
     * @param device BLE设备对象
     */
    void onConnected(QNBleDevice device);

    /**
     * BLE 服务搜寻完成
     *
     * @param device BLE设备对象
     */
    void onServiceSearchComplete(QNBleDevice device);

    /**
     * 设备断开连接中
     *
     * @param device BLE设备对象
     */
    void onDisconnecting(QNBleDevice device);

    /**
     * 设备断开连接
     *
     * @param device BLE设备对象
     */
    void onDisconnected(QNBleDevice device);

    /**
     * 连接错误
     *
     * @param device     连接的设备
     * @param error_code 错误代码
     */
    void onConnectError(QNBleDevice device, int error_code);
}
