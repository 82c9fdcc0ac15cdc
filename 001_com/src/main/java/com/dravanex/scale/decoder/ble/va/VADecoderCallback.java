/*
 * Receives what the VA decoder produces: command bytes to write to the scale on a characteristic,
 * which VADecoderImpl passes as null for its time, user and delete commands. It also receives user
 * registration, visitor access and user deletion results, alongside the inherited measurement
 * callbacks.
 */
package com.dravanex.scale.decoder.ble.va;

import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.util.UUID;

/**
 * <p>
 * 体重秤的回调接口
 */
public interface VADecoderCallback extends MeasureCallback {

    /**
     * 向秤端写入蓝牙数据
     *
     * @param aux_char 写入的特征值
     * @param data     写入的数据
     */
    void onWriteBleData(UUID aux_char, byte[] data);

    void onUserRegisterResult(UserRegisterResult userRegisterResult);

    void onUserVisitResult(UserVisitResult userVisitResult);

    void onDeleteUserResult(String userId, UserDefinedDeleteResult userDefinedDeleteResult);
}
