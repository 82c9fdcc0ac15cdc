/*
 * Decoder contract taking the source characteristic UUID and its raw bytes.
 */
package com.dravanex.tape.decode;

import java.util.UUID;

/**
 * 智能卷尺数据解析
 */
public interface TapeDecoder {

    void decode(UUID uuid, byte[] datas);
}
