package com.dravanex.scale.wsp.decoder;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * WSP秤解析接口
 */
public interface WspDecoder {

    /**
     * @param characteristic 收到数据的特征值
     * @param userIndex      当前用户的坑位/同步序号
     */
    void decode(BluetoothGattCharacteristic characteristic, int userIndex);
}
