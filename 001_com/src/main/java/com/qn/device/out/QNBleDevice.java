/*
 * Holds the identity and capability flags of a scanned scale, derived from one advertisement.
 * getBleDevice fills the fields from a ScanResult and returns the same object. buildDevice first
 * parses raw scan bytes and rejects records that fail the scale filters, then delegates to
 * getBleDevice; withModelAndMac fills identity from a model id alone. The model name and
 * measurement method come from DeviceConfigCache lookups keyed by modeId. The advertised scale
 * type selects deviceType, Wi-Fi support and format flags, and only type 131 adds user counts and
 * firmware details. Fields cross a Parcel in one fixed order shared by the constructor and
 * writeToParcel.
 */
package com.qn.device.out;

import app.util.DeviceConfigCache;
import app.util.ScanFilterUtils;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * 提供给外部广播设备信息的JavaBean,包含蓝牙设备的基础信息
 */
public class QNBleDevice implements Parcelable {

    /**
     * 设备Mac地址,区分设备的唯一标识
     */
    private String mac;
    /**
     * 设备型号的展示信息
     */
    private String name = "Scale";
    /**
     * 设备的type id
     */
    private String modeId = "0000";
    /**
     * 蓝牙设备的名字
     */
    private String bluetoothName;
    /**
     * 蓝牙信号强度
     */
    private int rssi;
    /**
     * 设备的屏幕是否点亮
     */
    private boolean screenOn;
    /**
     * 设备是否支持WIFI
     */
    private boolean supportWifi;
    /**
     * Assigned only in the scale type 124 branch and never cleared, so a reused object keeps a
     * true value.
     */
    private boolean oneToOne;
    private boolean extendedFormat;


    /**
     * 当前设备支持的最大用户数量
     */
    private int maxUserNum;
    /**
     * 当前设备上已注册的用户数量
     */
    private int registeredUserNum;
    /**
     * 设备是否支持8电极
     */
    private boolean supportEightElectrodes;

    /**
     * 是否支持OTA固件升级
     */
    private boolean supportBleOTA;
    /**
     * 当前固件版本
     */
    private int firmwareVer;
    /**
     * 设备硬件型号
     */
    private int hardwareVer;

    /**
     * 设备是否支持读取设备信息
     */
    private boolean supportReadDeviceInfo;

    /**
     * 设备是否支持获取SN
     */
    private boolean supportReadSN;

    /**
     * 设备的测量方式
     */
    private int method;

    /**
     * Assigned only in getBleDevice's final fallback branch, from the health-scale check.
     */
    private boolean typeFlag;

    /**
     * Read from the advertisement only for scale type 131; other types leave it unchanged.
     */
    private boolean supportBow;

    /**
     * 设备类型
     */
    private int deviceType = 100;

    /**
     * 设备模式
     */
    private int scaleType;

    /**
     * Package-private, so code outside this package obtains instances only through CREATOR.
     */
    QNBleDevice() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding a field means changing
     * both methods in step.
     */
    protected QNBleDevice(Parcel in) {
        mac = in.readString();
        name = in.readString();
        modeId = in.readString();
        bluetoothName = in.readString();
        rssi = in.readInt();
        screenOn = in.readByte() != 0;
        supportWifi = in.readByte() != 0;
        oneToOne = in.readByte() != 0;
        extendedFormat = in.readByte() != 0;
        maxUserNum = in.readInt();
        registeredUserNum = in.readInt();
        supportEightElectrodes = in.readByte() != 0;
        supportReadDeviceInfo = in.readByte() != 0;
        method = in.readInt();
        typeFlag = in.readByte() != 0;
        supportBow = in.readByte() != 0;
        deviceType = in.readInt();
        supportBleOTA = in.readByte() != 0;
        firmwareVer = in.readInt();
        hardwareVer = in.readInt();
        scaleType = in.readInt();
        supportReadSN = in.readByte() != 0;
    }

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

    public int getMaxUserNum() {
        return maxUserNum;
    }

    public void setMaxUserNum(int maxUserNum) {
        this.maxUserNum = maxUserNum;
    }

    public int getRegisteredUserNum() {
        return registeredUserNum;
    }

    public void setRegisteredUserNum(int registeredUserNum) {
        this.registeredUserNum = registeredUserNum;
    }

    public String getModeId() {
        return modeId;
    }

    public boolean isSupportEightElectrodes() {
        return supportEightElectrodes;
    }

    public void setSupportEightElectrodes(boolean supportEightElectrodes) {
        this.supportEightElectrodes = supportEightElectrodes;
    }

    int getMethod2() {
        return method;
    }

    public boolean getOneToOne() {
        return oneToOne;
    }

    boolean isExtendedFormat() {
        return extendedFormat;
    }

    protected int getScaleType() {
        return scaleType;
    }

    boolean isTypeFlag() {
        return typeFlag;
    }

    boolean isSupportBow() {
        return supportBow;
    }

    /**
     * Mutates this object and returns it. Fields that the chosen branch does not assign keep their
     * earlier values, so each scan is expected to use a fresh object, as generateScaleData in the
     * broadcast class does. Health scales get the fixed modeId 0334 instead of the decoded one.
     */
    public QNBleDevice getBleDevice(ScanResult scanResult) {
        mac = scanResult.getMac();
        if (ScanFilterUtils.isHealthScale(scanResult)) {
            modeId = "0334";
        } else {
            modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        }

        name = DeviceConfigCache.findModel(modeId).getModel();
        bluetoothName = scanResult.getDevice().getName();
        if (bluetoothName == null) {
            bluetoothName = scanResult.getTruthLocalName();
        }
        rssi = scanResult.getRssi();
        // Screen state is decoded from the raw scan record rather than from the ScanResult.
        screenOn = ScaleBleUtils.decodeState(scanResult.getScanRecord());
        method = DeviceConfigCache.findModel(modeId).getMethod();

        scaleType = ScaleBleUtils.checkScaleType(scanResult);
        // Branch order matters: the QN-HS name test sits after type 131 but before 127, 128 and
        // the fallback, so a device named QN-HS that reports type 127 gets deviceType 160. Types
        // 120, 121 and 124 share deviceType 120 but differ in extendedFormat and oneToOne.
        if (scaleType == 120) {
            this.deviceType = 120;
            supportWifi = false;
            this.extendedFormat = false;
        } else if (scaleType == 121) {
            this.deviceType = 120;
            supportWifi = false;
            this.extendedFormat = true;
        } else if (scaleType == 123) {
            this.deviceType = 130;
            supportWifi = false;
            this.extendedFormat = false;
        } else if (scaleType == 101) {
            this.deviceType = 130;
            supportWifi = false;
            this.extendedFormat = true;
        } else if (scaleType == 124) {
            this.deviceType = 120;
            oneToOne = true;
            supportWifi = false;
            this.extendedFormat = true;
        } else if (scaleType == 131) {
            this.deviceType = 140;
            supportWifi = true;
            this.extendedFormat = true;
            // 未上报总用户数时默认为8
            maxUserNum = ScaleBleUtils.getWSPToTalNumber(scanResult) == 0 ? 8 : ScaleBleUtils.getWSPToTalNumber(scanResult);
            // Unlike the total count, the registered count has no default and is stored as
            // reported.
            registeredUserNum = ScaleBleUtils.getWSPRegisterNumber(scanResult);
            supportBow = ScaleBleUtils.getWspSupportBow(scanResult);
            supportEightElectrodes = ScaleBleUtils.isWspSurpportEight(scanResult);
            supportReadDeviceInfo = ScaleBleUtils.isWspSupportReadDeviceInfo(scanResult);
            supportReadSN = ScaleBleUtils.isWspSupportReadSN(scanResult);
            // A null result leaves supportBleOTA false and both version numbers at 0 on a new
            // object.
            WspOTAInfo wspOTAInfo = ScaleBleUtils.isWspSupportBleOTA(scanResult);
            if (wspOTAInfo != null) {
                supportBleOTA = true;
                firmwareVer = wspOTAInfo.getCurrent_firmware_version();
                hardwareVer = wspOTAInfo.getHardware_model();
            }
        } else if (!TextUtils.isEmpty(bluetoothName) && bluetoothName.equals("QN-HS")) {
            // This branch replaces modeId after name and method were looked up, so those two still
            // reflect the earlier modeId.
            this.deviceType = 160;
            modeId = ScanFilterUtils.getInternalModel(scanResult);
            supportWifi = true;
            this.extendedFormat = false;
        } else if (scaleType == 127) {
            this.deviceType = 100;
            supportWifi = false;
            this.extendedFormat = true;
            supportEightElectrodes = true;
        } else if (scaleType == 128) {
            this.deviceType = 140;
            supportWifi = false;
            this.extendedFormat = true;
        } else {
            this.deviceType = 100;
            // In the fallback only scale type 130 turns on Wi-Fi; for example, type 130 yields
            // deviceType 100 with supportWifi true.
            supportWifi = scaleType == 130;
            this.extendedFormat = true;
            typeFlag = ScanFilterUtils.isHealthScale(scanResult);

        }
        return this;
    }

    /**
     * Builds identity without a scan: bluetoothName is set to the model name, while rssi,
     * scaleType and the capability flags stay as they were.
     */
    protected QNBleDevice withModelAndMac(String modeId, String mac) {
        this.mac = mac;
        this.modeId = modeId;

        name = DeviceConfigCache.findModel(modeId).getModel();

        bluetoothName = DeviceConfigCache.findModel(this.modeId).getModel();
        method = DeviceConfigCache.findModel(this.modeId).getMethod();
        return this;
    }

    /**
     * Returns null when the bytes cannot be parsed or the device fails the filters. A record must
     * pass at least one of the three scale checks and also isQnDevice. The raw bytes are logged as
     * hex before filtering.
     */
    QNBleDevice buildDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        if (record == null) {
            QNLogUtils.logAndWrite("QNBleDevice", "buildDevice--scanRecord为null");
            return null;
        }
        QNLogUtils.logAndWrite("QNBleDevice",
                "buildDevice--广播数据：" + QNLogUtils.byte2hex(scanRecord));
        ScanResult qnScanResult = new ScanResult(device, record, rssi);
        boolean isQNScale = ScaleBleUtils.isQNScale(qnScanResult)
                || ScanFilterUtils.isHealthScale(qnScanResult)
                || ScanFilterUtils.isHeightWeightScale(qnScanResult);
        if (!isQNScale || !ScanFilterUtils.isQnDevice(qnScanResult)) {
            QNLogUtils.logAndWrite("QNBleDevice",
                    "buildDevice--scanRecord不是SDK匹配的设备");
            return null;
        }

        return getBleDevice(qnScanResult);
    }

    public int getDeviceType() {
        return deviceType;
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
        dest.writeString(bluetoothName);
        dest.writeInt(rssi);
        dest.writeByte((byte) (screenOn ? 1 : 0));
        dest.writeByte((byte) (supportWifi ? 1 : 0));
        dest.writeByte((byte) (oneToOne ? 1 : 0));
        dest.writeByte((byte) (extendedFormat ? 1 : 0));
        dest.writeInt(maxUserNum);
        dest.writeInt(registeredUserNum);
        dest.writeByte((byte) (supportEightElectrodes ? 1 : 0));
        dest.writeByte((byte) (supportReadDeviceInfo ? 1 : 0));
        dest.writeInt(method);
        dest.writeByte((byte) (typeFlag ? 1 : 0));
        dest.writeByte((byte) (supportBow ? 1 : 0));
        dest.writeInt(deviceType);
        dest.writeByte((byte) (supportBleOTA ? 1 : 0));
        dest.writeInt(firmwareVer);
        dest.writeInt(hardwareVer);
        dest.writeInt(scaleType);
        dest.writeByte((byte) (supportReadSN ? 1 : 0));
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

    public boolean isSupportReadDeviceInfo() {
        return supportReadDeviceInfo;
    }

    public void setSupportReadDeviceInfo(boolean supportReadDeviceInfo) {
        this.supportReadDeviceInfo = supportReadDeviceInfo;
    }

    public boolean isSupportBleOTA() {
        return supportBleOTA;
    }

    public int getFirmwareVer() {
        return firmwareVer;
    }

    public int getHardwareVer() {
        return hardwareVer;
    }

    public boolean isSupportReadSN() {
        return supportReadSN;
    }

    /**
     * Both checks read the stored scaleType, which is 0 until getBleDevice runs or a parcel
     * restores it.
     */
    public boolean isVaScale() {
        return scaleType == 128;
    }

    public boolean isBleKitchen() {
        return scaleType == 101;
    }
}
