/*
 * One user's voice settings, exposed only through getters. No constructor or setter appears here,
 * so a new instance holds false, 0 and 0.0 until its fields are filled some other way.
 */
package com.dravanex.scale.wsp.model.send;

/**
 * 用户语音播报设置（设置用户语音功能命令 0x0F 的内容）
 */
public class VoiceBroadcastConfig {

    /**
     * 是否静音
     */
    private boolean isMute;

    /**
     * 用户编号，0及以下表示不指定用户
     */
    private int userIndex;

    /**
     * 语音风格
     */
    private int voiceStyle;

    /**
     * 播报项：体重、体脂、体重趋势、距离目标
     */
    private boolean isVoiceWeight;
    /**
     * The other three broadcast items. Each is a separate flag with its own getter.
     */
    private boolean isVoiceBodyfat;
    private boolean isVoiceWeightTrend;
    private boolean isVoiceWeightTargetDistance;

    /**
     * 测量体重的类型
     */
    private int weightType;

    /**
     * 体重趋势
     */
    private int weightTrend;

    /**
     * 目标体重，kg
     */
    private double destWeight;

    /**
     * 目标日期
     */
    private int destWeighSchedule;

    /**
     * Reads the mute flag. The item flags are still stored separately.
     */
    public boolean isMute() {
        return isMute;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public int getVoiceStyle() {
        return voiceStyle;
    }

    public boolean isVoiceWeight() {
        return isVoiceWeight;
    }

    public boolean isVoiceBodyfat() {
        return isVoiceBodyfat;
    }

    public boolean isVoiceWeightTrend() {
        return isVoiceWeightTrend;
    }

    public boolean isVoiceWeightTargetDistance() {
        return isVoiceWeightTargetDistance;
    }

    public int getWeightType() {
        return weightType;
    }

    public int getWeightTrend() {
        return weightTrend;
    }

    public double getDestWeight() {
        return destWeight;
    }

    /**
     * Returns the schedule value as an int under its name as given.
     */
    public int getDestWeighSchedule() {
        return destWeighSchedule;
    }
}
