/*
 * Passes OTA firmware-update broadcasts for the current device to a QNBleOTAListener. Nothing is
 * delivered until setDevice supplies a device with a non-empty MAC. Each OTA action maps to one
 * listener callback. A generic BLE error broadcast is also reported as an OTA failure.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.listener.QNBleOTAListener;

public class QNBleOtaEventReceiver extends BroadcastReceiver {

    private QNBleDevice device;
    private QNBleOTAListener listener;

    public QNBleOtaEventReceiver(QNBleOTAListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // A local copy of the field, so every callback in this call gets the same device.
        QNBleDevice device = this.device;
        if (device == null) {
            QNLogUtils.logAndWrite("QNBleOTAEventReceiver", "当前device为null");
            return;
        }
        String curMac = device.getMac();
        if (TextUtils.isEmpty(curMac)) {
            QNLogUtils.logAndWrite("QNBleOTAEventReceiver", "当前curMac为null");
            return;
        }
        String action = intent.getAction();

        // Broadcasts are not filtered by address, so any OTA action reaches the listener as long
        // as a device is set.
        switch (action) {
            case "action_ota_failed":
                int errorCode = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                listener.onOTAFailed(device, errorCode);

                break;
            case "action_ota_completed":
                listener.onOTACompleted(device);
                break;

            case "action_ota_progress":
                // Progress defaults to 0 when the extra is missing.
                int progress = intent.getIntExtra("extra_ota_progress", 0);
                listener.onOTAProgress(device, progress);

                break;

            case "action_ota_start":
                listener.onOTAStart(device);

                break;

            case "action_ota_upgrading":
                listener.onOTAUpgrading(device);
                break;
            // A BLE-level error during an update is reported through onOTAFailed with that error
            // code.
            case "com.dravanex.ble.BROADCAST_ERROR":
                int err = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                listener.onOTAFailed(device, err);
                break;

        }
    }

    /**
     * Sets the device that gates delivery and is passed to every OTA callback.
     */
    public void setDevice(QNBleDevice device) {
        this.device = device;
    }
}
