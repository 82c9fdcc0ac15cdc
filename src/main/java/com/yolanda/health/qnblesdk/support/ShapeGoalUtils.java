/*
 * Turns a body shape and goal pair into a numeric code, and maps such codes to another numbering.
 */
package com.yolanda.health.qnblesdk.support;

import com.yolanda.health.qnblesdk.constant.UserGoal;
import com.yolanda.health.qnblesdk.constant.UserShape;

/**
 * 体型和目标转换code
 *
 */
public class ShapeGoalUtils {
    /**
     * 体型和目标code转换
     * @param shape 体型
     * @param goal  目标
     * @return code
     */
    public static int computeShapeGoalCode(UserShape shape, UserGoal goal) {
        if (shape == UserShape.SHAPE_NONE && goal == UserGoal.GOAL_NONE) {
            return 0;
        }
        int result = -1;
        if (shape == UserShape.SHAPE_SLIM) {
            if (goal == UserGoal.GOAL_LOSE_FAT || goal == UserGoal.GOAL_STAY_HEALTH || goal == UserGoal.GOAL_GAIN_MUSCLE) {
                result = 2;
            }
        } else if (shape == UserShape.SHAPE_NORMAL) {
            if (goal == UserGoal.GOAL_LOSE_FAT || goal == UserGoal.GOAL_STAY_HEALTH || goal == UserGoal.GOAL_GAIN_MUSCLE) {
                result = 2;
            }
        } else if (shape == UserShape.SHAPE_STRONG) {
            if (goal == UserGoal.POWER_OFTEN_EXERCISE) {
                result = 10;
            } else if (goal == UserGoal.POWER_LITTLE_EXERCISE) {
                result = 4;
            } else if (goal == UserGoal.POWER_OFTEN_RUN) {
                result = 4;
            }
        } else if (shape == UserShape.SHAPE_PLIM) {
            if (goal == UserGoal.GOAL_LOSE_FAT || goal == UserGoal.GOAL_STAY_HEALTH || goal == UserGoal.GOAL_GAIN_MUSCLE) {
                result = 2;
            }
        }
        return result;
    }

    /**
     * 是否是运动大咖
     *
     * @param shape 体型
     * @param goal  目标
     * @return boolean
     */
    public static boolean isOftenExercise(UserShape shape, UserGoal goal) {
        return shape == UserShape.SHAPE_STRONG && goal == UserGoal.POWER_OFTEN_EXERCISE;
    }

    /**
     * 体型和目标翻译
     * @param code        code
     * @param olympicGoal code为0时返回的值
     */
    public static int mapCode(int code, int olympicGoal) {
        switch (code) {
            case 0:
                // Code 0 has no fixed mapping and returns the caller's olympicGoal.
                return olympicGoal;
            case 10:
                return 12;
            case 4:
                return 2;
            case 2:
                return 3;
            case 5:
                return 4;
            case 6:
                return 5;
            case 1:
                return 6;
            case 3:
                return 1;
            default:
                break;
        }
        return code;
    }
}
