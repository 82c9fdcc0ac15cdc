/*
 * Keeps one process-wide scan session shared by many requesters, each identified by a scan id: the
 * radio starts when the first id arrives and stops when the last id is removed. Results come back
 * through mScanCallback and go either to one static listener on a thread pool or, when none is
 * set, out as a local broadcast. A failure becomes a CheckException event plus a fail broadcast
 * and ends the session. Timers on the main-thread handler report a no-device timeout and cycle the
 * scan off and on according to ScanConfig, and a Bluetooth state receiver restarts scanning when
 * the adapter comes back on.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @Desc: 蓝牙扫描管理类
 */

/**
 * 每当有扫描请求 就往当前管理类中注册扫描请求的id
 * 每一个关联扫描请求的来源可以持有当前的管理类，
 * 每当有蓝牙扫描到任何一台蓝牙设备就需要将设备扫描结果进行广播以保证相关扫描事件在可以管理类以内被使用
 */

public class BleScanServiceManager {
    private static final String TAG = BleScanServiceManager.class.getSimpleName();

    public interface OnDeviceScanListener {
        void onScan(ScanResult device);
    }

    /**
     * Ids of requests that still want results; a duplicate id is stored once, so a single stop
     * removes it.
     */
    private Set<String> scanIds = new HashSet<>();
    private BaseScanManager mScanner;
    private Context mContext;
    /**
     * True from the moment doScan starts the scanner until a stop, a restart cycle, a failure or
     * Bluetooth turning off; while it is true, start requests only add their id.
     */
    private boolean isScanning = false;
    private static boolean isExitsCompanyDevice = false; //本此扫描中是否扫描到需要连接的设备
    private static boolean isHasDevice = false;  //本次扫描中是否有扫描到任何设备
    private Handler mHandler;
    private boolean isNotCheckGPS = false;
    /**
     * Listener calls run on up to ten pool threads, so a slow listener does not hold up the scan
     * callback, but results can reach it out of order.
     */
    private final ExecutorService mCallbackExecutor = Executors.newFixedThreadPool(10);

    /**
     * Static and volatile because it is replaced from other threads and read on pool threads;
     * doStopScan clears it, so it must be set again for each new scan.
     */
    private static volatile OnDeviceScanListener mOnDeviceScanListener;

    public static void setmOnDeviceScanListener(OnDeviceScanListener mOnDeviceScanListener) {
        BleScanServiceManager.mOnDeviceScanListener = mOnDeviceScanListener;
    }

    private static BleScanServiceManager ourInstance = null;

    /**
     * Lazily creates the single instance with the first context passed in; destroy resets the
     * field, so the next call builds a fresh instance.
     */
    protected static BleScanServiceManager getInstance(Context context) {
        if (null == ourInstance) {
            ourInstance = new BleScanServiceManager(context);
        }
        return ourInstance;
    }

    private BleScanServiceManager() {
    }

    private BleScanServiceManager(Context context) {
        mContext = context;
        mScanner = BaseScanManager.getScanner(context);
        mHandler = new Handler(Looper.getMainLooper());
        // The receiver stays registered for the lifetime of this instance, and destroy unregisters
        // it before the instance is dropped.
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * After this, the executor is shut down, so any listener dispatch on this instance would be
     * rejected; callers must go through getInstance again.
     */
    public void destroy() {
        if (receiver != null && mContext != null) {
            mContext.unregisterReceiver(receiver);
            doStopScan();
        }
        scanIds.clear();
        this.mOnDeviceScanListener = null;
        mCallbackExecutor.shutdown();
        ourInstance = null;   //销毁当前实例 避免局中数据的影响
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // When Bluetooth reports enabled and ids are still pending, a scan restarts
                    // 1500 ms later with the GPS flag of the last idle start; otherwise the
                    // session is only marked not scanning, and the ids are kept.
                    if (BleUtils.isEnable(mContext) && !scanIds.isEmpty()) {
                        //蓝牙打开时，在主线程延迟1500毫秒执行doScan()
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doScan(BleScanServiceManager.this.isNotCheckGPS);
                            }
                        }, 1500);
                    } else {
                        //蓝牙关闭
                        isScanning = false;
                    }
                    break;
            }
        }
    };

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onFail(int errorCode) {
            QNLogUtils.logAndWrite(TAG, "扫描失败:" + errorCode);
            switch (errorCode) {
                // doScan sends 1 when Bluetooth is off and noneDev sends 6 on timeout; a code with
                // no case only produces the fail broadcast below.
                case 1:
                    CheckException.sendCheckException(mContext, CheckException.BLE_EXCEPTION_STATUS_CLOSE);
                    break;
                case 2:
                case 4:
                    CheckException.sendCheckException(mContext, CheckException.BLE_EXCEPTION_PERMISSION_PHONE_NOT_SUPPORT);
                    break;
                case 5:
                    CheckException.sendCheckException(mContext, CheckException.BLE_EXCEPTION_PERMISSION_LOCATION_NOT_AUTHOR);
                    break;
                case 6:
                    CheckException.sendCheckException(mContext, CheckException.BLE_EXCEPTION_SCAN_NO_DEVICE);
                    break;
                case 7:
                    CheckException.sendCheckException(mContext, CheckException.BLE_EXCEPTION_PERMISSION_LOCATION_NOT_OPEN);
                    break;
            }

            // Any failure ends the whole session: dropping all ids keeps a later Bluetooth-on
            // event or start timer from scanning again.
            scanIds.clear();
            doStopScan();

            //广播失败结果
            Intent intent = new Intent(BleScanService.ACTION_SCAN_FAIL);
            intent.putExtra(BleScanService.EXTRA_SCAN_FAIL_TYPE, errorCode);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        @Override
        public void onScan(ScanResult result) {
            QNLogUtils.logAndWrite(TAG, "扫描到设备" + result);
            // The flag latches on the first result that matches isQNScale and is reset by
            // startScan and stopScan.
            if (!isExitsCompanyDevice) {
                if (BleUtils.isQNScale(result)) {
                    isExitsCompanyDevice = true;
                }
            }

            isHasDevice = true;
            // Any result cancels the no-device timeout for the current scan run.
            mHandler.removeCallbacks(noneDev);
            if (mOnDeviceScanListener != null) {
                mCallbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        OnDeviceScanListener scanListener = mOnDeviceScanListener;
                        if (null != scanListener) {
                            scanListener.onScan(result);
                        }
                    }
                });
            } else {
                //广播扫描到结果
                Intent intent = new Intent(BleScanService.ACTION_DEVICE_APPEAR);
                intent.putExtra(BleScanService.EXTRA_DEVICE_APPEAR, result);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }

        }
    };

    /**
     * Both per-scan flags are reset even when joining a running scan, so a later stop judges only
     * results seen after this call. Example: while id A is scanning, startScan(B) adds B and
     * returns without touching the radio or the stored GPS flag.
     */
    public void startScan(String id, boolean isNotCheckGPS) {
        isExitsCompanyDevice = false;
        isHasDevice = false;
        QNLogUtils.logAndWrite(TAG, "广播启动扫描：" + id);
        scanIds.add(id);
        // A request starts the radio when it is idle; later ones just join it.
        if (!isScanning) {
            this.isNotCheckGPS = isNotCheckGPS;
            doScan(isNotCheckGPS);
        }
    }

    public void stopScan(String id) {
        // A no-company-device event is sent only when devices were seen and none matched
        // isQNScale; when no device was seen at all, nothing is reported here.
        if (isHasDevice) {
            if (!isExitsCompanyDevice) {
                /**
                 * 扫描不到设备,即公司产品
                 */
                CheckException.sendCheckException(mContext, CheckException.BLE_EXCEPTION_SCAN_BROADCAST_NO_COMPANY_DEVICE);
            }
        }
        isExitsCompanyDevice = false;
        isHasDevice = false;

        // The radio stops only when this id was registered and was the last one; stopping an
        // unknown id leaves any running scan alone.
        boolean isRemove = scanIds.remove(id);
        if (isRemove && scanIds.size() == 0) {
            doStopScan();
        }
    }

    private void doStopScan() {
        // All three timers are cancelled first, so none of them can restart or fail the scan after
        // it stops.
        mHandler.removeCallbacks(noneDev);
        mHandler.removeCallbacks(restartScanAction);
        mHandler.removeCallbacks(startScanAction);
        mScanner.stopScan(mScanCallback);
        //当前状态
        isScanning = false;
        //移除监听
        mOnDeviceScanListener = null;
    }

    private void doScan(boolean isNotCheckGPS) {
        //判断蓝牙是否开启
        if (!BleUtils.isEnable(mContext)) {
            mScanCallback.onFail(1);
            return;
        }
        // A Bluetooth-off failure is raised even when no ids are left, and that failure clears the
        // ids and stops the scanner.
        if (isScanning || scanIds.isEmpty()) {
            return;
        }
        isScanning = true;
        mScanner.startScan(mScanCallback, isNotCheckGPS);
        ScanConfig scanConfig = ScanConfigManager.getInstance().getConfig();
        if (scanConfig == null) {
            scanConfig = ScanConfig.builder().build();
        }

        // Example: a scanOutTime of 10000 posts noneDev 10 s out; the first result or a stop
        // cancels it, and otherwise it fails the session with code 6.
        long scanOutTime = scanConfig.getScanOutTime();
        if (scanOutTime > 0) {
            mHandler.postDelayed(noneDev, scanConfig.getScanOutTime());
        }

        // Clearing both timers before reposting keeps only one restart pending per scan run.
        mHandler.removeCallbacks(restartScanAction);
        mHandler.removeCallbacks(startScanAction);

        if (scanConfig.getDuration() > 0) {
            //预防持续不断的自动扫描
            mHandler.postDelayed(restartScanAction, scanConfig.getDuration());
        }

    }

    //用来重启扫描
    private Runnable restartScanAction = new Runnable() {
        @Override
        public void run() {
            // isScanning is cleared so the delayed doScan, or a start request in the meantime, can
            // start the scanner again; the config is read again so changes apply to the next
            // cycle.
            QNLogUtils.logAndWrite(TAG, "重启扫描");
            mScanner.stopScan(mScanCallback);
            isScanning = false;

            ScanConfig config = ScanConfigManager.getInstance().getConfig();
            //防止配置扫描配置为null
            if (config == null) {
                config = ScanConfig.builder().build();
            }

            if (config.getInterval() > 0) {
                mHandler.postDelayed(startScanAction, config.getInterval());
            }
        }
    };

    /**
     * Uses the GPS flag stored by the start request that last found the radio idle.
     */
    private Runnable startScanAction = new Runnable() {
        @Override
        public void run() {
            doScan(isNotCheckGPS);
        }
    };

    //超过scanTime后仍不能扫描到 任何蓝牙设备
    private Runnable noneDev = new Runnable() {
        @Override
        public void run() {
            QNLogUtils.logAndWrite(TAG, "不能扫描到任何设备");
            // Firing ends the session through onFail, which stops the scanner and drops every id.
            if (null != mScanCallback) {
                mScanCallback.onFail(6);
            }
        }
    };
}
