/*
 * Bundles WiFi parameters, user indexes to delete, the current user, registration, visitor and
 * location options, data and OTA URLs, an encryption string, BLE OTA settings and several flags,
 * and carries them between Android components as a Parcelable. Getters and setters fill the
 * object. writeToParcel flattens it, and CREATOR rebuilds it through the Parcel constructor, which
 * must read the values in exactly the order they were written.
 */
package com.qn.device.out;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class QNWspConfig implements Parcelable {

    /**
     * WiFi 参数设置
     */
    private QNWiFiConfig wifiConfig;

    /**
     * 待删除的用户
     */
    private List<Integer> deleteUsers = new ArrayList<>();

    /**
     * 当前用户
     */
    private QNUser curUser;

    /**
     * 是否注册
     */
    private boolean isRegist;

    /**
     * 是否切换WiFi
     */
    private boolean isChange;

    /**
     * 发送数据的url
     */
    private String dataUrl;

    /**
     * OTA
     */
    private String otaUrl = "https://ota.example";

    /**
     * 加密串
     */
    private String encryption = "ENCRYPTION_KEY_PLACEHOLDER";

    /**
     * 是否访客
     */
    private boolean isVisitor;

    /**
     * 经度
     */
    private String longitude;

    /**
     * 纬度
     */
    private String latitude;

    /**
     * 是否读取SN，默认false
     */
    private boolean isReadSN;

    /**
     * 是否延迟息屏
     */
    private boolean isDelayScreenOff;

    /**
     * Ble OTA配置
     */
    private QNBleOTAConfig otaConfig;
    /**
     * These three flags change only through their setters, default to false, and are parceled
     * after isDelayScreenOff in this order.
     */
    private boolean hideWeight;
    private boolean closeHeartRate;
    private boolean bleTransfer;

    /**
     * Leaves the defaults in place: an empty deleteUsers list, the preset otaUrl and encryption
     * strings, null objects and false flags.
     */
    public QNWspConfig() {

    }

    /**
     * Mirrors the order used by writeToParcel. The parcelables are not in declaration order,
     * because otaConfig comes right after curUser. A new field must go at the same position in
     * both methods, or every later value is misread.
     */
    protected QNWspConfig(Parcel in) {
        wifiConfig = in.readParcelable(QNWiFiConfig.class.getClassLoader());
        // A fresh list is created because readList adds elements into the list it is given.
        deleteUsers = new ArrayList<>();
        in.readList(deleteUsers, Integer.class.getClassLoader());
        curUser = in.readParcelable(QNUser.class.getClassLoader());
        otaConfig = in.readParcelable(QNBleOTAConfig.class.getClassLoader());
        // Each boolean travels as one byte; any nonzero value reads as true, matching the 1 or 0
        // that was written.
        isRegist = in.readByte() != 0;
        isChange = in.readByte() != 0;
        // readString returns null where writeString wrote null, so a null dataUrl, URL or
        // coordinate survives the round trip.
        dataUrl = in.readString();
        otaUrl = in.readString();
        encryption = in.readString();
        isVisitor = in.readByte() != 0;
        longitude = in.readString();
        latitude = in.readString();
        isReadSN = in.readByte() != 0;
        isDelayScreenOff = in.readByte() != 0;
        hideWeight = in.readByte() != 0;
        closeHeartRate = in.readByte() != 0;
        bleTransfer = in.readByte() != 0;
    }

    public QNWiFiConfig getWifiConfig() {
        return wifiConfig;
    }

    public void setWifiConfig(QNWiFiConfig wifiConfig) {
        this.wifiConfig = wifiConfig;
    }

    /**
     * Returns the field itself, so a caller's edits to this list are what gets parceled.
     */
    public List<Integer> getDeleteUsers() {
        return deleteUsers;
    }

    /**
     * A null list is not rejected here; the Parcel constructor still gives the rebuilt object a
     * list of its own.
     */
    public void setDeleteUsers(List<Integer> deleteUsers) {
        this.deleteUsers = deleteUsers;
    }

    public QNUser getCurUser() {
        return curUser;
    }

    public void setCurUser(QNUser curUser) {
        this.curUser = curUser;
    }

    public boolean isRegist() {
        return isRegist;
    }

    public void setRegist(boolean regist) {
        isRegist = regist;
    }

    public boolean isChange() {
        return isChange;
    }

    public void setChange(boolean isChange) {
        this.isChange = isChange;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    public String getOtaUrl() {
        return otaUrl;
    }

    public void setOtaUrl(String otaUrl) {
        this.otaUrl = otaUrl;
    }

    public String getEncryption() {
        return encryption;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    public boolean isVisitor() {
        return isVisitor;
    }

    public void setVisitor(boolean visitor) {
        isVisitor = visitor;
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

    @Override
    public String toString() {
        // Lists fields up to isDelayScreenOff; otaConfig and the last three flags do not appear in
        // the output.
        return "QNWspConfig{" +
                "wifiConfig=" + wifiConfig +
                ", deleteUsers=" + deleteUsers +
                ", curUser=" + curUser +
                ", isRegist=" + isRegist +
                ", isChange=" + isChange +
                ", dataUrl='" + dataUrl + '\'' +
                ", otaUrl='" + otaUrl + '\'' +
                ", encryption='" + encryption + '\'' +
                ", isVisitor=" + isVisitor +
                ", longitude='" + longitude + '\'' +
                ", latitude='" + latitude + '\'' +
                ", isReadSN=" + isReadSN +
                ", isDelayScreenOff=" + isDelayScreenOff +
                '}';
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records each object's class name, so the reader can recreate it with the
        // matching class loader; a null object is written as a null marker.
        dest.writeParcelable(wifiConfig, flags);
        dest.writeList(deleteUsers);
        dest.writeParcelable(curUser, flags);
        dest.writeParcelable(otaConfig, flags);
        dest.writeByte((byte) (isRegist ? 1 : 0));
        dest.writeByte((byte) (isChange ? 1 : 0));
        dest.writeString(dataUrl);
        dest.writeString(otaUrl);
        dest.writeString(encryption);
        dest.writeByte((byte) (isVisitor ? 1 : 0));
        dest.writeString(longitude);
        dest.writeString(latitude);
        dest.writeByte((byte) (isReadSN ? 1 : 0));
        dest.writeByte((byte) (isDelayScreenOff ? 1 : 0));
        dest.writeByte((byte) (hideWeight ? 1 : 0));
        dest.writeByte((byte) (closeHeartRate ? 1 : 0));
        dest.writeByte((byte) (bleTransfer ? 1 : 0));
    }

    /**
     * The Parcelable contract requires this public static field, and Android finds it by the exact
     * name CREATOR.
     */
    public static final Creator<QNWspConfig> CREATOR = new Creator<QNWspConfig>() {
        @Override
        public QNWspConfig createFromParcel(Parcel in) {
            return new QNWspConfig(in);
        }

        @Override
        public QNWspConfig[] newArray(int size) {
            return new QNWspConfig[size];
        }
    };

    public QNBleOTAConfig getOtaConfig() {
        return otaConfig;
    }

    public void setOtaConfig(QNBleOTAConfig otaConfig) {
        this.otaConfig = otaConfig;
    }

    public boolean isHideWeight() {
        return hideWeight;
    }

    public void setHideWeight(boolean hideWeight) {
        this.hideWeight = hideWeight;
    }

    public boolean isCloseHeartRate() {
        return closeHeartRate;
    }

    public void setCloseHeartRate(boolean closeHeartRate) {
        this.closeHeartRate = closeHeartRate;
    }

    public boolean isBleTransfer() {
        return bleTransfer;
    }

    public void setBleTransfer(boolean bleTransfer) {
        this.bleTransfer = bleTransfer;
    }
}
