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

    /**
     * 访客测量时，SDK向app取该用户上一次测量数据的hmac
     */
    String getLastDataHmac(QNBleDevice device, QNUser qnUser);
}
