package com.dravanex.scale.wsp.send;

import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.ArrayList;
import java.util.Date;

/**
 * Commands sent to the scale; each call queues one or more writes and returns without waiting for
 * a reply.
 */
public interface WspSend {
  /**
   * 同步时间
   */
  void syncTime(Date date);

  /**
   * 注册用户
   *
   * @param key 用户key
   */
  void registerUser(int key);

  /**
   * 同步用户信息
   *
   * @param userInfo 用户信息
   */
  void syncUserInfo(UserInfo userInfo);

  /**
   * 访问用户
   */
  void visitUser(int userIndex, int key);

  /**
   * 设置用户性别
   */
  void setUserGender(int userIndex, int gender);

  /**
   * 设置用户身高
   */
  void setUserHeight(int userIndex, int height);

  /**
   * 设置用户生日
   */
  void setUserBirthDay(int userIndex, Date date);

  /**
   * 设置用户年龄
   */
  void setUserAge(int userIndex, int age);

  /**
   * 设置用户算法
   */
  void setUserAlgorithm(int userIndex, int algorithmNum, int sportLevel);

  /**
   * 删除用户
   */
  void deleteUser(int userIndex, int key);

  /**
   * 删除用户,自定义的协议删除
   *
   * @param userInfoArrayList 传入删除用户的集合
   */
  void deleteUserWithDefined(ArrayList<VisitUser> userInfoArrayList);

  /**
   * 逐个访问并删除用户
   *
   * @param userInfoArrayList 用户数据
   */
  void deleteUser(ArrayList<VisitUser> userInfoArrayList);

  /**
   * 发送读取体重支持特征命令
   */
  void readWeightSupport();

  /**
   * 发送读取体脂支持特征命令
   */
  void readBodySupport();

  /**
   * 使能体重数据
   */
  void readWeight();

  /**
   * 使能体脂数据
   */
  void readBody();

  /**
   * 发送wifi配置或者服务配置数据命令
   */
  void sendWIFIData(byte[] data);

  /**
   * 读取体重单位
   */
  void readWeightUnit();

  /**
   * 写入体重单位
   */
  void writeWeightUnit(int unit);

  /**
   * 查询WIFI连接
   */
  void queryWifiConnectStatus();
}
