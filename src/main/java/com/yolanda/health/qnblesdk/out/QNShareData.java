/*
 * Pairs a scale serial number with one QNScaleData; both start null and are set separately, so a
 * reader must handle either being missing.
 */
package com.yolanda.health.qnblesdk.out;

/**
 * 分享码解析结果：秤的sn与测量数据
 */
public class QNShareData {
    private String sn;
    private QNScaleData qnScaleData;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public QNScaleData getQNScaleData() {
        return qnScaleData;
    }

    public void setQNScaleData(QNScaleData qnScaleData) {
        this.qnScaleData = qnScaleData;
    }
}
