/*
 * Defines again, in this package, the same four integer weight-unit codes 0 to 3 with identical
 * values.
 */
package com.yolanda.health.qnblesdk.constant;

/**
 * 重量单位，QNConfig.setUnit 与 convertWeightWithTargetUnit 使用的单位值（config.Unit.getRealUnit 把它转换为秤使用的单位）
 */
public interface QNUnit {
    int WEIGHT_UNIT_KG = 0;
    int WEIGHT_UNIT_LB = 1;
    int WEIGHT_UNIT_JIN = 2;
    int WEIGHT_UNIT_ST = 3;
}
