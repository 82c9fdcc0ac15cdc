/*
 * Runs the scale SDK's setup and device workflow from one shared instance. initSdk decrypts and
 * parses a configuration file through a task, checks the app id and package name, may refresh the
 * file from a server with a 30-minute throttle, and only then sets sdkReady and starts the scan
 * service. Most later calls (discovery, building users and devices, connecting, disconnecting)
 * first check sdkReady and report through QNResultCallback using the code and message of the
 * shared lastStatus. Listeners are wrapped in receivers registered with LocalBroadcastManager, and
 * connectDevice pushes the chosen device and user into those receivers before starting a scale
 * service. The expected order is getInstance, initSdk, set the listeners, then discovery or
 * connect.
 */
package com.yolanda.health.qnblesdk.out;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.torvavio.ble.utils.EncryptUtils;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.ServiceUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.yolanda.health.qnblesdk.model.DecodedFileData;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.constant.QNUnit;
import com.yolanda.health.qnblesdk.constant.UserGoal;
import com.yolanda.health.qnblesdk.constant.UserShape;
import com.yolanda.health.qnblesdk.utils.ApiAsyncTask;
import com.yolanda.health.qnblesdk.utils.BirthdayUtils;
import com.yolanda.health.qnblesdk.utils.DataParser;
import com.yolanda.health.qnblesdk.utils.FileStore;
import com.yolanda.health.qnblesdk.utils.LogUtils;
import com.yolanda.health.qnblesdk.utils.NumberUtils;
import com.yolanda.health.qnblesdk.utils.RequestBuilder;
import com.yolanda.health.qnblesdk.utils.ScaleMethod;
import com.yolanda.health.qnblesdk.utils.ShapeGoalUtils;
import com.yolanda.health.qnblesdk.utils.TimestampStore;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.listener.QNDataListener;
import com.yolanda.health.qnblesdk.listener.QNLogListener;
import com.yolanda.health.qnblesdk.listener.QNResultCallback;
import com.yolanda.health.qnblesdk.mapping.CodeMapper;
import com.yolanda.health.qnblesdk.mapping.ConfigManager;
import com.yolanda.health.qnblesdk.receiver.BleEventReceiver;
import com.yolanda.health.qnblesdk.receiver.DataEventReceiver;
import com.yolanda.health.qnblesdk.receiver.DeviceScanReceiver;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * SDK的公开类，该类是单例模式;
 *
 * <br><b>主要功能</b><br>
 * {@link #initSdk(String, URI, QNResultCallback)}<br>
 * {@link #buildUser(String, int, String, Date, QNResultCallback)} <br>
 * {@link #startBleDeviceDiscovery(QNResultCallback)}<br>
 * {@link #connectDevice(QNBleDevice, QNUser, QNResultCallback)} <br>
 */
public class QNBleApi implements QNUnit {
    /**
     * Shared result of the most recent check. Nearly every failure path overwrites it before
     * calling back, and calls that stop on !sdkReady simply report it again. It starts as
     * ERROR_NOT_INIT_SDK, so any call made before initSdk finishes reports that status.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * Filled from the config file's comma-separated package list. checkPackageName treats an empty
     * list as no restriction.
     */
    private List<String> supportedPackages = new ArrayList<>();
    /**
     * 发起搜索任务的ID
     */
    public static final String SCAN_ID = "qn-sdk-scan";
    /**
     * Sdk是否初始化完毕
     */
    static boolean sdkReady;
    /**
     * Always the application context, so this long-lived singleton never holds an Activity.
     */
    private Context context;
    // 各种监听器
    private QNResultCallback initCallback;
    /**
     * Kept even after the receiver is dropped. startBleDeviceDiscovery needs both this field and
     * discoveryReceiver to be non-null.
     */
    private QNBleDeviceDiscoveryListener discoveryListener;
    private DeviceScanReceiver discoveryReceiver;
    /**
     * Only initSdk creates this. setBleConnectionChangeListener and connectDeviceSetWiFi
     * dereference it directly, so initSdk must be called before either one.
     */
    private BleEventReceiver connectionReceiver;
    /**
     * Stays null until setDataListener is called with a listener, and connectDevice refuses to run
     * while it is null.
     */
    private DataEventReceiver dataReceiver;
    /**
     * Used only for the 200 ms delayed runnables in discovery and disconnect.
     */
    private WeakHandler handler;
    /**
     * Holds, per appId, the time of the last successful config download. requestDataFile reads it
     * to throttle requests.
     */
    private TimestampStore timestampStore;
    // 当前连接的设备以及用户
    private QNBleDevice connectedDevice;
    /**
     * Passed into each new DataEventReceiver that setDataListener creates.
     */
    private QNUser connectedUser;
    // 初始化数据
    private String appId;
    // 已注册蓝牙wifi双模設備
    private List<String> registeredMacs = new ArrayList<>();


    /**
     * Every platform object is built from the application context. A default QNConfig is installed
     * here, so getConfig and connectDevice normally find a config.
     */
    private QNBleApi(Context context) {
        this.context = context.getApplicationContext();
        this.handler = new WeakHandler(context.getApplicationContext());
        this.timestampStore = TimestampStore.getInstance(context.getApplicationContext());
        ConfigManager.getInstance().setConfig(new QNConfig());
    }

    /**
     * 获取QNBleApi的单例对象
     *
     * @param context 上下文
     * @return QNBleApi对象
     */
    public static QNBleApi getInstance(Context context) {
        // Only the first call creates the instance. Later calls ignore their context and return
        // the same object.
        InstanceHolder.createInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * The lint warning is suppressed because the static field holds a Context, and that context is
     * the application context.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        private static void createInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Created with no Looper, so it runs on the looper of the thread that first calls getInstance.
     * Posted Runnables run as message callbacks without reaching handleMessage, and handleMessage
     * itself only checks the reference and returns.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public WeakHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            if (contextRef.get() == null) {
                return;
            }
        }
    }

    //FIMXE 注销蓝牙监听
    private void registerConnectionReceiver() {
        // Each call builds a new receiver and replaces the field, and the connection and WiFi
        // calls work with whatever this field holds.
        connectionReceiver = new BleEventReceiver();
        IntentFilter _Filter = new IntentFilter();
        // Listens for the platform's adapter state change plus the connection service's own
        // actions. LocalBroadcastManager delivers broadcasts only inside this process.
        _Filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        _Filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        _Filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        _Filter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        _Filter.addAction("com.dravanex.ble.DEVICE_READY");
        _Filter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        LocalBroadcastManager.getInstance(context).registerReceiver(connectionReceiver, _Filter);
    }

    /**
     * Registers the current dataReceiver field, so the field must already be assigned.
     * setDataListener does that just before calling this.
     */
    private void registerDataReceiver() {
        IntentFilter _Filter = new IntentFilter();
        _Filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        _Filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        _Filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        _Filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        LocalBroadcastManager.getInstance(context).registerReceiver(dataReceiver, _Filter);
    }


    /**
     * 初始化SDK
     * 本地文件和网络请求更新文件
     *
     * @param appId             appId
     * @param firstDataFilePath 配置文件路径
     * @param callback          初始化结果
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFilePath, @NonNull QNResultCallback callback) {

        // The @NonNull annotations aren't enforced at runtime. With no callback there is nothing
        // to report to, so the call only logs.
        if (callback == null) {
            LogUtils.logAndWrite("QNBleApi", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            LogUtils.error("QNBleApi", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (firstDataFilePath == null) {
            LogUtils.error("QNBleApi", "initSdk--firstDataFile为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Stored before the file is read, because decodeFileData and checkPackageName compare the
        // parsed config against this value.
        this.appId = appId;

        // 检查文件是否存在，并加载文件
        try {
            // Stored in a field so FileDecodeTask can read it. The task's afterExecute clears it
            // again.
            initCallback = callback;
            FileDecodeTask task = new FileDecodeTask(this);
            task.execute(firstDataFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logAndWrite("QNBleApi", "读取文件数据异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        // 注册监听
        registerConnectionReceiver();
    }

    /**
     * 加载本地配置文件
     * @param firstDataFilePath 配置文件路径
     * @param encodeResult 是否为联网获取后保存到本地的文件
     */
    private void loadFirstDataFile(@NonNull String firstDataFilePath, boolean encodeResult, QNResultCallback callback){
        // Loads a config file and forwards its text for decoding. A missing path, a null read and
        // an empty read all report ERROR_FIRST_DATA_FILE_URI. encodeResult becomes
        // decodeFileData's isLocal: it is false for the path given to initSdk and true for the
        // copy FileStore keeps.
        if (!FileStore.isFileAvailable(context, firstDataFilePath)) {
            LogUtils.error("QNBleApi", "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFilePath);
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else {
            String fileData = FileStore.readFile(context, firstDataFilePath);
            LogUtils.debug("QNBleApi", "initSdk--初始化文件读取数据:" + fileData + "；isLocal：" + encodeResult);
            if (fileData == null) {
                LogUtils.error("QNBleApi", "initSdk--初始化文件地址错误");
                lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            } else if (fileData.isEmpty()) {
                LogUtils.error("QNBleApi", "initSdk--初始化文件读取数据异常,数据为空");
                lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            } else {
                decodeFileData(fileData, encodeResult,  callback);
            }
        }
    }

    /**
     * A static nested task that receives the QNBleApi through ApiAsyncTask's constructor instead
     * of holding it as an inner class.
     */
    private static class FileDecodeTask extends ApiAsyncTask<String, Integer, Void, QNBleApi> {
        public FileDecodeTask(QNBleApi ref) {
            super(ref);
        }

        @Override
        protected void beforeExecute(QNBleApi ref) {

        }

        @Override
        protected Void runInBackground(QNBleApi ref, String... params) {
            // Only the first parameter is used; initSdk always passes exactly one path.
            String filePath = params[0];
            // If the path is empty or initCallback was already cleared, nothing is loaded and no
            // result is ever reported; only a log line is written.
            if (!TextUtils.isEmpty(filePath) && ref.initCallback != null)
                ref. loadFirstDataFile(params[0], false, ref.initCallback);
            else
                LogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + filePath);
            return null;
        }

        @Override
        protected void afterExecute(QNBleApi ref, Void result) {
            // Cleared after the run, so a late second run finds no callback and skips loading.
            ref.initCallback = null;
        }
    }

    /**
     * 初始化SDK
     * 本地文件和网络请求更新文件
     *
     * @param appId         appId
     * @param firstDataUri  配置文件路径
     * @param callback      初始化结果
     */
    public void initSdk(@NonNull String appId, @NonNull URI firstDataUri, @NonNull QNResultCallback callback) {
        if (callback == null) {
            LogUtils.logAndWrite("QNBleApi", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            LogUtils.error("QNBleApi", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (firstDataUri == null) {
            LogUtils.error("QNBleApi", "initSdk--uri为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        this.appId = appId;

        // 检查文件是否存在，并加载文件
        try {
            // File(URI) throws IllegalArgumentException for URIs that are not absolute file URIs,
            // or that carry an authority, query or fragment. That lands in the catch below as
            // ERROR_ILLEGAL_ARGUMENT.
            String firstDataFilePath = new File(firstDataUri).getAbsolutePath();
            initCallback = callback;
            FileDecodeTask task = new FileDecodeTask(this);
            task.execute(firstDataFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logAndWrite("QNBleApi", "uri异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        // 注册监听
        registerConnectionReceiver();
    }

    /**
     * 解析本地文件或者网络请求的配置文件
     * @param fileData 数据
     * @param isLocal 是否本地文件
     * @param callback 结果回调
     */
    private void decodeFileData(String fileData, boolean isLocal, QNResultCallback callback){
        // Decrypts the text, parses it, validates it, and either verifies directly or goes online.
        // A null parse result is reported as ERROR_INIT_FILE.
        String decodeData = EncryptUtils.decrypt(fileData);
        LogUtils.log("QNBleApi", "decodeFileData：" + decodeData);
        DecodedFileData result = DataParser.parse(decodeData);
        if (result == null) {
            LogUtils.logAndWrite("QNBleApi", "decodeFileData--解析出来的数据异常：" + decodeData);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        LogUtils.log("QNBleApi", "decodeFileData--fileData：" + result.toString());
        // Applies only to the saved download (isLocal true). If the config already in ScaleMethod
        // is newer, or belongs to another app id, the saved file is ignored and the current config
        // is verified unchanged. For example, ScaleMethod.version 5 against a file version of 3
        // goes straight to verifyPackageAndStart without updating.
        if (isLocal && (ScaleMethod.version > result.getVersion() || !ScaleMethod.appId.equals(result.getAppId()))) {
            verifyPackageAndStart(callback);
            return;
        }

        // This compares without regard to case. checkPackageName later compares appId to
        // ScaleMethod.appId with exact equals.
        if (!appId.equalsIgnoreCase(result.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // This is a substring test on the whole comma-separated string. checkPackageName later
        // requires an exact match against one entry.
        if (!TextUtils.isEmpty(result.getPackageNames()) && !result.getPackageNames().contains(context.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // The global ScaleMethod state is updated before the online or offline choice, because
        // checkPackageName reads ScaleMethod.appId.
        ScaleMethod.update(result);
        // The network is used only when checkType is 0 and the file came from initSdk. A
        // downloaded file (isLocal true) never triggers another request, which ends the recursion
        // through requestDataFile.
        boolean needNet = (result.getCheckType() == 0 && !isLocal);
        // Rebuilt on every decode. Entries are not trimmed, so the list "a, b" yields "a" and "
        // b".
        supportedPackages.clear();
        if (!TextUtils.isEmpty(result.getPackageNames())) {
            supportedPackages.addAll(Arrays.asList(result.getPackageNames().split(",")));
        }
        if (needNet) {
            LogUtils.debug("decodeFileData--联网检查配置文件合法性");
            requestDataFile(appId, callback);
        } else {
            verifyPackageAndStart(callback);
            LogUtils.debug("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * 包名校验
     *
     * @param callback 回调
     */
    private void verifyPackageAndStart(QNResultCallback callback) {
        // Success requires lastStatus OK from checkPackageName. The scan service then starts with
        // a default ScanConfig. If the service fails to start, that is only logged, and sdkReady
        // is still set true.
        checkPackageName(appId);
        if (lastStatus.equals(CheckStatus.OK)) {
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            if (!BleScanService.start(context)) {
                LogUtils.logAndWrite("QNBleApi", "初始化之后,启动扫描服务失败");
            }
            sdkReady = true;
            if (callback != null)
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.debug("QNBleApi", "包名校验成功");
        } else {
            sdkReady = false;
            if (callback != null)
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.debug("QNBleApi", "包名校验失败：" + lastStatus.getMsg());
        }
    }

    /**
     * 请求数据文件
     *
     * @param appId    appId
     * @param callback 请求结果回调
     */
    private void requestDataFile(String appId, QNResultCallback callback) {
        // 拉取设备信息
        long diff = System.currentTimeMillis() - timestampStore.getLong(appId, 0);
        // The window is 30 × 60 × 1000 = 1,800,000 ms. For a fetch 10 minutes ago, diff is 600,000
        // and the saved file is reused. With no stored time the default 0 makes diff the whole
        // epoch time, so a request is made.
        if (diff < 30 * 60 * 1000) {
            loadFirstDataFile(FileStore.getLocalFilePath(context), true, callback);
            return;
        }
        try {
            // The text is still encrypted here. It is decrypted only to read the code, and the
            // encrypted original is what gets saved.
            String fileData = RequestBuilder.requestConfig(appId);
            String result = EncryptUtils.decrypt(fileData);
            LogUtils.log("QNBleApi", "请求结果:", result);

            JSONObject jsonObject = new JSONObject(result);
            // Code "50000" ends initialization with ERROR_INVALIDATE_APP_ID. Code "20001" is
            // thrown, so the catch falls back to the saved file.
            String code = jsonObject.getString("code");
            if (code.equalsIgnoreCase("50000")) {
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            if (code.equalsIgnoreCase("20001")) {
                LogUtils.logAndWrite("QNBleApi", "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            }

            // The time is recorded before saving, so even if the save fails, requests within the
            // next 30 minutes reuse whatever saved file exists.
            timestampStore.putLong(appId, System.currentTimeMillis());
            if (!FileStore.saveToLocal(context, fileData)) {
                LogUtils.logAndWrite("QNBleApi", "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }
            // This is loaded with isLocal true, so decodeFileData won't request again.
            loadFirstDataFile(FileStore.getLocalFilePath(context), true, callback);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logAndWrite("QNBleApi", "请求异常" + e.getLocalizedMessage());
            // With no saved copy, verification runs on the ScaleMethod state already taken from
            // the initSdk file. Otherwise the earlier saved copy is decoded.
            if (!FileStore.hasLocalFile(context)) {
                LogUtils.debug("QNBleApi", "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                verifyPackageAndStart(callback);
                return;
            }
            loadFirstDataFile(FileStore.getLocalFilePath(context), true, callback);
        }
    }

    /**
     * 检查包
     *
     * @param appId appId
     */
    private void checkPackageName(String appId) {
        // sdkReady is dropped first, so the SDK reads as not ready while the check runs and stays
        // that way if it fails. appId must equal ScaleMethod.appId exactly. An empty
        // supportedPackages list passes, and otherwise one entry must equal the running package
        // name.
        sdkReady = false;
        String qnAppId = ScaleMethod.appId;
        if (appId == null || !appId.equals(qnAppId)) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        }
        if (supportedPackages.isEmpty()) {
            lastStatus = CheckStatus.OK;
            return;
        }
        String currentPkg = context.getPackageName();
        for (String pkg : supportedPackages) {
            if (pkg.equals(currentPkg)) {
                lastStatus = CheckStatus.OK;
                return;
            }
        }
        lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
    }

    /**
     * 设置并启动设备搜索
     *
     * @param callback 回调
     */
    public void startBleDeviceDiscovery(@NonNull final QNResultCallback callback) {
        // Checks run in order: callback, readiness, listener, Bluetooth, then the scan service.
        // The first failure reports and returns. The OK result comes only later, from the delayed
        // runnable.
        if (callback == null) {
            LogUtils.logAndWrite("QNBleApi", "startBleDeviceDiscovery--callback为null");
            return;
        }
        if (!sdkReady) {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // setBleDeviceDiscoveryListener sets both fields together. Passing it null removes the
        // receiver, so discovery then fails here.
        if (discoveryListener == null || discoveryReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.error("QNBleApi", "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }

        if (!checkBluetooth(callback)) {
            LogUtils.debug("QNBleApi", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }

        // The scan service is restarted only if it is not already running.
        if (!ServiceUtils.isServiceRunning(context, BleScanService.class.getName())) {
            if (!BleScanService.start(context)) {
                lastStatus = CheckStatus.ERROR_START_SERVICE_BACKGROUND;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                LogUtils.debug("QNBleApi", "startBleDeviceDiscovery--启动蓝牙扫描失败：" + lastStatus.getMsg());
                return;
            }
        }

        // The scan starts and OK is reported 200 ms later, on the handler's looper thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean needNotCheckGPS = false;
                QNConfig config = ConfigManager.getInstance().getConfig();
                if (null != config) {
                    // When the config says not to check GPS, the three-argument startScan is used.
                    // Otherwise the default overload is used.
                    needNotCheckGPS = config.isNotCheckGPS();
                }
                if (needNotCheckGPS) {
                    BleScanService.startScan(context, SCAN_ID, needNotCheckGPS);
                } else {
                    BleScanService.startScan(context, SCAN_ID);
                }
                LogUtils.debug("QNBleApi", "startBleDeviceDiscovery--开始蓝牙扫描");
                // lastStatus is set to OK here no matter what startScan did.
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }, 200);
    }

    /**
     * 检查蓝牙是否支持，是否被开启，是否有定位权限，定位是否开启
     *
     * @param callback 回调
     */
    private boolean checkBluetooth(@NonNull QNResultCallback callback) {
        // Checks run in order: BLE support, adapter enabled, location permission. Each failure
        // sets lastStatus and reports. Location being switched off is only logged, and the method
        // still returns true.
        if (!BleUtils.isSupportBLE(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.error("QNBleApi", "checkBle--不支持蓝牙BLE");
            return false;
        }
        if (!BleUtils.isEnable(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.error("QNBleApi", "checkBle--没有开启蓝牙");
            return false;
        }
        if (!BleUtils.hasLocationPermission(context)) {
            lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.error("QNBleApi", "checkBle--没有定位权限");
            return false;
        }
        if (!BleUtils.isLocationOpen(context)) {
            LogUtils.error("QNBleApi", "checkBle--没有开启定位功能，可能导致扫描不到设备");
        }
        return true;
    }

    /**
     * 设置设备搜索结果监听
     *
     * @param listener 监听器
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        // A null listener stops scanning, unregisters the receiver and drops it. discoveryListener
        // keeps its old value, but discovery still fails because the receiver is gone.
        if (listener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                try {
                    // Any exception from unregistering is printed and ignored, so clearing always
                    // continues.
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            LogUtils.error("QNBleApi", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
        } else {
            // 清除原来的所有回调
            if (discoveryReceiver != null) {
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // 添加新的回调
            discoveryListener = listener;
            discoveryReceiver = new DeviceScanReceiver(discoveryListener, handler, context);
            IntentFilter filter = new IntentFilter();
            // These are the actions the scan side broadcasts: device found, scan started or
            // stopped, scan failure and a unit update.
            filter.addAction("action_device_appear");
            filter.addAction("action_start_scan");
            filter.addAction("action_stop_scan");
            filter.addAction("action_scan_fail");
            filter.addAction("ACTION_UPDATE_UNIT");
            LocalBroadcastManager.getInstance(context).registerReceiver(discoveryReceiver, filter);
            LogUtils.debug("QNBleApi", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
        }
    }


    /**
     * 停止设备搜索
     *
     * @param callback 停止结果回调
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        // Stopping needs a receiver. Without one, this only reports.
        if (discoveryReceiver != null) {
            discoveryReceiver.stopScan();
            LogUtils.debug("QNBleApi", "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        if (callback == null) {
            LogUtils.debug("QNBleApi", "stopBleDeviceDiscovery--callback==null");
        } else {
            // This reports whatever lastStatus holds right now, not a fresh OK. If the last call
            // failed with ERROR_BLUETOOTH_CLOSED, that code comes back here.
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }

    /**
     * 设置需要连接的设备，在同一时间内，只会连接一个设备
     *
     * @param device   连接的设备
     * @param user     当前的用户
     * @param callback 连接的结果回调
     */
    public void connectDevice(@NonNull final QNBleDevice device, @NonNull final QNUser user, @NonNull final QNResultCallback callback) {
        // Only one device is tracked at a time. The method checks readiness, arguments, the data
        // listener, the current connection state and Bluetooth, then builds scale settings and
        // starts a service. OK here means only that the service started.
        if (callback == null) {
            LogUtils.logAndWrite("QNBleApi", "connectDevice--callback==null");
            return;
        }
        if (!sdkReady) {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.debug("QNBleApi", "connectDevice--" + lastStatus.getMsg());
            return;
        }
        // A MAC address is required: null or "" gives ERROR_ILLEGAL_ARGUMENT.
        if (device == null || device.getMac() == null || device.getMac().isEmpty()) {
            LogUtils.error("QNBleApi", "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (user == null) {
            LogUtils.error("QNBleApi", "connectDevice--qnUser==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // setDataListener must be called with a listener before connecting.
        if (dataReceiver == null) {
            LogUtils.error("QNBleApi", "connectDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (connectionReceiver != null) {
            // A state of 2, logged as connecting, and 1, logged as connected, are refused. Any
            // other value clears connectedDevice and the connection goes ahead.
            int deviceStatus = connectionReceiver.getConnectionState();
            if (deviceStatus == 2) {
                LogUtils.error("QNBleApi", "connectDevice--STATE_CONNECTING");
                lastStatus = CheckStatus.ERROR_CONNECT_WHEN_CONNECTING;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            if (deviceStatus == 1) {
                LogUtils.error("QNBleApi", "connectDevice--STATE_CONNECTED");
                lastStatus = CheckStatus.ERROR_CONNECT_WHEN_HAS_CONNECTED;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            // This is cleared before the remaining checks, so a later failure leaves no device
            // recorded.
            connectedDevice = null;
        }
        if (!checkBluetooth(callback)) {
            return;
        }
        // A null result is treated as a bad gender and reported as ERROR_USER_GENDER.
        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            LogUtils.error("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The device and user are recorded and pushed to both receivers before the service starts.
        // They stay set even if the algorithm match or the service start fails afterwards.
        connectedDevice = device;
        connectedUser = user;
        if (connectionReceiver != null)
            connectionReceiver.setDevice(device);
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(user);
        }
        // The unit falls back to 0 when no config exists. It is then converted by
        // CodeMapper.toBitMask, just as convertWeightWithTargetUnit does.
        int unit = 0;
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            unit = config.getUnit();
        }
        unit = CodeMapper.toBitMask(unit);
        BleScaleConfig scaleConfig = new BleScaleConfig();
        scaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale bleScale = new BleScale();
        // 匹配算法
        int fitAlgorithm = ShapeGoalUtils.matchAlgorithm(user.getUserShape(), user.getUserGoal());
        if (fitAlgorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.debug("QNBleApi", "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (fitAlgorithm == 0 || fitAlgorithm == 10)
            fitAlgorithm = device.getMethod();
        bleScale.setAlgorithm(fitAlgorithm);
        bleScale.setMac(device.getMac());
        bleScale.setScaleCategory(device.getDeviceType());
        bleScale.setModelId(device.getModeId());
        boolean startResult = false;
        // 启动蓝牙秤连接服务
        //广播
        if (device.getDeviceType() == 120 || device.getDeviceType() == 121 || device.getDeviceType() == 122) {
            startResult = ScaleBroadcastService.start(context, bleScale, bleUser);
            LogUtils.debug("QNBleApi", "connectDevice--开启蓝牙广播秤连接服务");
        } else {
            startResult = ScaleBleService.start(context, bleScale, bleUser);
            LogUtils.debug("QNBleApi", "connectDevice--开启蓝牙体脂秤连接服务");
        }
        // 开启服务
        if (!startResult) {
            lastStatus = CheckStatus.ERROR_START_SERVICE_BACKGROUND;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.debug("QNBleApi", "connectDevice--蓝牙连接服务开启异常：" + lastStatus.getMsg());
        } else {
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.debug("QNBleApi", "connectDevice--蓝牙连接服务开启成功,开始连接");
        }
    }

    /**
     * 断开连接的设备
     *
     * @param device   断开的设备
     * @param callback 断开结果回调
     */
    public void disconnectDevice(@NonNull final QNBleDevice device, @NonNull final QNResultCallback callback) {
        if (callback == null) {
            LogUtils.logAndWrite("QNBleApi", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkReady) {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // A null device is rejected here. Its MAC is not checked for null before disconnectByMac
        // compares it.
        if (device == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.error("QNBleApi", "disconnectDevice--设置断开的设备为Null");
            return;
        }
        disconnectByMac(device.getMac(), callback);
    }

    /**
     * 根据mac断开当前连接的设备
     *
     * @param mac      待断开的设备ID
     * @param callback 断开之后的结果回调
     */
    public void disconnectDevice(@NonNull final String mac, @NonNull final QNResultCallback callback) {
        if (callback == null) {
            LogUtils.logAndWrite("QNBleApi", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkReady) {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // TextUtils.isEmpty rejects both null and "".
        if (TextUtils.isEmpty(mac)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.error("QNBleApi", "设置断开的设备mac为Null");
            return;
        }
        disconnectByMac(mac, callback);
    }

    private void disconnectByMac(final String mac, QNResultCallback callback) {
        // With no device recorded, this still reports OK, so disconnecting twice is harmless.
        if (connectedDevice == null) {
            LogUtils.error("QNBleApi", "disconnectDevice--还没有设置连接设备就调用断开连接");
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // The MAC comparison is exact and case-sensitive, so "aa:bb…" does not match a stored
        // "AA:BB…".
        if (!mac.equals(connectedDevice.getMac())) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.error("QNBleApi", "disconnectDevice--设置断开的设备不是当前连接的设备");
            return;
        }
        // Both services are stopped whatever the device type was.
        ScaleBleService.stop(context);
        ScaleBroadcastService.stop(context);
        // connectedDevice is cleared and OK reported after 200 ms, on the handler's looper thread.
        handler.postDelayed(new Runnable() {
            public void run() {
                connectedDevice = null;
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }, 200);
    }

    /**
     * 设置蓝牙连接监听
     *
     * @param listener 蓝牙连接的监听器
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        // A null listener is ignored and the existing one is kept. A non-null listener needs
        // connectionReceiver from initSdk.
        if (listener == null) {
            LogUtils.debug("QNBleApi", "setBleConnectionChangeListener--listener==null");
            return;
        }
        LogUtils.debug("QNBleApi", "setBleConnectionChangeListener--设置连接状态监听");
        connectionReceiver.setConnectionChangeListener(listener);
        // Gives the receiver the current device, which may be null if nothing is connected yet.
        connectionReceiver.setDevice(connectedDevice);
    }

    /**
     * 获取返回的测量的数据监听
     *
     * @param listener 数据监听器
     */
    public void setDataListener(QNDataListener listener) {
        // Clearing the listener unregisters and drops the receiver, so connectDevice then fails
        // with ERROR_MISS_DATA_LISTENER.
        if (listener == null) {
            LogUtils.debug("QNBleApi", "setDataListener--listener==null");
            if (dataReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
                dataReceiver = null;
            }
        } else {
            LogUtils.debug("QNBleApi", "setDataListener--设置蓝牙数据监听");
            if (dataReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReceiver);
            }
            // Each new receiver starts with the current device and user. connectDevice updates
            // both later.
            dataReceiver = new DataEventReceiver(connectedDevice, connectedUser, listener);
            registerDataReceiver();
        }
    }

    /**
     * 获取Sdk的配置信息
     *
     * @return 配置信息
     */
    public QNConfig getConfig() {
        // The fallback QNConfig is not passed to ConfigManager, so changes made to it are not seen
        // elsewhere.
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config == null) {
            config = new QNConfig();
        }
        return config;
    }

    /**
     * 根据输入的目标单位，以当前的KG单位输入体重做转换
     *
     * @param kgWeight   当前KG单位的体重
     * @param targetUnit 需要转换的单位
     * @return 转换后的体重字符串
     */
    public String convertWeightWithTargetUnit(double kgWeight, int targetUnit) {
        // targetUnit goes through the same CodeMapper.toBitMask mapping that connectDevice applies
        // to the configured unit.
        return NumberUtils.formatWithUnit(kgWeight, CodeMapper.toBitMask(targetUnit));
    }

    /**
     * 不带着衣体重、运动员模式的方式创建用户
     *
     * @param userId     必填用户ID
     * @param height     必填用户身高
     * @param gender     必填性别 male 和 female
     * @param birthday   必选生日
     * @param callback   回调
     */
    public QNUser buildUser(@NonNull String userId,
                            int height,
                            @NonNull String gender,
                            @NonNull Date birthday,
                            @NonNull QNResultCallback callback) {
        // All shorter overloads call the full one, filling athleteType 0, SHAPE_NONE, GOAL_NONE
        // and clothesWeight 0.0 as needed.
        return buildUser(userId, height, gender, birthday, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, callback);
    }

    /**
     * 不带着衣体重的方式创建
     *
     * @param userId      必填用户ID
     * @param height      必填用户身高
     * @param gender      必填性别 male 和 female
     * @param birthday    必选生日
     * @param athleteType 运动员模式
     * @param callback    回调
     */
    public QNUser buildUser(@NonNull String userId,
                            int height,
                            @NonNull String gender,
                            @NonNull Date birthday, int athleteType,
                            @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, callback);
    }

    /**
     * 不带着衣体重、运动员模式的方式创建
     *
     * @param userId     必填用户ID
     * @param height     必填用户身高
     * @param gender     必填性别 male 和 female
     * @param birthday   必选生日
     * @param shape      用户体型，如果不需要，传入UserShape.SHAPE_NONE
     * @param goal       用户目标，如果不需要，传入 UserGoal.GOAL_NONE
     * @param callback   回调
     */
    public QNUser buildUser(@NonNull String userId,
                            int height,
                            @NonNull String gender,
                            @NonNull Date birthday,
                            @NonNull UserShape shape,
                            @NonNull UserGoal goal,
                            @NonNull QNResultCallback callback) {
        return buildUser(userId, height,
            gender, birthday,
            0, shape, goal,
            0.0,
            callback);
    }

    /**
     * 不带着衣体重的方式创建
     *
     * @param userId     必填用户ID
     * @param height     必填用户身高
     * @param gender     必填性别 male 和 female
     * @param birthday   必选生日
     * @param athleteType 运动员模式 0 不是，1 是
     * @param shape      用户体型，如果不需要，传入UserShape.SHAPE_NONE
     * @param goal       用户目标，如果不需要，传入 UserGoal.GOAL_NONE
     * @param callback   回调
     */
    public QNUser buildUser(@NonNull String userId,
                            int height,
                            @NonNull String gender,
                            @NonNull Date birthday, int athleteType,
                            @NonNull UserShape shape,
                            @NonNull UserGoal goal,
                            @NonNull QNResultCallback callback) {
        return buildUser(userId, height,
            gender, birthday,
            athleteType, shape, goal,
            0.0,
            callback);
    }

    /**
     * 创建用户
     *
     * @param userId      必填用户ID
     * @param height      必填用户身高
     * @param gender      必填性别 male 和 female
     * @param birthday    必选生日
     * @param athleteType 是否为运动员模式 0为不是，1为是
     * @param shape       用户体型，如果不需要，传入UserShape.SHAPE_NONE
     * @param goal        用户目标，如果不需要，传入 UserGoal.GOAL_NONE
     * @param clothesWeight  用户穿衣重量，如果不需要，传入0
     * @return 构建大QNUser对象，如果为null则构建失败
     */
    public QNUser buildUser(@NonNull String userId,
                            int height,
                            @NonNull String gender,
                            @NonNull Date birthday,
                            int athleteType,
                            @NonNull UserShape shape,
                            @NonNull UserGoal goal,
                            double clothesWeight,
                            @NonNull QNResultCallback callback) {
        // Checks run in order and the first failure reports and returns null: callback, readiness,
        // shape, goal, userId, height, gender, birthday, athleteType, algorithm, clothesWeight.
        if (callback == null) {
            LogUtils.logAndWrite("QNBleApi", "buildUser--callback==null");
            return null;
        }
        if (!sdkReady) {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (shape == null) {
            LogUtils.error("QNBleApi", "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (goal == null) {
            LogUtils.error("QNBleApi", "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userId == null) {
            LogUtils.error("QNBleApi", "buildUser--userId==null");
            lastStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Height must be between 40 and 240 inclusive. For example, 39 and 241 both give
        // ERROR_USER_HEIGHT.
        if (height < 40 || height > 240) {
            lastStatus = CheckStatus.ERROR_USER_HEIGHT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            LogUtils.debug("QNBleApi", "buildUser--用户身高设置异常");
            return null;
        }
        // Only the exact lowercase strings "male" and "female" are accepted; "Male" fails.
        if (gender == null || (!gender.equals("male") && !gender.equals("female"))) {
            LogUtils.error("QNBleApi", "buildUser--设置gender异常;gender:" + gender);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        int age = BirthdayUtils.getAge(birthday);
        // A negative age from BirthdayUtils gives ERROR_USER_BIRTHDAY.
        if (age < 0) {
            LogUtils.error("QNBleApi", "buildUser--设置birthDay异常;birthDay:" + BirthdayUtils.format(birthday));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Out-of-range ages are clamped, not rejected. Age 2 gets the birthday for age 3, and age
        // 85 gets the birthday for age 80.
        if (age < 3) {
            LogUtils.error("QNBleApi", "buildUser--age<3;birthDay:" + BirthdayUtils.format(birthday));
            birthday = BirthdayUtils.birthdayOfAge(3);
        }
        if (age > 80) {
            LogUtils.error("QNBleApi", "buildUser--age>80;birthDay:" + BirthdayUtils.format(birthday));
            birthday = BirthdayUtils.birthdayOfAge(80);
        }
        // athleteType must be exactly 0 or 1.
        if ((athleteType != 0) && (athleteType != 1)) {
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // connectDevice repeats this same match, so a user built here with valid shape and goal
        // passes that check.
        int fitAlgorithm = ShapeGoalUtils.matchAlgorithm(shape, goal);
        if (fitAlgorithm == -1) {
            LogUtils.error("QNBleApi", "buildUser--算法匹配失败:userShape:" + shape.getCode() + ";userGoal:" + goal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Zero is allowed. Only negative clothing weight is rejected.
        if (clothesWeight < 0) {
            LogUtils.error("QNBleApi", "buildUser--clothesWeight:" + clothesWeight);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        QNUser user = new QNUser().fill(userId, height, gender, birthday, athleteType, shape, goal, clothesWeight);
        LogUtils.debug("QNBleApi", "构建用户:" + user);
        return user;
    }

    /**
     * 从BluetoothDevice和广播数据转化为QNBleDevice对象
     *
     * @param bluetoothDevice 扫描到的蓝牙设备BluetoothDevice
     * @param rssi           信号强度
     * @param scanRecord     广播设备携带的broadcast数据
     * @param callback       转化结果回调
     * @return 设备对象QNBleDevice
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice bluetoothDevice,
                                   int rssi,
                                   @NonNull byte[] scanRecord,
                                   @NonNull QNResultCallback callback) {
        if (callback == null) {
            LogUtils.logAndWrite("QNBleApi", "buildDevice--callback==null");
            return null;
        }
        // This call also needs a finished initSdk.
        if (!sdkReady) {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (bluetoothDevice == null || scanRecord == null) {
            LogUtils.logAndWrite("QNBleApi", "buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // QNBleDevice.buildDevice returns null for broadcast data it can't use, and that is
        // reported as ERROR_ILLEGAL_ARGUMENT.
        QNBleDevice result = new QNBleDevice().buildDevice(bluetoothDevice, rssi, scanRecord);
        if (result == null) {
            LogUtils.logAndWrite("QNBleApi", "buildDevice--广播数据异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        return result;
    }

    /**
     * 注册蓝牙wifi双模设备,保存记录
     *
     * @param device   被注册设备
     * @param callback 注册结果 （返回码，具体信息）
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Does not check sdkReady. Only device type 130 is accepted, and a type error reports
        // ERROR_DEVICE_TYPE without changing lastStatus. A MAC already in registeredMacs reports
        // OK without any request. Otherwise, whether or not the list is empty, a RegisterTask runs
        // with the same shared list.
        if (device.getDeviceType() != 130) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            LogUtils.logAndWrite("QNBleApi", "registerWiFiBleDevice--设备异常，非双模称：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        } else if (registeredMacs.size() > 0) {
            if (registeredMacs.contains(device.getMac())) {
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else {
                try {
                    RegisterTask task = new RegisterTask(this, callback, registeredMacs);
                    // appId, the MAC and the model id are passed to RegisterTask as strings. A
                    // failure to start the task is reported as ERROR_REGISTER_DEVICE.
                    task.execute(appId, device.getMac(), device.getModeId());
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.logAndWrite("QNBleApi", "registerWiFiBleDevice--注册请求异常：" + e.toString());
                    lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
            }
        } else {
            try {
                RegisterTask task = new RegisterTask(this, callback, registeredMacs);
                task.execute(appId, device.getMac(), device.getModeId());
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.logAndWrite("QNBleApi", "registerWiFiBleDevice--注册请求异常：" + e.toString());
                lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }
    }

    /**
     * 连接双模设备，和第一次绑定
     *
     * @param device   被绑定设备
     * @param user     用户
     * @param wifiConfig QNWiFiConfig 实例 检查结果
     * @param callback 绑定操作回调（返回码，具体信息）
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig wifiConfig, QNResultCallback callback) {
        // Accepts only device type 130 with a WiFi config whose password and SSID checks both
        // pass. The config is handed to connectionReceiver before connectDevice runs, so it stays
        // set even if connectDevice then rejects the call.
        if (device.getDeviceType() != 130) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            LogUtils.logAndWrite("QNBleApi", "connectDeviceSetWiFi--设备异常，非双模称：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        } else if (wifiConfig.checkPWDVail() && wifiConfig.checkSSIDVail()) {
            connectionReceiver.setWiFiConfig(wifiConfig);
            connectDevice(device, user, callback);
        } else {
            callback.onResult(CheckStatus.ERROR_WIFI_PARAMS.getCode(), CheckStatus.ERROR_WIFI_PARAMS.getMsg());
            LogUtils.logAndWrite("QNBleApi", "connectDeviceSetWiFi--参数错误：" + CheckStatus.ERROR_WIFI_PARAMS.getMsg());
        }
    }

    /**
     * 设置日志监听器
     *
     * @param listener 日志监听
     */
    public void setLogListener(QNLogListener listener) {
        // The listener goes straight into LogUtils, which is shared across the SDK, and this works
        // even before initSdk.
        LogUtils.setListener(listener);
    }
}
