/*
 * Maps a body shape and a goal to a numeric level, and a sex and a level to an index.
 */
package app.util;

import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

public class UserShapeUtils {
    public static int getLevel(UserShape shape, UserGoal goal) {
        if (shape == UserShape.SHAPE_NONE && goal == UserGoal.GOAL_NONE) {
            return 0;
        }

        // This default is returned for every shape and goal pair not matched below, including a
        // NONE shape with a real goal.
        int level = -1;

        // 匀称
        if (shape == UserShape.SHAPE_NORMAL) {
            // Normal, slim and plim shapes share one rule: losing fat, staying healthy or gaining
            // muscle gives 2, and other goals stay -1.
            if (goal == UserGoal.GOAL_LOSE_FAT
                    || goal == UserGoal.GOAL_STAY_HEALTH
                    || goal == UserGoal.GOAL_GAIN_MUSCLE) {
                level = 2;
            }
        } else
        // 苗条
        if (shape == UserShape.SHAPE_SLIM) {
            if (goal == UserGoal.GOAL_LOSE_FAT
                    || goal == UserGoal.GOAL_STAY_HEALTH
                    || goal == UserGoal.GOAL_GAIN_MUSCLE) {
                level = 2;
            }
        } else
        // 丰润
        if (shape == UserShape.SHAPE_PLIM) {
            if (goal == UserGoal.GOAL_LOSE_FAT
                    || goal == UserGoal.GOAL_STAY_HEALTH
                    || goal == UserGoal.GOAL_GAIN_MUSCLE) {
                level = 2;
            }
        } else
        // 健壮
        if (shape == UserShape.SHAPE_STRONG) {
            // Strong shape: frequent exercise gives 10, frequent running or little exercise gives
            // 4, and the lose-fat style goals give -1.
            if (goal == UserGoal.POWER_OFTEN_EXERCISE) {
                level = 10;
            } else if (goal == UserGoal.POWER_OFTEN_RUN) {
                level = 4;
            } else if (goal == UserGoal.POWER_LITTLE_EXERCISE) {
                level = 4;
            }
        }
        return level;
    }

    /**
     * 是否是健硕的运动员
     */
    public static boolean isStrongAthlete(UserShape shape, UserGoal goal) {
        return shape == UserShape.SHAPE_STRONG && goal
                == UserGoal.POWER_OFTEN_EXERCISE;
    }

    public static int toIndex(int sex, int level) {
        // Sex 0 uses base 0; any other value uses base 10.
        int index = sex == 0 ? 0 : 10;
        // Levels 1 to 6 map to base + 6, 3, 1, 2, 4 and 5, e.g. sex 1 with level 4 gives 12; any
        // other level, such as 0, 10 or -1, is returned unchanged without the base.
        switch (level) {
            case 1:
                return index + 6;
            case 2:
                return index + 3;
            case 3:
                return index + 1;
            case 4:
                return index + 2;
            case 5:
                return index + 4;
            case 6:
                return index + 5;
            default:
                return level;
        }
    }
}
