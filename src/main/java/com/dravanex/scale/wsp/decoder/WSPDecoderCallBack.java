package com.dravanex.scale.wsp.decoder;

import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspSupportFuction;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

/**
 * Callbacks from the WSP scale decoder. Some report results parsed from the scale, others ask the
 * host to send a command, such as readBodyData, readWeightData, writeWeightUnit and
 * onWriteWIFIData.
 */
public interface WSPDecoderCallBack extends MeasureCallback {


    /**
     * 获取注册结果
     * @param UserRegisterResult 注册结果
     */
    void getUserRegisterResult(UserRegisterResult UserRegisterResult);


    /**
     * 获取删除用户结果
     * @param UserDeleteResult 删除结果
     */
    void getUserDeleteResult(UserDeleteResult UserDeleteResult);

    /**
     * @param UserVisitResult 访客模式结果
     */
    void getUserVisitResult(UserVisitResult UserVisitResult);

    /**
     *  设备检测到心率模式，  不要出现步进动画，就显示心跳动画
     */
    void onSwitchHeartRate();


    /**
     *   电子秤已经切换为BLE直传模式，开始测量阻抗或心率
     */
    void onSetBleTransfer();

    /**
     * 发身体指标指令
     */
    void readBodyData();


    /**
     * 发读重量指令
     */
    void readWeightData();

    /**
     * Hands over raw Wi-Fi configuration bytes for the host to write to the scale.
     */
    void onWriteWIFIData(byte[] data);

    /**
     *   调用访客模式如果没有体重数据，就不会调用
     */
    void visitUser();

    /**
     *  切换体重单位
     *
     * @param unit   重量单位，     0：kg，1：lb，2：斤，3：st
     */
    void writeWeightUnit(int unit);

    /**
     *  获取WIFI是否连接
     * @param connected
     */
    void getWIFIConnectStatus(boolean connected);

    /**
     * 获取删除用户结果
     * @param UserDefinedDeleteResult
     */
    void getUserDefinedDeleteResult(UserDefinedDeleteResult UserDefinedDeleteResult);

    /**
     * 获取稳定的体重数据
     *
     *  @param weight
     */
    void getStableWeightData(double weight);

    /**
     * 电子称测量WIFI的状态
     * @param code
     */
    void getWifiException(int code);

    /**
     * 设置WIFI的结果是否成功
     */
    void setWIFISuccess();

    /**
     * 电子秤的位置
     * @param status
     */
    void getScaleLocationResult(boolean status);

    /**
     * WIFI电子秤的SN
     * @param sn
     */
    void getSNString(String sn);

    /**
     *   获取实时体重
     * @param realTimeWeight  实时体重
     * @param isPregnant      是否怀孕
     * @param isBabyStatus    是否是宝宝的状态
     * @param lbPrecision     磅数精确度
     * @param weightLeft      禁儿模式时候的是体重
     */
    void onGetRealTimeWeight(double realTimeWeight, boolean isPregnant, boolean isBabyStatus,
                             int lbPrecision, double weightLeft);



    /**
     * WIFI电子秤的WIFI信息
     * @param wifiInfo
     */
    void onFetchWifiInfo(WSPWiFIInfo wifiInfo);

    /**
     * WIFI电子秤的写入WIFI的回复结果
     * @param status
     */
    void writeWifiReply(byte status);

    /**
     * WIFI电子秤的扫描结果
     */
    void writeWifiScanOver();


    /**
     * 读取秤的支持信息
     * @param spInfo
     */
    void onReadWspDeviceInfo(WspSupportFuction spInfo);


    /**
     * 开始BLE的OTA升级
     */
    void onStartBleOTA(boolean ota);


    /**
     *  WSP电子秤 重置成功或失败,    状态都是置为正常状态的
     * @param isSuccess  true成功或false失败
     */
    void onGetResetResult(boolean isSuccess);

    /**
     *  分别获取 离线数据 和 实时数据
     * @param data             离线数据或实时数据, 如果不稳定，都是非最终数据，在没有稳定后，只有最后一个是最终数据
     * @param isLastResult     是否是最后一个最终结果
     */
    void onGetData(ScaleMeasuredBean data, boolean isLastResult);

    /**
     *  获取电阻，让用户覆盖电阻
     * @param packetIndex
     */
    void tryOverwriteResistance(int packetIndex);

    /**
     * 发送宽带脂肪秤的体重数据
     * @param data
     */
     void sendWspAdjustVisitorData(ScaleMeasuredBean data);

    /**
     *  是否设置称支持阈值控制的状态成功
     * @param isSuccess  成功标识位
     */
     void onGetMeasureFatControlResult(boolean isSuccess);

    /**
     * 获取识别体重是否成功
     * @param success  是否成功
     */
     void onGetIdentifyWeightResult(boolean success);
}
