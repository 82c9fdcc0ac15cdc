package com.dravanex.scale.decoder;

/**
 * 蓝牙菜谱参数
 */
public interface FoodMeasureBleCallback extends FoodMeasureCallback {

    /**
     * 发送蓝牙透传的数据
     */
    void writBleData(byte[] data);

    /**
     * 功能待机时间
     */
    void setStandby(int second);

    /**
     * 获取是否开始执行去皮
     */
    void onFetchIsStartPeel(boolean startPeel);

    /**
     * 设置秤的超时时间结果
     */
    void onSetScaleOvertimeResult(boolean isSuccess);

    /**
     * 切换微测量模式结果
     */
    void onSwitchMicroMeasureModeResult(boolean isSuccess);

}
