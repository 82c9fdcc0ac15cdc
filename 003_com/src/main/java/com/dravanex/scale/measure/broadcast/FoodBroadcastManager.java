/*
 * Listens for a kitchen scale's advertisements and turns them into food-weight results. start sets
 * the scale category to 123, builds a presenter and a FoodScaleDecoder, and starts a scan under
 * FOODFIT_BROADCAST_SCAN_ID after 500 ms. The receiver locks onto a device advertising the local
 * name KitchenScale and passes its scan records to the decoder. The decoder's callbacks go to the
 * presenter, and food readings go out as a local broadcast. stop ends the scan, drops the
 * presenter and decoder, clears the singleton and unregisters the receiver.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.decoder.FoodDecoder;
import com.dravanex.scale.decoder.broadcast.FoodScaleDecoder;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

public class FoodBroadcastManager implements FoodMeasureCallback {

    private static final String TAG = FoodBroadcastManager.class.getSimpleName();
    /**
     * Cleared by stop, so the next getInstance builds a new manager with a new receiver.
     */
    private static FoodBroadcastManager instance;
    private Context context;
    private MeasurePresenter presenter;
    private FoodDecoder decoder;
    private BleScale scale;
    private BleUser user;
    /**
     * MAC of the tracked kitchen scale. It is null on a new manager, set when a KitchenScale
     * record arrives and set to an empty string by onGetData.
     */
    private String deviceAddress;
    private Handler handler;

    protected static FoodBroadcastManager getInstance(Context context) {
        if (null == instance)
            instance = new FoodBroadcastManager(context);
        return instance;
    }

    /**
     * Scale and user start blank. Only the scale's category (in start) and MAC (in the receiver)
     * are filled in later.
     */
    private FoodBroadcastManager(Context context) {
        this.scale = new BleScale();
        this.user = new BleUser();
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_device_appear");
        filter.addAction("action_start_scan");
        filter.addAction("action_stop_scan");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * 开始测量
     */
    public void start() {
        scale.setScaleCategory(123);
        // deviceAddress is still null on a new manager at this point; the receiver gives the
        // presenter the address later.
        presenter = new MeasurePresenter(deviceAddress, context);
        decoder = new FoodScaleDecoder(context, scale, user, this);
        // The scan starts 500 ms later on the main-looper handler. A stop within that window
        // cancels it through removeCallbacksAndMessages.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleScanService.startScan(context, "FOODFIT_BROADCAST_SCAN_ID");
            }
        }, 500);
    }

    /**
     * 退出测量
     */
    public void stop() {
        BleScanService.stop(context);
        if (presenter != null) {
            // State 0 is sent before the presenter is dropped, so the end of measuring is still
            // reported.
            presenter.onMeasureStateChange(0);
        }
        if (presenter != null) {
            presenter = null;
        }
        if (this.decoder != null) {
            this.decoder = null;
        }
        if (handler != null) {
            // Removing every pending callback also cancels a delayed scan start. The handler is
            // then nulled, so a stopped manager is not reused, and getInstance builds a new one.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        instance = null;
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            switch (action) {
                case "action_start_scan":
                    String scanId = intent.getStringExtra("extra_scan_id");
                    if (scanId == null || !scanId.equals("FOODFIT_BROADCAST_SCAN_ID")) {
                        return;
                    }
                    // A scan start with this manager's id is reported to the presenter as state 5.
                    onMeasureStateChange(5);
                    break;

                case "action_stop_scan":
                    scanId = intent.getStringExtra("extra_scan_id");
                    if (scanId == null || !scanId.equals("FOODFIT_BROADCAST_SCAN_ID")) {
                        return;
                    }
                    // A matching scan stop is only checked; nothing is torn down here, since
                    // teardown happens in stop.
                    break;

                case "action_scan_fail":
                    int failCode = intent.getIntExtra("extra_scan_fail_type", 0);
                    if (failCode == 0)
                        return;
                    break;

                case "action_device_appear":
                    ScanResult result = intent.getParcelableExtra("extra_device_appear");
                    if (result == null) {
                        return;
                    }
                    // Any record named KitchenScale becomes the tracked device and replaces an
                    // earlier address. presenter is used without a null check, so start must have
                    // run before such a record arrives.
                    if ("KitchenScale".equals(result.getLocalName())) {
                        deviceAddress = result.getMac();
                        presenter.setDeviceAddress(deviceAddress);
                        scale.setMac(deviceAddress);
                    }

                    // While no address is set, including after onGetData clears it, only records
                    // that carry the KitchenScale name get past here.
                    if (TextUtils.isEmpty(deviceAddress)) {
                        return;
                    }
                    if (!result.getMac().equals(deviceAddress)) {
                        return;
                    }
                    // State 5 is sent on every matching record, not only the first one.
                    onMeasureStateChange(5);

                    byte[] scanRecord = result.getScanRecord().getBytes();

                    if (scanRecord == null || scanRecord.length <= 0) {
                        return;
                    }
                    // The ScanResult is passed along with the bytes. onGetFoodData receives a
                    // ScanResult and puts it in its broadcast.
                    decoder.decode(scanRecord, result);
                    break;
            }
        }
    };

    @Override
    public void onMeasureStateChange(int state) {
        if (presenter != null) {
            presenter.onMeasureStateChange(state);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double impedanceResist) {
        if (presenter != null) {
            presenter.onGetRealTimeWeight(weight, impedanceResist);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean bean) {
        // Clearing the address after a final reading means the next reading needs a new
        // KitchenScale record, so another kitchen scale can be picked up.
        deviceAddress = "";
        if (presenter != null) {
            presenter.onGetData(bean);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> scaleMeasuredBeans) {
        if (presenter != null) {
            presenter.onGetStoreData(scaleMeasuredBeans);
        }
    }

    @Override
    public void onGetFoodData(boolean isWeightPeel, boolean isWeightNegative, boolean isWeightOverLoad, double weight, int unit, ScanResult scanResult) {
        // Food readings skip the presenter and go out as a local broadcast. The unit argument is
        // stored under the EXTRA_SCALE_VERSION key, so receivers read the unit from that key.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", isWeightPeel);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", isWeightNegative);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", isWeightOverLoad);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE_VERSION", unit);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA", scanResult);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
