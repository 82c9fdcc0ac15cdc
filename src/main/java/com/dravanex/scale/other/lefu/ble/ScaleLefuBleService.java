/*
 * Stateless static entry points. Each one gets the manager from
 * ScaleLefuBleServiceManager.getInstance(context) and passes the connect or disconnect request on
 * to it.
 */
package com.dravanex.scale.other.lefu.ble;

import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * 此类对外的方法：开始连接乐福秤(start)、断开连接（stop）
 */
public class ScaleLefuBleService {

    /**
     * 开始连接，需要进行初始化 BleUser
     * BleScale、Context 的参数设置
     */
    public static void start(Context context, BleScale bleScale, BleUser bleUser) {
        final ScaleLefuBleServiceManager binder = ScaleLefuBleServiceManager.getInstance(context);
        // Passes the context again along with the scale and user, so the manager gets all three.
        binder.startConnect(context, bleScale, bleUser);
    }

    /**
     * 断开连接
     */
    public static void stop(Context context) {
        ScaleLefuBleServiceManager binder = ScaleLefuBleServiceManager.getInstance(context);
        binder.stopConnect();
    }
}
