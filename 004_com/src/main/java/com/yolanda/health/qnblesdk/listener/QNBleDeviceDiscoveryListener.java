package com.yolanda.health.qnblesdk.listener;

import com.yolanda.health.qnblesdk.out.QNBleBroadcastDevice;
import com.yolanda.health.qnblesdk.out.QNBleDevice;

/**
 * 设备扫描监听
 */
public interface QNBleDeviceDiscoveryListener {

    /**
     * 扫描到设备
     *
     * @param device the device
     */
    void onDeviceDiscover(QNBleDevice device);

    /**
     * 开始扫描
     */
    void onStartScan();

    /**
     * 结束扫描
     */
    void onStopScan();

    /**
     * 扫描失败
     *
     * @param code 错误码
     */
    void onScanFail(int code);

    /**
     * 扫描到广播设备
     *
     * @param device the device
     */
    void onBroadcastDeviceDiscover(QNBleBroadcastDevice device);
}
