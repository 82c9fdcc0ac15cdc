package com.yolanda.health.qnblesdk.listener;

/**
 * 获取Log监听器
 *
 */
public interface QNLogListener {

    /**
     * Log日志回调
     *
     * @param log log日志
     */
    void onLog(String log);
}
