/*
 * Runs on the manager's handler and wraps one platform result's device, its pre-parsed ScanRecord
 * and its RSSI into the library's ScanResult.
 */
package com.dravanex.qnble.scanner;

class LollipopResultTask implements Runnable {

    final LollipopScanCallback scanCallback;
    final android.bluetooth.le.ScanResult scanResult;
    final ScanRecord scanRecord;

    LollipopResultTask(LollipopScanCallback scanCallback, android.bluetooth.le.ScanResult scanResult, ScanRecord scanRecord) {
        this.scanCallback = scanCallback;
        this.scanResult = scanResult;
        this.scanRecord = scanRecord;
    }

    @Override
    public void run() {
        // The callback is read when the task runs, so a result posted before a stop is dropped.
        if (scanCallback.scanManager.callback != null) {
            scanCallback.scanManager.callback.onScan(new ScanResult(scanResult.getDevice(), scanRecord, scanResult.getRssi()));
        }
    }
}
