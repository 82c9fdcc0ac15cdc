/*
 * Holds the settings for one WSP scale connection as plain mutable fields with getters and
 * setters: Wi-Fi details, the current user, three mode flags, user indexes to delete and three
 * strings. No setter validates or copies its argument, so the caller and this object share every
 * list and object passed in.
 */
package com.yolanda.health.qnblesdk.out;

import java.util.ArrayList;
import java.util.List;

/**
 * connectWspDevice 的配置：当前测量用户，注册/访客/同步用户信息，要删除的用户下标，WiFi 配网信息
 */
public class QNWspConfig {
    private QNWiFiConfig wifiConfig;
    /**
     * Starts as an empty mutable list, so callers can add indexes through getDeleteUsers without
     * calling the setter; setDeleteUsers replaces it and also stores null.
     */
    private List<Integer> deleteUsers = new ArrayList<>();
    private QNUser curUser;
    private boolean isRegist;
    private boolean isChange;
    private boolean isVisitor;
    /**
     * These three strings default to empty rather than null, so a getter called before its setter
     * returns an empty string.
     */
    private String dataUrl = "";
    private String otaUrl = "";
    private String encryption = "";

    public QNWiFiConfig getWifiConfig() {
        return wifiConfig;
    }

    public void setWifiConfig(QNWiFiConfig wifiConfig) {
        this.wifiConfig = wifiConfig;
    }

    public List<Integer> getDeleteUsers() {
        return deleteUsers;
    }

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

    public void setChange(boolean change) {
        isChange = change;
    }

    public boolean isVisitor() {
        return isVisitor;
    }

    public void setVisitor(boolean visitor) {
        isVisitor = visitor;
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
}
