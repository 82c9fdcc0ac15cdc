/*
 * Delivers one platform scan result when run. It builds a library ScanResult from the platform
 * result's device and RSSI plus the already parsed ScanRecord, and hands it to the scanManager's
 * callback, dropping it if that callback is null.
 */
package com.dravanex.qnble.scanner;

class LollipopResultRunnable implements Runnable {
    final LollipopScanCallback callback;
    final android.bluetooth.le.ScanResult scanResult;
    final ScanRecord scanRecord;

    LollipopResultRunnable(LollipopScanCallback callback, android.bluetooth.le.ScanResult scanResult, ScanRecord scanRecord) {
        this.callback = callback;
        this.scanResult = scanResult;
        this.scanRecord = scanRecord;
    }

    @Override
    public void run() {
        if (callback.scanManager.callback != null) {
            ScanResult result = new ScanResult(scanResult.getDevice(), scanRecord, scanResult.getRssi());
            callback.scanManager.callback.onScan(result);
        }
    }
}
