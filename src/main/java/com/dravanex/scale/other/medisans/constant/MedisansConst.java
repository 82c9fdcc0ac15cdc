package com.dravanex.scale.other.medisans.constant;

import java.util.UUID;

/**
 * Medisans 秤的蓝牙对接常量
 */
public interface MedisansConst {

    /**
     * 秤的服务，含 8a20、8a21、8a22、8a81、8a82 特征值（与 CP30A 身高一体机同一个 78b2 服务）
     */
    UUID UUID_MEDISANS_SERVICE = UUID.fromString("000078b2-0000-1000-8000-00805f9b34fb");
}
