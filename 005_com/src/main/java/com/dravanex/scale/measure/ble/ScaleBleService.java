/*
 * Receives connect and disconnect requests as queued work and hands them to the
 * ScaleBleServiceManager singleton. start and stop build an Intent holding the action and, for a
 * connect, the scale and user as extras, then enqueue it under the same JOB_ID. onHandleWork reads
 * the Intent back and calls startConnect or stopConnect with the application context.
 */
package com.dravanex.scale.measure.ble;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

public class ScaleBleService extends BleProfileService {

    private static final String TAG = ScaleBleService.class.getSimpleName();

    private static final int JOB_ID = 10002;
    private static final String ACTION_SCALE_BLE_START_CONNECT = "ACTION_SCALE_BLE_START_CONNECT";
    private static final String ACTION_SCALE_BLE_DISCONNECT = "ACTION_SCALE_BLE_DISCONNECT";
    /**
     * 连接
     */
    public static void start(Context context, BleScale bleScale, BleUser bleUser) {
        Intent connectIntent = new Intent(ACTION_SCALE_BLE_START_CONNECT);
        // These extra keys must match the ones onHandleWork reads back.
        connectIntent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", bleScale);
        connectIntent.putExtra("com.dravanex.scale.constant.EXTRA_USER", bleUser);
        enqueueWork(context, ScaleBleService.class, JOB_ID, connectIntent);
    }

    public static void stop(Context context) {
        Intent disconnectIntent = new Intent(ACTION_SCALE_BLE_DISCONNECT);
        enqueueWork(context, ScaleBleService.class, JOB_ID, disconnectIntent);
    }

    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(TAG, "onHandleWork:" + intent.getAction());
        // Intents with no action are ignored, as are actions that match neither case of the
        // switch.
        if (null == intent.getAction()) {
            return;
        }
        switch (intent.getAction()) {
            case ACTION_SCALE_BLE_START_CONNECT:
                // The user and scale come back from the extras that start wrote;
                // getParcelableExtra gives null for a missing key.
                BleUser bleUser = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER");
                BleScale bleScale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");
                ScaleBleServiceManager.getInstance(getApplicationContext()).startConnect(getApplicationContext(), bleScale, bleUser);
                break;
            case ACTION_SCALE_BLE_DISCONNECT:
                ScaleBleServiceManager.getInstance(getApplicationContext()).stopConnect();
                break;
        }
    }

}
