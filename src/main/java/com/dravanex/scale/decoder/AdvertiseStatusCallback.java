/*
 * Two outcome hooks for starting advertising; neither carries an error code.
 */
package com.dravanex.scale.decoder;

/**
 * 广播（Advertise）开启结果回调
 */
public interface AdvertiseStatusCallback {

    void onStartSuccess();

    void onStartFailure();
}
