/*
 * Contract through which QNDecoder reads settings and emits results. getCurUnit and isHoltek are
 * queried during decoding. onWriteBleData and onWriteScaleData carry outgoing command frames, and
 * readBattery requests a battery read. The remaining methods receive decoded values and state
 * changes.
 */
package com.dravanex.scale.command;

import com.dravanex.scale.model.BleScaleData;

import java.util.List;

public interface ScaleCallback {
    /**
     * 获取当前配置单位
     */
    public int getCurUnit();

    /**
     * 是否是 holtek 通讯方式
     */
    public boolean isHoltek();

    /**
     * 发送数据
     */
    public void onWriteBleData(byte[] data);


    /**
     * 获取到的实时体重
     */
    public void onGetRealTimeWeight(double data);

    /**
     * 获取到的数据
     */
    public void onGetData(BleScaleData data);

    /**
     * 需要设置身材脂肪率等级信息
     */
    public void onNeedSetFatAndBmiLevel(BleScaleData bleScaleData);

    /**
     * 获取到历史数据
     */
    public void onGetStoreData(List<BleScaleData> datas);

    /**
     * 测量状态更改
     */
    public void onMeasureStateChange(int measureState);

    /**
     * 读取电池信息
     */
    public void readBattery();

    /**
     * 获取电池信息回调
     */
    public void onGetBatteryInfo(int battery);

    /**
     * 发送数据
     */
    public void onWriteScaleData(byte[] cmd);
}
