/*
 * Starts and stops kitchen-scale scanning: it queues intents under job id 10005, and onHandleWork
 * turns them into FoodBroadcastManager start or stop calls on the service's worker thread.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.dravanex.qnble.utils.QNLogUtils;

public class ScaleFoodBroadcastService extends JobIntentService {

    private static final String TAG = ScaleFoodBroadcastService.class.getSimpleName();

    public static void startFoodScan(Context context) {
        Intent starter = new Intent("ACTION_FOOD_BROADCAST_START_CONNECT");
        enqueueWork(context, ScaleFoodBroadcastService.class, 10005, starter);
    }

    public static void stopFoodScan(Context context) {
        Intent starter = new Intent("ACTION_FOOD_BROADCAST_DISCONNECT");
        enqueueWork(context, ScaleFoodBroadcastService.class, 10005, starter);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(TAG, "onHandleWork:" + intent.getAction());
        if (null == intent.getAction())
            return;
        switch (intent.getAction()) {
            case "ACTION_FOOD_BROADCAST_START_CONNECT":
                // Each start goes to the current singleton. A new one is built if stop cleared the
                // last one.
                FoodBroadcastManager.getInstance(getApplicationContext()).start();
                break;

            case "ACTION_FOOD_BROADCAST_DISCONNECT":
                // After an earlier stop has cleared the singleton, this builds a new manager and
                // stops it at once.
                FoodBroadcastManager.getInstance(getApplicationContext()).stop();
                break;
        }
    }
}
