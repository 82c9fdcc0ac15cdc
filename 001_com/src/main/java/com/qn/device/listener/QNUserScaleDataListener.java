package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNUser;

/**
 * 描述：The user scale data listener.
 */
public interface QNUserScaleDataListener extends QNScaleDataListener {
    /**
     * 注册用户完成
     *
     * @param device the device
     * @param qnUser the user
     */
    void registerUserComplete(QNBleDevice device, QNUser qnUser);
}
