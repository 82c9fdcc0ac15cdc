package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNScaleData;
import com.qn.device.out.QNScaleStoreData;

import java.util.List;

/**
 * 描述：The Interface QN scale data listener.
 */
public interface QNScaleDataListener {
    /**
     * 不稳定的实时体重
     *
     * @param device   设备
     * @param weightKg 实时体重
     */
    void onGetUnsteadyWeight(QNBleDevice device, double weightKg);

    /**
     * 完整数据
     *
     * @param device 设备
     * @param data   完整数据
     */
    void onGetScaleData(QNBleDevice device, QNScaleData data);

    /**
     * 存储数据
     *
     * @param device        设备
     * @param scaleDataList the storage data
     */
    void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> scaleDataList);

    /**
     * 获取电量
     *
     * @param device      设备对象
     * @param electricity 电量
     */
    void onGetElectric(QNBleDevice device, int electricity);


    /**
     * 秤的状态变化回调
     *
     * @param device 设备对象
     * @param state  状态
     */
    void onScaleStateChange(QNBleDevice device, int state);


    /**
     * 秤的事件变化回调
     *
     * @param device 设备对象
     * @param event  事件
     */
    void onScaleEventChange(QNBleDevice device, int event);

    /**
     * 读取到秤的SN
     */
    void readSnComplete(QNBleDevice device, String sn);

}
