/*
 * Describes a scanned scale: its address, names, signal strength, screen state, model id and the
 * capability flags derived from its advertisement. buildDevice parses raw advertisement bytes,
 * rejects anything the scale checks do not accept and passes the result to getBleDevice, which
 * fills every field from the scan result. initWithModel instead fills only address, names and
 * protocol from a model id. Fields cross a Parcel in a fixed order that both sides must keep.
 */
package com.yolanda.health.qnblesdk.out;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.yolanda.health.qnblesdk.support.ScanResultFilter;
import com.yolanda.health.qnblesdk.utils.QNFileDataUtils;
import com.yolanda.health.qnblesdk.utils.ScanResultChecker;

public class QNBleDevice implements Parcelable {
    /**
     * These defaults hold until a fill method runs; modeId is also the key used to look up the
     * model name and protocol.
     */
    private String modeId = "0000";

    private String name = "Scale";

    private String mac;
    private String bluetoothName;
    private int rssi;
    private boolean screenOn;
    private boolean supportWifi;
    /**
     * 协议
     */
    private int protocol;
    /**
     * 是否特例
     */
    private boolean special;

    private boolean needsAdjust;

    private boolean checkFlag;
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

    int getProtocol() {
        return protocol;
    }

    boolean isSpecial() {
        return special;
    }

    boolean isNeedsAdjust() {
        return needsAdjust;
    }

    boolean isCheckFlag() {
        return checkFlag;
    }

    QNBleDevice() {
    }

    /**
     * Mutates and returns this instance. Name and protocol come from the per-model data looked up
     * by modeId, so modeId must be set first.
     */
    public QNBleDevice getBleDevice(ScanResult scanResult) {
        this.mac = scanResult.getMac();
        // 设置 modelId
        if (ScanResultChecker.isSpecialDevice(scanResult)) {
            // Special devices get this fixed model id instead of one decoded from the
            // advertisement.
            this.modeId = "0334";
        } else {
            this.modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        }
        this.name = QNFileDataUtils.getTargetDeviceData(modeId).getModel();

        String truthLocalName = scanResult.getDevice().getName();
        // Prefers the name reported by the Bluetooth device and falls back to the scan result's
        // local name when that is null.
        this.bluetoothName = truthLocalName == null ? scanResult.getTruthLocalName() : truthLocalName;
        this.rssi = scanResult.getRssi();
        this.screenOn = ScaleBleUtils.decodeState(scanResult.getScanRecord());
        this.protocol = QNFileDataUtils.getTargetDeviceData(modeId).getMethod();

        // The scale type selects deviceType, Wi-Fi support and whether resistance adjustment is
        // needed. Any type not listed falls to the last branch, where Wi-Fi is true only for
        // SCALE_BLE_DOUBLE.
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (scaleType == ScaleType.SCALE_BROADCAST_SINGLE) {
            this.deviceType = 120;
            this.supportWifi = false;
            this.needsAdjust = false;
        } else if (scaleType == ScaleType.SCALE_BROADCAST_DOUBLE) {
            this.deviceType = 120;
            this.supportWifi = false;
            this.needsAdjust = true;
        } else if (scaleType == ScaleType.SCALE_BROADCAST_SINGLE_FOODIET) {
            this.deviceType = 130;
            this.supportWifi = false;
            this.needsAdjust = false;
        } else if (scaleType == ScaleType.SCALE_BROADCAST_DOUBLE_QS1) {
            this.deviceType = 100;
            // special and checkFlag are each assigned only in their own branch, so the other
            // branches leave whatever values the instance already held.
            this.special = true;
            this.supportWifi = false;
            this.needsAdjust = true;
        }else if (scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP) {
            this.deviceType = 140;
            this.supportWifi = true;
            this.needsAdjust = true;
        } else {
            this.deviceType = 100;
            this.supportWifi = scaleType == ScaleType.SCALE_BLE_DOUBLE;
            this.needsAdjust = true;
            this.checkFlag = ScanResultChecker.isSpecialDevice(scanResult);
        }
        return this;
    }

    /**
     * Fills the device from a model id alone, using the model name for both name and Bluetooth
     * name. rssi, screen state and the capability flags keep their current values.
     */
    protected QNBleDevice initWithModel(String modelId, String mac) {
        this.mac = mac;
        this.modeId = modelId;
        this.name = QNFileDataUtils.getTargetDeviceData(modelId).getModel();
        this.bluetoothName = QNFileDataUtils.getTargetDeviceData(modelId).getModel();
        this.protocol = QNFileDataUtils.getTargetDeviceData(modelId).getMethod();
        return this;
    }

    /**
     * Returns null when the bytes cannot be parsed or the device fails the checks. A device passes
     * only if it is a recognised scale or a special device, and it must also pass
     * ScanResultFilter.
     */
    QNBleDevice buildDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        ScanRecord tempRecord = ScanRecord.parseFromBytes(scanRecord);
        if (tempRecord == null) {
            QNLogUtils.logAndWrite("QNBleDevice", "buildDevice--scanRecord为null");
            return null;
        }
        QNLogUtils.log("QNBleDevice", "buildDevice--广播数据：" + QNLogUtils.byte2hex(scanRecord));
        ScanResult result = new ScanResult(device, tempRecord, rssi);

        if (!(ScaleBleUtils.isQNScale(result) ||
                ScanResultChecker.isSpecialDevice(result)) ||
                !ScanResultFilter.isQnScale(result)) {
            QNLogUtils.logAndWrite("QNBleDevice", "buildDevice--scanRecord不是SDK匹配的设备");
            return null;
        }
        return getBleDevice(result);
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
        // Twelve values are written in this order, with each boolean as one byte. The Parcel
        // constructor reads them back in the same order, so any change must be made on both sides.
        dest.writeString(this.mac);
        dest.writeString(this.name);
        dest.writeString(this.modeId);
        dest.writeString(this.bluetoothName);
        dest.writeInt(this.rssi);
        dest.writeByte(this.screenOn ? (byte) 1 : (byte) 0);
        dest.writeByte(this.supportWifi ? (byte) 1 : (byte) 0);
        dest.writeByte(this.special ? (byte) 1 : (byte) 0);
        dest.writeByte(this.needsAdjust ? (byte) 1 : (byte) 0);
        dest.writeInt(this.protocol);
        dest.writeByte(this.checkFlag ? (byte) 1 : (byte) 0);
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
        this.special = in.readByte() != 0;
        this.needsAdjust = in.readByte() != 0;
        this.protocol = in.readInt();
        this.checkFlag = in.readByte() != 0;
        this.deviceType = in.readInt();
    }

    public static final Creator<QNBleDevice> CREATOR = new Creator<QNBleDevice>() {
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
