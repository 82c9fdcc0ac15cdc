/*
 * Hooks through which a decoder reaches its host, on top of MeasureCallback's measurement events:
 * writes to the Bluetooth link, module or scale, battery reads and reports, the heart-rate flag,
 * requests to set fat and BMI levels, and model ID and version writes.
 */
package com.dravanex.scale.decoder.ble;

import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.model.ScaleMeasuredBean;

public interface QNDecoderCallback extends MeasureCallback {

    /**
     * 向蓝牙写数据
     */
    void onWriteBleData(byte[] data);
    
    /**
     * 向蓝牙模块写数据
     */
    void onWriteModelData(byte[] data);


    /**
     * 向电子秤写数据
     */
    void onWriteScaleData(byte[] data);

    /**
     * 判断是否为 holtek
     */
    boolean isHoltek();

    /**
     * 读取电池
     */
    void readBattery();

    /**
     * 设置是否为 心率秤
     */
    void isHeartRateScale(boolean flag);

    void onNeedSetFatAndBmiLevel(ScaleMeasuredBean bean);

    void onGetBatteryInfo(int battery);

    /**
     * 写入模块ID与软件版本号
     */
    void getWriteScaleModel(String model, String versions);

    /**
     * 写入模块ID与软件版本号结果
     */
    void writeScaleModelSuccess();
}
