/*
 * Background work entry point that turns start and stop requests for the scale connection into
 * calls on the shared ScaleWspBleServiceManager. start and stop only build intents with an action
 * and, for start, the scale and user extras. They queue the intents under one job id. onHandleWork
 * later reads the action and dispatches to that singleton using the application context.
 */
package com.dravanex.scale.wsp.ble;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

public class ScaleWspBleService extends BleProfileService{

    private static final String TAG = ScaleWspBleService.class.getSimpleName();
    /**
     * Both start and stop queue work under this one id.
     */
    private static final int JOB_ID = 10003;

    private static final String ACTION_WSP_SCALE_BLE_START_CONNECT = "ACTION_WSP_SCALE_BLE_START_CONNECT";
    private static final String ACTION_WSP_SCALE_BLE_DISCONNECT = "ACTION_WSP_SCALE_BLE_DISCONNECT";

    public static void start(Context context, BleScale bleScale, BleUser bleUser) {
        Intent intent = new Intent(ACTION_WSP_SCALE_BLE_START_CONNECT);
        // These extra keys must match the ones read back in onHandleWork.
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", bleScale);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER", bleUser);
        enqueueWork(context, ScaleWspBleService.class, JOB_ID, intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent(ACTION_WSP_SCALE_BLE_DISCONNECT);
        enqueueWork(context, ScaleWspBleService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(TAG, "onHandleWork:" + intent.getAction());
        // Intents without an action are ignored, as are unknown actions in the default branch.
        if (null == intent.getAction()) {
            return;
        }

        switch (intent.getAction()) {
            // 开始连接wsp秤
            case ACTION_WSP_SCALE_BLE_START_CONNECT:
                BleUser bleUser = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER");
                BleScale bleScale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");
                // Connection state lives in the singleton, not in this service, so separate work
                // items act on the same connection.
                ScaleWspBleServiceManager.getInstance(getApplicationContext()).startConnect(getApplicationContext(), bleScale, bleUser);
                break;
            // 停止连接
            case ACTION_WSP_SCALE_BLE_DISCONNECT:
                ScaleWspBleServiceManager.getInstance(getApplicationContext()).stopConnect();
                break;

            default:
                break;
        }
    }

}
