/*
 * Values for reading scales that report through advertisement data. They give hex-text prefixes
 * that select a data layout, a 5000 ms window after which an unseen scale counts as disconnected,
 * weight divisors, UUID fragments, and the unit and device-type codes in the payload. Prefix
 * letters are uppercase, while the UUID fragments are lowercase.
 */
package com.dravanex.scale.constant;

public interface BroadcastConst {

    /**
     * 广播秤数据解析的前缀
     */
    String MANUFACTURER_DATA_PREFIX = "0201060609";

    /**
     * qs1广播秤数据解析的前缀
     */
    public final static String MANUFACTURER_DATA_PREFIX_QS1 = "0201061BFF";

    /**
     * qs1的前缀标志 AABB
     */
    public final static String MARK_QS1_PREFIX = "AABB";

    /**
     * okok广播秤的manufacturerData前缀
     */
    public final static String OKOK_MANUFACTURER_DATA_PREFIX = "AA75";

    /**
     * foodiet广播秤的manufacturerData前缀
     */
    public final static String FOODFIET_MANUFACTURER_DATA_PREFIX = "7A5F";

    /**
     * 测量过程中，扫描不到广播秤的数据时认为是断开的时间
     */
    public final static long TIME_CONNECTED_OUT_MILLS = 5000L;

    /**
     * 广播秤重量的精确度
     */
    public final static double BROADCAST_WEIGHT_RATIO = 100.0;

    /**
     * Alternative divisor: a raw 6543 gives 65.43 through BROADCAST_WEIGHT_RATIO but 654.3 through
     * this one.
     */
    public final static double BROADCAST_WEIGHT_RATIO_DEFAUT = 10.0;

    /**
     * 广播上直接标识的UUID字段前缀
     */
    public final static String ADVERTISE_SCAN_DATA_UUID_PREFIX = "fefe";

    /**
     * UUID字段的补充，与BroadcastConst.ADVERTISE_SCAN_DATA_UUID_PREFIX 配对
     */
    public final static String ADVERTISE_SCAN_DATA_UUID_SUFFIX = "0000000000";

    //************************************广播秤协议begin*****************************************
    /**
     * 体重单位
     */
    public static final int UNIT_KG_BROADCAST = 0x01;
    public static final int UNIT_LB_BROADCAST = 0x02;
    public static final int UNIT_JIN_BROADCAST = 0x03;


    /**
     * 广播设备类型
     */
    public static final int BROADCAST_DEVICE_TYPE_WEIGHT = 0x01;
    /**
     * FAT shares 0x00 with BROADCAST_DEVICE_TYPE_FOODIEDT, and WEIGHT shares 0x01 with
     * BROADCAST_DEVICE_TYPE_HUMAN, so a type value has meaning only together with the prefix that
     * chose the layout.
     */
    public static final int BROADCAST_DEVICE_TYPE_FAT = 0x00;


    /**
     * foodiet秤的广播设备类型
     */
    //重量秤
    public static final int BROADCAST_DEVICE_TYPE_FOODIEDT = 0x00;

    /**
     * qs1秤的广播设备类型
     */
    //人体秤
    public static final int BROADCAST_DEVICE_TYPE_HUMAN = 0x01;

    /**
     * 体重单位 - 新协议
     */
    public static final byte UNIT_KG_BROADCAST_NEW = 0x00;
    /**
     * The new table starts at 0 and reorders the units, so codes from the two tables cannot be
     * swapped: 3 is jin in the older table but st here, and 1 is kg there but jin here.
     */
    public static final byte UNIT_JIN_BROADCAST_NEW = 0x01;
    public static final byte UNIT_LB_BROADCAST_NEW = 0x02;
    public static final byte UNIT_ST_BROADCAST_NEW = 0x03;
    //************************************广播秤协议end*****************************************

}
