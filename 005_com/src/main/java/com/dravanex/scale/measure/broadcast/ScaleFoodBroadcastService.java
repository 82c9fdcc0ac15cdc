/*
 * Queues food-scale scan start and stop requests and forwards them, on the JobIntentService worker
 * thread, to the ScaleFoodBroadcastServiceManager singleton through the application context. Its
 * job ID 10005 differs from the one used by ScaleBroadcastService.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.dravanex.qnble.utils.QNLogUtils;

public class ScaleFoodBroadcastService extends JobIntentService {

    private static final String TAG = ScaleFoodBroadcastService.class.getSimpleName();
    /**
     * Must stay fixed for this service class across every enqueueWork call.
     */
    private static final int JOB_ID = 10005;

    private static final String ACTION_FOOD_BROADCAST_START_CONNECT = "ACTION_FOOD_BROADCAST_START_CONNECT";
    private static final String ACTION_FOOD_BROADCAST_DISCONNECT = "ACTION_FOOD_BROADCAST_DISCONNECT";


    /**
     * No extras are sent; the manager's startFoodScan takes no arguments.
     */
    public static void startFoodScan(Context context) {
        Intent intent = new Intent(ACTION_FOOD_BROADCAST_START_CONNECT);
        enqueueWork(context, ScaleFoodBroadcastService.class, JOB_ID, intent);
    }

    public static void stopFoodScan(Context context) {
        Intent intent = new Intent(ACTION_FOOD_BROADCAST_DISCONNECT);
        enqueueWork(context, ScaleFoodBroadcastService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(TAG, "onHandleWork:" + intent.getAction());
        // An intent without an action is ignored.
        if (null == intent.getAction()) {
            return;
        }
        switch (intent.getAction()) {
            case ACTION_FOOD_BROADCAST_START_CONNECT:
                // The application context is passed because the singleton may outlive this
                // service.
                ScaleFoodBroadcastServiceManager.getInstance(getApplicationContext()).startFoodScan();
                break;
            case ACTION_FOOD_BROADCAST_DISCONNECT:
                ScaleFoodBroadcastServiceManager.getInstance(getApplicationContext()).stopFoodScan();
                break;
            default:
                break;
        }
    }
}
