/*
 * Entry point for broadcast-scale measurement, which hands its work to BroadcastMeasureManager.
 * start and stop queue intents under job id 10001. onHandleWork runs them one at a time on the
 * service's worker thread: it passes the scale, user and GPS flag to startMeasure, or it calls
 * disconnect.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

public class ScaleBroadcastService extends JobIntentService {

    /**
     * 开始广播测量
     *
     * @param isNotCheckGpsPermission 为true时扫描不检查GPS权限
     */
    public static void start(Context context, BleScale scale, BleUser user, boolean isNotCheckGpsPermission) {
        Intent starter = new Intent("ACTION_BROADCAST_START_CONNECT");
        // Scale and user go in as parcelable extras and are read back by the same keys in
        // onHandleWork.
        starter.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        starter.putExtra("com.dravanex.scale.constant.EXTRA_USER", user);
        starter.putExtra("com.dravanex.scale.constant.EXTRA_NOT_CHECK_GPS_PERMISSION", isNotCheckGpsPermission);
        enqueueWork(context, ScaleBroadcastService.class, 10001, starter);
    }

    public static void stop(Context context) {
        Intent stop = new Intent("ACTION_BROADCAST_DISCONNECT");
        enqueueWork(context, ScaleBroadcastService.class, 10001, stop);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(ScaleBroadcastService.class.getSimpleName(), "onHandleWork:" + intent.getAction());
        if (null == intent.getAction()) {
            return;
        }
        switch (intent.getAction()) {
            case "ACTION_BROADCAST_START_CONNECT":
                BleUser user = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER");
                BleScale scale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");
                boolean isNotCheckGpsPermission = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_NOT_CHECK_GPS_PERMISSION", false);

                // A missing user or scale stops the service without touching the manager.
                if (user == null || scale == null) {
                    stopSelf();
                    return;
                }
                BroadcastMeasureManager.getInstance(getApplicationContext()).startMeasure(scale, user, isNotCheckGpsPermission);
                break;

            case "ACTION_BROADCAST_DISCONNECT":
                // disconnect goes through getInstance, so when no measurement is running, a
                // manager is created, registered and released right away.
                BroadcastMeasureManager.getInstance(getApplicationContext()).disconnect();
                break;

        }
    }


}
