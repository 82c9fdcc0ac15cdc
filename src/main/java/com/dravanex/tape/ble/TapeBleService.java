/*
 * Stateless static entry points. Each one gets the manager from
 * TapeBleServiceManager.getInstance(context) and passes the call on to it.
 */
package com.dravanex.tape.ble;

import android.content.Context;

import com.dravanex.tape.model.TapeUser;

/**
 * 此类对外的方法：开始连接(start)、断开连接（stop）
 */
public class TapeBleService {

    /**
     * 开始连接，TapeUser 带上卷尺的 mac
     */
    public static void start(Context context, TapeUser tapeUser) {
        final TapeBleServiceManager binder = TapeBleServiceManager.getInstance(context);
        // Passes the context again along with the TapeUser.
        binder.startConnect(context, tapeUser);
    }

    /**
     * 断开连接
     */
    public static void stop(Context context) {
        TapeBleServiceManager binder = TapeBleServiceManager.getInstance(context);
        binder.stopConnect();
    }
}
