/*
 * Runs scale connect and disconnect requests on the base service's work queue. start and stop wrap
 * the request in an Intent with an action string and extras and hand it to enqueueWork.
 * onHandleWork later dispatches on that action to the ScaleMeasureManager singleton, always
 * passing the application context.
 */
package com.dravanex.scale.measure.ble;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

public class ScaleBleService extends BleProfileService {

    private static final String LOG_TAG = ScaleBleService.class.getSimpleName();

    /**
     * The scale and user travel as Parcelable extras, and start and stop pass the same job id
     * 10002.
     */
    public static void start(Context context, BleScale bleScale, BleUser bleUser) {
        Intent intent = new Intent("ACTION_SCALE_BLE_START_CONNECT");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", bleScale);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER", bleUser);
        enqueueWork(context, ScaleBleService.class, 10002, intent);
    }


    public static void stop(Context context) {
        Intent intent = new Intent("ACTION_SCALE_BLE_DISCONNECT");
        enqueueWork(context, ScaleBleService.class, 10002, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(LOG_TAG, "onHandleWork:" + intent.getAction());
        // A switch on a null String throws NullPointerException, so an Intent without an action is
        // ignored here.
        if (null == intent.getAction()) {
            return;
        }
        switch (intent.getAction()) {
            case "ACTION_SCALE_BLE_START_CONNECT":
                // Missing extras come back as null, and connect then disconnects instead of
                // connecting.
                BleUser bleUser = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER");
                BleScale bleScale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");
                ScaleMeasureManager.getInstance(getApplicationContext()).connect(getApplicationContext(), bleScale, bleUser);
                break;
            case "ACTION_SCALE_BLE_DISCONNECT":
                ScaleMeasureManager.getInstance(getApplicationContext()).stop();
                break;

            default:
                break;
        }
    }

}
