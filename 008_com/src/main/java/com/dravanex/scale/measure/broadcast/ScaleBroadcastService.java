/*
 * Accepts start and stop requests for broadcast-scale measurement as queued JobIntentService work
 * and hands each one to the ScaleMeasureBroadcastManager singleton on the service's worker thread.
 * start packs the scale, user and GPS flag into an intent, and onHandleWork unpacks them and calls
 * startMeasure. stop sends a bare action that ends in the manager's stop.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * 广播测量启动与停止服务
 */
public class ScaleBroadcastService extends JobIntentService {


    /**
     * start scale broadcast service;
     *
     * @param context    context
     * @param scale      ble scale
     * @param user       current measuring user
     * @param isNeedGPS  是否不检查GPS权限
     */
    public static void start(Context context, BleScale scale, BleUser user, boolean isNeedGPS) {
        Intent intent = new Intent("ACTION_BROADCAST_START_CONNECT");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER", user);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_NOT_CHECK_GPS_PERMISSION", isNeedGPS);
        // JobIntentService expects one job id per service class, so stop reuses 10001 as well and
        // both requests share this service's work queue.
        enqueueWork(context, ScaleBroadcastService.class, 10001, intent);
    }

    /**
     * stop scale broadcast service
     */
    public static void stop(Context context) {
        Intent intent = new Intent("ACTION_BROADCAST_DISCONNECT");
        enqueueWork(context, ScaleBroadcastService.class, 10001, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        final String action = intent.getAction();
        QNLogUtils.logAndWrite("ScaleBroadcastService", "onHandleWork:" + action);
        if (null == intent.getAction()) {
            return;
        }

        switch (action) {
            case "ACTION_BROADCAST_START_CONNECT":
                final BleUser user = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER");
                final BleScale scale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");
                // The flag is read under the same key it was written with, and it falls back to
                // false when the extra is absent.
                boolean isNeedCheckGPS = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_NOT_CHECK_GPS_PERMISSION", false);
                // If either parcel is missing, the service ends without touching the manager, so
                // no scan is started for this request.
                if (user == null || scale == null) {
                    stopSelf();
                    break;
                }
                ScaleMeasureBroadcastManager.getInstance(getApplicationContext()).startMeasure(scale, user, isNeedCheckGPS);
                break;
            case "ACTION_BROADCAST_DISCONNECT":
                ScaleMeasureBroadcastManager.getInstance(getApplicationContext()).stop();
                break;
        }


    }
}
