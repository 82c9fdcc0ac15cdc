/*
 * Receives raw bytes per characteristic; the UUID tells the implementation which channel they
 * arrived on.
 */
package com.dravanex.common.decoder;

import java.util.UUID;

/**
 * 解析接口：每个特征值收到的数据交给解析器
 */
public interface QNBaseDecoder {

    void decode(UUID uuid, byte[] data);
}
