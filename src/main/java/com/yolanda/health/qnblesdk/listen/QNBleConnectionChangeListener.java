package com.yolanda.health.qnblesdk.listen;

import com.yolanda.health.qnblesdk.out.QNBleDevice;

/**
 * Connection events arrive as separate callbacks; errors and scale state changes carry a raw int
 * code.
 */
public interface QNBleConnectionChangeListener {

    //正在连接设备
    void onConnecting(QNBleDevice bleDevice);

    //连接完成
    void onConnected(QNBleDevice bleDevice);

    //服务搜索完成
    void onServiceSearchComplete(QNBleDevice bleDevice);

    //正在进行断开连接操作
    void onDisconnecting(QNBleDevice bleDevice);

    //蓝牙设备断开
    void onDisconnected(QNBleDevice bleDevice);

    //连接错误
    void onConnectError(QNBleDevice bleDevice, int errorCode);

    /**
     * 设备状态改变通知
     *
     * @param bleDevice 设备信息
     * @param stateCode 状态值
     */
    void onScaleStateChange(QNBleDevice bleDevice, int stateCode);
}
