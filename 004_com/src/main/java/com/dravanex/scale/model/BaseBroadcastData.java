/*
 * Holds one scale reading decoded from advertising bytes and carries it between Android components
 * as a Parcelable. buildData reads fixed offsets of the advertisement into a new instance and uses
 * DecoderUtils to scale the weight. writeToParcel and the Parcel constructor copy the same seven
 * fields in the same order, so a new field has to be added to both.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.utils.DecoderUtils;

public class BaseBroadcastData implements Parcelable {
    // 体重
    private double weight;
    // 测量码
    private int measureCode;
    // 阻抗值
    private int resistanceValue;
    // 是否稳定
    private boolean isSteady;
    // 单位类型
    private int unitType;
    // 蓝牙版本号
    private int bleVersion;
    // 体脂秤固件版本号
    private int scaleVersion;

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public int getMeasureCode() {
        return measureCode;
    }

    public void setMeasureCode(int measureCode) {
        this.measureCode = measureCode;
    }

    public int getResistanceValue() {
        return resistanceValue;
    }

    public void setResistanceValue(int resistanceValue) {
        this.resistanceValue = resistanceValue;
    }

    public boolean isSteady() {
        return isSteady;
    }

    public void setSteady(boolean steady) {
        isSteady = steady;
    }

    public int getUnitType() {
        return unitType;
    }

    public void setUnitType(int unitType) {
        this.unitType = unitType;
    }

    public int getBleVersion() {
        return bleVersion;
    }

    public void setBleVersion(int bleVersion) {
        this.bleVersion = bleVersion;
    }

    public int getScaleVersion() {
        return scaleVersion;
    }

    public void setScaleVersion(int scaleVersion) {
        this.scaleVersion = scaleVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the wire format: the Parcel constructor reads in exactly this
        // sequence, and a mismatch shifts every later value.
        dest.writeDouble(this.weight);
        dest.writeInt(this.measureCode);
        dest.writeInt(this.resistanceValue);
        dest.writeByte(this.isSteady ? (byte) 1 : (byte) 0);
        dest.writeInt(this.unitType);
        dest.writeInt(this.bleVersion);
        dest.writeInt(this.scaleVersion);
    }

    public BaseBroadcastData() {
    }

    protected BaseBroadcastData(Parcel in) {
        this.weight = in.readDouble();
        this.measureCode = in.readInt();
        this.resistanceValue = in.readInt();
        this.isSteady = in.readByte() != 0;
        this.unitType = in.readInt();
        this.bleVersion = in.readInt();
        this.scaleVersion = in.readInt();
    }

    public static final Creator<BaseBroadcastData> CREATOR = new Creator<BaseBroadcastData>() {
        @Override
        public BaseBroadcastData createFromParcel(Parcel source) {
            return new BaseBroadcastData(source);
        }

        @Override
        public BaseBroadcastData[] newArray(int size) {
            return new BaseBroadcastData[size];
        }
    };

    /**
     * Returns null for arrays shorter than 31 bytes, because the highest offset read is 30; a null
     * array throws on the length check.
     */
    public static BaseBroadcastData buildData(byte[] broadcastValue) {
        BaseBroadcastData data = new BaseBroadcastData();
        if (broadcastValue.length < 31) {
            return null;
        }

        byte b1 = broadcastValue[20];
        // Bit 0 of byte 20 is the steady flag and bits 1-2 are the unit: 0x05 gives steady with
        // unit 2, while 0x01 gives unit 0, which is stored as 1.
        boolean mIsSteady = (b1 & 0x01) == 1;
        data.setSteady(mIsSteady);// 稳定
        int tempUnit = (b1 >> 1) & 0x3;// 单位，为0时按1处理
        if (tempUnit == 0) {
            tempUnit = 1;
        }

        data.setUnitType(tempUnit);

        // Each version byte is sign-extended when widened to int, so stored versions range from
        // -128 to 127.
        data.setBleVersion(broadcastValue[25]);
        data.setScaleVersion(broadcastValue[26]);

        int weightValue = ConvertUtils.bytes2Int(broadcastValue[22], broadcastValue[21]);
        // decodeWeight divides by 100, then divides by 10 while the result is above 250: raw 6500
        // gives 65.0, and raw 30000 gives 300 and then 30.0.
        data.setWeight(DecoderUtils.decodeWeight(weightValue, 100d));


        // Measure code and resistance are read only for steady readings; unsteady ones keep 0 for
        // both.
        if (mIsSteady) {
            data.setMeasureCode(ConvertUtils.bytes2Int(broadcastValue[29], broadcastValue[30]));

            int resistance = ConvertUtils.bytes2Int(broadcastValue[24], broadcastValue[23]);
            data.setResistanceValue(resistance);
        }
        return data;
    }

}
