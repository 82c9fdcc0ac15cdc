/*
 * Holds scan and connection options set by the caller and, for the broadcast scale code, the
 * current unit. save registers this object with QNConfigManager, pushes the scan and connect
 * timeouts into ScanConfigManager as a new ScanConfig, then reports OK. Options other than the two
 * timeouts are only held on this object.
 */
package com.yolanda.health.qnblesdk.out;

import android.support.annotation.NonNull;

import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listen.QNResultCallback;
import com.yolanda.health.qnblesdk.config.QNConfigManager;

/**
 * 大类：蓝牙设备配置信息
 * 功能：扫描和连接前设置扫描超时时长，连接超时时长等基础配置
 */
public class QNConfig {

    private boolean onlyScreenOn;   //是否只搜索屏幕常亮的体脂秤
    private boolean allowDuplicates;

    private int duration;
    private boolean notCheckGPS;
    private int unit;
    private boolean enhanceBleBroadcast;   //是否使用蓝牙广播方式接入

    /**
     * Package-private, so instances are created inside this package, as the broadcast device code
     * does when it saves a unit.
     */
    QNConfig() {
    }

    /**
     * 保存配置，连接超时小于3000毫秒时按3000毫秒处理
     *
     * @param callback the callback
     */
    public void save(@NonNull QNResultCallback callback) {
        // The NonNull annotation is not enforced, so a null callback is logged and nothing is
        // registered or saved.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNConfig", "save--callback为null");
            return;
        }
        QNConfigManager.getInstance().setQNConfig(this);
        // A positive timeout under 3000 ms is raised to 3000, for example 1500 becomes 3000; 0,
        // negatives and values of 3000 or more pass unchanged.
        long connectTimeout = connectOutTime;
        if (connectOutTime > 0 && connectOutTime < 3000) {
            connectTimeout = 3000;
        }
        // The scan timeout is passed through as stored, while only the connect timeout is
        // adjusted.
        ScanConfig config = ScanConfig.builder().scanOutTime(scanOutTime)
                .connectOutTime(connectTimeout).build();
        ScanConfigManager.getInstance().setConfig(config);

        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
    }

    /**
     * 是否忽略GPS的检查
     **/
    public boolean isEnhanceBleBroadcast() {
        return enhanceBleBroadcast;
    }

    public void setEnhanceBleBroadcast(boolean enhanceBleBroadcast) {
        this.enhanceBleBroadcast = enhanceBleBroadcast;
    }

    public boolean isNotCheckGPS() {
        return notCheckGPS;
    }

    /**
     * 设置是否忽略GPS的检查
     **/
    public void setNotCheckGPS(boolean notCheckGPS) {
        this.notCheckGPS = notCheckGPS;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    /**
     * 扫描超时 默认为0
     */
    private long scanOutTime = 0;

    /**
     * 连接超时 默认为10000
     */
    private long connectOutTime = 10000;

    public long getScanOutTime() {
        return scanOutTime;
    }

    public long getConnectOutTime() {
        return connectOutTime;
    }

    public void setConnectOutTime(long connectOutTime) {
        this.connectOutTime = connectOutTime;
    }

    public boolean isOnlyScreenOn() {
        return onlyScreenOn;
    }

    public void setOnlyScreenOn(boolean onLyScreenOn) {
        this.onlyScreenOn = onLyScreenOn;
    }

    public boolean isAllowDuplicates() {
        return allowDuplicates;
    }

    public void setAllowDuplicates(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
