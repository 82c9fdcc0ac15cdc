/*
 * Fixed RefResistanceFix values with no state: both reference resistances are 0 and both ranges
 * are 60.
 */
package com.yolanda.health.qnblesdk.resistance;

/**
 * 默认参考值修正
 */
public class RefResistanceDefaultFix implements RefResistanceFix {
    @Override
    public int getResistanceRef() {
        return 0;
    }

    @Override
    public int getSecResistanceRef() {
        return 0;
    }

    @Override
    public int getResistanceRange() {
        return 60;
    }

    @Override
    public int getSecResistanceRange() {
        return 60;
    }
}
