package com.yolanda.health.qnblesdk.listener;

import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNScaleData;
import com.yolanda.health.qnblesdk.out.QNScaleStoreData;

import java.util.List;

/**
 * 秤数据回调反馈
 *
 */

public interface QNScaleDataListener {

    /**
     * 秤数据回调
     *
     * @param qnBleDevice {@link QNBleDevice}
     * @param scaleData   {@link QNScaleData}
     */
    void onGetScaleData(QNBleDevice qnBleDevice, QNScaleData scaleData);

    /**
     * 秤存储数据回调
     *
     * @param qnBleDevice    {@link QNBleDevice}
     * @param storedDataList 秤存储数据列表
     */
    void onGetStoredScale(QNBleDevice qnBleDevice, List<QNScaleStoreData> storedDataList);

    /**
     * 获取秤的电量回调
     *
     * @param device   {@link QNBleDevice}
     * @param electric 秤当前的电量
     */
    void onGetElectric(QNBleDevice device, int electric);

    /**
     * 实时重量数据回调
     *
     * @param qnBleDevice {@link QNBleDevice}
     * @param weight      秤重量
     */
    void onGetUnsteadyWeight(QNBleDevice qnBleDevice, double weight);

    /**
     * 称事件变化
     *
     * @param device 设备{@link QNBleDevice}
     * @param event  事件
     */
    void onScaleEventChange(QNBleDevice device, int event);

    /**
     * 秤状态变化
     *
     * @param device 设备{@link QNBleDevice}
     * @param state  状态
     */
    void onScaleStateChange(QNBleDevice device, int state);
}
