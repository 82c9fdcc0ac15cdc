/*
 * Callback contract for a decoder of this scale family: it extends MeasureCallback with methods
 * that hand over parsed user register, delete, visit and custom delete results, Wi-Fi connect
 * status and stable weight, plus signals with no payload for when data can be read or a user
 * visited.
 */
package com.dravanex.scale.wsp.decoder;

import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

public interface WSPDecoderCallBack extends MeasureCallback {
    //获取用户id注册结果
    void getUserRegisterResult(UserRegisterResult userRegisterResult);

    //返回删除用户结果
    void getUserDeleteResult(UserDeleteResult userDeleteResult);

    //返回访问用户结果
    void getUserVisitResult(UserVisitResult userVisitResult);

    //已准备读取计重和体脂数据
    void readBodyData();

    //已准备读取计重数据
    void readWeightData();

    /**
     * The unit arrives as a plain int code, and nothing here fixes which values are valid.
     */
    void writeWeightUnit(int wightUnit);

    void visitUser();

    void onWriteWIFIData(byte[] bytes);

    void getWIFIConnectStatus(boolean isConnected);

    void getUserDefinedDeleteResult(UserDefinedDeleteResult userDeleteResult);

    void getStableWeightData(double weight);
}
