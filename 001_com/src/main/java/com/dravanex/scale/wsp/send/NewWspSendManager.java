/*
 * Builds byte frames for scale commands and hands each one, wrapped in a WspCmd with a target
 * UUID, to the AddWSPCmd given to the constructor. Time, user-info, user-deletion and weight-unit
 * frames go to the ...ffa1 UUID, while WiFi frames go to ...ffa3. The frames built here share one
 * layout: a header byte, a length byte equal to the whole frame size including the checksum, the
 * payload, and then a checksum that is the low byte of the sum of all earlier bytes.
 * deleteUserWithDefined folds a user list into a bitmask and sends it through deleteUser.
 * sendWIFIData instead forwards the caller's bytes unchanged.
 */
package com.dravanex.scale.wsp.send;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.IndicateConfig;
import com.dravanex.scale.model.WspCmd;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.ble.AddWSPCmd;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.scale.wsp.model.send.VoiceBroadcastConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

/**
 * 命令发送管理
 */
public class NewWspSendManager implements WspSend {
    private static final String TAG = "NewWspSendManager";
    /**
     * Every method that builds a command ends by passing its WspCmd to addWspCmd on this object;
     * the class keeps no other state between calls.
     */
    private AddWSPCmd bleManager;

    public NewWspSendManager(AddWSPCmd bleManager) {
        this.bleManager = bleManager;
    }

    @Override
    public void scaleControl(UserInfo array) {

    }

    @Override
    public void syncTime(Date now) {
        byte head = (byte) 0xA0;
        // The length byte counts the whole frame: head, length, two year bytes, month, day, hour,
        // minute, second and the appended checksum make 10.
        byte cmd_len = 10;
        WspCmd mCMDNotify = new WspCmd();
        mCMDNotify.setUuid("0000ffa1-0000-1000-8000-00805f9b34fb");
        List<Byte> cmdList = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        // Switching the zone after setTime keeps the same instant but makes the field reads below
        // return UTC wall-clock values, so the scale receives UTC rather than the phone's local
        // time.
        calendar.setTimeZone(new SimpleTimeZone(0, "UTC"));

        int year = calendar.get(Calendar.YEAR);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        cmdList.add(head);
        cmdList.add(cmd_len);
        // The year goes low byte first, so 2024 (0x07E8) is sent as E8 then 07.
        cmdList.add((byte) (year & 0xff));
        cmdList.add((byte) ((year >> 8) & 0xff));
        // Calendar.MONTH is zero-based, so one is added to send January as 1.
        cmdList.add((byte) ((calendar.get(Calendar.MONTH) + 1) & 0xff));
        cmdList.add((byte) (calendar.get(Calendar.DAY_OF_MONTH) & 0xff));
        cmdList.add((byte) (calendar.get(Calendar.HOUR_OF_DAY) & 0xff));
        cmdList.add((byte) (calendar.get(Calendar.MINUTE) & 0xff));
        cmdList.add((byte) (calendar.get(Calendar.SECOND) & 0xff));
        // The checksum sums everything already in the list, so it must be appended after the last
        // payload byte and before the list is converted to an array.
        listCheckSum(cmdList);
        mCMDNotify.setData(ConvertUtils.listToBytes(cmdList));
        QNLogUtils.logAndWrite(TAG, "同步时间命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(cmdList)));
        QNLogUtils.logAndWrite(TAG, "同步时间命令:" + calendar.getTime().getTime());

        bleManager.addWspCmd(mCMDNotify);
    }

    @Override
    public void reset() {

    }

    @Override
    public void registerUser(int userIndx) {

    }

    @Override
    public void syncUserInfo(UserInfo info) {

    }

    @Override
    public void visitUser(int userIndx, int key) {

    }

    @Override
    public void setUserGender(int userIndx, int gender) {

    }

    @Override
    public void setUserHeight(int userIndx, int height) {

    }

    @Override
    public void setUserBirthDay(int userIndx, Date birthDate) {

    }

    @Override
    public void setUserAge(int userIndx, int age) {

    }

    @Override
    public void setUserAlgorithm(int userIndx, int algorithm, int algorithmValue) {

    }

    @Override
    public void deleteUser(int userIndex, int userKey) {
        int head = 0xA2;
        // Eleven bytes are added below, and the checksum makes the 12 stated here.
        int cmd_len = 12;
        // 删除命令使用固定的密钥值，不使用 userKey
        byte[] key = ConvertUtils.int2Bytes(1600, 2);
        WspCmd mCMDNotify = new WspCmd();
        mCMDNotify.setUuid("0000ffa1-0000-1000-8000-00805f9b34fb");
        List<Byte> cmdList = new ArrayList<>();
        cmdList.add((byte) (head & 0xff));
        cmdList.add((byte) (cmd_len & 0xff));
        // This frame uses the same 0xA2 header as newSyncUserInfo, but this third byte is 4 where
        // that method puts 1 or 2, and the key comes after three zero bytes rather than right
        // after the index.
        cmdList.add((byte) (4 & 0xff));
        // Only the low 8 bits of userIndex are sent. When called from deleteUserWithDefined this
        // is a bitmask, so bits for indices above 8 are dropped.
        cmdList.add((byte) (userIndex & 0xff));
        cmdList.add((byte) 0);
        cmdList.add((byte) 0);
        cmdList.add((byte) 0);
        // Element 1 of the two-byte conversion goes first and element 0 second, the same order
        // newSyncUserInfo uses for key and height.
        cmdList.add((byte) (key[1] & 0xff));
        cmdList.add((byte) (key[0] & 0xff));
        cmdList.add((byte) 0);
        cmdList.add((byte) 0);
        listCheckSum(cmdList);
        mCMDNotify.setData(ConvertUtils.listToBytes(cmdList));
        QNLogUtils.logAndWrite(TAG, "deleteUser: " + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(cmdList)));
        bleManager.addWspCmd(mCMDNotify);
    }

    @Override
    public void deleteUserWithDefined(ArrayList<VisitUser> list) {
        // Builds a bitmask with bit (index - 1) set for each user, so indices 1 and 3 give 0b101 =
        // 5. Indices of zero or less are skipped, and duplicates set the same bit again. An empty
        // list yields 0, which is still sent.
        int value = 0;
        for (VisitUser mVisitUser : list) {
            if (mVisitUser.getUserIndex() > 0) {
                value = (1 << (mVisitUser.getUserIndex() - 1)) | value;
            }
        }
        // The mask travels in the userIndex slot, and the key argument plays no part in the frame.
        deleteUser(value, 0);
    }

    @Override
    public void deleteUser(ArrayList<VisitUser> array) {
    }

    @Override
    public void readWeightSupport() {

    }

    @Override
    public void readBodySupport() {

    }

    @Override
    public void readWeight() {

    }

    @Override
    public void readBody() {
    }

    @Override
    public void sendWIFIData(byte[] data) {
        // Data goes as given to the ...ffa3 UUID. No header, length or checksum is added, so any
        // framing has to be in data already.
        WspCmd mWspCmd = new WspCmd();
        mWspCmd.setUuid("0000ffa3-0000-1000-8000-00805f9b34fb");
        mWspCmd.setData(data);
        QNLogUtils.logAndWrite(TAG, "发送WIFI配置或者服务配置数据命令：" + ConvertUtils.bytesToHexStr(data));
        bleManager.addWspCmd(mWspCmd);
    }

    @Override
    public void readWeightUnit() {

    }

    @Override
    public void writeWeightUnit(int unit) {
        WspCmd mCMDNotify = new WspCmd();
        mCMDNotify.setUuid("0000ffa1-0000-1000-8000-00805f9b34fb");
        List<Byte> cmdList = new ArrayList<>();
        cmdList.add((byte) 0xa6);
        // The frame is the header, length 5, a zero byte, the unit and the checksum, which is five
        // bytes in all.
        cmdList.add((byte) 5);
        cmdList.add((byte) 0);
        cmdList.add((byte) (unit & 0xff));
        int sum = 0;
        // Summing the signed bytes gives the same low byte as an unsigned sum. For unit 1,
        // 0xA6+0x05+0x00+0x01 = 0xAC, and the (byte) cast keeps that low byte, matching
        // listCheckSum.
        for (int i = 0; i < cmdList.size(); i++) {
            sum = sum + cmdList.get(i);
        }
        cmdList.add((byte) sum);

        mCMDNotify.setData(ConvertUtils.listToBytes(cmdList));
        QNLogUtils.logAndWrite(TAG, "发送设置体重单位命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(cmdList)));
        bleManager.addWspCmd(mCMDNotify);
    }

    @Override
    public void queryWifiConnectStatus() {

    }

    @Override
    public void notifyScaleDelayDisconnectTime() {

    }

    @Override
    public void updateScaleMeasureRecord(int i, double v) {

    }

    @Override
    public void setScaleLocationInfo(String province, String city) {

    }

    @Override
    public void setScaleUserName(int userIndex, int userKey, String nickName) {

    }

    @Override
    public void setScaleControlIndicate(int indicateControl, IndicateConfig indicateConfig) {

    }

    @Override
    public void startOTA(int length, long crc) {

    }

    @Override
    public void startBleOTA(int length, long crc) {

    }

    @Override
    public void readSN() {

    }

    @Override
    public void startWifiScan() {
        WspCmd mCMDNotify = new WspCmd();
        mCMDNotify.setUuid("0000ffa3-0000-1000-8000-00805f9b34fb");
        List<Byte> cmdList = new ArrayList<>();
        // This yields the four-byte frame 55 04 01 5A, where 0x55+0x04+0x01 = 0x5A is the
        // checksum.
        cmdList.add((byte) 0x55);
        cmdList.add((byte) 4);
        cmdList.add((byte) 1);
        int sum = 0;
        for (int i = 0; i < cmdList.size(); i++) {
            sum = sum + cmdList.get(i);
        }
        cmdList.add((byte) sum);

        mCMDNotify.setData(ConvertUtils.listToBytes(cmdList));
        QNLogUtils.logAndWrite(TAG, "开启wifi扫描命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(cmdList)));
        bleManager.addWspCmd(mCMDNotify);
    }

    @Override
    public void writeWifiReply(byte ssidLength) {
        WspCmd mCMDNotify = new WspCmd();
        mCMDNotify.setUuid("0000ffa3-0000-1000-8000-00805f9b34fb");
        List<Byte> cmdList = new ArrayList<>();
        cmdList.add((byte) 0x57);
        cmdList.add((byte) 4);
        // The SSID length given by the caller is the only payload byte.
        cmdList.add((byte) (ssidLength & 0xff));
        int sum = 0;
        for (int i = 0; i < cmdList.size(); i++) {
            sum = sum + cmdList.get(i);
        }
        cmdList.add((byte) sum);

        mCMDNotify.setData(ConvertUtils.listToBytes(cmdList));
        QNLogUtils.logAndWrite(TAG, "回复秤端扫描WIFI：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(cmdList)));
        bleManager.addWspCmd(mCMDNotify);
    }

    @Override
    public void writeWifiScanOver() {
        WspCmd mCMDNotify = new WspCmd();
        mCMDNotify.setUuid("0000ffa3-0000-1000-8000-00805f9b34fb");
        List<Byte> cmdList = new ArrayList<>();
        // The layout matches startWifiScan with header 0x59 and payload 1, so the checksum is
        // 0x5E.
        cmdList.add((byte) 0x59);
        cmdList.add((byte) 4);
        cmdList.add((byte) 1);
        int sum = 0;
        for (int i = 0; i < cmdList.size(); i++) {
            sum = sum + cmdList.get(i);
        }
        cmdList.add((byte) sum);

        mCMDNotify.setData(ConvertUtils.listToBytes(cmdList));
        QNLogUtils.logAndWrite(TAG, "回复秤端收到wifi结束扫描：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(cmdList)));
        bleManager.addWspCmd(mCMDNotify);
    }

    @Override
    public void playVoiceBroadcast(int voiceBroadCastType) {
    }

    @Override
    public void setUserVoiceBroadcast(VoiceBroadcastConfig broadcastConfig) {
    }

    /**
     * 新协议同步用户信息
     */
    public void newSyncUserInfo(BleUser mBleUser) {
        // A gender of 1 is sent as 0, and every other value is sent as 1.
        int _gender = mBleUser.getGender() == 1 ? 0 : 1;
        int _age = mBleUser.calcAge();
        // Height is multiplied by ten before it is split into two bytes, so 170 becomes 1700
        // (0x06A4).
        byte[] _height = ConvertUtils.int2Bytes(mBleUser.getHeight() * 10, 2);
        int _algrithm = mBleUser.getAlgorithm();

        int _visitor = 0;
        int _index = 0;
        byte _key_h = 0;
        byte _key_l = 0;
        // Three cases fill the visitor flag, index and key. Visitor mode sends flag 2, index 0xAA
        // and the fixed key bytes 0F 27. A non-positive index sends flag 1 with index 0 and the
        // user's key. A positive index sends flag 2 with that index and the user's key.
        if (mBleUser.isVisitorMode()) {
            _visitor = 2;
            _index = 0xAA;
            _key_h = (byte) 0x0f;
            _key_l = (byte) 0x27;

        } else {
            if (mBleUser.getUserIndex() <= 0) {
                _visitor = 1;
                byte[] keyBytes = ConvertUtils.int2Bytes(mBleUser.getUserKey(), 2);
                _key_h = keyBytes[1];
                _key_l = keyBytes[0];

            } else {
                _visitor = 2;
                _index = mBleUser.getUserIndex();
                byte[] keyBytes = ConvertUtils.int2Bytes(mBleUser.getUserKey(), 2);
                _key_h = keyBytes[1];
                _key_l = keyBytes[0];
            }
        }

        byte head = (byte) 0xA2;
        // Eleven bytes are added below, and the checksum makes 12.
        byte cmd_len = 12;
        WspCmd mCMDNotify = new WspCmd();
        mCMDNotify.setUuid("0000ffa1-0000-1000-8000-00805f9b34fb");
        List<Byte> cmdList = new ArrayList<>();
        cmdList.add((byte) (head & 0xff));
        cmdList.add((byte) (cmd_len & 0xff));
        cmdList.add((byte) (_visitor & 0xff));
        cmdList.add((byte) (_index & 0xff));
        cmdList.add((byte) (_key_h & 0xff));
        cmdList.add((byte) (_key_l & 0xff));
        cmdList.add((byte) (_gender & 0xff));
        cmdList.add((byte) (_height[1] & 0xff));
        cmdList.add((byte) (_height[0] & 0xff));
        // Age and algorithm are each cut to their low 8 bits, so only values 0 to 255 arrive
        // intact.
        cmdList.add((byte) (_age & 0xff));
        cmdList.add((byte) (_algrithm & 0xff));
        listCheckSum(cmdList);
        mCMDNotify.setData(ConvertUtils.listToBytes(cmdList));
        QNLogUtils.logAndWrite(TAG, "同步用户信息: " +  ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(cmdList)));

        bleManager.addWspCmd(mCMDNotify);
    }

    @Override
    public void readWspDeviceInfo() {

    }

    /**
     * Appends the low byte of the sum of every byte already in the list. Because the checksum
     * covers all of them, callers add it as the final byte.
     */
    private void listCheckSum(List<Byte> cmdList) {
        int sum = 0;
        for (int i = 0; i < cmdList.size(); i++) {
            sum = sum + cmdList.get(i);
        }
        cmdList.add((byte) (sum & 0xff));
    }
}
