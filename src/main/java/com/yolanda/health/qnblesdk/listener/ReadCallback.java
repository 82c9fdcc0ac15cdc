/*
 * Callback that receives the string content of a read.
 */
package com.yolanda.health.qnblesdk.listener;

public interface ReadCallback {

    void readSuc(String content);
}
