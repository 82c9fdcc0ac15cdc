package com.dravanex.scale.decoder.ble.va;

import com.dravanex.scale.decoder.ble.QNDecoder;
import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.ArrayList;

/**
 * <p>
 * VA协议体重秤的协议解析类
 */
public interface VADecoder extends QNDecoder {


    /**
     * 同步时间
     */
    public void syncTime();

    /**
     * 同步用户信息给秤端
     */
    public void syncUserInfo();

    /**
     * 访客模式，删除用户
     */
    void deleteUser(ArrayList<VisitUser> deleteUser);

    /**
     * 删除用户
     */
    void deleteUser(int arrayList, int type);
}
