/*
 * Screen states of the scale as read from its broadcast, in two pairs of open and close: the plain
 * pair and the NEW_MODE pair.
 */
package com.qn.device.constant;

/**
 * 秤的屏幕状态，取自广播
 */
public enum QNScreenState {
    OPEN,
    CLOSE,
    NEW_MODE_OPEN,
    NEW_MODE_CLOSE
}
