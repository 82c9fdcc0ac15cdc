/*
 * UUIDs for one GATT service and its notify and write characteristics, all compile-time constants.
 */
package com.dravanex.scale.other.lefu;

import java.util.UUID;

/**
 * 乐福秤的蓝牙对接常量：fff0 服务，fff1 通知，fff2 写
 */
public interface LefuConstant {

    UUID UUID_LEFU_HEALTH_SCALE_SERVICES = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    UUID UUID_LEFU_HEALTH_NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    UUID UUID_LEFU_HEALTH_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
}
