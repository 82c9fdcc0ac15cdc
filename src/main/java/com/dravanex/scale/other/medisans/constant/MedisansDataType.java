/*
 * Two record kinds, told apart through MedisansMesureData's dataType field.
 */
package com.dravanex.scale.other.medisans.constant;

/**
 * 测量数据的类型：本次测量完成的数据，或秤端存储的数据
 */
public enum MedisansDataType {
    END,
    STORAGE
}
