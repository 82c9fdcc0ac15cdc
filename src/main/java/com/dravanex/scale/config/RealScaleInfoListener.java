/*
 * A one-method listener that receives a ScaleInfo; implementations decide what to keep from it.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.model.ScaleInfo;

/**
 * Told the properties a scale reports about itself (category, unit, versions) as a decoder reads
 * them; set on {@link RealScaleInfoManager}.
 */
public interface RealScaleInfoListener {

    void onScaleInfo(ScaleInfo scaleInfo);
}
