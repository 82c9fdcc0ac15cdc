package com.qn.device.constant;

/**
 * 描述：The Interface QNScale event.
 */
public interface QNScaleEvent {
    /**
     * 开始配网
     */
    int EVENT_WIFI_BLE_START_NETWORK = 1;
    /**
     * 配网成功
     */
    int EVENT_WIFI_BLE_NETWORK_SUCCESS = 2;
    /**
     * 配网失败
     */
    int EVENT_WIFI_BLE_NETWORK_FAIL = 3;
    /**
     * 注册用户成功
     */
    int EVENT_REGIST_USER_SUCCESS = 4;
    /**
     * 注册用户失败
     */
    int EVENT_REGIST_USER_FAIL = 5;
    /**
     * 切换用户成功
     */
    int EVENT_VISIT_USER_SUCCESS = 6;
    /**
     * 切换用户失败
     */
    int EVENT_VISIT_USER_FAIL = 7;
    /**
     * 删除用户成功
     */
    int EVENT_DELETE_USER_SUCCESS = 8;
    /**
     * 删除用户失败
     */
    int EVENT_DELETE_USER_FAIL = 9;
    /**
     * 同步信息成功
     */
    int EVENT_SYNC_USER_INFO_SUCCESS = 10;
    /**
     * 同步信息失败
     */
    int EVENT_SYNC_USER_INFO_FAIL = 11;
}
