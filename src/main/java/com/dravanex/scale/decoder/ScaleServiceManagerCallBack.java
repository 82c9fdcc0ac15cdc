/*
 * Two commands: start a connection for a scale and a user with a Context, and stop it.
 */
package com.dravanex.scale.decoder;

import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * 连接管理类对外的连接、断开接口
 */
public interface ScaleServiceManagerCallBack {

    void startConnect(Context context, BleScale bleScale, BleUser bleUser);

    void stopConnect();
}
