/*
 * Plain holder for a scanned tape device's MAC, mode id, Bluetooth name and signal strength, all
 * filled through setters; toString prints all four for logs.
 */
package com.qn.device.out;

/**
 * 扫描到的围度尺（卷尺）设备
 */
public class QNBleRulerDevice {
    private String mac;
    private String modeId;
    private String bluetoothName;
    /**
     * Signal strength taken from the scan result; it stays 0 until setRSSI is called.
     */
    private int RSSI;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getModeId() {
        return modeId;
    }

    public void setModeId(String modeId) {
        this.modeId = modeId;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    public int getRSSI() {
        return RSSI;
    }

    public void setRSSI(int RSSI) {
        this.RSSI = RSSI;
    }

    @Override
    public String toString() {
        return "QNBleRulerDevice{mac='" + mac + "', modeId='" + modeId + "', bluetoothName='" + bluetoothName + "', RSSI=" + RSSI + '}';
    }
}
