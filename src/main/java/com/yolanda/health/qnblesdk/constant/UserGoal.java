/*
 * User fitness goals and exercise habits, each with a Chinese label and an integer code.
 */
package com.yolanda.health.qnblesdk.constant;

public enum UserGoal {

    GOAL_NONE("未选择目标", 0),
    GOAL_LOSE_FAT("减脂", 1),
    GOAL_STAY_HEALTH("保持健康", 2),
    GOAL_GAIN_MUSCLE("增肌", 3),


    /**
     * Code 4 is skipped; the exercise-habit entries continue from 5.
     */
    POWER_OFTEN_EXERCISE("每周数次力量型运动，如器械练习", 5),
    POWER_LITTLE_EXERCISE("基础不错，但缺乏系统性训练", 6),
    POWER_OFTEN_RUN("每周数次有氧型运动，如跑步", 7);


    private String msg;
    private int code;

    UserGoal(String msg, int code) {
        this.msg = msg;
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Enum constants are shared across the whole process, so this setter and setCode change the
     * value that every user of the constant sees.
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }


}
