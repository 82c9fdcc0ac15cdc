package com.dravanex.tape.constant;

import java.util.UUID;

/**
 * 智能卷尺常量
 */
public interface TapeConst {

    /**
     * 新广播的卷尺在广播里带上测量服务的 UUID，并在厂商数据里带上内部型号
     */
    UUID NEW_SCAN_RESULT_UUID = UUID.fromString("0783B03E-8535-B5A0-7140-A304D2495CB7");
}
