/*
 * Robolectric tests of BleScanService: results as broadcasts or to a listener, name filters, the
 * duty cycle, failure codes for missing permission, Bluetooth off and an empty scan, a shared
 * platform scan kept alive by scan ids, and the check code sent on stop when only other makers'
 * devices were seen; the last two tests parse ScanResult and ScanRecord directly. setUp resets the
 * scan config and records three local broadcast actions into received; tearDown stops the service
 * and clears the filters so neither leaks into later tests.
 */
package com.dravanex.qnble.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.stub.StubScale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BleScanServiceTest {
    private static final String MAC = "C4:AA:01:02:03:05";

    private Application context;
    /**
     * Every recorded intent in arrival order; codes() filters it by action, and it is never
     * cleared within a test, so later assertions include earlier intents.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // the default configuration (scan and connect time-outs), whatever an earlier test set
        ScanConfigManager.getInstance().setConfig(null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        IntentFilter filter = new IntentFilter(BleScanService.ACTION_DEVICE_APPEAR);
        filter.addAction(BleScanService.ACTION_SCAN_FAIL);
        filter.addAction(CheckException.ACTION_BLE_CHECK_EXCEPTION);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        BleScanService.stop(context);
        ScanFilterManager.getInstance().setFilters(null);
    }

    private void grantBluetooth() {
        // Grants both the older and the newer Bluetooth permissions, so the permission check
        // passes whichever API level Robolectric runs; tests that skip this call see the scan
        // fail.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowBluetoothLeScanner leScanner() {
        // Shadow of the platform scanner; getActiveScans shows whether a platform scan is running.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    @Test
    public void scanHandsOnTheAdvertisementAsScanResult() {
        grantBluetooth();
        StubScale scale = new StubScale(MAC, "QN-Scale");
        // Third argument true starts the scan without the location check, as the duty-cycle test
        // shows by running with no location permission.
        BleScanService.startScan(context, "test-scan", true);
        // flags; complete name "QN-Scale"; 16-bit service UUID ffe0; manufacturer 0xffff + 3 bytes
        byte[] record = {
                0x02, 0x01, 0x06,
                0x09, 0x09, 'Q', 'N', '-', 'S', 'c', 'a', 'l', 'e',
                0x03, 0x03, (byte) 0xe0, (byte) 0xff,
                0x06, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x01, 0x2c, 0x05};
        // the scale advertises to the running scan (its callback as ShadowBluetoothLeScanner holds it)
        scale.advertise(record, -60);
        idle();

        // One advertisement gives exactly one device-appear broadcast and no failure or check
        // broadcasts.
        assertEquals(1, received.size());
        ScanResult result = received.get(0).getParcelableExtra(BleScanService.EXTRA_DEVICE_APPEAR);
        assertEquals(MAC, result.getMac());
        assertEquals(-60, result.getRssi());
        assertEquals("QN-Scale", result.getLocalName());
        // The raw advertisement is kept whole in the result.
        assertArrayEquals(record, result.getScanRecord().getBytes());
        // Manufacturer data is keyed by the two bytes after type 0xff read low byte first, here
        // 0xffff, and the three remaining bytes 01 2c 05 are its value.
        assertArrayEquals(new byte[]{0x01, 0x2c, 0x05}, result.getScanRecord().getManufacturerSpecificData().get(0xffff));
        // The 16-bit UUID bytes e0 ff read low byte first give 0xffe0, which is expanded into the
        // standard Bluetooth base UUID.
        assertEquals(new ParcelUuid(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")),
                result.getScanRecord().getServiceUuids().get(0));
    }

    @Test
    public void scanListenerGivenToStartScanGetsTheResults() throws InterruptedException {
        grantBluetooth();
        // this overload checks location: permission granted and location on
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        StubScale scale = new StubScale(MAC, "QN-Scale");
        // A CopyOnWriteArrayList and a latch, because the listener runs on a pool thread rather
        // than on the main looper.
        List<ScanResult> results = new CopyOnWriteArrayList<>();
        CountDownLatch found = new CountDownLatch(1);
        BleScanService.startScan(context, "test-scan", result -> {
            results.add(result);
            found.countDown();
        });
        scale.advertise(new byte[]{0x09, 0x09, 'Q', 'N', '-', 'S', 'c', 'a', 'l', 'e'}, -60);
        idle();

        // the listener gets the result (on a pool thread) instead of a broadcast
        assertTrue(found.await(5, TimeUnit.SECONDS));
        assertEquals(MAC, results.get(0).getMac());
        // No broadcast was sent: the listener takes the place of ACTION_DEVICE_APPEAR.
        assertTrue(received.isEmpty());
    }

    @Test
    public void scanWithAFilterByNameOnlyFindsTheScale() {
        grantBluetooth();
        StubScale scale = new StubScale(MAC, "QN-Scale");
        // The filter lives in the ScanFilterManager singleton; tearDown sets it back to null.
        ScanFilterManager.getInstance().setFilters(Collections.singletonList(
                new ScanFilter.Builder().setDeviceName("QN-Scale").build()));
        BleScanService.startScan(context, "test-scan", true);
        // The filtered scan is still a single platform scan.
        assertEquals(1, leScanner().getActiveScans().size());
        scale.advertise(new byte[]{0x09, 0x09, 'Q', 'N', '-', 'S', 'c', 'a', 'l', 'e'}, -60);
        idle();
        assertEquals(1, received.size());
    }

    @Test
    public void scanRestartedByTheDutyCycleSkipsTheLocationCheckAsTheStartDid() {
        grantBluetooth();
        // 1000 ms scanning and a 500 ms interval; idling 1600 ms passes 1000 + 500 = 1500 ms, so
        // the scan active at the end is the restarted one.
        ScanConfigManager.getInstance().setConfig(ScanConfig.builder().duration(1000).interval(500).build());
        // no location permission: only a scan that skips the location check can run
        BleScanService.startScan(context, "test-scan", true);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600));
        // No failure code means the restart also skipped the location check, as no location
        // permission was granted.
        assertTrue(failCodes().isEmpty());
        assertEquals(1, leScanner().getActiveScans().size());
    }

    @Test
    public void scanFailsWithoutBluetoothPermissionOrWithBluetoothOff() {
        // No permissions granted yet.
        BleScanService.startScan(context, "test-scan", true);
        idle();
        // no Bluetooth permission counts as Bluetooth not usable: code 1 (check code 1200)
        assertEquals(Arrays.asList(1), failCodes());
        assertTrue(leScanner().getActiveScans().isEmpty());

        grantBluetooth();
        // Permissions granted but the adapter disabled: the same fail code 1 and check code 1200,
        // so these codes do not tell the two causes apart.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BleScanService.startScan(context, "test-scan", true);
        idle();
        // Both lists accumulate across the two starts, so each failed start adds one entry.
        assertEquals(Arrays.asList(1, 1), failCodes());
        assertEquals(Arrays.asList(1200, 1200), checkCodes());
        assertTrue(leScanner().getActiveScans().isEmpty());
    }

    @Test
    public void scanRunsUntilTheLastScanIdStops() {
        grantBluetooth();
        BleScanService.startScan(context, "first", true);
        // A second scan id joins the running scan instead of starting a second platform scan.
        BleScanService.startScan(context, "second", true);
        assertEquals(1, leScanner().getActiveScans().size());
        BleScanService.stopScan(context, "first");
        assertEquals(1, leScanner().getActiveScans().size());
        // Only when the last id stops does the platform scan end; start and stop take effect
        // without idling.
        BleScanService.stopScan(context, "second");
        assertTrue(leScanner().getActiveScans().isEmpty());
    }

    @Test
    public void scanFailsWhenNothingIsFoundInTheScanTime() {
        grantBluetooth();
        BleScanService.startScan(context, "test-scan", true);
        long scanOutTime = ScanConfigManager.getInstance().getConfig().getScanOutTime();
        // Idling exactly the scan time-out with no advertisement gives fail code 6 with check code
        // 1210 and stops the platform scan.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(scanOutTime));
        assertEquals(Arrays.asList(6), failCodes());
        assertEquals(Arrays.asList(1210), checkCodes());
        assertTrue(leScanner().getActiveScans().isEmpty());
    }

    /**
     * Collects the int extra of every received intent with the given action; a missing extra reads
     * as 0.
     */
    private List<Integer> codes(String action, String extra) {
        List<Integer> codes = new ArrayList<>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                codes.add(intent.getIntExtra(extra, 0));
            }
        }
        return codes;
    }

    private List<Integer> checkCodes() {
        return codes(CheckException.ACTION_BLE_CHECK_EXCEPTION, CheckException.EXTRA_BLE_CHECK_CODE);
    }

    private List<Integer> failCodes() {
        return codes(BleScanService.ACTION_SCAN_FAIL, BleScanService.EXTRA_SCAN_FAIL_TYPE);
    }

    @Test
    public void stoppingAScanThatSawOnlyOtherMakersDevicesIsReported() {
        grantBluetooth();
        StubScale scale = new StubScale(MAC, "scale");
        // service UUID ffe0 and manufacturer data: only the company id (first two bytes) differs
        byte[] foreign = {0x03, 0x03, (byte) 0xe0, (byte) 0xff, 0x05, (byte) 0xff, 0x34, 0x12, 0x01, 0x02};
        byte[] ours = {0x03, 0x03, (byte) 0xe0, (byte) 0xff, 0x05, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x01, 0x02};

        BleScanService.startScan(context, "test-scan", true);
        scale.advertise(foreign, -60);
        idle();
        // Stopping after only the 0x1234 record was seen sends check code 1211.
        BleScanService.stopScan(context, "test-scan");
        idle();
        assertEquals(Arrays.asList(1211), checkCodes());

        BleScanService.startScan(context, "test-scan", true);
        scale.advertise(ours, -60);
        idle();
        BleScanService.stopScan(context, "test-scan");
        idle();
        // Still a single code: the round that saw the 0xffff record adds none, and received still
        // holds the first round's intent.
        assertEquals(Arrays.asList(1211), checkCodes());
    }

    @Test
    public void scanResultNamesANamelessRecordByItsManufacturerPrefix() {
        // no name; bytes 2-3 are the OKOK prefix AA 75; more than 16 bytes
        byte[] record = {0x13, (byte) 0xff, (byte) 0xaa, 0x75, 0x01, 0x02, 0x03, 0x04, 0x05,
                0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f, 0x10};
        // Built directly, without a scan, from a 20-byte record whose length byte 0x13 = 19 covers
        // the type and 18 bytes, with no name field.
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC),
                ScanRecord.parseFromBytes(record), -50);
        assertNull(result.getTruthLocalName());
        // getTruthLocalName gives only a name found in the record, null here, while getLocalName
        // falls back to a name derived from the manufacturer prefix.
        assertEquals("OKOK", result.getLocalName());
    }

    @Test
    public void scanRecordParsesLittleEndianUuidsAndKeepsOnlyTheBytesOfATruncatedRecord() {
        byte[] uuid128 = new byte[16];
        for (int i = 0; i < 16; i++) {
            uuid128[i] = (byte) i;
        }
        // 25 bytes: a 128-bit UUID field of 2 + 16 bytes, then 7 bytes of service data ending in a
        // 0x00 length byte.
        byte[] record = new byte[2 + 16 + 7];
        // Field length 17 counts the type byte and the 16 UUID bytes; type 0x07 is the complete
        // list of 128-bit service UUIDs in the Bluetooth advertising format.
        record[0] = 17;
        record[1] = 0x07;
        System.arraycopy(uuid128, 0, record, 2, 16);
        // service data for 16-bit UUID 0x181d: 1d 18 then 2 data bytes
        byte[] serviceData = {0x05, 0x16, 0x1d, 0x18, 0x22, 0x33, 0x00};
        System.arraycopy(serviceData, 0, record, 18, serviceData.length);
        ScanRecord parsed = ScanRecord.parseFromBytes(record);
        // Bytes 0x00 to 0x0f are stored low byte first, so the parsed UUID reads them backwards,
        // from 0f down to 00.
        assertEquals(UUID.fromString("0f0e0d0c-0b0a-0908-0706-050403020100"), parsed.getServiceUuids().get(0).getUuid());
        // Type 0x16 is 16-bit service data: 1d 18 give 0x181d, the two bytes after them are the
        // data, and the trailing 0x00 length ends parsing.
        assertArrayEquals(new byte[]{0x22, 0x33},
                parsed.getServiceData(new ParcelUuid(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"))));

        // The name field's length 9 claims 8 more bytes, but only 2 follow.
        byte[] truncated = {0x02, 0x01, 0x06, 0x09, 0x09, 'Q', 'N'};
        ScanRecord broken = ScanRecord.parseFromBytes(truncated);
        // The truncated record keeps its raw bytes, while the cut name and the absent manufacturer
        // data both come back null.
        assertArrayEquals(truncated, broken.getBytes());
        assertNull(broken.getDeviceName());
        assertNull(broken.getManufacturerSpecificData());
    }
}
