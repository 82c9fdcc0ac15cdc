/*
 * Holds the timing and option values for a BLE scan; it is built through ScanConfigBuilder and can
 * be passed between Android components as a Parcelable. BleScanService uses duration, interval and
 * scanOutTime as millisecond delays: scan for the duration, pause for the interval, and fail if
 * nothing appears within scanOutTime. The builder's defaults are 6 s for scanOutTime and 10 s for
 * connectOutTime, with 0 or false for the rest.
 */
package com.dravanex.qnble.scanner;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Display：扫描配置
 */
public class ScanConfig implements Parcelable {
    /**
     * Length of one scan slice in ms; with 0 or less the service never stops the radio on a
     * schedule.
     */
    private long duration;
    /**
     * Pause in ms after each slice before scanning resumes; with 0 or less the scan is not
     * restarted.
     */
    private long interval;
    /**
     * No-device timeout in ms; 0 or less disables it.
     */
    private long scanOutTime;
    private boolean enhanceBleBroadcast;
    private long connectOutTime;
    private boolean allowDuplicates; // 是否允许重复

    public long getConnectOutTime() {
        return connectOutTime;
    }

    public static ScanConfigBuilder builder() {
        return new ScanConfigBuilder();
    }

    /**
     * Private, so instances come only from the builder or from a parcel.
     */
    private ScanConfig() {

    }

    public long getDuration() {
        return duration;
    }

    public long getInterval() {
        return interval;
    }

    public long getScanOutTime() {
        return scanOutTime;
    }

    public boolean isEnhanceBleBroadcast() {
        return enhanceBleBroadcast;
    }

    public boolean isAllowDuplicates() {
        return allowDuplicates;
    }

    /**
     * Each setter returns this for chaining. build copies the current values into a new
     * ScanConfig, so later setter calls do not change configs that are already built.
     */
    public static class ScanConfigBuilder {
        private long duration;
        private long interval;
        private long scanOutTime = 6 * 1000; // default 6 second
        private long connectOutTime = 10 * 1000; // default 10 second
        private boolean enhanceBleBroadcast; // 是否开启增强广播
        private boolean allowDuplicates;
        private String scanId;

        public ScanConfigBuilder duration(long duration) {
            this.duration = duration;
            return this;
        }

        public ScanConfigBuilder interval(long interval) {
            this.interval = interval;
            return this;
        }

        public ScanConfigBuilder allowDuplicates(boolean allowDuplicates) {
            this.allowDuplicates = allowDuplicates;
            return this;
        }

        public ScanConfigBuilder scanOutTime(long scanOutTime) {
            this.scanOutTime = scanOutTime;
            return this;
        }

        public ScanConfigBuilder connectOutTime(long connectOutTime) {
            this.connectOutTime = connectOutTime;
            return this;
        }

        public ScanConfigBuilder setEnhanceBleBroadcast(boolean enhanceBleBroadcast) {
            this.enhanceBleBroadcast = enhanceBleBroadcast;
            return this;
        }

        public ScanConfig build() {
            ScanConfig scanConfig = new ScanConfig();
            scanConfig.duration = this.duration;
            scanConfig.allowDuplicates = this.allowDuplicates;
            scanConfig.interval = this.interval;
            scanConfig.scanOutTime = this.scanOutTime;
            scanConfig.connectOutTime = this.connectOutTime;
            scanConfig.enhanceBleBroadcast = this.enhanceBleBroadcast;
            return scanConfig;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly; each boolean is written as
        // one byte, 1 or 0.
        dest.writeLong(this.duration);
        dest.writeLong(this.interval);
        dest.writeLong(this.scanOutTime);
        dest.writeByte(this.enhanceBleBroadcast ? (byte) 1 : (byte) 0);
        dest.writeLong(this.connectOutTime);
        dest.writeByte(this.allowDuplicates ? (byte) 1 : (byte) 0);
    }

    protected ScanConfig(Parcel in) {
        // Reads fields in the same order as writeToParcel; any nonzero byte reads as true.
        this.duration = in.readLong();
        this.interval = in.readLong();
        this.scanOutTime = in.readLong();
        this.enhanceBleBroadcast = in.readByte() != 0;
        this.connectOutTime = in.readLong();
        this.allowDuplicates = in.readByte() != 0;
    }

    /**
     * Android uses this to rebuild instances from a parcel, either one at a time or as an array.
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
