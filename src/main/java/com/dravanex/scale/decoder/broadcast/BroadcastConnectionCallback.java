package com.dravanex.scale.decoder.broadcast;

/**
 * 广播回调
 */
public interface BroadcastConnectionCallback {
    /**
     * 连接成功
     */
    void onConnected();

    /**
     * 断开连接
     */
    void onDisconnected();
}
