package com.dravanex.scale.decoder.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravanex.scale.decoder.CallRecorder;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.FoodMeasureBleCallback;
import com.dravanex.scale.model.BleScale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Kitchen (food) scale frames fed to QNFoodDecoderImpl. */
@RunWith(RobolectricTestRunner.class)
public class QNFoodDecoderImplTest {

    private final CallRecorder rec = new CallRecorder();
    private QNFoodDecoderImpl decoder;

    @Before
    public void setUp() {
        decoder = new QNFoodDecoderImpl(new BleScale(), null, CallRecorder.create(FoodMeasureBleCallback.class, rec));
    }

    @Test
    public void weightFrameGivesWeightFlagsAndUnits() {
        // 0x10 frame: data code 7, scheme 1, unit 1 (g); status 0x11 = stable, tenths;
        // weight 1234; support 0x04 = app peel; units 0x03 = g, oz; max weight 10000 / 2
        byte[] frame = CmdBuilder.buildCmd(0x10, 0x01, 0, 7, 0, 1, 1, 0x11, 0x04, 0xD2, 0x04, 0x03, 0x27, 0x10);
        decoder.decodeData(null, frame);

        Object[] a = rec.only("getFoodScaleData");
        assertEquals(true, a[0]);          // stable
        assertEquals(false, a[2]);         // not zeroed
        assertEquals(123.4, (Double) a[3], 1e-3);
        assertEquals(7, a[4]);             // data code
        assertEquals(false, a[5]);         // not overloaded
        assertEquals(true, a[10]);         // app peel supported
        assertEquals(Arrays.asList(1, 2), a[11]);
        assertEquals(5000.0, (Double) a[12], 1e-9);
        assertEquals(3, a[17]);            // range bits
    }

    @Test
    public void scalePeelNoticeIsAnswered() {
        decoder.decodeData(null, CmdBuilder.buildCmd(0x15, 0x01));   // the scale starts a peel
        assertEquals(true, rec.only("onFetchIsStartPeel")[0]);
        assertArrayEquals(CmdBuilder.buildCmd(0x16, 0x01), (byte[]) rec.only("writBleData")[0]);
    }

    @Test
    public void replyFramesReportResultsAndUnknownFramesAreIgnored() {
        decoder.decodeData(null, CmdBuilder.buildCmd(0x20, 0x01));   // scale overtime set: 01 = ok
        assertEquals(true, rec.only("onSetScaleOvertimeResult")[0]);
        rec.calls.clear();
        decoder.decodeData(null, CmdBuilder.buildCmd(0x55, 0x01, 0));
        assertTrue(rec.names().isEmpty());
    }
}
