/*
 * Describes a scanned scale: its mac, names, signal strength, screen state, model id, method
 * number and broadcast type. buildDevice parses raw advertisement bytes, keeps only scales that
 * pass ScaleBleUtils.isQNScale and isMatchScale, and fills the fields through getBleDevice. The
 * other getBleDevice overload fills a device from just a model and mac. Both overloads change the
 * instance they are called on and return it. Fields cross a Parcel in one fixed order.
 */
package com.yolanda.health.qnblesdk.out;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.yolanda.health.qnblesdk.constant.QNInfoConst;
import com.yolanda.health.qnblesdk.utils.ScaleMethod;

/**
 * 大类：蓝牙设备
 * 功能：描述蓝牙设备的信息
 */
public class QNBleDevice implements Parcelable {

    private String mac;             //ble广播Mac地址
    private String name = "Scale";
    private String bluetoothName;   //蓝牙广播名
    private int rssi;               //信号强度
    private boolean screenOn;       //设备是否屏幕常亮
    private String modeId = "0000";           //设备唯一标识
    private int method;             //设备方法编号
    /**
     * Stays 100 until getBleDevice(ScanResult) replaces it with the type from
     * ScaleBleUtils.checkScaleType.
     */
    private int deviceType = 100; //当前设备广播类型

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
        return screenOn;
    }

    public String getModeId() {
        return modeId;
    }

    int getMethod() {
        return method;
    }

    public QNBleDevice getBleDevice(ScanResult scanResult) {
        // Overwrites every field from the scan result and returns this. The name comes from the
        // model lookup, and the Bluetooth name falls back to the advertised local name when the
        // device reports none.
        this.mac = scanResult.getMac();
        this.modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        this.name = ScaleMethod.fromModelId(modeId).getName();
        String name = scanResult.getDevice().getName();
        if (name == null) {
            name = scanResult.getTruthLocalName();
        }
        this.bluetoothName = name;
        this.rssi = scanResult.getRssi();
        this.screenOn = ScaleBleUtils.decodeState(scanResult.getScanRecord());
        this.method = ScaleMethod.fromModelId(modeId).getMethod();
        this.deviceType = ScaleBleUtils.checkScaleType(scanResult);
        return this;
    }

    QNBleDevice() {
    }

    public QNBleDevice getBleDevice(String model, String mac) {
        // Only mac, model id, name and method are set; Bluetooth name, rssi, screen state and
        // broadcast type keep their current values.
        this.mac = mac;
        this.modeId = model;
        this.name = ScaleMethod.fromModelId(this.modeId).getName();
        this.method = ScaleMethod.fromModelId(this.modeId).getMethod();
        return this;
    }

    QNBleDevice buildDevice(BluetoothDevice device, int resultRssi, byte[] scanRecordBytes) {
        // Returns null both when the bytes cannot be parsed and when the scale fails the checks
        // below, so callers must handle null.
        ScanRecord scanRecord = ScanRecord.parseFromBytes(scanRecordBytes);
        if (scanRecord == null) {
            QNLogUtils.logAndWrite("QNBleDevice", "buildDevice--scanRecord为null");
            return null;
        }

        QNLogUtils.log("QNBleDevice", "buildDevice--广播数据：" + QNLogUtils.byte2hex(scanRecordBytes));
        ScanResult scanResult = new ScanResult(device, scanRecord, resultRssi);
        if (ScaleBleUtils.isQNScale(scanResult) && isMatchScale(scanResult)) {
            return getBleDevice(scanResult);
        }
        return null;
    }

    public boolean isMatchScale(ScanResult scanResult) {
        // Rejects a scan only when its model id is unknown and either connecting other devices is
        // off, or it is on and the local name is not in QN_DEVICE_BLE_NAMES; a known model always
        // passes.
        String localName = scanResult.getLocalName();
        String defaultModel = ScaleBleUtils.decodeInternalModel(scanResult);

        boolean isOrientation = QNInfoConst.QN_DEVICE_BLE_NAMES.contains(localName); //是否在已知蓝牙名列表中

        boolean canConnectOtherDevice = (ScaleMethod.connectOtherDevice == 1); //是否可以连接其他设备

        boolean isQNDevice = ScaleMethod.isKnownModel(defaultModel); //是否为已知型号

        if (!isQNDevice && canConnectOtherDevice && !isOrientation) {
            QNLogUtils.logAndWrite("QNBleDevice", "能连接其他设备，且扫描的设备不包含在设备信息表中，也不是公司的设备：" + localName + scanResult.getMac() + ";defaultModel:" + defaultModel);
            return false;
        }
        if (!canConnectOtherDevice && !isQNDevice) {
            QNLogUtils.logAndWrite("QNBleDevice", "不能连接其他设备，且扫描的设备不包含在设备信息表中：" + scanResult.getMac() + ";defaultModel:" + defaultModel);
            return false;
        }
        return true;
    }

    /**
     * 获取设备广播类型
     *
     * @return 设备广播类型
     */
    public int getDeviceType() {
        return deviceType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor.
        dest.writeString(mac);
        dest.writeString(name);
        dest.writeString(bluetoothName);
        dest.writeInt(rssi);
        dest.writeByte((byte) (screenOn ? 1 : 0));
        dest.writeString(modeId);
        dest.writeInt(method);
        dest.writeInt(deviceType);
    }

    public static final Creator<QNBleDevice> CREATOR = new Creator<QNBleDevice>() {
        @Override
        public QNBleDevice createFromParcel(Parcel in) {
            return new QNBleDevice(in);
        }

        @Override
        public QNBleDevice[] newArray(int size) {
            return new QNBleDevice[size];
        }

    };

    protected QNBleDevice(Parcel in) {
        mac = in.readString();
        name = in.readString();
        bluetoothName = in.readString();
        rssi = in.readInt();
        screenOn = in.readByte() != 0;
        modeId = in.readString();
        method = in.readInt();
        deviceType = in.readInt();
    }
}
