package com.dravanex.scale.decoder.ble.va;

import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.util.List;
import java.util.UUID;

/**
 * Results the decoder hands back to the app, on top of MeasureCallback. Every method returns void,
 * including those named get..., so each is a notification, not a query. onWriteBleData passes
 * bytes that still have to be written to the given characteristic. onGetRealTimeWeight fires very
 * often during a measurement, so work done there should stay light. When onGetStoreData reports
 * isStored false, the stored data still has to be updated; true means no update is needed.
 */
public interface VADecoderCallback extends MeasureCallback {
    /**
     * 校验数据结果回调
     *
     * @param scaleData 数据data
     * @param isStable  数据是否稳定
     */
    void onGetData(ScaleMeasuredBean scaleData, boolean isStable);

    /**
     * 得到vatn测量数据
     *
     * @param scaleData vatn秤测量数据
     * @param isCache   对应秤的已缓存的数据
     */
    void onGetVATNData(ScaleMeasuredBean scaleData, boolean isCache);


    /**
     * 秤存储数据返回用户数据回调方法
     *
     * @param scaleDataList 秤用户列表
     * @param isStored      是否保存在本地，false 需要调用更新存储数据接口，true 则不需要进行更新数据
     */
    void onGetStoreData(List<ScaleMeasuredBean> scaleDataList, boolean isStored);


    /**
     * 秤测量过程中实时的体重阻抗返回方法  （此方法回调非常频繁，注意处理方式）
     *
     * @param weight         体重
     * @param ads            阻抗
     * @param isStablization 是否稳定
     * @param macType        秤类型
     */
    void onGetRealTimeWeight(double weight, double ads, boolean isStablization, int macType);

    /**
     * 需要向蓝牙外设 写入的数据，返回回调方法
     *
     * @param characterUUID 蓝牙外设 对应的 特征值UUID
     * @param value         需要写入的数据
     */
    void onWriteBleData(UUID characterUUID, byte[] value);

    /**
     * 注册用户信息结果回调方法
     *
     * @param userRegisterResult {@link com.dravanex.scale.wsp.model.recieve.UserRegisterResult}
     */
    void onUserRegisterResult(UserRegisterResult userRegisterResult);

    /**
     * 秤锁定的用户信息结果回调方法
     *
     * @param userVisitResult 访客结果
     */
    void onUserVisitResult(UserVisitResult userVisitResult);

    /**
     * 删除用户结果返回方法
     *
     * @param userId     the deleted user's id
     * @param deleteRst  删除结果
     */
    void onDeleteUserResult(String userId, UserDefinedDeleteResult deleteRst);

    /**
     * 修改用户信息结果
     *
     * @param syncId 同步id
     * @param result true 成功，false 失败
     */
    void onUpdateUserInfoWithoutVisit(int syncId, boolean result);

    /**
     * 获取测量模式返回结果
     *
     * @param result 结果
     */
    void onGetIdentifyWeightResult(boolean result);

    /**
     * 设置智能SCALE设置结果
     *
     * @param result 结果
     */
    void onSetScaleConfigResult(boolean result);

    /**
     * 秤设置结果
     * true 设置成功，false 设置失败
     *
     * @param result 结果
     */
    void onSetVaScaleConfigResult(boolean result);

    /**
     * 稳定体重 回调
     *
     * @param weight 体重
     */
    void getStableWeightData(double weight);

    /**
     * 如果秤没有识别到用户的测量数据，则进入交互环节
     */
    void onStartInteracting();

    /**
     * 尝试覆盖电阻回调方法
     *
     * @param type 此操作的类型
     */
    void tryOverwriteResistance(int type);

    /**
     * 获取秤反馈信息,用于判断秤是否支持某些功能
     *
     * @param scaleVersion scale version
     * @param bleVersion   BLE version
     */
    void getScaleInfo(int scaleVersion, int bleVersion);

    /**
     * get hardware version
     */
    void getHardwareVersion(int version);

    /**
     * is support modify user weight
     *
     * @param supportFlag 是否支持标志位，针对VA秤，true 修改用户体重不进行交互，false 则进行交互
     */
    void getIsSupportUpdateUserInfoWithoutVisit(boolean supportFlag);

    /**
     * 获取秤是否支持a9 a17
     */
    void getSupportFunction(boolean a9Result, boolean a17Result);
}
