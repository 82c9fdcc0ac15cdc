/*
 * Wraps one BLE scan hit (the device, its signal strength and the parsed advertisement) so it can
 * be passed between Android components as a Parcelable. getLocalName chooses a display name from
 * the advertised name, then the device's own name, and as a last resort from the raw advertisement
 * bytes. compareTo orders results so that stronger signals come first.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * {@link android.bluetooth.le.ScanResult}
 */

public class ScanResult implements Parcelable, Comparable<ScanResult> {

    /**
     * 设备
     */
    private BluetoothDevice bluetoothDevice;

    /**
     * 信号值
     */
    private int rssi;

    /**
     * 广播信息
     */
    private ScanRecord scanRecord;

    /**
     * Compared case-insensitively against bytes 2 and 3 of the raw record after they are formatted
     * as four hex digits.
     */
    private final String OKOK_MANUFACTURER_DATA_PREFIX = "AA75";
    private final String OKOK_NAME = "OKOK";

    public ScanResult(BluetoothDevice bluetoothDevice, ScanRecord scanRecord, int rssi) {
        this.bluetoothDevice = bluetoothDevice;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return bluetoothDevice;
    }

    public int getRssi() {
        return rssi;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    /**
     * 获取设备名称
     *
     * @return
     */
    public String getLocalName() {

        // Read from the parsed advertisement, so it can differ from the name the Android device
        // object reports.
        String name = this.getTruthLocalName();

        // 没有名字的设备，若广播数据以AA75开头，则返回OKOK作为名字
        String localName = null;
        if (name == null) {
            localName = this.bluetoothDevice.getName();
        } else {
            // An advertised name that splits into six or more colon parts, such as
            // "AA:BB:CC:DD:EE:FF", is treated as unusable and replaced by the device's own name.
            String[] nameArrFilt = name.split(":");
            if (nameArrFilt.length >= 6) {
                localName = this.bluetoothDevice.getName();
            } else {
                localName = name;
            }
        }
        byte[] oldManufacturerSpecificData = scanRecord.getBytes();
        // Only used when neither name is available. The length check above 16 guarantees that
        // indexes 2 and 3 exist.
        if (localName == null && null != oldManufacturerSpecificData && oldManufacturerSpecificData.length > 16) {
            // %02X prints a negative byte as two unsigned digits, so (byte) 0xAA becomes "AA".
            String manufacturerData = String.format("%02X%02X", oldManufacturerSpecificData[2], oldManufacturerSpecificData[3]);
            if (OKOK_MANUFACTURER_DATA_PREFIX.equalsIgnoreCase(manufacturerData)) {
                localName = OKOK_NAME;
            }
        }
        return localName;
    }

    /**
     * 获取真实设备名称
     *
     * @return
     */
    public String getTruthLocalName() {
        return this.scanRecord.getDeviceName();
    }

    public String getMac() {
        return this.bluetoothDevice.getAddress();
    }


    @Override
    public String toString() {
        // May print "null" as the name, because getLocalName can return null.
        return bluetoothDevice.getAddress() + " " + rssi + " " + getLocalName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (device, record, rssi) must match the read order in the Parcel
        // constructor, or fields are read into the wrong slots.
        dest.writeParcelable(this.bluetoothDevice, flags);
        dest.writeParcelable(this.scanRecord, flags);
        dest.writeInt(this.rssi);
    }

    protected ScanResult(Parcel in) {
        this.bluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        this.scanRecord = in.readParcelable(ScanRecord.class.getClassLoader());
        this.rssi = in.readInt();
    }

    public static final Parcelable.Creator<ScanResult> CREATOR = new Creator<ScanResult>() {
        @Override
        public ScanResult createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        public ScanResult readFromParcel(Parcel source) {
            return new ScanResult(source);
        }

        @Override
        public ScanResult[] newArray(int size) {
            return createArray(size);
        }

        public ScanResult[] createArray(int size) {
            return new ScanResult[size];
        }
    };

    @Override
    public int compareTo(@NonNull ScanResult scanResult) {
        // Sorts by descending rssi. With this at -50 and the other at -70, the result is -70 -
        // (-50) = -20, so this one comes first.
        return scanResult.rssi - this.rssi;
    }
}
