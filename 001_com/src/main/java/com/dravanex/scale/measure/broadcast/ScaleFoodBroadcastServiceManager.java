/*
 * Coordinates a broadcast-only food scale measurement. A lazily created singleton registers
 * ScaleFoodScanReceiver for device-appear, start-scan and stop-scan actions, starts a BLE scan,
 * and serves as the callback target for whichever decoder the receiver builds. Decoder results go
 * to the current MeasurePresenter, and each weight packet is also re-sent as a local broadcast. A
 * 3000 ms main-thread watchdog, restarted by every weight packet, tracks whether data is still
 * arriving. Callers use getInstance and then startFoodScan; stopFoodScan tears everything down and
 * clears the singleton, so the next getInstance builds a fresh manager with a new receiver
 * registration.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.decoder.FoodietMeaureDecoder;
import com.dravanex.scale.decoder.broadcast.BroadcastManagerCallbacks;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.ArrayList;
import java.util.List;

public class ScaleFoodBroadcastServiceManager implements FoodMeasureCallback, BroadcastManagerCallbacks {

    private static final String TAG = "ScaleFoodBroadcastServiceManager";
    /**
     * Passed to BleScanService.startScan; the receiver compares the scan id of start and stop
     * broadcasts with this same string.
     */
    private static final String SCAN_ID = "FOODFIT_BROADCAST_SCAN_ID";

    MeasurePresenter mPresenter;
    Context mContext;
    private static ScaleFoodBroadcastServiceManager instance;

    //FoodFit模式下使用的变量
    BleScale bleScale = new BleScale();
    /**
     * Shared with the decoders the receiver builds; the receiver sets bleScale's MAC, model id and
     * category before creating each decoder.
     */
    BleUser bleUser = new BleUser();

    FoodietMeaureDecoder mDecoder;
    /**
     * MAC of the last advertisement named "KitchenScale", written by the receiver; onGetData
     * resets it to empty.
     */
    String currentDevice;
    /**
     * True from the first weight packet until the watchdog fires or stopFoodScan runs; it decides
     * when state 1 and state 0 are reported.
     */
    private boolean isConnected;

    protected long BROADCAST_SCAN_OVER_TIME = 3000; //广播扫描超时

    private Handler mHandler;
    /**
     * Runs only when no weight packet arrived within BROADCAST_SCAN_OVER_TIME. For example,
     * packets at 0 s, 1 s and 2 s leave it due at 5 s, where it reports state 0, and the next
     * packet then reports state 1 again.
     */
    protected Runnable broadcastScanOverRunnable = new Runnable() {
        @Override
        public void run() {
            isConnected = false;
            onMeasureStateChange(0);
        }
    };


    /**
     * Read by the receiver and passed only to the double-scale decoder.
     */
    boolean useDoubleFunction = false;

    /**
     * Not synchronized; the context from the first call is kept until stopFoodScan clears the
     * instance.
     */
    protected static ScaleFoodBroadcastServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleFoodBroadcastServiceManager(context);
        }
        return instance;
    }

    private ScaleFoodBroadcastServiceManager(Context mContext) {
        this.mContext = mContext;
        mHandler = new Handler(Looper.getMainLooper());
        IntentFilter imPayFilter = new IntentFilter();
        imPayFilter.addAction("action_device_appear");
        imPayFilter.addAction("action_start_scan");
        imPayFilter.addAction("action_stop_scan");
        // Registered once per instance, paired with the single unregister in stopFoodScan.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mScanReceiver, imPayFilter);
    }


    private BroadcastReceiver mScanReceiver = new ScaleFoodScanReceiver(this);


    public void startFoodScan(boolean useDoubleFunction) {
        this.useDoubleFunction = useDoubleFunction;
        // Each scan gets a new presenter seeded with currentDevice, which is null before any scale
        // appeared and empty after a completed measurement.
        mPresenter = new MeasurePresenter(currentDevice, mContext);
        // The scan starts 500 ms later on the main looper, not during this call.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleScanService.startScan(mContext, SCAN_ID);
            }
        }, 500);
    }

    public void stopFoodScan() {
        // State 0 is reported only if a weight stream was active, and before the presenter
        // reference is dropped.
        if (mPresenter != null && isConnected) {
            mPresenter.onMeasureStateChange(0);
        }
        isConnected = false;
        BleScanService.stop(mContext);

        if (mPresenter != null) {
            mPresenter = null;
        }

        if (mDecoder != null) {
            mDecoder = null;
        }

        // Removing all posted callbacks cancels a pending delayed scan start as well as the
        // watchdog.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        try {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mScanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A later getInstance therefore creates a new manager and registers a new receiver.
        instance = null;
    }

    @Override
    public void onMeasureStateChange(int state) {
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(state);
        }
    }

    @Override
    public void onGetRealTimeWeight(double realTimeKg, double precision) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(realTimeKg, precision);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean scaleMeasuredBean) {
        // With the device emptied, the next "KitchenScale" advertisement differs from
        // previousDevice in the receiver, so STATE_START_MEASURE is sent again for the next
        // weighing.
        currentDevice = "";

        if (mPresenter != null) {
            mPresenter.onGetData(scaleMeasuredBean);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> list) {
        if (mPresenter != null) {
            mPresenter.onGetStoreData(list);
        }
    }

    @Override
    public void getFoodScaleData(boolean isPeel, boolean isNegative, boolean isOverload, double weight, int scaleVersion, boolean isSteady,
                                 ScanResult scanResult, double weightRatio, boolean isStandby, ArrayList<Integer> unitList) {
        // Only the first packet after a start or a timeout flips the flag and reports state 1.
        if (!isConnected) {
            isConnected = true;
            // 1: connected
            onMeasureStateChange(1);
        }
        //每次收到数据执行
        mHandler.removeCallbacks(broadcastScanOverRunnable);
        // Removing before re-posting keeps one pending watchdog at a time, so the timeout counts
        // from the latest packet.
        mHandler.postDelayed(broadcastScanOverRunnable, BROADCAST_SCAN_OVER_TIME);

        // Every packet is rebroadcast, including repeated readings, with currentDevice as the
        // device address and the decoded values as extras.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", currentDevice);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", isPeel);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", isNegative);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", isOverload);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE_VERSION", scaleVersion);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_STEADY", isSteady);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA", scanResult);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHTRADIO", weightRatio);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_STANDBY", isStandby);
        intent.putIntegerArrayListExtra("com.dravanex.scale.constant.EXTRA_SUPPORT_UNIT_LIST", unitList);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Receives the non-target advertisements the receiver hands over and republishes them
     * unchanged.
     */
    @Override
    public void onScanScale(ScanResult result) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_FOOD_GET_SCALE");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA", result);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * State 5 is reported only while no weight stream is being tracked and a presenter exists.
     */
    @Override
    public void onDeviceConnected() {
        if (!isConnected && mPresenter != null) {
            // 5: ready to measure weight
            onMeasureStateChange(5);
        }
    }

    /**
     * A disconnect ends the whole session, including the singleton.
     */
    @Override
    public void onDeviceDisconnected() {
        mHandler.removeCallbacks(mConnectedOut);
        stopFoodScan();
    }

    /**
     * The presenter gets the error before stopFoodScan drops it.
     */
    @Override
    public void onError(String errorInfo, int errorType) {
        if (mPresenter != null) {
            mPresenter.onError(errorInfo, errorType);
        }
        stopFoodScan();
    }

    private Runnable mConnectedOut = new Runnable() {
        @Override
        public void run() {
            stopFoodScan();
        }
    };
}
