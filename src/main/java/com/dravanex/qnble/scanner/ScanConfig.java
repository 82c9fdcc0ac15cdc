/*
 * Value object for scan and connection settings: scan duration and interval, scan and connection
 * timeouts in milliseconds, duplicate and enhanced-broadcast switches, and a company ID string.
 * Instances come from ScanConfigBuilder.build or from a Parcel through CREATOR, since the
 * no-argument constructor is private. Only connectOutTime can be changed afterwards, through its
 * setter. ScanConfigManager can hold one instance for process-wide use.
 */
package com.dravanex.qnble.scanner;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 扫描配置
 */
public class ScanConfig implements Parcelable {
    private long duration; //一次扫描持续时间
    private long interval; //扫描间隔
    private long scanOutTime; //扫描超时时间，单位ms
    private boolean enhanceBleBroadcast; //强化广播
    private long connectOutTime; //连接超时时间，单位ms
    private boolean allowDuplicates;
    private String companyId; //厂商id, 16进制

    public long getConnectOutTime() {
        return connectOutTime;
    }

    public void setConnectOutTime(long connectOutTime) {
        this.connectOutTime = connectOutTime;
    }

    public static ScanConfigBuilder builder() {
        return new ScanConfigBuilder();
    }

    private ScanConfig() {

    }

    public long getDuration() {
        return duration;
    }

    public long getInterval() {
        return interval;
    }

    public boolean isAllowDuplicates() {
        return allowDuplicates;
    }

    public long getScanOutTime() {
        return scanOutTime;
    }

    public String getCompanyId() {
        return companyId;
    }

    public boolean isEnhanceBleBroadcast() {
        return enhanceBleBroadcast;
    }

    /**
     * Fields start at zero, false or null except the two timeouts. So a bare builder().build()
     * gives a 6000 ms scan timeout and a 10000 ms connection timeout, with duration and interval
     * 0. Each setter overwrites the previous value and returns the builder for chaining.
     */
    public static class ScanConfigBuilder {
        private String scanId;
        private long duration;
        private long interval;
        private boolean allowDuplicates;

        //扫描超时默认6秒
        private long scanOutTime = 6 * 1000;

        //连接超时默认10秒
        private long connectOutTime = 10 * 1000;

        private boolean enhanceBleBroadcast;

        private String companyId;

        public ScanConfigBuilder duration(long duration){
            this.duration = duration;
            return this;
        }

        public ScanConfigBuilder interval(long interval){
            this.interval = interval;
            return this;
        }

        public ScanConfigBuilder allowDuplicates(boolean allowDuplicates){
            this.allowDuplicates = allowDuplicates;
            return this;
        }

        public ScanConfigBuilder scanOutTime(long scanOutTime){
            this.scanOutTime = scanOutTime;
            return this;
        }

        public ScanConfigBuilder connectOutTime(long connectOutTime){
            this.connectOutTime = connectOutTime;
            return this;
        }

        public ScanConfigBuilder setEnhanceBleBroadcast(boolean enhanceBleBroadcast) {
            this.enhanceBleBroadcast = enhanceBleBroadcast;
            return this;
        }

        public ScanConfigBuilder setCompanyId(String companyId) {
            this.companyId = companyId;
            return this;
        }

        /**
         * Copies the builder's current values into a fresh config, so the builder can be changed
         * and built again without affecting configs already built. Nothing is validated: zero or
         * negative times pass through unchanged.
         */
        public ScanConfig build() {
            ScanConfig config = new ScanConfig();
            config.duration = this.duration;
            config.allowDuplicates = this.allowDuplicates;
            config.interval = this.interval;
            config.scanOutTime = this.scanOutTime;
            config.connectOutTime = this.connectOutTime;
            config.enhanceBleBroadcast = this.enhanceBleBroadcast;
            config.companyId = this.companyId;
            return config;
        }

    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so this returns 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor's read order exactly. It is duration,
        // interval, scanOutTime, enhance byte, connectOutTime, allowDuplicates, companyId, which is
        // not the declaration order. A new field must be appended in both places.
        dest.writeLong(this.duration);
        dest.writeLong(this.interval);
        dest.writeLong(this.scanOutTime);
        // Booleans travel as one byte, 1 or 0, and the reader treats any non-zero byte as true.
        // writeString accepts a null companyId, and readString gives it back as null.
        dest.writeByte(this.enhanceBleBroadcast ? (byte) 1 : (byte) 0);
        dest.writeLong(this.connectOutTime);
        dest.writeByte(this.allowDuplicates ? (byte) 1 : (byte) 0);
        dest.writeString(this.companyId);
    }

    protected ScanConfig(Parcel in) {
        this.duration = in.readLong();
        this.interval = in.readLong();
        this.scanOutTime = in.readLong();
        this.enhanceBleBroadcast = in.readByte() != 0;
        this.connectOutTime = in.readLong();
        this.allowDuplicates = in.readByte() != 0;
        this.companyId = in.readString();
    }

    /**
     * Android uses this creator to rebuild configs from a Parcel through the protected
     * constructor, and to allocate typed arrays.
     */
    public static final Parcelable.Creator<ScanConfig> CREATOR = new Parcelable.Creator<ScanConfig>() {
        @Override
        public ScanConfig createFromParcel(Parcel source) {
            return new ScanConfig(source);
        }

        @Override
        public ScanConfig[] newArray(int size) {
            return new ScanConfig[size];
        }
    };
}
