/*
 * Clamps the two resistance readings of a measurement to a band around fixed base values. Any
 * reading that is further from its base than tolerance × 20 is replaced by the nearer band edge,
 * rounded to an int, and readings inside the band are left alone. The data object inside the bean
 * is changed in place, and the same bean is returned.
 */
package com.yolanda.health.qnblesdk.resistance;

import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.yolanda.health.qnblesdk.support.WeightUnitUtils;

public class ResistanceAdjuster implements ResistanceAdjust {
    private int baseResistance50;
    private int baseResistance500;

    private Double tolerance;

    public ResistanceAdjuster(int baseResistance50, int baseResistance500, Double tolerance) {
        this.baseResistance50 = baseResistance50;
        this.baseResistance500 = baseResistance500;
        this.tolerance = tolerance;
    }

    @Override
    public ScaleMeasuredBean adjustResistance(ScaleMeasuredBean scaleMeasuredBean) {
        BleScaleData data = scaleMeasuredBean.getData();
        int resistance50 = data.getResistance50();
        int resistance500 = data.getResistance500();

        // A zero 50 reading skips all clamping, so the 500 reading is also returned as it came in.
        if (resistance50 == 0){
            return scaleMeasuredBean;
        }

        double onePercentResistance = tolerance * 20.0d;
        int diff50 = resistance50 - this.baseResistance50;
        int diff500 = resistance500 - this.baseResistance500;

        // Example: base 500 and tolerance 1.0 give a half-width of 20. A reading of 530 (diff 30)
        // becomes 520, 470 becomes 480, and 515 stays as it is. A diff exactly equal to the
        // half-width is not changed.
        if (Math.abs(diff50) > onePercentResistance) {
            if (diff50 > 0) {
                data.setResistance50(WeightUnitUtils.roundToInt(baseResistance50 + onePercentResistance));
            } else {
                data.setResistance50(WeightUnitUtils.roundToInt(baseResistance50 - onePercentResistance));
            }
        }

        if (Math.abs(diff500) > onePercentResistance) {
            if (diff500 > 0) {
                data.setResistance500(WeightUnitUtils.roundToInt(baseResistance500 + onePercentResistance));
            } else {
                data.setResistance500(WeightUnitUtils.roundToInt(baseResistance500 - onePercentResistance));
            }

        }

        return scaleMeasuredBean;
    }
}
