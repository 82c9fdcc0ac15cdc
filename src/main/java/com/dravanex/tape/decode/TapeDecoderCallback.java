/*
 * Receives decoder output: state changes, finished results and the tape's disconnect request.
 */
package com.dravanex.tape.decode;

import com.dravanex.tape.model.TapeMeasureResult;

/**
 * 智能卷尺解析结果的回调
 */
public interface TapeDecoderCallback {

    void onMeasureStateChange(int newState);

    void onGetMeasureTapeResult(TapeMeasureResult result);

    /**
     * 卷尺要求断开连接
     */
    void disConnect();
}
