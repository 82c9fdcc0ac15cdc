/*
 * Runs a scan session for broadcast kitchen scales with no preselected device. startFoodScan
 * creates a presenter and starts a BLE scan 500 ms later. The receiver records each
 * advertisement's MAC and, on the first non-empty packet, builds a decoder from that packet's
 * category, then feeds every packet to that decoder. Decoded readings return through
 * getFoodScaleData, which marks the session connected, restarts a 3 s inactivity runnable and
 * republishes every reading field as a local broadcast. stopFoodScan releases the presenter,
 * decoder, handler, receiver and singleton, so each manager serves one session.
 */
package com.dravanex.scale.measure.broadcast;

import static com.dravanex.qnble.blemanage.profile.BleProfileService.STATE_CONNECTED;
import static com.dravanex.qnble.blemanage.profile.BleProfileService.STATE_DISCONNECTED;
import static com.dravanex.scale.constant.DecoderConst.STATE_START_MEASURE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.decoder.FoodietMeaureDecoder;
import com.dravanex.scale.decoder.broadcast.BroadcastFoodietDecoderImpl;
import com.dravanex.scale.decoder.broadcast.BroadcastFoodietDoubleDecoderImpl;
import com.dravanex.scale.decoder.broadcast.BroadcastManagerCallbacks;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ScaleBleUtils;

import java.util.ArrayList;
import java.util.List;

public class ScaleFoodBroadcastServiceManager implements FoodMeasureCallback, BroadcastManagerCallbacks {
    private static final String TAG = ScaleFoodBroadcastServiceManager.class.getSimpleName();
    /**
     * The receiver checks this id on start and stop broadcasts but takes no further action on
     * them.
     */
    private static final String SCAN_ID = "FOODFIT_BROADCAST_SCAN_ID";

    Context mContext;
    MeasurePresenter mPresenter;
    FoodietMeaureDecoder mDecoder;

    /**
     * getInstance is protected, so callers reach it only from this package or a subclass;
     * stopFoodScan clears the instance so the next call builds a fresh one.
     */
    private static ScaleFoodBroadcastServiceManager instance;
    protected static ScaleFoodBroadcastServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleFoodBroadcastServiceManager(context);
        }
        return instance;
    }
    /**
     * The handler created here is nulled by stopFoodScan, which is why a stopped manager is not
     * reused.
     */
    private ScaleFoodBroadcastServiceManager(Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_device_appear");
        filter.addAction("action_start_scan");
        filter.addAction("action_stop_scan");
        LocalBroadcastManager.getInstance(context).registerReceiver(mScanReceiver, filter);
    }

    /**
     * One scale object is filled in from the first non-empty packet and handed to the decoder; the
     * user object is passed to the decoder as constructed and is never filled in here.
     */
    BleScale bleScale = new BleScale();
    BleUser bleUser = new BleUser();
    private Handler mHandler;
    /**
     * Set by the first decoded reading and cleared by the inactivity runnable or stopFoodScan.
     */
    public boolean isConnected;

    /**
     * Milliseconds without a reading before the session is reported as disconnected; protected and
     * non-final.
     */
    protected long BROADCAST_SCAN_OVER_TIME = 3 * 1000;
    /**
     * Reports STATE_DISCONNECTED without stopping the scan, so the next reading finds isConnected
     * false and reports STATE_CONNECTED again.
     */
    protected Runnable broadcastScanOverRunnable = new Runnable() {
        @Override
        public void run() {
            isConnected = false;
            onMeasureStateChange(STATE_DISCONNECTED);
        }
    };
    /**
     * The flag is read only when the decoder is built, so it must be set before the first packet
     * arrives. The presenter takes whatever currentDevice holds at this moment, which is null in a
     * fresh manager.
     */
    public void startFoodScan(boolean isMulitieFunction) {
        useDoubleFunction = isMulitieFunction;
        mPresenter = new MeasurePresenter(currentDevice, mContext);
        // A stopFoodScan within these 500 ms removes the pending start through
        // removeCallbacksAndMessages.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleScanService.startScan(mContext, SCAN_ID, BleUtils.isRunOnAndroid12Mode(mContext));
            }
        },500);
    }

    public void stopFoodScan() {
        // STATE_DISCONNECTED is reported only for a connected session, and before the flag is
        // cleared.
        if (mPresenter != null && isConnected) {
            mPresenter.onMeasureStateChange(STATE_DISCONNECTED);
        }
        isConnected = false;
        BleScanService.stop(mContext);

        if (mPresenter != null) {
            mPresenter = null;
        }
        if (mDecoder != null) {
            mDecoder = null;
        }
        if (mHandler != null) {
            // mHandler is nulled after the pending 500 ms start is removed. A getFoodScaleData or
            // onDeviceDisconnected arriving after this would hit a null handler.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        try {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mScanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        instance = null;
    }

    private Runnable mConnectedOut = new Runnable() {
        @Override
        public void run() {
            // 广播接收超时

            stopFoodScan();

        }
    };
    @Override
    public void onMeasureStateChange(int status) {
        // Every status is forwarded whenever a presenter exists, with no connection gate.
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(status);
        }
    }

    @Override
    public void onGetRealTimeWeight(double kgWeight, double unKnowData) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(kgWeight, unKnowData, 0);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean scaleMeasuredBean) {
        // Cleared before forwarding; the receiver sets it again from the next advertisement before
        // decoding.
        currentDevice = "";
        if (mPresenter != null) {
            mPresenter.onGetData(scaleMeasuredBean);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> scaleMeasuredBeanList) {
        if (mPresenter != null) {
            mPresenter.onGetStoreData(scaleMeasuredBeanList);
        }
    }

    @Override
    public void onGetSupportUnitList(byte[] supportUnitList) {
    }

    @Override
    public void getFoodScaleData(boolean isWeightPeel, boolean isWeightNegative, boolean isWeightOverload, double weight, int zeroError, boolean isSteady, ScanResult result, double weightRatio, boolean isCal, boolean isSupportAppSwitchUnit, boolean isSupportAppPeel, ArrayList<Integer> supportUnitList, double appUnitRatio, int curUnitRatio, boolean isSupportSetScaleOverTime, boolean isSupportMicroAdjustMode, int supportChangeWeightUnitVersion, int foodietMaxWeight) {
        // The first reading after a start or after an inactivity timeout reports STATE_CONNECTED
        // once.
        if (!isConnected) {
            isConnected = true;
            onMeasureStateChange(STATE_CONNECTED);
        }
        // Remove-then-post restarts the window: readings at t=0 s and t=2 s move the disconnect
        // from t=3 s to t=5 s.
        mHandler.removeCallbacks(broadcastScanOverRunnable);
        mHandler.postDelayed(broadcastScanOverRunnable,BROADCAST_SCAN_OVER_TIME);

        // Some values go under keys named differently from their parameters: zeroError under
        // EXTRA_SCALE_VERSION, isCal under EXTRA_IS_STANDBY, appUnitRatio under
        // EXTRA_SCALE_OVERTIME, and supportChangeWeightUnitVersion under EXTRA_BLE_VERSION.
        // Receivers must read them by these keys.
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");

        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", currentDevice);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", isWeightPeel);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", isWeightNegative);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", isWeightOverload);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE_VERSION", zeroError);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_STEADY", isSteady);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA", result);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHTRADIO", weightRatio);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_STANDBY", isCal);

        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_SUPPORT_APP_SWITCH_UNIT", isSupportAppSwitchUnit);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_SUPPORT_APP_PEEL", isSupportAppPeel);
        intent.putIntegerArrayListExtra("com.dravanex.scale.constant.EXTRA_SUPPORT_UNIT_LIST", supportUnitList);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE_OVERTIME", appUnitRatio);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_CUR_UNIT_RATIO", curUnitRatio);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_SUPPORT_SET_SCALE_OVERTIME", isSupportSetScaleOverTime);
        intent.putExtra("com.dravanex.scale.constant.IS_SUPPORT_MICRO_MEASURE_MODE", isSupportMicroAdjustMode);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_BLE_VERSION", supportChangeWeightUnitVersion);
        intent.putExtra("com.dravanex.scale.constant.FOODIET_MAX_WEIGHT", foodietMaxWeight);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
    /**
     * MAC of the latest advertisement, set by the receiver and cleared by onGetData. It serves as
     * the presenter's address and as the address extra on reading broadcasts.
     */
    String currentDevice;
    @Override
    public void onScanScale(ScanResult result) {

        // Republishes the raw scan result so listeners can see which scale was found.
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_FOOD_GET_SCALE");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA", result);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onDeviceConnected() {
        // Only reports STATE_START_MEASURE and never sets isConnected; connection is marked by
        // getFoodScaleData.
        if (!isConnected) {
            if(mPresenter!=null){
                onMeasureStateChange(STATE_START_MEASURE);
            }
        }
    }

    @Override
    public void onDeviceDisconnected() {
        mHandler.removeCallbacks(mConnectedOut);
        stopFoodScan();
    }

    @Override
    public void onError(String errorMsg, int type) {
        // The error reaches the presenter before stopFoodScan releases it.
        if (mPresenter != null) {
            mPresenter.onError(errorMsg, type);
        }
        stopFoodScan();
    }

    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "action_device_appear":

                    final ScanResult result = intent.getParcelableExtra("extra_device_appear");
                    if (result == null) {
                        return;
                    }
                    // Overwritten by every advertisement that carries a result, including those
                    // with an empty record.
                    currentDevice = result.getMac();
                    final byte[] data = result.getScanRecord().getBytes();
                    if (data != null && data.length > 0) {
                        // Built once per session from the first non-empty packet; later packets
                        // from any MAC go to the same decoder, and the scale's MAC and category
                        // stay as first set.
                        if (mDecoder == null) {
                            bleScale.setMac(currentDevice);
                            bleScale.setModelId(ScaleBleUtils.decodeInternalModel(result));
                            bleScale.setScaleCategory(ScaleBleUtils.checkScaleType(result));
                            // Category 0x7D is the double-function kitchen scale; every other
                            // category uses the single decoder.
                            if (bleScale.getScaleCategory() == ScaleType.SCALE_BROADCAST_DOUBLE_FOODIET) {
                                mDecoder = new BroadcastFoodietDoubleDecoderImpl(context, bleScale, bleUser, useDoubleFunction,
                                        ScaleFoodBroadcastServiceManager.this, ScaleFoodBroadcastServiceManager.this);
                            } else {
                                mDecoder = new BroadcastFoodietDecoderImpl(context, bleScale, bleUser, ScaleFoodBroadcastServiceManager.this);
                            }
                        }
                        // This decoder takes the bytes first and the scan result second.
                        mDecoder.decodeData(data, result);
                    }
                    break;
                case "action_start_scan":
                    final String scanId = intent.getStringExtra("extra_scan_id");
                    // Start and stop broadcasts are only matched against the scan id here; neither
                    // changes any state.
                    if (scanId == null || !scanId.equals(SCAN_ID)) {
                        return;
                    }

                    break;
                case "action_stop_scan":
                    final String scanIdStopScan = intent.getStringExtra("extra_scan_id");
                    if (scanIdStopScan == null || !scanIdStopScan.equals(SCAN_ID)) {
                        return;
                    }

                    break;
            }
        }
    };


    /**
     * Set by startFoodScan and read only when the double-function decoder is built.
     */
    boolean useDoubleFunction = false;

}
