/*
 * Command codes and string keys for asking the wsp layer to send a command through a local
 * broadcast. ACTION_SEND_WSP_CMD names the action, EXTRA_WSP_CMD_TYPE is the key for the int
 * CMD_TYPE_ code, and an EXTRA_TYPE_ key carries that command's payload. Codes run from 0x320 to
 * 0x330 with gaps. The weight-support, body-support and wifi-status reads declare no payload key.
 */
package com.dravanex.scale.constant;

public interface WspCmdConst {

    //本地发送广播给定义的命令  ACTION_SEND_WSP_CMD
    public final static String ACTION_SEND_WSP_CMD = "action_send_wsp_cmd";
    public final static String EXTRA_WSP_CMD_TYPE = "extra_wsp_cmd_type";

    //发送同步手机时间
    public final static int CMD_TYPE_SYNC_TIME = 0x320;
    public final static String EXTRA_TYPE_SYNC_TIME = "extra_type_sync_time";

    //注册用户(用户同步)
    public final static int CMD_TYPE_USER_REGISTER = 0x321;
    public final static String EXTRA_TYPE_USER_REGISTER = "extra_type_user_register";

    //访问用户(用户同步)
    public final static int CMD_TYPE_USER_VISIT = 0x322;
    public final static String EXTRA_TYPE_USER_VISIT = "extra_type_user_visit";

    //删除秤上用户
    public final static int CMD_TYPE_USER_DELETE = 0x328;
    public final static String EXTRA_TYPE_USER_DELETE = "extra_type_user_delete";

    //测量体重条件支持
    public final static int CMD_TYPE_WEIGHT_SUPPORT_READ = 0x329;

    //测量身体成分条件支持
    public final static int CMD_TYPE_BODY_SUPPORT_READ = 0x32A;

    //回复删除指定秤上的用户(id)记录
    public final static int CMD_TYPE_USER_LIST_DELETE = 0x32D;
    public final static String EXTRA_TYPE_USER_LIST_DELETE = "extra_type_user_list_delete";


    //回复修改用户的基本信息
    public final static int CMD_TYPE_USER_INFO_MODIFY = 0x32E;
    public final static String EXTRA_TYPE_USER_INFO_MODIFY = "extra_type_user_info_modify";

    //获取wifi的连接状态
    public final static int CMD_TYPE_WIFI_CONNECT_STATUS = 0x32F;

    //回复删除指定秤上的用户(自定义)(id)记录
    public final static int CMD_TYPE_USER_DEFINED_LIST_DELETE = 0x330;
    /**
     * Unlike the other keys in this interface, this value is uppercase; string keys match exactly,
     * so only the constant itself should be used.
     */
    public final static String EXTRA_TYPE_USER_DEFINED_LIST_DELETE = "EXTRA_TYPE_USER_DEFINED_LIST_DELETE";

}
