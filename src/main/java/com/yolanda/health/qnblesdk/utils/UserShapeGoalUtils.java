/*
 * Maps a user's body shape and goal to an integer level, and tests for the one strong,
 * often-exercising combination.
 */
package com.yolanda.health.qnblesdk.utils;

import com.yolanda.health.qnblesdk.constant.UserGoal;
import com.yolanda.health.qnblesdk.constant.UserShape;

public class UserShapeGoalUtils {

    public static int getGoalLevel(UserShape userShape, UserGoal userGoal) {
        // Only NONE with NONE gives 0; SHAPE_NONE with any other goal matches no branch and ends
        // at -1.
        if (userShape == UserShape.SHAPE_NONE && userGoal == UserGoal.GOAL_NONE) {
            return 0;
        } else if (userShape == UserShape.SHAPE_SLIM) {
            if (userGoal == UserGoal.GOAL_LOSE_FAT
                    || userGoal == UserGoal.GOAL_STAY_HEALTH
                    || userGoal == UserGoal.GOAL_GAIN_MUSCLE) {
                return 2;
            }
        } else if (userShape == UserShape.SHAPE_NORMAL) {
            if (userGoal == UserGoal.GOAL_LOSE_FAT
                    || userGoal == UserGoal.GOAL_STAY_HEALTH
                    || userGoal == UserGoal.GOAL_GAIN_MUSCLE) {
                return 2;
            }
        } else if (userShape == UserShape.SHAPE_STRONG) {
            // A strong shape accepts only the POWER_* goals: often exercising gives 10, while
            // little exercise or often running gives 4. For example, SHAPE_STRONG with
            // GOAL_LOSE_FAT yields -1.
            if (userGoal == UserGoal.POWER_OFTEN_EXERCISE) {
                return 10;
            } else if (userGoal == UserGoal.POWER_LITTLE_EXERCISE) {
                return 4;
            } else if (userGoal == UserGoal.POWER_OFTEN_RUN) {
                return 4;
            }
        } else if (userShape == UserShape.SHAPE_PLIM) {
            if (userGoal == UserGoal.GOAL_LOSE_FAT
                    || userGoal == UserGoal.GOAL_STAY_HEALTH
                    || userGoal == UserGoal.GOAL_GAIN_MUSCLE) {
                return 2;
            }
        }
        // -1 marks a shape and goal pair with no level.
        return -1;
    }

    /**
     * True exactly when getGoalLevel would return 10.
     */
    public static boolean isStrongAndOftenExercise(UserShape shape, UserGoal goal) {
        boolean isStrong = false;
        if ((shape == UserShape.SHAPE_STRONG)
                && goal == UserGoal.POWER_OFTEN_EXERCISE) {
            isStrong = true;
        }
        return isStrong;
    }
}
