/*
 * GATT service and characteristic UUIDs for the wsp protocol, each written in full 128-bit form on
 * the Bluetooth base UUID, so only the four hex digits after the leading 0000 differ. Each service
 * constant heads a group of characteristic constants for reading, writing or notification. All
 * digits are lowercase, which is the form java.util.UUID.toString() produces, so a plain string
 * comparison with a discovered UUID matches.
 */
package com.dravanex.scale.constant;

/**
 * wsp协议所连接的服务和特征
 */
public interface WSPBleConst {

    //标准手机同步时间服务
    public final static String UUID_TIME_SERVICES = "00001805-0000-1000-8000-00805f9b34fb";
    //标准手机同步时间特征，读写
    public final static String UUID_TIME_WRITE_READ = "00002a2b-0000-1000-8000-00805f9b34fb";
    //标准wifi读取特征,只读
    public final static String UUID_WIFI_READ = "0000fff1-0000-1000-8000-00805f9b34fb";
    //标准wifi写入特征,只写
    public final static String UUID_WIFI_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";

    //标准用户同步服务
    public final static String UUID_USER_SERVICES = "0000181c-0000-1000-8000-00805f9b34fb";
    //标准用户同步特征，读写
    public final static String UUID_USER_WRITE_READ = "00002a9f-0000-1000-8000-00805f9b34fb";
    public final static String UUID_USER_GRAND_UPDATE = "00002a8c-0000-1000-8000-00805f9b34fb"; //性别推送
    public final static String UUID_USER_HEIGHT_UPDATE = "00002a8e-0000-1000-8000-00805f9b34fb"; //身高推送
    public final static String UUID_USER_BIRTHDAY_UPDATE = "00002a85-0000-1000-8000-00805f9b34fb"; //生日推送
    public final static String UUID_USER_AGE_UPDATE = "00002a80-0000-1000-8000-00805f9b34fb"; //年龄推送
    public final static String UUID_USER_ALGORITHM_UPDATE = "00002aff-0000-1000-8000-00805f9b34fb"; //算法等级推送

    //标准体重测量服务
    public final static String UUID_WEIGHT_SERVICES = "0000181d-0000-1000-8000-00805f9b34fb";
    //标准体重测量read特征
    public final static String UUID_WEIGHT_READ = "00002a9e-0000-1000-8000-00805f9b34fb";
    //标准体重测量NOTIFY特征
    public final static String UUID_WEIGHT_NOTIFY = "00002a9d-0000-1000-8000-00805f9b34fb";

    //标准身体成分测量服务
    public final static String UUID_BODY_SERVICES = "0000181b-0000-1000-8000-00805f9b34fb";
    //标准身体成分测量read特征
    public final static String UUID_BODY_READ = "00002a9b-0000-1000-8000-00805f9b34fb";
    //标准身体成分测量NOTIFY特征
    public final static String UUID_BODY_NOTIFY = "00002a9c-0000-1000-8000-00805f9b34fb";

    //自定义数据通道指令发送
    public final static String UUID_USER_DEFINED_WRITE = "0000ffe2-0000-1000-8000-00805f9b34fb";
    //自定义数据通道指令读取
    public final static String UUID_USER_DEFINED_READ = "0000ffe1-0000-1000-8000-00805f9b34fb";

}
