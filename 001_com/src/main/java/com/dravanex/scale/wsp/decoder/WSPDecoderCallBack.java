/*
 * Declares the callbacks that a WSP decoder reports through, adding to MeasureCallback: user
 * register, delete, visit and custom-delete results, stable and real-time weights, Wi-Fi status,
 * data and errors, scale location, serial number, device flags and BLE OTA start.
 */
package com.dravanex.scale.wsp.decoder;

import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

/**
 * WSP解码器的回调
 */
public interface WSPDecoderCallBack extends MeasureCallback {

    /**
     * 注册用户
     */
    void getUserRegisterResult(UserRegisterResult userRegisterResult);

    /**
     * 删除用户
     */
    void getUserDeleteResult(UserDeleteResult userDeleteResult);

    /**
     * 访客
     */
    void getUserVisitResult(UserVisitResult userVisitResult);

    void readBodyData();

    void readWeightData();

    /**
     * Gets the raw bytes for a Wi-Fi write; this interface sets no length or layout for them.
     */
    void onWriteWIFIData(byte[] bytes);

    void visitUser();

    void writeWeightUnit(int unit);

    void getWIFIConnectStatus(boolean isWIFIConnect);

    /**
     * 自定义删除结果
     */
    void getUserDefinedDeleteResult(UserDefinedDeleteResult userDefinedDeleteResult);

    /**
     * 获取稳定数据
     */
    void getStableWeightData(double weight);

    /**
     * wifi异常回调
     */
    void getWifiException(int type);

    void setWIFISuccess();

    /**
     * 获取称的地址
     *
     * @param isLocation true有定位，false无定位
     */
    void getScaleLocationResult(boolean isLocation);

    void getSNString(String sn);

    /**
     * 获取此时的实时重量
     */
    void onGetRealTimeWeight(double weight, boolean isStabilized, double weightLeft);

    //获取该此wifi信息
    void onFetchWifiInfo(WSPWiFIInfo wspWiFIInfo);

    void writeWifiReply(byte code);

    void writeWifiScanOver();

    /**
     * Reports three separate device flags in one call, so implementers get the group,
     * water-station and location support together.
     */
    void onReadWspDeviceInfo(boolean isGroup1, boolean isWaterStation, boolean isSupportLocation);

    /**
     * isSuccess says whether the BLE OTA start succeeded.
     */
    void onStartBleOTA(boolean isSuccess);
}
