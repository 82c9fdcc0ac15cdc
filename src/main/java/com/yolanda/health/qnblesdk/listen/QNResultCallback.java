/*
 * Reports the outcome of an operation as a numeric code and a message.
 */
package com.yolanda.health.qnblesdk.listen;

/**
 * 结果回调接口
 */
public interface QNResultCallback {

    void onResult(int code, String msg);

}
