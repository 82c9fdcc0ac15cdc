package com.yolanda.health.qnblesdk.listener;

/**
 * 发送数据到设备的代理
 *
 */
public interface QNBleProtocolDelegate {
    /**
     * 写特征值
     *
     * @param serviceUUid        服务ID
     * @param characteristicUUid 特征ID
     * @param source             写入的特征数据
     */
    void writeCharacteristicValue(String serviceUUid, String characteristicUUid, byte[] source);

    /**
     * 读特征值
     *
     * @param serviceUUid        服务ID
     * @param characteristicUUid 特征ID
     */
    void readCharacteristic(String serviceUUid, String characteristicUUid);
}
