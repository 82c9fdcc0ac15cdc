/*
 * One method: implementations receive the scale's MAC, the visitor's new measurement and a
 * pregnancy flag, and return a ScaleMeasuredBean.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.model.ScaleMeasuredBean;

/**
 * Works out a visitor's eight-electrode indicators with the resistances of the visitor's last
 * record; held by {@link EightVisitorAdjustManager}.
 */
public interface EightVisitorAdjust {

    ScaleMeasuredBean calcEightVisitorData(String macAddress, ScaleMeasuredBean visitorBean, boolean isPregnant);
}
