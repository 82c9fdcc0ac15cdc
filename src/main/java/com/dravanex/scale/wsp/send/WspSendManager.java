/*
 * Builds the byte payloads for a Bluetooth body-composition scale and hands each one, tagged with
 * a characteristic UUID, to the AddWSPCmd given at construction through addWspCmd; nothing is
 * written to the radio here. Standard 16-bit characteristics (0x2Axx) carry raw field values,
 * mostly low byte first. The vendor characteristics 0000ffe2 and 0000fff2 carry a command byte and
 * its arguments, usually followed by a checksum equal to the low byte of the sum of all earlier
 * bytes. Some methods compose others: syncUserInfo and deleteUser queue visitUser before their own
 * writes, while totalCustomSet and offerOverwriteResistanceData dispatch to single-command
 * builders. Commands reach the sink in call order, so the caller decides the sequence the scale
 * receives.
 */
package com.dravanex.scale.wsp.send;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.model.EightResistanceData;
import com.dravanex.scale.model.IndicateConfig;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WspCmd;
import com.dravanex.scale.model.WspSupportFuction;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.ble.AddWSPCmd;
import com.dravanex.scale.wsp.model.recieve.OverwriteResistanceData;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.scale.wsp.model.send.VoiceBroadcastConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

/**
 * 发送命令管理
 */

public class WspSendManager implements WspSend {

    /**
     * Log tag used by every log line in the class except playVoiceBroadcast, which passes the same
     * text as a literal.
     */
    private static final String TAG = "WspSendManager";
    /**
     * Sink for every built command; it is set once in the constructor, and each method that builds
     * a command ends by calling its addWspCmd.
     */
    private AddWSPCmd scaleWspBleManager;


    /**
     * Stores the sink as given; a null sink is only noticed when the first command is queued,
     * where the call throws NullPointerException.
     */
    public WspSendManager(AddWSPCmd scaleWspBleManager) {
        this.scaleWspBleManager = scaleWspBleManager;
    }

    /**
     * 同步时间信息
     *
     * @param date 时间
     */
    @Override
    public void syncTime(Date date) {
        // Ten-byte payload for the standard Current Time characteristic 0x2A2B: year low, year
        // high, month, day, hour, minute, second, weekday, then two zero bytes.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a2b-0000-1000-8000-00805f9b34fb");

        List<Byte> dataList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Changing the zone after setTime keeps the same instant but makes every field read below
        // come out in UTC, so the scale gets UTC wall-clock time whatever the phone's zone is;
        // without this line local time would be sent.
        calendar.setTimeZone(new SimpleTimeZone(0, "UTC"));
        int year = calendar.get(Calendar.YEAR);

        // Calendar numbers Sunday 1 through Saturday 7; subtracting one and turning 0 into 7
        // yields Monday 1 through Sunday 7, so a Sunday gives 1 - 1 = 0 and goes out as 7.
        int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        int weekday = day == 0 ? 7 : day;
        // Year is split low byte first; only its lower 16 bits survive.
        dataList.add((byte) (year & 0xff));
        dataList.add((byte) (year >> 8 & 0xff));
        // Calendar months are zero-based, hence the +1 so January goes out as 1.
        dataList.add((byte) (calendar.get(Calendar.MONTH) + 1));
        dataList.add((byte) calendar.get(Calendar.DAY_OF_MONTH));
        dataList.add((byte) calendar.get(Calendar.HOUR_OF_DAY));
        dataList.add((byte) calendar.get(Calendar.MINUTE));
        dataList.add((byte) calendar.get(Calendar.SECOND));
        dataList.add((byte) weekday);
        // The two zero bytes fill the fraction-of-second and adjust-reason fields that close the
        // standard Current Time layout.
        dataList.add((byte) 0x00);
        dataList.add((byte) 0x00);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "同步时间命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        // Second log line records the instant as epoch milliseconds, which does not depend on the
        // zone set above.
        QNLogUtils.logAndWrite(TAG, "同步时间命令:" + calendar.getTime().getTime());
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 注册用户
     *
     * @param registerKey 用户key
     */
    @Override
    public void registerUser(int registerKey) {
        // Three bytes on the standard User Control Point 0x2A9F: op 0x01, then the 16-bit key low
        // byte first. Key 0x1234 goes out as 01 34 12, and any key bits above 16 are dropped.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a9f-0000-1000-8000-00805f9b34fb");

        List<Byte> dataList = new ArrayList<>();
        dataList.add((byte) 0x01);
        dataList.add((byte) (registerKey & 0xff));
        dataList.add((byte) (registerKey >> 8 & 0xff));

        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "注册用户命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 同步用户信息
     *
     * @param userInfo 用户信息实体类
     */
    @Override
    public void syncUserInfo(UserInfo userInfo) {
        // Queues six commands in a fixed order, with visitUser first using the same index and key,
        // then gender, height, birth date, age and algorithm. Every per-user command also carries
        // the index through setUserIndex. This is the same visit-then-act order deleteUser uses.
        QNLogUtils.logAndWrite(TAG, "设置用户信息如下命令");
        visitUser(userInfo.getUserIndex(), userInfo.getKey());
        setUserGender(userInfo.getUserIndex(), userInfo.getGender());
        setUserHeight(userInfo.getUserIndex(), userInfo.getHeight());
        setUserBirthDay(userInfo.getUserIndex(), userInfo.getDate());
        setUserAge(userInfo.getUserIndex(), userInfo.getAge());
        setUserAlgorithm(userInfo.getUserIndex(), userInfo.getAlgorithm(), userInfo.getSportLevel());
    }

    /**
     * 秤端显示控制
     *
     * @param userInfo 用户信息实体类
     */
    @Override
    public void scaleControl(UserInfo userInfo) {
        // Payload is 0x13, ctrlWr, userIndex, ctrlValue and a checksum. Each value is cast to one
        // byte, so only its low 8 bits are sent.
        int userIndex = userInfo.getUserIndex();
        int ctrlWr = userInfo.getCtrlWr();
        int ctrlValue = userInfo.getCtrlValue();
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        List<Byte> dataList = new ArrayList<>();
        dataList.add((byte) 0x13);
        dataList.add((byte) ctrlWr);
        dataList.add((byte) userIndex);
        dataList.add((byte) ctrlValue);

        // The sum runs over signed byte values, yet its low byte equals that of the unsigned sum.
        // For ctrlWr 1, index 2 and value 3 the bytes are 13 01 02 03 and the checksum is 0x19.
        // For bytes 0x80 and 0x90, the signed sum -240 and the unsigned sum 272 both truncate to
        // 0x10.
        int valSum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            valSum += dataList.get(i);
        }
        dataList.add((byte) valSum);

        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "scaleControl:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * Fixed layout of op 0x14, flag, 0x00 and checksum, so hiding sends 14 01 00 15 and showing
     * sends 14 00 00 14.
     */
    @Override
    public void isHideWeight(boolean isHiddenWeight) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        List<Byte> dataList = new ArrayList<>();
        dataList.add((byte) 0x14);
        dataList.add((byte) (isHiddenWeight ? 0x01 : 0x00));
        dataList.add((byte) 0x00);
        int valSum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            valSum += dataList.get(i);
        }
        dataList.add((byte) valSum);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "isHideWeight:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * Same layout as isHideWeight under op 0x15: 15 01 00 16 when the flag is true, 15 00 00 15
     * otherwise.
     */
    @Override
    public void isCloseHeartRate(boolean isCloseHeartRate) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        List<Byte> dataList = new ArrayList<>();
        dataList.add((byte) 0x15);
        dataList.add((byte) (isCloseHeartRate ? 0x01 : 0x00));
        dataList.add((byte) 0x00);
        int valSum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            valSum += dataList.get(i);
        }
        dataList.add((byte) valSum);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "isCloseHeartRate:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * Same layout under op 0x20: 20 01 00 21 when the flag is true, 20 00 00 20 otherwise.
     */
    @Override
    public void isBleTransfer(boolean isBleTransfer) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        List<Byte> dataList = new ArrayList<>();
        dataList.add((byte) 0x20);
        dataList.add((byte) (isBleTransfer ? 0x01 : 0x00));
        dataList.add((byte) 0x00);
        int valSum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            valSum += dataList.get(i);
        }
        dataList.add((byte) valSum);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "isBleTransfer:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * Queues only the commands whose support flag is set, in the fixed order display switch, hide
     * weight, heart rate, BLE transfer. If no flag is set, nothing is queued, and settings in
     * userInfo for unsupported features are ignored.
     */
    @Override
    public void totalCustomSet(UserInfo userInfo, WspSupportFuction support) {
        if (support.isSupportDisSwitch()) {
            scaleControl(userInfo);
        }

        if (support.isSupportHideWeight()) {
            isHideWeight(userInfo.isHideWeight());
        }

        if (support.isSupportCloseHeartRate()) {
            isCloseHeartRate(userInfo.isCloseHeartRate());
        }

        if (support.isSupportBleTransfer()) {
            isBleTransfer(userInfo.isBleTransfer());
        }
    }

    /**
     * 访问用户
     *
     * @param userIndex   用户编号
     * @param registerKey 用户key
     */
    @Override
    public void visitUser(int userIndex, int registerKey) {
        // Four bytes on 0x2A9F: 02, index, key low, key high. Index 3 with key 0x0102 gives 02 03
        // 02 01. The index also travels on the command object through setUserIndex.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUserIndex(userIndex);
        wspCmd.setUuid("00002a9f-0000-1000-8000-00805f9b34fb");
        List<Byte> dataList = new ArrayList<>();
        dataList.add((byte) 0x02);
        dataList.add((byte) userIndex);
        dataList.add((byte) (registerKey & 0xff));
        dataList.add((byte) (registerKey >> 8 & 0xff));

        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "访问用户命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * @param gender 设置用户性别
     */
    @Override
    public void setUserGender(int id, int gender) {
        // One byte on the standard Gender characteristic 0x2A8C; the int is cast, so only its low
        // 8 bits are sent and no range check is made.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a8c-0000-1000-8000-00805f9b34fb");
        wspCmd.setUserIndex(id);

        List<Byte> dataList = new ArrayList<>();
        dataList.add((byte) gender);

        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "设置用户性别命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * @param height 设置用户身高，单位cm，超出40~240时取边界值
     */
    @Override
    public void setUserHeight(int id, int height) {
        // The log line records the value the caller asked for before it is replaced by the nearer
        // bound.
        if (height < 40) {
            QNLogUtils.logAndWrite(TAG, "设置用户身高，用户身高为" + height + ",改为40");
            height = 40;
        } else if (height > 240) {
            QNLogUtils.logAndWrite(TAG, "设置用户身高，用户身高为" + height + ",改为240");
            height = 240;
        }
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUserIndex(id);
        wspCmd.setUuid("00002a8e-0000-1000-8000-00805f9b34fb");

        List<Byte> dataList = new ArrayList<>();
        // Sent low byte first on 0x2A8E, so 175 goes out as AF 00. A requested 30 is raised to 40
        // and goes out as 28 00. After clamping the high byte is always 00.
        dataList.add((byte) (height & 0xff));
        dataList.add((byte) (height >> 8 & 0xff));

        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "设置用户身高命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 设置用户生日
     *
     * @param date 用户生日
     */
    @Override
    public void setUserBirthDay(int id, Date date) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUserIndex(id);
        wspCmd.setUuid("00002a85-0000-1000-8000-00805f9b34fb");
        // Unlike syncTime, this calendar keeps the default time zone, so year, month and day are
        // read as local calendar fields. The payload on 0x2A85 is year low, year high, month
        // (1-based) and day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        List<Byte> dataList = new ArrayList<>();
        dataList.add((byte) (year & 0xff));
        dataList.add((byte) (year >> 8 & 0xff));
        dataList.add((byte) month);
        dataList.add((byte) dayOfMonth);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "设置用户出生日期命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 设置用户年龄
     *
     * @param age 用户年龄
     */
    @Override
    public void setUserAge(int id, int age) {
        // Only a lower bound applies, so ages under 3 become 3. There is no upper clamp, and the
        // byte cast keeps the low 8 bits, so 300 goes out as 0x2C.
        if (age < 3) {
            QNLogUtils.logAndWrite(TAG, "设置用户年龄，用户年龄为" + age + ",改为3岁");
            age = 3;
        }
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUserIndex(id);
        wspCmd.setUuid("00002a80-0000-1000-8000-00805f9b34fb");

        List<Byte> dataList = new ArrayList<>();
        dataList.add((byte) age);


        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "设置用户年龄命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 设置用户算法配置
     *
     * @param algorithm  算法
     * @param sportLevel 运动等级
     */
    @Override
    public void setUserAlgorithm(int id, int algorithm, int sportLevel) {
        // Two single-byte fields, algorithm then sport level, on characteristic 0x2AFF; each keeps
        // only its low 8 bits.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUserIndex(id);
        wspCmd.setUuid("00002aff-0000-1000-8000-00805f9b34fb");
        List<Byte> dataList = new ArrayList<>();
        dataList.add((byte) algorithm);
        dataList.add((byte) sportLevel);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "设置用户算法命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }


    /**
     * 删除用户
     *
     * @param userIndex   用户编号
     * @param registerKey 用户key
     */
    @Override
    public void deleteUser(int userIndex, int registerKey) {
        //先访问用户，再发送删除命令
        visitUser(userIndex, registerKey);

        // The delete payload is the bare op 0x03 with no index or key in it. The index rides only
        // on the command object, and the user is chosen by the visit queued just before, as the
        // existing comment requires.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUserIndex(userIndex);
        wspCmd.setUuid("00002a9f-0000-1000-8000-00805f9b34fb");
        List<Byte> dataList = new ArrayList<>();
        dataList.add((byte) 0x03);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "删除用户命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }


    /**
     * 自定义协议删除用户，编号n的用户对应掩码第n-1位
     *
     * @param list 需要删除的用户列表
     */
    @Override
    public void deleteUserWithDefined(ArrayList<VisitUser> list) {
        // Builds a 16-bit mask in which user n sets bit n-1. Users 1 and 3 give 0b101 = 5, sent as
        // 05 05 00 0A. Indexes of 0 or below are skipped, duplicates set the same bit once, and an
        // empty list sends 05 00 00 05.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        int ctrlKey = 0;
        //选择用户
        for (VisitUser item : list) {
            // Only bits 0 to 15 go out, so indexes 17 to 32 set bits that are dropped. From 33
            // upward Java keeps only the low five bits of the shift count, so index 33 sets bit 0
            // like user 1.
            if (item.getUserIndex() > 0)
                ctrlKey |= 1 << (item.getUserIndex() - 1);
        }


        List<Byte> dataList = new ArrayList<>();
        dataList.add((byte) 0x05);
        dataList.add((byte) (ctrlKey & 0xff));
        dataList.add((byte) (ctrlKey >> 8 & 0xff));

        int valSum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            valSum += dataList.get(i);
        }
        dataList.add((byte) valSum);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "自定义协议删除用户命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * @param list 需要删除的用户编号列表
     */
    @Override
    public void deleteUserByIndexes(List<Integer> list) {
        // Same mask and payload as deleteUserWithDefined, but built from plain index numbers; a
        // null element throws NullPointerException when it is unboxed to int.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        int ctrlKey = 0;
        //选择用户
        for (int index : list) {
            if (index > 0)
                ctrlKey |= 1 << (index - 1);
        }

        List<Byte> dataList = new ArrayList<>();
        dataList.add((byte) 0x05);
        dataList.add((byte) (ctrlKey & 0xff));
        dataList.add((byte) (ctrlKey >> 8 & 0xff));

        int valSum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            valSum += dataList.get(i);
        }
        dataList.add((byte) valSum);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "自定义协议删除用户命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }


    /**
     * 删除列表中的用户
     */
    @Override
    public void deleteUser(ArrayList<VisitUser> list) {
        // Each entry queues two commands, a visit and then a delete, so n users give 2n commands
        // with each user's pair kept together.
        for (VisitUser item : list) {
            deleteUser(item.getUserIndex(), item.getKey());
        }
    }

    /**
     * 读取体重特征控制命令
     */
    @Override
    public void readWeightSupport() {
        // No payload is set: the command carries only the standard Weight Scale Feature UUID
        // 0x2A9E, and the receiving side decides how to execute it.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a9e-0000-1000-8000-00805f9b34fb");
        QNLogUtils.logAndWrite(TAG, "读取体重支持特征命令");
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 读取人体成分特征控制命令
     */
    @Override
    public void readBodySupport() {
        // Same payload-less form, using the standard Body Composition Feature UUID 0x2A9B.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a9b-0000-1000-8000-00805f9b34fb");
        QNLogUtils.logAndWrite(TAG, "读取人体成分支持特征命令");
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 使能称重特征
     */
    @Override
    public void readWeight() {
        // Payload-less command on the standard Weight Measurement UUID 0x2A9D.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a9d-0000-1000-8000-00805f9b34fb");
        QNLogUtils.logAndWrite(TAG, "使能体重数据命令");
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 使能人体成分特征
     */
    @Override
    public void readBody() {
        // Payload-less command on the standard Body Composition Measurement UUID 0x2A9C.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a9c-0000-1000-8000-00805f9b34fb");
        QNLogUtils.logAndWrite(TAG, "使能人体成分数据命令");
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    // ###WIFI命令###


    /**
     * 发送WIFI数据命令
     *
     * @param nwkParam WIFI配置或服务配置数据
     */
    @Override
    public void sendWIFIData(byte[] nwkParam) {
        // The caller's array is attached unchanged on 0000fff2, with no command byte or checksum
        // added, so it must arrive fully framed. A null array is passed on and logged as length 0.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000fff2-0000-1000-8000-00805f9b34fb");
        wspCmd.setData(nwkParam);
        // 配置数据可能含有WIFI密码，只记录长度
        QNLogUtils.logAndWrite(TAG, "发送WIFI配置或者服务配置数据命令：" + (nwkParam == null ? 0 : nwkParam.length));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 读取体重单位
     */
    @Override
    public void readWeightUnit() {
        // Shares op 0x03 with writeWeightUnit, and the second byte tells the two apart: 1 here and
        // 0 there. The frame is always 03 01 00 04.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        List<Byte> dataList = new ArrayList<>();
        dataList.add((byte) 0x03);
        dataList.add((byte) 0x01);
        dataList.add((byte) 0x00);

        int valSum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            valSum += dataList.get(i);
        }
        dataList.add((byte) valSum);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "发送读取体重单位命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 设置体重单位
     *
     * @param unit 单位
     */
    @Override
    public void writeWeightUnit(int unit) {
        // The unit is cast to one byte after the 03 00 header, so unit 2 gives 03 00 02 05.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        List<Byte> dataList = new ArrayList<>();
        dataList.add((byte) 0x03);
        dataList.add((byte) 0x00);
        dataList.add((byte) unit);

        int valSum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            valSum += dataList.get(i);
        }
        dataList.add((byte) valSum);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "发送设置体重单位命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 查询WIFI连接状态
     */
    @Override
    public void queryWifiConnectStatus() {
        // Framing on 0000fff2 comes entirely from CmdBuilder.buildCmd with 118 and 1; no checksum
        // is appended in this method.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000fff2-0000-1000-8000-00805f9b34fb");
        byte[] cmdParams = CmdBuilder.buildCmd(118, 1);
        wspCmd.setData(cmdParams);
        QNLogUtils.logAndWrite(TAG, "查询WIFI连接命令：" + ConvertUtils.bytesToHexStr(cmdParams));
        scaleWspBleManager.addWspCmd(wspCmd);
    }


    /**
     * 通知秤端息屏连接时间
     */
    @Override
    public void notifyScaleDelayDisconnectTime() {
        // Takes no arguments, so the frame is always 06 01 00 07.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        List<Byte> dataList = new ArrayList<>();
        dataList.add((byte) 0x06);
        dataList.add((byte) 0x01);
        dataList.add((byte) 0x00);
        int valSum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            valSum += dataList.get(i);
        }
        dataList.add((byte) valSum);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "通知秤息屏连接时间：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 更新用户最新测量记录
     *
     * @param index  用户编号
     * @param weight 体重 公斤
     */
    @Override
    public void updateScaleMeasureRecord(int index, double weight) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        // Weight is counted in 0.05 kg steps and truncated toward zero. For 60.03 kg, 60.03 / 0.05
        // = 1200.6 becomes 1200 = 0x04B0, sent as B0 04 after op 0x07 and the index byte. Above
        // 3276.75 kg the value no longer fits in two bytes.
        int weightValue = (int) (weight / 0.05);
        int weightLow = weightValue & 0xFF;
        int weightHigh = weightValue >> 8 & 0xFF;
        List<Byte> dataList = new ArrayList<>();
        dataList.add((byte) 0x07);
        dataList.add((byte) index);
        dataList.add((byte) weightLow);
        dataList.add((byte) weightHigh);

        int valSum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            valSum += dataList.get(i);
        }
        dataList.add((byte) valSum);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "更新用户最新测量记录：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * @param longitude 经度
     * @param latitude  纬度
     */
    @Override
    public void setScaleLocationInfo(String longitude, String latitude) {
        // Latitude bytes come before longitude bytes, although the parameters are declared
        // longitude first. No length or separator byte sits between them, and the checksum covers
        // the op and both strings.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        List<Byte> dataList = new ArrayList<>();
        dataList.add((byte) 0x08);

        byte[] latitudeByte = ConvertUtils.strToAscii(latitude);
        for (int i = 0; i < latitudeByte.length; i++) {
            dataList.add(latitudeByte[i]);
        }

        byte[] longitudeByte = ConvertUtils.strToAscii(longitude);
        for (int i = 0; i < longitudeByte.length; i++) {
            dataList.add(longitudeByte[i]);
        }

        int valSum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            valSum += dataList.get(i);
        }
        dataList.add((byte) valSum);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "设置秤端位置信息：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        // Besides the hex frame, the raw coordinate strings are logged as given.
        QNLogUtils.logAndWrite(TAG, "longitude=" + longitude + "，latitude=" + latitude);
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 设置秤端用户名
     *
     * @param pos     编号
     * @param name    用户名
     * @param strSize 用户名长度
     */
    @Override
    public void setScaleUserName(int pos, int strSize, String name) {
        // Payload is 0x09, pos, a size byte, up to five name characters and the checksum.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        List<Byte> dataList = new ArrayList<>();
        dataList.add((byte) 0x09);
        dataList.add((byte) pos);
        // strSize is capped at 5 but otherwise sent as given. It is not derived from the name, so
        // the size byte and the number of name bytes come from separate inputs.
        if (strSize > 5) {
            strSize = 5;
        }
        dataList.add((byte) strSize);
        // The name is uppercased before conversion, and only its first five characters are
        // appended. An empty name adds no name bytes, so the checksum follows the size byte
        // directly.
        String upperName = name.toUpperCase();
        if (upperName.length() > 0) {
            byte[] nameByte = ConvertUtils.strToAscii(upperName);
            int num = upperName.length() > 5 ? 5 : upperName.length();
            for (int i = 0; i < num; i++) {
                dataList.add(nameByte[i]);
            }
        }
        int valSum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            valSum += dataList.get(i);
        }
        dataList.add((byte) valSum);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "设置秤端用户名：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 设置/读取秤端控制显示指标
     *
     * @param mIndex
     * @param config
     */
    @Override
    public void setScaleControlIndicate(int mIndex,IndicateConfig config) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        // Ten flags are packed into bits 0 to 9, in the order user name, BMI, bone, fat, muscle,
        // water, heart rate, weather, weight extend and sound.
        int ctrlVal = config.isShowUserName()?0x01:0x00;
        ctrlVal|=config.isShowBmi()? 0x01<<1 :0x00;
        ctrlVal|=config.isShowBone()? 0x01<<2 :0x00;
        ctrlVal|=config.isShowFat()? 0x01<<3 :0x00;
        ctrlVal|=config.isShowMuscle()? 0x01<<4 :0x00;
        ctrlVal|=config.isShowWater()? 0x01<<5 :0x00;
        ctrlVal|=config.isShowHeartRate()? 0x01<<6 :0x00;
        ctrlVal|=config.isShowWeather()? 0x01<<7:0x00;
        ctrlVal|=config.isWeightExtend()? 0x01<<8 :0x00;
        ctrlVal|=config.isSound()? 0x01<<9 :0x00;


        List<Byte> dataList = new ArrayList<>();
        dataList.add((byte) 0x0A);
        dataList.add((byte) mIndex);
        // Low byte first: bits 0 to 7 fill the first byte, and weight extend and sound land in
        // bits 0 and 1 of the second. Showing only user name and sound gives 0x201, sent as 01 02.
        dataList.add((byte) (ctrlVal & 0xff));
        dataList.add((byte) (ctrlVal >> 8 & 0xff));


        int valSum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            valSum += dataList.get(i);
        }
        dataList.add((byte) valSum);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "APP设置/读取秤端控制显示指标：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * @param order      第几包数据
     * @param packageNum OTA包大小，按4字节高位在前发送
     */
    @Override
    public void startOTA(int order, long packageNum) {
        // Payload is 04 01, the order byte, packageNum in four bytes high byte first, and the
        // checksum. A size of 0x00012345 goes out as 00 01 23 45.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        List<Byte> dataList = new ArrayList<>();
        dataList.add((byte) 0x04);
        dataList.add((byte) 0x01);
        dataList.add((byte) order);
        // The mask literal is an int widened to long, so it also keeps bits above 31. The byte
        // cast after the shift discards them, leaving exactly bits 24 to 31.
        dataList.add((byte) ((packageNum & 0xff000000) >> 24));
        dataList.add((byte) ((packageNum & 0x00ff0000) >> 16));
        dataList.add((byte) ((packageNum & 0x0000ff00) >> 8));
        dataList.add((byte) (packageNum & 0x000000ff));
        int valSum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            valSum += dataList.get(i);
        }
        dataList.add((byte) valSum);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "设置OTA命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);


    }

    /**
     * 读取SN
     */
    @Override
    public void readSN() {
        // Payload-less command on the standard Serial Number String UUID 0x2A25.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a25-0000-1000-8000-00805f9b34fb");
        QNLogUtils.logAndWrite(TAG, "读取SN命令");
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 开启wifi扫描
     *
     * @param mode 路由模式
     */
    @Override
    public void startWifiScan(int mode) {
        // Japan router mode gives 55 04 02 5B, and any other mode value, including unknown ones,
        // gives 55 04 01 5A.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000fff2-0000-1000-8000-00805f9b34fb");
        List<Byte> dataList = new ArrayList<>();
        //第一个字节0X55
        dataList.add((byte) 0x55);
        //WiFi扫描配置命令 0x04
        dataList.add((byte) 0x04);
        //WiFi扫描模式 日本路由模式为0x02，其余为0x01
        if (mode == WspSupportFuction.ROUTER_MODE_JAPAN) {
            dataList.add((byte) 0x02);
        } else {
            dataList.add((byte) 0x01);
        }

        int valSum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            valSum += dataList.get(i);
        }
        dataList.add((byte) valSum);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "开启wifi扫描 ModeFlag：" + mode);
        QNLogUtils.logAndWrite(TAG, "开启wifi扫描命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 回复秤端扫描WIFI
     *
     * @param reply 回复内容
     */
    @Override
    public void writeWifiReply(byte reply) {
        // The reply byte is passed through unchanged, so reply 0x01 gives 57 04 01 5C.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000fff2-0000-1000-8000-00805f9b34fb");
        List<Byte> dataList = new ArrayList<>();
        //第一个字节0X57
        dataList.add((byte) 0x57);
        //WiFi回复秤端WiFi 配置命令 0x04
        dataList.add((byte) 0x04);
        //回复内容
        dataList.add(reply);

        int valSum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            valSum += dataList.get(i);
        }
        dataList.add((byte) valSum);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "回复秤端扫描WIFI：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 回复秤端wifi扫描结束
     */
    @Override
    public void writeWifiScanOver() {
        // Takes no arguments, so the frame is always 59 04 01 5E.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000fff2-0000-1000-8000-00805f9b34fb");
        List<Byte> dataList = new ArrayList<>();
        //第一个字节0X59
        dataList.add((byte) 0x59);
        //WiFi扫描回复命令 0x04
        dataList.add((byte) 0x04);
        //回复wifi 数据扫描包 01
        dataList.add((byte) 0x01);

        int valSum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            valSum += dataList.get(i);
        }
        dataList.add((byte) valSum);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "回复秤端收到wifi结束扫描：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 播放固定语音
     *
     * @param voiceId 语音编号
     */
    @Override
    public void playVoiceBroadcast(int voiceId) {
        // voiceId is truncated to one byte; voice 3 gives 0E 03 00 11.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        List<Byte> dataList = new ArrayList<>();
        dataList.add((byte) 0x0E);
        dataList.add((byte) voiceId);
        //内容 固定设置为0
        dataList.add((byte) 0x00);

        int valSum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            valSum += dataList.get(i);
        }
        dataList.add((byte) valSum);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite("WspSendManager", "APP控制固定语音播放命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 设置用户语音功能
     *
     * @param broadcastConfig
     */
    @Override
    public void setUserVoiceBroadcast(VoiceBroadcastConfig broadcastConfig) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        // Eleven bytes plus the checksum. Unlike most commands here, the two multi-byte fields
        // below are sent high byte first.
        List<Byte> dataList = new ArrayList<>();
        //设置用户语音功能命令
        dataList.add((byte) 0x0f);
        //静音为0，否则为1
        dataList.add(broadcastConfig.isMute() ? (byte) 0x00 : (byte) 0x01);
        //用户编号
        int userIndex = broadcastConfig.getUserIndex();
        // A user index of 0 or below is sent as 0xFF instead of the value itself.
        if (userIndex > 0) {
            dataList.add((byte) userIndex);
        } else {
            dataList.add((byte) 0xff);
        }
        //语音风格
        dataList.add((byte) broadcastConfig.getVoiceStyle());
        //播报设置
        int voiceSetting = 0;
        // Only bits 0 to 3 can be set, so the high byte sent first is always 0x00. Weight plus
        // body fat yields 0x0003, sent as 00 03.
        voiceSetting |= broadcastConfig.isVoiceWeight() ? 1 : 0;
        voiceSetting |= broadcastConfig.isVoiceBodyfat() ? 1 << 1 : 0;
        voiceSetting |= broadcastConfig.isVoiceWeightTrend() ? 1 << 2 : 0;
        voiceSetting |= broadcastConfig.isVoiceWeightTargetDistance() ? 1 << 3 : 0;
        //播报设置，高字节在前
        dataList.add((byte) ((voiceSetting >> 8) & 0xff));
        dataList.add((byte) ((voiceSetting) & 0xff));
        //测量体重的类型
        dataList.add((byte) broadcastConfig.getWeightType());
        //体重趋势
        dataList.add((byte) broadcastConfig.getWeightTrend());
        //目标体重
        int weightTarget = (int) (broadcastConfig.getDestWeight()*100);
        // Target weight is multiplied by 100 and truncated, so 65.5 becomes 6550 = 0x1996, sent as
        // 19 96. From 655.36 upward the bits above 16 are lost.
        dataList.add((byte) ((weightTarget >> 8) & 0xff));
        dataList.add((byte) ((weightTarget) & 0xff));
        //目标日期
        dataList.add((byte) broadcastConfig.getDestWeighSchedule());
        //计算校验和
        int valSum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            valSum += dataList.get(i);
        }
        // The checksum covers all eleven bytes, including the user byte, whether it holds the
        // index or 0xFF.
        dataList.add((byte) valSum);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "设置用户语音功能：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 读取设备支持信息
     */
    @Override
    public void readWspDeviceInfo() {
        // The checksum 0x11 is written as a literal, not computed; it equals 0x10 + 0x01 + 0x00,
        // so changing any byte above means updating it by hand.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        List<Byte> dataList = new ArrayList<>();
        dataList.add((byte) 0x10);
        dataList.add((byte) 0x01);
        dataList.add((byte) 0x00);
        dataList.add((byte) 0x11);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "读取WSP设备支持信息：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 秤复位
     */
    @Override
    public void reset() {
        // All four bytes are literals, so the checksum byte must be edited together with the three
        // before it.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        List<Byte> dataList = new ArrayList<>();
        //秤复位
        dataList.add((byte) 0x11);
        //长度为1
        dataList.add((byte) 0x01);
        //内容固定为0x00
        dataList.add((byte) 0x00);
        //校验位为0x12 （0x11+0X01）
        dataList.add((byte) 0x12);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "reset：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * @param order      第几包数据
     * @param packageNum 本次OTA包大小
     */
    @Override
    public void startBleOTA(int order, long packageNum) {
        // Same layout as startOTA under op 0x12, shifting before masking. Order 2 with size 0x1000
        // gives 12 01 02 00 00 10 00 and the checksum 0x25.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        List<Byte> dataList = new ArrayList<>();
        //蓝牙升级固件
        dataList.add((byte) 0x12);
        dataList.add((byte) 0x01);
        //第几包数据
        dataList.add((byte) order);
        //本次OTA包大小
        dataList.add((byte) ((packageNum >> 24) & 0xff));
        dataList.add((byte) ((packageNum >> 16) & 0xff));
        dataList.add((byte) ((packageNum >> 8) & 0xff));
        dataList.add((byte) (packageNum & 0xff));

        int valSum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            valSum += dataList.get(i);
        }
        dataList.add((byte) valSum);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "startBleOTA：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }


    /**
     * 发送矫正访客数据
     *
     * @param data
     */
    @Override
    public void sendWspAdjustVisitorData(ScaleMeasuredBean data) {
        // Payload is op 0x16 followed by body fat, BMI and muscle mass, each as a 16-bit value in
        // tenths sent low byte first; no user index is included.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        //体脂率 0.1% 保留一位小数
        int fatValue = (int) (data.getData().getBodyfat() * 10);
        int fatHigh = fatValue >> 8 & 0xff;
        int fatLow = fatValue & 0xff;
        //BMI 0.1
        int bmiValue = (int) (data.getData().getBmi() * 10);
        int bmiHigh = bmiValue >> 8 & 0xff;
        int bmiLow = bmiValue & 0xff;
        //肌肉量 0.1kG
        int muscle = (int) (data.getData().getMuscle() / 100.00 * data.getData().getWeight() * 10.00);
        int muscleHigh = muscle >> 8 & 0xff;
        int muscleLow = muscle & 0xff;

        List<Byte> dataList = new ArrayList<>();
        //矫正访客数据
        dataList.add((byte) 0x16);
        dataList.add((byte) fatLow);
        dataList.add((byte) fatHigh);
        dataList.add((byte) bmiLow);
        dataList.add((byte) bmiHigh);
        dataList.add((byte) muscleLow);
        dataList.add((byte) muscleHigh);
        int valSum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            valSum += dataList.get(i);
        }
        dataList.add((byte) valSum);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "sendAdjustVisitorData：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }


    /**
     * 用覆写电阻数据中的体重更新测量记录
     *
     * @param overwriteResistanceData
     */
    @Override
    public void offerOverwriteResistanceData( OverwriteResistanceData overwriteResistanceData) {
        // Does nothing if the argument or its data is null. Otherwise it forwards only the user
        // index and weight to updateScaleMeasureRecord; the resistance values are not sent here.
        if (overwriteResistanceData != null) {
            EightResistanceData resistanceData = overwriteResistanceData.getData();
            if (resistanceData != null) {
                updateScaleMeasureRecord(overwriteResistanceData.getUserIndex(), resistanceData.getWeight());
            }
        }
    }

    /**
     * 阻抗值覆写
     *
     * @param pack
     * @param overwriteResistanceData
     */
    @Override
    public void overwriteResistance(int pack, OverwriteResistanceData overwriteResistanceData) {
        // Returns without queuing on null input. Any pack value other than 1 or 2 also queues
        // nothing, so the ten resistance values take two calls, one per pack.
        if (overwriteResistanceData == null || overwriteResistanceData.getData() == null) {
            return;
        }
        if (1 == pack) {
            EightResistanceData resistanceData = overwriteResistanceData.getData();

            WspCmd wspCmd = new WspCmd();
            wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
            //LF20
            int lf20 = (int) (resistanceData.getResistanceLF20() * 10);
            int lf20_high = lf20 >> 8 & 0xff;
            int lf20_low = lf20 & 0xff;
            //LF100
            int lf100 = (int) (resistanceData.getResistanceLF100() * 10);
            int lf100_high = lf100 >> 8 & 0xff;
            int lf100_low = lf100 & 0xff;
            //RF20
            int rf20 = (int) (resistanceData.getResistanceRF20() * 10);
            int rf20_high = rf20 >> 8 & 0xff;
            int rf20_low = rf20 & 0xff;
            //RF100
            int rf100 = (int) (resistanceData.getResistanceRF100() * 10);
            int rf100_high = rf100 >> 8 & 0xff;
            int rf100_low = rf100 & 0xff;
            //LH20
            int lh20 = (int) (resistanceData.getResistanceLH20() * 10);
            int lh20_high = lh20 >> 8 & 0xff;
            int lh20_low = lh20 & 0xff;

            List<Byte> dataList = new ArrayList<>();

            // Header 17 21 followed by the user index. Pack 2 uses 17 22, so the second byte tells
            // the halves apart. This half carries LF20, LF100, RF20, RF100 and LH20.
            dataList.add((byte) 0x17);
            dataList.add((byte) 0x21);
            dataList.add((byte) overwriteResistanceData.getUserIndex());
            dataList.add((byte) lf20_low);
            dataList.add((byte) lf20_high);
            dataList.add((byte) lf100_low);
            dataList.add((byte) lf100_high);
            dataList.add((byte) rf20_low);
            dataList.add((byte) rf20_high);
            dataList.add((byte) rf100_low);
            dataList.add((byte) rf100_high);
            dataList.add((byte) lh20_low);
            dataList.add((byte) lh20_high);

            int valSum = 0;
            for (int i = 0; i < dataList.size(); i++) {
                valSum += dataList.get(i);
            }
            dataList.add((byte) valSum);
            wspCmd.setData(ConvertUtils.listToBytes(dataList));
            QNLogUtils.logAndWrite(TAG, "overwriteResistance pack1：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
            scaleWspBleManager.addWspCmd(wspCmd);
        } else if (2 == pack) {
            EightResistanceData resistanceData = overwriteResistanceData.getData();
            WspCmd wspCmd = new WspCmd();
            wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
            //LH100
            int lh100 = (int) (resistanceData.getResistanceLH100() * 10);
            int lh100_high = lh100 >> 8 & 0xff;
            int lh100_low = lh100 & 0xff;
            //RH20
            int rh20 = (int) (resistanceData.getResistanceRH20() * 10);
            int rh20_high = rh20 >> 8 & 0xff;
            int rh20_low = rh20 & 0xff;
            //RH100
            int rh100 = (int) (resistanceData.getResistanceRH100() * 10);
            int rh100_high = rh100 >> 8 & 0xff;
            int rh100_low = rh100 & 0xff;
            //T20
            int t20 = (int) (resistanceData.getResistanceT20() * 10);
            int t20_high = t20 >> 8 & 0xff;
            int t20_low = t20 & 0xff;
            //T100
            int t100 = (int) (resistanceData.getResistanceT100() * 10);
            int t100_high = t100 >> 8 & 0xff;
            int t100_low = t100 & 0xff;

            List<Byte> dataList = new ArrayList<>();

            dataList.add((byte) 0x17);
            dataList.add((byte) 0x22);
            dataList.add((byte) overwriteResistanceData.getUserIndex());
            dataList.add((byte) lh100_low);
            dataList.add((byte) lh100_high);
            dataList.add((byte) rh20_low);
            dataList.add((byte) rh20_high);
            dataList.add((byte) rh100_low);
            dataList.add((byte) rh100_high);
            dataList.add((byte) t20_low);
            dataList.add((byte) t20_high);
            dataList.add((byte) t100_low);
            dataList.add((byte) t100_high);

            int valSum = 0;
            for (int i = 0; i < dataList.size(); i++) {
                valSum += dataList.get(i);
            }
            dataList.add((byte) valSum);
            wspCmd.setData(ConvertUtils.listToBytes(dataList));
            QNLogUtils.logAndWrite(TAG, "overwriteResistance pack2：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
            scaleWspBleManager.addWspCmd(wspCmd);
        }

    }


    /**
     * 控制脂肪的测量方式
     *
     * @param isSetElec  为false时置第0位
     * @param isSetVisit 为true时置第1位
     */
    @Override
    public void setFatMeasurementSwitch(boolean isSetElec, boolean isSetVisit) {


        // The two flags combine into one byte. isSetElec false with isSetVisit true gives 0x03 and
        // the frame 19 03 1C, while isSetElec true with isSetVisit false gives 19 00 19.
        int fat = 0;
        fat |= isSetElec ? 0x00 : 0x01;
        fat |= isSetVisit ? 0x01 << 1 : 0x00;

        List<Byte> dataList = new ArrayList<>();

        // The checksum follows the flag byte directly, so the whole frame is three bytes.
        dataList.add((byte) 0x19);
        dataList.add((byte) fat);

        int valSum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            valSum += dataList.get(i);
        }
        dataList.add((byte) valSum);
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNLogUtils.logAndWrite(TAG, "setFatMeasurementSwitch：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));

        scaleWspBleManager.addWspCmd(wspCmd);

    }

}
