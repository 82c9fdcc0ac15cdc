/*
 * Single entry point that receives each raw byte frame for decoding.
 */
package com.dravanex.scale.decoder;

/**
 * 解析接口
 */

public interface Decoder {

    void decodeData(byte[] datas);

}
