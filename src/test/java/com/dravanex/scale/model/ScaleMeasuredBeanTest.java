/*
 * Builds each bean by hand: a BleScaleData with a weight, a resistance50, method 1 and the current
 * time, plus a user from man. generate is called, and the tests read the indicators back from the
 * bean's data. Any adapter set on the ResistanceAdjustManager singleton stays set across tests, so
 * tearDown clears it and no test's adjustment reaches another.
 */
package com.dravanex.scale.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.config.ResistanceAdjustManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

/**
 * The body-composition rules a measurement goes through when a decoder's ScaleMeasuredBean is
 * generated: resistance adjustment, clothes weight, indicators from weight and resistance, and the
 * inputs they refuse. Expected values are worked out by hand from BleScaleData's equations.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleMeasuredBeanTest {

    @After
    public void tearDown() {
        ResistanceAdjustManager.getInstance().setResistanceAdapter(null);
    }

    private static BleUser man(int height, int age) {
        BleUser user = new BleUser();
        user.setHeight(height);
        user.setGender(1);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -age);
        // Ten more days back keep the birthday away from today, so the computed age is exactly age
        // on any run date.
        c.add(Calendar.DAY_OF_YEAR, -10);
        user.setBirthday(c.getTime());
        return user;
    }

    private static ScaleMeasuredBean bean(double weight, int resistance50, BleUser user) {
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setResistance50(resistance50);
        data.setMethod(1);
        data.setMeasureTime(new Date());
        ScaleMeasuredBean bean = new ScaleMeasuredBean();
        bean.setData(data);
        bean.setUser(user);
        return bean;
    }

    @Test
    public void indicatorsFromWeightAndResistance() {
        BleScaleData d = bean(70, 500, man(170, 30)).generate().getData();
        // 170²/500 = 57.8; lean mass = -10.68 + 0.65*57.8 + 0.26*70 + 0.02*500 = 55.09 kg
        assertEquals(24.2, d.getBmi(), 0.001);          // 70 / 1.7²
        assertEquals(55.1, d.getLbm(), 0.001);
        assertEquals(21.3, d.getBodyfat(), 0.001);      // (70 - 55.09) / 70
        assertEquals(57.6, d.getWater(), 0.001);        // 0.732 * 55.09 / 70
        // skeletal muscle 0.401*57.8 + 3.825 - 0.071*30 + 5.102 = 29.97 kg
        assertEquals(42.8, d.getMuscle(), 0.001);
        assertEquals(1560, d.getBmr());                 // 370 + 21.6 * 55.09
    }

    @Test
    public void adjusterAndClothesApplyBeforeTheIndicators() {
        ResistanceAdjustManager.getInstance().setResistanceAdapter(new ResistanceAdjust() {
            @Override
            public ScaleMeasuredBean adjustResistance(ScaleMeasuredBean measuredBean) {
                measuredBean.getData().setResistance50(400);
                return measuredBean;
            }
        });
        BleUser user = man(170, 30);
        user.setClothesWeight(1);
        BleScaleData d = bean(71, 500, user).generate().getData();
        // 71 kg less 1 kg of clothes gives 70. With the adapter's 400 ohm, body fat is (70 -
        // 62.4825) / 70 = 10.74 %, shown as 10.7.
        assertEquals(70, d.getWeight(), 0.001);
        // 170²/400 = 72.25; lean mass = -10.68 + 46.9625 + 18.2 + 8 = 62.4825 kg
        assertEquals(10.7, d.getBodyfat(), 0.001);

        // clothes heavier than half the weight leave half the weight
        user.setClothesWeight(40);
        // 40 kg of clothes is more than half of 60, so the weight is held at 30 instead of falling
        // to 20.
        assertEquals(30, bean(60, 500, user).generate().getData().getWeight(), 0.001);
    }

    @Test
    public void refusedInputs() {
        // no user: nothing is generated
        assertNull(bean(70, 500, null).generate());
        // resistance outside 200..1500 ohm: BMI only
        BleScaleData low = bean(70, 150, man(170, 30)).generate().getData();
        // BMI needs no resistance, so 70 / 1.7² = 24.2 still comes out, while 150 ohm, below 200,
        // leaves body fat at 0.
        assertEquals(24.2, low.getBmi(), 0.001);
        assertEquals(0, low.getBodyfat(), 0.0);
        // 1600 ohm is above 1500, so BMR stays 0 as well.
        assertEquals(0, bean(70, 1600, man(170, 30)).generate().getData().getBmr());
        // zero weight: no indicator at all
        BleScaleData zero = bean(0, 500, man(170, 30)).generate().getData();
        // A weight of 0 gives no BMI and no body fat, even with a valid resistance.
        assertEquals(0, zero.getBmi(), 0.0);
        assertEquals(0, zero.getBodyfat(), 0.0);
    }

    @Test
    public void publicResistanceOnlyFitsItsWeight() {
        BleScaleData d = new BleScaleData();
        // 500 * 10 plus check digit (500*7 + 703*3) % 10 = 9
        int pub = d.calcEncryptPublicResistance(70.3, 500);
        assertEquals(5009, pub);
        // Returns 1 because the check digit 9 matches the weight 70.3.
        assertEquals(1, d.calcCalibrationPublicResistance(70.3, pub));
        // Decrypting drops the check digit, so 5009 gives back 500.
        assertEquals(500, d.calcDecryptPublicResistance(70.3, pub), 0.0);
        // At 70.4 the check digit would be (3500 + 704 * 3) % 10 = 5612 % 10 = 2, not 9, so the
        // same value is rejected with 0.
        assertEquals(0, d.calcCalibrationPublicResistance(70.4, pub));
    }
}
