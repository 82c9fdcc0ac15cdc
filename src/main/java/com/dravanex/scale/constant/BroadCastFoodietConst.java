/*
 * Unit codes 1 to 4 for a broadcast weight reading: grams, millilitres, ounces, and pounds with
 * ounces.
 */
package com.dravanex.scale.constant;

public interface BroadCastFoodietConst {

    public static final int UNIT_G_BROADCAST = 0x01;
    public static final int UNIT_ML_BROADCAST = 0x02;
    public static final int UNIT_OZ_BROADCAST = 0x03;
    public static final int UNIT_LB_OZ_BROADCAST = 0x04;

}
