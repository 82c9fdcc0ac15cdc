/*
 * Maps a body shape and goal pair to an integer code. Both unset gives 0. SHAPE_SLIM, SHAPE_NORMAL
 * or SHAPE_PLIM with a lose-fat, stay-healthy or gain-muscle goal gives 2. SHAPE_STRONG with one
 * of its power goals gives 10 or 4, and every other pair gives -1.
 */
package com.yolanda.health.qnblesdk.utils;

import com.yolanda.health.qnblesdk.constant.UserGoal;
import com.yolanda.health.qnblesdk.constant.UserShape;

public class ShapeGoalUtils {

    public static int getShapeGoalCode(UserShape shape, UserGoal goal) {
        if (shape == UserShape.SHAPE_NONE && goal == UserGoal.GOAL_NONE) {
            return 0;
        }
        int code = -1;
        if (shape == UserShape.SHAPE_SLIM) {
            code = (goal == UserGoal.GOAL_LOSE_FAT || goal == UserGoal.GOAL_STAY_HEALTH || goal == UserGoal.GOAL_GAIN_MUSCLE) ? 2 : -1;
        } else if (shape == UserShape.SHAPE_NORMAL) {
            code = (goal == UserGoal.GOAL_LOSE_FAT || goal == UserGoal.GOAL_STAY_HEALTH || goal == UserGoal.GOAL_GAIN_MUSCLE) ? 2 : -1;
        } else if (shape == UserShape.SHAPE_STRONG) {
            // Often exercising gives 10; little exercise and often running both give 4.
            code = goal == UserGoal.POWER_OFTEN_EXERCISE ? 10 : (goal == UserGoal.POWER_LITTLE_EXERCISE ? 4 : (goal == UserGoal.POWER_OFTEN_RUN ? 4 : -1));
        } else if (shape == UserShape.SHAPE_PLIM) {
            code = (goal == UserGoal.GOAL_LOSE_FAT || goal == UserGoal.GOAL_STAY_HEALTH || goal == UserGoal.GOAL_GAIN_MUSCLE) ? 2 : -1;
        }

        return code;
    }

    public static boolean isStrongOftenExercise(UserShape shape, UserGoal goal){
        // True exactly for the single pair that getShapeGoalCode maps to 10.
        return shape == UserShape.SHAPE_STRONG && goal == UserGoal.POWER_OFTEN_EXERCISE;
    }

}
