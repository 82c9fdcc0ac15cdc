package com.dravanex.scale.decoder;

import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

/**
 * 测量结果回调
 */

public interface MeasureCallback {

    /**
     * 解析过程中的状态改变回调
     *
     * @param state 秤的状态
     */
    void onMeasureStateChange(int state);

    /**
     * 实时体重值
     *
     * @param weight 体重值
     * @param sorce
     */
    void onGetRealTimeWeight(double weight, double sorce);

    /**
     * 解析结果数据回调
     *
     * @param scaleData 本次称量的数据
     */
    void onGetData(ScaleMeasuredBean scaleData);

    /**
     * 解析数据列表回调
     *
     * @param measuredBeanList 本次称量前存储的所有数据
     */
    void onGetStoreData(List<ScaleMeasuredBean> measuredBeanList);

}
