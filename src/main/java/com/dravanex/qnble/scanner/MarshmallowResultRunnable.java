/*
 * Forwards a single platform scan result when run. If the scanManager's callback is still set, it
 * wraps the platform device, RSSI and pre-parsed ScanRecord in a library ScanResult and passes it
 * on; otherwise the result is discarded.
 */
package com.dravanex.qnble.scanner;

class MarshmallowResultRunnable implements Runnable {
    final MarshmallowScanCallback callback;
    final android.bluetooth.le.ScanResult scanResult;
    final ScanRecord scanRecord;

    MarshmallowResultRunnable(MarshmallowScanCallback callback, android.bluetooth.le.ScanResult scanResult, ScanRecord scanRecord) {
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
