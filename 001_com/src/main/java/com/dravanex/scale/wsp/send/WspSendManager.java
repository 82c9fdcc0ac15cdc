/*
 * Builds command packets for a scale and hands each one, as a WspCmd holding a target
 * characteristic UUID and optional data bytes, to the AddWSPCmd given to the constructor; no
 * method waits for a reply or returns a value. Each method that sends data follows one path:
 * create a WspCmd, fill a raw List with Byte values, flatten it with ConvertUtils.listToBytes, log
 * it in hex and queue it. Writes to the 00002axx characteristics carry bare fields with no
 * checksum, and their multi-byte fields are little-endian. Every payload built here for 0000ffe2,
 * and the three wifi-scan replies on 0000fff2, end in a one-byte additive checksum. syncUserInfo
 * and deleteUser queue several commands in a fixed order, with the visit command first.
 */
package com.dravanex.scale.wsp.send;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.CmdBuilder;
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
 * Stateless apart from the queue reference, so each call builds a fresh WspCmd and nothing carries
 * over between calls.
 */
public class WspSendManager implements WspSend {
    private static final String TAG = "WspSendManager";
    /**
     * Sole destination for every command built here; commands reach it in the order the methods
     * are called.
     */
    private AddWSPCmd scaleWspBleManager;//体脂蓝牙数据管理类

    /**
     * Not null-checked, so a null manager only fails with a NullPointerException at the first
     * addWspCmd call.
     */
    public WspSendManager(AddWSPCmd scaleWspBleManager) {
        this.scaleWspBleManager = scaleWspBleManager;
    }

    /**
     * 同步时间
     */
    @Override
    public void syncTime(Date date) {
        // UUIDs of the form 0000xxxx-0000-1000-8000-00805f9b34fb are 16-bit Bluetooth identifiers
        // placed on the Bluetooth base UUID.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a2b-0000-1000-8000-00805f9b34fb");

        // Raw list of autoboxed Byte values; the checksum loops elsewhere rely on every element
        // being a Byte when they cast back to byte.
        List data = new ArrayList();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Setting the zone after setTime keeps the same instant but makes every field read below
        // come out in UTC rather than the device's default zone.
        calendar.setTimeZone(new SimpleTimeZone(0, "UTC"));

        int year = calendar.get(Calendar.YEAR);

        // Calendar numbers Sunday as 1 through Saturday as 7, so subtracting 1 gives Monday=1 …
        // Saturday=6 and Sunday=0, which the next check turns into 7.
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (week == 0) {
            week = 7;
        }

        // Year goes low byte first: for 2024 (0x07E8) the payload starts E8 07, and the whole
        // packet is ten bytes.
        data.add((byte) (year & 0xFF));
        data.add((byte) ((year >> 8) & 0xFF));//年
        // Calendar.MONTH is zero-based, hence the +1 so January is sent as 1.
        data.add((byte) (calendar.get(Calendar.MONTH) + 1));//月
        data.add((byte) calendar.get(Calendar.DAY_OF_MONTH));//日
        data.add((byte) calendar.get(Calendar.HOUR_OF_DAY));//时
        data.add((byte) calendar.get(Calendar.MINUTE));//分
        data.add((byte) calendar.get(Calendar.SECOND));//秒
        data.add((byte) week);//周
        data.add((byte) 0);//时区
        data.add((byte) 0);//时区

        wspCmd.setData(ConvertUtils.listToBytes(data));
        QNLogUtils.logAndWrite(TAG, "同步时间命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        QNLogUtils.logAndWrite(TAG, "同步时间命令:" + calendar.getTime().getTime());
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 注册用户
     *
     * @param profileType 用户类型
     */
    @Override
    public void registerUser(int profileType) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a9f-0000-1000-8000-00805f9b34fb");
        List data = new ArrayList();

        // Three-byte payload: 0x01, then profileType as a little-endian 16-bit value, so
        // profileType 0x0102 gives 01 02 01.
        data.add((byte) 0x01);//注册索引
        data.add((byte) (profileType & 0xFF));//用户类型
        data.add((byte) ((profileType >> 8) & 0xFF));//用户类型
        wspCmd.setData(ConvertUtils.listToBytes(data));
        QNLogUtils.logAndWrite(TAG, "注册用户命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 同步用户信息
     *
     * @param info
     */
    @Override
    public void syncUserInfo(UserInfo info) {
        // Queues seven commands in this order, all tagged with info's user index: visit with the
        // key, then gender, height, birthday, age and algorithm, and finally the 0x13 control
        // command.
        QNLogUtils.logAndWrite(TAG, "设置用户信息如下命令");
        visitUser(info.getUserIndex(), info.getKey());
        setUserGender(info.getUserIndex(), info.getGender());
        setUserHeight(info.getUserIndex(), info.getHeight());
        setUserBirthDay(info.getUserIndex(), info.getDate());
        setUserAge(info.getUserIndex(), info.getAge());
        setUserAlgorithm(info.getUserIndex(), info.getAlgorithm(), info.getSportLevel());
        scaleControl(info);// 用户通知秤显示的测量参数
    }

    /**
     * Payload is 13, ctrlWr, userNum, ctrlValue and the checksum; each int is cut to its low 8
     * bits by the byte cast.
     */
    @Override
    public void scaleControl(UserInfo info) {
        int userNum = info.getUserIndex();
        int ctrlWr = info.getCtrlWr();
        int ctrlValue = info.getCtrlValue();

        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        List data = new ArrayList();

        data.add((byte) 0x13);//命令
        data.add((byte) ctrlWr);
        data.add((byte) userNum);
        data.add((byte) ctrlValue);

        // 校验位

        int sum = 0;
        // Adding signed bytes and casting the total to byte gives the same result as the low 8
        // bits of the unsigned sum, e.g. 0x13+0x01+0x01+0x00 = 0x15.
        for (int i = 0; i < data.size(); i++) {
            sum += (byte) data.get(i);
        }
        data.add((byte) sum);
        wspCmd.setData(ConvertUtils.listToBytes(data));
        QNLogUtils.logAndWrite(TAG, "scaleControl:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 访问用户
     *
     * @param userIndex
     * @param key
     */
    @Override
    public void visitUser(int userIndex, int key) {
        WspCmd wspCmd = new WspCmd();
        // The user index is stored on the WspCmd itself as well as in the payload.
        wspCmd.setUserIndex(userIndex);
        wspCmd.setUuid("00002a9f-0000-1000-8000-00805f9b34fb");

        List data = new ArrayList();
        // Payload is 02, userIndex, then the 16-bit key little-endian: key 0x1234 gives 02 idx 34
        // 12.
        data.add((byte) 0x02);
        data.add((byte) userIndex);
        data.add((byte) (key & 0xFF));
        data.add((byte) ((key >> 8) & 0xFF));

        wspCmd.setData(ConvertUtils.listToBytes(data));
        QNLogUtils.logAndWrite(TAG, "访问用户命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 设置用户性别
     *
     * @param gender 性别
     */
    @Override
    public void setUserGender(int userIndex, int gender) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a8c-0000-1000-8000-00805f9b34fb");

        wspCmd.setUserIndex(userIndex);

        List data = new ArrayList();
        // Single byte with no range check; only the low 8 bits of gender are sent.
        data.add((byte) gender);
        wspCmd.setData(ConvertUtils.listToBytes(data));
        QNLogUtils.logAndWrite(TAG, "设置用户性别命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 设置用户身高
     *
     * @param height 用户身高 [40,240]
     */
    @Override
    public void setUserHeight(int userIndex, int height) {

        // Clamps to [40, 240]: 30 becomes 40 and 250 becomes 240, each with a log line; in-range
        // values pass unchanged.
        if (height < 40) {
            QNLogUtils.logAndWrite(TAG, "设置用户身高，用户身高为" + height + ",改为40");
            height = 40;
        } else if (height > 240) {
            QNLogUtils.logAndWrite(TAG, "设置用户身高，用户身高为" + height + ",改为240");
            height = 240;
        }

        WspCmd wspCmd = new WspCmd();
        wspCmd.setUserIndex(userIndex);
        wspCmd.setUuid("00002a8e-0000-1000-8000-00805f9b34fb");

        List data = new ArrayList();
        // Two bytes little-endian; since the value is at most 240 the high byte is always 00, e.g.
        // 175 gives AF 00.
        data.add((byte) (height & 0xFF));
        data.add((byte) ((height >> 8) & 0xFF));

        wspCmd.setData(ConvertUtils.listToBytes(data));

        QNLogUtils.logAndWrite(TAG, "设置用户身高命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void setUserBirthDay(int userIndex, Date birthdayDate) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUserIndex(userIndex);
        wspCmd.setUuid("00002a85-0000-1000-8000-00805f9b34fb");

        // Unlike syncTime, no zone is set here, so year, month and day come from the device's
        // default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(birthdayDate);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        List data = new ArrayList();
        // Four bytes: year little-endian, then 1-based month and day, so 15 March 1990 gives C6 07
        // 03 0F.
        data.add((byte) (year & 0xFF));
        data.add((byte) ((year >> 8) & 0xFF));
        data.add((byte) month);
        data.add((byte) day);

        wspCmd.setData(ConvertUtils.listToBytes(data));

        QNLogUtils.logAndWrite(TAG, "设置用户出生日期命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void setUserAge(int userIndex, int age) {

        // Clamps to [3, 80]: 1 becomes 3 and 95 becomes 80; the result always fits the single byte
        // sent.
        if (age < 3) {
            QNLogUtils.logAndWrite(TAG, "设置用户年龄，用户年龄为" + age + ",改为3岁");
            age = 3;
        } else if (age > 80) {
            QNLogUtils.logAndWrite(TAG, "设置用户年龄，用户年龄为" + age + ",改为80岁");
            age = 80;
        }

        WspCmd wspCmd = new WspCmd();
        wspCmd.setUserIndex(userIndex);
        wspCmd.setUuid("00002a80-0000-1000-8000-00805f9b34fb");

        List data = new ArrayList();
        data.add((byte) age);

        wspCmd.setData(ConvertUtils.listToBytes(data));

        QNLogUtils.logAndWrite(TAG, "设置用户年龄命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void setUserAlgorithm(int userIndex, int algorithm, int sportLevel) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUserIndex(userIndex);
        wspCmd.setUuid("00002aff-0000-1000-8000-00805f9b34fb");

        List data = new ArrayList();
        // Two bytes, algorithm then sportLevel, each cut to its low 8 bits with no range check.
        data.add((byte) algorithm);
        data.add((byte) sportLevel);


        wspCmd.setData(ConvertUtils.listToBytes(data));

        QNLogUtils.logAndWrite(TAG, "设置用户算法命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void deleteUser(int userIndex, int key) {
        // The visit command is queued first so it reaches the queue ahead of the delete for the
        // same user.
        visitUser(userIndex, key);

        WspCmd wspCmd = new WspCmd();
        wspCmd.setUserIndex(userIndex);
        wspCmd.setUuid("00002a9f-0000-1000-8000-00805f9b34fb");

        List data = new ArrayList();

        // The payload is the single byte 03 and holds no index or key; those travel only in the
        // visit command queued just before and in this WspCmd's userIndex field.
        data.add((byte) 0x3);

        wspCmd.setData(ConvertUtils.listToBytes(data));
        QNLogUtils.logAndWrite(TAG, "删除用户命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void deleteUserWithDefined(ArrayList<VisitUser> users) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        // Bit (index − 1) is set for each user, so users 1 and 3 give 0b101 = 0x05; indexes of 0
        // or below are skipped.
        int deleteUserBiFo = 0;
        for (VisitUser user : users) {
            if (user.getUserIndex() > 0) {
                deleteUserBiFo = deleteUserBiFo | (1 << (user.getUserIndex() - 1));
            }
        }

        List data = new ArrayList();

        data.add((byte) 0x5);
        // Only the low 16 bits are sent, so only indexes 1 to 16 can appear in the payload; users
        // 1 and 3 give 05 05 00 0A, and an empty list gives 05 00 00 05.
        data.add((byte) (deleteUserBiFo & 0xFF));//低八位
        data.add((byte) ((deleteUserBiFo >> 8) & 0xFF));//高八位
        int sum = 0;
        for (int i = 0; i < data.size(); i++) {
            sum += (byte) data.get(i);
        }

        data.add((byte) sum);
        wspCmd.setData(ConvertUtils.listToBytes(data));
        QNLogUtils.logAndWrite(TAG, "自定义协议删除用户命令:" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void deleteUser(ArrayList<VisitUser> users) {
        for (VisitUser user : users) {
            deleteUser(user.getUserIndex(), user.getKey());
        }
    }

    @Override
    public void readWeightSupport() {
        // No data is set, so this command carries only the target UUID; what the queue does with a
        // data-less command is up to AddWSPCmd.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a9e-0000-1000-8000-00805f9b34fb");
        QNLogUtils.logAndWrite(TAG, "读取体重支持特征命令");
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void readBodySupport() {
        // Carries only the UUID, like readWeightSupport.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a9b-0000-1000-8000-00805f9b34fb");
        QNLogUtils.logAndWrite(TAG, "读取人体成分支持特征命令");
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void readWeight() {
        // UUID-only command; the log message calls it enabling weight data.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a9d-0000-1000-8000-00805f9b34fb");
        QNLogUtils.logAndWrite(TAG, "使能体重数据命令");
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void readBody() {
        // UUID-only command; the log message calls it enabling body-composition data.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a9c-0000-1000-8000-00805f9b34fb");
        QNLogUtils.logAndWrite(TAG, "使能人体成分数据命令");
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void sendWIFIData(byte[] data) {
        // The caller's bytes are queued as given, with no checksum or framing added here, and a
        // null array is queued too.
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000fff2-0000-1000-8000-00805f9b34fb");
        wspCmd.setData(data);
        // only the length is logged, the payload may carry WiFi credentials
        QNLogUtils.logAndWrite(TAG, "发送WIFI配置或者服务配置数据命令：length=" + (data == null ? 0 : data.length));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void readWeightUnit() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        List data = new ArrayList();
        // Fixed packet 03 01 00 04, where the last byte is the checksum 0x03+0x01+0x00.
        data.add((byte) 0x03);
        data.add((byte) 0x01);
        data.add((byte) 0x00);

        int sum = 0;
        for (int i = 0; i < data.size(); i++) {
            sum += (byte) data.get(i);
        }
        data.add((byte) sum);
        wspCmd.setData(ConvertUtils.listToBytes(data));

        QNLogUtils.logAndWrite(TAG, "发送读取体重单位命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void writeWeightUnit(int unit) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        List data = new ArrayList();
        // Second byte 0x00 here against 0x01 in readWeightUnit; unit 1 gives 03 00 01 04.
        data.add((byte) 0x03);
        data.add((byte) 0x00);
        data.add((byte) unit);

        int sum = 0;
        for (int i = 0; i < data.size(); i++) {
            sum += (byte) data.get(i);
        }
        data.add((byte) sum);
        wspCmd.setData(ConvertUtils.listToBytes(data));

        QNLogUtils.logAndWrite(TAG, "发送设置体重单位命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void queryWifiConnectStatus() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000fff2-0000-1000-8000-00805f9b34fb");

        // Framing and any check byte come from CmdBuilder.buildCmd rather than from the local
        // checksum loop used by the other commands.
        byte[] data = CmdBuilder.buildCmd(0x76, 0x01);

        wspCmd.setData(data);
        QNLogUtils.logAndWrite(TAG, "查询WIFI连接命令：" + ConvertUtils.bytesToHexStr(data));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void notifyScaleDelayDisconnectTime() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        List data = new ArrayList();
        // Fixed packet 06 01 00 07 once the checksum is added.
        data.add((byte) 0x06);//命令
        data.add((byte) 0x01);//注册ID
        data.add((byte) 0x00);

        int sum = 0;
        for (int i = 0; i < data.size(); i++) {
            sum += (byte) data.get(i);
        }
        data.add((byte) sum);
        wspCmd.setData(ConvertUtils.listToBytes(data));
        QNLogUtils.logAndWrite(TAG, "通知秤息屏连接时间：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void updateScaleMeasureRecord(int number, double weight) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        // Weight is divided by 0.05 and the cast truncates toward zero, e.g. 60.52 gives 1210.4,
        // then 1210 = 0x04BA.
        int weightBamg = (int) (weight / 0.05);

        // Low byte first, so 1210 is sent as BA 04; counts of 65536 or more lose their upper bits.
        int byte0 = ((weightBamg) & 0xFF);
        int byte1 = ((weightBamg >> 8) & 0xFF);

        List data = new ArrayList();
        data.add((byte) 0x07);//命令
        data.add((byte) number);//最新测量记录的用户序号
        data.add((byte) byte0);//体重低八位
        data.add((byte) byte1);//体重高八位

        int sum = 0;
        for (int i = 0; i < data.size(); i++) {
            sum += (byte) data.get(i);
        }
        data.add((byte) sum);
        wspCmd.setData(ConvertUtils.listToBytes(data));
        QNLogUtils.logAndWrite(TAG, "更新用户最新测量记录：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void setScaleLocationInfo(String longitude, String latitude) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        List data = new ArrayList();
        data.add((byte) 0x08);//命令

        // Latitude bytes go before longitude, the reverse of the parameter order, and no length or
        // separator byte sits between them, so the two strings' lengths alone set the layout.
        byte[] latitudes = ConvertUtils.strToAscii(latitude);
        for (int i = 0; i < latitudes.length; i++) {
            data.add((byte) latitudes[i]);
        }

        byte[] longitudes = ConvertUtils.strToAscii(longitude);
        for (int i = 0; i < longitudes.length; i++) {
            data.add((byte) longitudes[i]);
        }

        int sum = 0;
        for (int i = 0; i < data.size(); i++) {
            sum += (byte) data.get(i);
        }
        data.add((byte) sum);
        wspCmd.setData(ConvertUtils.listToBytes(data));
        QNLogUtils.logAndWrite(TAG, "设置秤端位置信息：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        QNLogUtils.logAndWrite(TAG, "longitude=" + longitude + "，latitude=" + latitude);
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void setScaleUserName(int number, int nameLength, String name) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        List data = new ArrayList();
        data.add((byte) 0x09);//命令
        data.add((byte) number);//用户序号
        // The length byte is capped at 5, but it comes from the nameLength argument rather than
        // from the name string.
        if (nameLength > 5) {
            nameLength = 5;
        }
        data.add((byte) nameLength);//名字长度

        // The name is upper-cased before conversion, and at most its first five characters are
        // copied, so "alexander" contributes only the bytes of "ALEXA".
        name = name.toUpperCase();
        int length = name.length();
        // An empty name adds no bytes, leaving the packet as 09, number, length and checksum.
        if (length > 0) {
            byte[] userNames = ConvertUtils.strToAscii(name);
            if (name.length() > 5) {
                length = 5;
            } else {
                length = name.length();
            }
            for (int i = 0; i < length; i++) {
                data.add((byte) userNames[i]);
            }
        }

        int sum = 0;
        for (int i = 0; i < data.size(); i++) {
            sum += (byte) data.get(i);
        }
        data.add((byte) sum);
        wspCmd.setData(ConvertUtils.listToBytes(data));
        QNLogUtils.logAndWrite(TAG, "设置秤端用户名：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 设置/读取秤端控制显示指标
     *
     * @param userIndex      用户序号
     * @param indicateConfig
     */
    @Override
    public void setScaleControlIndicate(int userIndex, IndicateConfig indicateConfig) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        // Ten flags map to bits 0 to 9: user name, BMI, bone, fat, muscle, water, heart rate,
        // weather, weight extension and sound.
        int data0 = 0;
        if (indicateConfig.isShowUserName()) {
            data0 = data0 | (1 << 0);
        }
        if (indicateConfig.isShowBmi()) {
            data0 = data0 | (1 << 1);
        }
        if (indicateConfig.isShowBone()) {
            data0 = data0 | (1 << 2);
        }
        if (indicateConfig.isShowFat()) {
            data0 = data0 | (1 << 3);

        }
        if (indicateConfig.isShowMuscle()) {
            data0 = data0 | (1 << 4);
        }
        if (indicateConfig.isShowWater()) {
            data0 = data0 | (1 << 5);
        }
        if (indicateConfig.isShowHeartRate()) {
            data0 = data0 | (1 << 6);
        }
        if (indicateConfig.isShowWeather()) {
            data0 = data0 | (1 << 7);
        }

        if (indicateConfig.isWeightExtend()) {
            data0 = data0 | (1 << 8);
        }
        if (indicateConfig.isSound()) {
            data0 = data0 | (1 << 9);
        }

        List data = new ArrayList();
        data.add((byte) 0x0a);//命令
        data.add((byte) userIndex);//用户序号
        // Low byte first; shift binds tighter than &, so data0 >> 8 & 0xFF is the high byte. User
        // name, fat and sound give 0x209, sent as 09 02.
        data.add((byte) (data0 & 0xFF));
        data.add((byte) (data0 >> 8 & 0xFF));

        int sum = 0;
        for (int i = 0; i < data.size(); i++) {
            sum += (byte) data.get(i);
        }
        data.add((byte) sum);
        wspCmd.setData(ConvertUtils.listToBytes(data));
        QNLogUtils.logAndWrite(TAG, "APP设置/读取秤端控制显示指标：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * @param otaMode ota模式
     * @param otaSize 数据包大小
     */
    @Override
    public void startOTA(int otaMode, long otaSize) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        List data = new ArrayList();
        // Packet is 04, 01, otaMode, otaSize as four big-endian bytes, then the checksum.
        data.add((byte) 0x04);//命令
        data.add((byte) 0x01);//注册ID

        data.add((byte) otaMode);

        // 0xFF000000 is a negative int that widens to a long mask keeping bits 24 and up; the byte
        // cast then keeps bits 24 to 31 only. Size 0x00012345 is sent as 00 01 23 45.
        data.add((byte) (((otaSize) & 0xFF000000) >> 24));
        data.add((byte) (((otaSize) & 0x00FF0000) >> 16));
        data.add((byte) (((otaSize) & 0x0000FF00) >> 8));
        data.add((byte) (((otaSize) & 0x000000FF) >> 0));

        int sum = 0;
        for (int i = 0; i < data.size(); i++) {
            sum += (byte) data.get(i);
        }
        data.add((byte) sum);
        wspCmd.setData(ConvertUtils.listToBytes(data));
        QNLogUtils.logAndWrite(TAG, "设置OTA命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void readSN() {
        WspCmd wspCmd = new WspCmd();
        // UUID-only command that the log describes as reading the serial number.
        wspCmd.setUuid("00002a25-0000-1000-8000-00805f9b34fb");
        QNLogUtils.logAndWrite(TAG, "读取SN命令");
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void startWifiScan() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000fff2-0000-1000-8000-00805f9b34fb");

        List data = new ArrayList();
        // The length byte 0x04 counts the whole packet including the checksum, giving 55 04 01 5A.
        data.add((byte) 0x55);//1字节：命令字
        data.add((byte) 0x04);//1字节：数据包长度
        data.add((byte) 0x01);//1字节：注册ID

        int sum = 0;
        for (int i = 0; i < data.size(); i++) {
            sum += (byte) data.get(i);
        }
        data.add((byte) sum);
        wspCmd.setData(ConvertUtils.listToBytes(data));
        QNLogUtils.logAndWrite(TAG, "开启wifi扫描命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void writeWifiReply(byte state) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000fff2-0000-1000-8000-00805f9b34fb");

        List data = new ArrayList();
        data.add((byte) 0x57);//1字节：命令字
        data.add((byte) 0x04);//1字节：数据包长度
        // The caller's byte is added directly and autoboxed to Byte, so it passes the checksum
        // loop like the casted values.
        data.add(state);

        int sum = 0;
        for (int i = 0; i < data.size(); i++) {
            sum += (byte) data.get(i);
        }
        data.add((byte) sum);
        wspCmd.setData(ConvertUtils.listToBytes(data));
        QNLogUtils.logAndWrite(TAG, "回复秤端扫描WIFI：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void writeWifiScanOver() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000fff2-0000-1000-8000-00805f9b34fb");

        List data = new ArrayList();
        // Fixed packet 59 04 01 5E once the checksum is added.
        data.add((byte) 0x59);//1字节：命令字
        data.add((byte) 0x04);//1字节：数据包长度
        data.add((byte) 0x01);//1字节：注册ID

        int sum = 0;
        for (int i = 0; i < data.size(); i++) {
            sum += (byte) data.get(i);
        }
        data.add((byte) sum);
        wspCmd.setData(ConvertUtils.listToBytes(data));
        QNLogUtils.logAndWrite(TAG, "回复秤端收到wifi结束扫描：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * 播放语音
     *
     * @param voiceId 语音编号
     */
    @Override
    public void playVoiceBroadcast(int voiceId) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        List data = new ArrayList();
        // Packet is 0E, voiceId, 00 and the checksum, so voiceId 3 gives 0E 03 00 11.
        data.add((byte) 0x0e);
        data.add((byte) voiceId);
        data.add((byte) 0x00);

        int sum = 0;
        for (int i = 0; i < data.size(); i++) {
            sum += (byte) data.get(i);
        }
        data.add((byte) sum);
        wspCmd.setData(ConvertUtils.listToBytes(data));
        QNLogUtils.logAndWrite(TAG, "APP控制固定语音播放命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void setUserVoiceBroadcast(VoiceBroadcastConfig config) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        List data = new ArrayList();
        data.add((byte) 0x0f);
        // Mute is sent as 0x00 and unmuted as 0x01, the inverse of the flag's truth value.
        if (config.isMute()) {
            data.add((byte) 0x00);
        } else {
            data.add((byte) 0x01);
        }

        // A user index of 0 or below is replaced by 0xFF.
        if (config.getUserIndex() > 0) {
            data.add((byte) config.getUserIndex());
        } else {
            //默认为0xFF
            data.add((byte) 0xFF);
        }

        data.add((byte) config.getVoiceStyle());

        // Four voice flags use bits 0 to 3: weight, body fat, weight trend and distance to the
        // target weight.
        int voiceConfig = 0;
        if (config.isVoiceWeight()) {
            voiceConfig |= (1 << 0);
        }
        if (config.isVoiceBodyfat()) {
            voiceConfig |= (1 << 1);
        }
        if (config.isVoiceWeightTrend()) {
            voiceConfig |= (1 << 2);
        }
        if (config.isVoiceWeightTargetDistance()) {
            voiceConfig |= (1 << 3);
        }

        // Unlike the indicator mask in setScaleControlIndicate, this field is sent high byte
        // first; with only bits 0 to 3 used, the high byte is always 00.
        data.add((byte) ((voiceConfig >> 8) & 0xFF));
        data.add((byte) (voiceConfig & 0xFF));

        data.add((byte) config.getWeightType());
        data.add((byte) config.getWeightTrend());
        // Target weight is multiplied by 100 and truncated, then sent big-endian: 55.5 gives 5550
        // = 0x15AE, sent as 15 AE; values above 655.35 lose their upper bits.
        int destWeight = (int) (config.getDestWeight() * 100);

        data.add((byte) ((destWeight >> 8) & 0xFF));
        data.add((byte) (destWeight & 0xFF));
        // The packet is twelve bytes once the checksum is added.
        data.add((byte) config.getDestWeighSchedule());

        int sum = 0;
        for (int i = 0; i < data.size(); i++) {
            sum += (byte) data.get(i);
        }
        data.add((byte) sum);
        wspCmd.setData(ConvertUtils.listToBytes(data));
        QNLogUtils.logAndWrite(TAG, "设置用户语音功能：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void readWspDeviceInfo() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        List data = new ArrayList();
        // The last byte 0x11 is the checksum written out by hand (0x10+0x01+0x00), so a change to
        // the first three bytes must also change it.
        data.add((byte) 0x10);
        data.add((byte) 0x01);
        data.add((byte) 0x00);
        data.add((byte) 0x11);
        wspCmd.setData(ConvertUtils.listToBytes(data));
        QNLogUtils.logAndWrite(TAG, "读取WSP设备支持信息：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    @Override
    public void reset() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        List data = new ArrayList();
        // The trailing 0x12 is the hand-written checksum 0x11+0x01+0x00.
        data.add((byte) 0x11);
        data.add((byte) 0x01);
        data.add((byte) 0x00);
        data.add((byte) 0x12);
        wspCmd.setData(ConvertUtils.listToBytes(data));
        QNLogUtils.logAndWrite(TAG, "reset：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }

    /**
     * @param otaMode ota模式
     * @param otaSize 数据包大小
     */
    @Override
    public void startBleOTA(int otaMode, long otaSize) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

        List data = new ArrayList();
        // Same layout as startOTA (command, 01, mode, big-endian four-byte size, checksum) but
        // with command byte 0x12, and each byte is taken by shifting and then masking.
        data.add((byte) 0x12);//命令
        data.add((byte) 0x01);//注册ID

        data.add((byte) otaMode);
        data.add((byte) ((otaSize >> 24) & 0xFF));
        data.add((byte) ((otaSize >> 16) & 0xFF));
        data.add((byte) ((otaSize >> 8) & 0xFF));
        data.add((byte) ((otaSize) & 0xFF));

        int sum = 0;
        for (int i = 0; i < data.size(); i++) {
            sum += (byte) data.get(i);
        }
        data.add((byte) sum);
        wspCmd.setData(ConvertUtils.listToBytes(data));
        QNLogUtils.logAndWrite(TAG, "startBleOTA：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(data)));
        scaleWspBleManager.addWspCmd(wspCmd);
    }
}
