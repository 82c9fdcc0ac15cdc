package com.dravanex.scale.adapter;

/**
 * The body fat and BMI level provider under the name the scale managers and the facades use;
 * its two levels are those of {@link FatBmiLevelProvider}.
 */
public abstract class FatAndBmiLevelAdapter extends FatBmiLevelProvider {
}
