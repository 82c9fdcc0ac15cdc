package com.dravanex.scale.utils;

public class DecoderUtils {
    /**
     * 解析体重
     *
     * @param weight   原始体重值
     * @param accuracy 精度
     * @return 体重，大于250时逐次除以10
     */
    public static double decodeWeight(int weight, double accuracy) {
        // Example: 300000 / 100 = 3000, then 300, then 30.0. Exactly 250 is kept.
        double dataWeight = weight / accuracy;
        while (dataWeight > 250) {
            dataWeight = dataWeight / 10.0;
        }
        return dataWeight;
    }
}
