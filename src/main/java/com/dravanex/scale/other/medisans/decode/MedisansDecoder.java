/*
 * Contract for taking in raw bytes per characteristic UUID, changing measure state and syncing
 * time.
 */
package com.dravanex.scale.other.medisans.decode;

import java.util.UUID;

/**
 * Medisans 秤数据解析
 */
public interface MedisansDecoder {

    /**
     * 解析某个特征值收到的数据
     */
    void decodeData(UUID uuid, byte[] data);

    void changeMeasureState(int newState);

    /**
     * 同步时间到秤端
     */
    void syncTime();
}
