package com.dravanex.scale.wsp.ble;

import com.dravanex.scale.model.WspCmd;

/**
 * WSP蓝牙命令发送器
 */
public interface WspCommandSender {
    /**
     * 发送命令
     * @param wspCmd 命令
     */
    public void sendCommand(WspCmd wspCmd);
}
