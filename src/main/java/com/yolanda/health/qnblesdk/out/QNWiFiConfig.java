/*
 * Holds an ssid and pwd pair with chainable setters, simple length checks and Parcel support.
 */
package com.yolanda.health.qnblesdk.out;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class QNWiFiConfig implements Parcelable {

    
    private String ssid;
    
    private String pwd;

    public QNWiFiConfig(String ssid, String pwd) {
        this.ssid = ssid;
        this.pwd = pwd;
    }

    public QNWiFiConfig() {
    }

    public String getSsid() {
        return ssid;
    }

    public QNWiFiConfig setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    public String getPwd() {
        return pwd;
    }

    public QNWiFiConfig setPwd(String pwd) {
        this.pwd = pwd;
        return this;
    }

    /**
     * ssid is valid when it is non-empty and at most 31 characters long, so a 32-character ssid
     * already fails.
     */
    public boolean checkSSIDVail() {
        if (TextUtils.isEmpty(ssid)) {
            return false;
        }
        if (ssid.length() >= 32) {
            return false;
        }
        return true;
    }

    /**
     * An empty or null pwd passes. Otherwise it must be 8 to 64 characters inclusive, so 7 fails
     * and 64 passes.
     */
    public boolean checkPWDVail() {
        if (!TextUtils.isEmpty(pwd)) {
            if (pwd.length() < 8 || pwd.length() > 64) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    
    @Override
    public int describeContents() {
        return 0;
    }

    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.ssid);
        dest.writeString(this.pwd);
    }

    /**
     * Reads ssid and then pwd, the same order writeToParcel writes them.
     */
    protected QNWiFiConfig(Parcel in) {
        this.ssid = in.readString();
        this.pwd = in.readString();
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
