package com.yolanda.health.qnblesdk.constant;

/**
 * 蓝牙系统状态，QNBleStateListener 收到它，getCurSystemBleState 返回它的 ordinal()
 */
public enum QNBLEState {
    /**
     * 其他蓝牙内部状态
     */
    Unknown,
    /**
     * 设备不支持
     */
    Unsupported,
    /**
     * 未授权
     */
    Unauthiorized,
    /**
     * 蓝牙关闭
     */
    PoweredOff,
    /**
     * 蓝牙可用
     */
    PoweredOn
}
