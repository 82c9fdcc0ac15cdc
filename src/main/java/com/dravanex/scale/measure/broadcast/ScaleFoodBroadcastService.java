/*
 * Static entry points that forward food-scale scan start and stop to the
 * ScaleFoodBroadcastServiceManager singleton obtained with the given context.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.Context;

public class ScaleFoodBroadcastService {

    private static final String TAG = ScaleFoodBroadcastService.class.getSimpleName();

    public static void startFoodScan(Context mContext, Boolean isEnableScale) {
        ScaleFoodBroadcastServiceManager.getInstance(mContext).startFoodScan(isEnableScale);

    }

    public static void stopFoodScan(Context context) {
        ScaleFoodBroadcastServiceManager.getInstance(context).stopFoodScan();

    }
}
