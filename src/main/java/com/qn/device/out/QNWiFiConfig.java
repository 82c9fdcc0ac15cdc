/*
 * Holds the Wi-Fi name, password and server address for a dual-mode scale, with length checks on
 * name and password, and is Parcelable, writing and reading its fields in the order ssid, pwd,
 * serveUrl.
 */
package com.qn.device.out;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 双模秤配网信息
 */
public class QNWiFiConfig implements Parcelable {
    private String ssid;
    private String pwd;
    //秤上传数据的服务器地址
    private String serveUrl;

    public QNWiFiConfig() {
    }

    public QNWiFiConfig(String ssid, String pwd) {
        this.ssid = ssid;
        this.pwd = pwd;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getServeUrl() {
        return serveUrl;
    }

    public void setServeUrl(String serveUrl) {
        this.serveUrl = serveUrl;
    }

    /**
     * wifi 名称不为空且短于 32 个字符
     */
    public boolean checkSSIDVail() {
        // Example: a 31-character name passes and a 32-character name fails; null and empty fail
        // in TextUtils.isEmpty before length is read.
        return !TextUtils.isEmpty(ssid) && ssid.length() < 32;
    }

    /**
     * 密码可以为空，不为空时长度在 8~64
     */
    public boolean checkPWDVail() {
        // Null or empty passes; otherwise an 8- or 64-character password passes, while 7 or 65
        // characters fail.
        return TextUtils.isEmpty(pwd) || (pwd.length() >= 8 && pwd.length() <= 64);
    }

    /**
     * 检查服务器地址：没有设置时返回 true（wsp 双模秤必须设置服务器地址）
     */
    public boolean checkServerVail() {
        return TextUtils.isEmpty(serveUrl);
    }

    @Override
    public String toString() {
        // pwd is left out of the string, so logging this object does not print the password.
        return "QNWiFiConfig{ssid='" + ssid + "', serveUrl='" + serveUrl + "'}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssid);
        dest.writeString(pwd);
        dest.writeString(serveUrl);
    }

    /**
     * Reads in exactly the order writeToParcel writes; a change to one side must be made on the
     * other too.
     */
    protected QNWiFiConfig(Parcel in) {
        ssid = in.readString();
        pwd = in.readString();
        serveUrl = in.readString();
    }

    public static final Creator<QNWiFiConfig> CREATOR = new Creator<QNWiFiConfig>() {
        @Override
        public QNWiFiConfig createFromParcel(Parcel source) {
            return new QNWiFiConfig(source);
        }

        @Override
        public QNWiFiConfig[] newArray(int size) {
            return new QNWiFiConfig[size];
        }
    };
}
