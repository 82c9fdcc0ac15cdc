/*
 * Two display module types, DEFAULT and SIMPLE, carrying no extra data.
 */
package com.qn.device.constant;

/**
 * 秤的显示模块类型
 */
public enum QNDisplayModuleType {
    DEFAULT,
    SIMPLE
}
