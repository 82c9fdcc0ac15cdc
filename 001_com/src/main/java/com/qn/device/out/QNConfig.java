/*
 * Holds scan and connection settings for the SDK. save stores the object in ConfigStore and builds
 * a ScanConfig for ScanConfigManager from the scan timeout, a connect timeout raised to at least
 * 3000 when positive, the broadcast flag and the company id. It then copies the company id into
 * the shared scale config and reports CheckStatus.OK.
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

import qn.sdk.config.store.ConfigStore;

public class QNConfig {

    private boolean onlyScreenOn;
    private boolean allowDuplicates;
    private int duration;

    /**
     * Has no setter, so save always passes the initial 0 to ScanConfig.
     */
    private long scanOutTime = 0l;
    /**
     * Milliseconds (30000 by default), as the 3 second floor in save shows.
     */
    private long connectOutTime = 30 * 1000;
    private boolean notCheckGPS;;
    private int unit;
    private String companyId;
    private boolean enhanceBleBroadcast;

    /**
     * Package-private, so instances are created only within com.qn.device.out.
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

    public void save(@NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNConfig", "save--callback为null");
            return;
        }

        ConfigStore.getInstance().saveConfig(this);

        // Example: 1500 becomes 3000 and 30000 stays as is; 0 and negative values skip the floor
        // and pass through unchanged.
        long timeout = connectOutTime;
        if (timeout > 0 && timeout < 3000) {// 连接超时最少 3 秒
            timeout = 3000;
        }

        ScanConfig config = ScanConfig.builder()
                .scanOutTime(scanOutTime)
                .connectOutTime(timeout)
                .setEnhanceBleBroadcast(enhanceBleBroadcast)
                .setCompanyId(companyId)
                .build();
        ScanConfigManager.getInstance().setConfig(config);
        // The company id is written into the existing scale config object and then set back, so
        // the other scale settings are kept.
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setCompanyId(companyId);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
    }

    public boolean isEnhanceBleBroadcast() {
        return enhanceBleBroadcast;
    }

    /**
     * Unlike the other setters it returns this, so calls can be chained.
     */
    public QNConfig setEnhanceBleBroadcast(boolean enhanceBleBroadcast) {
        this.enhanceBleBroadcast = enhanceBleBroadcast;
        return this;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }
}
