/*
 * Static entry points for connecting to a scale, disconnecting, and setting the fat-measurement
 * mode. Each one hands off to the ScaleBleServiceManager instance obtained from the given context.
 */
package com.dravanex.scale.measure.ble;

import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

public class ScaleBleService extends BleProfileService {
    private static final String TAG = "ScaleBleService";

    // 秤连接
    public static void start(Context context, BleScale bleScale, BleUser bleUser) {
        ScaleBleServiceManager.getInstance(context).startConnect(context, bleScale, bleUser);
    }

    public static void stop(Context context) {
        ScaleBleServiceManager.getInstance(context).stopConnect();
    }

    public static boolean setMeasureFatMode(Context context, Boolean measureFatMode) {
        // Returns whatever ScaleBleServiceManager reports for the mode change.
        return ScaleBleServiceManager.getInstance(context).setMeasureFatMode(measureFatMode);
    }
}
