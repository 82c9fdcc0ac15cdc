/*
 * Interface listing every command the app can send to such a scale, without any byte building.
 * Implementations decide how each call becomes command bytes. Callers choose between three
 * user-deletion forms and a separate Wi-Fi scan flow.
 */
package com.dravanex.scale.wsp.send;

import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.wsp.model.fuction.NewWspSupportFunction;
import com.dravanex.scale.wsp.model.fuction.ScaleUserGoal;
import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The commands that can be sent to a new-protocol WSP scale
 */
public interface NewWspSend {

    /**
     * Takes a device id and the firmware file size as a long.
     */
    void startBleOTA(int deviceId, long bleFileSize);

    void syncTime(Date date);

    void deleteUser(int userIndex, int userId);

    /**
     * Deletes the users described by a list of VisitUser objects. The method below deletes by bare
     * indexes.
     */
    void deleteUserWithDefined(ArrayList<VisitUser> userList);

    void deleteUserByIndexes(List<Integer> userIndexes);

    void sendWIFIData(byte[] wifiByte);

    void writeWeightUnit(int unit);

    void startWifiScan();

    /**
     * Takes a single byte as the Wi-Fi reply.
     */
    void writeWifiReply(byte wifiSsid);

    void writeWifiScanOver();

    void newSyncUserInfo(BleUser bleUser, NewWspSupportFunction function);

    void readWspDeviceInfo();

    void switchHoldBabyMode(boolean enable);

    void setGoal(ScaleUserGoal scaleUserGoal);

    void identifyWeight(Double identifyWeight, int sessionId);
}
