/*
 * Turns start and stop requests into queued work items for this service and, as each item runs,
 * forwards it to the shared WspConnector instance. start stores the scale and user in an intent as
 * extras, and onHandleWork reads them back and calls connect, while stop carries only an action
 * and leads to disconnect. Work with a missing or unrecognised action is logged and ignored.
 */
package com.dravanex.scale.wsp.ble;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * WSP协议蓝牙Service
 */
public class ScaleWspBleService extends BleProfileService {
    private static final String TAG = ScaleWspBleService.class.getSimpleName();

    /**
     * 开始WSP协议蓝牙连接
     */
    public static void start(final Context context, BleScale scale, BleUser user) {
        // The action string and extra keys must match the case labels and the keys read in
        // onHandleWork exactly, or the work falls through to the default branch.
        final Intent intent = new Intent("ACTION_WSP_SCALE_BLE_START_CONNECT");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER", user);
        enqueueWork(context, ScaleWspBleService.class, 10003, intent);
    }

    /**
     * 停止WSP协议蓝牙连接
     */
    public static void stop(final Context context) {
        final Intent intent = new Intent("ACTION_WSP_SCALE_BLE_DISCONNECT");
        enqueueWork(context, ScaleWspBleService.class, 10003, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(TAG, "onHandleWork:" + intent.getAction());
        // An intent without an action is logged above and then dropped.
        if (null == intent.getAction()) {
            return;
        }
        switch (intent.getAction()) {
            case "ACTION_WSP_SCALE_BLE_START_CONNECT":
                BleUser user = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER");
                BleScale scale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");
                // The application context is used rather than the service, so the connector does
                // not hold on to this short-lived work service.
                WspConnector.getInstance(getApplicationContext()).connect(getApplicationContext(), scale, user);
                break;

            case "ACTION_WSP_SCALE_BLE_DISCONNECT":
                WspConnector.getInstance(getApplicationContext()).disconnect();
                break;

            default:
                break;
        }
    }
}
