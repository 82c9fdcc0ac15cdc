package com.dravanex.scale.constant;

/**
 * 体脂秤通信协议
 */
public interface ScaleProtocolTypeConst {

    /**
     * 普通的计算体脂数据的体脂秤
     */
    public static final int SCALE_PROTOCOL_NORMAL = 0;

    /**
     * wsp体脂秤
     */
    public static final int SCALE_PROTOCOL_WSP = 1;

}
