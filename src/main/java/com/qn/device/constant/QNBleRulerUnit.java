/*
 * Two unit constants with no code beyond their ordinals 0 and 1.
 */
package com.qn.device.constant;

/**
 * 围度尺的单位
 */
public enum QNBleRulerUnit {
    QNBleRulerUnitCM,
    QNBleRulerUnitIN
}
