/*
 * Builds command frames for the scale and hands each one, as a WspCmd with a characteristic UUID,
 * to the AddWSPCmd queue passed to the constructor. Except for sendWIFIData, each frame has a
 * command byte and then a length byte. The length counts the whole frame, trailing checksum
 * included. The payload comes next, then a one-byte sum of every earlier byte. The methods share
 * no state beyond that queue. newSyncUserInfo also queues a device-info read after the user frame
 * when the user is not being created locally.
 */
package com.dravanex.scale.wsp.send;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WspCmd;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.ble.AddWSPCmd;
import com.dravanex.scale.wsp.model.fuction.NewWspSupportFunction;
import com.dravanex.scale.wsp.model.fuction.ScaleUserGoal;
import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

public class NewWspSendManager implements NewWspSend {
    private AddWSPCmd bleManager;
    private static final String TAG = "NewWspSendManager";
    public NewWspSendManager(AddWSPCmd bleManager) {
        this.bleManager = bleManager;
    }


    /**
     * Must run after the last payload byte, because it sums every element already in the list and
     * appends the result. Bytes are signed, so 0xA6 adds -90, but the byte cast keeps the low 8
     * bits, which equals the unsigned sum mod 256. Example: A6 05 00 01 sums to 0xAC.
     */
    private void listCheckSum(List<Byte> list) {
        int checkSum = 0;
        for (int i = 0; i < list.size(); i++) {
            checkSum += list.get(i);
        }
        list.add((byte) checkSum);
    }

    @Override
    public void startBleOTA(int deviceId, long bleFileSize) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        List<Byte> list = new ArrayList<>();
        list.add(((byte) 0xB0));
        list.add((byte) 9);
        list.add((byte) 1);
        list.add((byte) deviceId);
        // The file size is cut to its low 32 bits and written high byte first. For example, 128000
        // (0x0001F400) becomes 00 01 F4 00.
        list.add((byte)((bleFileSize >> 24) & 0xFF));
        list.add((byte)((bleFileSize >> 16) & 0xFF ));
        list.add((byte) ((bleFileSize >> 8) & 0xFF));
        list.add((byte)(bleFileSize & 0xFF));

        int allDataCheckSum = 0;
        for (int i = 0; i < list.size(); i++) {
            allDataCheckSum += list.get(i);
        }
        list.add((byte) allDataCheckSum);
        wspCmd.setData(ConvertUtils.listToBytes(list));
        wspCmd.setUuid("0000ffa1-0000-1000-8000-00805f9b34fb");
        QNLogUtils.logAndWrite(TAG, "startBleOTA：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(list)));
        bleManager.addWspCmd(wspCmd);
    }

    @Override
    public void syncTime(Date date) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffa1-0000-1000-8000-00805f9b34fb");
        List<Byte> list = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // 按UTC时区取出年月日时分秒
        cal.setTimeZone(new SimpleTimeZone(0, "UTC"));
        int year =  cal.get(Calendar.YEAR);
        // The year goes into the frame low byte first, then high byte.
        byte baseYear = (byte) (year & 0xFF);
        byte high = (byte) ((year >> 8)  & 0xff);
        //日历控件的返回值减1，0是周日，1是周一，以此类推
        int dayIndex = cal.get(Calendar.DAY_OF_WEEK) - 1;
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12 as the frame expects.
        byte month =  (byte) (cal.get(Calendar.MONTH) + 1);
        byte day = (byte) (cal.get(Calendar.DAY_OF_MONTH));
        byte hour = (byte) (cal.get(Calendar.HOUR_OF_DAY));
        byte minute = (byte) (cal.get(Calendar.MINUTE));
        byte second = (byte) (cal.get(Calendar.SECOND));
        list.add(((byte) 0xA0));
        list.add((byte) 10);
        list.add(baseYear);
        list.add(high);
        list.add(month);
        list.add(day);
        list.add(hour);
        list.add(minute);
        list.add(second);
        listCheckSum(list);
        wspCmd.setData(ConvertUtils.listToBytes(list));
        QNLogUtils.logAndWrite(TAG, "同步时间命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(list)));
        QNLogUtils.logAndWrite(TAG, "同步时间命令:" + cal.getTime().getTime());
        bleManager.addWspCmd(wspCmd);
    }

    @Override
    public void deleteUser(int userIndex, int userId) {
        byte[] userKeyBytes = ConvertUtils.int2Bytes(1600, 2);
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffa1-0000-1000-8000-00805f9b34fb");
        List<Byte> list = new ArrayList<>();
        list.add(((byte) 0xA2));
        list.add((byte) 12);
        list.add((byte) 4); //删除用户模式
        // Cast to one byte. The two methods below pass a bitmask where bit n-1 marks slot n, so
        // slots 1 to 8 fill this byte, and higher bits are dropped.
        list.add((byte) userIndex);
        list.add(((byte)0));
        list.add(((byte)0));
        list.add(((byte)0));
        list.add(userKeyBytes[1]);
        list.add(userKeyBytes[0]);
        list.add((byte)0);
        list.add((byte)0);
        listCheckSum(list);
        wspCmd.setData(ConvertUtils.listToBytes(list));
        QNLogUtils.logAndWrite(TAG, "deleteUser: " + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(list)));
        bleManager.addWspCmd(wspCmd);

    }

    @Override
    public void deleteUserWithDefined(ArrayList<VisitUser> userList) {
        // Entries with index 0 or below are skipped, and duplicates set the same bit again.
        // Example: slots 1 and 3 give binary 101, which is 5.
        int userIndex = 0;
        for (VisitUser visitUser : userList) {
            if (visitUser.getUserIndex() > 0) {
                userIndex = userIndex | (0x01 << (visitUser.getUserIndex() - 1));
            }
        }
        deleteUser(userIndex, 0);
    }

    @Override
    public void deleteUserByIndexes(List<Integer> userIndexes) {
        int userIndex = 0;
        for (Integer index : userIndexes) {
            if (index > 0) {
                userIndex = userIndex | (0x01 << (index-1));
            }
        }
        deleteUser(userIndex, 0);
    }

    @Override
    public void sendWIFIData(byte[] wifiByte) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffa3-0000-1000-8000-00805f9b34fb");
        wspCmd.setData(wifiByte);
        QNLogUtils.logAndWrite(TAG, "发送WIFI配置或者服务配置数据命令：" + ConvertUtils.bytesToHexStr(wifiByte));
        bleManager.addWspCmd(wspCmd);

    }

    @Override
    public void writeWeightUnit(int unit) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffa1-0000-1000-8000-00805f9b34fb");
        List<Byte> list = new ArrayList<>();
        list.add(((byte) 0xA6));
        list.add((byte) 5);
        // The byte before the unit is always 0, and the unit is cast to a single byte.
        list.add((byte) 0);
        list.add((byte) unit);

        //总校验和
        int allDataCheckSum = 0;
        for (int i = 0; i < list.size(); i++) {
            allDataCheckSum += list.get(i);
        }
        list.add((byte) allDataCheckSum);
        wspCmd.setData(ConvertUtils.listToBytes(list));
        QNLogUtils.logAndWrite(TAG, "发送设置体重单位命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(list)));
        bleManager.addWspCmd(wspCmd);
    }

    @Override
    public void startWifiScan() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffa3-0000-1000-8000-00805f9b34fb");
        List<Byte> list = new ArrayList<>();
        list.add(((byte) 0x55));
        list.add((byte) 4);
        list.add((byte) 0x01);

        //总校验和
        int allDataCheckSum = 0;
        for (int i = 0; i < list.size(); i++) {
            allDataCheckSum += list.get(i);
        }
        list.add((byte) allDataCheckSum);
        wspCmd.setData(ConvertUtils.listToBytes(list));
        QNLogUtils.logAndWrite(TAG, "开启wifi扫描命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(list)));
        bleManager.addWspCmd(wspCmd);
    }

    @Override
    public void writeWifiReply(byte wifiSsid) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffa3-0000-1000-8000-00805f9b34fb");
        List<Byte> list = new ArrayList<>();
        list.add(((byte) 0x57));
        list.add((byte) 4);
        // The byte the caller supplies is placed as the frame's only payload byte.
        list.add((byte) wifiSsid);

        //总校验和
        int allDataCheckSum = 0;
        for (int i = 0; i < list.size(); i++) {
            allDataCheckSum += list.get(i);
        }
        list.add((byte) allDataCheckSum);
        wspCmd.setData(ConvertUtils.listToBytes(list));
        QNLogUtils.logAndWrite(TAG, "回复秤端扫描WIFI：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(list)));
        bleManager.addWspCmd(wspCmd);
    }

    @Override
    public void writeWifiScanOver() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffa3-0000-1000-8000-00805f9b34fb");
        List<Byte> list = new ArrayList<>();
        list.add(((byte) 0x59));
        list.add((byte) 4);
        list.add((byte) 1);

        //总校验和
        int allDataCheckSum = 0;
        for (int i = 0; i < list.size(); i++) {
            allDataCheckSum += list.get(i);
        }
        list.add((byte) allDataCheckSum);
        wspCmd.setData(ConvertUtils.listToBytes(list));
        QNLogUtils.logAndWrite(TAG, "回复秤端收到wifi结束扫描：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(list)));
        bleManager.addWspCmd(wspCmd);
    }

    @Override
    public void newSyncUserInfo(BleUser bleUser, NewWspSupportFunction function) {
        // Gender 1 is sent as 0, and every other value as 1.
        int sex = bleUser.getGender() == 1 ? 0 : 1;
        int age = bleUser.calcAge();
        // Height is scaled by 10 into two bytes; 170 becomes 1700 (0x06A4). The two bytes are
        // written in the order index 1 then index 0.
        byte[] heightBytes = ConvertUtils.int2Bytes(bleUser.getHeight() * 10, 2);
        int calArith = bleUser.getAlgorithm();
        int pregnantMode = bleUser.isPregnant() ? 1 : 0;
        int userMode;
        int userId;
        byte byteKeyMSB;
        byte byteKeyLSB;
        //true表示本地新建用户
        boolean localCreateUser = false;

        // Visitors use slot 0xAA and the fixed key 0x270F, which is 9999.
        if (bleUser.isVisitorMode()) {
            userMode = 0x02;
            userId = 0xaa;
            byteKeyMSB = 0x27;
            byteKeyLSB = 0x0f;
        } else {
            // A user with a slot updates it in mode 2. A user without one is created in mode 1
            // with slot 0 and is flagged so that no device-info read follows.
            if (bleUser.getUserIndex() > 0) {
                userMode = 0x02;
                userId = bleUser.getUserIndex();
                byte[] userKeyBytes = ConvertUtils.int2Bytes(bleUser.getUserKey(), 2);
                byteKeyMSB = userKeyBytes[0];
                byteKeyLSB = userKeyBytes[1];
            } else {
                localCreateUser = true;
                userMode = 0x01;
                userId = 0x00;
                byte[] userKeyBytes = ConvertUtils.int2Bytes(bleUser.getUserKey(), 2);
                byteKeyMSB = userKeyBytes[0];
                byteKeyLSB = userKeyBytes[1];
            }
        }

        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffa1-0000-1000-8000-00805f9b34fb");
        List<Byte> list = new ArrayList<>();
        list.add(((byte) 0xA2));
        // The pregnancy byte is appended only when the device reports support for it, so the
        // length byte grows from 12 to 13 to match.
        if (function != null && function.isSupportPregnantMode()) {
            list.add((byte) 13);
        } else {
            list.add((byte) 12);
        }
        list.add((byte) userMode);
        list.add((byte) userId);
        // The key is sent low byte first; for a visitor that is 0F 27.
        list.add(byteKeyLSB);
        list.add(byteKeyMSB);
        list.add((byte) sex);
        list.add(heightBytes[1]);
        list.add(heightBytes[0]);
        list.add((byte) age);
        list.add((byte) calArith);
        if (function != null && function.isSupportPregnantMode()) {
            list.add((byte) pregnantMode);
        }
        listCheckSum(list);

        wspCmd.setData(ConvertUtils.listToBytes(list));
        QNLogUtils.logAndWrite(TAG, "同步用户信息: " + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(list)));
        bleManager.addWspCmd(wspCmd);
        // Queued after the user frame, so the device-info read reaches the device second.
        if (!localCreateUser) {
            readWspDeviceInfo();
        }
    }

    @Override
    public void readWspDeviceInfo() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffa1-0000-1000-8000-00805f9b34fb");
        List<Byte> list = new ArrayList<>();
        list.add(((byte) 0xAE));
        list.add((byte) 4);
        list.add((byte) 1);

        //总校验和
        int allDataCheckSum = 0;
        for (int i = 0; i < list.size(); i++) {
            allDataCheckSum += list.get(i);
        }
        list.add((byte) allDataCheckSum);
        wspCmd.setData(ConvertUtils.listToBytes(list));
        QNLogUtils.logAndWrite(TAG, "读取设备支持信息命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(list)));
        bleManager.addWspCmd(wspCmd);
    }

    @Override
    public void switchHoldBabyMode(boolean enable) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffa1-0000-1000-8000-00805f9b34fb");
        List<Byte> list = new ArrayList<>();
        list.add(((byte) 0xB2));
        list.add((byte) 4);
        // Sends 1 to enable and 0 to disable.
        list.add((byte) (enable ? 1 : 0));

        //总校验和
        int allDataCheckSum = 0;
        for (int i = 0; i < list.size(); i++) {
            allDataCheckSum += list.get(i);
        }
        list.add((byte) allDataCheckSum);
        wspCmd.setData(ConvertUtils.listToBytes(list));
        QNLogUtils.logAndWrite(TAG, "抱婴模式开关命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(list)));
        bleManager.addWspCmd(wspCmd);
    }

    @Override
    public void setGoal(ScaleUserGoal scaleUserGoal) {
        // Nothing is queued when the goal is absent or fails isValid, which also keeps the index
        // within 1 to 8.
        if (scaleUserGoal == null || !scaleUserGoal.isValid()) {
            return;
        }
        // Each value is multiplied by 10 and truncated, then split into two bytes. For example,
        // 65.37 becomes 653 (0x028D), so L is 0x8D and H is 0x02. Values of 6553.6 or more lose
        // their upper bits.
        int weightNow = (int)(scaleUserGoal.getWeightNow() * 10);
        int weightNowH = (weightNow >> 8) & 0xFF;
        int weightNowL = weightNow & 0xFF;
        int fatNow = (int)(scaleUserGoal.getFatNow() * 10);
        int fatNowH = (fatNow >> 8) & 0xFF;
        int fatNowL = fatNow & 0xFF;

        int weightGoal = (int)(scaleUserGoal.getWeightGoal() * 10);
        int weightGoalH = (weightGoal >> 8) & 0xFF;
        int weightGoalL = weightGoal & 0xFF;
        int fatGoal = (int)(scaleUserGoal.getFatGoal() * 10);
        int fatGoalH = (fatGoal >> 8) & 0xFF;
        int fatGoalL = fatGoal & 0xFF;
        int mode;
        // Both goals give mode 3, fat only gives 2, and anything else gives 1. Because of the
        // isValid check, mode 1 means weight only.
        if (scaleUserGoal.isWeightEffect() && scaleUserGoal.isFatEffect()) {
            mode = 0x03;
        } else if (scaleUserGoal.isFatEffect()) {
            mode = 0x02;
        } else {
            mode = 0x01;
        }

        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffa1-0000-1000-8000-00805f9b34fb");
        List<Byte> list = new ArrayList<>();
        list.add((byte) 0xC0);
        list.add((byte) 13);
        list.add((byte) mode);
        list.add((byte) scaleUserGoal.getIndex());

        // The weight pair comes first, then the fat pair; each pair is current then goal, low byte
        // first.
        list.add((byte) weightNowL);
        list.add((byte) weightNowH);
        list.add((byte) weightGoalL);
        list.add((byte) weightGoalH);

        list.add((byte) fatNowL);
        list.add((byte) fatNowH);
        list.add((byte) fatGoalL);
        list.add((byte) fatGoalH);

        listCheckSum(list);
        wspCmd.setData(ConvertUtils.listToBytes(list));
        QNLogUtils.logAndWrite(TAG, "设置用户目标: " + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(list)));
        bleManager.addWspCmd(wspCmd);
    }

    @Override
    public void identifyWeight(Double identifyWeight, int sessionId) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffa1-0000-1000-8000-00805f9b34fb");
        List<Byte> list = new ArrayList<>();
        // The weight is multiplied by 20 and truncated. For example, 60.5 becomes 1210 (0x04BA),
        // which is sent as BA 04. The sessionId keeps only its low 8 bits.
        int weightKgQuery = (int) (identifyWeight * 20);
        int h = (weightKgQuery >> 8) & 0xFF;
        int l = weightKgQuery & 0xFF;
        list.add(((byte) 0xAC));
        list.add((byte) 6);
        list.add((byte) sessionId);
        list.add((byte) l);
        list.add((byte) h);

        //总校验和
        int allDataCheckSum = 0;
        for (int i = 0; i < list.size(); i++) {
            allDataCheckSum += list.get(i);
        }
        list.add((byte) allDataCheckSum);
        wspCmd.setData(ConvertUtils.listToBytes(list));
        QNLogUtils.logAndWrite(TAG, "反写体重命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(list)));
        bleManager.addWspCmd(wspCmd);
    }
}
