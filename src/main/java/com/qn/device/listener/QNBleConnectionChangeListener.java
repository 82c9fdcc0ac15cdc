package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;

/**
 * 描述：The Interface QN ble connection change listener.
 */
public interface QNBleConnectionChangeListener {
    /**
     * 设备开始连接
     */
    void onConnecting(QNBleDevice bleDevice);

    /**
     * 设备已连接
     */
    void onConnected(QNBleDevice bleDevice);

    /**
     * 服务搜索完成
     */
    void onServiceSearchComplete(QNBleDevice bleDevice);

    /**
     * 设备正在断开连接
     */
    void onDisconnecting(QNBleDevice bleDevice);

    /**
     * 设备已断开连接
     */
    void onDisconnected(QNBleDevice bleDevice);

    /**
     * On connect error.
     *
     * @param bleDevice the ble device
     * @param code      the code
     */
    void onConnectError(QNBleDevice bleDevice, int code);

    /**
     * 秤开始与SDK交互（用户秤、wsp秤）
     */
    void onStartInteracting(QNBleDevice bleDevice);
}
