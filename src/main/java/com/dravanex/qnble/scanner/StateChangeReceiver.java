/*
 * Listens for adapter state changes on behalf of one BleScanController, reading and writing that
 * controller's fields directly instead of going through its methods.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.utils.BleUtils;

/**
 * Bluetooth switch receiver of BleScanController: when Bluetooth comes back while scan owners are
 * waiting, scanning restarts after 1500 ms; otherwise the controller is marked not scanning.
 */
class StateChangeReceiver extends BroadcastReceiver {
    final BleScanController controller;

    StateChangeReceiver(BleScanController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            if (BleUtils.isEnable(controller.context) && !controller.scanOwners.isEmpty()) {
                controller.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // isNotCheckGPS is read when the delayed task runs, not when the broadcast
                        // arrived. Each broadcast that passes the check posts its own restart, and
                        // nothing here cancels an earlier one.
                        controller.startScan(controller.isNotCheckGPS);
                    }
                }, 1500);
            } else {
                controller.isScanning = false;
            }
        }
    }
}
