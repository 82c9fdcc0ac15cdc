/*
 * Holds one measured value: a numeric type code, the value as a double, a flag telling whether it
 * is shown as a decimal or whole number, and a display name. QNScaleData builds these and looks
 * them up by type, and they cross process boundaries through Parcelable.
 */
package com.qn.device.out;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 称返回数据信息bean
 */
public class QNScaleItemData implements Parcelable {

    /**
     * 每个item的类型
     */
    private int type;
    /**
     * 每个item的值
     */
    private double value;
    /**
     * item值类型，目前分为double和int
     */
    private int valueType;
    /**
     * item名称
     */
    private String name;


    /**
     * 获取当前数据数据类型
     */
    public int getType() {
        return type;
    }

    /**
     * 设置当前数据的数据类型
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * 获取当前数据的值
     */
    public double getValue() {
        return value;
    }

    /**
     * 设置当前数据的值
     */
    public void setValue(double value) {
        this.value = value;
    }

    /**
     * 获取当前数据的值类型
     */
    public int getValueType() {
        return valueType;
    }

    /**
     * 设置当前数据是浮点类型还是整型数据
     */
    public void setValueType(int valueType) {
        // QNScaleData sets 0 for values such as weight or BMI and 1 for whole-number values such
        // as BMR or heart rate. The stored double itself is not rounded.
        this.valueType = valueType;
    }

    /**
     * 获取当前数据的简称
     */
    public String getName() {
        return name;
    }

    /**
     * 设置数据的简称
     */
    public void setName(String name) {
        this.name = name;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor below, which reads type, value,
        // valueType and name in the same sequence.
        dest.writeInt(this.type);
        dest.writeDouble(this.value);
        dest.writeInt(this.valueType);
        dest.writeString(this.name);
    }

    public QNScaleItemData() {
    }

    protected QNScaleItemData(Parcel in) {
        this.type = in.readInt();
        this.value = in.readDouble();
        this.valueType = in.readInt();
        this.name = in.readString();
    }

    public static final Creator<QNScaleItemData> CREATOR = new Creator<QNScaleItemData>() {
        @Override
        public QNScaleItemData createFromParcel(Parcel source) {
            return new QNScaleItemData(source);
        }

        @Override
        public QNScaleItemData[] newArray(int size) {
            return new QNScaleItemData[size];
        }
    };
}
