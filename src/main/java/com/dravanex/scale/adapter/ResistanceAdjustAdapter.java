package com.dravanex.scale.adapter;

import com.dravanex.scale.model.BleScaleData;

/**
 * 阻抗调整
 */
public interface ResistanceAdjustAdapter {
    /**
     * 调整阻抗
     */
    BleScaleData adjustResistance(BleScaleData bleScaleData);

}
