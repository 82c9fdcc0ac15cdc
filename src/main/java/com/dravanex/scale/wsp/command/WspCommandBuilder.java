/*
 * Encodes scale commands as WspCmd objects and hands each to the WspCommandSender given at
 * construction. Each method picks a characteristic UUID, packs its arguments into a byte array
 * with multi-byte numbers low byte first, logs the bytes in hex and sends at once; the read and
 * enable commands carry a UUID only. Some methods send several commands in a fixed order: user
 * info and delete both issue a visit command for the user first, and the list delete repeats the
 * single delete per user. No state is kept between calls besides the sender.
 */
package com.dravanex.scale.wsp.command;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.model.WspCmd;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.ble.WspCommandSender;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

/**
 * @Description WSP命令编码及下发
 */

public class WspCommandBuilder {
    /**
     * Receives every command this class builds, in the order the methods call sendCommand.
     */
    private WspCommandSender bleSender;

    public WspCommandBuilder(WspCommandSender bleSender) {
        this.bleSender = bleSender;
    }

    /**
     * 同步时间命令
     *
     * @param date
     */
    public void sendSyncTimeCommand(Date date) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a2b-0000-1000-8000-00805f9b34fb");
        List<Byte> bytes = new ArrayList<>();

        Calendar now = Calendar.getInstance();
        now.setTime(date);
        // The time zone is set after setTime, so the instant is kept and every field read below is
        // in UTC rather than the device's local zone.
        now.setTimeZone(new SimpleTimeZone(0, "UTC")); // 设置时区为UTC

        int year = now.get(Calendar.YEAR);
        // Calendar numbers Sunday as 1 and Saturday as 7; subtracting one and mapping the 0 to 7
        // gives Monday 1 through Sunday 7, e.g. a Monday (2) becomes 1 and a Sunday (1) becomes 7.
        int dayOfWeek = now.get(Calendar.DAY_OF_WEEK) - 1;
        if (dayOfWeek == 0) {
            dayOfWeek = 7;
        }
        // Ten bytes: the year low byte first, the month converted from Calendar's 0-based value to
        // 1 to 12, day, hour, minute, second, weekday, then two zero bytes.
        bytes.add((byte) (year & 0xff));
        bytes.add((byte) ((year >> 8) & 0xff));
        bytes.add((byte) (now.get(Calendar.MONTH) + 1));
        bytes.add((byte) (now.get(Calendar.DAY_OF_MONTH)));
        bytes.add((byte) (now.get(Calendar.HOUR_OF_DAY)));
        bytes.add((byte) (now.get(Calendar.MINUTE)));
        bytes.add((byte) (now.get(Calendar.SECOND)));
        bytes.add((byte) dayOfWeek);
        bytes.add((byte) 0);
        bytes.add((byte) 0);
        wspCmd.setData(ConvertUtils.listToBytes(bytes));

        QNLogUtils.logAndWrite("同步时间命令:", ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(bytes)));
        QNLogUtils.logAndWrite("同步时间命令:", now.getTime().getTime());

        bleSender.sendCommand(wspCmd);
    }

    /**
     * 注册用户命令
     */
    public void registerUserCommand(int userIndex) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a9f-0000-1000-8000-00805f9b34fb");
        List<Byte> bytes = new ArrayList<>();
        // Opcode 0x01 then the index as two bytes low first, so index 2 gives 01 02 00.
        bytes.add((byte) 0x01);
        bytes.add((byte) (userIndex & 0xff));
        bytes.add((byte) ((userIndex >> 8) & 0xff));
        wspCmd.setData(ConvertUtils.listToBytes(bytes));

        QNLogUtils.logAndWrite("注册用户命令:", ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(bytes)));

        bleSender.sendCommand(wspCmd);
    }

    /**
     * 用户信息下发
     *
     * @param info
     */
    public void sendUserInfoCommands(UserInfo info) {

        QNLogUtils.logAndWrite("设置用户信息如下命令");
        // The visit command goes first, and every following setting carries the same user index;
        // six commands are sent for one call.
        visitUserCommand(info.getUserIndex(), info.getKey());
        setUserGenderCommand(info.getUserIndex(), info.getGender());
        setUserHeightCommand(info.getUserIndex(), info.getHeight());
        setUserBirthdayCommand(info.getUserIndex(), info.getDate());
        setUserAgeCommand(info.getUserIndex(), info.getAge());
        setUserAlgorithmCommand(info.getUserIndex(), info.getAlgorithm(), info.getSportLevel());

    }

    /**
     * 访问用户命令
     *
     * @param index
     * @param key
     */
    public void visitUserCommand(int index, int key) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUserIndex(index);
        wspCmd.setUuid("00002a9f-0000-1000-8000-00805f9b34fb");
        List<Byte> bytes = new ArrayList<>();
        // Opcode 0x02, the index cast to a single byte, then the key low byte first, so key 0x1234
        // with index 1 gives 02 01 34 12.
        bytes.add((byte) 0x02);
        bytes.add((byte) index);
        bytes.add((byte) (key & 0xff));
        bytes.add((byte) ((key >> 8) & 0xff));
        wspCmd.setData(ConvertUtils.listToBytes(bytes));

        QNLogUtils.logAndWrite("访问用户命令:", ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(bytes)));

        bleSender.sendCommand(wspCmd);
    }

    /**
     * 设置用户性别
     *
     * @param index
     * @param gender
     */
    public void setUserGenderCommand(int index, int gender) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a8c-0000-1000-8000-00805f9b34fb");
        wspCmd.setUserIndex(index);
        List<Byte> bytes = new ArrayList<>();
        bytes.add((byte) gender);
        wspCmd.setData(ConvertUtils.listToBytes(bytes));

        QNLogUtils.logAndWrite("设置用户性别命令:", ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(bytes)));

        bleSender.sendCommand(wspCmd);
    }

    /**
     * 设置用户身高，范围80～240
     *
     * @param index
     * @param height
     */
    public void setUserHeightCommand(int index, int height) {
        // Out-of-range heights are logged and clamped to 80..240 instead of rejected, e.g. 300 is
        // sent as 240 and 50 as 80; the value then goes out as two bytes low first, so 170 becomes
        // AA 00.
        if (height < 80){
            QNLogUtils.logAndWrite("设置用户身高，用户身高为"+height+",改为80");
            height = 80;
        } else if (height > 240){
            QNLogUtils.logAndWrite("设置用户身高，用户身高为"+height+",改为240");
            height = 240;
        }
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUserIndex(index);
        wspCmd.setUuid("00002a8e-0000-1000-8000-00805f9b34fb");
        List<Byte> bytes = new ArrayList<>();
        bytes.add((byte) (height & 0xff));
        bytes.add((byte) ((height >> 8) & 0xff));
        wspCmd.setData(ConvertUtils.listToBytes(bytes));

        QNLogUtils.logAndWrite("设置用户身高命令:", ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(bytes)));

        bleSender.sendCommand(wspCmd);
    }

    /**
     * 设置用户生日
     *
     * @param index
     * @param date
     */
    public void setUserBirthdayCommand(int index, Date date) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUserIndex(index);
        wspCmd.setUuid("00002a85-0000-1000-8000-00805f9b34fb");

        // Unlike the time sync, the date is read in the default time zone of Calendar.getInstance,
        // so year, month and day follow local time.
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);

        int year = instance.get(Calendar.YEAR);
        int month = instance.get(Calendar.MONTH) + 1;
        int day = instance.get(Calendar.DAY_OF_MONTH);

        List<Byte> bytes = new ArrayList<>();
        bytes.add((byte) (year & 0xff));
        bytes.add((byte) ((year >> 8) & 0xff));
        bytes.add((byte) month);
        bytes.add((byte) day);
        wspCmd.setData(ConvertUtils.listToBytes(bytes));

        QNLogUtils.logAndWrite("设置用户出生日期命令:", ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(bytes)));

        bleSender.sendCommand(wspCmd);
    }

    /**
     * 设置用户年龄，范围3~80
     *
     * @param index
     * @param age
     */
    public void setUserAgeCommand(int index, int age) {
        // Ages below 3 or above 80 are logged and clamped to those bounds, e.g. 2 is sent as 3 and
        // 95 as 80, as one byte.
        if (age < 3){
            QNLogUtils.logAndWrite("设置用户年龄，用户年龄为"+age+",改为3岁");
            age = 3;
        } else if (age > 80){
            QNLogUtils.logAndWrite("设置用户年龄，用户年龄为"+age+",改为80岁");
            age = 80;
        }
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUserIndex(index);
        wspCmd.setUuid("00002a80-0000-1000-8000-00805f9b34fb");

        List<Byte> bytes = new ArrayList<>();
        bytes.add((byte) age);
        wspCmd.setData(ConvertUtils.listToBytes(bytes));

        QNLogUtils.logAndWrite("设置用户年龄命令:", ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(bytes)));

        bleSender.sendCommand(wspCmd);
    }

    /**
     * 设置用户算法
     *
     * @param index
     * @param algorithm
     * @param sportLevel
     */
    public void setUserAlgorithmCommand(int index, int algorithm, int sportLevel) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUserIndex(index);
        wspCmd.setUuid("00002aff-0000-1000-8000-00805f9b34fb");

        List<Byte> bytes = new ArrayList<>();
        // Algorithm and sport level are each cast to one byte with no range check, so only their
        // low eight bits reach the device.
        bytes.add((byte) algorithm);
        bytes.add((byte) sportLevel);
        wspCmd.setData(ConvertUtils.listToBytes(bytes));

        QNLogUtils.logAndWrite("设置用户算法命令:", ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(bytes)));

        bleSender.sendCommand(wspCmd);
    }

    /**
     * 删除用户命令
     *
     * @param index
     * @param key
     */
    public void deleteUserCommand(int index, int key) {
        // The visit command is sent first, then the opcode 0x03 alone on the same UUID, so one
        // delete costs two sendCommand calls.
        visitUserCommand(index, key);

        WspCmd wspCmd = new WspCmd();
        wspCmd.setUserIndex(index);
        wspCmd.setUuid("00002a9f-0000-1000-8000-00805f9b34fb");
        List<Byte> bytes = new ArrayList<>();
        bytes.add((byte) 0x03);
        wspCmd.setData(ConvertUtils.listToBytes(bytes));

        QNLogUtils.logAndWrite("删除用户命令:", ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(bytes)));

        bleSender.sendCommand(wspCmd);
    }

    /**
     * 删除用户命令（自定义协议）
     *
     * @param users
     */
    public void deleteUserDefinedCommand(ArrayList<VisitUser> users) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        int userBit = 0;
        // Each user with index 1 or above sets bit index-1 in a mask; indexes 0 and below are
        // skipped, and an empty list leaves the mask 0.
        for (VisitUser user : users) {
            if (user.getUserIndex() > 0) {
                userBit = userBit | (1 << (user.getUserIndex() - 1));
            }
        }

        List<Byte> bytes = new ArrayList<>();
        // Frame: opcode 0x05, the mask low byte first, then a checksum byte. Users 1 and 3 give
        // mask 0b101 = 5, bytes 05 05 00 and checksum 0x0A.
        bytes.add((byte) 0x05);
        bytes.add((byte) (userBit & 0xff));
        bytes.add((byte) ((userBit >> 8) & 0xff));

        int cs = 0;
        // Summing the signed bytes and keeping the low eight bits gives the same checksum as an
        // unsigned sum modulo 256.
        for (int i = 0; i < bytes.size(); i++) {
            cs += bytes.get(i);
        }

        bytes.add((byte) cs);
        wspCmd.setData(ConvertUtils.listToBytes(bytes));

        QNLogUtils.logAndWrite("自定义协议删除用户命令:", ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(bytes)));

        bleSender.sendCommand(wspCmd);

    }

    /**
     * 删除用户列表
     *
     * @param users
     */
    public void deleteUsersCommand(ArrayList<VisitUser> users) {
        // Each user gets its own visit and delete pair, so n users send 2n commands; an empty list
        // sends nothing.
        for (VisitUser user : users) {
            deleteUserCommand(user.getUserIndex(), user.getKey());
        }
    }


    /**
     * 读取体重支持特征
     */
    public void readWeightSupportCommand() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a9e-0000-1000-8000-00805f9b34fb");

        QNLogUtils.logAndWrite("读取体重支持特征命令");

        bleSender.sendCommand(wspCmd);
    }

    /**
     * 读取人体成分支持特征
     */
    public void readBodyCompositionSupportCommand() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a9b-0000-1000-8000-00805f9b34fb");

        QNLogUtils.logAndWrite("读取人体成分支持特征命令");

        bleSender.sendCommand(wspCmd);
    }

    /**
     * 使能体重数据
     */
    public void enableWeightDataCommand() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a9d-0000-1000-8000-00805f9b34fb");

        QNLogUtils.logAndWrite("使能体重数据命令");

        bleSender.sendCommand(wspCmd);
    }

    /**
     * 使能人体成分数据
     */
    public void enableBodyCompositionDataCommand() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("00002a9c-0000-1000-8000-00805f9b34fb");

        QNLogUtils.logAndWrite("使能人体成分数据命令");

        bleSender.sendCommand(wspCmd);
    }

    /**
     * 发送WiFi配置或者服务配置数据
     */
    public void sendWifiConfigCommand(byte[] bytes) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000fff2-0000-1000-8000-00805f9b34fb");
        // The bytes are sent as given, with no framing or checksum added here; the caller builds
        // the whole payload.
        wspCmd.setData(bytes);

        QNLogUtils.logAndWrite("发送WIFI配置或者服务配置数据命令" + ConvertUtils.bytesToHexStr(bytes));

        bleSender.sendCommand(wspCmd);
    }

    public void setWeightUnitCommand(int unit) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
        List<Byte> dataList = new ArrayList<>();
        // Same UUID and checksum rule as the defined delete: opcode 0x03, a zero byte, the unit as
        // one byte, then the low byte of their sum, so unit 1 gives 03 00 01 04.
        dataList.add((byte) 0x03);
        dataList.add((byte) 0x00);
        dataList.add((byte) unit);

        int cs = 0;
        for (int i = 0; i < dataList.size(); i++) {
            cs += dataList.get(i);
        }

        dataList.add((byte) cs);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));

        QNLogUtils.logAndWrite("发送设置体重单位命令" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));

        bleSender.sendCommand(wspCmd);
    }

    /**
     * 查询Wifi连接状态
     */
    public void queryWifiConnectStatusCommand() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000fff2-0000-1000-8000-00805f9b34fb");
        // The frame comes from CmdBuilder with the two given codes and an empty value array, and
        // goes to the same UUID as the Wi-Fi configuration data.
        byte[] bytes = CmdBuilder.buildCmd(0x76, 0x01, new int[0]);
        wspCmd.setData(bytes);

        QNLogUtils.logAndWrite("查询WIFI连接命令" + ConvertUtils.bytesToHexStr(bytes));

        bleSender.sendCommand(wspCmd);

    }
}
