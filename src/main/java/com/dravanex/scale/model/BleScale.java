/*
 * Holds one scale's identity (category, MAC, algorithm, model id, device name), its location
 * strings, raw firmware bytes, a long run of feature flags and three nested Parcelable objects, so
 * the whole record can be passed between Android components. The getters and setters read and
 * write the fields directly. writeToParcel, the protected Parcel constructor behind CREATOR, and
 * readFromParcel must all walk the fields in one shared order. If a field is added or moved in one
 * of them but not the others, every later field is read from the wrong position. toString prints
 * all 32 fields for logging.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.scale.wsp.model.fuction.NewWspSupportFunction;

import java.util.Arrays;

/**
 * A plain mutable holder with no equals or hashCode of its own, so two instances with identical
 * contents are still distinct objects; no setter checks or normalizes its value.
 */
public class BleScale implements Parcelable {

    /**
     * Like algorithm, a bare int that stays 0 on a new instance until set or read from a parcel;
     * this class gives its values no meaning.
     */
    private int scaleCategory;
    /**
     * Null until set; no format check is made here, and null survives a parcel round trip as null.
     */
    private String mac;
    private int algorithm;
    private String modelId;
    /**
     * Each primitive boolean flag below starts false on a new instance and crosses a parcel as one
     * byte, 1 for true and 0 for false.
     */
    private boolean isResistanceDisrupt;
    private boolean isSupportWSPEight;
    /**
     * May be null; a null array is written as null and comes back as null rather than as an empty
     * array.
     */
    private byte[] firmwareData;
    private boolean isSupportBow;
    private boolean isQardioScale;
    /**
     * Kept as text, together with latitude, and parcelled with writeString, so no numeric parsing
     * or range check happens in this class.
     */
    private String longitude;//经度
    private String latitude;//纬度
    private String deviceName;
    /**
     * Nested Parcelable that may be null; it is written inside this scale's parcel rather than
     * separately.
     */
    private WSPWiFIInfo wspWiFIInfo;
    private boolean isReadSN;
    private boolean isDelayScreenOff;
    private boolean isStartWifiScan;
    private boolean isSupportVisitorResistanceAdjust;
    private boolean isSupportIdentifyWeight;
    private boolean isSupportOverwriteResistance;//是否支持覆盖被拆分阻抗
    private boolean tryJapanRouterMode;//是否尝试日本专用路由器模式
    private NewWspSupportFunction newWspSupportFunction;
    /**
     * Boxed rather than primitive so it has three states: null means not set, separate from an
     * explicit true or false.
     */
    private Boolean isOpenMeasureFat;
    private boolean isSupportUpdateUserInfoWithoutVisit;
    private boolean isSupportWSPReadDeviceInfo;
    private boolean isSupportWSPReadSN;
    private boolean isCP30A;
    private boolean isSupportChangeScaleBodyAge;
    private boolean isUseResistanceEncrypt;
    private boolean isVaSupportBabyMeasure;
    private boolean isVaSupportBuzzer;
    /**
     * Reached through two accessor pairs, isIs18888Screen/setIs18888Screen and
     * is18888Screen/set18888Screen, which all act on this one field.
     */
    private boolean is18888Screen;
    private WspOTAInfo wspOTAInfo;

    public BleScale() {
    }

    public int getScaleCategory() {
        return scaleCategory;
    }

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public boolean isResistanceDisrupt() {
        return isResistanceDisrupt;
    }

    public void setResistanceDisrupt(boolean resistanceDisrupt) {
        isResistanceDisrupt = resistanceDisrupt;
    }

    public boolean isSupportWSPEight() {
        return isSupportWSPEight;
    }

    /**
     * Returns the stored array itself, so writing into it changes this scale's data and what the
     * next writeToParcel sends.
     */
    public byte[] getFirmwareData() {
        return firmwareData;
    }

    /**
     * Keeps the caller's array rather than a copy; later edits by the caller show through here.
     */
    public void setFirmwareData(byte[] firmwareData) {
        this.firmwareData = firmwareData;
    }

    public void setSupportWSPEight(boolean supportWSPEight) {
        isSupportWSPEight = supportWSPEight;
    }

    public boolean isSupportBow() {
        return isSupportBow;
    }

    public void setSupportBow(boolean supportBow) {
        isSupportBow = supportBow;
    }

    public boolean isQardioScale() {
        return isQardioScale;
    }

    public void setQardioScale(boolean qardioScale) {
        isQardioScale = qardioScale;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public WSPWiFIInfo getWspWiFIInfo() {
        return wspWiFIInfo;
    }

    public void setWspWiFIInfo(WSPWiFIInfo wspWiFIInfo) {
        this.wspWiFIInfo = wspWiFIInfo;
    }

    public boolean isReadSN() {
        return isReadSN;
    }

    public void setReadSN(boolean readSN) {
        isReadSN = readSN;
    }

    public boolean isDelayScreenOff() {
        return isDelayScreenOff;
    }

    public void setDelayScreenOff(boolean delayScreenOff) {
        isDelayScreenOff = delayScreenOff;
    }

    public boolean isStartWifiScan() {
        return isStartWifiScan;
    }

    public void setStartWifiScan(boolean startWifiScan) {
        isStartWifiScan = startWifiScan;
    }

    public boolean isSupportVisitorResistanceAdjust() {
        return isSupportVisitorResistanceAdjust;
    }

    public void setSupportVisitorResistanceAdjust(boolean supportVisitorResistanceAdjust) {
        isSupportVisitorResistanceAdjust = supportVisitorResistanceAdjust;
    }

    public boolean isSupportIdentifyWeight() {
        return isSupportIdentifyWeight;
    }

    public void setSupportIdentifyWeight(boolean supportIdentifyWeight) {
        isSupportIdentifyWeight = supportIdentifyWeight;
    }

    public NewWspSupportFunction getNewWspSupportFunction() {
        return newWspSupportFunction;
    }

    public void setNewWspSupportFunction(NewWspSupportFunction newWspSupportFunction) {
        this.newWspSupportFunction = newWspSupportFunction;
    }

    public boolean isSupportOverwriteResistance() {
        return isSupportOverwriteResistance;
    }

    public void setSupportOverwriteResistance(boolean supportOverwriteResistance) {
        isSupportOverwriteResistance = supportOverwriteResistance;
    }

    public boolean isTryJapanRouterMode() {
        return tryJapanRouterMode;
    }

    public void setTryJapanRouterMode(boolean tryJapanRouterMode) {
        this.tryJapanRouterMode = tryJapanRouterMode;
    }

    /**
     * Returns null when nothing was set or parcelled; unboxing that result into a boolean throws
     * NullPointerException.
     */
    public Boolean getOpenMeasureFat() {
        return isOpenMeasureFat;
    }

    public void setOpenMeasureFat(Boolean openMeasureFat) {
        isOpenMeasureFat = openMeasureFat;
    }

    public boolean isSupportUpdateUserInfoWithoutVisit() {
        return isSupportUpdateUserInfoWithoutVisit;
    }

    public void setSupportUpdateUserInfoWithoutVisit(boolean supportUpdateUserInfoWithoutVisit) {
        isSupportUpdateUserInfoWithoutVisit = supportUpdateUserInfoWithoutVisit;
    }

    public boolean isSupportWSPReadDeviceInfo() {
        return isSupportWSPReadDeviceInfo;
    }

    public boolean isSupportWSPReadSN() {
        return isSupportWSPReadSN;
    }

    public void setSupportWSPReadSN(boolean supportWSPReadSN) {
        this.isSupportWSPReadSN = supportWSPReadSN;
    }

    public void setSupportWSPReadDeviceInfo(boolean supportWSPReadDeviceInfo) {
        isSupportWSPReadDeviceInfo = supportWSPReadDeviceInfo;
    }

    public boolean isCP30A() {
        return isCP30A;
    }

    public void setCP30A(boolean CP30A) {
        isCP30A = CP30A;
    }

    public boolean isSupportChangeScaleBodyAge() {
        return isSupportChangeScaleBodyAge;
    }

    public void setSupportChangeScaleBodyAge(boolean supportChangeScaleBodyAge) {
        isSupportChangeScaleBodyAge = supportChangeScaleBodyAge;
    }

    public boolean isUseResistanceEncrypt() {
        return isUseResistanceEncrypt;
    }

    public void setUseResistanceEncrypt(boolean useResistanceEncrypt) {
        isUseResistanceEncrypt = useResistanceEncrypt;
    }

    public boolean isVaSupportBabyMeasure() {
        return isVaSupportBabyMeasure;
    }

    public void setVaSupportBabyMeasure(boolean vaSupportBabyMeasure) {
        isVaSupportBabyMeasure = vaSupportBabyMeasure;
    }

    public boolean isVaSupportBuzzer() {
        return isVaSupportBuzzer;
    }

    public void setVaSupportBuzzer(boolean vaSupportBuzzer) {
        isVaSupportBuzzer = vaSupportBuzzer;
    }

    /**
     * Same field as is18888Screen(); the two getter names return identical results.
     */
    public boolean isIs18888Screen() {
        return is18888Screen;
    }

    public void setIs18888Screen(boolean is18888Screen) {
        this.is18888Screen = is18888Screen;
    }

    public boolean is18888Screen() {
        return is18888Screen;
    }

    public void set18888Screen(boolean is18888Screen) {
        this.is18888Screen = is18888Screen;
    }

    public WspOTAInfo getWspOTAInfo() {
        return wspOTAInfo;
    }

    public void setWspOTAInfo(WspOTAInfo wspOTAInfo) {
        this.wspOTAInfo = wspOTAInfo;
    }

    /**
     * Rebuilds a scale in the exact order writeToParcel wrote it, not in declaration order. For
     * example, the two WSP read flags come before firmwareData here, and tryJapanRouterMode comes
     * before isOpenMeasureFat.
     */
    protected BleScale(Parcel in) {
        this.scaleCategory = in.readInt();
        this.mac = in.readString();
        this.algorithm = in.readInt();
        this.modelId = in.readString();
        // Any nonzero byte reads as true. A true flag written as 1 returns as 1 != 0, which is
        // true.
        this.isResistanceDisrupt = in.readByte() != 0;
        this.isSupportWSPEight = in.readByte() != 0;
        // These two flags sit here in the stream, right after isSupportWSPEight, even though they
        // are declared much later.
        this.isSupportWSPReadDeviceInfo = in.readByte() != 0;
        this.isSupportWSPReadSN = in.readByte() != 0;
        // Reads the length that writeByteArray stored; a null array written earlier is returned as
        // null.
        this.firmwareData = in.createByteArray();
        this.isSupportBow = in.readByte() != 0;
        this.isQardioScale = in.readByte() != 0;
        this.longitude = in.readString();
        this.latitude = in.readString();
        this.deviceName = in.readString();
        // The nested type's own class loader is passed so the parcel can locate its CREATOR; a
        // null written by writeParcelable reads back as null.
        this.wspWiFIInfo = in.readParcelable(WSPWiFIInfo.class.getClassLoader());
        this.isReadSN = in.readByte() != 0;
        this.isDelayScreenOff = in.readByte() != 0;
        this.isStartWifiScan = in.readByte() != 0;
        this.isSupportVisitorResistanceAdjust = in.readByte() != 0;
        this.isSupportIdentifyWeight = in.readByte() != 0;
        this.isSupportOverwriteResistance = in.readByte() != 0;
        this.tryJapanRouterMode = in.readByte() != 0;
        // readValue reads the type tag written by writeValue, so null, true and false all come
        // back unchanged; the cast restores the Boolean type.
        this.isOpenMeasureFat = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.isSupportUpdateUserInfoWithoutVisit = in.readByte() != 0;
        this.isCP30A = in.readByte() != 0;
        this.isSupportChangeScaleBodyAge = in.readByte() != 0;
        this.isUseResistanceEncrypt = in.readByte() != 0;
        this.isVaSupportBabyMeasure = in.readByte() != 0;
        this.isVaSupportBuzzer = in.readByte() != 0;
        this.is18888Screen = in.readByte() != 0;
        this.wspOTAInfo = in.readParcelable(WspOTAInfo.class.getClassLoader());
        // Last item in the stream; the read ends here, matching the final write.
        this.newWspSupportFunction = in.readParcelable(NewWspSupportFunction.class.getClassLoader());
    }

    /**
     * Android finds this public static field by name to rebuild scales from a parcel;
     * createFromParcel delegates to the protected constructor.
     */
    public static final Creator<BleScale> CREATOR = new Creator<BleScale>() {
        @Override
        public BleScale createFromParcel(Parcel source) {
            return new BleScale(source);
        }

        @Override
        public BleScale[] newArray(int size) {
            // Allocates an array of nulls only; filling it is left to the parcel framework.
            return new BleScale[size];
        }
    };

    @Override
    public String toString() {
        // Arrays.toString prints every firmware byte, or "null" when there is none. The output
        // also includes the MAC and location strings. isStartWifiScan appears under the label
        // isSupportWifiScan, so search logs for that label.
        return "BleScale{" +
                "scaleCategory=" + scaleCategory +
                ", mac='" + mac + '\'' +
                ", algorithm=" + algorithm +
                ", modelId='" + modelId + '\'' +
                ", isResistanceDisrupt=" + isResistanceDisrupt +
                ", isSupportWSPEight=" + isSupportWSPEight +
                ", firmwareData=" + Arrays.toString(firmwareData) +
                ", isSupportBow=" + isSupportBow +
                ", isQardioScale=" + isQardioScale +
                ", longitude='" + longitude + '\'' +
                ", latitude='" + latitude + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", wspWiFIInfo=" + wspWiFIInfo +
                ", isReadSN=" + isReadSN +
                ", isDelayScreenOff=" + isDelayScreenOff +
                ", isSupportWifiScan=" + isStartWifiScan +
                ", isSupportVisitorResistanceAdjust=" + isSupportVisitorResistanceAdjust +
                ", isSupportIdentifyWeight=" + isSupportIdentifyWeight +
                ", isSupportOverwriteResistance=" + isSupportOverwriteResistance +
                ", isSupportWSPReadDeviceInfo=" + isSupportWSPReadDeviceInfo +
                ", isSupportWSPReadSN=" + isSupportWSPReadSN +
                ", isCP30A=" + isCP30A +
                ", isSupportChangeScaleBodyAge=" + isSupportChangeScaleBodyAge +
                ", isUseResistanceEncrypt=" + isUseResistanceEncrypt +
                ", isVaSupportBabyMeasure=" + isVaSupportBabyMeasure +
                ", isVaSupportBuzzer=" + isVaSupportBuzzer +
                ", is18888Screen=" + is18888Screen +
                ", wspOTAInfo=" + wspOTAInfo +
                ", newWspSupportFunction=" + newWspSupportFunction +
                ", tryJapanRouterMode=" + tryJapanRouterMode +
                ", isOpenMeasureFat=" + isOpenMeasureFat +
                ", isSupportUpdateUserInfoWithoutVisit=" + isSupportUpdateUserInfoWithoutVisit +
                '}';
    }

    /**
     * Zero declares that no file descriptors are carried in the parcelled contents.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field in the fixed order that both readers expect. Any new field must go at the
     * same position here, in the constructor and in readFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.scaleCategory);
        dest.writeString(this.mac);
        dest.writeInt(this.algorithm);
        dest.writeString(this.modelId);
        // The ternary turns each boolean into an explicit 1 or 0 byte, because Parcel is given no
        // boolean here.
        dest.writeByte(this.isResistanceDisrupt ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportWSPEight ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportWSPReadDeviceInfo ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportWSPReadSN ? (byte) 1 : (byte) 0);
        // Records the array length before the bytes, or a null marker when the array is null,
        // which is how createByteArray knows how much to read.
        dest.writeByteArray(this.firmwareData);
        dest.writeByte(this.isSupportBow ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isQardioScale ? (byte) 1 : (byte) 0);
        dest.writeString(this.longitude);
        dest.writeString(this.latitude);
        dest.writeString(this.deviceName);
        // The caller's flags are passed through so the nested object is written under the same
        // conditions as this scale.
        dest.writeParcelable(this.wspWiFIInfo, flags);
        dest.writeByte(this.isReadSN ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isDelayScreenOff ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isStartWifiScan ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportVisitorResistanceAdjust ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportIdentifyWeight ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportOverwriteResistance ? (byte) 1 : (byte) 0);
        dest.writeByte(this.tryJapanRouterMode ? (byte) 1 : (byte) 0);
        // writeValue stores a type tag before the value, which is what lets a null Boolean travel
        // where writeByte could not.
        dest.writeValue(this.isOpenMeasureFat);
        dest.writeByte(this.isSupportUpdateUserInfoWithoutVisit ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isCP30A ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportChangeScaleBodyAge ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isUseResistanceEncrypt ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isVaSupportBabyMeasure ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isVaSupportBuzzer ? (byte) 1 : (byte) 0);
        dest.writeByte(this.is18888Screen ? (byte) 1 : (byte) 0);
        // Both nested objects are written last and may be null; readers must pull them in this
        // same order.
        dest.writeParcelable(this.wspOTAInfo, flags);
        dest.writeParcelable(this.newWspSupportFunction, flags);
    }

    /**
     * Overwrites every field of an existing instance instead of creating one, using the same order
     * as the constructor. The two copies of this read sequence must be changed together.
     */
    public void readFromParcel(Parcel source) {
        this.scaleCategory = source.readInt();
        this.mac = source.readString();
        this.algorithm = source.readInt();
        this.modelId = source.readString();
        this.isResistanceDisrupt = source.readByte() != 0;
        this.isSupportWSPEight = source.readByte() != 0;
        this.isSupportWSPReadDeviceInfo = source.readByte() != 0;
        this.isSupportWSPReadSN = source.readByte() != 0;
        this.firmwareData = source.createByteArray();
        this.isSupportBow = source.readByte() != 0;
        this.isQardioScale = source.readByte() != 0;
        this.longitude = source.readString();
        this.latitude = source.readString();
        this.deviceName = source.readString();
        this.wspWiFIInfo = source.readParcelable(WSPWiFIInfo.class.getClassLoader());
        this.isReadSN = source.readByte() != 0;
        this.isDelayScreenOff = source.readByte() != 0;
        this.isStartWifiScan = source.readByte() != 0;
        this.isSupportVisitorResistanceAdjust = source.readByte() != 0;
        this.isSupportIdentifyWeight = source.readByte() != 0;
        this.isSupportOverwriteResistance = source.readByte() != 0;
        this.tryJapanRouterMode = source.readByte() != 0;
        this.isOpenMeasureFat = (Boolean) source.readValue(Boolean.class.getClassLoader());
        this.isSupportUpdateUserInfoWithoutVisit = source.readByte() != 0;
        this.isCP30A = source.readByte() != 0;
        this.isSupportChangeScaleBodyAge = source.readByte() != 0;
        this.isUseResistanceEncrypt = source.readByte() != 0;
        this.isVaSupportBabyMeasure = source.readByte() != 0;
        this.isVaSupportBuzzer = source.readByte() != 0;
        this.is18888Screen = source.readByte() != 0;
        this.wspOTAInfo = source.readParcelable(WspOTAInfo.class.getClassLoader());
        this.newWspSupportFunction = source.readParcelable(NewWspSupportFunction.class.getClassLoader());
    }
}
