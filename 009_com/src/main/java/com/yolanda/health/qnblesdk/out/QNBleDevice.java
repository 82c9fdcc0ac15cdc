/*
 * Holds a snapshot of one scanned scale so it can be handed to app code and passed between Android
 * components as a Parcelable. Until getBleDevice fills it, name defaults to "Scale" and
 * internalModel to "0000". writeToParcel and the Parcel constructor must handle the seven fields
 * in the same order.
 */
package com.yolanda.health.qnblesdk.out;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.scanner.ScanResult;
import com.yolanda.health.qnblesdk.device.DeviceModelRegistry;

public class QNBleDevice implements Parcelable {
    private String mac;
    private String name = "Scale";
    private String bluetoothName;
    private int rssi;
    private boolean isScreenOn;
    private String internalModel = "0000";
    private int method;

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public int getRssi() {
        return rssi;
    }

    public boolean isScreenOn() {
        return isScreenOn;
    }

    public String getInternalModel() {
        return internalModel;
    }

    int getMethod() {
        return method;
    }

    /**
     * Overwrites this instance from the scan result and returns it, so `new
     * QNBleDevice().getBleDevice(result)` builds a device in one expression. The display name and
     * method both come from the registry entry looked up by the internal model.
     */
    public QNBleDevice getBleDevice(ScanResult scanResult) {
        mac = scanResult.getMac();
        internalModel = scanResult.getInternalModel();
        name = DeviceModelRegistry.getModel(internalModel).getName();
        String bluetoothName = scanResult.getDevice().getName();
        // When the system device reports no name (null), the local name taken from the scan result
        // is used instead.
        this.bluetoothName = bluetoothName == null ? scanResult.getTruthLocalName() : bluetoothName;
        rssi = scanResult.getRssi();
        isScreenOn = scanResult.getScreenState();
        method = DeviceModelRegistry.getModel(internalModel).getMethod();
        return this;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mac);
        dest.writeString(this.name);
        dest.writeString(this.bluetoothName);
        dest.writeInt(this.rssi);
        // Parcel has no boolean writer here, so true is written as byte 1 and false as byte 0.
        dest.writeByte(this.isScreenOn ? (byte) 1 : (byte) 0);
        dest.writeString(this.internalModel);
        dest.writeInt(this.method);
    }

    public QNBleDevice() {
    }

    /**
     * Must mirror writeToParcel field for field. Any byte other than 0 reads back as true for
     * isScreenOn.
     */
    protected QNBleDevice(Parcel in) {
        this.mac = in.readString();
        this.name = in.readString();
        this.bluetoothName = in.readString();
        this.rssi = in.readInt();
        this.isScreenOn = in.readByte() != 0;
        this.internalModel = in.readString();
        this.method = in.readInt();
    }

    /**
     * Android uses this static CREATOR to rebuild instances and arrays when unparceling.
     */
    public static final Parcelable.Creator<QNBleDevice> CREATOR = new Parcelable.Creator<QNBleDevice>() {
        @Override
        public QNBleDevice createFromParcel(Parcel source) {
            return new QNBleDevice(source);
        }

        @Override
        public QNBleDevice[] newArray(int size) {
            return new QNBleDevice[size];
        }
    };
}
