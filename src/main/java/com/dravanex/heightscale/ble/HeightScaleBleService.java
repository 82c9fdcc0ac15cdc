/*
 * Static entry points into the height scale link; start and stop both go through the singleton
 * HeightScaleBleServiceManager, so stop always acts on the same instance that start connected.
 */
package com.dravanex.heightscale.ble;

import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * 此类对外的方法：开始连接(start)、断开连接（stop）
 */
public class HeightScaleBleService {


    /**
     * 开始连接，需要进行初始化 BleUser
     * BleScale、Context 的参数设置
     */
    public static void start(Context context, BleScale bleScale, BleUser bleUser) {
        // The context only matters when the singleton is first created; startConnect does not use
        // it.
        final HeightScaleBleServiceManager binder = HeightScaleBleServiceManager.getInstance(context);
        binder.startConnect(context, bleScale, bleUser);
    }

    /**
     * 断开连接
     */
    public static void stop(Context context) {
        HeightScaleBleServiceManager binder = HeightScaleBleServiceManager.getInstance(context);
        binder.stopConnect();
    }

}
