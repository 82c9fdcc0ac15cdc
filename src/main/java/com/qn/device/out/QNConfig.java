/*
 * Holds SDK-wide scan, connection and unit settings that the caller fills in with setters and then
 * applies with save. save registers this object with ConfigManager and builds a ScanConfig from
 * the scan timeout, the clamped connect timeout, the broadcast-enhancement flag and the company
 * id. It then copies the company id into the shared BleScaleConfig and reports OK to the callback.
 */
package com.qn.device.out;

import androidx.annotation.NonNull;

import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.model.BleScaleConfig;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;

import app.config.ConfigManager;

public class QNConfig {
    // 功能参数
    private long scanOutTime = 0;
    /**
     * In milliseconds, going by save's 3000 floor; the default 30000 passes that floor unchanged.
     */
    private long connectOutTime = 30000L;
    private boolean onlyScreenOn;
    private boolean allowDuplicates;
    private boolean notCheckGPS;
    private boolean enhanceBleBroadcast;
    private String companyId;
    private int duration;
    private int unit;
    private int heightUnit;

    /**
     * Package-private, so instances can only be created from within com.qn.device.out.
     */
    QNConfig() {

    }

    public boolean isNotCheckGPS() {
        return notCheckGPS;
    }

    public void setNotCheckGPS(boolean notCheckGPS) {
        this.notCheckGPS = notCheckGPS;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getHeightUnit() {
        return heightUnit;
    }

    public void setHeightUnit(int heightUnit) {
        this.heightUnit = heightUnit;
    }

    public void setScanOutTime(long scanOutTime) {
        this.scanOutTime = scanOutTime;
    }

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

    public void setOnlyScreenOn(boolean onlyScreenOn) {
        this.onlyScreenOn = onlyScreenOn;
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

    /**
     * 保存设置
     */
    public void save(@NonNull QNResultCallback callback) {
        // Although the parameter is @NonNull, a null callback is still checked at runtime, and
        // save then returns before applying any configuration.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNConfig", "save--callback为null");
            return;
        }
        // 设置全局配置
        ConfigManager.getInstance().setConfig(this);
        // 扫描配置，连接超时不少于3秒
        long connectOutTime = this.connectOutTime;
        // Example: 1500 becomes 3000, while 0, negative values and anything from 3000 up pass
        // through unchanged. Only the local copy is raised; the field keeps the caller's value.
        if (connectOutTime > 0 && connectOutTime < 3000) {
            connectOutTime = 3000;
        }
        // 扫描配置应用
        ScanConfig config = ScanConfig.builder().scanOutTime(this.scanOutTime)
                .connectOutTime(connectOutTime).setEnhanceBleBroadcast(enhanceBleBroadcast)
                .setCompanyId(companyId).build();
        // Only the scan timeout, connect timeout, enhancement flag and company id are copied into
        // ScanConfig; the unit, duration and screen, duplicate and GPS flags travel only with the
        // object given to ConfigManager.
        ScanConfigManager.getInstance().setConfig(config);
        // 蓝牙体脂秤配置
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        // Reads the current scale config and writes it back with only the company id changed,
        // keeping its other settings.
        scaleConfig.setCompanyId(companyId);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        // 回调结果
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
    }

    public boolean isEnhanceBleBroadcast() {
        return enhanceBleBroadcast;
    }

    /**
     * 是否增强蓝牙广播解析
     *
     * @return 当前配置
     */
    public QNConfig setEnhanceBleBroadcast(boolean enhanceBleBroadcast) {
        // Returns this for chaining, unlike the other setters.
        this.enhanceBleBroadcast = enhanceBleBroadcast;
        return this;
    }

    public String getCompanyId() {
        return companyId;
    }

    /**
     * 设置厂商id
     */
    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }
}
