/*
 * Describes one scale found by a BLE scan and carries it between Android components as a
 * Parcelable. buildDevice parses raw advertisement bytes into a ScanResult and keeps only results
 * that pass two scale checks. Those results go to the scan-based getBleDevice, which fills every
 * field from the scan. The other getBleDevice fills only the MAC, model id, name and method from a
 * model id and a MAC. Both overloads change and return this same instance, so a caller first
 * creates it through the package-private constructor and then calls one of them. writeToParcel and
 * the Parcel constructor must keep the same field order.
 */
package com.yolanda.health.qnblesdk.out;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.yolanda.health.qnblesdk.utils.QNFileDataUtils;
import com.yolanda.health.qnblesdk.utils.QNScaleUtils;

/**
 * 描述：设备
 */
public class QNBleDevice implements Parcelable {

    private static final String TAG = "QNBleDevice";
    private String mac;
    /**
     * name and modeId keep these defaults until a getBleDevice call overwrites them.
     */
    private String name = "Scale";
    private String modeId = "0000";
    private String bluetoothName;
    private int rssi;
    private boolean isScreenOn;
    private boolean isSupportWifi;
    private boolean isOneToOne;

    //设备端数据单位是否支持切换
    private boolean supportChangeUnit;

    //解码方式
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

    public boolean isSupportWifi() {
        return isSupportWifi;
    }


    public String getModeId() {
        return modeId;
    }

    int getMethod() {
        return method;
    }

    boolean getOneToOne() {
        return isOneToOne;
    }

    boolean getSupportChangeUnit() {
        return supportChangeUnit;
    }

    /**
     * Stays 100 when the device is built from a model id and a MAC, because that overload never
     * sets it.
     */
    private int deviceType = 100;


    //由扫描结果构建设备
    public QNBleDevice getBleDevice(ScanResult scanResult) {
        this.mac = scanResult.getMac();
        // modeId is decoded first because both name and method are looked up by it.
        this.modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        this.name = QNFileDataUtils.getTargetDeviceData(modeId).getModel();

        //系统缓存的名称为空时使用广播中的名称
        String deviceBluetoothName = scanResult.getDevice().getName();
        this.bluetoothName = deviceBluetoothName == null ? scanResult.getTruthLocalName() : deviceBluetoothName;

        this.rssi = scanResult.getRssi();
        this.isScreenOn = ScaleBleUtils.decodeState(scanResult.getScanRecord());
        this.method = QNFileDataUtils.getTargetDeviceData(modeId).getMethod();

        // Raw type 120 gives type 120 without unit change, and 121 gives type 120 with unit
        // change. Raw 123 gives type 130, and 124 gives one-to-one type 100. Any other value gives
        // type 100 with unit change, and Wi-Fi only when the raw value is 130; for example, raw
        // 130 gives deviceType 100 with isSupportWifi true.
        int scaleDeviceType = ScaleBleUtils.checkScaleType(scanResult);
        if (scaleDeviceType == 120) {
            deviceType = 120;
            isSupportWifi = false;
            supportChangeUnit = false;
        } else if (scaleDeviceType == 121) {
            deviceType = 120;
            isSupportWifi = false;
            supportChangeUnit = true;
        } else if (scaleDeviceType == 123) {
            deviceType = 130;
            isSupportWifi = false;
            supportChangeUnit = false;
        } else if (scaleDeviceType == 124) {
            deviceType = 100;
            // isOneToOne is set only in this branch and only ever set to true.
            isOneToOne = true;
            isSupportWifi = false;
            supportChangeUnit = true;
        } else {
            deviceType = 100;
            isSupportWifi = scaleDeviceType == 130;
            supportChangeUnit = true;
        }
        return this;
    }


    QNBleDevice() {
        //empty constructor，not open for user.
    }

    //由型号和mac构建设备
    public QNBleDevice getBleDevice(String mode_id, String macAddress) {
        this.mac = macAddress;
        this.modeId = mode_id;
        this.name = QNFileDataUtils.getTargetDeviceData(modeId).getModel();
        this.method = QNFileDataUtils.getTargetDeviceData(modeId).getMethod();
        return this;
    }


    QNBleDevice buildDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Unparseable bytes return null, and the failure is logged and written.
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        if (record == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--scanRecord为null");
            return null;
        }
        QNLogUtils.log(TAG, "buildDevice--广播数据：" + QNLogUtils.byte2hex(scanRecord));
        ScanResult scanResult = new ScanResult(device, record, rssi);
        // The scan must pass both isQNScale and isMatchScale; a result that fails either one
        // returns null.
        if (ScaleBleUtils.isQNScale(scanResult)) {
            if (QNScaleUtils.isMatchScale(scanResult)) {
                return getBleDevice(scanResult);
            }
        }
        return null;
    }

    public int getDeviceType() {
        return deviceType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor; each boolean is
        // stored as a single byte, 1 or 0.
        dest.writeString(this.mac);
        dest.writeString(this.name);
        dest.writeString(this.modeId);
        dest.writeString(this.bluetoothName);
        dest.writeInt(this.rssi);
        dest.writeByte(this.isScreenOn ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportWifi ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isOneToOne ? (byte) 1 : (byte) 0);
        dest.writeByte(this.supportChangeUnit ? (byte) 1 : (byte) 0);
        dest.writeInt(this.method);
        dest.writeInt(this.deviceType);
    }

    protected QNBleDevice(Parcel in) {
        this.mac = in.readString();
        this.name = in.readString();
        this.modeId = in.readString();
        this.bluetoothName = in.readString();
        this.rssi = in.readInt();
        // Any non-zero byte reads back as true.
        this.isScreenOn = in.readByte() != 0;
        this.isSupportWifi = in.readByte() != 0;
        this.isOneToOne = in.readByte() != 0;
        this.supportChangeUnit = in.readByte() != 0;
        this.method = in.readInt();
        this.deviceType = in.readInt();
    }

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
