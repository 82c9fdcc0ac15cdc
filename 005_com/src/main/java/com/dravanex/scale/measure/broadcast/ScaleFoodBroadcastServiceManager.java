/*
 * Connects a Bluetooth LE advertisement scan to a kitchen-scale decoder and a MeasurePresenter.
 * One lazily created instance registers a local broadcast receiver when it is built. startFoodScan
 * creates the presenter and decoder and then starts the scan. Device-appear broadcasts feed
 * matching scan records into the decoder, which reports back through the FoodMeasureCallback
 * methods; these forward to the presenter, and getFoodScaleData re-broadcasts each food reading as
 * a local intent. stopFoodScan stops the scan, releases the presenter, decoder, handler and
 * singleton, and unregisters the receiver.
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
import com.dravanex.scale.decoder.FoodietMeaureDecoder;
import com.dravanex.scale.decoder.broadcast.BroadcastFoodietDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

public class ScaleFoodBroadcastServiceManager implements FoodMeasureCallback {

    /**
     * Scan id passed to BleScanService; start and stop broadcasts are handled only when their
     * extra_scan_id equals it.
     */
    private static final String SCAN_ID = "FOODFIT_BROADCAST_SCAN_ID";

    private static final String TAG = ScaleFoodBroadcastServiceManager.class.getSimpleName();

    /**
     * MAC of the locked scale. It is null until a "KitchenScale" advertisement is seen, and
     * onGetData resets it to an empty string.
     */
    private String currentDevice;

    private Context mContext;

    private Handler mHandler;

    private MeasurePresenter mPresenter;

    /**
     * Shared instance. stopFoodScan sets it to null, so the next getInstance call builds a new
     * manager and registers a new receiver.
     */
    private static ScaleFoodBroadcastServiceManager instance;

    private BleScale bleScale = new BleScale();
    private BleUser bleUser = new BleUser();
    private FoodietMeaureDecoder mDecoder;

    /**
     * Not synchronized, so it relies on being called from a single thread; the context passed on
     * the first call is kept for the instance's whole life.
     */
    protected static ScaleFoodBroadcastServiceManager getInstance(Context context) {
        if (null == instance) {
            instance = new ScaleFoodBroadcastServiceManager(context);
        }
        return instance;
    }

    /**
     * The handler is bound to the main looper, so the delayed scan start runs on the UI thread.
     */
    private ScaleFoodBroadcastServiceManager(Context context) {
        this.mContext = context;
        mHandler = new Handler(Looper.getMainLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_device_appear");
        filter.addAction("action_start_scan");
        filter.addAction("action_stop_scan");
        LocalBroadcastManager.getInstance(context).registerReceiver(mScanReceiver, filter);
    }

    private ScaleFoodBroadcastServiceManager() {
    }

    /**
     * The presenter is built with whatever currentDevice holds now, possibly null; the address is
     * set later from device-appear broadcasts. The decoder gets the shared bleScale and bleUser,
     * so the MAC later written into bleScale is visible to it.
     */
    public void startFoodScan() {
        bleScale.setScaleCategory(123);
        mPresenter = new MeasurePresenter(currentDevice, mContext);

        mDecoder = new BroadcastFoodietDecoderImpl(mContext, bleScale, bleUser, this);

        // The scan starts 500 ms later, after the presenter and decoder fields are already set, so
        // early device-appear broadcasts do not hit null fields.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                BleScanService.startScan(mContext, SCAN_ID);
            }
        }, 500);
    }

    /**
     * Ends this instance for good. The handler is nulled and the receiver unregistered, so
     * scanning again needs a fresh getInstance call.
     */
    public void stopFoodScan() {
        BleScanService.stop(mContext);
        if (mPresenter != null) {
            // Reports measure state 0 to the presenter before the reference is dropped.
            mPresenter.onMeasureStateChange(0);
        }
        if (mPresenter != null) {
            mPresenter = null;
        }
        if (mDecoder != null) {
            mDecoder = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        instance = null;
        try {
            // Unregistering a receiver that is not registered throws, so the exception is caught
            // and printed.
            LocalBroadcastManager.getInstance(mContext)
                    .unregisterReceiver(mScanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the actions in the constructor's filter; a case whose action is not added there
     * never runs.
     */
    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "action_start_scan":
                    String startScanId = intent.getStringExtra("extra_scan_id");
                    // Ignores start broadcasts from scans started with another id; for this scan
                    // it reports measure state 5.
                    if (startScanId == null || !startScanId.equals(SCAN_ID)) {
                        return;
                    }
                    onMeasureStateChange(5);

                    break;

                case "action_stop_scan":
                    String stopScanId = intent.getStringExtra("extra_scan_id");
                    if (stopScanId == null || !stopScanId.equals(SCAN_ID)) {
                        return;
                    }

                    break;

                case "action_scan_fail":
                    int failType = intent.getIntExtra("extra_scan_fail_type", 0);
                    if (failType == 0) {
                        return;
                    }

                    break;

                case "action_device_appear":
                    ScanResult result = intent.getParcelableExtra("extra_device_appear");
                    // Both fields are read once into locals, so the null check and the later calls
                    // use the same objects.
                    MeasurePresenter presenter = mPresenter;
                    FoodietMeaureDecoder decoder = mDecoder;
                    if (result == null || presenter == null || decoder == null) {
                        return;
                    } else {
                        // Any advertisement named "KitchenScale" re-locks the manager onto that
                        // MAC, so a second such scale in range can take over currentDevice.
                        if ("KitchenScale".equals(result.getLocalName())) {
                            currentDevice = result.getMac();
                            presenter.setDeviceAddress(currentDevice);
                            bleScale.setMac(currentDevice);
                        }
                        if (TextUtils.isEmpty(currentDevice)) {
                            return;
                        }
                        // Advertisements from any device other than the locked one are dropped
                        // before decoding.
                        if (!result.getMac().equals(currentDevice)) {
                            return;
                        }
                        onMeasureStateChange(5);
                        byte[] datas = result.getScanRecord().getBytes();
                        if (datas != null && datas.length > 0) {
                            decoder.decodeData(datas, result);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };


    @Override
    public void onMeasureStateChange(int measureState) {
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(measureState);
        }

    }

    @Override
    public void onGetRealTimeWeight(double weight, double weightAfterDeduct) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(weight, weightAfterDeduct);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean data) {
        // Clears the lock after a final result, so the next "KitchenScale" advertisement picks the
        // device again.
        currentDevice = "";
        if (mPresenter != null) {
            mPresenter.onGetData(data);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> datas) {
        if (mPresenter != null) {
            mPresenter.onGetStoreData(datas);
        }
    }

    @Override
    public void getFoodScaleData(boolean isPeel, boolean isNegative, boolean isOverload, double foodWeight, int scaleVersion, ScanResult result) {
        //这是一个称的数据广播，包含相关数值
        Intent data2 = new Intent("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        //当前设备
        data2.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", currentDevice);
        //是否扣除皮重
        data2.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", isPeel);
        //是否负重
        data2.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", isNegative);
        //是否超载
        data2.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", isOverload);
        //重量
        data2.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", foodWeight);
        //称版本
        data2.putExtra("com.dravanex.scale.constant.EXTRA_SCALE_VERSION", scaleVersion);
        //扫描结果
        data2.putExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA", result);
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get it.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(data2);
    }
}
