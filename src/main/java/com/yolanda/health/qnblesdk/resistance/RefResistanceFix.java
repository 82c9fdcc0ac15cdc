package com.yolanda.health.qnblesdk.resistance;

/**
 * 参考值修正
 */
public interface RefResistanceFix {
    /**
     * 50k阻值
     */
    int getResistanceRef();

    /**
     * 500k阻值
     */
    int getSecResistanceRef();

    /**
     * 50k阻值范围
     */
    int getResistanceRange();


    /**
     * 500k阻值范围
     */
    int getSecResistanceRange();
}
