/*
 * Parcelable record of one tape measurement: device identity strings, measure time, unit, value
 * and a save flag. In the Parcel, the strings come first, then the time as a long, the unit, the
 * value and the flag as a byte, and the Parcel constructor reads them back in that order. The
 * class exposes getters only for unit, value and save, so the identity fields can be written but
 * not read directly.
 */
package com.dravanex.tape.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * 智能卷尺的一次测量结果，以广播发送给上层
 */
public class TapeMeasureResult implements Parcelable {

    private String mac;
    private String userId;
    private String internalModel;
    private String bluetoothName;
    private Date measureDate;
    /**
     * 0=cm , 1=inch
     */
    private int unit;
    /**
     * A double in whatever unit the unit field names.
     */
    private double value;
    /**
     * 卷尺上按了保存键的数据
     */
    private boolean save;

    public TapeMeasureResult() {
    }

    protected TapeMeasureResult(Parcel in) {
        mac = in.readString();
        userId = in.readString();
        internalModel = in.readString();
        bluetoothName = in.readString();
        long time = in.readLong();
        // A long of -1 means no date, and any other value is milliseconds since the epoch.
        measureDate = time == -1 ? null : new Date(time);
        unit = in.readInt();
        value = in.readDouble();
        save = in.readByte() != 0;
    }

    public static final Creator<TapeMeasureResult> CREATOR = new Creator<TapeMeasureResult>() {
        @Override
        public TapeMeasureResult createFromParcel(Parcel in) {
            return new TapeMeasureResult(in);
        }

        @Override
        public TapeMeasureResult[] newArray(int size) {
            return new TapeMeasureResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(userId);
        dest.writeString(internalModel);
        dest.writeString(bluetoothName);
        // A null date is written as -1 so that the constructor can restore it as null.
        dest.writeLong(measureDate == null ? -1 : measureDate.getTime());
        dest.writeInt(unit);
        dest.writeDouble(value);
        // The flag travels as one byte, 1 or 0, and the reader treats any nonzero byte as true.
        dest.writeByte((byte) (save ? 1 : 0));
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setInternalModel(String internalModel) {
        this.internalModel = internalModel;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    public void setMeasureDate(Date measureDate) {
        this.measureDate = measureDate;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public boolean isSave() {
        return save;
    }

    public void setSave(boolean save) {
        this.save = save;
    }

    @Override
    public String toString() {
        // Includes every field, printing nulls as the text null.
        return "TapeMeasureResult{mac='" + mac + "', userId='" + userId + "', internalModel='" + internalModel
                + "', bluetoothName='" + bluetoothName + "', measureDate=" + measureDate + ", unit=" + unit
                + ", value=" + value + ", save=" + save + "}";
    }
}
