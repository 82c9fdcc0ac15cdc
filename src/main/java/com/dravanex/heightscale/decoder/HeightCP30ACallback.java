package com.dravanex.heightscale.decoder;

import com.dravanex.heightscale.model.ScaleHeightBean;
import com.dravanex.scale.decoder.MeasureCallback;

import java.util.UUID;

/**
 * CP30A 身高一体机解析结果的回调
 */
public interface HeightCP30ACallback extends MeasureCallback {

    /**
     * 一次稳定的测量结果
     */
    void onGetCP30AData(ScaleHeightBean bean);

    /**
     * Asks the connection layer to write the given bytes to the scale.
     */
    void onWriteScaleData(UUID uuid, byte[] value);
}
