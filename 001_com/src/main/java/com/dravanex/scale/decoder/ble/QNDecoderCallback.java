/*
 * Callbacks through which a decoder hands its owner frames to write and decoded results: battery,
 * scale type and version, stable weight and model write status. These sit on top of the state
 * changes from MeasureCallback. DoubleDecoderImpl sends every Wi-Fi frame through
 * onWriteScaleData, with a null UUID for the start frame.
 */
package com.dravanex.scale.decoder.ble;

import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.UUID;

public interface QNDecoderCallback extends MeasureCallback {
    /**
     * 是否为霍尔特方案
     */
    boolean isHoltek();

    void onWriteScaleData(UUID writeUUID, byte[] writeData);

    void onWriteBleData(UUID writeUUID ,byte[] writeData);

    void onWriteModelData(UUID writeUUID, byte[] writeData);

    void onNeedSetFatAndBmiLevel(UUID writeUUID, ScaleMeasuredBean bean);

    void readBattery(UUID writeUUID);

    void onGetBatteryInfo(int power);

    void isHeartRateScale(boolean heartRateScale);

    void getWriteScaleModel(String modelName, String status);

    //告诉App已经设置成功后的提示
    void writeScaleModelSuccess();


    /**
     * 获取到稳定的体重数据
     * @param weight 体重
     */
    void getStableWeightData(double weight);

    /**
     * 获取到秤的类型、版本号信息
     * @param type    类型
     * @param version 版本号
     */
    void getScaleInfo(int type, int version);
}
