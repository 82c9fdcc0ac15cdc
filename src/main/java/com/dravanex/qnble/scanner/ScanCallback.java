/*
 * Implemented by whoever starts a scan; it receives one onScan per result, or one onFail with a
 * code when the scan cannot proceed.
 */
package com.dravanex.qnble.scanner;

/**
 * What a platform scanner reports to the scan manager: each result, or why the scan could not run.
 * Failure codes: 1 Bluetooth off, 2 no adapter, 3 stopped before it started, 4 Bluetooth
 * permission missing, 5 location permission missing, 6 nothing found in time, 7 location off.
 */
public interface ScanCallback {

    void onScan(ScanResult result);

    void onFail(int errorCode);
}
