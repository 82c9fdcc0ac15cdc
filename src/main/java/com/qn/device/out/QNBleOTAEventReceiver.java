/*
 * Relays OTA broadcasts to a QNBleOTAListener for the single device set through setDevice. Until
 * setDevice has supplied a device with a non-empty MAC, every intent is logged and dropped. The
 * intent's own device address is never read, so every handled broadcast is attributed to the
 * current device.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.listener.QNBleOTAListener;

public class QNBleOTAEventReceiver extends BroadcastReceiver {
    private QNBleDevice device;
    /**
     * Must be non-null; each handled action calls it without a check.
     */
    private QNBleOTAListener listener;

    public QNBleOTAEventReceiver(QNBleOTAListener listener) {
        this.listener = listener;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;

        if (device == null) {
            QNLogUtils.logAndWrite("QNBleOTAEventReceiver", "当前device为null");
            return;
        }
        if (TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleOTAEventReceiver", "当前curMac为null");
            return;
        }
        switch (intent.getAction()) {
            case "action_ota_start":
                listener.onOTAStart(device);
                break;
            case "action_ota_upgrading":
                listener.onOTAUpgrading(device);
                break;
            case "action_ota_progress":
                // Progress defaults to 0 when the extra is missing.
                int progress = intent.getIntExtra("extra_ota_progress", 0);
                listener.onOTAProgress(device, progress);
                break;
            case "action_ota_completed":
                listener.onOTACompleted(device);
                break;
            case "action_ota_failed":
            case "com.dravanex.ble.BROADCAST_ERROR":
                // Both failure actions read the same error-code extra, which defaults to 0 when
                // absent.
                int code = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                listener.onOTAFailed(device, code);
                break;
            default:
                break;
        }
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }
}
