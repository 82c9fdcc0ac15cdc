/*
 * Holds what one kitchen scale reports in a BLE advertisement and carries it between Android
 * components as a Parcelable. buildData fills the object in two steps: first identity (MAC,
 * internal model id, the model name looked up by that id, signal strength), then the reading
 * (unit, weight and the peel, negative and overload flags) parsed from the raw scan-record bytes.
 * The Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.yolanda.health.qnblesdk.out;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.yolanda.health.qnblesdk.config.Unit;
import com.yolanda.health.qnblesdk.utils.QNFileDataUtils;

public class QNBleKitchenDevice implements Parcelable {

    private String mac;
    private String name;
    private String modeId;
    private int RSSI;
    private int unit;
    private double weight;
    private boolean isPeel;
    private boolean isNegative;
    private boolean isOverload;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModeId() {
        return modeId;
    }

    public void setModeId(String modeId) {
        this.modeId = modeId;
    }

    public int getRSSI() {
        return RSSI;
    }

    public void setRSSI(int RSSI) {
        this.RSSI = RSSI;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public boolean isPeel() {
        return isPeel;
    }

    public void setPeel(boolean peel) {
        isPeel = peel;
    }

    public boolean isNegative() {
        return isNegative;
    }

    public void setNegative(boolean negative) {
        isNegative = negative;
    }

    public boolean isOverload() {
        return isOverload;
    }

    public void setOverload(boolean overload) {
        isOverload = overload;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor field for field; each boolean is
        // written as one byte, 1 for true and 0 for false.
        dest.writeString(this.mac);
        dest.writeString(this.name);
        dest.writeString(this.modeId);
        dest.writeInt(this.RSSI);
        dest.writeInt(this.unit);
        dest.writeDouble(this.weight);
        dest.writeByte(this.isPeel ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isNegative ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isOverload ? (byte) 1 : (byte) 0);
    }

    public QNBleKitchenDevice() {
    }

    protected QNBleKitchenDevice(Parcel in) {
        this.mac = in.readString();
        this.name = in.readString();
        this.modeId = in.readString();
        this.RSSI = in.readInt();
        this.unit = in.readInt();
        this.weight = in.readDouble();
        // Any nonzero byte counts as true, so the 1/0 bytes written by writeToParcel come back
        // unchanged.
        this.isPeel = in.readByte() != 0;
        this.isNegative = in.readByte() != 0;
        this.isOverload = in.readByte() != 0;
    }

    /**
     * Lets Android rebuild instances from a Parcel; newArray only allocates, so every slot starts
     * as null.
     */
    public static final Creator<QNBleKitchenDevice> CREATOR = new Creator<QNBleKitchenDevice>() {
        @Override
        public QNBleKitchenDevice createFromParcel(Parcel source) {
            return new QNBleKitchenDevice(source);
        }

        @Override
        public QNBleKitchenDevice[] newArray(int size) {
            return new QNBleKitchenDevice[size];
        }
    };

    public void buildData(ScanResult result) {
        byte[] datas = result.getScanRecord().getBytes();
        // Identity fields are set here even when the bytes then fail to decode as a broadcast.
        initData(result);
        decodeData(datas);
    }

    private void initData(ScanResult result) {
        this.mac = result.getMac();
        this.modeId = ScaleBleUtils.decodeInternalModel(result);
        // Depends on modeId having been set on the line above; the model name comes from the data
        // looked up for that internal model id.
        this.name = QNFileDataUtils.getTargetDeviceData(modeId).getModel();
        this.RSSI = result.getRssi();
    }

    private void decodeData(byte[] datas) {
        BaseBroadcastData board = BaseBroadcastData.buildData(datas, ScaleType.SCALE_BROADCAST_SINGLE_FOODIET);
        // If the bytes don't parse as a single kitchen-scale broadcast, unit, weight and the flags
        // keep their earlier values, which are 0 and false on a new object.
        if (board == null) {
            return;
        }
        // The broadcast's unit type is converted to the config unit code first, so getUnit returns
        // that code and not the raw broadcast value.
        this.unit = Unit.FoodideToConfigUnit(board.getUnitType());
        this.weight = board.getWeight();
        this.isNegative = board.isNegative();
        this.isPeel = board.isPeel();
        this.isOverload = board.isOverload();
    }
}
