/*
 * Holds one scale user's weight and body-fat goals, together with the current readings, and
 * decides whether the set can be sent. A caller fills it through the setters, then isValid checks
 * two things. The user slot must be from 1 to 8, and at least one of the two goals must be
 * switched on. It logs the flags it checked. The values are stored as entered; any scaling happens
 * where the goal is encoded.
 */
package com.dravanex.scale.wsp.model.fuction;

import com.dravanex.qnble.utils.QNLogUtils;

public class ScaleUserGoal {


    /**
     * @hide
     * @note index 用户序号,范围1-8
     */
    private int index;

    /**
     * @hide
     * @note 体重目标是否生效
     */
    private boolean isWeightEffect;

    /**
     * @hide
     * @note 体脂目标是否生效
     */
    private boolean isFatEffect;

    /**
     * @hide
     * @note 当前体重
     */
    private double  weightNow;

    /**
     * @hide
     * @note 当前体脂
     */
    private double fatNow;

    /**
     * @hide
     * @note 目标体重
     */
    private double weightGoal;

    /**
     * @hide
     * @note 目标体脂
     */
    private double fatGoal;

    /**
     * @hide
     * @note 目标设置数据是否有效
     */
    public boolean isValid() {
        QNLogUtils.logAndWrite("判断ScaleUserGoal合法性: index " + index + " isWeightEffect " + isWeightEffect + " isFatEffect " + isFatEffect);
        // For example, index 3 with only the fat goal on passes. Index 0 or 9 fails, and so do
        // both flags off, even when the readings and targets are filled in.
        return (index >= 1 && index <= 8) && (isWeightEffect || isFatEffect);
    }


    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isWeightEffect() {
        return isWeightEffect;
    }

    public void setWeightEffect(boolean weightEffect) {
        isWeightEffect = weightEffect;
    }

    public boolean isFatEffect() {
        return isFatEffect;
    }

    public void setFatEffect(boolean fatEffect) {
        isFatEffect = fatEffect;
    }

    public double getWeightNow() {
        return weightNow;
    }

    public void setWeightNow(double weightNow) {
        this.weightNow = weightNow;
    }

    public double getFatNow() {
        return fatNow;
    }

    public void setFatNow(double fatNow) {
        this.fatNow = fatNow;
    }

    public double getWeightGoal() {
        return weightGoal;
    }

    public void setWeightGoal(double weightGoal) {
        this.weightGoal = weightGoal;
    }

    public double getFatGoal() {
        return fatGoal;
    }

    public void setFatGoal(double fatGoal) {
        this.fatGoal = fatGoal;
    }
}
