/*
 * Pairs each user goal with a display text and a numeric code; code 4 is never used, so the codes
 * are not contiguous.
 */
package com.qn.device.constant;

/**
 * 用户目标；0~3 为身体目标，5~7 为运动习惯
 */
public enum UserGoal {

    GOAL_NONE("未选择目标", 0),
    GOAL_LOSE_FAT("减脂", 1),
    GOAL_STAY_HEALTH("保持健康", 2),
    GOAL_GAIN_MUSCLE("增肌", 3),

    POWER_OFTEN_EXERCISE("每周数次力量型运动，如器械练习", 5),
    POWER_LITTLE_EXERCISE("基础不错，但缺乏系统性训练", 6),
    POWER_OFTEN_RUN("每周数次有氧型运动，如跑步", 7);

    private final String msg;
    private final int code;

    UserGoal(String msg, int code) {
        this.msg = msg;
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Returns the stored code, not ordinal(); from POWER_OFTEN_EXERCISE on the two differ, for
     * example 7 against 6 for POWER_OFTEN_RUN.
     */
    public int getCode() {
        return code;
    }
}
