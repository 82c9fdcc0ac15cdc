/*
 * Declares five callbacks an implementer receives from a scale device: battery level as an int,
 * body-fat data, a list of stored offline records, an unsteady weight as a double, and an int
 * state change; each also passes the device that produced it.
 */
package com.yolanda.health.qnblesdk.listener;

import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNScaleData;
import com.yolanda.health.qnblesdk.out.QNScaleStoreData;

import java.util.List;

public interface QNScaleDataListener {
    /**
     * 当获取到电量时回调
     *
     * @param battery 电池电量
     */
    void onGetElectric(QNBleDevice device, int battery);

    /**
     * 当获取到体脂数据时回调
     */
    void onGetScaleData(QNBleDevice device, QNScaleData scanData);

    /**
     * 本地缓存的离线数据
     */
    void onGetStoredScale(QNBleDevice mQNBleDevice, List<QNScaleStoreData> storeDatas);

    /**
     * 获取到不稳定的体重时的回调
     */
    void onGetUnsteadyWeight(QNBleDevice mQNBleDevice, double unSteadyWeight);

    /**
     * 秤的状态变化的回调
     */
    void onScaleStateChange(QNBleDevice mDevice, int  state);
}
