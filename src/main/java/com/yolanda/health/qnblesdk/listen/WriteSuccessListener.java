/*
 * Receives whether a background write finished without an exception.
 */
package com.yolanda.health.qnblesdk.listen;

/**
 * 数据存储结果
 */
public interface WriteSuccessListener {
    void writeSuc(boolean writeSuc);
}
