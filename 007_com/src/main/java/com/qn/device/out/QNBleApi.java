/*
 * Runs a singleton front end for a Bluetooth LE scale SDK: it checks a licence-style
 * configuration, starts and stops scanning, connects and disconnects scales, and turns raw inputs
 * into user, device and measurement objects. Callers first run initSdk, which reads the
 * configuration file (by path, URI or literal content), may refresh it from a server, and sets the
 * static sdkInitialized flag that nearly every public method checks. The setXxxListener methods
 * then register LocalBroadcastManager receivers that the scan and connection services report into.
 * The connect methods fill BleScale and BleUser objects from a QNBleDevice and QNUser and hand
 * them to one of several scale services. Results are reported through QNResultCallback using the
 * shared static lastStatus value.
 */
package com.qn.device.out;

import sdk.internal.core.util.AlgorithmMatcher;
import sdk.internal.core.util.AppConfig;
import sdk.internal.core.util.AsyncLoader;
import sdk.internal.core.util.CoordinateCodec;
import sdk.internal.core.util.DateUtils;
import sdk.internal.core.util.FileDataParser;
import sdk.internal.core.util.FileUtils;
import sdk.internal.core.util.HttpRequester;
import sdk.internal.core.util.PreferenceCache;
import sdk.internal.core.util.ScanResultFilter;
import sdk.internal.core.util.UnitFormatter;

import sdk.internal.core.config.SdkConfigManager;
import sdk.internal.core.config.UnitConverter;
import sdk.internal.core.receiver.BluetoothStateReceiver;
import sdk.internal.core.receiver.ConnectionStateReceiver;
import sdk.internal.core.receiver.DeviceDiscoveryReceiver;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torvavio.ble.utils.NewUtils;
import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanConfig;
import com.dravanex.qnble.scanner.ScanConfigManager;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNExternalLogListener;
import com.dravanex.qnble.utils.QNExternalLogManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleKitchenDataListener;
import com.qn.device.listener.QNBleOTAListener;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNBleStateListener;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QNBleApi implements QNUnit {

    /**
     * Static, so it holds for every caller in the process; set true only by checkPackageName after
     * a successful checkAppId, and forced false at the start of each checkAppId run.
     */
    static boolean sdkInitialized = false;
    public static final String SCAN_ID = "qn-sdk-scan";
    private static final String TAG = "QNBleApi-qnsdkX-2.6.2";
    /**
     * Allowed package names, filled by decodeFileData from the comma-separated list in the
     * configuration file; when it stays empty, checkAppId accepts any package.
     */
    private List<String> packageNames = new ArrayList<>();
    private String appId;
    private PreferenceCache cacheStore;
    /**
     * Static result of the most recent check or action; most methods write it before calling
     * callback.onResult, and some, such as stopBleDeviceDiscovery and setNotificationInfo, report
     * whatever value it already holds.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    private Context appContext;
    /**
     * Bound to the looper of the thread that first builds the instance; only used by
     * disconnectByMac to post the delayed reset and callback.
     */
    private WeakHandler handler;
    /**
     * MACs for which a WiFi registration is treated as done, so registerWiFiBleDevice can answer
     * OK at once without starting WiFiRegisterTask again; the same list object is passed into the
     * task.
     */
    private List<String> registeredMacs = new ArrayList<>();
    /**
     * Scale chosen by the last accepted connectDevice, connectWspDevice, connectUserScaleDevice or
     * buildProtocolHandler call; disconnectByMac compares MACs against it and picks the service to
     * stop from its type.
     */
    private QNBleDevice currentDevice;
    /**
     * Kitchen scale set by connectBleKitchenDevice; disconnectByMac checks it before
     * currentDevice, so a MAC matching it always takes the kitchen path.
     */
    private QNBleKitchenDevice kitchenDevice;
    private QNUser currentUser;
    private DeviceDiscoveryReceiver discoveryReceiver;
    private ConnectionStateReceiver connectionReceiver;
    private BluetoothStateReceiver bluetoothStateReceiver;
    private ScaleDataReceiver dataReceiver;
    private ScaleEventReceiver scaleReceiver;
    private KitchenDataReceiver kitchenReceiver;
    private OtaReceiver otaReceiver;
    private QNBleDeviceDiscoveryListener discoveryListener;
    private QNResultCallback resultCallback;
    /**
     * Stored by setNotificationInfo only after the SDK is initialized; both start empty.
     */
    private String notificationTitle = "";
    private String notificationContent = "";
    /**
     * WiFi settings built by the last WSP or user-scale connect that carried a WiFi config; it is
     * replaced, not cleared, when a later connect has none.
     */
    private WSPWiFIInfo wifiInfo;


    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance = null;

        /**
         * Creates the instance only on the first call; later calls, whatever Context they pass,
         * get the same object.
         */
        private static void createInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Keeps only the application context so an Activity passed in is not held, then installs a
     * fresh default QNConfig into SdkConfigManager, which the unit, GPS and broadcast settings are
     * later read from.
     */
    private QNBleApi(@NonNull Context context) {
        appContext = context.getApplicationContext();
        handler = new WeakHandler(context.getApplicationContext());
        cacheStore = PreferenceCache.getInstance(context.getApplicationContext());
        SdkConfigManager.getInstance().setConfig(new QNConfig());
    }

    /**
     * 获取QNBleApi单例实例
     *
     * @param context 上下文对象
     * @return QNBleApi单例实例
     */
    public static QNBleApi getInstance(Context context) {
        // The Handler made by the constructor uses the calling thread's looper, so the first call
        // must come from a thread that has one, such as the main thread.
        InstanceHolder.createInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * 注册蓝牙连接相关广播接收器
     */
    private void registerConnectionReceivers() {
        // A new ConnectionStateReceiver is created and registered on every call (each initSdk path
        // calls this), and the field then points to the newest one.
        connectionReceiver = new ConnectionStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        intentFilter.addAction("com.dravanex.ble.DEVICE_READY");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(connectionReceiver, intentFilter);

        // The system Bluetooth state receiver is registered on the real context, not the local
        // broadcast manager, because the adapter state change is a system broadcast; the null
        // check keeps it to one registration.
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateReceiver();
            IntentFilter bleStateFilter = new IntentFilter();
            bleStateFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            appContext.registerReceiver(bluetoothStateReceiver, bleStateFilter);
        }
    }

    /**
     * 注册数据接收器
     */
    private void registerDataReceivers() {
        // Connection state is in this filter as well as in the connection and scale filters, so
        // one state broadcast reaches all three receivers; dataReceiver must be assigned before
        // this runs, as setDataListener does.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        intentFilter.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(dataReceiver, intentFilter);
    }

    /**
     * 注册设备事件接收器
     */
    private void registerScaleReceivers() {
        // Receives user registration, deletion, visit, sync-complete and location/SN events;
        // scaleReceiver must already be created, which setDataListener does just before calling
        // this.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleReceiver, intentFilter);
    }

    /**
     * 初始化文件配置
     * @param filePath 文件路径
     * @param isLocal 是否为本地文件
     * @param callback 初始化结果回调
     */
    private void initFromFile(@NonNull String filePath, boolean isLocal, QNResultCallback callback) {
        // Every failure here reports ERROR_FIRST_DATA_FILE_URI through the callback and returns,
        // so sdkInitialized keeps whatever value it had before.
        if (!FileUtils.exists(appContext, filePath)) {
            QNLogUtils.error(TAG, "initSdk--" + "初始化文件地址错误,firstDataFilePath:" + filePath);
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        String content = FileUtils.read(appContext, filePath);
        // Line breaks are removed and the ends trimmed before decoding, so a file saved with
        // wrapped lines gives the same string as a one-line file.
        String config = content.replaceAll("\\n", "").trim();
        QNLogUtils.log(TAG, "initSdk--" + "初始化文件读取数据:" + config + "；" + "isLocal：" + isLocal);
        if(config==null){
            QNLogUtils.error(TAG, "initSdk--" + "初始化文件地址错误");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (config.isEmpty()) {
            QNLogUtils.error(TAG, "initSdk--" + "初始化文件读取数据异常,数据为空");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // isLocal tells decodeFileData whether this content came from the locally cached server
        // copy; that choice decides both the staleness test and whether another server request may
        // follow.
        decodeFileData(config, isLocal, callback);

    }

    /**
     * 解码配置文件
     * @param data 配置文件内容
     * @param isLocal 是否为本地文件
     * @param callback 解码结果回调
     */
    private void decodeFileData(String data, boolean isLocal, QNResultCallback callback) {
        // The content is passed through NewUtils.jiem and then parsed into FileData; a null parse
        // result ends initialization with ERROR_INIT_FILE.
        String jiem = NewUtils.jiem(data);
        QNLogUtils.companyLog(TAG, "decodeFileData：" + jiem);
        FileData fileData = FileDataParser.parse(jiem);
        if (fileData == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + jiem);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNLogUtils.companyLog(TAG, "decodeFileData--" + "fileData：" + fileData.toString());
        // For the cached copy, the file is not applied when it is older than the configuration
        // already held by AppConfig or belongs to another appId; the held configuration is then
        // checked as it stands. For example, cached updateTimeStamp 5 against held 9 skips
        // straight to checkPackageName.
        if (isLocal && (AppConfig.updateTimeStamp > fileData.getUpdateTimeStamp() || !AppConfig.appId.equals(fileData.getAppId()))) {
            checkPackageName(callback);
        } else {
            // The appId test here ignores case; checkAppId later compares with exact case against
            // AppConfig.appId.
            if (!appId.equalsIgnoreCase(fileData.getAppId())) {
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            // A plain substring test on the raw comma-separated string, made before anything is
            // applied; the exact per-name match happens later in checkAppId against the split
            // list.
            if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(appContext.getPackageName())) {
                lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            // AppConfig is updated before the package list is rebuilt, so checkAppId below sees
            // the new appId and the new names together.
            AppConfig.apply(fileData);
            // A server refresh is asked for only when the file says serverType 0 and the content
            // did not come from the cache; content loaded from the cache arrives with isLocal
            // true, which stops fetchFileFromServer from looping back into another request.
            boolean request = fileData.getServerType() == 0 && !isLocal;
            packageNames.clear();
            if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
                // Splits on commas only, with no trimming, so a list written as "a, b" keeps the
                // leading space on the second name and that name then fails the exact match in
                // checkAppId.
                packageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
            }
            // On this path the callback is answered by checkPackageName first, and
            // fetchFileFromServer may answer it again after reading the refreshed file.
            if (request) {
                QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
                checkPackageName(callback);
                fetchFileFromServer(appId, callback);
            } else {
                checkPackageName(callback);
                QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
            }
        }
    }

    /**
     * 检查包名
     * @param callback 包名检查结果回调
     */
    private void checkPackageName(QNResultCallback callback) {
        // Ties initialization to the checkAppId result: OK sets sdkInitialized and installs the
        // default scan settings, any other status clears the flag; the callback gets the status
        // either way.
        checkAppId(appId);
        if (lastStatus.equals(CheckStatus.OK)) {
            //加载默认扫描参数
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkInitialized = true;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log(TAG, "包名校验成功");
        } else {
            sdkInitialized = false;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log(TAG, "包名校验失败：" + lastStatus.getMsg());
        }
    }

    /**
     * 从服务器获取配置文件，30分钟内已请求过则直接读取本地文件
     * @param filePath 用于请求的应用ID
     * @param callback 获取结果回调
     */
    private void fetchFileFromServer(String filePath, QNResultCallback callback) {
        // The preference key is the value passed in, which decodeFileData sets to appId, so each
        // appId has its own last-request time.
        long time = cacheStore.getLong(filePath, 0);
        // 1000 * 60 * 30 is 1,800,000 ms; a request stored 20 minutes (1,200,000 ms) ago is within
        // the window, so the cached file is read instead of calling the server.
        if (System.currentTimeMillis() - time < 1000 * 60 * 30) {
            //读取本地文件初始化
            initFromFile(FileUtils.getLocalPath(appContext), true, callback);
            return;
        }
        try {
            // The raw response is kept in request for writing to disk, while the jiem result s is
            // only used to read the status code.
            String request = HttpRequester.request(filePath);
            String s = NewUtils.jiem(request);
            QNLogUtils.companyLog(TAG, "请求结果:", s);
            JSONObject json = new JSONObject(s);
            String code = json.getString("code");
            // Code "50000" means the server rejected the appId; this ends the flow without
            // touching the cached file or the request time.
            if (code.equalsIgnoreCase("50000")) {
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            } else if (code.equalsIgnoreCase("20001")) {
                QNLogUtils.logAndWrite(TAG, "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            } else {
                // The request time is stored for any other code, before the write is attempted, so
                // a failed write still starts the 30-minute window.
                cacheStore.putLong(filePath, System.currentTimeMillis());
            }
            // The undecoded response is saved, the same form initFromFile expects, and is then
            // re-read with isLocal true so it passes through decodeFileData's staleness and appId
            // tests.
            boolean result = FileUtils.write(appContext, request);
            if (!result) {
                QNLogUtils.logAndWrite(TAG, "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }
            initFromFile(FileUtils.getLocalPath(appContext), true, callback);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "请求异常" + e.getLocalizedMessage());
            // Any failure, including a network error or bad JSON, prefers the last cached file;
            // with no cached file, the configuration from the bundled file, already applied by
            // decodeFileData, is checked as is.
            if (FileUtils.hasLocalFile(appContext)) {
                initFromFile(FileUtils.getLocalPath(appContext), true, callback);
            } else {
                QNLogUtils.log(TAG, "在线模式，请求设备信息没有成功过；" + "initSdk--" + e.toString());
                checkPackageName(callback);
            }
        }
    }

    /**
     * 检查App ID合法性
     * @param appId 应用ID
     */
    private void checkAppId(String appId) {
        // The flag is cleared before the result is known, so while a re-check runs the SDK counts
        // as not initialized.
        sdkInitialized = false;

        String appIdInConfig = AppConfig.appId;
        // A null appId or one that differs from AppConfig.appId in any character, case included,
        // gives ERROR_INVALIDATE_APP_ID.
        if (appId != null && appId.equals(appIdInConfig)) {
            // An empty package list accepts every package; otherwise the running package name has
            // to equal one entry exactly.
            if (packageNames.isEmpty()) {
                lastStatus = CheckStatus.OK;
            } else {
                boolean hasFind = false;
                String pn = appContext.getPackageName();
                for (String name : this.packageNames) {
                    if (name.equals(pn)) {
                        hasFind = true;
                        break;
                    }
                }
                if (hasFind) {
                    lastStatus = CheckStatus.OK;
                } else {
                    lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                }
            }
        } else {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
        }
    }

    /***
     *  初始化SDK
     * @param appId 应用ID
     * @param firstDataFile 初始化本地文件路径
     * @param callback 该函数执行结果回调
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFile, @NonNull QNResultCallback callback) {
        // Checks run in this order, and each failure reports through the callback and returns:
        // callback, appId, file path, then device BLE support.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (firstDataFile == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--firstDataFile为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        //1 判断是否支持蓝牙BLE
        boolean isSupportBLE = BleUtils.isSupportBLE(appContext);
        if (!isSupportBLE) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        //2 读取本地文件初始化
        this.appId = appId;
        // The file is read by InitTask rather than here; resultCallback is how InitTask reaches
        // the callback, and InitTask clears it once its work is done.
        try {
            resultCallback = callback;
            InitTask task = new InitTask(this);
            task.execute(firstDataFile);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "读取文件数据异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }

        // Runs even when the task failed to start, and before the file has been checked, so
        // connection receivers exist whether or not initialization succeeds.
        registerConnectionReceivers();
    }

    /**
     * 初始化SDK
     * @param appId SDK授权的App ID
     * @param uri 初始化文件的URI
     * @param callback 初始化结果回调
     */
    public void initSdk(@NonNull String appId, @NonNull URI uri, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (uri == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--uri为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        //1 判断是否支持蓝牙BLE
        boolean isSupportBLE = BleUtils.isSupportBLE(appContext);
        if (!isSupportBLE) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        //2 读取本地文件初始化
        this.appId = appId;
        try {
            // java.io.File(URI) throws IllegalArgumentException for a URI that is not an absolute
            // hierarchical file URI, so such a URI ends in the catch below with
            // ERROR_ILLEGAL_ARGUMENT.
            String s = new File(uri).getAbsolutePath();
            resultCallback = callback;
            InitTask task = new InitTask(this);
            task.execute(s);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "uri异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }

        // Registered right away, as in the path variant, before InitTask has reported.
        registerConnectionReceivers();
    }

    /**
     * 初始化SDK
     * @param appId SDK授权的App ID
     * @param fileContent 初始化文件内容
     * @param isLocal 是否为本地文件
     * @param callback 初始化结果回调
     */
    public void initSdk(String appId, String fileContent, boolean isLocal, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (TextUtils.isEmpty(fileContent)) {
            QNLogUtils.error(TAG, "initSdk--fileContent为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        //1 判断是否支持蓝牙BLE
        boolean isSupportBLE = BleUtils.isSupportBLE(appContext);
        if (!isSupportBLE) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        resultCallback = callback;
        // Unlike the file variants, this one decodes in the calling thread, makes no server
        // request, and runs the same appId and package-name tests as decodeFileData before
        // applying the file.
        String config = fileContent.replaceAll("\\n", "").trim();
        String jiem = NewUtils.jiem(config);
        QNLogUtils.log(TAG, "decodeFileData：" + jiem);
        FileData fileData = FileDataParser.parse(jiem);
        if (fileData == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + jiem);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else {
            // Case-insensitive appId test, the same as the non-cached branch of decodeFileData.
            if (!this.appId.equalsIgnoreCase(fileData.getAppId())) {
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                QNLogUtils.logAndWrite(TAG, "decodeFileData--APPID异常：" + fileData.getAppId());
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(appContext.getPackageName())) {
                lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                QNLogUtils.logAndWrite(TAG, "decodeFileData--包名异常：");
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            // Applying AppConfig before checkPackageName is what lets checkAppId compare against
            // the appId from this content.
            AppConfig.apply(fileData);
            checkPackageName(callback);
        }

        // Reached only when checkPackageName ran; the earlier returns skip registering connection
        // receivers.
        registerConnectionReceivers();
    }

    /**
     * 开始蓝牙设备扫描
     * @param callback 扫描开始结果回调
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        // Precondition order: callback, successful initSdk, a discovery listener set through
        // setBleDeviceDiscoveryListener, then the Bluetooth environment checked by checkBle.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--callback为null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Both the listener and its receiver are needed, because BleScanService reports found
        // devices and scan start/stop as local broadcasts that only discoveryReceiver hands on.
        if (discoveryListener == null || discoveryReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }

        // checkBle has already called the callback with the reason when it returns false, so this
        // path only logs.
        if (!checkBle(callback)) {
            //蓝牙检查未通过
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }
        boolean ignoreGps = false;
        QNConfig config = SdkConfigManager.getInstance().getConfig();
        if (config != null) {
            ignoreGps = config.isNotCheckGPS();
            // Enhanced advertising is started before scanning whenever the configuration asks for
            // it; stopBleDeviceDiscovery stops it under the same configuration test.
            if (config.isEnhanceBleBroadcast()) {
                startAdvertise(config);
            }
        }
        // From Android 12 (API 31, VERSION_CODES.S) the location checks are always skipped,
        // overriding isNotCheckGPS; checkBle applies the same rule so the two stay in step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ignoreGps = true;
        }
        // The three-argument startScan is used whenever the location check is skipped, by
        // configuration or by API level.
        if (ignoreGps) {
            BleScanService.startScan(appContext, SCAN_ID, true);
        } else {
            BleScanService.startScan(appContext, SCAN_ID);
        }
        QNLogUtils.log(TAG, "startBleDeviceDiscovery--开始蓝牙扫描");
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());

    }

    /**
     * 设置蓝牙扫描监听
     * @param listener 设备发现监听器
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        // Passing null stops and unregisters the current receiver but leaves discoveryListener
        // set; startBleDeviceDiscovery still refuses to scan because it also needs the receiver.
        if (listener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stop();
                try {
                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }
        // A replaced receiver is unregistered first so events are not delivered twice; the error
        // is caught so a receiver that was never registered does not abort the switch.
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        discoveryListener = listener;
        // The receiver gets the shared handler and the application context along with the
        // listener.
        discoveryReceiver = new DeviceDiscoveryReceiver(listener, handler, appContext);

        // These four actions are the ones BleScanService broadcasts: a device seen, scan started,
        // scan stopped and scan failed.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_device_appear");
        intentFilter.addAction("action_start_scan");
        intentFilter.addAction("action_stop_scan");
        intentFilter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(discoveryReceiver, intentFilter);
        QNLogUtils.logAndWrite(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    /**
     *  停止蓝牙扫描
     * @param callback 扫描停止结果回调
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        // Advertising is stopped only when the current configuration enables it, matching the test
        // used when it was started.
        QNConfig config = SdkConfigManager.getInstance().getConfig();
        if (config != null &&  config.isEnhanceBleBroadcast()) {
            stopAdvertise();
        }

        if (currentDevice != null) {
            // When the current device has type 124, 121, 120 or 123, only onStopScan is called on
            // the listener and the method returns; discoveryReceiver.stop is not called on this
            // path.
            if (discoveryListener != null && (currentDevice.getDeviceType() == 124 || currentDevice.getDeviceType() == 121 || currentDevice.getDeviceType() == 120 || currentDevice.getDeviceType() == 123)) {
                discoveryListener.onStopScan();
                if (callback != null) {
                    // Reports the stored lastStatus rather than setting OK, so the code seen here
                    // is that of the last operation.
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
                return;
            }
        }

        // With no receiver there is nothing to stop, but the callback is still answered below.
        if (discoveryReceiver != null) {
            discoveryReceiver.stop();
            QNLogUtils.logAndWrite(TAG, "stopBleDeviceDiscovery--停止蓝牙扫描");
        }

        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "stopBleDeviceDiscovery--callback==null");
        } else {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }

    /**
     * 连接设备
     * @param device 要连接的设备
     * @param qnUser 用户数据
     * @param callback 连接结果回调
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser qnUser, @NonNull QNResultCallback callback) {
        // Needs initSdk and setDataListener first; checks run in this order: callback,
        // initialization, device with a MAC, user (filled with a default), data and scale
        // receivers, checkBle, user gender, algorithm.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "connectDevice还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDevice--" + lastStatus.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // A null user is not an error: a placeholder is built with id "123456789", height 170,
        // male, a birthday 30 years before now, and no shape, goal, index or secret.
        if (qnUser == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--qnUser==null,构建默认user");
            QNUser user = new QNUser();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            qnUser = user.init("123456789", 170, "male", calendar.getTime(), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, null);
            QNLogUtils.logAndWrite(TAG, "构建用户:" + qnUser);

        }
        // Both receivers are created by setDataListener, so without it measurements would have
        // nowhere to go; the connection fails with ERROR_MISS_DATA_LISTENER.
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error(TAG, "connectDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!checkBle(callback)) {
            return;
        }
        // toBleUser returns null when the gender cannot be converted, which is reported as
        // ERROR_USER_GENDER.
        BleUser bleUser = qnUser.toBleUser(qnUser);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // The device and user are stored and pushed to every receiver before the algorithm check,
        // so a later ERROR_USER_SHAPE_GOAL_TYPE still leaves them as the current pair.
        currentDevice = device;
        currentUser = qnUser;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(qnUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(device);
            scaleReceiver.setUser(qnUser);
        }
        // The unit from QNConfig, 0 when there is none, is converted and written into the shared
        // ScaleConfigManager config, so it applies to every scale service started afterwards.
        int unit = SdkConfigManager.getInstance().getConfig() == null ? 0 : SdkConfigManager.getInstance().getConfig().getUnit();

        int scaleUnit = UnitConverter.toScaleUnit(unit);

        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(scaleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale bleScale = new BleScale();
        // AlgorithmMatcher gives -1 for a shape and goal pair it cannot map; 0 and 10 are replaced
        // by the device's default algorithm, so for example SHAPE_NONE with GOAL_NONE reaching 0
        // would use getDefaultAlgorithm().
        int algorithm = AlgorithmMatcher.matchShapeGoal(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        QNLogUtils.logAndWrite(TAG, "connectDevice--使用算法:" + algorithm);
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        QNLogUtils.logAndWrite(TAG, "connectDevice--秤类型:" + device.getDeviceType());
        // Scale category chosen from the device: type 120 and not one-to-one gives 121 in single
        // mode or 120 otherwise; a one-to-one device gives 124; any other device gives 130 with
        // WiFi support or 100 without. The type 140 and 127 paths below overwrite it.
        if (device.getDeviceType() == 120 && !device.getOneToOne()) {
            if (device.isSingleMode()) {
                bleScale.setScaleCategory(121);
            } else {
                bleScale.setScaleCategory(120);
            }
        } else {
            if (device.getOneToOne()) {
                bleScale.setScaleCategory(124);
            } else {
                if (device.isSupportWifi()) {
                    bleScale.setScaleCategory(130);
                } else {
                    bleScale.setScaleCategory(100);
                }
            }
        }
        // Type 120 and one-to-one devices go to ScaleBroadcastService; autoDynamicPerform reuses
        // the isNotCheckGPS flag, and the configuration's duration is set to 0 here, changing the
        // shared QNConfig for later calls.
        if (device.getDeviceType() == 120 || device.getOneToOne()) {
            //广播秤
            boolean autoDynamicPerform = false;
            QNConfig config = SdkConfigManager.getInstance().getConfig();
            if (config != null) {
                autoDynamicPerform = config.isNotCheckGPS();
                if (config.isEnhanceBleBroadcast()) {
                    startAdvertise(config);
                }
                config.setDuration(0);
            }

            // Started even when no QNConfig exists, with autoDynamicPerform left false.
            ScaleBroadcastService.start(appContext, bleScale, bleUser, autoDynamicPerform);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙广播秤连接服务");
        } else {
            // For type 140 a WiFi configuration, if one was stored by connectDeviceSetWiFi, is
            // copied in; the OTA URL and encryption key come from a freshly built
            // QNUserScaleConfig, not from the caller.
            if (device.getDeviceType() == 140) {
                QNWiFiConfig wiFiConfig = null;
                if (connectionReceiver != null) {
                    wiFiConfig = connectionReceiver.getWifiConfig();
                }

                if (wiFiConfig != null) {
                    QNUserScaleConfig wspSetting = new QNUserScaleConfig();

                    WSPWiFIInfo wsp = new WSPWiFIInfo();
                    wsp.setWifiName(wiFiConfig.getSsid());
                    wsp.setWifiPassword(wiFiConfig.getPwd());
                    wsp.setServerUrl(wiFiConfig.getServeUrl());
                    wsp.setFotaUrl(wspSetting.getOtaUrl());
                    wsp.setEncryptionKey(wspSetting.getEncryption());
                    bleScale.setWspWiFIInfo(wsp);
                }
                // For this type the device's own scale category replaces the one chosen above.
                bleScale.setScaleCategory(device.getScaleCategory());

                bleScale.setResistanceDisrupt(true);
                // The user algorithm is remapped from athlete type and scale algorithm, and
                // visitor mode with user sync is forced on for this path.
                bleUser.setAlgorithm(AlgorithmMatcher.matchAlgorithm(bleUser.getAthleteType(), algorithm));
                bleUser.setNeedSyncUserInfo(true);
                bleUser.setVisitorMode(true);
                // Eight-electrode devices override the remapped user algorithm with 7 after the
                // line above.
                if (device.isSupportEightElectrodes()) {
                    bleScale.setSupportWSPEight(true);
                    //八电极
                    bleUser.setAlgorithm(7);
                }
                // VA scales use the ScaleVAManagerService singleton; all other type 140 devices
                // start ScaleWspBleService; disconnectByMac uses the same test to pick what to
                // stop.
                if (device.isVaScale()) {
                    ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, bleUser);
                    QNLogUtils.logAndWrite(TAG, "connectDevice--开启va蓝牙体脂秤连接服务");
                } else {
                    ScaleWspBleService.start(appContext, bleScale, bleUser);
                    QNLogUtils.logAndWrite(TAG, "connectDevice--开启wsp蓝牙体脂秤连接服务");
                }
            } else {
                // For this device kind no service is started, yet the method still goes on to
                // report OK.
                if (device.isLeFuScale()) {
                    try {

                        QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
                    } catch (Exception e) {
                        QNLogUtils.logAndWrite(TAG, "connectDevice--乐福秤连接服务不存在");
                    }
                } else if (device.getDeviceType() == 160) {
                    // Type 160 uses HeightScaleBleService, which disconnectByMac stops for the
                    // same type.
                    HeightScaleBleService.start(appContext, bleScale, bleUser);
                    QNLogUtils.logAndWrite(TAG, "connectDevice--开启身高一体机连接服务");
                } else {
                    // A device whose scale category is 127 gets algorithm 7 on both scale and user
                    // and keeps its own category, overriding the 130/100 choice above.
                    if (device.getScaleCategory() == 127) {
                        bleScale.setAlgorithm(7);
                        bleUser.setAlgorithm(7);
                        bleScale.setScaleCategory(device.getScaleCategory());
                    }
                    ScaleBleService.start(appContext, bleScale, bleUser);
                    QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙体脂秤连接服务");
                }
            }
        }
        // OK means a service was asked to start; the actual connection result comes later through
        // the connection listener.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 连接wsp双模秤
     * @param device 要连接的设备
     * @param config wsp配置
     * @param callback 连接结果回调
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig config, QNResultCallback callback) {
        // Only accepts type 140 devices and needs setDataListener first, plus setQNBleOTAListener
        // when the config has OTA data; validation failures after the current device is stored
        // leave that device and receivers updated.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (config == null) {
            QNLogUtils.logAndWrite(TAG, "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + status.getMsg());
            return;
        }
        // Outside visitor mode, isChange and isRegist may not both be true; visitor mode lets both
        // pass because the visitor branch below ignores them.
        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error(TAG, "connectWspDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // An OTA configuration without an OTA receiver is refused, since upgrade progress would
        // have no listener.
        QNBleOTAConfig otaConfig = config.getOtaConfig();
        if (otaConfig != null) {
            if (otaReceiver == null) {
                //设置了OTA配置时必须设置OTA监听
                QNLogUtils.error(TAG, "connectWspDevice--mQNBleOTAEventReceiver==null");
                lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }
        if (!checkBle(callback)) {
            return;
        }
        QNUser curUser = config.getCurUser();
        BleUser bleUser;
        // With no user in the config, a placeholder BleUser with index and key -1 and a birthday
        // of now is used, so the scale is only set up for WiFi; the user checks further down are
        // skipped for it.
        if (curUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());

            curUser = new QNUser();
            curUser.setBleUser(bleUser);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = curUser.toBleUser(curUser);
            if (bleUser == null) {
                QNLogUtils.logAndWrite("QNUser", "connectWspDevice--qnUser中的性别设置异常");
                lastStatus = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }
        // Body-fat measuring and indicator display are copied from the QNUser on both paths,
        // including the placeholder.
        bleUser.setMeasureBodyFat(curUser.isMeasureFat());
        bleUser.setShowIndicator(curUser.isIndicateDis());

        // For devices that support this feature, both coordinates must be set to be used: if
        // either is empty the method only logs and goes on with them unset, and if both are set
        // they must pass CoordinateCodec.isValid or the call fails.
        if (device.isSupportBow()) {
            String longitude = config.getLongitude();
            String latitude = config.getLatitude();
            if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude)) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            } else {
                boolean validLongitude = CoordinateCodec.isValid(longitude);
                boolean validLatitude = CoordinateCodec.isValid(latitude);
                if (validLongitude && validLatitude) {
                    String encodeLongitude = CoordinateCodec.encode(longitude);
                    String encodeLatitude = CoordinateCodec.encode(latitude);
                    // The encoded values are written back into the caller's config object, so
                    // reusing the same QNWspConfig for another call would encode them again.
                    config.setLongitude(encodeLongitude);
                    config.setLatitude(encodeLatitude);
                } else {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
            }
        }

        // State is stored here, before the algorithm, user and WiFi checks below, so those
        // failures still leave this device current.
        currentDevice = device;
        currentUser = curUser;

        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(curUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(device);
            scaleReceiver.setUser(curUser);
        }
        if (otaReceiver != null) {
            otaReceiver.setDevice(device);
        }
        // Same unit step as connectDevice: the shared ScaleConfigManager config gets the unit from
        // QNConfig, or 0 when there is none.
        int unit = SdkConfigManager.getInstance().getConfig() == null ? 0 : SdkConfigManager.getInstance().getConfig().getUnit();

        int scaleUnit = UnitConverter.toScaleUnit(unit);

        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(scaleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmMatcher.matchShapeGoal(curUser.getUserShape(), curUser.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        // 0 and 10 from AlgorithmMatcher fall back to the device default, as in connectDevice.
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());

        // Resistance disruption, bow support, coordinates, SN reading, delayed screen-off and
        // device-info reading are all set for each call, so none carry over from an earlier
        // BleScale.
        bleScale.setResistanceDisrupt(true);
        //bow绑定能力
        bleScale.setSupportBow(device.isSupportBow());
        bleScale.setLongitude(config.getLongitude());
        bleScale.setLatitude(config.getLatitude());
        //按需读取设备SN
        bleScale.setReadSN(config.isReadSN());
        //按需延迟关机
        bleScale.setDelayScreenOff(config.isDelayScreenOff());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());
        // OTA data and version are passed to the scale only when an OTA config was given;
        // otaReceiver was already required above for that case.
        if (otaConfig != null) {
            WspOTAInfo otaInfo = new WspOTAInfo();
            otaInfo.setOTAData(otaConfig.getOTAData());
            otaInfo.setOTAVer(otaConfig.getOTAVer());
            bleScale.setWspOTAInfo(otaInfo);
        }
        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        QNLogUtils.logAndWrite(TAG, "connectWspDevice--秤类型:" + device.getDeviceType());
        // This path always uses category 131, whatever the device reports.
        bleScale.setScaleCategory(131);

        // The remapped algorithm is logged next to the original; an eight-electrode device then
        // overrides it with 7.
        bleUser.setAlgorithm(AlgorithmMatcher.matchAlgorithm(bleUser.getAthleteType(), algorithm));
        QNLogUtils.logAndWrite(TAG, "connectWspDevice--使用算法:" + algorithm + ", 转化后的wsp算法：" + bleUser.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            //八电极
            bleUser.setAlgorithm(7);
        }
        //Wsp删除用户列表
        if (!config.getDeleteUsers().isEmpty()) {
            // Each index becomes a VisitUser and the list is stored in the WspUserDeleteConfig
            // singleton before the user and WiFi checks, so it is set even if a later check fails.
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer index : config.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                deleteUsers.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }

        // User mode is chosen in order: visitor sets visitor and sync; otherwise registration sets
        // index -1 and needs a secret from 1 to 9999; otherwise a non-visitor user needs an index
        // from 1 to 8 and gets sync when isChange is set. For example, index 9 fails with
        // ERROR_WSP_USER_INDEX.
        if (config.getCurUser() != null) {
            if (config.isVisitor()) {
                //访客用户
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (config.isRegist()) {
                bleUser.setUserIndex(-1);
                //校验user secret
                if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_SECRET;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                //校验用户index
                if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_INDEX;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (config.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }

        // A WiFi config needs a name, a server URL (its own serveUrl or, failing that, dataUrl),
        // an OTA URL and a 16-character encryption key; without a WiFi config the scale gets none
        // and no network setup happens.
        if (config.getWifiConfig() != null) {
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(config.getDataUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-dataUrl和ServeUrl 均为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // dataUrl is copied into the caller's WiFi config only when serveUrl is empty, so an
            // existing serveUrl always wins.
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(config.getDataUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-将dataUrl赋值给ServeUrl");
                config.getWifiConfig().setServeUrl(config.getDataUrl());
            }
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getEncryption())) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // Length is counted in Java chars, so "0123456789abcdef" passes and a 15- or
            // 17-character key is refused.
            if (config.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // The built WiFi info is also kept in the wifiInfo field, replacing any earlier value.
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-设置的WiFi信息为：" + wifiInfo.toString());
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite(TAG, "connectWspDevice-配网信息为空");
        }
        // Unlike connectDevice and connectUserScaleDevice, VA scales are not routed elsewhere
        // here; every device goes to ScaleWspBleService.
        ScaleWspBleService.start(appContext, bleScale, bleUser);
        QNLogUtils.logAndWrite(TAG, "connectWspDevice--开启wsp蓝牙体脂秤连接服务");

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log(TAG, "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 连接用户管理秤设备
     * @param device 要连接的用户管理秤设备
     * @param config 用户管理秤配置信息
     * @param callback 连接结果回调
     */
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig config, QNResultCallback callback){
        // Same flow as connectWspDevice except: no coordinates, an optional list of users already
        // on the scale, VA routing, a required serveUrl with no dataUrl fallback, and the non-WSP
        // secret and index status codes.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (config == null) {
            QNLogUtils.logAndWrite(TAG, "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // As in connectWspDevice, only type 140 devices are accepted.
        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + status.getMsg());
            return;
        }
        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error(TAG, "connectUserScaleDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // An OTA config again requires an OTA receiver set through setQNBleOTAListener.
        QNBleOTAConfig otaConfig = config.getOtaConfig();
        if (otaConfig != null) {
            if (otaReceiver == null) {
                //设置了OTA配置时必须设置OTA监听
                QNLogUtils.error(TAG, "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
                lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }
        if (!checkBle(callback)) {
            return;
        }
        // A missing user gives the same placeholder BleUser as in connectWspDevice, for WiFi setup
        // only.
        QNUser curUser = config.getCurUser();
        BleUser bleUser;
        if (curUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());

            curUser = new QNUser();
            curUser.setBleUser(bleUser);
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = curUser.toBleUser(curUser);
            if (bleUser == null) {
                QNLogUtils.logAndWrite("QNUser", "connectUserScaleDevice--qnUser中的性别设置异常");
                lastStatus = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }
        bleUser.setMeasureBodyFat(curUser.isMeasureFat());
        bleUser.setShowIndicator(curUser.isIndicateDis());

        // Device and user become current here, before the algorithm, slot and WiFi checks, so a
        // failure after this point still leaves them set.
        currentDevice = device;
        currentUser = curUser;

        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(curUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(device);
            scaleReceiver.setUser(curUser);
        }
        if (otaReceiver != null) {
            otaReceiver.setDevice(device);
        }
        int unit = SdkConfigManager.getInstance().getConfig() == null ? 0 : SdkConfigManager.getInstance().getConfig().getUnit();

        int scaleUnit = UnitConverter.toScaleUnit(unit);

        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(scaleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmMatcher.matchShapeGoal(curUser.getUserShape(), curUser.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());

        bleScale.setResistanceDisrupt(true);
        //bow绑定能力
        bleScale.setSupportBow(device.isSupportBow());
        //按需延迟关机
        bleScale.setDelayScreenOff(config.isDelayScreenOff());
        //按需读取SN
        bleScale.setReadSN(config.isReadSN());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());
        if (otaConfig != null) {
            WspOTAInfo otaInfo = new WspOTAInfo();
            otaInfo.setOTAData(otaConfig.getOTAData());
            otaInfo.setOTAVer(otaConfig.getOTAVer());
            bleScale.setWspOTAInfo(otaInfo);
        }
        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--秤类型:" + device.getDeviceType());
        // As in connectWspDevice, the category is fixed at 131 and the remapped algorithm is
        // overridden with 7 for eight-electrode devices.
        bleScale.setScaleCategory(131);

        bleUser.setAlgorithm(AlgorithmMatcher.matchAlgorithm(bleUser.getAthleteType(), algorithm));
        QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);
            //八电极
            bleUser.setAlgorithm(7);
        }

        //传入已添加用户，未注册的坑位加入删除列表
        if (config.getUserlist() != null) {
            // Slots 1 to 8 that no listed user holds are queued for deletion; with users at
            // indexes 1 and 3 the list becomes 2, 4, 5, 6, 7 and 8, and an empty list queues all
            // eight.
            List<Integer> userIndexes = new ArrayList<>(); // 已注册的用户索引
            for (QNUser user : config.getUserlist()) {
                userIndexes.add(user.getIndex());
                QNLogUtils.logAndWrite(TAG, "当前已注册用户坑位" + user.getIndex());
            }
            //找出未注册的索引（1-8）
            List<Integer> availableNumbers = new ArrayList<>(); // 可用的未注册索引
            // Index values outside 1 to 8 in the user list are recorded but match nothing here, so
            // they do not keep any slot.
            List<Integer> defaultIndices = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8);
            for (int number : defaultIndices) {
                if (!userIndexes.contains(number)) {
                    availableNumbers.add(number);
                }
            }
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer index : availableNumbers) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                deleteUsers.add(visitUser);
                QNLogUtils.logAndWrite(TAG, "当前需删除的用户坑位" + index);
            }
            // Set even when every slot is taken, in which case the stored list is empty.
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }

        //Wsp删除用户列表
        if (!config.getDeleteUsers().isEmpty()) {
            // The explicit delete list is passed to WspUserDeleteConfig after the slot list above,
            // so when both are given this is the last call made.
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer index : config.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(index);
                deleteUsers.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }

        // Same mode rules as connectWspDevice: visitor, then registration with secret 1 to 9999,
        // then an existing user with index 1 to 8 and optional sync on change.
        if (config.getCurUser() != null) {

            if (config.isVisitor()) {
                //访客用户
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (config.isRegist()) {
                bleUser.setUserIndex(-1);
                //校验user secret
                if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_USER_SECRET;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                //校验用户index
                if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_USER_INDEX;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (config.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }

        }
        if (config.getWifiConfig() != null) {
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // Here the WiFi config's own serveUrl is required; dataUrl is not used as a fallback.
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getEncryption())) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (config.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-设置的WiFi信息为：" + wifiInfo.toString());
            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice-配网信息为空");
        }
        // VA scales use ScaleVAManagerService and all others ScaleWspBleService, matching what
        // disconnectByMac stops for type 140.
        if (device.isVaScale()) {
            ScaleVAManagerService.getInstance(appContext).startConnect(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
        } else {
            ScaleWspBleService.start(appContext, bleScale, bleUser);
            QNLogUtils.logAndWrite(TAG, "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
        }

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log(TAG, "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");

    }

    /**
     * 断开设备连接
     * @param device 要断开连接的设备
     * @param callback 断开连接结果回调
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Needs initialization and a non-null device, then hands its MAC to disconnectByMac, which
        // answers the callback.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (device == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--设置断开的设备为Null");
            return;
        } else {
            disconnectByMac(device.getMac(), callback);
        }
    }

    /**
     * 断开设备连接
     * @param mac 要断开连接的设备MAC地址
     * @param callback 断开连接结果回调
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        // An empty or null MAC is refused; any other string goes to disconnectByMac, which
        // compares it exactly with the stored devices.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        if (TextUtils.isEmpty(mac)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "设置断开的设备mac为Null");
            return;
        } else {
            disconnectByMac(mac, callback);
        }
    }

    /**
     * 通过MAC地址断开设备连接
     * @param address 设备MAC地址
     * @param callback 断开连接结果回调
     */
    private void disconnectByMac(String address, QNResultCallback callback) {
        // The kitchen scale is checked first; after stopping it the flow still reaches the delayed
        // block below, which also clears currentDevice.
        if (kitchenDevice != null && address.equals(kitchenDevice.getMac())) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(appContext).stopConnect();
            kitchenDevice = null;
        } else if (currentDevice == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--还没有设置连接设备就调用断开连接");
            // Disconnecting with no current device is treated as success and answered at once,
            // without the delay.
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (!address.equals(currentDevice.getMac())) {
            // A MAC that matches neither the kitchen scale nor the current device is refused, and
            // nothing is stopped.
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--设置断开的设备不是当前连接的设备");
            return;
        } else {
            // The service stopped follows the type rules used when connecting: type 120 broadcast
            // devices (not one-to-one), type 140 VA or WSP, type 160 height service, and every
            // other device stops the BLE, broadcast and kitchen services together.
            if (currentDevice.getDeviceType() == 120 && !currentDevice.getOneToOne()) {
                ScaleBroadcastService.stop(appContext);
            } else if (currentDevice.getDeviceType() == 140) {
                if (currentDevice.isVaScale()) {
                    //va设备
                    ScaleVAManagerService.getInstance(appContext).stopConnect();
                } else {
                    ScaleWspBleService.stop(appContext);
                }
            } else if (currentDevice.getDeviceType() == 160) {
                HeightScaleBleService.stop(appContext);
            } else {
                ScaleBleService.stop(appContext);
                ScaleBroadcastService.stop(appContext);
                ScaleFoodietManager.getInstance(appContext).stopConnect();
            }
        }
        QNLogUtils.logAndWrite(TAG, "disconnectDevice方法调用");
        // The current device is cleared and OK reported 200 ms later on the handler's thread, so a
        // connect made within that window can have its device cleared by this block.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                currentDevice = null;
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }, 200);
    }

    /**
     * 设置蓝牙连接状态监听
     * @param listener 蓝牙连接状态变化监听器
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {

        // Does nothing without BLE support, without initialization or with a null listener; a null
        // listener does not remove the one already set.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--listener==null");
            return;
        }
        QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--设置连接状态监听");
        // connectionReceiver exists only after initSdk, and the current device is passed again so
        // a listener set after connecting gets events for that device.
        if (connectionReceiver != null) {
            connectionReceiver.setListener(listener);
            connectionReceiver.setDevice(currentDevice);
        }
    }

    /**
     * 设置蓝牙状态监听
     * @param listener 系统蓝牙状态变化监听器
     */
    public void setBleStateListener(QNBleStateListener listener) {
        // Reports Unsupported or Unauthiorized to the listener at once instead of registering, and
        // those checks come before the null test, so a null listener is only removed when both
        // pass.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--手机设备不支持蓝牙BLE");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }
        // Only the BLUETOOTH permission is checked here, not the location permission that checkBle
        // asks for.
        if (!BleUtils.hasPermission(appContext, "android.permission.BLUETOOTH")) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--手机未打开蓝牙权限");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }
        // Null removes the system receiver, which registerConnectionReceivers created during
        // initSdk, so Bluetooth on/off events are no longer watched.
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setBleStateListener--listener==null");
            if (bluetoothStateReceiver != null) {
                appContext.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
            return;
        }
        // Registers a new receiver only when none exists, then only swaps its listener.
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateReceiver();
            appContext.registerReceiver(bluetoothStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
        }
        bluetoothStateReceiver.setListener(listener);
    }

    /**
     * 设置数据监听
     * @param listener 称数据监听器
     */
    public void setDataListener(QNScaleDataListener listener) {
        // Works before initSdk as well; connectDevice, the WSP connect methods and
        // buildProtocolHandler all refuse to run until this has set both receivers.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        // Null unregisters and drops both the data and the scale event receivers, which sends
        // later connect calls to ERROR_MISS_DATA_LISTENER.
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setDataListener--listener==null");
            if (dataReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataReceiver);
                dataReceiver = null;
            }
            if (scaleReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleReceiver);
                scaleReceiver = null;
            }
            return;
        }
        QNLogUtils.log(TAG, "setDataListener--设置蓝牙数据监听");
        // Old receivers are unregistered before new ones replace them, so one broadcast is never
        // handled twice.
        if (dataReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataReceiver);
        }
        if (scaleReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleReceiver);
        }
        // Both receivers start with the current device and user, which the connect methods later
        // update through setDevice and setUser.
        dataReceiver = new ScaleDataReceiver(currentDevice, currentUser, listener);
        registerDataReceivers();

        QNLogUtils.log(TAG, "setDataListener--设置秤事件监听");
        // The same listener gets both measurement data and scale events such as user registration
        // and deletion.
        scaleReceiver = new ScaleEventReceiver(currentDevice, currentUser, listener);
        registerScaleReceivers();
    }

    /**
     * 设置蓝牙厨房秤数据监听
     * @param listener 蓝牙厨房秤数据监听器
     */
    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        // connectBleKitchenDevice requires the receiver this creates; a null listener unregisters
        // and drops it.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setKitchenDataListener--listener==null");
            if (kitchenReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenReceiver);
                kitchenReceiver = null;
            }
            return;
        }
        QNLogUtils.log(TAG, "setKitchenDataListener--设置蓝牙数据监听");
        kitchenReceiver = new KitchenDataReceiver(listener);

        // Kitchen scale data plus the shared connection state and error actions, so the kitchen
        // listener also sees connection changes.
        IntentFilter intentFilter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(kitchenReceiver, intentFilter);
    }

    /**
     * 设置OTA升级监听
     * @param listener OTA升级监听器
     */
    public void setQNBleOTAListener(QNBleOTAListener listener) {
        // connectWspDevice and connectUserScaleDevice require this receiver whenever their config
        // carries OTA data.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite(TAG, "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "setQNBleOTAListener--listener==null");
            if (otaReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(otaReceiver);
                otaReceiver = null;
            }
            return;
        }
        QNLogUtils.log(TAG, "setQNBleOTAListener--设置蓝牙数据监听");
        otaReceiver = new OtaReceiver(listener);

        // Start, upgrading, completed, failed and progress events, plus the shared BLE error
        // action.
        IntentFilter intentFilter = new IntentFilter("action_ota_start");
        intentFilter.addAction("action_ota_upgrading");
        intentFilter.addAction("action_ota_completed");
        intentFilter.addAction("action_ota_failed");
        intentFilter.addAction("action_ota_progress");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(otaReceiver, intentFilter);
    }

    /**
     * 获取当前配置，未设置时返回新的默认配置
     *
     * @return QNConfig: 当前配置对象
     */
    public QNConfig getConfig() {
        // The fallback object is not stored in SdkConfigManager, so changes made to it have no
        // effect; normally the constructor has already stored one.
        QNConfig config = SdkConfigManager.getInstance().getConfig();
        if (config == null) {
            config = new QNConfig();
        }
        return config;
    }

    /**
     * 转换体重单位
     * @param weight 体重值
     * @param targetUnit 目标单位
     * @return 转换后的体重字符串
     */
    public String convertWeightWithTargetUnit(double weight, int targetUnit) {
        // The unit code is converted with the same UnitConverter step the connect methods use
        // before it is formatted.
        int unit = UnitConverter.toScaleUnit(targetUnit);
        return UnitFormatter.formatWeight(weight, unit);
    }

    /**
     * 构建用户信息
     * @param userId 用户ID
     * @param height 身高
     * @param gender 性别（male-男性，female-女性）
     * @param birthday 出生日期
     * @param callback 构建结果回调
     * @return QNUser: 构建的用户对象（构建失败返回null）
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, @NonNull QNResultCallback callback) {
        // Each shorter overload fills the missing arguments with athlete type 0, no shape or goal,
        // clothes weight 0, index 0, secret 0 and no indicator config, and calls the next longer
        // form.
        return buildUser(userId, height, gender, birthday, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, callback);
    }

    /**
     * 构建用户信息（带运动员类型）
     * @param userId 用户ID
     * @param height 身高
     * @param gender 性别（male-男性，female-女性）
     * @param birthday 出生日期
     * @param athleteType 运动员模式（0-普通模式，1-运动员模式）
     * @param callback 构建结果回调
     * @return QNUser: 构建的用户对象（构建失败返回null）
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, callback);
    }

    /**
     * 构建用户信息（带体型和目标）
     * @param userId 用户ID
     * @param height 身高
     * @param gender 性别（male-男性，female-女性）
     * @param birthday 出生日期
     * @param shape 用户体型
     * @param goal 用户目标
     * @param callback 构建结果回调
     * @return QNUser: 构建的用户对象（构建失败返回null）
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, @NonNull UserShape shape, @NonNull UserGoal goal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, 0, shape, goal, 0, 0, 0, callback);
    }

    /**
     * 构建用户信息（运动员模式、体型和目标）
     * @param userId 用户ID
     * @param height 身高
     * @param gender 性别（male-男性，female-女性）
     * @param birthday 出生日期
     * @param athleteType 运动员模式（0-普通模式，1-运动员模式）
     * @param shape 用户体型
     * @param goal 用户目标
     * @param callback 构建结果回调
     * @return QNUser: 构建的用户对象（构建失败返回null）
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape shape, @NonNull UserGoal goal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType, shape, goal, 0, 0, 0, callback);
    }

    /**
     * 构建用户信息（带衣物重量）
     * @param userId 用户ID
     * @param height 身高
     * @param gender 性别（male-男性，female-女性）
     * @param birthday 出生日期
     * @param athleteType 运动员模式（0-普通模式，1-运动员模式）
     * @param shape 用户体型
     * @param goal 用户目标
     * @param clothesWeight 衣物重量
     * @param callback 构建结果回调
     * @return QNUser: 构建的用户对象（构建失败返回null）
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape shape, @NonNull UserGoal goal, double clothesWeight, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType, shape, goal, clothesWeight, 0, 0, callback);
    }

    /**
     * 构建用户信息（带用户序号和密钥）
     * @param userId 用户ID
     * @param height 身高
     * @param gender 性别（male-男性，female-女性）
     * @param birthday 出生日期
     * @param athleteType 运动员模式（0-普通模式，1-运动员模式）
     * @param shape 用户体型
     * @param goal 用户目标
     * @param clothesWeight 衣物重量
     * @param index 用户序号
     * @param secret 用户密钥
     * @param callback 构建结果回调
     * @return QNUser: 构建的用户对象（构建失败返回null）
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape shape, @NonNull UserGoal goal, double clothesWeight, int index, int secret, @NonNull QNResultCallback callback) {
        return buildUser(userId,height, gender, birthday, athleteType, shape, goal, clothesWeight, index, secret, null, callback);
    }

     /**
      * 构建用户信息（完整参数）
      * @param userId 用户ID
      * @param height 身高
      * @param gender 性别（male-男性，female-女性）
      * @param birthday 出生日期
      * @param athleteType 运动员模式（0-普通模式，1-运动员模式）
      * @param shape 用户体型
      * @param goal 用户目标
      * @param clothesWeight 衣物重量
      * @param index 用户序号
      * @param secret 用户密钥
      * @param config 指标显示配置
      * @param callback 构建结果回调
      * @return QNUser: 构建的用户对象（构建失败返回null）
      */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape shape, @NonNull UserGoal goal, double clothesWeight, int index, int secret, QNIndicateConfig config, @NonNull QNResultCallback callback) {
        // Validation order: callback, initialization, shape, goal, gender, userId, birthday,
        // athlete type, shape and goal mapping, clothes weight, index and secret; the first
        // failure sets lastStatus, calls back and returns null.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "buildUser--还未初始化SDK就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (shape == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (goal == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Gender must be exactly "male" or "female"; case matters, so "Male" gives
        // ERROR_USER_GENDER.
        if (gender == null || !(gender.equals("male") || gender.equals("female"))) {
            QNLogUtils.logAndWrite(TAG, "buildUser--设置gender异常;gender:" + gender);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userId == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--userId==null");
            lastStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (birthday == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--birthDay==null");
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // A birthday is refused when DateUtils.compare returns a negative value for it.
        if (DateUtils.compare(birthday) < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--设置birthDay异常;birthDay:" + DateUtils.format(birthday));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Only 0 and 1 are accepted as athlete type; 2 gives ERROR_USER_ATHLETE_TYPE.
        if (athleteType != 0 && athleteType != 1) {
            QNLogUtils.logAndWrite(TAG, "buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // The same AlgorithmMatcher check as the connect methods runs here so a shape and goal
        // pair that cannot be used fails when the user is built, not at connect time.
        int algorithm = AlgorithmMatcher.matchShapeGoal(shape, goal);
        if (algorithm == -1) {
            QNLogUtils.logAndWrite(TAG, "buildUser--算法匹配失败:userShape:" + shape.getCode() + ";userGoal:" + goal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Zero is allowed for clothes weight, index and secret; only negatives are refused, while
        // the WSP connect methods later need index 1 to 8 or secret 1 to 9999.
        if (clothesWeight < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--clothesWeight小于0:" +clothesWeight);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (index < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--index:" + index);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (secret < 0) {
            QNLogUtils.logAndWrite(TAG, "buildUser--secret:" + secret);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Height is not checked here and is passed as given.
        QNUser init = new QNUser().init(userId, height, gender, birthday, athleteType, shape, goal, clothesWeight,index, secret, config);
        QNLogUtils.log(TAG, "构建用户:" + init);
        // A local status is reported, so lastStatus keeps its earlier value on success.
        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        return init;

    }

    /**
     * 构建蓝牙设备（通过蓝牙设备对象和广播信息）
     * @param device Android蓝牙设备对象
     * @param rssi 信号强度（RSSI）
     * @param scanRecord 扫描记录（广播包数据）
     * @param callback 构建结果回调
     * @return QNBleDevice: 构建的蓝牙设备对象（构建失败返回null）
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // Needs initialization and non-null arguments; the callback is only called on failure, so
        // success shows only as a non-null return.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (device == null || scanRecord == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // buildFromScan returns null when the advertisement cannot be turned into a device, which
        // is reported as ERROR_ILLEGAL_ARGUMENT.
        QNBleDevice qnBleDevice = new QNBleDevice().buildFromScan(device, rssi, scanRecord);
        if (qnBleDevice == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--广播数据异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        return qnBleDevice;
    }

    /**
     * 构建Flutter设备
     *
     * @param modelId 设备型号ID
     * @param mac 设备蓝牙地址
     *
     * @return QNBleDevice 构建的设备对象
     */
    public QNBleDevice buildFlutterDevice(String modelId,String mac) {
        // Builds from model ID and MAC alone, with no initialization or argument checks and no
        // callback.
        return new QNBleDevice().buildFromModel(modelId, mac);
    }

    /**
     * 构建广播设备对象。
     * 该方法用于解析蓝牙广播包数据，判断是否为有效的广播设备，并返回构建好的QNBleBroadcastDevice对象。
     *
     * @param device 蓝牙设备对象
     * @param rssi 信号强度
     * @param scanRecord 广播数据包
     * @param callback 回调接口，用于返回构建结果和状态码。
     *
     * @return QNBleBroadcastDevice 构建的广播设备对象，失败时返回null。
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // Calls the callback without a null check; the advertisement must pass isQNScale, then
        // ScanResultFilter.isValid, and its type must be 120 or 121.
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // The raw advertisement bytes and the RSSI are wrapped in a ScanResult so the same
        // classification helpers used for scanning can be reused.
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, record, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult)){
            QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if(!ScanResultFilter.isValid(scanResult)){
            QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Only types 121 and 120 produce a broadcast device; any other known scale type is refused
        // with ERROR_DEVICE_TYPE.
        if (scaleType == 121 || scaleType == 120) {
            QNBleBroadcastDevice qnBleBroadcastDevice = new QNBleBroadcastDevice();
            qnBleBroadcastDevice.buildData(appContext , scanResult);
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return qnBleBroadcastDevice;
        } else {
            QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--不是广播秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
    }

    /**
     * 构建蓝牙厨房设备
     * @param device Android蓝牙设备对象
     * @param rssi 信号强度（RSSI）
     * @param scanRecord 扫描记录（广播包数据）
     * @param callback 构建结果回调
     * @return QNBleKitchenDevice: 构建的蓝牙厨房秤设备对象（构建失败返回null）
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // Same parse and filter steps as buildBroadcastDevice; types 123 and 101 are accepted, and
        // anything else is ERROR_DEVICE_TYPE.
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, record, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult)){
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if(!ScanResultFilter.isValid(scanResult)){
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        //获取广播中的厨房秤类型
        if (scaleType == 123) {
            // Type 123 is built with buildData flag false and type 101 with true; the rest of the
            // two branches is the same.
            QNBleKitchenDevice qnBleKitchenDevice = new QNBleKitchenDevice();
            qnBleKitchenDevice.buildData(scanResult , false);
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return qnBleKitchenDevice;
        } else if (scaleType == 101) {
            QNBleKitchenDevice qnBleKitchenDevice = new QNBleKitchenDevice();
            qnBleKitchenDevice.buildData(scanResult , true);
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return qnBleKitchenDevice;
        } else {
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--不是厨房秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
    }

    /**
     * 注册WiFi蓝牙设备
     * @param device 要注册的WiFi蓝牙设备对象
     * @param callback 注册结果回调
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Type 140 is refused, and after that only type 100 with WiFi support is accepted; there
        // is no initialization check here.
        if (device.getDeviceType() == 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤：" + status.getMsg());
        } else {
            if (device.getDeviceType() != 100 || !device.isSupportWifi()) {
                CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(status.getCode(), status.getMsg());
                QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--设备异常，非双模称：" + status.getMsg());
                return;
            }
            // A MAC already in registeredMacs is answered OK at once with no request.
            if (registeredMacs.size() > 0 && registeredMacs.contains(device.getMac())) {
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else {
                try {
                    // The task gets the callback and the shared registeredMacs list and runs with
                    // appId, MAC and model ID; any exception while starting it reports
                    // ERROR_REGISTER_DEVICE.
                    WiFiRegisterTask wiFiRegisterTask = new WiFiRegisterTask(this, callback, registeredMacs);
                    wiFiRegisterTask.execute(appId, device.getMac(), device.getModeId());
                } catch (Exception e) {
                    e.printStackTrace();
                    QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--注册请求异常：" + e.toString());
                    lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
            }
        }
    }

    /**
     * 连接设备并设置WiFi配置
     * @param device 要连接的WiFi蓝牙设备
     * @param user 用户信息
     * @param config WiFi配置信息
     * @param callback 连接结果回调
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig config, QNResultCallback callback) {
        // For a type 140 device, checkServerVail returning true is reported as ERROR_WIFI_PARAMS;
        // otherwise WiFi support and valid password and SSID are needed before connecting.
        if (device.getDeviceType() == 140 && config.checkServerVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + config.getServeUrl());
        } else if (!device.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，非双模称：" + status.getMsg());
        } else if (!config.checkPWDVail() || !config.checkSSIDVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误：" + status.getMsg());
        } else {
            // The WiFi config is stored in connectionReceiver, which initSdk creates;
            // connectDevice reads it back from there for type 140 devices, so this must run after
            // initSdk.
            connectionReceiver.setWifiConfig(config);
            connectDevice(device, user, callback);
        }
    }

    /**
     * 设置日志监听
     * @param logListener 日志监听器
     */
    public void setLogListener(QNLogListener logListener) {
        // Each call installs a new wrapper; the null check inside means a null listener only
        // silences forwarding and does not remove the wrapper.
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public void onExternalLog(String log) {
                if (logListener != null) {
                    logListener.onLog(log);
                }
            }

            @Override
            public int maxFileSave() {
                // The external log manager is told to keep one log file.
                return 1;
            }
        });
    }

    /**
     * 构建协议处理器
     * @param device 蓝牙设备对象
     * @param user 用户信息
     * @param delegate 协议代理监听器
     * @param callback 构建结果回调
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user, QNBleProtocolDelegate delegate, @NonNull QNResultCallback callback) {
        // Builds the scale and user objects the way connectDevice does but starts no service,
        // handing them to the returned QNBleProtocolHandler; it needs initialization, a device
        // with a MAC, a user, a delegate and both data receivers.
        QNLogUtils.logAndWrite(TAG, "buildProtocolHandler---------------");
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (user == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (delegate == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // connectionReceiver is not given the device on this path, unlike the connect methods.
        currentDevice = device;
        currentUser = user;
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(user);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(device);
            scaleReceiver.setUser(user);
        }

        int unit = SdkConfigManager.getInstance().getConfig() == null ? 0 : SdkConfigManager.getInstance().getConfig().getUnit();

        int scaleUnit = UnitConverter.toScaleUnit(unit);

        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(scaleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale bleScale = new BleScale();
        int algorithm = AlgorithmMatcher.matchShapeGoal(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
            return null;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        // Type 160 gets category 126; any other device gets 130 with WiFi support or 100 without.
        if (device.getDeviceType() == 160) {
            bleScale.setScaleCategory(126);
        } else {
            if (device.isSupportWifi()) {
                bleScale.setScaleCategory(130);
            } else {
                bleScale.setScaleCategory(100);
            }
        }
        bleScale.setModelId(device.getModeId());

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        // OK is reported before the handler object is created.
        return new QNBleProtocolHandler(bleScale, bleUser, device, delegate, appContext);
    }

    /**
     * 设置通知信息
     *
     * @param title 通知的标题
     * @param context 通知的内容
     * @param callback 回调接口，用于处理方法执行结果。
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String context, @NonNull QNResultCallback callback) {
        // Without initialization, the stored lastStatus is reported unchanged instead of
        // ERROR_NOT_INIT_SDK being set.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--callback==null");
            return;
        }
        if (!sdkInitialized) {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--" + lastStatus.getMsg());
            return;
        }
        this.notificationTitle = title;
        this.notificationContent = context;
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 体质计算方法
     * @param user 用户对象，包含基本信息
     * @param areaType 地区类型
     * @param weight 体重
     * @param date 测量日期
     * @return QNScaleData: 体质计算结果，当前配置不支持时返回null
     */
    public QNScaleData physiqueCalculation(QNUser user, int areaType, double weight, Date date) {
        // Works only when AppConfig allows it and returns null otherwise; there is no
        // initialization check and the user is not checked for null.
        if (!AppConfig.isPhysique()) {
            QNLogUtils.logAndWrite(TAG, "当前配置不支持体质推算");
            return null;
        }
        BleUser bleUser = user.toBleUser(user);
        BleScaleData bleScaleData = new BleScaleData();
        bleScaleData.setWeight(weight);
        bleScaleData.setMeasureTime(date);
        // The Asia area code selects 8 and every other area 1; this value is passed to
        // initWithAthlete in place of an athlete flag, while the user's own athlete type goes
        // last.
        int athleteType = 1;
        if (areaType == QNAreaType.AreaTypeAsia.getCode()) {
            athleteType = 8;
        }
        bleScaleData.initWithAthlete(athleteType, bleUser.getHeight(), bleUser.calcAge(), bleUser.getGender(), bleUser.getAthleteType());
        return new QNScaleData().convertDataWithPhysiqueCalculation(bleScaleData);
    }

    /**
     * 生成称数据
     * @param user 用户对象
     * @param modelId 设备型号ID
     * @param weight 体重
     * @param resistance50 50频率的电阻值
     * @param resistance500 500频率的电阻值
     * @param heartRate 心率
     * @param dataJson 加密的数据JSON字符串
     * @param measureDate 测量日期
     * @return QNScaleData: 生成的称数据（校验失败返回null）
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String modelId, double weight, int resistance50, int resistance500, int heartRate, String dataJson, Date measureDate) {
        // Accepts the caller's readings only when they match the values inside dataJson: weight,
        // measure time, model ID, heart rate and both resistances; any mismatch or parse failure
        // returns null after logging.
        QNScaleStoreData scaleStoreData = new QNScaleStoreData();
        // A null result from NewUtils.jiem ends the method before JSON parsing.
        String jiem = NewUtils.jiem(dataJson);
        QNLogUtils.error("dataJson=", jiem);
        if (jiem == null) {
            QNLogUtils.logAndWrite(TAG, "hmac 不合法，无法进行解析");
            return null;
        }
        String hModelId = "";
        Double hWeight = 0.0;
        Object mTime = null;
        int hResistance_50 = 0;
        int hResistance_500 = 0;
        //心率
        int hHeartRate = 0;
        int category = 0;
        String mac = "";
        // model_id, weight, measure_time, resistance_50, resistance_500 and heart_rate are
        // required and throw JSONException when missing; mac and category are optional and default
        // to empty and 0.
        try {
            JSONObject jsonObject = new JSONObject(jiem);
            hModelId = jsonObject.getString("model_id");
            hWeight = jsonObject.getDouble("weight");
            mTime = jsonObject.get("measure_time");
            hResistance_50 = jsonObject.getInt("resistance_50");
            hResistance_500 = jsonObject.getInt("resistance_500");
            hHeartRate = jsonObject.getInt("heart_rate");
            if(jsonObject.has("mac")){
                mac = jsonObject.getString("mac");
            }
            if(jsonObject.has("category")){
                category = jsonObject.getInt("category");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }
        // The boxed Double is unboxed, so this is an exact double comparison; 70.0 against 70.05
        // is refused.
        if (hWeight != weight) {
            QNLogUtils.logAndWrite(TAG, "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
            return null;
        }
        String date;
        // The expected time format follows the JSON value: a string means "yyyy-MM-dd HH:mm:ss" in
        // the default time zone, anything else means whole seconds; for example getTime() 12345678
        // gives "12345".
        if (mTime instanceof String) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date = simpleDateFormat.format(measureDate);
        } else {
            date = String.valueOf(measureDate.getTime() / 1000);
        }
        // Compared as text ignoring case, so a numeric measure_time must be written as the same
        // integer as the computed seconds.
        if (!String.valueOf(mTime).equalsIgnoreCase(date)) {
            QNLogUtils.logAndWrite(TAG, "上传时间不一致,measureTime=" + date + ",hMeaureTime=" + mTime);
            return null;
        }//modeid不一致
        // An empty model ID in the data is refused even when the argument is also empty.
        if (TextUtils.isEmpty(hModelId) || !hModelId.equals(modelId)) {
            QNLogUtils.logAndWrite(TAG, "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModelId + "modeId： " + modelId);
            return null;
        }
        if (hHeartRate != heartRate) {
            QNLogUtils.logAndWrite(TAG, "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
            return null;
        }

        // Both values are ints, so any difference of 1 or more is over 0.5 and rejects; in effect
        // the resistances must be equal.
        double v = Math.abs(resistance50 - hResistance_50);
        double v1 = Math.abs(resistance500 - hResistance_500);
        if (v > 0.5 || v1 > 0.5) {
            QNLogUtils.logAndWrite(TAG, "阻抗不一致,resistance=" + resistance50 + ",hResistance_50=" + hResistance_50);
            QNLogUtils.logAndWrite(TAG, "阻抗不一致,secResistance=" + resistance500 + ",hResistance_500=" + hResistance_500);
            return null;
        }
        // The device is rebuilt from the argument model ID and the MAC from dataJson, which is
        // empty when the JSON has none.
        QNBleDevice device = new QNBleDevice().buildFromModel(modelId, mac);
        scaleStoreData.setUser(user);
        scaleStoreData.setWeight(weight);
        // Stored resistance50 is 3·r500 − 1.5·r50 and stored resistance500 is 1.5·r50 − r500, each
        // rounded half up; with r50 = 500 and r500 = 400 this gives 1200 − 750 = 450 and 750 − 400
        // = 350.
        double res50 = resistance50 * 1.5;
        double res50St = 3 * resistance500 - res50;
        // Going through String.valueOf keeps the decimal value as printed, so 1.5·r50 values such
        // as 750.5 round half up to 751 and not by binary representation.
        BigDecimal res50BD = new BigDecimal(String.valueOf(res50St)).setScale(0, BigDecimal.ROUND_HALF_UP);
        scaleStoreData.setResistance50(res50BD.intValue());

        double sub = res50 - resistance500;
        BigDecimal sub500BD = new BigDecimal(String.valueOf(sub)).setScale(0, BigDecimal.ROUND_HALF_UP);
        scaleStoreData.setResistance500(sub500BD.intValue());

        scaleStoreData.setHeartRate(heartRate);
        scaleStoreData.setCategory(category);
        scaleStoreData.setDevice(device);
        return scaleStoreData.generateScaleData();
    }

    /**
     * 获取当前系统蓝牙状态
     * @return QNBLEState的序号（Unsupported-不支持、Unauthiorized-未授权、PoweredOn-已开启、PoweredOff-已关闭、Unknown-未知）
     */
    public int getCurSystemBleState() {
        // Returns the enum ordinal, not the enum; support and permission are checked before the
        // adapter state is read.
        if (!BleUtils.isSupportBLE(appContext)) {
            return QNBLEState.Unsupported.ordinal();
        }
        if (!BleUtils.hasPermission(appContext, "android.permission.BLUETOOTH")) {
            return QNBLEState.Unauthiorized.ordinal();
        }
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(appContext);
        // States other than on and off, such as turning on or turning off, give Unknown.
        if (adapter.getState() == BluetoothAdapter.STATE_ON) {
            return QNBLEState.PoweredOn.ordinal();
        }
        if (adapter.getState() == BluetoothAdapter.STATE_OFF) {
            return QNBLEState.PoweredOff.ordinal();
        }
        return QNBLEState.Unknown.ordinal();
    }

    /**
     * 连接蓝牙厨房设备
     * @param device 要连接的蓝牙厨房秤设备
     * @param callback 连接结果回调
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice device, @NonNull QNResultCallback callback) {
        // Needs initialization, a device with a MAC, a receiver from setKitchenDataListener and a
        // passing checkBle, in that order.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--" + lastStatus.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (kitchenReceiver == null) {
            QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--mKitchenEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!checkBle(callback)) {
            return;
        }
        // Only kitchenDevice is set; currentDevice is left alone, which is why disconnectByMac
        // checks the kitchen device first.
        kitchenDevice = device;
        kitchenReceiver.setDevice(device);

        BleScale bleScale = new BleScale();
        bleScale.setMac(device.getMac());
        // Category 101 is given to the kitchen scale; only the MAC is copied from the device.
        bleScale.setScaleCategory(101);
        ScaleFoodietManager.getInstance(appContext).startConnect(bleScale);

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite(TAG, "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 设置蓝牙厨房设备配置
     * @param config 蓝牙厨房秤配置对象
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        // Stored without checks; a null config is passed on as is.
        KitchenConfigManager.getInstance().setConfig(config);
    }

    /**
     * 恢复出厂设置。
     *
     * @param callback 恢复出厂设置结果的回调函数
     */
    public void restoreFactorySettingsCallback(QNResultCallback callback){
        // Runs with no initialization or device check and reports OK as soon as the reset is
        // requested.
        ScaleWspBleService.reset(appContext);
        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
    }

    /**
     * 检查蓝牙环境和权限
     * @param callback 检查结果回调
     * @return boolean: 蓝牙环境检查是否通过
     */
    private boolean checkBle(@NonNull QNResultCallback callback) {
        //判断是否支持蓝牙BLE
        boolean isSupportBLE = BleUtils.isSupportBLE(appContext);
        // Order: BLE support, adapter enabled, then, unless skipped, location permission; each
        // failure sets lastStatus and calls back before returning false.
        if (!isSupportBLE) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "checkBle--不支持蓝牙BLE");
            return false;
        }

        //判断手机蓝牙没有开启
        boolean bleEnable = BleUtils.isEnable(appContext);
        if (!bleEnable) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "checkBle--没有开启蓝牙");
            return false;
        }

        // Location checks run by default and are skipped when QNConfig sets isNotCheckGPS or on
        // Android 12 and later.
        boolean ignoreGps = false;

        //检测配置是否忽略位置信息检查

        QNConfig config = SdkConfigManager.getInstance().getConfig();
        if (config != null) {
            ignoreGps = config.isNotCheckGPS();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ignoreGps = true;
        }

        // Missing location permission fails the check, while location services being switched off
        // only logs a warning and returns true.
        if (!ignoreGps) {
            //获取手机位置权限
            boolean permissionFlag = BleUtils.hasLocationPermission(appContext);
            if (!permissionFlag) {
                lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite(TAG, "checkBle--没有定位权限");
                return false;
            }
            //判断位置信息开关是否打开
            boolean locationOpen = BleUtils.isLocationOpen(appContext);
            if (!locationOpen) {
                QNLogUtils.logAndWrite(TAG, "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }

        return true;
    }

    /**
     * 开始增强蓝牙广播
     * @param config QNConfig: 配置对象，提供广播使用的单位
     */
    private void startAdvertise(QNConfig config) {
        // LOLLIPOP (API 21) is the level the platform's BLE advertising needs; below it the call
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite(TAG, "发送增强广播");
            AdvertiseStatusCallback advertiseStatusCallback = new AdvertiseStatusCallback() {
                //广播状态回调
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            };
            // The empty callback ignores start results, so a failed advertise is not reported; the
            // unit comes from QNConfig converted by UnitTransform.
            QNAdvertiseManager.getInstance(advertiseStatusCallback).
                    advertise(appContext,
                    "00:00:00:00:00:00",
                    "0000",
                    UnitTransform.bleToBroadcast(config.getUnit()));
        }
    }

    /**
     * 停止增强蓝牙广播
     */
    private void stopAdvertise() {
        // Same API guard as startAdvertise; a new empty callback is passed to getInstance just to
        // reach the advertise manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AdvertiseStatusCallback advertiseStatusCallback = new AdvertiseStatusCallback() {
                //广播状态回调
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            };
            QNAdvertiseManager.getInstance(advertiseStatusCallback).
                    stop(appContext);
        }
    }

    /**
     * Static class holding a weak reference so posted work does not keep the context alive;
     * handleMessage does no work, so the handler is only used for postDelayed runnables.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public WeakHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }

        }
    }


    /**
     * Loads the configuration file for the path and URI initSdk variants, taking the callback from
     * the api's resultCallback.
     */
    private static class InitTask extends AsyncLoader<QNBleApi, String, Void> {

        public InitTask(QNBleApi api) {

            super(api);
        }

        @Override
        protected void onPreExecute(QNBleApi api) {
        }

        @Override
        protected Void loadInBackground(QNBleApi api, String... paths) {
            // Only the first path is used; any further arguments are ignored.
            String filePath = paths[0];
            // With an empty path, or a resultCallback already cleared, nothing is checked and the
            // caller's callback is never called.
            if (!TextUtils.isEmpty(filePath) && api.resultCallback != null) {
                // isLocal false makes decodeFileData treat the file as the bundled copy, so a
                // server refresh may follow when the file asks for it.
                api.initFromFile(filePath, false, api.resultCallback);
            } else {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + filePath);
            }
            return null;
        }

        @Override
        protected void clearCallback(QNBleApi api, Void loadResult) {
            // Clears resultCallback after loading so the instance does not keep the caller's
            // callback; a later initSdk call sets it again.
            api.resultCallback = null;
        }
    }
}
