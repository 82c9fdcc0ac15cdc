/*
 * Fixed-size list of three Bluetooth names. Arrays.asList rejects add and remove on it.
 */
package com.qn.device.constant;

import java.util.Arrays;
import java.util.List;

public interface QNInfoConst {
    /**
     * 轻牛设备的蓝牙名
     */
    List<String> QN_DEVICE_BLE_NAMES = Arrays.asList("QN-Scale", "QN-Scale1", "QN-S3");
}
