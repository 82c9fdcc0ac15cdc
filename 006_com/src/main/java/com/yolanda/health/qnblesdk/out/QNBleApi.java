/*
 * Entry point of the scale SDK: initSdk decrypts and parses an init file, checks its app id and
 * package names, may refresh it from a server at most once an hour, and then runs offlineCheck,
 * which decides hasInitSuc and starts the scan service. Scanning, connecting and disconnecting are
 * refused until hasInitSuc is true. They also depend on listeners set beforehand, which are
 * wrapped in receivers registered with LocalBroadcastManager. checkStatus holds the latest outcome
 * and is what most callbacks report, and mCurDevice and mCurUser carry the connected device and
 * user into the receivers. The expected order is initSdk, then the listener setters, then
 * discovery, buildUser and connectDevice.
 */
package com.yolanda.health.qnblesdk.out;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.torvavio.ble.utils.EncryptUtils;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.qnble.utils.ServiceUtils;
import com.dravanex.scale.ble.ScaleBleService;
import com.dravanex.scale.model.BleUser;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.constant.QNUnit;
import com.yolanda.health.qnblesdk.listener.FileReadListener;
import com.yolanda.health.qnblesdk.listener.FileWriteListener;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.listener.QNDataListener;
import com.yolanda.health.qnblesdk.listener.QNResultCallback;
import com.yolanda.health.qnblesdk.model.InitFileData;
import com.yolanda.health.qnblesdk.receiver.BleEventReceiver;
import com.yolanda.health.qnblesdk.receiver.DataEventReceiver;
import com.yolanda.health.qnblesdk.receiver.DeviceScanReceiver;
import com.yolanda.health.qnblesdk.utils.DateUtils;
import com.yolanda.health.qnblesdk.utils.InitConfigCache;
import com.yolanda.health.qnblesdk.utils.InitDataRequest;
import com.yolanda.health.qnblesdk.utils.InitFileParser;
import com.yolanda.health.qnblesdk.utils.InitFileUtils;
import com.yolanda.health.qnblesdk.utils.QNSpUtils;
import com.yolanda.health.qnblesdk.utils.WeightUnitUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 蓝牙入口，包括sdk初始化，以及对应的操作
 */
public class QNBleApi {

    /**
     * 3,600,000 ms. onlineCheck uses it as the window in which the cached local init file is
     * reused instead of asking the server again.
     */
    private static final long ONE_HOUR_MILLS = 60 * 60 * 1000L;
    /**
     * Most recent result code. Early-return paths report it as it stands, so any call made before
     * initSdk reports ERROR_NOT_INIT_SDK.
     */
    private CheckStatus checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * Filled from the init file's comma-separated package names. When it is empty, offlineCheck
     * accepts any package.
     */
    private List<String> acceptPackageNameList = new ArrayList<>();
    /**
     * Null until startBleDeviceDiscovery or getConfig assigns it, so a scan receiver created
     * before discovery starts holds a null config until setConfig runs.
     */
    private QNConfig mQNConfig;
    private QNBleDeviceDiscoveryListener mScanStatusListener;
    /**
     * Set to true only in finishCheck when offlineCheck yields OK. Every public device operation
     * checks it first.
     */
    private boolean hasInitSuc;
    private boolean isScanning;
    private QNBleDevice mCurDevice;
    private QNUser mCurUser;
    /**
     * Tag passed to both BleScanService.startScan and stopScan so the stop matches the scan this
     * class started.
     */
    public static final String SCAN_ID = "qn-sdk-scan";
    private static final String TAG = "QNBleApi";
    private Context mContext;
    /**
     * Created through Handler's no-argument constructor, so it binds to the looper of the thread
     * that first called getInstance; every delayed task here runs on that thread.
     */
    private QNHandler mQNHandler;
    private QNSpUtils mQNSpUtils;
    /**
     * One shared instance, so stopScan can cancel the pending auto-stop timeout by removing this
     * exact Runnable.
     */
    private Runnable stopAction = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };
    /**
     * The three receivers stay null until their listener setters run; null means the feature has
     * no listener.
     */
    private DeviceScanReceiver mDeviceReceiver;
    private BleEventReceiver mBleEventReceiver;
    private DataEventReceiver mDataEventReceiver;
    /**
     * App id from the latest initSdk call. decodeFileData and offlineCheck both compare against
     * it.
     */
    private String mAppId;

    /**
     * Only the application context is kept, because the singleton outlives any activity that
     * passes its own context in.
     */
    private QNBleApi(Context context) {
        mContext = context.getApplicationContext();
        mQNHandler = new QNHandler(context.getApplicationContext());
        mQNSpUtils = QNSpUtils.getInstance(context.getApplicationContext());
    }

    /**
     * 获取对应的API实例
     */
    public static QNBleApi getInstance(Context context) {
        // The first call creates the instance from its context; later calls return that same
        // instance and their context is not used.
        QNBleApiSingletonHolder.init(context.getApplicationContext());
        return QNBleApiSingletonHolder.instance;
    }

    /**
     * 单例
     */
    private static class QNBleApiSingletonHolder {
        private static QNBleApi instance;

        private static void init(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Registers whatever mBleEventReceiver holds at the time of the call, so it must be assigned
     * first. The filter covers adapter state changes plus the library's connection, error,
     * services-discovered and ready actions.
     */
    private void registerBleReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        filter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        filter.addAction("com.dravanex.ble.DEVICE_READY");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mBleEventReceiver, filter);
    }

    /**
     * Same pattern for mDataEventReceiver, covering real-time weight, real-time data and
     * stored-data broadcasts.
     */
    private void registerDataReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravanex.ble.BROADCAST_GET_REAL_TIME_WEIGHT");
        filter.addAction("com.dravanex.ble.BROADCAST_GET_REAL_TIME_DATA");
        filter.addAction("com.dravanex.ble.BROADCAST_GET_STORE_DATA");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDataEventReceiver, filter);
    }

    /**
     * sdk初始化
     *
     * @param appId         与此次操作绑定的id
     * @param firstDataFile 该AppId对应的初始化文件，具体参考初始化文件说明
     * @param callback      初始化设置结果
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFile, @NonNull final QNResultCallback callback) {
        // The callback is checked before anything else because every other failure is reported
        // through it; without one the call can only log and return.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.error(TAG, "initSdk--appId为null");
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (firstDataFile == null) {
            QNLogUtils.error(TAG, "initSdk--firstDataFile为null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // Stored before the file is read because decodeFileData rejects a file whose app id
        // differs from this value.
        mAppId = appId;
        loadDataAndCheck(firstDataFile, false, callback);
    }

    /**
     * Shared by initSdk and by the cached-file path of onlineCheck. isLocal is false for the
     * caller's file and true for the server copy. A bad path, a null read result and an empty read
     * result all report ERROR_FIRST_DATA_FILE_URI. Valid content goes on to decodeFileData.
     */
    private void loadDataAndCheck(@NonNull String firstDataFile, final boolean isLocal, final QNResultCallback callback) {
        if (!InitFileUtils.isValidFilePath(mContext, firstDataFile)) {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFile);
            checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        InitFileUtils.readFile(mContext, firstDataFile, new FileReadListener() {
            @Override
            public void readSuc(String content) {
                QNLogUtils.log(TAG, "initSdk--初始化文件读取数据:" + content + "；isLocal：" + isLocal);
                if (content == null) {
                    QNLogUtils.error(TAG, "initSdk--初始化文件地址错误");
                    checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                    callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                    return;
                }
                if (content.isEmpty()) {
                    QNLogUtils.error(TAG, "initSdk--初始化文件读取数据异常,数据为空");
                    checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                    callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                    return;
                }
                decodeFileData(content, isLocal, callback);
            }
        });
    }

    /**
     * sdk初始化
     *
     * @param appId         与此次操作绑定的id
     * @param firstDataFile 该AppId对应的初始化文件，具体参考初始化文件说明
     * @param callback      初始化设置结果
     */
    public void initSdk(@NonNull String appId, @NonNull URI firstDataFile, @NonNull final QNResultCallback callback) {
        // URI overload: it turns the URI into an absolute file path and then follows the same path
        // as the String version.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.error(TAG, "initSdk--appId为null");
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (firstDataFile == null) {
            QNLogUtils.error(TAG, "initSdk--uri为null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        mAppId = appId;
        try {
            // new File(URI) throws IllegalArgumentException for a URI that is not an absolute
            // hierarchical file URI, for example one with another scheme or a query part. The
            // catch below reports that as ERROR_ILLEGAL_ARGUMENT.
            String firstDataFilePath = new File(firstDataFile).getAbsolutePath();
            loadDataAndCheck(firstDataFilePath, false, callback);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "uri异常：" + e.toString());
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * Decrypts the file text and parses it. A parse result of null ends initialisation with
     * ERROR_INIT_FILE before any cached state changes.
     */
    private void decodeFileData(String fileData, boolean isLocal, QNResultCallback callback) {
        String decode = EncryptUtils.decrypt(fileData);
        QNLogUtils.log(TAG, "decodeFileData：" + decode);
        InitFileData data = InitFileParser.parse(decode);
        if (data == null) {
            QNLogUtils.logAndWrite(TAG, "解析出来的数据异常：" + decode);
            checkStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        QNLogUtils.log(TAG, "fileData：" + data);
        /**
         * 本地文件的版本低于当前版本，或appId与当前的不一致时，忽略该文件
         */
        if (isLocal && (InitConfigCache.version > data.getVersion() || !InitConfigCache.appId.equals(data.getAppId()))) {
            finishCheck(callback);
        } else {
            /**
             * 校验appid,包名
             */
            if (!mAppId.equalsIgnoreCase(data.getAppId())) {
                checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            // Tests whether the raw comma-separated string contains the package name as a
            // substring. The exact per-entry comparison happens in offlineCheck against
            // acceptPackageNameList.
            if (!TextUtils.isEmpty(data.getPackageNames())) {
                if (!data.getPackageNames().contains(mContext.getPackageName())) {
                    checkStatus = CheckStatus.ERROR_PACKAGE_NAME;
                    callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                    return;
                }
            }
            // Cached before the online step, so if the request later fails and no local copy
            // exists, offlineCheck still sees this file's app id.
            InitConfigCache.setFileData(data);
            boolean needOnline = false;
            // Check mode 0 asks for a server refresh, but only for the caller's own file. A file
            // loaded with isLocal true never triggers another request, which keeps onlineCheck and
            // loadDataAndCheck from calling each other without end.
            if (data.getCheckMode() == 0) {
                if (!isLocal) {
                    needOnline = true;
                }
            }
            // Rebuilt on every accepted file. split does not trim, so "a, b" yields "a" and " b",
            // and " b" will not equal a package name.
            acceptPackageNameList.clear();
            if (!TextUtils.isEmpty(data.getPackageNames())) {
                String[] s = data.getPackageNames().split(",");
                acceptPackageNameList.addAll(Arrays.asList(s));
            }
            if (needOnline) {
                onlineCheck(mAppId, callback);
            } else {
                finishCheck(callback);
            }
        }
    }

    /**
     * Runs offlineCheck against the cached file data and records the outcome in hasInitSuc. If
     * starting the scan service fails, that is only logged, and the callback still receives OK.
     */
    private void finishCheck(QNResultCallback callback) {
        /**
         * 做一次离线校验
         */
        offlineCheck(mAppId);
        if (checkStatus.equals(CheckStatus.OK)) {
            hasInitSuc = true;
            try {
                BleScanService.startService(mContext, ScanConfig.builder().build());
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite(TAG, "启动扫描服务失败：" + e.getLocalizedMessage());
            }
            if (callback != null) {
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
        } else {
            hasInitSuc = false;
            if (callback != null) {
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
        }
    }

    /**
     * The time of the last successful server response is stored in preferences under the app id as
     * key. For example, a last request at T followed by a call at T+30 min reads the local copy,
     * while a call at T+61 min goes to the network.
     */
    private void onlineCheck(final String appId, final QNResultCallback callback) {
        long lastRequestTime = mQNSpUtils.getLong(appId, 0L);
        if (System.currentTimeMillis() - lastRequestTime < ONE_HOUR_MILLS) {
            loadDataAndCheck(InitFileUtils.getLocalFilePath(mContext), true, callback);
        } else {
            InitDataRequest.request(appId, new InitDataRequest.Callback() {
                @Override
                public void onSuccess(final String result) {
                    // The server reply is encrypted text whose decrypted JSON carries a string
                    // field "code".
                    String json = EncryptUtils.decrypt(result);
                    QNLogUtils.log(TAG, "请求结果:", json);
                    try {
                        JSONObject rootObject = new JSONObject(json);
                        String code = rootObject.getString("code");
                        // This code ends initialisation with ERROR_INVALIDATE_APP_ID and does not
                        // fall back to the local copy.
                        if (code.equalsIgnoreCase("50000")) {
                            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                            return;
                        }
                        // Handled like a network failure, so the local copy is used if one exists.
                        // No timestamp is saved, so the next initSdk asks the server again.
                        if (code.equalsIgnoreCase("20001")) {
                            QNLogUtils.logAndWrite(TAG, "请求服务器数据时，服务器提示频繁");
                            onFailure(new Throwable("请求服务器数据时，服务器提示频繁"));
                            return;
                        }
                        // The timestamp is saved before the write finishes, so if the write fails
                        // the network is still skipped for the next hour and onFailure handles
                        // this call.
                        mQNSpUtils.putLong(appId, System.currentTimeMillis());
                        // The still-encrypted result is written, not json, because
                        // loadDataAndCheck decrypts whatever it reads.
                        InitFileUtils.writeLocalFile(mContext, result, new FileWriteListener() {
                            @Override
                            public void writeSuc(boolean notEmpty) {
                                if (notEmpty) {
                                    loadDataAndCheck(InitFileUtils.getLocalFilePath(mContext), true, callback);
                                } else {
                                    QNLogUtils.logAndWrite(TAG, "写文件到本地时出错");
                                    onFailure(new Throwable("写文件到本地时出错"));
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        QNLogUtils.logAndWrite(TAG, "请求异常" + e.getLocalizedMessage() + ";请求结果:", json);
                        onFailure(new Throwable("解析网络数据异常"));
                    }
                }

                @Override
                public void onFailure(final Throwable error) {
                    QNLogUtils.logAndWrite(TAG, "initSdk--" + error.getLocalizedMessage());
                    boolean hasLocalFile = InitFileUtils.hasLocalFile(mContext);
                    if (!hasLocalFile) {
                        QNLogUtils.log(TAG, "在线模式，请求设备信息没有成功过；" + "initSdk--" + error.toString());
                        finishCheck(callback);
                    } else {
                        loadDataAndCheck(InitFileUtils.getLocalFilePath(mContext), true, callback);
                    }
                }
            });
        }
    }

    /**
     * 离线检测
     *
     * @param appId
     */
    private void offlineCheck(String appId) {
        // Clears hasInitSuc first, so only finishCheck can set it again. An app id that is null or
        // differs from the cached file's id fails before the package list is examined.
        hasInitSuc = false;
        String defaultAppId = InitConfigCache.appId;
        if (appId == null || !appId.equals(defaultAppId)) {
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        }
        if (acceptPackageNameList.isEmpty()) {
            checkStatus = CheckStatus.OK;
        } else {
            String packageName = mContext.getPackageName();
            boolean success = false;
            for (String packVal : acceptPackageNameList) {
                if (packVal.equals(packageName)) {
                    success = true;
                    break;
                }
            }
            if (success) {
                checkStatus = CheckStatus.OK;
            } else {
                checkStatus = CheckStatus.ERROR_PACKAGE_NAME;
            }
        }
    }

    /**
     * 开启设备扫描
     */
    public void startBleDeviceDiscovery(QNConfig config, @NonNull final QNResultCallback callback) {
        // Scanning needs a successful init, a discovery listener, Bluetooth turned on and location
        // permission, checked in that order. Each failure reports through the callback and
        // returns.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--callback为null");
            return;
        }
        // Reports the stored status, which is the reason init failed or ERROR_NOT_INIT_SDK.
        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // setBleDeviceDiscoveryListener must be called with a non-null listener before this;
        // setting it to null clears mDeviceReceiver and lands here.
        if (mScanStatusListener == null || mDeviceReceiver == null) {
            checkStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }
        if (!checkBle(callback)) {
            return;
        }
        if (config == null) {
            QNLogUtils.log(TAG, "startBleDeviceDiscovery--config为null");
            // A null config is replaced by a default QNConfig, which is then saved like any other.
            config = new QNConfig();
        }
        mQNConfig = config;
        // Persisted so getConfig can rebuild it from preferences later.
        mQNConfig.save();
        if (mDeviceReceiver != null) {
            mDeviceReceiver.setConfig(config);
        }
        /**
         * 对时间做一个校验
         */
        int duration = mQNConfig.getDuration();
        // Duration 0 means no automatic stop. Any other value under 3000 ms is raised to 3000, so
        // 1000 becomes 3000 while 5000 stays 5000.
        if (duration != 0) {
            if (duration < 3000) {
                duration = 3000;
            }
        }
        if (duration != 0) {
            // Each start posts one more stopAction. removeCallbacks in stopScan cancels all
            // pending copies at once.
            mQNHandler.postDelayed(stopAction, duration);
        }
        // The service is started here only when it is not already running. finishCheck normally
        // started it during init.
        boolean isServiceRunning = ServiceUtils.isServiceRunning(mContext, BleScanService.class.getName());
        boolean start = true;
        if (!isServiceRunning) {
            try {
                BleScanService.startService(mContext, ScanConfig.builder().build());
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--启动服务失败：" + e.getLocalizedMessage());
                start = false;
            }
        }
        if (!start) {
            checkStatus = CheckStatus.ERROR_START_SERVICE_BACKGROUND;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
        // The scan begins 200 ms later on the handler thread, and the OK result is delivered from
        // that task, so success reaches the caller after the delay.
        mQNHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleScanService.startScan(mContext, mDeviceReceiver, SCAN_ID);
                if (mScanStatusListener != null) {
                    mScanStatusListener.onStartScan();
                }
                // The unit saved here is what connectDevice later reads under the same key, with 1
                // as the default.
                mQNSpUtils.putInt("sp_weight_unit_value", mQNConfig.getUnit());
                checkStatus = CheckStatus.OK;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
        }, 200);
    }

    /**
     * 检查蓝牙条件
     */
    private boolean checkBle(@NonNull final QNResultCallback callback) {
        // Bluetooth being off is checked before the permission, so with both missing only
        // ERROR_BLUETOOTH_CLOSED is reported.
        if (!BleUtils.isEnable(mContext)) {
            checkStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "没有开启蓝牙");
            return false;
        }
        if (!BleUtils.hasLocationPermission(mContext)) {
            checkStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "没有定位权限");
            return false;
        }
        return true;
    }

    /**
     * 设置搜索监听，设置为null时停止扫描
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        // Passing null stops any scan and drops the receiver. mScanStatusListener is kept, so
        // stopScan still calls onStopScan on the old listener, and later discovery calls fail
        // until a new listener is set.
        if (listener == null) {
            stopScan();
            mDeviceReceiver = null;
        } else {
            mScanStatusListener = listener;
            // The receiver takes mQNConfig as it is now, possibly null; startBleDeviceDiscovery
            // replaces it with setConfig.
            mDeviceReceiver = new DeviceScanReceiver(listener, mQNConfig);
        }
    }

    /**
     * 关闭扫描
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        // The scan stops in every case. The callback receives the stored checkStatus, which is not
        // reset to OK here.
        stopScan();
        if (callback == null) {
            QNLogUtils.log(TAG, "stopBleDeviceDiscovery--callback==null");
        } else {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * Used by the public stop call, the auto-stop timeout and the null-listener path. It also
     * cancels any pending timeout so a later scan is not stopped early.
     */
    private void stopScan() {
        BleScanService.stopScan(mContext, mDeviceReceiver, SCAN_ID);
        if (mScanStatusListener != null) {
            mScanStatusListener.onStopScan();
        }
        mQNHandler.removeCallbacks(stopAction);
    }

    /**
     * 根据扫描到的device和用户信息进行连接，前提是当前没有连接设备
     *
     * @param qnDevice 设备
     * @param qnUser   要连接的用户
     */
    public void connectDevice(@NonNull QNBleDevice qnDevice, @NonNull QNUser qnUser, @NonNull final QNResultCallback callback) {
        // Rejects the call when init failed, the device has no MAC, the user is null, no data
        // listener is set, a connection is in progress or established, or Bluetooth checks fail.
        // Only after all of these does it start ScaleBleService for the device.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--callback==null");
            return;
        }
        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (qnDevice == null || qnDevice.getMac() == null || qnDevice.getMac().isEmpty()) {
            QNLogUtils.error(TAG, "connectDevice--device==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (qnUser == null) {
            QNLogUtils.error(TAG, "connectDevice--qnUser==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        // setDataListener must be called with a non-null listener before connecting.
        if (mDataEventReceiver == null) {
            QNLogUtils.error(TAG, "connectDevice--mDataEventReceiver==null");
            checkStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // The connection state is known only when a connection listener is set. Without one, the
        // connecting and connected checks are skipped.
        if (mBleEventReceiver != null) {
            // 2: 连接中, 1: 已连接
            int status = mBleEventReceiver.getConnectState();
            if (status == 2) {
                QNLogUtils.error(TAG, "connectDevice--STATE_CONNECTING");
                checkStatus = CheckStatus.ERROR_CONNECT_WHEN_CONNECTING;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            if (status == 1) {
                QNLogUtils.error(TAG, "connectDevice--STATE_CONNECTED");
                checkStatus = CheckStatus.ERROR_CONNECT_WHEN_HAS_CONNECTED;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            // When the receiver reports neither state, any earlier device reference is dropped
            // before the new one is stored below.
            mCurDevice = null;
        }
        if (!checkBle(callback)) {
            return;
        }
        // A null BleUser is reported as a gender error, matching the log line.
        BleUser bleUser = qnUser.getBleUser(qnUser);
        if (bleUser == null) {
            QNLogUtils.error("QNUser", "connectDevice--qnUser中的性别设置异常");
            checkStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // Device and user are stored and pushed into both receivers, which were built before the
        // connection and may still hold null or old values.
        mCurDevice = qnDevice;
        mCurUser = qnUser;
        if (mBleEventReceiver != null) {
            mBleEventReceiver.setDevice(qnDevice);
        }
        if (mDataEventReceiver != null) {
            mDataEventReceiver.setDevice(qnDevice);
            mDataEventReceiver.setUser(qnUser);
        }
        Intent intent = new Intent(mContext, ScaleBleService.class);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", qnDevice.getMac());
        intent.putExtra("com.dravanex.ble.EXTRA_USER", bleUser);
        intent.putExtra("com.dravanex.ble.EXTRA_ALGORITHM", qnDevice.getMethod());
        // The unit saved by the last discovery start, defaulting to 1, is mapped through
        // QNUnit.getRealUnit and sent as a byte extra.
        intent.putExtra("com.dravanex.ble.EXTRA_UNIT", (byte) QNUnit.getRealUnit(mQNSpUtils.getInt("sp_weight_unit_value", 1)));
        boolean start = true;
        try {
            mContext.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
            start = false;
            QNLogUtils.logAndWrite(TAG, "connectDevice--启动服务失败：" + e.getLocalizedMessage());
        }
        // OK here only means startService accepted the intent. Connection progress arrives later
        // through the BleEventReceiver broadcasts.
        if (!start) {
            checkStatus = CheckStatus.ERROR_START_SERVICE_BACKGROUND;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        } else {
            checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * 断开设备连接
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull final QNResultCallback callback) {
        // Checks init state and rejects a null device, then passes the device's MAC to
        // disconnectDev.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (device == null) {
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "设置断开的设备为Null");
            return;
        }
        disconnectDev(device.getMac(), callback);
    }

    /**
     * When no device is current, this reports OK without stopping anything. A MAC that does not
     * exactly match the current device's MAC is rejected.
     */
    private void disconnectDev(String mac, final QNResultCallback callback) {
        if (mCurDevice == null) {
            QNLogUtils.error(TAG, "还没有设置连接设备就调用断开连接");
            checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (!mac.equals(mCurDevice.getMac())) {
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "设置断开的设备不是当前连接的设备");
            return;
        }
        final Intent intent = new Intent(mContext, ScaleBleService.class);
        // Stopping ScaleBleService ends the connection. The current device is cleared and OK
        // reported 200 ms later on the handler thread.
        mContext.stopService(intent);
        /**
         * 延迟释放当前设备并回调结果
         */
        mQNHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCurDevice = null;
                checkStatus = CheckStatus.OK;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
        }, 200);
    }

    /**
     * 断开设备连接
     *
     * @param mac 设置断开的设备mac
     */
    public void disconnectDevice(@NonNull String mac, @NonNull final QNResultCallback callback) {
        // Same as the device overload, keyed by MAC; a null or empty MAC is rejected.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (TextUtils.isEmpty(mac)) {
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "设置断开的设备mac为Null");
            return;
        }
        disconnectDev(mac, callback);
    }

    /**
     * 设置连接与状态改变监听
     *
     * @param bleConnectionChangeListener 监听器。 注:设置为null清空当前监听
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener bleConnectionChangeListener) {
        // Passing null unregisters and drops the receiver, after which connectDevice no longer
        // checks connection state.
        if (bleConnectionChangeListener == null) {
            QNLogUtils.log(TAG, "setBleConnectionChangeListener--listener==null");
            if (mBleEventReceiver != null) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBleEventReceiver);
                mBleEventReceiver = null;
            }
        } else {
            if (mCurDevice == null) {
                QNLogUtils.log(TAG, "还没有设置连接设备,就先设置了连接设备的状态监听");
            }
            // The receiver is built with the current device, which may be null before any connect;
            // connectDevice sets it later. A new listener replaces any previous receiver, which is
            // unregistered first.
            if (mBleEventReceiver != null) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBleEventReceiver);
            }
            mBleEventReceiver = new BleEventReceiver(bleConnectionChangeListener, mCurDevice);
            registerBleReceiver();
        }
    }

    /**
     * 设置数据监听
     * <p>
     * 注:设置为null清空当前监听
     *
     * @param dataListener 监听器
     */
    public void setDataListener(QNDataListener dataListener) {
        // A new receiver captures mCurDevice and mCurUser as they are now. connectDevice
        // overwrites both on each connection.
        if (dataListener == null) {
            QNLogUtils.log(TAG, "setDataListener--listener==null");
            if (mDataEventReceiver != null) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDataEventReceiver);
                mDataEventReceiver = null;
            }
        } else {
            if (mCurDevice == null) {
                QNLogUtils.log(TAG, "还没有设置连接设备,就先设置了调用数据监听");
            }
            // Device and user are captured now and updated by connectDevice; the previous
            // receiver, if any, is unregistered here.
            if (mDataEventReceiver != null) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDataEventReceiver);
            }
            mDataEventReceiver = new DataEventReceiver(mCurDevice, mCurUser, dataListener);
            registerDataReceiver();
        }
    }

    /**
     * 获取已保存的配置
     *
     * @return 配置
     */
    public QNConfig getConfig() {
        // Reloads the config from preferences and replaces the in-memory one, discarding any
        // unsaved changes.
        mQNConfig = new QNConfig().getConfigFromSp();
        return mQNConfig;
    }

    /**
     * 根据单位转换体重至目标单位
     *
     * @param sourceWeightKg  source kg
     * @param targetUnitValue target unit
     * @return 返回目标单位的字符串值
     */
    public String convertWeightWithTargetUnit(double sourceWeightKg, int targetUnitValue) {
        // The unit value is mapped through QNUnit.getRealUnit before conversion, the same mapping
        // connectDevice applies.
        return WeightUnitUtils.convertWeight(sourceWeightKg, QNUnit.getRealUnit(targetUnitValue));
    }

    /**
     * 构建用户，在检测设备前先构建出要检测的用户
     *
     * @param userId   用户对应的id
     * @param height   单位cm，有效范围40-240之间
     * @param gender   male or female
     * @param birthDay 生日
     * @return qnUser，异常返回空
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, @NonNull QNResultCallback callback) {
        // The first failing check reports through the callback and returns null. When init has not
        // succeeded, the stored status is reported but the checks below still run.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--callback==null");
            return null;
        }
        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
        if (userId == null) {
            QNLogUtils.error(TAG, "buildUser--userId==null");
            checkStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        // Bounds are inclusive: 40 and 240 pass, 39 and 241 fail.
        if (height < 40 || height > 240) {
            checkStatus = CheckStatus.ERROR_USER_HEIGHT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        // Only the exact lowercase strings "male" and "female" are accepted.
        if (gender == null || (!gender.equals("male") && !gender.equals("female"))) {
            QNLogUtils.error(TAG, "buildUser--设置gender异常;gender:" + gender);
            checkStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        int age = DateUtils.getAge(birthDay);
        // A negative age from DateUtils.getAge is rejected as a bad birthday.
        if (age < 0) {
            QNLogUtils.error(TAG, "buildUser--设置birthDay异常;birthDay:" + DateUtils.formatDate(birthDay));
            checkStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        // Ages are clamped rather than rejected. Age 1 becomes a birthday for age 3, and age 85
        // becomes a birthday for age 80; only birthDay is passed on, so the age variable is not
        // updated in the upper case.
        if (age < 3) {
            QNLogUtils.error(TAG, "buildUser--age<3;birthDay:" + DateUtils.formatDate(birthDay));
            age = 3;
            birthDay = DateUtils.getBirthdayByAge(age);
        }
        if (age > 80) {
            QNLogUtils.error(TAG, "buildUser--age>80;birthDay:" + DateUtils.formatDate(birthDay));
            birthDay = DateUtils.getBirthdayByAge(80);
        }
        return new QNUser().buildUser(userId, height, gender, birthDay);
    }

    /**
     * Holds the context only weakly. Runnables given to postDelayed run through Handler's callback
     * dispatch and never reach handleMessage.
     */
    private static class QNHandler extends Handler{
        private final WeakReference<Context> contextWeakReference;
        public QNHandler(Context context) {
            contextWeakReference = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextWeakReference.get();
            if (contextWeakReference != null && context != null) {
            }
        }
    }

}
