/*
 * Enum with a single area, AreaTypeAsia, whose getCode returns 0.
 */
package com.qn.device.constant;

/**
 * 计算体脂时使用的地区
 */
public enum QNAreaType {
    AreaTypeAsia(0);

    private final int code;

    QNAreaType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
