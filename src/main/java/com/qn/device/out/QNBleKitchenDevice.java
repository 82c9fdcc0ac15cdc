/*
 * Holds one kitchen scale's identity and, when read from an advertisement, its weight reading and
 * flags. buildData always refreshes mac, modeId, name and RSSI from the scan. It parses weight,
 * unit, tare, negative and overload only when the scale is not connected, so a connected device
 * keeps its last values or those set through setters. The bluetooth and stable flags are never
 * derived here; they change only through their setters or a Parcel.
 */
package com.qn.device.out;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.ScaleConfig;
import app.config.CodeConverter;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.utils.ScaleBleUtils;

public class QNBleKitchenDevice implements Parcelable {
    /**
     * 设备Mac地址
     */
    private String mac;
    /**
     * 展示给用户的型号
     */
    private String name;
    /**
     * 设备id
     */
    private String modeId;
    /**
     * 设备信号强度
     */
    private int rssi;
    /**
     * 单位
     */
    private int unit;
    /**
     * 厨房秤测量重量
     */
    private double weight;
    /**
     * 去皮
     */
    private boolean peel;
    /**
     * 负值
     */
    private boolean negative;
    /**
     * 超重
     */
    private boolean overload;

    /**
     * Not touched by buildData; only the setters and the Parcel constructor assign these two
     * flags.
     */
    private boolean bluetooth;
    private boolean stable;

    public QNBleKitchenDevice() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, ending with bluetooth and
     * stable.
     */
    protected QNBleKitchenDevice(Parcel in) {
        mac = in.readString();
        name = in.readString();
        modeId = in.readString();
        rssi = in.readInt();
        unit = in.readInt();
        weight = in.readDouble();
        peel = in.readByte() != 0;
        negative = in.readByte() != 0;
        overload = in.readByte() != 0;
        bluetooth = in.readByte() != 0;
        stable = in.readByte() != 0;
    }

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
        return rssi;
    }

    public void setRSSI(int rssi) {
        this.rssi = rssi;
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
        return peel;
    }

    public void setPeel(boolean peel) {
        this.peel = peel;
    }

    public boolean isNegative() {
        return negative;
    }

    public void setNegative(boolean negative) {
        this.negative = negative;
    }

    public boolean isOverload() {
        return overload;
    }

    public void setOverload(boolean overload) {
        this.overload = overload;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(name);
        dest.writeString(modeId);
        dest.writeInt(rssi);
        dest.writeInt(unit);
        dest.writeDouble(weight);
        dest.writeByte((byte) (peel ? 1 : 0));
        dest.writeByte((byte) (negative ? 1 : 0));
        dest.writeByte((byte) (overload ? 1 : 0));
        dest.writeByte((byte) (bluetooth ? 1 : 0));
        dest.writeByte((byte) (stable ? 1 : 0));
    }

    public static final Creator<QNBleKitchenDevice> CREATOR = new Creator<QNBleKitchenDevice>() {
        @Override
        public QNBleKitchenDevice createFromParcel(Parcel in) {
            return new QNBleKitchenDevice(in);
        }

        @Override
        public QNBleKitchenDevice[] newArray(int size) {
            return new QNBleKitchenDevice[size];
        }
    };

    /**
     * When isConnected is true only the identity fields change, so weight, unit and the flags keep
     * their previous values.
     */
    public void buildData(ScanResult scanResult, boolean isConnected) {
        byte[] scanRecord = scanResult.getScanRecord().getBytes();

        applyScanResult(scanResult);
        if (!isConnected){
            applyBroadcastData(scanRecord);
        }
    }

    private void applyScanResult(ScanResult scanResult) {
        mac = scanResult.getMac();

        // The name comes from ScaleConfig keyed by modeId, unlike the other two device classes,
        // which look models up in DeviceConfigCache.
        modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        this.name = ScaleConfig.findModel(modeId).getModel();
        rssi = scanResult.getRssi();
    }

    private void applyBroadcastData(byte[] scanRecord) {
        // Always decodes with ScaleType.SCALE_BROADCAST_SINGLE_FOODIET whatever the device, and a
        // null result leaves every reading field unchanged.
        BaseBroadcastData baseBroadcastData = BaseBroadcastData.buildData(scanRecord, ScaleType.SCALE_BROADCAST_SINGLE_FOODIET);
        if (baseBroadcastData==null){
            return;
        }
        // The unit goes through CodeConverter.toCodeValue, a different conversion from the toIndex
        // used by QNBleBroadcastDevice.
        unit = CodeConverter.toCodeValue(baseBroadcastData.getUnitType());
        weight = baseBroadcastData.getWeight();
        negative = baseBroadcastData.isNegative();
        peel = baseBroadcastData.isPeel();
        overload = baseBroadcastData.isOverload();
    }

    public boolean isBluetooth() {
        return bluetooth;
    }

    public void setBluetooth(boolean bluetooth) {
        this.bluetooth = bluetooth;
    }

    public boolean isStable() {
        return stable;
    }

    public void setStable(boolean stable) {
        this.stable = stable;
    }

}
