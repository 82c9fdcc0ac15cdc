/*
 * Queues start and stop requests for broadcast-scale measurement and hands them, on the
 * JobIntentService worker thread, to the ScaleBroadcastServiceManager singleton. start packs the
 * scale, the user and the GPS flag as extras; stop sends only its action.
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

    private static final String TAG = "ScaleBroadcastService";
    /**
     * JobIntentService requires one fixed job ID per service class across all enqueueWork calls.
     */
    private static final int JOB_ID = 10001;

    private static final String ACTION_BROADCAST_START_CONNECT = "ACTION_BROADCAST_START_CONNECT";
    private static final String ACTION_BROADCAST_DISCONNECT = "ACTION_BROADCAST_DISCONNECT";

    /**
     * The scale and user travel as Parcelable extras and are read back under the same keys in
     * onHandleWork.
     */
    public static void start(Context context, BleScale scale, BleUser user, boolean isNotOpenGPS) {
        Intent intent = new Intent(ACTION_BROADCAST_START_CONNECT);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER", user);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_NOT_CHECK_GPS_PERMISSION", isNotOpenGPS);
        enqueueWork(context, ScaleBroadcastService.class, JOB_ID, intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent(ACTION_BROADCAST_DISCONNECT);
        enqueueWork(context, ScaleBroadcastService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(TAG, "onHandleWork:" + intent.getAction());
        // An intent without an action is ignored.
        if (null == intent.getAction()) {
            return;
        }
        switch (intent.getAction()) {
            case ACTION_BROADCAST_START_CONNECT:
                BleUser user = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER");
                BleScale scale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");
                boolean isNotOpenGPS = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_NOT_CHECK_GPS_PERMISSION", false);
                // If either Parcelable is missing, the manager is never touched and no scan is
                // started.
                if (null == user || null == scale) {
                    stopSelf();
                    return;
                }
                // The application context is passed because the singleton keeps it after this
                // service finishes.
                ScaleBroadcastServiceManager.getInstance(getApplicationContext()).startConnect(scale, user, isNotOpenGPS);
                break;
            case ACTION_BROADCAST_DISCONNECT:
                ScaleBroadcastServiceManager.getInstance(getApplicationContext()).stopConnect();
                break;
            default:
                break;
        }
    }
}
