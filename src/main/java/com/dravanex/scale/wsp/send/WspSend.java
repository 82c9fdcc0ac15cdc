/*
 * Declares the commands an app can send to a scale: time sync, user registration, info and
 * deletion, weight and body reads, weight unit, WiFi setup and scanning, OTA start, voice
 * broadcast and several scale switches. Implementations such as NewWspSendManager turn each call
 * into a byte frame and hand it on for sending. Every method returns void, so no reply comes back
 * through this interface.
 */
package com.dravanex.scale.wsp.send;

import com.dravanex.scale.model.IndicateConfig;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WspSupportFuction;
import com.dravanex.scale.wsp.model.recieve.OverwriteResistanceData;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.scale.wsp.model.send.VoiceBroadcastConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public interface WspSend {
    public void syncTime( Date dt);
    public void reset();
    public void registerUser(int  userIndx);
    public void syncUserInfo(UserInfo array);
    public void visitUser(int userIndx,int key);
    public void setUserGender(int  userIndx,int gender);
    public void setUserHeight(int  userIndx,int height);
    public void setUserBirthDay(int  userIndx,Date birthDate);
    public void setUserAge(int  userIndx,int age);
    public void setUserAlgorithm(int  userIndx,int algorithm,int algorithmValue);
    public void deleteUser(int userIndex, int userKey);
    /**
     * NewWspSendManager turns this list into a bitmask of user indices and sends it through
     * deleteUser(int, int).
     */
    public void deleteUserWithDefined(ArrayList<VisitUser> dic);
    public void deleteUser(ArrayList<VisitUser> array);

    public void readWeightSupport();
    public void readBodySupport();
    public void readWeight();
    public void readBody();
    /**
     * NewWspSendManager sends these bytes exactly as given, with no framing added.
     */
    public void sendWIFIData(byte[] array);


    public void readWeightUnit();
    public void writeWeightUnit(int unit);
    public void queryWifiConnectStatus();
    public void notifyScaleDelayDisconnectTime();
    public void updateScaleMeasureRecord(int measureId, double unixtms);

    public void setScaleLocationInfo(String province, String city);
    public void setScaleUserName(int userIndex,int userKey,String userName);
    public void setScaleControlIndicate(int userIndex,IndicateConfig indicateConfig);
    public void startOTA(int pageCount, long fileCRC);
    public void startBleOTA(int pageCount, long fileCRC);

    public void readSN();



    /**
     * In NewWspSendManager, the scan start, reply and scan-over commands each send a four-byte
     * checksummed frame to the WiFi UUID. The reply frame carries an SSID length byte.
     */
    public void startWifiScan(int mode);
    public void writeWifiReply(byte ssid_len);
    public void writeWifiScanOver();

    /**
     * 播放语音播报
     */
    public void playVoiceBroadcast(int type);

    /**
     * 设置用户语音播报配置
     */
    public void setUserVoiceBroadcast(VoiceBroadcastConfig voiceBroadcastConfig);

    /**
     * 读取设备信息
     */
    public void readWspDeviceInfo();

    public void scaleControl(UserInfo info);

    public void isCloseHeartRate(boolean isCloseHeartRate);

    public void totalCustomSet(UserInfo userInfo, WspSupportFuction support);

    public void offerOverwriteResistanceData(OverwriteResistanceData overwriteResistanceData);

    public void setFatMeasurementSwitch(boolean isSetElec, boolean isSetVisit);

    public void isHideWeight(boolean isHiddenWeight);

    public void isBleTransfer(boolean isBleTransfer);

    public void deleteUserByIndexes(List<Integer> list);

    public void sendWspAdjustVisitorData(ScaleMeasuredBean data);

    public void overwriteResistance(int pack, OverwriteResistanceData overwriteResistanceData);
}
