/*
 * Turns scale operations into WspCmd objects, each naming a characteristic UUID string and, for
 * most, a byte payload, then logs the payload in hex and passes the command to the AddWSPCmd given
 * to the constructor. Multi-byte numbers are written low byte first. syncUserInfo and both
 * deleteUser methods are built from the single-command methods, begin with visitUser, and hand
 * their commands over in call order. Payloads on the 0000ffe2 UUID end with a checksum byte: the
 * low 8 bits of the sum of the bytes before it.
 */
package com.dravanex.scale.wsp.send;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.model.WspCmd;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.ble.AddWSPCmd;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

public class WspSendManager implements WspSend {
  /**
   * Every command built here goes out through this object, which only the constructor sets; a null
   * passed there fails on the first send.
   */
  private AddWSPCmd scaleWspBleManager;

  public WspSendManager(AddWSPCmd bleManager) {
    this.scaleWspBleManager = bleManager;
  }

  @Override public void syncTime(Date date) {
    WspCmd syncTimeCmd = new WspCmd();
    syncTimeCmd.setUuid("00002a2b-0000-1000-8000-00805f9b34fb");
    List<Byte> bytes = new ArrayList<>();
    //增加时间数据
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    // Setting the UTC zone after setTime makes the following get calls return UTC fields rather
    // than local ones, without moving the instant.
    calendar.setTimeZone(new SimpleTimeZone(0, "UTC"));
    int year = calendar.get(Calendar.YEAR);
    int week = calendar.get(Calendar.DAY_OF_WEEK);
    // Calendar numbers Sunday 1 through Saturday 7; subtracting one and mapping 0 to 7 gives
    // Monday 1 through Sunday 7, so Saturday 7 becomes 6 and Sunday 1 becomes 7.
    week = week - 1;
    if (week == 0) {
      week = 7;
    }
    // The payload is 10 bytes: year low then high, 1-based month, day, hour, minute, second,
    // weekday, then two zero bytes.
    bytes.add((byte) (year & 0xff)); // year
    bytes.add((byte) (year >> 8 & 0xff));//year
    bytes.add((byte) (calendar.get(Calendar.MONTH) + 1));//Month
    bytes.add((byte) (calendar.get(Calendar.DAY_OF_MONTH)));//mday
    bytes.add((byte) (calendar.get(Calendar.HOUR_OF_DAY)));//hour
    bytes.add((byte) (calendar.get(Calendar.MINUTE)));//min
    bytes.add((byte) (calendar.get(Calendar.SECOND)));//sec
    bytes.add((byte) week);//week
    bytes.add((byte) (0));//ms
    bytes.add((byte) (0));

    syncTimeCmd.setData(ConvertUtils.listToBytes(bytes));

    QNLogUtils.logAndWrite("同步时间命令:", ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(bytes)));

    QNLogUtils.logAndWrite("同步时间命令:", calendar.getTime().getTime());
    //发送数据
    scaleWspBleManager.addWspCmd(syncTimeCmd);
  }

  /**
   * Sends opcode 0x01 and then the key as two bytes, low first; only the low 16 bits survive, so
   * 0x12345 goes out as 01 45 23. Unlike the other user commands, no user index is set on the
   * WspCmd.
   */
  @Override public void registerUser(int key) {
    WspCmd syncTimeCmd = new WspCmd();
    syncTimeCmd.setUuid("00002a9f-0000-1000-8000-00805f9b34fb");
    /********注册用户命令及key*******/
    List<Byte> userIndex = new ArrayList<>();
    userIndex.add((byte) (0x01));
    userIndex.add((byte) (key & 0xff));
    userIndex.add((byte) (key >> 8 & 0xff));

    syncTimeCmd.setData(ConvertUtils.listToBytes(userIndex));

    QNLogUtils.logAndWrite("注册用户命令:", ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(userIndex)));
    //发送数据
    scaleWspBleManager.addWspCmd(syncTimeCmd);
  }

  /**
   * Hands over six commands in a fixed order, all tagged with the same user index: visit first,
   * then gender, height, birthday, age and algorithm. A null userInfo throws before any command is
   * sent.
   */
  @Override public void syncUserInfo(UserInfo userInfo) {
    QNLogUtils.logAndWrite("设置用户信息如下命令");
    //访问用户
    visitUser(userInfo.getUserIndex(), userInfo.getKey());
    //设置性别
    setUserGender(userInfo.getUserIndex(), userInfo.getGender());
    //设置用户身高
    setUserHeight(userInfo.getUserIndex(), userInfo.getHeight());
    //设置用户生日
    setUserBirthDay(userInfo.getUserIndex(), userInfo.getDate());
    //设置用户年龄
    setUserAge(userInfo.getUserIndex(), userInfo.getAge());
    //设置用户算法
    setUserAlgorithm(userInfo.getUserIndex(), userInfo.getAlgorithm(), userInfo.getSportLevel());
  }

  /**
   * The payload is opcode 0x02, the index cut to one byte, then the key low byte first, so index 1
   * with key 0x0102 gives 02 01 02 01. It shares its UUID with registerUser and the single-user
   * delete.
   */
  @Override public void visitUser(int userIndex, int key) {
    WspCmd registerCmd = new WspCmd();
    registerCmd.setUserIndex(userIndex);
    registerCmd.setUuid("00002a9f-0000-1000-8000-00805f9b34fb");
    /********访问用户用户index*******/
    List<Byte> userIndexArray = new ArrayList<>();
    userIndexArray.add((byte) (0x02));
    userIndexArray.add((byte) (userIndex));
    userIndexArray.add((byte) (key & 0xff));
    userIndexArray.add((byte) (key >> 8 & 0xff));

    registerCmd.setData(ConvertUtils.listToBytes(userIndexArray));

    QNLogUtils.logAndWrite("访问用户命令:", ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(userIndexArray)));
    //发送数据
    scaleWspBleManager.addWspCmd(registerCmd);
  }

  /**
   * Gender goes out as one byte, so only its low 8 bits are kept; no range check is made.
   */
  @Override public void setUserGender(int userIndex, int gender) {
    WspCmd registerCmd = new WspCmd();
    registerCmd.setUuid("00002a8c-0000-1000-8000-00805f9b34fb");
    registerCmd.setUserIndex(userIndex);
    List<Byte> genderArray = new ArrayList<>();
    genderArray.add((byte) gender);
    registerCmd.setData(ConvertUtils.listToBytes(genderArray));

    QNLogUtils.logAndWrite("设置用户性别命令:", ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(genderArray)));

    scaleWspBleManager.addWspCmd(registerCmd);
  }

  @Override public void setUserHeight(int userIndex, int height) {

    // Clamps height to 80..240 and logs each change, so 50 becomes 80 and 300 becomes 240.
    if (height < 80) {
      QNLogUtils.logAndWrite("设置用户身高，用户身高为" + height + ",改为80");
      height = 80;
    } else if (height > 240) {
      QNLogUtils.logAndWrite("设置用户身高，用户身高为" + height + ",改为240");
      height = 240;
    }

    WspCmd registerCmd = new WspCmd();
    registerCmd.setUserIndex(userIndex);
    registerCmd.setUuid("00002a8e-0000-1000-8000-00805f9b34fb");

    List<Byte> heightArray = new ArrayList<>();
    // After the clamp the high byte is always 0, so 175 gives AF 00.
    heightArray.add((byte) (height & 0xff));
    heightArray.add((byte) (height >> 8 & 0xff));

    registerCmd.setData(ConvertUtils.listToBytes(heightArray));

    QNLogUtils.logAndWrite("设置用户身高命令:", ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(heightArray)));

    scaleWspBleManager.addWspCmd(registerCmd);

  }

  @Override public void setUserBirthDay(int userIndex, Date date) {

    WspCmd registerCmd = new WspCmd();
    registerCmd.setUserIndex(userIndex);
    registerCmd.setUuid("00002a85-0000-1000-8000-00805f9b34fb");
    // This uses the default time zone rather than syncTime's UTC, so the local calendar day is
    // sent; a null date throws here.
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);

    int year = calendar.get(Calendar.YEAR);
    int month = (calendar.get(Calendar.MONTH) + 1);
    int day = (calendar.get(Calendar.DAY_OF_MONTH));

    List<Byte> birthDayArray = new ArrayList<>();
    birthDayArray.add((byte) (year & 0xff));
    birthDayArray.add((byte) (year >> 8 & 0xff));
    birthDayArray.add((byte) (month));
    birthDayArray.add((byte) (day));
    registerCmd.setData(ConvertUtils.listToBytes(birthDayArray));

    QNLogUtils.logAndWrite("设置用户出生日期命令:", ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(birthDayArray)));

    scaleWspBleManager.addWspCmd(registerCmd);
  }

  @Override public void setUserAge(int userIndex, int age) {

    // Clamps age to 3..80 and logs the change, so 1 becomes 3 and 95 becomes 80, and the result
    // always fits one byte.
    if (age < 3) {
      QNLogUtils.logAndWrite("设置用户年龄，用户年龄为" + age + ",改为3岁");
      age = 3;
    } else if (age > 80) {
      QNLogUtils.logAndWrite("设置用户年龄，用户年龄为" + age + ",改为80岁");
      age = 80;
    }

    WspCmd registerCmd = new WspCmd();
    registerCmd.setUserIndex(userIndex);
    registerCmd.setUuid("00002a80-0000-1000-8000-00805f9b34fb");
    List<Byte> userAgeArray = new ArrayList<>();
    userAgeArray.add((byte) age);
    registerCmd.setData(ConvertUtils.listToBytes(userAgeArray));

    QNLogUtils.logAndWrite("设置用户年龄命令:", ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(userAgeArray)));

    scaleWspBleManager.addWspCmd(registerCmd);
  }

  /**
   * Sends algorithmNum and then sportLevel, one byte each, keeping only their low 8 bits.
   */
  @Override public void setUserAlgorithm(int userIndex, int algorithmNum, int sportLevel) {

    WspCmd registerCmd = new WspCmd();
    registerCmd.setUserIndex(userIndex);
    registerCmd.setUuid("00002aff-0000-1000-8000-00805f9b34fb");
    List<Byte> userAgeArray = new ArrayList<>();
    userAgeArray.add((byte) algorithmNum);
    userAgeArray.add((byte) sportLevel);

    registerCmd.setData(ConvertUtils.listToBytes(userAgeArray));

    QNLogUtils.logAndWrite("设置用户算法命令:", ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(userAgeArray)));

    scaleWspBleManager.addWspCmd(registerCmd);
  }

  /**
   * Issues two commands in order: visitUser, then opcode 0x03 alone on the same UUID. The delete
   * payload holds no index or key; those travel only in the visit command before it.
   */
  @Override public void deleteUser(int userIndex, int key) {
    //访问用户
    visitUser(userIndex, key);
    WspCmd deleteUserCmd = new WspCmd();
    deleteUserCmd.setUserIndex(userIndex);
    deleteUserCmd.setUuid("00002a9f-0000-1000-8000-00805f9b34fb");

    List<Byte> userDeleteArray = new ArrayList<>();
    userDeleteArray.add((byte) (0x03));

    deleteUserCmd.setData(ConvertUtils.listToBytes(userDeleteArray));

    QNLogUtils.logAndWrite("删除用户命令:", ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(userDeleteArray)));

    scaleWspBleManager.addWspCmd(deleteUserCmd);
  }

  @Override public void deleteUserWithDefined(
      ArrayList<VisitUser> userInfoArrayList) {
    //自定义的协议删除用户
    WspCmd deleteUserCmd = new WspCmd();
    deleteUserCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
    // Index n above zero sets bit n-1, so indices 1 and 3 give 0x05; indices of zero or below are
    // skipped, and only bits 0 to 15 are sent.
    int needDeleteUserIndex = 0x00;
    //按用户index置位: 0x01 为用户1, 0x02 为用户2
    for (VisitUser userInfo : userInfoArrayList) {
      if (userInfo.getUserIndex() > 0) {
        needDeleteUserIndex = needDeleteUserIndex | (1 << (userInfo.getUserIndex() - 1));
      }
    }

    List<Byte> userDeleteArray = new ArrayList<>();
    userDeleteArray.add((byte) (0x05)); //删除命令代号
    userDeleteArray.add((byte) (needDeleteUserIndex & 0xff));
    userDeleteArray.add((byte) (needDeleteUserIndex >> 8 & 0xff));

    // Bytes are signed in Java, but the low 8 bits of their sum equal those of an unsigned sum.
    // For indices 1 and 3, the bytes 05 05 00 give a checksum of 0A. An empty list sends 05 00 00
    // 05.
    int sum = 0;
    for (int i = 0; i < userDeleteArray.size(); i++) {
      sum += userDeleteArray.get(i);
    }

    userDeleteArray.add((byte) (sum));


    deleteUserCmd.setData(ConvertUtils.listToBytes(userDeleteArray));

    QNLogUtils.logAndWrite("自定义协议删除用户命令:",
        ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(userDeleteArray)));

    scaleWspBleManager.addWspCmd(deleteUserCmd);
  }

  /**
   * Runs visit-then-delete for each entry in list order, so n users produce 2n commands; an empty
   * list sends nothing.
   */
  @Override public void deleteUser(ArrayList<VisitUser> userInfoArrayList) {
    for (VisitUser userInfo : userInfoArrayList) {
      deleteUser(userInfo.getUserIndex(), userInfo.getKey());
    }
  }

  /**
   * Only the UUID is set, with no data; readBodySupport, readWeight and readBody follow this
   * pattern with their own UUIDs.
   */
  @Override public void readWeightSupport() {
    WspCmd readWeightSupportCmd = new WspCmd();
    readWeightSupportCmd.setUuid("00002a9e-0000-1000-8000-00805f9b34fb");

    QNLogUtils.logAndWrite("读取体重支持特征命令");
    scaleWspBleManager.addWspCmd(readWeightSupportCmd);

  }

  @Override public void readBodySupport() {
    WspCmd readBodySupportCmd = new WspCmd();
    readBodySupportCmd.setUuid("00002a9b-0000-1000-8000-00805f9b34fb");

    QNLogUtils.logAndWrite("读取人体成分支持特征命令");
    scaleWspBleManager.addWspCmd(readBodySupportCmd);
  }

  @Override public void readWeight() {
    WspCmd readWeightSupportCmd = new WspCmd();
    readWeightSupportCmd.setUuid("00002a9d-0000-1000-8000-00805f9b34fb");

    QNLogUtils.logAndWrite("使能体重数据命令");
    scaleWspBleManager.addWspCmd(readWeightSupportCmd);
  }

  @Override public void readBody() {
    WspCmd readBodySupportCmd = new WspCmd();
    readBodySupportCmd.setUuid("00002a9c-0000-1000-8000-00805f9b34fb");

    QNLogUtils.logAndWrite("使能人体成分数据命令");
    scaleWspBleManager.addWspCmd(readBodySupportCmd);
  }

  /**
   * The caller's array goes to setData as it is, with no checksum added here.
   */
  @Override public void sendWIFIData(byte[] data) {
    WspCmd sendWifiCmd = new WspCmd();
    sendWifiCmd.setUuid("0000fff2-0000-1000-8000-00805f9b34fb");
    sendWifiCmd.setData(data);

    QNLogUtils.logAndWrite("发送WIFI配置或者服务配置数据命令" + ConvertUtils.bytesToHexStr(data));

    scaleWspBleManager.addWspCmd(sendWifiCmd);
  }

  @Override public void readWeightUnit() {
    WspCmd readWeightCmd = new WspCmd();
    readWeightCmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");

    // Payload 03, 01 for read, 00, then checksum 04.
    List<Byte> list = new ArrayList<>();
    list.add((byte) 0x03);
    list.add((byte) 0x01); //读模式
    list.add((byte) 0x0);

    int sum = 0;
    for (int i = 0; i < list.size(); i++) {
      sum += list.get(i);
    }
    list.add((byte) sum);

    readWeightCmd.setData(ConvertUtils.listToBytes(list));

    QNLogUtils.logAndWrite("发送读取体重单位命令" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(list)));

    scaleWspBleManager.addWspCmd(readWeightCmd);
  }

  /**
   * Unit is cut to one byte before the checksum, so unit 2 gives 03 00 02 05.
   */
  @Override public void writeWeightUnit( int unit) {
    WspCmd cmd = new WspCmd();
    cmd.setUuid("0000ffe2-0000-1000-8000-00805f9b34fb");
    List<Byte> list = new ArrayList<>();
    list.add((byte) 0x03);
    list.add((byte) 0x00); //写模式
    list.add((byte) unit);

    int sum = 0;
    for (int i = 0; i < list.size(); i++) {
      sum += list.get(i);
    }
    list.add((byte) sum);

    cmd.setData(ConvertUtils.listToBytes(list));

    QNLogUtils.logAndWrite("发送设置体重单位命令" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(list)));

    scaleWspBleManager.addWspCmd(cmd);
  }

  @Override public void queryWifiConnectStatus() {
    WspCmd readBodySupportCmd = new WspCmd();
    readBodySupportCmd.setUuid("0000fff2-0000-1000-8000-00805f9b34fb");
    // CmdBuilder builds the whole payload here instead of a hand-built list; it goes on the same
    // UUID as sendWIFIData.
    byte[] bytes = CmdBuilder.buildCmd(0x76, 0x01);
    readBodySupportCmd.setData(bytes);

    QNLogUtils.logAndWrite("查询WIFI连接命令" + ConvertUtils.bytesToHexStr(bytes));

    scaleWspBleManager.addWspCmd(readBodySupportCmd);
  }
}
