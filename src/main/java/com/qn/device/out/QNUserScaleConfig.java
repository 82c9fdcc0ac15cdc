/*
 * Collects what a connection to a user-managing scale needs: Wi-Fi setup, which scale users to
 * delete or keep, the user being measured, flags for registration, change, visitor mode and other
 * behaviours, OTA data and an area type. It is a mutable bean filled through setters and read
 * through getters; lists are stored and returned as the same objects, not copied. Defaults:
 * deleteUsers is an empty list, userlist and curUser are null, every boolean flag is false, and
 * qnAreaType is the code of AreaTypeAsia.
 */
package com.qn.device.out;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户管理秤（va 与 wsp 协议）的连接配置
 */
public class QNUserScaleConfig {
    private QNWiFiConfig wifiConfig;
    //需要删除的秤上用户的 index
    private List<Integer> deleteUsers = new ArrayList<>();
    //当前测量的用户
    private QNUser curUser;
    //秤上应保留的用户；设置后，秤上其他 index 的用户会被删除
    private List<QNUser> userlist;
    /**
     * isRegist, isChange and isVisitor all default to false; nothing in this class checks that the
     * combination set on them is consistent.
     */
    private boolean isRegist;
    private boolean isChange;
    private boolean isVisitor;
    /**
     * Default values that stay in effect unless setOtaUrl or setEncryption replace them.
     */
    private String otaUrl = "https://ota.example";
    private String encryption = "ENCRYPTION_KEY_PLACEHOLDER";
    private boolean isReadSN;
    private boolean isDelayScreenOff;
    /**
     * Firmware bytes and version for an upgrade; null until setOtaConfig is called.
     */
    private QNBleOTAConfig otaConfig;
    private boolean isCloseMeasureFat;
    private boolean isLongTimeValid;
    private boolean isBabyCarryingModel;
    /**
     * Kept as the int code of QNAreaType rather than the enum, so setQnAreaType stores any int
     * without checking it.
     */
    private int qnAreaType = com.qn.device.constant.QNAreaType.AreaTypeAsia.getCode();

    public QNWiFiConfig getWifiConfig() {
        return wifiConfig;
    }

    public void setWifiConfig(QNWiFiConfig wifiConfig) {
        this.wifiConfig = wifiConfig;
    }

    /**
     * Returns the live list, so indexes added through the returned list change this config
     * directly.
     */
    public List<Integer> getDeleteUsers() {
        return deleteUsers;
    }

    /**
     * Replaces the list reference; passing null drops the empty default, and getDeleteUsers then
     * returns null.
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

    public List<QNUser> getUserlist() {
        return userlist;
    }

    /**
     * Stores the caller's list itself; later changes to that list are seen through this config.
     */
    public void setUserlist(List<QNUser> userlist) {
        this.userlist = userlist;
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

    public void setChange(boolean change) {
        isChange = change;
    }

    public boolean isVisitor() {
        return isVisitor;
    }

    public void setVisitor(boolean visitor) {
        isVisitor = visitor;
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

    public QNBleOTAConfig getOtaConfig() {
        return otaConfig;
    }

    public void setOtaConfig(QNBleOTAConfig otaConfig) {
        this.otaConfig = otaConfig;
    }

    public boolean isCloseMeasureFat() {
        return isCloseMeasureFat;
    }

    public void setCloseMeasureFat(boolean closeMeasureFat) {
        isCloseMeasureFat = closeMeasureFat;
    }

    public boolean isLongTimeValid() {
        return isLongTimeValid;
    }

    public void setLongTimeValid(boolean longTimeValid) {
        isLongTimeValid = longTimeValid;
    }

    public boolean isBabyCarryingModel() {
        return isBabyCarryingModel;
    }

    public void setBabyCarryingModel(boolean babyCarryingModel) {
        isBabyCarryingModel = babyCarryingModel;
    }

    public int getQnAreaType() {
        return qnAreaType;
    }

    public void setQnAreaType(int qnAreaType) {
        this.qnAreaType = qnAreaType;
    }
}
