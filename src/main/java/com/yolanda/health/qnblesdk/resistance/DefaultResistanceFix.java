/*
 * Supplies a default impedance when a completed measurement under method 3 or 4 reports a zero
 * resistance50. The scale data inside the bean is changed in place, and the same bean is returned.
 */
package com.yolanda.health.qnblesdk.resistance;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.yolanda.health.qnblesdk.utils.NumberUtils;

public class DefaultResistanceFix implements ResistanceAdjust {
    private static final String TAG = "DefaultResistanceFix";

    /**
     * 不满足阻抗修正条件时，设定默认阻抗值
     */
    @Override
    public ScaleMeasuredBean adjustResistance(ScaleMeasuredBean bean) {
        BleScaleData data = bean.getData();
        BleUser user = bean.getUser();
        QNLogUtils.log(TAG, "adjustResistance:" + data);
        if ((data.getMethod() == 3 || data.getMethod() == 4) && data.isHasMeasured() && data.getResistance50() == 0) {
            // One random offset is shared by both values. The base is 400, or 500 when gender is
            // 0, so gender 0 with an offset of -7 gives 493 for each value.
            int random = NumberUtils.getRandom(-20, 20);
            int result = 400;
            if (user.getGender() == 0) {
                result = 500;
            }
            data.setResistance50(result + random);
            data.setResistance500(result + random);
        }
        return bean;
    }
}
