package com.dravanex.scale.decoder.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravanex.scale.decoder.CallRecorder;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Broadcast scale advertisements (the 31-byte layout BroadcastDecoderImpl reads: flags at 20,
 * weight 21-22, resistance 23-24, measure code 29-30) fed to BroadcastDecoderImpl.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastDecoderImplTest {

    private final CallRecorder rec = new CallRecorder();
    private BroadcastDecoderImpl decoder;

    @Before
    public void setUp() {
        BleScale scale = new BleScale();
        scale.setMac("C4:AA:01:02:03:04");
        scale.setModelId("0001");
        decoder = new BroadcastDecoderImpl(RuntimeEnvironment.getApplication(), scale, new BleUser(),
                CallRecorder.create(MeasureCallback.class, rec));
    }

    /** weight in hundredths of a kg, little-endian; resistance and measure code as the decoder reads them. */
    private static byte[] advertisement(boolean steady, int weight, int resistance, int measureCode) {
        byte[] data = new byte[31];
        data[20] = (byte) ((steady ? 1 : 0) | 1 << 1); // unit 1 (kg)
        data[21] = (byte) weight;
        data[22] = (byte) (weight >> 8);
        data[23] = (byte) resistance;
        data[24] = (byte) (resistance >> 8);
        data[29] = (byte) (measureCode >> 8);
        data[30] = (byte) measureCode;
        return data;
    }

    @Test
    public void liveWeightThenOneStableResultPerMeasureCode() {
        decoder.decodeData(null, advertisement(false, 6543, 0, 0));
        assertEquals(65.43, (Double) rec.only("onGetRealTimeWeight")[0], 1e-9);

        decoder.decodeData(null, advertisement(true, 6543, 500, 1));
        decoder.decodeData(null, advertisement(true, 6543, 500, 1)); // repeat of measurement 1
        ScaleMeasuredBean bean = (ScaleMeasuredBean) rec.only("onGetData")[0];
        assertEquals(65.43, bean.getData().getWeight(), 1e-9);
        assertEquals(500, bean.getData().getResistance50());
        assertEquals(Arrays.asList(6, 7, 9), rec.states());
    }

    @Test
    public void firstStableResultIsReportedEvenWithMeasureCodeZero() {
        decoder.decodeData(null, advertisement(true, 7012, 0, 0));
        assertEquals(70.12, ((ScaleMeasuredBean) rec.only("onGetData")[0]).getData().getWeight(), 1e-9);
    }

    @Test
    public void ignoresAShortAdvertisement() {
        decoder.decodeData(null, Arrays.copyOf(advertisement(true, 6543, 500, 1), 30));
        assertTrue(rec.names().isEmpty());
    }
}
