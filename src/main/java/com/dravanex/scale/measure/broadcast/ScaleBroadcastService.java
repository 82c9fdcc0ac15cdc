/*
 * Static entry points that pass starting and stopping a broadcast-scale connection to the
 * ScaleBroadcastServiceManager obtained for the given context. start returns without doing
 * anything when the scale or the user is null.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * 广播服务，当前时信号发射进行广播
 */
public class ScaleBroadcastService {
    private static final String TAG = "ScaleBroadcastService";

    /**
     * 启动广播秤连接
     *
     * @param context  上下文对象
     * @param scale    体重秤对象（必传）
     * @param user     用户对象（必传）
     */
    public static void start(Context context, BleScale scale, BleUser user, boolean notCheckGpsPermission) {

        if (user == null || scale == null) {
            return;
        }

        // notCheckGpsPermission is passed through to the manager unchanged.
        ScaleBroadcastServiceManager.getInstance(context).startConnect(scale, user, notCheckGpsPermission);
    }

    /**
     * 停止广播秤连接
     *
     * @param context 上下文对象
     */
    public static void stop(Context context) {
        ScaleBroadcastServiceManager.getInstance(context).stopConnect();
    }

}
