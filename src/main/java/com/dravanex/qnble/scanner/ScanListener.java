package com.dravanex.qnble.scanner;

public interface ScanListener {
    /**
     * Callback when a BLE advertisement has been found.
     *
     * @param result A Bluetooth LE scan result.
     */
    public void onScanResult(ScanResult result);


    /**
     * Receives the platform scan error code.
     */
    public void onScanFailed(int erroCode);
}
