/*
 * Describes a scale found by scanning. getBleDevice fills the fields from a scan result, mapping
 * the detected advertisement type to a device type, Wi-Fi support and either broadcast or
 * connection mode. buildDevice wraps raw scan bytes in a ScanResult and calls getBleDevice only
 * when both scale filters accept it. applyModel fills identity from a model id alone. Each of
 * these returns the same instance it changed, and the Parcelable part copies every field.
 */
package com.yolanda.health.qnblesdk.out;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.yolanda.health.qnblesdk.support.DeviceConfig;
import com.yolanda.health.qnblesdk.support.ScanResultFilter;

/**
 * 蓝牙BLE的设备对象
 *
 */
public class QNBleDevice implements Parcelable {

    /**
     * 设备的mac地址
     */
    private String mac;

    /**
     * 设备的名字
     */
    private String name = "Scale";

    /**
     * 模块型号
     */
    private String modeId = "0000";

    /**
     * 广播包的名称
     */
    private String bluetoothName;

    /**
     * 广播包的RSSI，数值越小信号越弱
     */
    private int rssi;

    /**
     * 设备的屏幕是否是开启状态
     */
    private boolean screenOn;

    /**
     * 设备是否支持WiFi
     */
    private boolean supportWifi;

    /**
     * 是否是特殊型号的广播
     */
    private boolean specialModel;

    /**
     * 是否是广播模式，否则为连接模式
     */
    private boolean broadcastMode;

    /**
     * 规则code
     */
    private int ruleCode;

    /**
     * 设备类型
     */
    private int deviceType = 100;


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

    public boolean isSupportWifi() {
        return supportWifi;
    }

    public String getModeId() {
        return modeId;
    }

    int getRuleCode() {
        return ruleCode;
    }

    boolean isSpecialModel() {
        return specialModel;
    }

    boolean isBroadcastMode() {
        return broadcastMode;
    }

    /**
     * Type mapping: 120 gives device type 120 in connection mode; 121 gives 120 in broadcast mode;
     * 123 gives 130 in connection mode; 124 gives 100 as a special model in broadcast mode; 131
     * gives 140 with Wi-Fi in broadcast mode. Any other type gives 100 in broadcast mode.
     */
    public QNBleDevice getBleDevice(ScanResult result) {
        mac = result.getMac();
        modeId = ScaleBleUtils.decodeInternalModel(result);
        name = DeviceConfig.findDeviceModel(modeId).getName();
        String bluetoothName = result.getDevice().getName();
        this.bluetoothName = null == bluetoothName ? result.getTruthLocalName() : bluetoothName;
        rssi = result.getRssi();
        screenOn = ScaleBleUtils.decodeState(result.getScanRecord());
        // ruleCode is the method from the same model lookup that supplied name.
        ruleCode = DeviceConfig.findDeviceModel(modeId).getMethod();
        int advType = ScaleBleUtils.checkScaleType(result);
        if (advType == 120) {
            deviceType = 120;
            supportWifi = false;
            broadcastMode = false;
        } else if (advType == 121) {
            deviceType = 120;
            supportWifi = false;
            broadcastMode = true;
        } else if (advType == 123) {
            deviceType = 130;
            supportWifi = false;
            broadcastMode = false;
        } else if (advType == 124) {
            deviceType = 100;
            specialModel = true;
            supportWifi = false;
            broadcastMode = true;
        } else if (advType == 131) {
            deviceType = 140;
            supportWifi = true;
            broadcastMode = true;
        } else {
            deviceType = 100;
            // In this branch only type 130 turns on Wi-Fi. For example, 130 gives deviceType 100,
            // supportWifi true and broadcastMode true, while any other unlisted type gives
            // supportWifi false.
            supportWifi = advType == 130;
            broadcastMode = true;
        }
        return this;
    }

    QNBleDevice() {

    }

    /**
     * The deviceType parameter is a model id and is stored in modeId, not in the deviceType field.
     * bluetoothName is set to the model name. rssi, screenOn, supportWifi, broadcastMode and
     * deviceType keep their current values.
     */
    protected QNBleDevice applyModel(String deviceType, String mac) {
        this.mac = mac;
        this.modeId = deviceType;
        name = DeviceConfig.findDeviceModel(deviceType).getName();
        bluetoothName = DeviceConfig.findDeviceModel(deviceType).getName();
        ruleCode = DeviceConfig.findDeviceModel(deviceType).getMethod();
        return this;
    }

    /**
     * Returns null when the bytes cannot be parsed or when either ScaleBleUtils.isQNScale or
     * ScanResultFilter.isQnScale rejects the scan. Otherwise it returns this instance, filled by
     * getBleDevice.
     */
    QNBleDevice buildDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        if (record == null) {
            QNLogUtils.logAndWrite("QNBleDevice","buildDevice--scanRecord为null");
            return null;
        }
        QNLogUtils.log("QNBleDevice","buildDevice--广播数据："+ QNLogUtils.byte2hex(scanRecord));
        ScanResult scanResult = new ScanResult(device, record, rssi);
        if (ScaleBleUtils.isQNScale(scanResult) && ScanResultFilter.isQnScale(scanResult)) {
            return getBleDevice(scanResult);
        } else {
            QNLogUtils.logAndWrite("QNBleDevice","buildDevice--scanRecord不是SDK匹配的设备");
            return null;
        }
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
        // The write order must match the read order in the Parcel constructor below. Each boolean
        // travels as one byte.
        dest.writeString(this.mac);
        dest.writeString(this.name);
        dest.writeString(this.modeId);
        dest.writeString(this.bluetoothName);
        dest.writeInt(this.rssi);
        dest.writeByte(this.screenOn ? (byte) 1 : (byte) 0);
        dest.writeByte(this.supportWifi ? (byte) 1 : (byte) 0);
        dest.writeByte(this.specialModel ? (byte) 1 : (byte) 0);
        dest.writeByte(this.broadcastMode ? (byte) 1 : (byte) 0);
        dest.writeInt(this.ruleCode);
        dest.writeInt(this.deviceType);
    }

    protected QNBleDevice(Parcel in) {
        this.mac = in.readString();
        this.name = in.readString();
        this.modeId = in.readString();
        this.bluetoothName = in.readString();
        this.rssi = in.readInt();
        this.screenOn = in.readByte() != 0;
        this.supportWifi = in.readByte() != 0;
        this.specialModel = in.readByte() != 0;
        this.broadcastMode = in.readByte() != 0;
        this.ruleCode = in.readInt();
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
