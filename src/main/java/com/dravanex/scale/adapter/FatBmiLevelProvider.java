/*
 * Rule that maps a measurement to the bodyfat and BMI level codes that ScaleBleService sends back
 * to the scale.
 */
package com.dravanex.scale.adapter;

import com.dravanex.scale.model.BleScaleData;

/**
 * 体脂和bmi等级的提供者
 */
@SuppressWarnings("unused")
public abstract class FatBmiLevelProvider {
    public abstract int getBodyfatLevel(BleScaleData bleScaleData);

    public abstract int getBmiLevel(BleScaleData bleScaleData);

}
