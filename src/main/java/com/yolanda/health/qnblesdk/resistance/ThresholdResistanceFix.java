/*
 * Limits how far a new reading may move from the previous resistances given to the constructor.
 * The limit is threshold times 20 and is applied separately to resistance50 and resistance500.
 * Values within the limit are left untouched, clamped values are written back into the bean's
 * data, and the bean is then returned.
 */
package com.yolanda.health.qnblesdk.resistance;

import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.yolanda.health.qnblesdk.utils.NumberUtils;

/**
 * 阻值阈值调整
 */
public class ThresholdResistanceFix implements ResistanceAdjust {

    private int resistance_50_pre;
    private int resistance_500_pre;
    private Double threshold;

    public ThresholdResistanceFix(int resistance_50_pre, int resistance_500_pre, Double threshold) {
        this.resistance_50_pre = resistance_50_pre;
        this.resistance_500_pre = resistance_500_pre;
        this.threshold = threshold;
    }

    @Override
    public ScaleMeasuredBean adjustResistance(ScaleMeasuredBean data) {
        BleScaleData bleScaleData = data.getData();
        int resistance_50 = bleScaleData.getResistance50();
        int resistance_500 = bleScaleData.getResistance500();
        // A zero resistance50 skips all clamping, resistance500 included.
        if (resistance_50 == 0) return data;

        double limit = threshold * 20d;
        int differ = resistance_50 - resistance_50_pre;
        int differ_500 = resistance_500 - resistance_500_pre;

        // Example: a previous value of 500 and a threshold of 1.5 give a limit of 30, so a reading
        // of 560 becomes 530, 465 becomes 470, and 480 stays.
        if (Math.abs(differ) > limit) {
            if (differ > 0) {
                resistance_50 = NumberUtils.toInt(resistance_50_pre + limit);
            } else {
                resistance_50 = NumberUtils.toInt(resistance_50_pre - limit);
            }
            bleScaleData.setResistance50(resistance_50);
        }

        if (Math.abs(differ_500) > limit) {
            if (differ_500 > 0) {
                resistance_500 = NumberUtils.toInt(resistance_500_pre + limit);
            } else {
                resistance_500 = NumberUtils.toInt(resistance_500_pre - limit);
            }
            bleScaleData.setResistance500(resistance_500);
        }

        return data;
    }
}
