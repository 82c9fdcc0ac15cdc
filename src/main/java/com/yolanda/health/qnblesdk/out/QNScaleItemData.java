/*
 * One measured item as a type code, a numeric value, a value type and a name. The value is always
 * held as a double, so an integral item such as 12 is stored as 12.0 and only valueType 1 marks it
 * as an integer.
 */
package com.yolanda.health.qnblesdk.out;

/**
 * 秤返回的一项测量指标
 */
public class QNScaleItemData {
    /**
     * 指标类型
     */
    private int type;
    /**
     * 指标的值
     */
    private double value;
    /**
     * 值类型，0为浮点，1为整型
     */
    private int valueType;
    /**
     * 指标名称
     */
    private String name;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public int getValueType() {
        return valueType;
    }

    public void setValueType(int valueType) {
        this.valueType = valueType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
