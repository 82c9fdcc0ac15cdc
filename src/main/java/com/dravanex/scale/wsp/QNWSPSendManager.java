/*
 * Sends scale commands from any caller as in-process local broadcasts with the action
 * "action_send_wsp_cmd". Each public method packs a command code under "extra_wsp_cmd_type" and
 * its payload under a key specific to that command. A receiver registered with the same
 * LocalBroadcastManager tells commands apart by code and key. The sendCmd overloads differ only in
 * payload type: single Parcelable, Parcelable list, int, or none.
 */
package com.dravanex.scale.wsp;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.ArrayList;

public class QNWSPSendManager {

    private Context context;
    private static QNWSPSendManager ourInstance = null;

    /**
     * Created lazily with the first context passed in; later contexts are ignored.
     */
    public static QNWSPSendManager getInstance(Context context) {
        if (null == ourInstance) {
            ourInstance = new QNWSPSendManager(context);
        }
        return ourInstance;
    }

    private QNWSPSendManager(Context context) {
        this.context = context;
    }

    private <T extends Parcelable> void sendCmd(int cmd, String key, T t) {
        Intent intent = new Intent("action_send_wsp_cmd");
        intent.putExtra("extra_wsp_cmd_type", cmd);
        intent.putExtra(key, t);
        // Delivery stays inside this process and reaches only receivers registered for this
        // action.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private <T extends Parcelable> void sendCmd(int cmd, String key, ArrayList<T> list) {
        Intent intent = new Intent("action_send_wsp_cmd");
        intent.putExtra("extra_wsp_cmd_type", cmd);
        intent.putParcelableArrayListExtra(key, list);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void sendCmd(int cmd, String key, int data) {
        Intent intent = new Intent("action_send_wsp_cmd");
        intent.putExtra("extra_wsp_cmd_type", cmd);
        intent.putExtra(key, data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void sendCmd(int cmd) {
        Intent intent = new Intent("action_send_wsp_cmd");
        intent.putExtra("extra_wsp_cmd_type", cmd);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * 注册用户
     *
     * @param key
     */
    public void registerUser(int key) {
        // The key is sent as a bare int with no user index.
        sendCmd(0x321, "extra_type_user_register", key);
    }

    /**
     * 删除用户
     *
     * @param userIndex
     * @param key
     */
    public void deleteUser(int userIndex, int key) {
        VisitUser visitUser = new VisitUser();
        visitUser.setUserIndex(userIndex);
        visitUser.setKey(key);
        // Index and key are wrapped in a VisitUser so they travel as one Parcelable.
        sendCmd(0x328, "extra_type_user_delete", visitUser);
    }

    /**
     * 删除用户列表
     *
     * @param userList
     */
    public void deleteUser(ArrayList<VisitUser> userList) {
        // Same code family as single delete but a different code and key, so the receiver can tell
        // list deletes apart.
        sendCmd(0x32d, "extra_type_user_list_delete", userList);
    }

    /**
     * 删除自定义方案用户
     *
     * @param userList
     */
    public void deleteUserWithDefined(ArrayList<VisitUser> userList) {
        // Its extra key is upper-case, unlike the other keys, so a receiver has to match it
        // exactly.
        sendCmd(0x330, "EXTRA_TYPE_USER_DEFINED_LIST_DELETE", userList);
    }

    /**
     * 测量用户
     *
     * @param userIndex 用户序号
     * @param key
     */
    public void visitUser(int userIndex, int key) {
        VisitUser visitUser = new VisitUser();
        visitUser.setUserIndex(userIndex);
        visitUser.setKey(key);
        sendCmd(0x322, "extra_type_user_visit", visitUser);
    }

    /**
     * 0x32f查询wifi连接状态
     */
    public void queryWifiConnectStatus() {
        // Carries no payload: only the command code is set.
        sendCmd(0x32f);
    }

}
