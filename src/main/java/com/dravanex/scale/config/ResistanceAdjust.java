package com.dravanex.scale.config;

import com.dravanex.scale.model.BleUser;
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
    default ScaleMeasuredBean bleEightElectrodesAdjustResistance(ScaleMeasuredBean measuredBean) {
        // An adjuster without an eight-electrode rule leaves the bean as it is.
        return measuredBean;
    }

    /**
     * 八电极阻抗值调整: single Bluetooth (isBle) goes through bleEightElectrodesAdjustResistance,
     * dual mode is left as it is unless an adjuster has its own rule.
     */
    default ScaleMeasuredBean eightElectrodesAdjustResistance(ScaleMeasuredBean measuredBean, boolean isBle, BleUser user) {
        return isBle ? bleEightElectrodesAdjustResistance(measuredBean) : measuredBean;
    }

    /**
     * Whether the app will hand the scale a user's earlier eight-electrode resistances (through
     * offerOverwriteResistanceData) before the user is visited or synced, for this scale, scene
     * ("scene_register_scale_user" or "scene_overwrite_when_connect") and user. Without such an
     * adjuster nothing is offered.
     */
    default boolean shouldOfferEightResData(String mac, String scene, String userId, int scaleCategory) {
        return false;
    }
}
