/*
 * Read-only view of the five network settings sent to a scale; each getter returns its field as
 * is, which is null when the field was never assigned.
 */
package com.dravanex.heightscale.model;

/**
 * 身高一体机配网信息：WiFi 名称和密码、数据服务器和固件升级地址、透传数据的加密密钥
 */
public class HeightScaleWiFIInfo {

    private String wifiName;
    private String wifiPassword;
    private String serverUrl;
    private String fotaUrl;
    private String encryptionKey;

    public String getWifiName() {
        return wifiName;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getFotaUrl() {
        return fotaUrl;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }
}
