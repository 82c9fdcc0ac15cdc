package com.dravanex.scale.wsp.wifi;

import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

/**
 * @Description 接口回调
 */

public interface WifiCallback extends MeasureCallback {

    /**
     * 下发的用户注册命令回调
     *
     * @param result 用户注册结果
     */
    void onUserRegister(UserRegisterResult result);

    /**
     * 下发的用户删除命令回调
     *
     * @param result 用户删除结果
     */
    void onUserDelete(UserDeleteResult result);

    /**
     * 下发的用户访问命令回调
     */
    void onUserVisit(UserVisitResult result);

    /**
     * 体重使能成功回调
     */
    void onWeightDataEnabled();

    /**
     * 体成分使能成功回调
     */
    void onBodyCompositionEnabled();

    /**
     * 设置WiFi/MQTT配置回调
     */
    void onWifiConfigSent(byte[] time);

    /**
     * 连接状况查询回复
     */
    void onWifiQueryReply();

    /**
     * 连接状况查询回复
     */
    void onWifiConnectStatus(boolean connected);

    /**
     * 下发的用户删除命令回调(自定义协议)
     *
     * @param result 自定义协议用户删除结果
     */
    void onUserDefinedDelete(UserDefinedDeleteResult result);

    /**
     * 稳定的体重
     *
     * @param weight 体重
     */
    void onStableWeight(double weight);

    /**
     * 设置体重单位结果回调(自定义协议)
     *
     * @param result 设置结果
     */
    void onWeightUnitSet(int result);
}
