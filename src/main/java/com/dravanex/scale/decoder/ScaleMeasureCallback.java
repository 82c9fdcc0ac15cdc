package com.dravanex.scale.decoder;

import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

/**
 * BaseScaleDecoder calls onMeasureStateChange only when the state differs from the last one, never
 * repeating a state.
 */
public interface ScaleMeasureCallback {

    /**
     * 体脂秤当前测量状态改变
     *
     * @param measureState 测量状态
     */
    public void onMeasureStateChange(int measureState);

    /**
     * 体脂秤称重过程返回当前体重
     *
     * @param weightKg    体重
     * @param resistance1 阻抗1
     */
    public void onGetRealTimeWeight(double weightKg, double resistance1);

    /**
     * 体脂秤测量结果
     *
     * @param bean 体脂秤测量结果
     */
    public void onGetData(ScaleMeasuredBean bean);


    /**
     * 获取历史数据
     *
     * @param bean 历史测量结果
     */
    public void onGetStoreData(List<ScaleMeasuredBean> bean);
}
