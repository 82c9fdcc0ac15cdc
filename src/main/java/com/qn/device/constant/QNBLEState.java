/*
 * Ordinals follow declaration order, from Unknown at 0 to PoweredOn at 4.
 */
package com.qn.device.constant;

/**
 * 手机蓝牙的系统状态；QNBleApi.getCurSystemBleState 返回其 ordinal
 */
public enum QNBLEState {
    Unknown,
    Unsupported,
    Unauthiorized,
    PoweredOff,
    PoweredOn
}
