/*
 * Status codes for setting up a scale's wifi and server. Codes 0x14 to 0x19, 0xC9 and 0xCA cover
 * the wifi step, and 0x1A to 0x23 cover the server and encryption-key step, skipping 0x1B and
 * 0x21. None of them overlap the 0x05 to 0x09 measurement states in DecoderConst.
 */
package com.dravanex.scale.constant;

public interface DoubleConst {

    /**
     * 配网状态开始
     */
    public final static int STATE_WIFI_START = 0x14;
    /**
     * 0xC9 and 0xCA are 201 and 202, above the signed byte maximum of 127, so a status read into a
     * Java byte must be masked with 0xFF before it is compared with them.
     */
    public final static int STATE_WIFI_NAME_ERROR = 0xC9;
    public final static int STATE_WIFI_SECRET_ERROR = 0xCA;
    public final static int STATE_SET_WIFI_FAIL = 0x15;
    public final static int STATE_SET_WIFI_SUC = 0x16;
    public final static int STATE_WIFI_DATA_FAIL = 0x17;
    public final static int STATE_SERVER_SET_WIFI_SUC = 0x18;
    public final static int STATE_SERVER_SET_WIFI_FAIL = 0x19;


    /**
     * 设置服务器
     */
    public final static int STATE_SERVER_URL_ERROR = 0x1A;
    public final static int STATE_FOTA_URL_ERROR = 0x1C;//fotaurl
    public final static int STATE_ENCRYPTION_KEY_ERROR = 0x1D;
    public final static int STATE_SERVER_START = 0x1E;
    public final static int STATE_SET_SERVER_FAIL = 0x1F;
    public final static int STATE_SET_ENCRYPTION_KEY_SUCCESS = 0x20;
    public final static int STATE_SET_SERVER_WIFI_CONNECT_SUCCESS = 0x22;
    public final static int STATE_SET_SERVER_WIFI_CONNECT_FAIL = 0x23;

}
