package com.dravanex.scale.decoder.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Unit codes between what a BLE scale uses (kg 1, lb 2, jin 4, st 8) and what broadcast scales
 * and kitchen scales carry.
 */
public class UnitTransformTest {

    @Test
    public void bodyScaleUnitsBetweenBleAndBroadcast() {
        assertEquals(1, UnitTransform.bleToBroadcast(1));        // kg
        assertEquals(2, UnitTransform.bleToBroadcast(2));        // lb
        assertEquals(3, UnitTransform.bleToBroadcast(4));        // jin
        assertEquals(2, UnitTransform.bleToBroadcast(8));        // st shown as lb without st support
        assertEquals(0, UnitTransform.bleToBroadcast(8, true));
        assertEquals(8, UnitTransform.broadcastToBle(0, true));
        assertEquals(2, UnitTransform.broadcastToBle(0));
        assertEquals(4, UnitTransform.broadcastToBle(3));
        assertEquals(1, UnitTransform.broadcastToBle(9));        // unknown falls back to kg
    }

    @Test
    public void kitchenUnitsRoundTripAndRefuseUnknown() {
        for (int unit = 1; unit <= 5; unit++) {
            assertEquals(unit, UnitTransform.foodietBleToFoodietProtocol(UnitTransform.foodietToBleProtocol(unit)));
        }
        assertEquals(-1, UnitTransform.foodietBleToFoodietProtocol(32));
    }
}
