/*
 * Adds one callback to the scale data listener, wspRegisterUserComplete, which receives a device
 * and a user.
 */
package com.yolanda.health.qnblesdk.listener;

import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNUser;

/**
 * WSP秤接口
 */

public interface QNWspScaleDataListener extends QNScaleDataListener {

    void wspRegisterUserComplete(QNBleDevice device, QNUser user);
}
