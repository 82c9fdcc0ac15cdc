/*
 * Receives text read in the background; null means reading failed.
 */
package com.yolanda.health.qnblesdk.listen;

/**
 * 数据读取结果
 */
public interface ReadSuccessListener {
    void readSuc(String content);
}
