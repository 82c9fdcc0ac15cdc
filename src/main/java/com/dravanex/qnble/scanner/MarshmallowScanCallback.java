/*
 * Parses each platform result's raw advertisement bytes into a ScanRecord, then posts a
 * MarshmallowResultTask so the manager's callback runs on the manager's handler.
 */
package com.dravanex.qnble.scanner;

import android.annotation.TargetApi;
import android.os.Build;

class MarshmallowScanCallback extends android.bluetooth.le.ScanCallback {

    final MarshmallowScanManager scanManager;

    MarshmallowScanCallback(MarshmallowScanManager scanManager) {
        this.scanManager = scanManager;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onScanResult(int callbackType, final android.bluetooth.le.ScanResult result) {
        final ScanRecord scanRecord = ScanRecord.parseFromBytes(result.getScanRecord().getBytes());
        scanManager.handler.post(new MarshmallowResultTask(this,result,scanRecord));

    }
}
