package com.dravanex.scale.decoder.ble.va;

import com.dravanex.scale.decoder.ble.QNDecoder;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.vaconfig.Buzzer;
import com.dravanex.scale.wsp.model.recieve.OverwriteResistanceData;
import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Commands the app sends to a VA scale, on top of QNDecoder. deleteUser has two forms: one takes a
 * list of VisitUser, the other a sync id and a single user number. deleteUserByIndexes takes user
 * numbers instead. updateUserInfoWithoutVisit changes a user without going through visitor mode.
 */
public interface VADecoder extends QNDecoder {
    /**
     * 同步时间
     */
    void syncTime();

    /**
     * 同步用户
     */
    void syncUserInfo();

    /**
     * 修改用户信息(不需要进行访客模式)
     *
     * @param user 用户
     * @return boolean
     */
    boolean updateUserInfoWithoutVisit(BleUser user);


    /**
     * 删除用户
     *
     * @param visitUserList 删除用户列表
     */
    void deleteUser(ArrayList<VisitUser> visitUserList);


    /**
     * 删除用户，根据编号
     *
     * @param deleteUserIdList 要删除的用户编号集合
     */
    void deleteUserByIndexes(List<Integer> deleteUserIdList);

    /**
     * 删除用户
     *
     * @param syncId        同步id
     * @param deleteUserNum 删除用户编号
     */
    void deleteUser(int syncId, int deleteUserNum);

    /**
     * 切换用户
     * 在秤上的用户发生更改，APP与秤交互要首先与秤上的用户同步
     *
     * @param bleUser 用户
     */
    void switchUser(BleUser bleUser);

    /**
     * 识别体重
     *
     * @param weight 体重
     * @return boolean
     */
    boolean identifyWeight(Double weight);

    /**
     * 设置精确脂肪开关和产儿模式开关
     *
     * @param switchCAEA     开关 CA EA 接口
     * @param switchSE11A112 开关 SE11 A112 接口
     * @return boolean
     */
    boolean setFatMeasurementSwitch(boolean switchCAEA, boolean switchSE11A112);


    /**
     * 设置童车模式
     *
     * @param babyMode 童车模式
     * @return boolean
     */
    boolean setBabyCarryingModelSwitch(boolean babyMode);

    /**
     * 设置蜂鸣器
     *
     * @param buzzer 蜂鸣器
     * @return boolean
     */
    boolean setBuzzerSwitch(Buzzer buzzer);

    /**
     * 数据修正设置
     *
     * @param scaleMeasuredBean VA秤测量数据bean
     */
    void sendVaAdjustVisitorData(ScaleMeasuredBean scaleMeasuredBean);

    /**
     * 覆盖电阻
     *
     * @param type 覆盖阻抗类型
     * @param data 覆盖阻抗数据
     */
    void overwriteResistance(int type, OverwriteResistanceData data);
}
