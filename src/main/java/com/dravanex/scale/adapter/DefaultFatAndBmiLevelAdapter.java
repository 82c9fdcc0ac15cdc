/*
 * Gives level 1 when stored body fat or BMI is below 10, otherwise level 2.
 */
package com.dravanex.scale.adapter;

import com.dravanex.scale.model.BleScaleData;

/**
 * 一个默认的参考范围实现
 */

public class DefaultFatAndBmiLevelAdapter extends FatAndBmiLevelAdapter {
    @Override
    public int getBodyfatLevel(BleScaleData bleScaleData) {
        return bleScaleData.getBodyfat() < 10 ? 1 : 2;
    }

    @Override
    public int getBmiLevel(BleScaleData bleScaleData) {
        return bleScaleData.getBmi() < 10 ? 1 : 2;
    }
}
