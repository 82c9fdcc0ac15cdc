/*
 * Integer weight-unit codes 0 to 3; as plain int constants, nothing in the type limits a value to
 * these four.
 */
package com.qn.device.constant;

/**
 * 重量单位；QNConfig.setUnit 与 QNBleApi.convertWeight 使用的取值
 */
public interface QNUnit {
    int WEIGHT_UNIT_KG = 0;
    int WEIGHT_UNIT_LB = 1;
    int WEIGHT_UNIT_JIN = 2;
    int WEIGHT_UNIT_ST = 3;
}
