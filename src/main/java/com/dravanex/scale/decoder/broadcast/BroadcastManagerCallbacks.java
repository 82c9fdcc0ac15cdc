/*
 * Connection and disconnection events, plus errors that carry a message and a numeric code.
 */
package com.dravanex.scale.decoder.broadcast;

/**
 * 广播秤的连接状态回调
 */
public interface BroadcastManagerCallbacks {

    void onDeviceConnected();

    void onDeviceDisconnected();

    void onError(String errorMsg, int errorCode);
}
