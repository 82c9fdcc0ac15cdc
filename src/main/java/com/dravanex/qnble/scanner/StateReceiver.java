/*
 * When the adapter state changes, restarts scanning 1500 ms later if Bluetooth is on and clients
 * remain, through a RescanTask posted on the manager's handler.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.utils.BleUtils;

class StateReceiver extends BroadcastReceiver {
   final ScanManager scanManager;
   StateReceiver(ScanManager scanManager) {
       this.scanManager = scanManager;
   }
   @Override
   public void onReceive(Context context, Intent intent) {
       switch (intent.getAction()) {
           case BluetoothAdapter.ACTION_STATE_CHANGED:
               if (BleUtils.isEnable(scanManager.context) && !scanManager.clientIds.isEmpty()) {
                   scanManager.handler.postDelayed(new RescanTask(this),1500);
               } else {
                   // Otherwise only the flag is cleared, so a stale true cannot block the next
                   // startScan.
                   scanManager.scanning = false;
               }
               break;
       }
   }
}
