package com.dravanex.scale.config;

import com.dravanex.scale.model.ScaleMeasuredBean;

/**
 * Each method takes a ScaleMeasuredBean and returns one with adjusted resistance. The
 * eight-electrode case has its own method.
 */
public interface ResistanceAdjust {
    /**
     * 阻抗值调整
     *
     * @param measuredBean the measured bean
     * @return the measured bean
     */
    ScaleMeasuredBean adjustResistance(ScaleMeasuredBean measuredBean);

    /**
     * 阻抗值调整
     *
     * @param measuredBean the measured bean
     * @return the measured bean
     */
    ScaleMeasuredBean bleEightElectrodesAdjustResistance(ScaleMeasuredBean measuredBean);
}
