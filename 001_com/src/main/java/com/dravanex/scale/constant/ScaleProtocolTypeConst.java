/*
 * Int codes that name the scale protocol in use, compared by value.
 */
package com.dravanex.scale.constant;

public interface ScaleProtocolTypeConst {

    // 旧版本协议
    int SCALE_PROTOCOL_NORMAL = 0;
    // 脉搏波协议
    int SCALE_PROTOCOL_WSP = 1;
    //VA协议
    int SCALE_PROTOCOL_VA = 2;

}
