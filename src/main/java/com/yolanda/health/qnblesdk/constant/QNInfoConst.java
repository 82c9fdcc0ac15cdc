/*
 * Shared SDK constants: time intervals in milliseconds, the gender strings, the calculation modes,
 * and the Bluetooth names recognised as scales.
 */
package com.yolanda.health.qnblesdk.constant;

import java.util.Arrays;
import java.util.List;

public interface QNInfoConst {
    /**
     * 1000 * 60 gives 60,000 ms, and UPDATE_INTERVAL_MISLL builds on it as 30 * 60,000 = 1,800,000
     * ms.
     */
    long ONE_MINUTE_MILLS = 1000 * 60;

    //30分钟
    long UPDATE_INTERVAL_MISLL = 30 * ONE_MINUTE_MILLS;

    //女性性别
    String GENDER_WOMAN = "female";
    //男性性别
    String GENDER_MAN = "male";

    //普通计算
    int CALC_NORMAL = 0;
    //运动员计算
    int CALC_ATHLETE = 1;

    /**
     * Arrays.asList returns a fixed-size list, so calling add or remove on it throws
     * UnsupportedOperationException.
     */
    List<String> QN_DEVICE_BLE_NAMES =
            Arrays.asList("QN-Scale", "QN-Scale1", "QN-S3");
}
