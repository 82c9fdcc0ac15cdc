/*
 * Follows a kitchen scale purely from BLE advertisement packets and republishes each decoded
 * reading as a local broadcast. start creates the MeasurePresenter and BroadcastDataDecoder and,
 * half a second later, starts a scan tagged FOODFIT_BROADCAST_SCAN_ID. Scan events then arrive
 * through the local receiver registered in the constructor. Matching packets go to the decoder,
 * and this class forwards the decoder's callbacks to the presenter, or, for onBroadcastData, out
 * as an intent. stop tears everything down and clears the singleton, so the next getInstance
 * builds a fresh manager with its own receiver.
 */
package com.dravanex.scale.measure.broadcast;

import static com.dravanex.qnble.blemanage.profile.BleProfileService.STATE_DISCONNECTED;
import static com.dravanex.scale.constant.DecoderConst.STATE_START_MEASURE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.BroadcastMeasureCallback;
import com.dravanex.scale.decoder.ScaleBroadcastDecoder;
import com.dravanex.scale.decoder.broadcast.BroadcastDataDecoder;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

public class FoodScaleBroadcastManager implements BroadcastMeasureCallback{

    private static final String TAG = FoodScaleBroadcastManager.class.getSimpleName();
    private Context context;
    // 秤的MAC地址
    private String mac;
    // 测量数据回调
    private MeasurePresenter presenter;
    // 数据解码器
    private ScaleBroadcastDecoder decoder;
    /**
     * These objects are handed to the decoder. This class fills in only the category (in start)
     * and the MAC (on each KitchenScale packet).
     */
    private BleScale scale=new BleScale();
    private BleUser user=new BleUser();
    private Handler handler;
    private static FoodScaleBroadcastManager instance;

    /**
     * Creates the shared instance on first use, and that first caller's context is kept for
     * scanning and local broadcasts.
     */
    protected static FoodScaleBroadcastManager getInstance(Context context) {
        if (null == instance) {
            instance = new FoodScaleBroadcastManager(context);
        }
        return instance;
    }

    private FoodScaleBroadcastManager(Context context){
        this.context=context;
        // A main-looper handler, so the delayed scan start in start runs on the main thread.
        handler = new Handler(Looper.getMainLooper());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_device_appear");
        intentFilter.addAction("action_start_scan");
        intentFilter.addAction("action_stop_scan");
        // The receiver is registered once per instance, and only stop unregisters it.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
    }

    private BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(TextUtils.isEmpty(action)){
                return;
            }
            switch (action){
                case "action_device_appear":
                    ScanResult result = intent.getParcelableExtra("extra_device_appear");
                    if(result==null){
                        return;
                    }
                    String localName = result.getLocalName();
                    // The MAC is learned from any packet whose local name is KitchenScale, and the
                    // presenter and scale are pointed at that MAC. Packets with other names pass
                    // only if they come from that same MAC. For example, after onGetData sets mac
                    // to "", an unnamed packet is dropped at the empty check until a KitchenScale
                    // packet arrives again.
                    if("KitchenScale".equals(localName)){
                        mac=result.getMac();
                        presenter.setDeviceAddress(mac);
                        scale.setMac(mac);
                    }
                    if (TextUtils.isEmpty(mac)) {
                        return;
                    }
                    if (!result.getMac().equals(mac)) { // 广播包不是指定的秤的信息.
                        return;
                    }
                    // Start-of-measure is reported for every matching packet, before its payload
                    // is checked for content.
                    onMeasureStateChange(STATE_START_MEASURE);
                    byte[] broadcastData = result.getScanRecord().getBytes();
                    if (broadcastData == null || broadcastData.length <= 0) { //没有获取到广播详情，过滤
                        return;
                    }

                    // The decoder answers through this class's BroadcastMeasureCallback methods,
                    // which were passed to it in start.
                    decoder.decodeBroadcast(broadcastData,result);

                    break;

                case "action_start_scan":
                    String scanId = intent.getStringExtra("extra_scan_id");
                    if (scanId == null || !scanId.equals("FOODFIT_BROADCAST_SCAN_ID")) {
                        return;
                    }
                    // For this manager, the start of its own tagged scan also counts as the start
                    // of a measurement.
                    onMeasureStateChange(STATE_START_MEASURE);
                    break;
                case "action_stop_scan":
                    String stopScanId = intent.getStringExtra("extra_scan_id");
                    if (stopScanId == null || !stopScanId.equals("FOODFIT_BROADCAST_SCAN_ID")) { // 不是食物秤的扫描
                        return;
                    }
                    break;
                case "action_scan_fail":
                    int failReason = intent.getIntExtra("extra_scan_fail_type", 0);
                    if (failReason == 0) {
                        return;
                    }
                    break;

            }
        }
    };

    public void start(){
        // The category is set before the decoder is built, so the decoder receives a scale already
        // marked as a food scale.
        scale.setScaleCategory(ScaleType.SCALE_BROADCAST_SINGLE_FOODIET);//食物秤
        // mac may still be null here; the receiver sets the real address once a KitchenScale
        // packet is seen.
        presenter=new MeasurePresenter(mac,context);
        decoder=new BroadcastDataDecoder(context,scale,user,this);
        // The scan starts 500 ms after start returns. stop removes pending handler callbacks, so a
        // stop within that window prevents the scan.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleScanService.startScan(context, "FOODFIT_BROADCAST_SCAN_ID");
            }
        }, 500L);
    }

    public void stop(){
        BleScanService.stop(context);
        if (presenter != null) {
            // Disconnected is reported before the presenter reference is dropped, so listeners see
            // the end of the session.
            presenter.onMeasureStateChange(STATE_DISCONNECTED);
        }
        if (presenter != null) {
            presenter = null;
        }
        if (decoder != null) {
            decoder = null;
        }
        if (handler != null) {
            // The handler is dropped after its pending scan start is cancelled, which makes this
            // instance single-use.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With the singleton cleared, a later getInstance builds a new manager and registers a new
        // receiver.
        instance = null;
    }

    @Override
    public void onMeasureStateChange(int stateCode) {
        if(presenter!=null){
            presenter.onMeasureStateChange(stateCode);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double impedance) {

        if(presenter!=null){
            presenter.onGetRealTimeWeight(weight,impedance,0);
        }

    }

    @Override
    public void onGetSupportUnitList(byte[] data) {
        if(presenter!=null){
            presenter.onGetSupportUnitList(data);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean bean) {
        // Clearing the MAC after a finished reading means the next packet must carry the
        // KitchenScale name before it is accepted again.
        mac="";
        if(presenter!=null){
            presenter.onGetData(bean);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> list) {
        if(presenter!=null){
            presenter.onGetStoreData(list);
        }
    }

    @Override
    public void onBroadcastData(boolean isWeightPeel, boolean isWeightNegative, boolean isWeightOverload, double weight, int scaleVersion, boolean isStable, ScanResult scanResult) {
        // Forwards each decoded packet as a local broadcast. isStable goes out under
        // EXTRA_IS_STEADY and scaleVersion under EXTRA_SCALE_VERSION. The address can be "" right
        // after onGetData.
        Intent intent=new Intent("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mac);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", isWeightPeel);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", isWeightNegative);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", isWeightOverload);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE_VERSION", scaleVersion);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_STEADY", isStable);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA", scanResult);
        // The intent goes through LocalBroadcastManager, so only receivers registered in this app
        // process get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
