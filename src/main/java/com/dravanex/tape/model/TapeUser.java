/*
 * Plain holder of four connection strings. All are null until set, and none of them is validated.
 */
package com.dravanex.tape.model;

/**
 * 连接智能卷尺所需的信息
 */
public class TapeUser {

    private String userId;
    /**
     * Stored exactly as given, with no check on its format.
     */
    private String mac;
    private String internalModel;
    private String bluetoothName;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getInternalModel() {
        return internalModel;
    }

    public void setInternalModel(String internalModel) {
        this.internalModel = internalModel;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }
}
