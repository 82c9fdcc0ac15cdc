/*
 * Receives scan outcomes, one platform error code or one discovered device per call.
 */
package com.dravanex.qnble.scanner;

public interface ScanListener {

    void onScanFailed(int errorCode);

    void onDeviceFound(ScanResult scanResult);
}
