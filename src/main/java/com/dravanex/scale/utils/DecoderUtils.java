/*
 * Divides a raw weight by precision, then by ten repeatedly until it is at most 250.
 */
package com.dravanex.scale.utils;

public class DecoderUtils {

    /**
     * 解码体重
     *
     * @param data 未封装前的数据
     */
    public static double decodeWeight(int data, double precision) {
        double weight =  data / precision;
        while (weight > 250) {
            weight /= 10;
        }
        return weight;
    }
}
