/*
 * Corrects body-scale impedance data before body-composition results are computed, through the two
 * `ResistanceAdjust` callbacks. `adjustResistance` clamps the 50 kHz and 500 kHz readings in a
 * measurement to a window of ±(`toleranceFactor` × 20) around the baselines given to the
 * constructor. `bleEightElectrodesAdjustResistance` ignores the readings in the bean. Instead it
 * passes the segment impedances stored through the setters to `calcSingleSpecialtyBodyData`. Those
 * setters must therefore be called before that callback, or every segment value is still 0.0.
 */
package app.scale;

import com.dravanex.utils.NumberUtils;

import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.ScaleMeasuredBean;

public class ResistanceCalibrator implements ResistanceAdjust {

    /**
     * Baseline readings that measured values are clamped around, one per frequency.
     */
    private int baseResistance50;
    private int baseResistance500;
    /**
     * Boxed value that is unboxed in `adjustResistance`, so it must be non-null by the time a
     * measurement is adjusted.
     */
    private Double toleranceFactor;
    private double weight;
    // 上一次测量的时间（秒）
    private long measureTime;

    /**
     * Segment impedances for the eight-electrode path. They keep their last set values across
     * measurements until overwritten.
     */
    private double rightArmImpedance;
    private double leftArmImpedance;
    private double rightLegImpedance;
    private double leftLegImpedance;
    private double trunkImpedance;
    private double waistImpedance;

    private double rightArmLowImpedance;
    private double leftArmLowImpedance;
    private double rightLegLowImpedance;
    private double leftLegLowImpedance;
    private double trunkLowImpedance;

    public ResistanceCalibrator(int baseResistance50, int baseResistance500, Double toleranceFactor) {
        this.baseResistance50 = baseResistance50;
        this.baseResistance500 = baseResistance500;
        this.toleranceFactor = toleranceFactor;
    }

    public void setWeight(double weight) { this.weight = weight; }
    public void setMeasureTime(long measureTime) { this.measureTime = measureTime; }
    public void setRightArmImpedance(double rightArmImpedance) { this.rightArmImpedance = rightArmImpedance; }
    public void setLeftArmImpedance(double leftArmImpedance) { this.leftArmImpedance = leftArmImpedance; }
    public void setRightLegImpedance(double rightLegImpedance) { this.rightLegImpedance = rightLegImpedance; }
    public void setLeftLegImpedance(double leftLegImpedance) { this.leftLegImpedance = leftLegImpedance; }
    public void setTrunkImpedance(double trunkImpedance) { this.trunkImpedance = trunkImpedance; }
    public void setWaistImpedance(double waistImpedance) { this.waistImpedance = waistImpedance; }
    public void setRightArmLowImpedance(double rightArmLowImpedance) { this.rightArmLowImpedance = rightArmLowImpedance; }
    public void setLeftArmLowImpedance(double leftArmLowImpedance) { this.leftArmLowImpedance = leftArmLowImpedance; }
    public void setRightLegLowImpedance(double rightLegLowImpedance) { this.rightLegLowImpedance = rightLegLowImpedance; }
    public void setLeftLegLowImpedance(double leftLegLowImpedance) { this.leftLegLowImpedance = leftLegLowImpedance; }
    public void setTrunkLowImpedance(double trunkLowImpedance) { this.trunkLowImpedance = trunkLowImpedance; }

    /**
     * Modifies the bean's `BleScaleData` in place and returns the same bean, so the caller sees
     * the clamped readings on either reference.
     */
    @Override
    public ScaleMeasuredBean adjustResistance(ScaleMeasuredBean bean) {
        BleScaleData data = bean.getData();
        int resistance50 = data.getResistance50();
        int resistance500 = data.getResistance500();
        // A zero 50 kHz reading is taken as no impedance measured, so the 500 kHz value is left
        // untouched as well.
        if (resistance50 == 0) return bean;
        //容错值
        double tolerance = toleranceFactor * 20;
        // Differences are computed from the original readings, before any clamping, so the two
        // frequencies are handled independently.
        int deltaResistance50 = resistance50 - baseResistance50;
        int deltaResistance500 = resistance500 - baseResistance500;
        // Only a difference strictly greater than the tolerance is clamped. With base 500 and
        // factor 1.5 the tolerance is 30: a reading of 540 becomes 530, while 470 (difference
        // exactly 30) is kept.
        if (Math.abs(deltaResistance50) > tolerance) {
            if (deltaResistance50 > 0) {
                data.setResistance50(NumberUtils.roundToInt(baseResistance50 + tolerance));
            } else {
                data.setResistance50(NumberUtils.roundToInt(baseResistance50 - tolerance));
            }
        }
        // This branch also runs when the 500 kHz reading is 0 but the 50 kHz one is not. The
        // difference is then −base, so the value is raised to base − tolerance whenever base
        // exceeds the tolerance.
        if (Math.abs(deltaResistance500) > tolerance) {
            if (deltaResistance500 > 0) {
                data.setResistance500(NumberUtils.roundToInt(baseResistance500 + tolerance));
            } else {
                data.setResistance500(NumberUtils.roundToInt(baseResistance500 - tolerance));
            }
        }
        return bean;
    }

    @Override
    public ScaleMeasuredBean bleEightElectrodesAdjustResistance(ScaleMeasuredBean bean) {
        // Arguments are positional and do not follow the field declaration order. Keep this exact
        // sequence when editing, because swapping two impedances would still compile.
        bean.getData().calcSingleSpecialtyBodyData(
                bean.getUser(),
                trunkLowImpedance,
                rightLegImpedance,
                rightArmImpedance,
                rightLegLowImpedance,
                leftLegImpedance,
                leftArmImpedance,
                leftArmLowImpedance,
                trunkImpedance,
                leftLegLowImpedance,
                rightArmLowImpedance,
                waistImpedance
        );
        return bean;
    }
}
