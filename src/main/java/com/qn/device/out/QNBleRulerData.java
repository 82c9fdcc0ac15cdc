/*
 * One tape reading: a numeric value and its unit, with a toString for logs; value stays 0 and unit
 * null until their setters are called.
 */
package com.qn.device.out;

import com.qn.device.constant.QNBleRulerUnit;

/**
 * 围度尺的一次读数
 */
public class QNBleRulerData {
    private double value;
    private QNBleRulerUnit unit;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public QNBleRulerUnit getUnit() {
        return unit;
    }

    public void setUnit(QNBleRulerUnit unit) {
        this.unit = unit;
    }

    @Override
    public String toString() {
        return "QNBleRulerData{value=" + value + ", unit=" + unit + '}';
    }
}
