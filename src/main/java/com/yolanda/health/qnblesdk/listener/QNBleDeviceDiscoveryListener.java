package com.yolanda.health.qnblesdk.listener;

import com.yolanda.health.qnblesdk.out.QNBleBroadcastDevice;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNBleKitchenDevice;

/**
 * 蓝牙设备发现监听器
 */
public interface QNBleDeviceDiscoveryListener {

    /**
     * 扫描中出现错误
     *
     * @param errorCode 错误代码
     */
    void onScanFail(int errorCode);

    /**
     * 发现设备
     *
     * @param device 发现的设备
     */
    void onDeviceDiscover(QNBleDevice device);

    /**
     * 设备扫描开始
     */
    void onStartScan();

    /**
     * 设备扫描停止
     */
    void onStopScan();

    /**
     * 发现广播包设备
     *
     * @param device 发现的第三方设备
     */
    void onBroadcastDeviceDiscover(QNBleBroadcastDevice device);

    /**
     * 发现厨房设备
     *
     * @param device 发现的第三方设备
     */
    void onKitchenDeviceDiscover(QNBleKitchenDevice device);
}
