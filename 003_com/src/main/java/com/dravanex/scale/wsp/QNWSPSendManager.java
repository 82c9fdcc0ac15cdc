/*
 * Turns user-management and Wi-Fi status requests into in-app local broadcasts. Each public method
 * picks an integer command type and an extra key. One of four private helpers then builds an
 * Intent with the action "action_send_wsp_cmd", stores the type under "extra_wsp_cmd_type" plus an
 * optional payload, and sends it through LocalBroadcastManager. A receiver registered for that
 * action must read the type first to know which extra key and payload kind to expect. One shared
 * instance holds the context used for every send.
 */
package com.dravanex.scale.wsp;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.ArrayList;

public class QNWSPSendManager {

    private Context context;

    /**
     * Created lazily by the first getInstance call; the context given then is kept, and contexts
     * passed to later calls are ignored.
     */
    private static QNWSPSendManager instance;

    public static QNWSPSendManager getInstance(Context context) {
        if (null == instance) instance = new QNWSPSendManager(context);
        return instance;
    }

    private QNWSPSendManager(Context context) {
        this.context = context;
    }

    /**
     * 通过本地广播发送带序列化Parcelable的WSP命令.
     *
     * @param type     cmd type
     * @param key      extra key
     * @param data     put into intent
     * @param <T>
     */
    private <T extends Parcelable> void sendParcelable(int type, String key, T data) {
        Intent i = new Intent("action_send_wsp_cmd");
        i.putExtra("extra_wsp_cmd_type", type);
        i.putExtra(key, data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    private <T extends Parcelable> void sendParcelableList(int type, String key, ArrayList<T> data) {
        Intent i = new Intent("action_send_wsp_cmd");
        i.putExtra("extra_wsp_cmd_type", type);
        i.putParcelableArrayListExtra(key, data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    private void sendInt(int type, String key, int data) {
        Intent i = new Intent("action_send_wsp_cmd");
        i.putExtra("extra_wsp_cmd_type", type);
        i.putExtra(key, data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    private void sendCommand(int type) {
        Intent i = new Intent("action_send_wsp_cmd");
        i.putExtra("extra_wsp_cmd_type", type);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    public void registerUser(int index) {
        sendInt(801, "extra_type_user_register", index);
    }

    /**
     * Wraps the index and key in a fresh VisitUser so the receiver gets one Parcelable under type
     * 808; visitUser builds the same object but sends it as type 802.
     */
    public void deleteUser(int index, int key) {
        VisitUser user = new VisitUser();
        user.setUserIndex(index);
        user.setKey(key);
        sendParcelable(808, "extra_type_user_delete", user);
    }

    /**
     * Sends the whole list as one broadcast under type 813 rather than one broadcast per user, so
     * an empty list still produces a broadcast.
     */
    public void deleteUser(ArrayList<VisitUser> users) {
        sendParcelableList(813, "extra_type_user_list_delete", users);
    }

    public void deleteUserWithDefined(ArrayList<VisitUser> users) {
        sendParcelableList(816, "EXTRA_TYPE_USER_DEFINED_LIST_DELETE", users);
    }

    public void visitUser(int index, int key) {
        VisitUser user = new VisitUser();
        user.setUserIndex(index);
        user.setKey(key);
        sendParcelable(802, "extra_type_user_visit", user);
    }

    public void queryWifiConnectStatus() {
        sendCommand(815);
    }
}
