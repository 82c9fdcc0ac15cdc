/*
 * Represents one discovered scale: it turns a Bluetooth advertisement into identifiers and
 * capability flags, and carries them between Android components as a Parcelable. Raw advertisement
 * bytes enter through buildDevice, which parses them into a ScanResult and hands it to
 * getBleDevice. Both methods return null for adverts that fail the scale filters. Otherwise
 * getBleDevice fills the fields of this same instance, branching on the scale type from
 * ScaleBleUtils, and returns it. restore fills only the identity fields from a stored model id and
 * MAC. writeToParcel, the Parcel constructor and readFromParcel share one fixed field order.
 */
package com.qn.device.out;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.constant.QNDisplayModuleType;
import com.qn.device.constant.QNScreenState;

import app.util.ScaleConfig;
import app.util.ScanFilter;

/**
 * Instances are mutable: getBleDevice, restore and readFromParcel overwrite fields of this object
 * and return it rather than building a new one, so every holder of the reference sees the change.
 */
public class QNBleDevice implements Parcelable {

    /**
     * mac
     */
    private String mac;
    /**
     * 秤名字
     */
    private  String name = "Scale";
    /**
     * modeId
     */
    private String modeId = "0000";
    /**
     * 广播名
     */
    private String bluetoothName;

    /**
     * Starts at 100. getBleDevice replaces it per scale type with 100, 120, 130, 140 or 160, and
     * isUserScale tests it against 140.
     */
    private int deviceType=100;

    private int rssi;

    /**
     * 是否支持wifi
     */
    private boolean supportWifi;

    /**
     * 最大可连接用户数
     */
    private int maxUserNum;
    /**
     * 秤上已记录的用户数
     */
    private int registeredUserNum;

    /**
     * 支持八电极
     */
    private boolean supportEightElectrodes;

    /**
     * 是否支持固体OTA升级
     */
    private boolean supportBleOTA;

    /**
     * 固件版本
     */
    private int firmwareVer;

    /**
     * 硬件版本
     */
    private int hardwareVer;

    /**
     * 软件版本
     */
    private int softwareVer;

    /**
     * 是否支持wsp https 配网
     */
    private boolean supportHttps;

    /**
     * 是否支持读取设备信息
     */
    private boolean supportReadDeviceInfo;

    /**
     * 是否支持读取sn
     */
    private boolean supportReadSN;

    /**
     * 是否是1对1的设备，如果是就是只能连接一个。
     */
    private boolean oneToOne;

    /**
     * getBleDevice sets this true in every branch except the single broadcast and single kitchen
     * broadcast branches, which set it false, and the two height branches, which leave it
     * unchanged.
     */
    private boolean supportWeightCalc;

    /**
     * 是否支持识别重量
     */
    private boolean supportUpdateIdentifyWeight;

    /**
     * 是否支持控制体成分测量
     */
    private boolean supportControlFatMeasurement;

    /**
     * 是否支持访客抗阻调节 wsp或va秤扩展
     */
    private boolean supportVisitorResistanceAdjust;
    /**
     * 显示配置
     */
    private QNDisplayModuleType displayModuleType = QNDisplayModuleType.DEFAULT;

    /**
     * 灭屏配置
     */
    private QNScreenState screenState = QNScreenState.OPEN;

    /**
     * 是否支持体年龄
     */
    private boolean supportAdjustBodyAge;

    /**
     * 是否支持婴幼儿模式
     */
    private boolean supportBabyCarryingModel;

    private boolean supportEncryptRes;

    /**
     * Taken from the ScaleConfig model entry for modeId, both in getBleDevice and in restore.
     */
    private int method;

    /**
     * Raw ScaleType code from ScaleBleUtils.checkScaleType, and the value that
     * isNormalPregnantScale, isVaScale, isOldWspScale, isNewWspScale and isBleKitchen compare
     * against.
     */
    private int scaleType;

    /**
     * Assigned only in the fallback branch of getBleDevice, where it is true when ScanFilter
     * reports a health scale.
     */
    private boolean supportPregnancy;

    /**
     * Assigned only in the WSP branch of getBleDevice, from the advertisement.
     */
    private boolean supportBow;

    /**
     * Maps byte index 3 of the manufacturer data to a screen state: 1 gives CLOSE, 2 gives
     * NEW_MODE_OPEN and 3 gives NEW_MODE_CLOSE. A zero byte, any other value, an array of four
     * bytes or fewer, or missing manufacturer data all fall back to OPEN. For example, a value of
     * 5 yields OPEN.
     */
    private QNScreenState parseScreenState(ScanRecord scanRecord) {
        QNScreenState screenState = QNScreenState.OPEN;
        SparseArray<byte[]> manufacturerSpecificData = scanRecord.getManufacturerSpecificData();
        if (manufacturerSpecificData != null
                && manufacturerSpecificData.size() > 0) {
            // Only the first manufacturer entry is read; entries for other manufacturer ids are
            // ignored.
            byte[] manufacturerSpecificDataValue = manufacturerSpecificData.valueAt(0);
            // The length check has to come before the index-3 read, or a short array would throw.
            if (manufacturerSpecificDataValue != null && manufacturerSpecificDataValue.length > 3 && manufacturerSpecificDataValue[3] != 0) {

                if (manufacturerSpecificDataValue[3] == 1) {
                    screenState = QNScreenState.CLOSE;
                } else if (manufacturerSpecificDataValue[3] == 2) {
                    screenState = QNScreenState.NEW_MODE_OPEN;
                } else if (manufacturerSpecificDataValue[3] == 3) {
                    screenState = QNScreenState.NEW_MODE_CLOSE;
                }
            }
        }
        return screenState;
    }

    /**
     * 判断是否是新SEB系列的过滤设备
     * @param scanResult result
     * @return true 不需要
     */
    private boolean isFilteredDevice(ScanResult scanResult){
        // The local name "SEB-Scale" alone is enough to filter the device, without looking at the
        // model.
        if ("SEB-Scale".equals(scanResult.getLocalName())){
            return true;
        }else {
            // The other filtered case needs two things at once: the decoded internal model must be
            // in SEB_INTERNAL_MODEL_LIST, and the local name must be exactly "QN-Scale". For
            // example, a listed model with a different name is kept.
            String decodeInternalModel = ScaleBleUtils.decodeInternalModel(scanResult);
            boolean existInternalModel = false;
            for (String internalModel : BleConst.SEB_INTERNAL_MODEL_LIST) {
                if (internalModel.equals(decodeInternalModel)){
                    existInternalModel = true;
                    break;
                }
            }

            boolean existLocalName = "QN-Scale".equals(scanResult.getLocalName());
            return existInternalModel && existLocalName;
        }
    }

    /**
     * 构造
     */
    QNBleDevice(){}

    /**
     * Reads fields in exactly the order writeToParcel writes them. Shifting, adding or removing
     * one read without the matching write misaligns every field after it.
     */
    protected QNBleDevice(Parcel in) {
        mac = in.readString();
        name = in.readString();
        modeId = in.readString();
        bluetoothName = in.readString();
        rssi = in.readInt();
        supportWifi = in.readByte() != 0;
        oneToOne = in.readByte() != 0;
        supportWeightCalc = in.readByte() != 0;
        maxUserNum = in.readInt();
        registeredUserNum = in.readInt();
        supportEightElectrodes = in.readByte() != 0;
        supportBleOTA = in.readByte() != 0;
        firmwareVer = in.readInt();
        hardwareVer = in.readInt();
        softwareVer = in.readInt();
        supportHttps = in.readByte() != 0;
        supportReadDeviceInfo = in.readByte() != 0;
        supportReadSN = in.readByte() != 0;
        supportUpdateIdentifyWeight = in.readByte() != 0;
        supportControlFatMeasurement = in.readByte() != 0;
        supportVisitorResistanceAdjust = in.readByte() != 0;
        int displayTypeOrdinal = in.readInt();
        // Enums travel as ordinals, with -1 meaning null. Reordering the constants of
        // QNDisplayModuleType or QNScreenState therefore changes what a parcel decodes to.
        displayModuleType = displayTypeOrdinal == -1 ? null : QNDisplayModuleType.values()[displayTypeOrdinal];
        int screenStateOrdinal = in.readInt();
        screenState = screenStateOrdinal == -1 ? null : QNScreenState.values()[screenStateOrdinal];
        supportAdjustBodyAge = in.readByte() != 0;
        supportBabyCarryingModel = in.readByte() != 0;
        supportEncryptRes = in.readByte() != 0;
        method = in.readInt();
        scaleType = in.readInt();

        supportPregnancy = in.readByte() != 0;
        supportBow = in.readByte() != 0;

        deviceType = in.readInt();
    }

    /**
     * Android calls this to rebuild instances and arrays from a Parcel; it delegates to the Parcel
     * constructor.
     */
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

    int getMethod() {
        return method;
    }

    public boolean getOneToOne() {
        return oneToOne;
    }

    boolean isSupportWeightCalc() {
        return supportWeightCalc;
    }

    protected int getScaleType() {
        return scaleType;
    }

    /// 是否支持访客抗阻调节 wsp或va秤扩展
    protected boolean isSupportVisitorResistanceAdjust() {
        return supportVisitorResistanceAdjust;
    }

    boolean isSupportPregnancy() {
        return supportPregnancy;
    }

    boolean isSupportBow() {
        return supportBow;
    }

    /**
     * 从ble scanResult中构建device对象
     * @param scanResult scanResult
     */
    public QNBleDevice getBleDevice(ScanResult scanResult) {
        //不是秤的广播 不转为Device
        if ((ScaleBleUtils.isQNScale(scanResult)
                || ScanFilter.isHealthScale(scanResult)
                || (ScanFilter.isHeightScale(scanResult)))
                && ScanFilter.shouldConnect(scanResult)){
        }else {
            // Reached when the advert is not a QN, health or height scale, or when
            // ScanFilter.shouldConnect rejects it. The empty branch above means the advert was
            // accepted.
            return null;
        }
        // 过滤一下最新SEB设备
        if (isFilteredDevice(scanResult)){
            QNLogUtils.logAndWrite("QNBleDevice","SEB设备，需要过滤");
            return null;
        }else if (ScaleConfig.allowedScaleNames.size() > 0 && !ScaleConfig.allowedScaleNames.contains(scanResult.getLocalName())){
            QNLogUtils.logAndWrite("QNBleDevice","设备不在可连接的蓝牙名列表中 "+scanResult.getMac());
            return null;
        }
        // From here on the fields of this instance are overwritten. Because of that, the rejection
        // checks above must stay before this line, or a rejected advert would still change the
        // object.
        mac = scanResult.getMac();

        // Health scales get the fixed model id "0334" instead of the id decoded from the advert.
        if (ScanFilter.isHealthScale(scanResult)){
            modeId = "0334";
        }else{
            modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        }
        // name and method are both looked up from this modeId. The height branches later replace
        // modeId, but name and method are not looked up again.
        name = ScaleConfig.findModel(modeId).getModel();

        String tempBluetoothName;
        // Prefers the name from the system BluetoothDevice and uses the advert's own local name
        // only when that name is null.
        tempBluetoothName = scanResult.getDevice().getName();
        if (tempBluetoothName == null){
            tempBluetoothName = scanResult.getTruthLocalName();
        }
        bluetoothName = tempBluetoothName;
        rssi = scanResult.getRssi();
        screenState = parseScreenState(scanResult.getScanRecord());

        method = ScaleConfig.findModel(modeId).getMethod();
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        // scaleType must be stored here, before the branch chain, because the fallback branch
        // calls isNormalPregnantScale, which reads this field.
        this.scaleType = scaleType;
        supportEncryptRes = ScaleBleUtils.isUseResistanceEncrypt(scanResult);
        // Each branch sets only some fields. Any field a branch leaves out keeps its current
        // value: the declared default on a fresh instance, or whatever an earlier fill of this
        // same instance left there.
        if (scaleType == ScaleType.SCALE_BROADCAST_SINGLE) {
            deviceType = 120;
            supportWifi = false;
            supportWeightCalc = false;
        }else if (scaleType == ScaleType.SCALE_BROADCAST_DOUBLE){
            deviceType = 120;
            supportWifi = false;
            supportWeightCalc = true;
        }else if (scaleType == ScaleType.SCALE_BROADCAST_SINGLE_FOODIET) {
            deviceType = 130;
            supportWifi = false;
            supportWeightCalc = false;
        }else if (scaleType == ScaleType.SCALE_BLE_FOODIET){
            deviceType = 130;
            supportWifi = false;
            supportWeightCalc = true;
        }else if (scaleType == ScaleType.SCALE_BROADCAST_DOUBLE_QS1) {
            deviceType = 120;
            oneToOne = true;
            supportWifi = false;
            supportWeightCalc = true;
        }else if (scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP  || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            deviceType = 140;
            supportWifi = true;
            supportWeightCalc = true;

            // A reported total of 0 means a default of 8 users. For example, a total of 0 gives
            // maxUserNum 8, and a total of 5 gives 5.
            int total = ScaleBleUtils.getWSPToTalNumber(scanResult);
            maxUserNum = (total == 0) ? 8 : ScaleBleUtils.getWSPToTalNumber(scanResult);
            registeredUserNum = ScaleBleUtils.getWSPRegisterNumber(scanResult);
            supportBow = ScaleBleUtils.getWspSupportBow(scanResult);
            supportEightElectrodes = ScaleBleUtils.isWspSupportEight(scanResult);
            supportHttps = ScaleBleUtils.isWspsupportHttps(scanResult);
            supportReadDeviceInfo = ScaleBleUtils.isWspSupportReadDeviceInfo(scanResult);
            supportReadSN = ScaleBleUtils.isWspSupportReadSN(scanResult);
            supportUpdateIdentifyWeight = ScaleBleUtils.isWspSupportIdentifyWeight(scanResult);
            supportVisitorResistanceAdjust = ScaleBleUtils.isWspSupportVisitorResistanceAdjust(scanResult);
            // This only ever sets the flag true. A non-null result means support, and nothing here
            // clears an earlier true.
            if(ScaleBleUtils.isWspSupportBleOTA(scanResult) != null){
                supportBleOTA = true;
            }
            // 支持升级时，设置上相关信息
            WspOTAInfo wspOTAInfo = ScaleBleUtils.getWspOTAInfo(scanResult);
            // Firmware, hardware and software versions are copied only when OTA info can be read
            // from the advert. Otherwise they keep their previous values.
            if(wspOTAInfo != null){
                firmwareVer = wspOTAInfo.getCurrent_firmware_version();
                hardwareVer = wspOTAInfo.getHardware_model();
                softwareVer = wspOTAInfo.getScaleVersion();
            }

        }else if (scaleType == ScaleType.SCALE_HEIGHT_CP30B){
            deviceType = 160;
            // The two height types differ only in supportWifi. Both take their model id from
            // ScanFilter.getModelCode in place of the decoded or fixed id.
            modeId = ScanFilter.getModelCode(scanResult);
            supportWifi = true;
        }else if (scaleType == ScaleType.SCALE_HEIGHT_CP30C){
            deviceType = 160;
            modeId = ScanFilter.getModelCode(scanResult);
            supportWifi = false;
        }else if (scaleType == ScaleType.SCALE_BLE_EIGHT_ELECTRODES){
            deviceType = 100;
            supportWifi = false;
            supportWeightCalc = true;
            supportEightElectrodes = true;
        }else if (scaleType == ScaleType.SCALE_BLE_VA) {
            deviceType = 140;
            supportWifi = false;
            supportWeightCalc = true;
            // The display type becomes SIMPLE only when the advert reports that screen type, and
            // otherwise stays at its current value, which defaults to DEFAULT. The VA_TN and
            // VA_EIGHT branches repeat the same step.
            if (ScaleBleUtils.is18888Screen(scanResult)) {
                displayModuleType = QNDisplayModuleType.SIMPLE;
            }
            supportAdjustBodyAge = ScaleBleUtils.isSupportChangeScaleBodyAge(scanResult);
            supportBabyCarryingModel = ScaleBleUtils.isVaSupportBabyMeasure(scanResult);
        }else if (scaleType == ScaleType.SCALE_BLE_VA_TN) {
            deviceType = 140;
            supportWifi = false;
            supportWeightCalc = true;
            if (ScaleBleUtils.is18888Screen(scanResult)) {
                displayModuleType = QNDisplayModuleType.SIMPLE;
            }
            supportAdjustBodyAge = ScaleBleUtils.isSupportChangeScaleBodyAge(scanResult);
            supportBabyCarryingModel = ScaleBleUtils.isVaSupportBabyMeasure(scanResult);
        }else if (scaleType == ScaleType.SCALE_BLE_VA_EIGHT) {
            deviceType = 140;
            supportWifi = false;
            supportWeightCalc = true;
            supportEightElectrodes = true;
            // Among the VA branches, only this one enables eight electrodes and visitor resistance
            // adjustment, and it does so unconditionally rather than from the advert.
            supportVisitorResistanceAdjust = true;
            if (ScaleBleUtils.is18888Screen(scanResult)) {
                displayModuleType = QNDisplayModuleType.SIMPLE;
            }
            supportAdjustBodyAge = ScaleBleUtils.isSupportChangeScaleBodyAge(scanResult);
            supportBabyCarryingModel = ScaleBleUtils.isVaSupportBabyMeasure(scanResult);
        }else {
            deviceType = 100;
            // Every type not matched above lands here. Only SCALE_BLE_DOUBLE gets WiFi in this
            // branch.
            supportWifi = (scaleType == ScaleType.SCALE_BLE_DOUBLE);
            supportWeightCalc = true;
            supportPregnancy = ScanFilter.isHealthScale(scanResult);
            // Fat-measurement control is tied to the two pregnant-scale types that
            // isNormalPregnantScale checks.
            supportControlFatMeasurement = this.isNormalPregnantScale();
        }
        return this;
    }

    /**
     * Rebuilds identity alone from a saved model id and MAC. bluetoothName is set to the model
     * name, not an advertised name, and every capability flag and scaleType keep their current
     * values.
     */
    protected QNBleDevice restore(String modeId, String mac) {
        this.mac = mac;
        this.modeId = modeId;
        name = ScaleConfig.findModel(modeId).getModel();
        bluetoothName = ScaleConfig.findModel(this.modeId).getModel();
        method = ScaleConfig.findModel(this.modeId).getMethod();

        return this;
    }

    /**
     * 根据蓝牙原始对象生成一个蓝牙秤对象
     * @param device BluetoothDevice
     * @param rssi rssi
     * @param scanRecord scanRecord
     * @return QNBleDevice
     */
    QNBleDevice buildDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Parses the raw advertisement bytes first; a null parse result ends the call with null.
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        if (record == null) {
            QNLogUtils.logAndWrite("QNBleDevice", "buildDevice--scanRecord为null");
            return null;
        }else {
            QNLogUtils.logAndWrite("QNBleDevice", "buildDevice--广播数据："+QNLogUtils.byte2hex(scanRecord));
        }
        ScanResult scanResult = new ScanResult(device, record, rssi);
        // Applies the same acceptance test that getBleDevice starts with, so a rejected advert is
        // logged here before getBleDevice is ever called.
        if ((ScaleBleUtils.isQNScale(scanResult)
                || ScanFilter.isHealthScale(scanResult)
                || (ScanFilter.isHeightScale(scanResult)))
                && ScanFilter.shouldConnect(scanResult)){
        }else {
            QNLogUtils.logAndWrite("QNBleDevice", "buildDevice--scanRecord不是SDK匹配的设备");
            return null;
        }
        QNLogUtils.logAndWrite("QNBleDevice", "buildDevice 传入scanResult"+scanResult);
        // Can still return null, because getBleDevice also applies the SEB filter and the
        // allowed-name list.
        return getBleDevice(scanResult);
    }

    public int getDeviceType() {
        return deviceType;
    }

    public boolean isSupportHttps() {
        return supportHttps;
    }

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

    public int getSoftwareVer() {
        return softwareVer;
    }

    /**
     * 是否支持读取sn功能
     * @return true:支持, false:不支持
     */
    public boolean isSupportReadSN() {
        return supportReadSN;
    }

    public boolean isSupportUpdateIdentifyWeight() {
        return supportUpdateIdentifyWeight;
    }

    public void setSupportUpdateIdentifyWeight(boolean supportUpdateIdentifyWeight) {
        this.supportUpdateIdentifyWeight = supportUpdateIdentifyWeight;
    }

    public boolean isSupportControlFatMeasurement() {
        return supportControlFatMeasurement;
    }

    public void setSupportControlFatMeasurement(boolean supportControlFatMeasurement) {
        this.supportControlFatMeasurement = supportControlFatMeasurement;
    }

    public QNDisplayModuleType getDisplayModuleType() {
        return displayModuleType;
    }

    public QNScreenState getScreenState() {
        return screenState;
    }

    /**
     * OPEN and NEW_MODE_OPEN count as on. CLOSE, NEW_MODE_CLOSE and a null state, which is
     * possible after unparcelling, count as off.
     */
    public boolean isScreenOn() {
        return screenState == QNScreenState.OPEN || screenState == QNScreenState.NEW_MODE_OPEN;
    }

    public boolean isSupportAdjustBodyAge() {
        return supportAdjustBodyAge;
    }

    public boolean isSupportBabyCarryingModel() {
        return supportBabyCarryingModel;
    }

    public boolean isSupportEncryptRes() {
        return supportEncryptRes;
    }

    /**
     * Matches exactly two pregnant scale types, 27009 and 30003.
     */
    public boolean isNormalPregnantScale(){
        return scaleType == ScaleType.SCALE_BLE_PREGNANT_27009 || scaleType == ScaleType.SCALE_BLE_PREGNANT_30003;
    }

    public boolean isVaScale() {
        return scaleType == ScaleType.SCALE_BLE_VA || scaleType == ScaleType.SCALE_BLE_VA_TN || scaleType == ScaleType.SCALE_BLE_VA_EIGHT;
    }

    public boolean isOldWspScale() {
        return scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP;
    }

    public boolean isNewWspScale(){
        return scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM;
    }

    public boolean isBleKitchen(){
        return scaleType == ScaleType.SCALE_BLE_FOODIET;
    }

    /**
     * getBleDevice assigns 140 only in the WSP and VA branches, so this is true for those
     * families. It also holds for any parcel that carried 140.
     */
    public boolean isUserScale(){
        return deviceType == 140;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(name);
        dest.writeString(modeId);
        dest.writeString(bluetoothName);
        dest.writeInt(rssi);
        dest.writeByte((byte) (supportWifi ? 1 : 0));
        dest.writeByte((byte) (oneToOne ? 1 : 0));
        dest.writeByte((byte) (supportWeightCalc ? 1 : 0));
        dest.writeInt(maxUserNum);
        dest.writeInt(registeredUserNum);
        dest.writeByte((byte) (supportEightElectrodes ? 1 : 0));
        dest.writeByte((byte) (supportBleOTA ? 1 : 0));
        dest.writeInt(firmwareVer);
        dest.writeInt(hardwareVer);
        dest.writeInt(softwareVer);
        dest.writeByte((byte) (supportHttps ? 1 : 0));
        dest.writeByte((byte) (supportReadDeviceInfo ? 1 : 0));
        dest.writeByte((byte) (supportReadSN ? 1 : 0));
        dest.writeByte((byte) (supportUpdateIdentifyWeight ? 1 : 0));
        dest.writeByte((byte) (supportControlFatMeasurement ? 1 : 0));
        dest.writeByte((byte) (supportVisitorResistanceAdjust ? 1 : 0));
        // A null enum is written as -1, so readers can restore null instead of indexing values().
        dest.writeInt(displayModuleType == null ? -1 : displayModuleType.ordinal());
        dest.writeInt(screenState == null ? -1 : screenState.ordinal());
        dest.writeByte((byte) (supportAdjustBodyAge ? 1 : 0));
        dest.writeByte((byte) (supportBabyCarryingModel ? 1 : 0));
        dest.writeByte((byte) (supportEncryptRes ? 1 : 0));
        dest.writeInt(method);
        dest.writeInt(scaleType);

        dest.writeByte((byte) (supportPregnancy ? 1 : 0));
        dest.writeByte((byte) (supportBow ? 1 : 0));
        // deviceType is written last, and both readers read it last.
        dest.writeInt(deviceType);
    }

    /**
     * Fills this existing instance from a parcel in the writeToParcel order, replacing every
     * parcelled field. It duplicates the Parcel constructor, so the two must change together.
     */
    public void readFromParcel(Parcel source) {
        mac = source.readString();
        name = source.readString();
        modeId = source.readString();
        bluetoothName = source.readString();
        rssi = source.readInt();
        supportWifi = source.readByte() != 0;
        oneToOne = source.readByte() != 0;
        supportWeightCalc = source.readByte() != 0;
        maxUserNum = source.readInt();
        registeredUserNum = source.readInt();
        supportEightElectrodes = source.readByte() != 0;
        supportBleOTA = source.readByte() != 0;
        firmwareVer = source.readInt();
        hardwareVer = source.readInt();
        softwareVer = source.readInt();
        supportHttps = source.readByte() != 0;
        supportReadDeviceInfo = source.readByte() != 0;
        supportReadSN = source.readByte() != 0;
        supportUpdateIdentifyWeight = source.readByte() != 0;
        supportControlFatMeasurement = source.readByte() != 0;
        supportVisitorResistanceAdjust = source.readByte() != 0;
        int displayTypeOrdinal = source.readInt();
        displayModuleType = displayTypeOrdinal == -1 ? null : QNDisplayModuleType.values()[displayTypeOrdinal];
        int screenStateOrdinal = source.readInt();
        screenState = screenStateOrdinal == -1 ? null : QNScreenState.values()[screenStateOrdinal];
        supportAdjustBodyAge = source.readByte() != 0;
        supportBabyCarryingModel = source.readByte() != 0;
        supportEncryptRes = source.readByte() != 0;
        method = source.readInt();
        scaleType = source.readInt();

        supportPregnancy = source.readByte() != 0;
        supportBow = source.readByte() != 0;
        deviceType = source.readInt();
    }
}
