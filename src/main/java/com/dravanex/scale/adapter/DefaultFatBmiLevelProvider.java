/*
 * Fallback level rule: bodyfat or BMI below 10 gives level 1, anything else gives 2. For example,
 * BMI 22.5 gives 2 and bodyfat 8 gives 1.
 */
package com.dravanex.scale.adapter;

import com.dravanex.scale.model.BleScaleData;

/**
 * 体脂和bmi的水平提供者
 */
@SuppressWarnings("unused")
public class DefaultFatBmiLevelProvider extends FatBmiLevelProvider {
    @Override
    public int getBodyfatLevel(BleScaleData bleScaleData) {
        return bleScaleData.getBodyfat() < 10 ? 1 : 2;
    }

    @Override
    public int getBmiLevel(BleScaleData bleScaleData) {
        return bleScaleData.getBmi() < 10 ? 1 : 2;
    }
}
