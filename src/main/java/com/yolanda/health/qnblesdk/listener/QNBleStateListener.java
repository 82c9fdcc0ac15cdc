package com.yolanda.health.qnblesdk.listener;

import com.yolanda.health.qnblesdk.constant.QNBLEState;

/**
 * 系统蓝牙状态监听
 *
 */
public interface QNBleStateListener {
    /**
     * 返回系统蓝牙状态
     *
     * @param state 状态
     */
    void onBleSystemState(QNBLEState state);


}
