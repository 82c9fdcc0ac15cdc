/*
 * Single callback carrying an integer result code and its message text.
 */
package com.qn.device.listener;

/**
 * 结果回调接口，code 与 msg 取自 CheckStatus
 */
public interface QNResultCallback {

    void onResult(int code, String msg);
}
