/*
 * Wraps one advertisement seen during scanning: the platform BluetoothDevice, the parsed
 * ScanRecord and the RSSI. getLocalName supplies a name derived from the advertisement bytes when
 * the device advertises none, and BleUtils.checkScaleType relies on that name. Results sort by
 * descending RSSI, are equal when their MAC addresses match, and travel through a Parcel as
 * device, record and RSSI in that order.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.List;

/**
 * 扫描结果
 */
public class ScanResult implements Parcelable, Comparable<ScanResult> {

    private BluetoothDevice bluetoothDevice;
    private ScanRecord scanRecord;
    private int rssi;

    private final String OKOK_MANUFACTURER_DATA_PREFIX = "AA75";
    public static final String OKOK_NAME = "OKOK";

    private final String FOODIET_MANUFACTURER_DATA_PREFIX = "7A5F";
    public static final String FOODIET_NAME = "KitchenScale";

    public static final String BROADCAST_QS1 = "QS1";

    /**
     * Local names of old scales of the metal, weight-only and common kinds. No part of the
     * project lists these names, so the lists are empty and no device is taken for one of them.
     */
    public static final List<String> OLD_METAL_DEVICES = Collections.emptyList();
    public static final List<String> OLD_WEIGHT_DEVICES = Collections.emptyList();
    public static final List<String> OLD_COMMON_DEVICES = Collections.emptyList();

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


    /**
     * Only a null advertised name is replaced; an empty string is returned as it is. With more
     * than 16 bytes, bytes 2 and 3 as hex choose OKOK_NAME for AA75 or FOODIET_NAME for 7A5F.
     * Bytes 7 and 8 reading AABB then override either result with BROADCAST_QS1.
     */
    public String getLocalName() {
        String name = getTruthLocalName();
        byte[] datas = scanRecord.getBytes();
        if (name == null && null != datas && datas.length > 16) {
            String prefix = String.format("%02X%02X", datas[2], datas[3]);
            if (OKOK_MANUFACTURER_DATA_PREFIX.equalsIgnoreCase(prefix)) {
                name = OKOK_NAME;
            } else if (FOODIET_MANUFACTURER_DATA_PREFIX.equalsIgnoreCase(prefix)) {
                name = FOODIET_NAME;
            }
            // QS1 7,8位mark
            String qs1mark = String.format("%02X%02X", datas[7], datas[8]);
            if (qs1mark.equals("AABB")) {
                name = BROADCAST_QS1;
            }
        }
        return name;
    }


    public String getTruthLocalName() {
        return scanRecord.getDeviceName();
    }


    public String getMac() {
        return bluetoothDevice.getAddress();
    }

    @Override
    public String toString() {
        return bluetoothDevice.getAddress() + " " + rssi + " " + getLocalName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.bluetoothDevice, flags);
        dest.writeParcelable(this.scanRecord, flags);
        dest.writeInt(this.rssi);
    }

    protected ScanResult(Parcel in) {
        // Reads in the same order writeToParcel writes, and each nested object uses its own
        // class's loader.
        this.bluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        this.scanRecord = in.readParcelable(ScanRecord.class.getClassLoader());
        this.rssi = in.readInt();
    }

    public static final Parcelable.Creator<ScanResult> CREATOR = new Parcelable.Creator<ScanResult>() {
        @Override
        public ScanResult createFromParcel(Parcel source) {
            return new ScanResult(source);
        }

        @Override
        public ScanResult[] newArray(int size) {
            return new ScanResult[size];
        }
    };

    @Override
    public int compareTo(@NonNull ScanResult another) {

        // Returns the other RSSI minus this one, so stronger signals sort first. For example, this
        // at -40 and another at -70 gives -30, which places this earlier.
        return another.rssi - this.rssi;
    }


    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends on getMac alone, so two results for one device with a different RSSI or
        // record are equal.
        ScanResult scanResult = (ScanResult) obj;
        return this.getMac().equals(scanResult.getMac());
    }
}
