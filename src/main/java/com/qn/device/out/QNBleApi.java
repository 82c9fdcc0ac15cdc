/*
 * Provides the SDK's public facade as a lazily created singleton that owns the broadcast receivers
 * and turns app calls into scale-service starts. Initialisation runs through InitTask,
 * initFromFirstDataFile, decodeFileData and then verifyPackageName, optionally with
 * fetchDataFromServer, and sets the static sdkReady flag and currentStatus. Most public methods
 * refuse to act while sdkReady is false. The listener setters build receivers and register them
 * with LocalBroadcastManager, and the connect methods need setDataListener to have created
 * dataReceiver and scaleReceiver first. A connect call stores the device and user in those
 * receivers, builds a BleScale and BleUser, and starts the service matching the device; every
 * outcome goes back through QNResultCallback as a CheckStatus code and message.
 */
package com.qn.device.out;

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
import com.dravanex.scale.constant.ScaleType;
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
import com.dravanex.scale.model.VaCustomConfig;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspCustomConfig;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.dravanex.scale.wsp.ble.ScaleNewWspService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.tape.ble.TapeBleService;
import com.dravanex.tape.model.TapeUser;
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
import com.qn.device.listener.QNBleRulerListener;
import com.qn.device.listener.QNBleStateListener;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;
import com.torvavio.ble.utils.NewUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.UserShapeUtils;
import app.util.AsyncWeakTask;
import app.util.CoordinateFormatter;
import app.util.DateUtils;
import app.util.FileDataParser;
import app.util.FileUtils;
import app.util.NetUtils;
import app.util.ScaleConfig;
import app.util.ScanFilter;
import app.util.SdkPreferences;
import app.util.WeightFormatter;

import ble.receiver.BleEventReceiver;
import ble.receiver.BleStateReceiver;
import ble.receiver.DeviceReceiver;
import app.ble.receiver.RulerReceiver;

import app.config.ConfigManager;
import app.config.CodeConverter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results reach the caller only through QNResultCallback.onResult(code, msg). Most failure paths
 * first copy the status into the shared static currentStatus, so that field always holds the last
 * status set by any call on any thread.
 */
public class QNBleApi implements QNUnit {

    /**
     * Scan id handed to BleScanService.startScan, so the scans this class starts are requested
     * under one fixed name.
     */
    public static final String SCAN_ID = "qn-sdk-scan";
    /**
     * Static and shared by every method. Its starting value ERROR_NOT_INIT_SDK is what
     * setNotificationInfo reports when called before initialisation, because that path returns
     * currentStatus without assigning it.
     */
    static CheckStatus currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * Becomes true only in verifyPackageName when checkAppId produced OK, and false at the start
     * of every checkAppId run. Nearly every public connect, build and scan method checks this flag
     * first and fails with ERROR_NOT_INIT_SDK while it is false.
     */
    static boolean sdkReady;

    /**
     * Always the application context, taken in the constructor, so the singleton never holds an
     * Activity.
     */
    private Context appContext;
    /**
     * Per-appId store of the time, in milliseconds, of the last accepted server reply.
     * fetchDataFromServer reads it to skip the network for 30 minutes.
     */
    private SdkPreferences timestampCache;
    /**
     * Written by setNotificationInfo once the SDK is ready.
     */
    private String notificationTitle = "";
    private String notificationContent = "";

    private KitchenEventReceiver kitchenReceiver;
    private RulerReceiver rulerReceiver;
    private BleStateReceiver stateReceiver;
    private QNBleOTAEventReceiver otaReceiver;

    /**
     * Holds the init callback only while InitTask runs: it is set just before execute and set back
     * to null in onPostTarget, which is how the background step reaches the callback.
     */
    private QNResultCallback resultCallback;
    private QNBleKitchenDevice kitchenDevice;
    /**
     * The device from the last connect call or buildProtocolHandler. disconnectByMac clears it 200
     * ms after a disconnect, and the user-scale operations near the end of the class refuse to run
     * while it is null.
     */
    private QNBleDevice connectedDevice;
    private QNUser currentUser;
    private String appId;
    /**
     * Replaced on each WSP or user-scale connect that carries a Wi-Fi config; it keeps the last
     * WSPWiFIInfo built there.
     */
    private WSPWiFIInfo wifiInfo;
    private QNBleDeviceDiscoveryListener discoveryListener;
    /**
     * Used for the delayed disconnect callback and passed to DeviceReceiver; it holds the context
     * only weakly.
     */
    private WeakContextHandler contextHandler;

    /**
     * Replaced by setBleDeviceDiscoveryListener, and set to null when that method gets a null
     * listener; startBleDeviceDiscovery requires it to be non-null.
     */
    private DeviceReceiver discoveryReceiver;
    /**
     * Created anew on each registerConnectionReceivers call, that is on each initSdk; connect
     * methods pass it the device, and connectDeviceSetWiFi stores the Wi-Fi config in it.
     */
    private BleEventReceiver connectionReceiver;
    /**
     * dataReceiver and scaleReceiver are created together by setDataListener and cleared together
     * when it gets null; every connect method and buildProtocolHandler fails with
     * ERROR_MISS_DATA_LISTENER while either is missing.
     */
    private DataEventReceiver dataReceiver;
    private ScaleEventReceiver scaleReceiver;

    /**
     * Package names split from the init file's comma-separated list. checkAppId accepts any
     * package while the list is empty and otherwise needs an exact match with this app's package
     * name.
     */
    private List<String> allowedPackages = new ArrayList<>();

    /**
     * The passed context is replaced by its application context before being stored. A fresh
     * QNConfig is installed in ConfigManager here, so the shared config starts from defaults when
     * the singleton is created.
     */
    private QNBleApi(Context context) {
        context = context.getApplicationContext();
        appContext = context;
        contextHandler = new WeakContextHandler(context);
        timestampCache = SdkPreferences.getInstance(context);
        ConfigManager.getInstance().setConfig(new QNConfig());
    }


    /**
     * Handler with only a weak reference to the context; handleMessage returns at once when the
     * context has been collected.
     */
    private static class WeakContextHandler extends Handler {

        private final WeakReference<Context> contextRef;

        /**
         * Handler's no-argument constructor binds to the Looper of the thread that builds the
         * singleton, so postDelayed runnables such as the disconnect callback run on that thread.
         */
        public WeakContextHandler(Context context) {
            super();
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();
            if (context == null) return;
        }
    }

    /**
     * Every call returns the same instance; the context passed on later calls is not used once the
     * instance exists.
     */
    public static QNBleApi getInstance(Context context) {
        Context appCtx = context.getApplicationContext();
        InstanceHolder.ensureInstance(appCtx);
        return InstanceHolder.instance;
    }

    // 单例持有者，首次使用时创建实例
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static QNBleApi instance;

        /**
         * Creates the instance on first use only; later calls leave the existing one in place.
         */
        private static void ensureInstance(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Registers a new BleEventReceiver for the connection actions on each call. The system-level
     * Bluetooth state receiver is registered only when none exists yet, so repeated initSdk calls
     * do not add extra state receivers.
     */
    private void registerConnectionReceivers() {
        // 连接状态
        connectionReceiver = new BleEventReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
        intentFilter.addAction("com.dravanex.ble.DEVICE_READY");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(connectionReceiver, intentFilter);

        // 蓝牙开关状态
        if (stateReceiver == null) {
            // Bluetooth on/off changes are system broadcasts, which is why this receiver is
            // registered on the context and not with LocalBroadcastManager.
            stateReceiver = new BleStateReceiver();
            IntentFilter ble = new IntentFilter();
            ble.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            appContext.registerReceiver(stateReceiver, ble);
        }
    }

    /**
     * The connection-state action is registered here, for scaleReceiver and for the connection
     * receiver alike, so one state broadcast reaches all three. Uses the current dataReceiver
     * field, so setDataListener assigns it before calling this.
     */
    private void registerDataReceivers() {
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
     * Same pattern as registerDataReceivers for scaleReceiver: user register, delete and visit
     * events, serial numbers, WSP results and supported-function reports, plus connection state.
     */
    private void registerScaleReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_SN");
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
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT");
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleReceiver, intentFilter);
    }

    /**
     * Reads the init file and hands its text to decodeFileData. A missing file, null text or empty
     * text ends with ERROR_FIRST_DATA_FILE_URI reported through the callback. isLocal is false
     * when called from InitTask and true when re-reading the file saved by fetchDataFromServer.
     */
    private void initFromFirstDataFile(@NonNull final String firstDataFilePath,
                                       boolean isLocal,
                                       @NonNull final QNResultCallback callback) {
        if (!FileUtils.existsAnywhere(appContext, firstDataFilePath)) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.10.2", "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFilePath);
            currentStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        // Newline characters are removed and the ends trimmed before decoding, so a file whose
        // content is only whitespace counts as empty below.
        String fileString = FileUtils.readText(appContext, firstDataFilePath).replaceAll("\\n", "").trim();
        QNLogUtils.log("QNBleApi-qnsdkX-2.10.2", "initSdk--初始化文件读取数据:" + fileString + "；isLocal：" + isLocal);
        if (fileString == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.10.2", "initSdk--初始化文件地址错误");
            currentStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        } else if (fileString.isEmpty()) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.10.2", "initSdk--初始化文件读取数据异常,数据为空");
            currentStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        } else {
            decodeFileData(fileString, isLocal, callback);
        }
    }


    /**
     * 解析文件数据
     *
     * @param fileData
     */
    private void decodeFileData(String fileData, boolean isLocal, QNResultCallback callback) {
        // The trimmed text is passed through NewUtils.jiem and the result parsed by
        // FileDataParser; a null parse result ends with ERROR_INIT_FILE.
        String data = NewUtils.jiem(fileData);
        QNLogUtils.companyLog("QNBleApi-qnsdkX-2.10.2", "decodeFileData：" + data);
        FileData fileDat = FileDataParser.parseFileData(data);
        if (fileDat == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "decodeFileData--解析出来的数据异常：" + data);
            currentStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        QNLogUtils.companyLog("QNBleApi-qnsdkX-2.10.2", "decodeFileData--fileData：" + fileDat);
        // For a re-read local file, when the loaded ScaleConfig has a newer update timestamp than
        // the file, or belongs to a different app id, the file is not loaded and only
        // verifyPackageName runs against the current state. Example: loaded timestamp 200, file
        // timestamp 150, so verification runs and the file is skipped.
        if (isLocal && (ScaleConfig.updateTimeStamp > fileDat.getUpdateTimeStamp() ||
                !ScaleConfig.appId.equals(fileDat.getAppId()))) {
            // 如果本地的数据比检验的数据新，就用本地的，不更新本地数据
            verifyPackageName(callback);
        } else {
            // The caller's appId must match the file's app id ignoring case; otherwise
            // ERROR_INVALIDATE_APP_ID is reported and nothing is loaded.
            if (appId.equalsIgnoreCase(fileDat.getAppId())) {
                if (!TextUtils.isEmpty(fileDat.getPackageNameArray())) {
                    // A substring test on the raw comma-separated string: any occurrence of this
                    // app's package name inside the list passes here, while checkAppId later
                    // applies an exact match.
                    if (!fileDat.getPackageNameArray().contains(appContext.getPackageName())) {
                        // 提供了包名,但是提供的包名里面没有本app的包名,提示包名错误
                        currentStatus = CheckStatus.ERROR_PACKAGE_NAME;
                        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                        return;
                    }
                }
                // The file content becomes the process-wide configuration before the package list
                // is split, so checkAppId below compares against the app id just loaded.
                ScaleConfig.load(fileDat);
                boolean isNetwork = false;
                // A network check happens only for serverType 0 and a file read directly from the
                // caller. Re-reads from the saved file pass isLocal true, so fetchDataFromServer
                // cannot call itself again through this path.
                if (fileDat.getServerType() == 0 && !isLocal) {
                    isNetwork = true;
                }

                // Cleared first so the list matches the file just loaded; a file without a package
                // list leaves it empty, which checkAppId treats as allowing any package.
                allowedPackages.clear();
                if (!TextUtils.isEmpty(fileDat.getPackageNameArray())) {
                    String[] split = fileDat.getPackageNameArray().split(",");
                    allowedPackages.addAll(Arrays.asList(split));
                }

                // In network mode verifyPackageName reports a result first, and
                // fetchDataFromServer can then report again after its re-read, so the callback may
                // be called more than once.
                if (isNetwork) {
                    QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
                    verifyPackageName(callback);
                    fetchDataFromServer(appId, callback);
                } else {
                    verifyPackageName(callback);
                    QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
                }

            } else {
                currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            }

        }

    }

    /**
     * 校验包名是否合法
     */
    private void verifyPackageName(QNResultCallback callback) {
        // checkAppId sets currentStatus; sdkReady and the default scan config follow from it, and
        // the callback, when present, always receives the resulting status.
        checkAppId(appId);
        if (currentStatus.equals(CheckStatus.OK)) {
            // The scan configuration is reset to builder defaults each time verification succeeds.
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkReady = true;
            if (callback != null) {
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            }
            QNLogUtils.log("QNBleApi-qnsdkX-2.10.2", "包名校验成功");
        } else {
            sdkReady = false;
            if (callback != null) {
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            }
            QNLogUtils.log("QNBleApi-qnsdkX-2.10.2", "包名校验失败：" + currentStatus.getMsg());
        }
    }

    /**
     * 从服务器获取初始化文件数据
     */
    private void fetchDataFromServer(String appId, QNResultCallback callback) {
        //30分钟不请求，直接读取本地缓存
        if (System.currentTimeMillis() - timestampCache
                .getLong(appId, 0L) < 30 * 60 * 1000) {
            // Reached when the last accepted reply for this appId is under 1,800,000 ms (30 × 60 ×
            // 1000) old; the saved file is re-read instead of calling the server. With no stored
            // time the default 0 makes the difference large, so the first call goes to the
            // network.
            initFromFirstDataFile(FileUtils.getSdkFilePath(appContext), true, callback);
            return;
        }
        try {

            // A blocking network call; from initSdk with a path or URI it runs on the InitTask
            // background thread.
            String json = NetUtils.initSdk(appId);
            //根据code判断反馈的状态
            String de = NewUtils.jiem(json);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "请求结果:", de);
            JSONObject jsonObject = new JSONObject(de);
            // A reply without a code field makes getString throw JSONException, which the catch
            // below treats like any other failure and falls back to the saved file.
            String code = jsonObject.getString("code");
            //提示APPID错误
            if (code.equalsIgnoreCase("50000")) {
                // Code 50000 is the one reply that ends with an error status and no fallback to
                // the saved file.
                currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            }
            //服务器提示请求频繁
            if (code.equalsIgnoreCase("20001")) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "请求服务器数据时，服务器提示频繁");
                // Code 20001 is turned into an exception on purpose, so the catch block handles it
                // by reading whatever file was saved earlier.
                throw new Exception("请求服务器数据时，服务器提示频繁");
            }
            // The fetch time is stored before the file is written, so a failed write still
            // suppresses server calls for the next 30 minutes.
            timestampCache
                    .putLong(appId, System.currentTimeMillis());
            //记录下返回的数据，写到外存中，以便SDK初始化使用
            if (!FileUtils.writeSdkFile(appContext, json)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "写文件到本地时出错");
                throw new Exception("写文件到本地时出错");
            }
            //解析外存文件数据
            initFromFirstDataFile(FileUtils.getSdkFilePath(appContext), true, callback);
        } catch (Exception e) {
            e.printStackTrace();
            //失败就直接读取外存数据
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "请求异常" + e.getLocalizedMessage());
            // Without any saved file there is nothing to re-read, so verification runs on the
            // state loaded from the caller's file.
            if (!FileUtils.sdkFileExists(appContext)) {
                //文件不存在，直接进行校验并回调
                QNLogUtils.log("QNBleApi-qnsdkX-2.10.2", "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                verifyPackageName(callback);
                return;
            }
            initFromFirstDataFile(FileUtils.getSdkFilePath(appContext), true, callback);
        }
    }

    /**
     * 检查授权码是否合法
     *
     * @param appId
     */
    private void checkAppId(String appId) {
        // sdkReady is reset first, so a failed check leaves the SDK unusable even if an earlier
        // check passed.
        sdkReady = false;
        // The appId must equal, case-sensitively, the one now held in ScaleConfig, loaded from the
        // init file; a null appId fails as ERROR_INVALIDATE_APP_ID.
        if (appId != null && appId.equals(ScaleConfig.appId)) {
            // 包名认证：通过app的包名，限制SDK的使用范围
            if (allowedPackages.isEmpty()) {
                currentStatus = CheckStatus.OK;
            } else {
                String currentPackageName = appContext.getPackageName();
                // Exact string comparison against each entry split from the file, unlike the
                // substring test in decodeFileData.
                if (allowedPackages.stream().anyMatch(item -> item.equals(currentPackageName))) {
                    currentStatus = CheckStatus.OK;
                } else {
                    currentStatus = CheckStatus.ERROR_PACKAGE_NAME;
                }
            }
        } else {
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
        }
    }


    /**
     * Starts the advertiser only on API 21 or later, where BLE advertising exists; the start
     * callbacks are empty, so success or failure is not reported anywhere.
     */
    private void startEnhancedAdvertise(QNConfig config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "发送增强广播");
            QNAdvertiseManager advertiseManager = QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                }

                @Override
                public void onStartFailure() {
                }
            });
            // The configured unit is converted by UnitTransform.bleToBroadcast before being put
            // into the advertisement.
            int unit = UnitTransform.bleToBroadcast(config.getUnit());
            advertiseManager.advertise(appContext, "00:00:00:00:00:00", "0000", unit);
        }
    }

    /**
     * Gets the advertise manager through getInstance with a new empty callback and stops it;
     * guarded by the same API 21 check as startEnhancedAdvertise.
     */
    private void stopEnhancedAdvertise() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNAdvertiseManager advertiseManager = QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                }

                @Override
                public void onStartFailure() {
                }
            });
            advertiseManager.stop(appContext);

        }
    }

    /**
     * 1、判断是否支持BLE；
     * 2、判断是否开启了蓝牙功能
     * 3、需要检查定位时，判断是否有定位权限；定位功能未开启时只打印日志
     *
     * @return
     */
    private boolean checkBleEnvironment(@NonNull QNResultCallback callback) {
        // 检查是否支持蓝牙4.0；无→报错;
        if (!BleUtils.isSupportBLE(appContext)) {
            // Checks run in a fixed order: BLE support, adapter enabled, then location permission;
            // the first failure reports its status and returns false, so the caller just returns.
            currentStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "checkBle--不支持蓝牙BLE");
            return false;
        }
        // 检查是否开启了蓝牙功能。无→报错；
        if (!BleUtils.isEnable(appContext)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "checkBle--没有开启蓝牙");
            return false;
        }
        // Location is checked unless the shared config asks to skip it or the app runs in Android
        // 12 mode; with no config the check is on.
        boolean isNotCheckGPS = false;
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            isNotCheckGPS = config.isNotCheckGPS();
        }
        // In Android 12 mode scanning needs no location permission, so the location checks are
        // forced off whatever the config says.
        if (BleUtils.isRunOnAndroid12Mode(appContext)) {
            isNotCheckGPS = true;
        }
        if (!isNotCheckGPS) {
            if (!BleUtils.hasLocationPermission(appContext)) {
                // 未获取定位权限
                currentStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "checkBle--" + "没有定位权限");
                return false;
            }
            // 获取是否开启手机定位功能
            if (!BleUtils.isLocationOpen(appContext)) {
                // Location services being off only logs a warning; the method still returns true.
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    /**
     * Chooses what to stop by MAC: a kitchen scale first, then the ruler, then the connected
     * scale. The kitchen and ruler branches fall through to the same delayed block, which also
     * clears connectedDevice.
     */
    private void disconnectByMac(String mac, QNResultCallback callback) {
        if (kitchenDevice != null && mac.equals(kitchenDevice.getMac())) { // 断开蓝牙厨房秤的连接
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(appContext).stopConnect();
        } else if (rulerReceiver != null && rulerReceiver.getRulerDevice() != null
                && mac.equals(rulerReceiver.getRulerDevice().getMac())) {
            if (rulerReceiver.getRulerDevice() != null) {
                if (mac.equals(rulerReceiver.getRulerDevice().getMac())) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "disconnectDevice--断开围度尺的连接");
                    TapeBleService.stop(appContext);
                }
            }
        } else if (connectedDevice == null) {
            // With no connected scale the call counts as OK and reports at once, without the
            // delayed block.
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "disconnectDevice--还没有设置连接设备就调用断开连接");
            currentStatus = CheckStatus.OK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        } else if (!mac.equals(connectedDevice.getMac())) {
            // A MAC that belongs to neither the kitchen scale, the ruler nor the connected device
            // is rejected with ERROR_ILLEGAL_ARGUMENT.
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "disconnectDevice--设置断开的设备不是当前连接的设备");
            return;
        } else {
            // The service to stop mirrors the one connectDevice started: the broadcast service for
            // type 120 without one-to-one, the VA or WSP service for 140, the height-scale service
            // for 160, and otherwise all three of the BLE, broadcast and kitchen connections.
            if (connectedDevice.getDeviceType() == 120 && !connectedDevice.getOneToOne()) {
                ScaleBroadcastService.stop(appContext);
            } else if (connectedDevice.getDeviceType() == 140) {
                if (connectedDevice.isVaScale()) {
                    // va蓝牙体脂秤连接停止
                    ScaleVAManagerService.getInstance(appContext).stopConnect();
                } else if (connectedDevice.isOldWspScale()) {
                    ScaleWspBleService.stop(appContext);
                } else if (connectedDevice.isNewWspScale()) {
                    ScaleNewWspService.stop(appContext);
                }
            } else if (connectedDevice.getDeviceType() == 160) {
                HeightScaleBleService.stop(appContext);// 身高体重秤断开连接
            } else {
                ScaleBleService.stop(appContext);// 体脂秤断开连接
                ScaleBroadcastService.stop(appContext);
                ScaleFoodietManager.getInstance(appContext).stopConnect();
            }

        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "disconnectDevice方法调用");
        // 延迟清除当前设备并回调
        contextHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 200 ms the device is forgotten and OK is reported whatever branch ran
                // above; the delay gives the stop calls time to be issued before the caller sees
                // success.
                connectedDevice = null;
                currentStatus = CheckStatus.OK;
                // 回调成功
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            }
        }, 200L);
    }

    //-----------------------------------对外接口方法-----------------------------------------

    /**
     * 初始化SDK；
     *
     * @param appId:appID
     * @param firstDataFilePath:文件路径
     * @param callback
     */
    public void initSdk(@NonNull String appId,
                        @NonNull String firstDataFilePath,
                        @NonNull QNResultCallback callback) {
        // Checks run in order: callback, appId, path, BLE support; each failure except the first
        // reports its status and registers no receivers.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "initSdk--appId为null");
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (firstDataFilePath == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "initSdk--firstDataFile为null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        // Stored for checkAppId and decodeFileData, and copied to BleScaleData.NOW_APP_ID, a
        // static that other code can read.
        this.appId = appId;
        BleScaleData.NOW_APP_ID = appId;
        try {
            this.resultCallback = callback;
            // The file is read and checked in the background; the result reaches the caller later
            // through resultCallback, while this method goes on to register receivers without
            // waiting.
            new InitTask(this).execute(firstDataFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "读取文件数据异常：" + e.toString());
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        }

        // Connection and Bluetooth-state receivers are registered even when starting the task
        // threw, so they exist before the init result arrives.
        registerConnectionReceivers();
    }

    /**
     * Runs initFromFirstDataFile off the calling thread with the stored resultCallback, and clears
     * that field when finished.
     */
    private static class InitTask extends AsyncWeakTask<String, Void, Void, QNBleApi> {

        public InitTask(QNBleApi api) {
            super(api);
        }

        @Override
        protected void onPreTarget(QNBleApi target) {

        }

        @Override
        protected Void runInBackground(QNBleApi target, String... strings) {
            // An empty path or a callback already cleared ends the task with only a log line; no
            // result is reported.
            if (TextUtils.isEmpty(strings[0]) || target.resultCallback == null) {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + strings[0]);
                return null;
            }
            target.initFromFirstDataFile(strings[0], false, target.resultCallback);
            return null;
        }

        @Override
        protected void onPostTarget(QNBleApi target, Void aVoid) {
            // Clearing the field lets a later initSdk install its own callback without reusing
            // this one.
            target.resultCallback = null;
        }
    }

    /**
     * 初始化SDK
     *
     * @param appId:      appID
     * @param uri:        uri
     * @param callback:   回调
     */
    public void initSdk(@NonNull String appId,
                        @NonNull URI uri,
                        @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "initSdk--callback为null");
            return;
        }

        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "initSdk--appId为null");
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (uri == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "initSdk--uri为null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.error("QNBleApi-qnsdkX-2.10.2", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        // Unlike the path overload, BleScaleData.NOW_APP_ID is not updated here.
        this.appId = appId;
        try {
            // java.io.File(URI) accepts only an absolute hierarchical file: URI and throws
            // IllegalArgumentException otherwise; the catch below reports that as
            // ERROR_ILLEGAL_ARGUMENT.
            File file = new File(uri);
            final String fullPath = file.getAbsolutePath();
            this.resultCallback = callback;
            new InitTask(this).execute(fullPath);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "uri异常：" + e.toString());
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        }

        registerConnectionReceivers();
    }

    /**
     * Initialises from file content held by the caller, on the calling thread, with no server
     * check. allowedPackages is not refilled here, so checkAppId uses the list left by an earlier
     * decodeFileData, empty if there was none.
     */
    public void initSdk(String appId, String fileData, boolean isLocal, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "initSdk--appId为null");
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (TextUtils.isEmpty(fileData)) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.10.2", "initSdk--fileContent为null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            currentStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        this.appId = appId;
        this.resultCallback = callback;
        // Newlines are removed and the ends trimmed, then the text goes through NewUtils.jiem, the
        // same steps decodeFileData applies to a file.
        fileData = fileData.replaceAll("\\n", "").trim();
        String data = NewUtils.jiem(fileData);
        QNLogUtils.log("QNBleApi-qnsdkX-2.10.2", "decodeFileData：" + data);
        FileData fileDat = FileDataParser.parseFileData(data);
        if (fileDat == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "decodeFileData--解析出来的数据异常：" + data);
            currentStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        // The file must carry the same app id ignoring case; checkAppId later also requires an
        // exact case-sensitive match with the loaded config.
        if (!this.appId.equalsIgnoreCase(fileDat.getAppId())) {
            currentStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "decodeFileData--APPID异常：" + fileDat.getAppId());
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (!TextUtils.isEmpty(fileDat.getPackageNameArray())) {
            if (!fileDat.getPackageNameArray().contains(appContext.getPackageName())) {
                // 提供了包名,但是提供的包名里面没有本app的包名,提示包名错误
                currentStatus = CheckStatus.ERROR_PACKAGE_NAME;
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "decodeFileData--包名异常：");
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            }
        }
        // The content is loaded before verification, so checkAppId compares the appId against the
        // id just loaded.
        ScaleConfig.load(fileDat);
        verifyPackageName(callback);
        registerConnectionReceivers();
    }

    //-------------------------设置设备扫描监听--------------------------------------
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        // Order: callback, sdkReady, discovery listener and receiver, then the Bluetooth
        // environment; only after all pass does scanning start and OK get reported.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "startBleDeviceDiscovery--callback为null");
            return;
        }

        if (!sdkReady) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        // Both fields are needed: setBleDeviceDiscoveryListener(null) clears the receiver but
        // keeps the old listener, so this test still fails afterwards.
        if (discoveryListener == null || discoveryReceiver == null) {
            currentStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }
        if (!checkBleEnvironment(callback)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }

        // Repeats the location decision of checkBleEnvironment to tell the scanner whether to skip
        // location, and starts the enhanced advertisement when the config enables it.
        boolean isNotCheckGPS = false;
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            isNotCheckGPS = config.isNotCheckGPS();
            if (config.isEnhanceBleBroadcast()) {
                startEnhancedAdvertise(config);
            }
        }
        if (BleUtils.isRunOnAndroid12Mode(appContext)) {
            isNotCheckGPS = true;
        }
        // Scanning is started under SCAN_ID; results arrive as the local broadcasts that
        // discoveryReceiver listens for.
        BleScanService.startScan(appContext, SCAN_ID, isNotCheckGPS);
        QNLogUtils.log("QNBleApi-qnsdkX-2.10.2", "startBleDeviceDiscovery--开始蓝牙扫描");
        // 回调结果
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
    }


    /**
     * 设置设备扫描监听
     *
     * @param listener: BleScanListener监听
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        // 如果为null，表示取消扫描监听；
        if (listener == null) {
            // A null listener stops the scan and unregisters the receiver; unregistering a
            // receiver that is not registered throws, which is caught and printed.
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                try {
                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }
        // 注册广播
        if (discoveryReceiver != null) {
            // The old receiver is unregistered before a new one replaces it, so discovery events
            // are not delivered twice.
            try {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The new DeviceReceiver gets the listener, the weak-context handler and the app context,
        // and listens for device appearance, scan start, scan stop and scan failure.
        discoveryListener = listener;
        discoveryReceiver = new DeviceReceiver(listener, contextHandler, appContext);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_device_appear");
        intentFilter.addAction("action_start_scan");
        intentFilter.addAction("action_stop_scan");
        intentFilter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(discoveryReceiver, intentFilter);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
        return;
    }

    /**
     * Each call creates and registers a new RulerReceiver and replaces the field;
     * connectRulerDevice and disconnectByMac use the latest one.
     */
    public void setBleRulerListener(QNBleRulerListener listener) {
        rulerReceiver = new RulerReceiver();
        rulerReceiver.setRulerListener(listener);
        rulerReceiver.register(appContext);
    }

    /**
     * Stops the enhanced advertisement first when the config enables it, then the scan unless a
     * broadcast-type device is connected.
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "进入stopBleDeviceDiscovery");
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config != null && config.isEnhanceBleBroadcast()) {
            stopEnhancedAdvertise();
        }
        //如果开启连接，并且是广播秤，不能停止扫描，否则会影响广播监听
        if (connectedDevice != null && discoveryListener != null && (
                connectedDevice.getDeviceType() == 124 ||
                        connectedDevice.getDeviceType() == 121 ||
                        connectedDevice.getDeviceType() == 120 ||
                        connectedDevice.getDeviceType() == 123)) {
            // With a broadcast scale (types 124, 121, 120, 123) connected the scan keeps running,
            // because readings arrive through it; the listener is only told scanning stopped, and
            // the callback receives currentStatus as it stands.
            discoveryListener.onStopScan();
            if (callback != null) {
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            }
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "是广播秤 return");
            return;
        }
        if (discoveryReceiver != null) {
            discoveryReceiver.stopScan();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "stopBleDeviceDiscovery--callback==null");
        } else {
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        }
    }

    /**
     * Checks, stores the device and user, sets units, picks an algorithm and a scale category,
     * then starts the service for the device type. OK is reported once the service start has been
     * requested; connection progress comes later through the receivers.
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser qnUser, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectDevice--callback==null");
            return;
        }
        if (!sdkReady) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectDevice还未初始化就调用了此方法");
            //回调失败
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectDevice--" + currentStatus.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            //回调失败
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectDevice--device==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        // A missing user is replaced by a default one: id "123456789", height 170, male, born 30
        // years before now, no shape or goal.
        if (qnUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectDevice--qnUser==null,构建默认user");
            QNUser tempQNUser = new QNUser();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -30);
            Date date = calendar.getTime();
            qnUser = tempQNUser.build("123456789", 170, "male", date, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0D, 0, 0, null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "构建用户:" + qnUser);
        }
        // dataReceiver and scaleReceiver come from setDataListener, so that method must run before
        // connecting.
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectDevice--mDataEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.10.2", "connectDevice--mScaleEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (!checkBleEnvironment(callback)) {
            return;
        }

        // toBleUser returning null is taken as a bad gender and reported as ERROR_USER_GENDER.
        BleUser bleUser = qnUser.toBleUser(qnUser, device.isUserScale());
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            currentStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        // Device and user are recorded in this object and the receivers before units and the
        // algorithm are checked, so an ERROR_USER_SHAPE_GOAL_TYPE below leaves them pointing at
        // this device.
        this.connectedDevice = device;
        this.currentUser = qnUser;
        if (connectionReceiver != null) connectionReceiver.cacheDevice(device);
        if (dataReceiver != null) {
            dataReceiver.addDevice(device);
            dataReceiver.setUser(qnUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.addDevice(device);
            scaleReceiver.setUser(qnUser);
        }


        // 初始化单位
        QNConfig config = ConfigManager.getInstance().getConfig();
        // The unit goes into the shared scale config; with no QNConfig, unit 0 is converted.
        int unit = CodeConverter.toBitFlag(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        if (config != null) {
            // Height unit 0 is stored as 1 and 1 as 2; any other value leaves the scale config's
            // height unit unchanged.
            if (config.getHeightUnit() == 0) {
                scaleConfig.setHeightUnit(1);
            } else if (1 == config.getHeightUnit()) {
                scaleConfig.setHeightUnit(2);
            }
        }
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale scale = new BleScale();
        // Algorithm choice: -1 from getLevel is an error; 0 or 10 means use the device's method; a
        // valid selfhood overrides that; a device method of 1 overrides everything. Example: level
        // 0, method 3, no selfhood gives 3; with method 1 the result is 1 whatever the user sets.
        int algorithm = UserShapeUtils.getLevel(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectDevice--匹配算法失败:" + currentStatus.getMsg());
            return;
        } else if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getMethod();
        }
        if (qnUser.isSelfhoodValid()) {
            algorithm = qnUser.getSelfhood();
        }
        if (device.getMethod() == 1) {
            algorithm = 1;
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "传入的用户信息 " + qnUser);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "fmf: " + ScaleConfig.followMethodFlag);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectDevice--使用算法:" + algorithm);
        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectDevice--秤类型:" + device.getDeviceType());
        // Category order: type 120 without one-to-one is a single or double broadcast scale by
        // weight-calc support, one-to-one devices get SCALE_BROADCAST_DOUBLE_QS1, Wi-Fi devices
        // SCALE_BLE_DOUBLE, all others SCALE_BLE_DEFAULT. Branches below may overwrite it with
        // device.getScaleType().
        if (device.getDeviceType() == 120 && !device.getOneToOne()) {
            // 广播秤
            if (device.isSupportWeightCalc()) {
                scale.setScaleCategory(ScaleType.SCALE_BROADCAST_DOUBLE);
            } else {
                scale.setScaleCategory(ScaleType.SCALE_BROADCAST_SINGLE);
            }
        } else if (device.getOneToOne()) {
            // 一对一广播
            scale.setScaleCategory(ScaleType.SCALE_BROADCAST_DOUBLE_QS1);
        } else if (device.isSupportWifi()) {
            // 支持wifi的秤
            scale.setScaleCategory(ScaleType.SCALE_BLE_DOUBLE);
        } else {
            // 普通蓝牙连接秤
            scale.setScaleCategory(ScaleType.SCALE_BLE_DEFAULT);
        }

        // Type 120 and one-to-one devices use the broadcast service, with the same location
        // decision as scanning and the optional enhanced advertisement.
        if (device.getDeviceType() == 120 || device.getOneToOne()) {
            boolean isNotCheckGPS = false;
            if (config != null) {
                isNotCheckGPS = config.isNotCheckGPS();
                if (config.isEnhanceBleBroadcast()) {
                    startEnhancedAdvertise(config);
                }
                // The shared config's duration is set to 0 here, and it stays so for later use of
                // that config.
                config.setDuration(0);
            }
            if (BleUtils.isRunOnAndroid12Mode(appContext)) {
                isNotCheckGPS = true;
            }
            ScaleBroadcastService.start(appContext, scale, bleUser, isNotCheckGPS);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectDevice--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == 140) {
            // Wi-Fi settings stored earlier by connectDeviceSetWiFi are copied onto the scale;
            // without them the scale carries no Wi-Fi info.
            if (connectionReceiver != null) {
                QNWiFiConfig wiFiConfig = connectionReceiver.getWifiConfig();
                if (wiFiConfig != null) {
                    QNUserScaleConfig qnUserScaleConfig = new QNUserScaleConfig();
                    WSPWiFIInfo wspWiFIInfo = new WSPWiFIInfo();
                    wspWiFIInfo.setWifiName(wiFiConfig.getSsid());
                    wspWiFIInfo.setWifiPassword(wiFiConfig.getPwd());
                    wspWiFIInfo.setServerUrl(wiFiConfig.getServeUrl());
                    // The OTA URL and encryption key come from a new QNUserScaleConfig, so they
                    // hold that class's defaults.
                    wspWiFIInfo.setFotaUrl(qnUserScaleConfig.getOtaUrl());
                    wspWiFIInfo.setEncryptionKey(qnUserScaleConfig.getEncryption());
                    scale.setWspWiFIInfo(wspWiFIInfo);
                }
            }
            scale.setScaleCategory(device.getScaleType());
            scale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
            // The algorithm is converted with the athlete type into the index the scale expects;
            // eight-electrode support then replaces it with 7.
            bleUser.setAlgorithm(UserShapeUtils.toIndex(bleUser.getAthleteType(), algorithm));
            bleUser.setNeedSyncUserInfo(true);
            bleUser.setVisitorMode(true); // 普通-访客
            scale.setUseResistanceEncrypt(device.isSupportEncryptRes());
            if (device.isSupportEightElectrodes()) {
                scale.setSupportWSPEight(true);
                bleUser.setAlgorithm(7);
            }
            // VA scales always enable visitor resistance adjustment and pass the user's body-age
            // choice; WSP scales take the adjustment flag from the device.
            if (device.isVaScale()) {
                scale.setSupportVisitorResistanceAdjust(true);
                bleUser.setChangeScaleBodyAge(qnUser.isAdjustBodyAge());
                scale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
                scale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
                // va新协议体脂称
                ScaleVAManagerService.getInstance(appContext).startConnect(appContext, scale, bleUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectDevice--开启va蓝牙体脂秤连接服务");

            } else if (device.isOldWspScale()) {
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleWspBleService.start(appContext, scale, bleUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isNewWspScale()) {
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleNewWspService.start(appContext, scale, bleUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                // A type-140 device that is neither VA, old WSP nor new WSP stops here without a
                // callback, after device and user were already stored.
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectDevice--连接不支持的设备!");
                return;
            }
        } else if (device.isSupportPregnancy()) {
            // Devices reporting pregnancy support only log here; no service starts, yet the method
            // still reports OK below.
            try {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectDevice--乐福秤连接服务不存在");
            }
        } else if (device.getDeviceType() == 160) {
            // Type 160 and the final branch use the device's own scale type as the category.
            scale.setScaleCategory(device.getScaleType());
            // 身高一体机
            HeightScaleBleService.start(appContext, scale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectDevice--开启身高一体机连接服务");

        } else {
            scale.setScaleCategory(device.getScaleType());
            // 普通蓝牙秤
            if (device.getScaleType() == ScaleType.SCALE_BLE_EIGHT_ELECTRODES) {
                // Eight-electrode BLE scales use algorithm 7 on both the scale and the user,
                // overriding the selection above.
                scale.setAlgorithm(7);
                bleUser.setAlgorithm(7);
            }
            ScaleBleService.start(appContext, scale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectDevice--开启蓝牙体脂秤连接服务");

        }
        // 回调成功
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Checks in order: callback, sdkReady, device and MAC, config, device type 140, flag conflict,
     * receivers, OTA receiver when OTA is requested, Bluetooth environment; any failure reports
     * and returns.
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig qnWspConfig, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice--callback==null");
            return;
        }

        if (!sdkReady) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            //回调失败
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice--device==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (qnWspConfig == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "QNWspConfig--config==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + status.getMsg());
            return;
        }

        // Outside visitor mode, isChange and isRegist may not both be true, since registering and
        // updating an existing slot are different paths below.
        if (!qnWspConfig.isVisitor() && qnWspConfig.isChange() && qnWspConfig.isRegist()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice--mDataEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.10.2", "connectWspDevice--mScaleEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        // OTA data given without setQNBleOTAListener having been called is rejected, because
        // progress would have no receiver.
        QNBleOTAConfig otaConfig = qnWspConfig.getOtaConfig();
        if (otaConfig != null && otaReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.10.2", "connectWspDevice--mQNBleOTAEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (!checkBleEnvironment(callback)) {
            return;
        }


        BleUser bleUser;
        QNUser qnUser = qnWspConfig.getCurUser();
        // Without a user, a placeholder BleUser with index and key -1 and today's birthday is
        // used, so the device can be set up for Wi-Fi only; the registration block below is then
        // skipped.
        if (qnUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            Date date = new Date();
            bleUser.setBirthday(date);
            qnUser = new QNUser();
            qnUser.setBleUser(bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = qnUser.toBleUser(qnUser, device.isUserScale());
            if (bleUser == null) {
                QNLogUtils.logAndWrite("QNUser", "connectWspDevice--qnUser中的性别设置异常");
                currentStatus = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            }
        }
        // The user's fat-measure and indicator flags are stored inverted as close and hide flags;
        // weight hiding, heart rate and transfer come from the config.
        bleUser.setCloseMeasureBodyFat(!qnUser.isMeasureFat());
        bleUser.setHideIndicator(!qnUser.isIndicateDis());
        bleUser.setHideWeight(qnWspConfig.isHideWeight());
        bleUser.setCloseHeartRate(qnWspConfig.isCloseHeartRate());
        bleUser.setBleTransfer(qnWspConfig.isBleTransfer());
        // 判断是否bow秤，再判断经纬度是否设置错误
        if (device.isSupportBow()) {
            // Coordinates are checked only when both are given; valid ones are rewritten by
            // formatSignedCoord, invalid ones end with ERROR_ILLEGAL_ARGUMENT, and a missing one
            // only logs.
            String longitude = qnWspConfig.getLongitude();
            String latitude = qnWspConfig.getLatitude();
            if (!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
                if (CoordinateFormatter.isLatLng(longitude) && CoordinateFormatter.isLatLng(latitude)) {
                    qnWspConfig.setLongitude(CoordinateFormatter.formatSignedCoord(longitude));
                    qnWspConfig.setLatitude(CoordinateFormatter.formatSignedCoord(latitude));
                } else {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                    return;
                }
            } else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            }
        }
        // As in connectDevice, device and user are stored before later validation, and the OTA
        // receiver learns the device too.
        this.connectedDevice = device;
        this.currentUser = qnUser;
        if (connectionReceiver != null) connectionReceiver.cacheDevice(device);
        if (dataReceiver != null) {
            dataReceiver.addDevice(device);
            dataReceiver.setUser(qnUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.addDevice(device);
            scaleReceiver.setUser(qnUser);
        }

        if (otaReceiver != null) {
            otaReceiver.setDevice(device);
        }
        // 初始化单位
        QNConfig config = ConfigManager.getInstance().getConfig();
        // Only the weight unit is set here; unlike connectDevice, the height unit is not touched.
        int unit = CodeConverter.toBitFlag(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);

        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale scale = new BleScale();
        // Same algorithm rules as connectDevice: -1 fails, 0 or 10 take the device method, valid
        // selfhood overrides, method 1 forces 1.
        int algorithm = UserShapeUtils.getLevel(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice--匹配算法失败:" + currentStatus.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getMethod();
        }
        if (qnUser.isSelfhoodValid()) {
            algorithm = qnUser.getSelfhood();
        }
        if (device.getMethod() == 1) {
            algorithm = 1;
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "selfhood:" + qnUser.getSelfhood() + " fmf: " + ScaleConfig.followMethodFlag);
        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());

        scale.setSupportBow(device.isSupportBow());
        if ("QardioBase X".equals(device.getBluetoothName())) {
            // A device advertising this exact Bluetooth name is flagged on the scale object; any
            // other name leaves the flag as it was.
            scale.setQardioScale(true);
        }
        scale.setLongitude(qnWspConfig.getLongitude());
        scale.setLatitude(qnWspConfig.getLatitude());
        scale.setReadSN(qnWspConfig.isReadSN());
        scale.setDelayScreenOff(qnWspConfig.isDelayScreenOff());
        scale.setSupportWSPReadSN(device.isSupportReadSN());

        if (otaConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(otaConfig.getOTAData());
            wspOTAInfo.setOTAVer(otaConfig.getOTAVer());
            scale.setWspOTAInfo(wspOTAInfo);
        }

        scale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice--秤类型:" + device.getDeviceType());
        scale.setScaleCategory(device.getScaleType());
        bleUser.setAlgorithm(UserShapeUtils.toIndex(bleUser.getAthleteType(), algorithm));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice--使用算法:" + algorithm + ", 转化后的wsp算法：" + bleUser.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
            scale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }
        // 删除指定用户
        if (!qnWspConfig.getDeleteUsers().isEmpty()) {
            // Each index in the config's delete list becomes a VisitUser, and the list goes to the
            // shared WspUserDeleteConfig for the service to use.
            List<VisitUser> deleteUser = new ArrayList<>();
            for (Integer index : qnWspConfig.getDeleteUsers()) {
                VisitUser user = new VisitUser();
                user.setUserIndex(index);
                deleteUser.add(user);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUser);
        }
        // 注册用户
        if (qnWspConfig.getCurUser() != null) {
            // Visitor mode takes precedence; otherwise registering clears the index so the scale
            // assigns one, and an existing user must bring a valid slot.
            if (qnWspConfig.isVisitor()) {
                // 访客
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (qnWspConfig.isRegist()) {
                // 注册
                bleUser.setUserIndex(-1);
                // 需要传入user secret
                if (qnWspConfig.getCurUser().getSecret() < 1 || qnWspConfig.getCurUser().getSecret() > 9999) {
                    // A new registration needs a secret from 1 to 9999; 0 or 10000 fail with
                    // ERROR_WSP_USER_SECRET.
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice--传入的用户secret错误：" + qnWspConfig.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_SECRET;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                // 已经注册
                // 需要传入userIndex, 值在1~8
                if (qnWspConfig.getCurUser().getIndex() < 1 || qnWspConfig.getCurUser().getIndex() > 8) {
                    // An existing user must be in slot 1 to 8; slot 0 or 9 fails with
                    // ERROR_WSP_USER_INDEX. Only then does isChange ask for the user info to be
                    // synced.
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice--QNWspConfig中传入的用户index错误：" + qnWspConfig.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_INDEX;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                // 有用户信息变化
                if (qnWspConfig.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }
        // 配置联网信息
        if (qnWspConfig.getWifiConfig() != null) {
            // Wi-Fi setup needs an SSID, a server URL or data URL, an OTA URL and a 16-character
            // encryption key, checked in that order.
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // Both URLs empty is an error; when only the data URL is present it is copied into the
            // config's server URL, so the caller's Wi-Fi config object is changed.
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(qnWspConfig.getDataUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice-dataUrl和ServeUrl 均为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(qnWspConfig.getDataUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice-将dataUrl赋值给ServeUrl");
                qnWspConfig.getWifiConfig().setServeUrl(qnWspConfig.getDataUrl());

            }
            if (TextUtils.isEmpty(qnWspConfig.getOtaUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnWspConfig.getEncryption())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // The key length is checked in chars: "0123456789abcdef" passes, 15 or 17 characters
            // fail.
            if (qnWspConfig.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(qnWspConfig.getEncryption());
            wifiInfo.setFotaUrl(qnWspConfig.getOtaUrl());
            wifiInfo.setServerUrl(qnWspConfig.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(qnWspConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(qnWspConfig.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice-设置的WiFi信息为：" + wifiInfo);
            scale.setWspWiFIInfo(wifiInfo);
        } else {
            scale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice-配网信息为空");
        }

        // Only old or new WSP scales start a service here; any other type-140 device returns
        // without a callback.
        if (device.isOldWspScale()) {
            // 旧版wsp秤
            scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleWspBleService.start(appContext, scale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (device.isNewWspScale()) {
            // 新版wsp秤
            scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
            ScaleNewWspService.start(appContext, scale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice--开启新版wsp蓝牙体脂秤连接服务");
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice--连接不支持的设备!");
            return;
        }
        // 回调成功
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        QNLogUtils.log("QNBleApi-qnsdkX-2.10.2", "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }


    /**
     * Same shape as connectWspDevice for user-management scales, adding slot cleanup from the
     * registered user list, a VA branch with area-based fat grading, and no data-URL fallback.
     */
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig config, QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice--callback==null");
            return;
        }

        if (!sdkReady) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            //回调失败
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectWspDevice--device==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (config == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "QNWspConfig--config==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + status.getMsg());
            return;
        }

        // The same isChange/isRegist conflict rule as connectWspDevice, waived in visitor mode.
        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectUserScaleDevice--mDataEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.10.2", "connectUserScaleDevice--mScaleEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        QNBleOTAConfig otaConfig = config.getOtaConfig();
        if (otaConfig != null && otaReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.10.2", "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (!checkBleEnvironment(callback)) {
            return;
        }


        BleUser bleUser;
        QNUser qnUser = config.getCurUser();
        // Without a current user, a placeholder user with index and key -1 is used, and the
        // registration checks are skipped.
        if (qnUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(false);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            Date date = new Date();
            bleUser.setBirthday(date);
            qnUser = new QNUser();
            qnUser.setBleUser(bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectUserScaleDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = qnUser.toBleUser(qnUser, device.isUserScale());
            if (bleUser == null) {
                QNLogUtils.logAndWrite("QNUser", "connectUserScaleDevice--qnUser中的性别设置异常");
                currentStatus = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return;
            }
        }
        this.connectedDevice = device;
        this.currentUser = qnUser;
        if (connectionReceiver != null) connectionReceiver.cacheDevice(device);
        if (dataReceiver != null) {
            dataReceiver.addDevice(device);
            dataReceiver.setUser(qnUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.addDevice(device);
            scaleReceiver.setUser(qnUser);
        }

        if (otaReceiver != null) {
            otaReceiver.setDevice(device);
        }
        // 初始化单位
        QNConfig qnConfig = ConfigManager.getInstance().getConfig();
        // Only the weight unit is updated in the shared scale config.
        int unit = CodeConverter.toBitFlag(qnConfig == null ? 0 : qnConfig.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);

        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale scale = new BleScale();
        int algorithm = UserShapeUtils.getLevel(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectUserScaleDevice--匹配算法失败:" + currentStatus.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getMethod();
        }
        if (qnUser.isSelfhoodValid()) {
            algorithm = qnUser.getSelfhood();
        }
        if (device.getMethod() == 1) {
            algorithm = 1;
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "传入的用户信息 " + qnUser);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "fmf: " + ScaleConfig.followMethodFlag);
        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());

        // Bow support, the named-device flag, screen delay and serial-number reading are copied to
        // the scale before OTA and category setup.
        scale.setSupportBow(device.isSupportBow());
        if ("QardioBase X".equals(device.getBluetoothName())) {
            scale.setQardioScale(true);
        }
        scale.setDelayScreenOff(config.isDelayScreenOff());
        scale.setReadSN(config.isReadSN());
        scale.setSupportWSPReadSN(device.isSupportReadSN());

        if (otaConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(otaConfig.getOTAData());
            wspOTAInfo.setOTAVer(otaConfig.getOTAVer());
            scale.setWspOTAInfo(wspOTAInfo);
        }

        scale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectUserScaleDevice--秤类型:" + device.getDeviceType());
        scale.setScaleCategory(device.getScaleType());
        bleUser.setAlgorithm(UserShapeUtils.toIndex(bleUser.getAthleteType(), algorithm));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectUserScaleDevice--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
            scale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }
        // 删除多余的成员
        if (config.getUserlist() != null) {
            // Slots 1 to 8 missing from the app's user list are sent for deletion. Example: users
            // in slots 2 and 5 give deletions for 1, 3, 4, 6, 7 and 8; an empty list marks all
            // eight.
            List<Integer> occupiedUserIndex = new ArrayList<>();
            for (QNUser user : config.getUserlist()) {
                occupiedUserIndex.add(user.getIndex());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "当前已注册用户坑位" + user.getIndex());
            }
            List<Integer> deleteIndex = new ArrayList<>();
            for (Integer index : Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8)) {
                if (!occupiedUserIndex.contains(index)) {
                    deleteIndex.add(index);
                }
            }
            List<VisitUser> deleteUser = new ArrayList<>();
            for (Integer index : deleteIndex) {
                VisitUser user = new VisitUser();
                user.setUserIndex(index);
                deleteUser.add(user);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "当前需删除的用户坑位" + index);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUser);
        }
        // 删除指定用户
        if (!config.getDeleteUsers().isEmpty()) {
            // When explicit deletions are also given, setDeleteUser is called again with only
            // them, after the list computed above.
            List<VisitUser> deleteUser = new ArrayList<>();
            for (Integer index : config.getDeleteUsers()) {
                VisitUser user = new VisitUser();
                user.setUserIndex(index);
                deleteUser.add(user);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUser);
        }

        // 注册用户
        if (config.getCurUser() != null) {
            // Same slot rules as connectWspDevice, but failures use ERROR_USER_SECRET and
            // ERROR_USER_INDEX.
            if (config.isVisitor()) {
                // 访客
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (config.isRegist()) {
                // 注册
                bleUser.setUserIndex(-1);
                // 需要传入user secret
                if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectUserScaleDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_USER_SECRET;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                // 已经注册
                // 需要传入userIndex, 值在1~8
                if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_USER_INDEX;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                // 有用户信息变化
                if (config.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }
        // 配置联网信息
        if (config.getWifiConfig() != null) {
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectUserScaleDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // Unlike connectWspDevice there is no data-URL fallback; an empty server URL in the
            // Wi-Fi config fails.
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectUserScaleDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectUserScaleDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getEncryption())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectUserScaleDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (config.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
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
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectUserScaleDevice-设置的WiFi信息为：" + wifiInfo);
            scale.setWspWiFIInfo(wifiInfo);
        } else {
            scale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectUserScaleDevice-配网信息为空");
        }

        // The resistance-encryption flag is set for both protocols before branching.
        scale.setUseResistanceEncrypt(device.isSupportEncryptRes());
        // VA scales get fat switch, durability and baby-mode settings through VaCustomConfig and
        // always enable visitor resistance adjustment.
        if (device.isVaScale()) {
            // va协议体脂秤
            VaCustomConfig vaCustomConfig = new VaCustomConfig();
            // 是否关闭体脂测量
            vaCustomConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            // 是否长期有效
            vaCustomConfig.setEffectDurable(config.isLongTimeValid());
            vaCustomConfig.setBabyMeasure(config.isBabyCarryingModel());
            bleUser.setVaCustomConfig(vaCustomConfig);
            // 计算分型
            if (config.getQnAreaType() != QNAreaType.AreaTypeAsia.getCode()) {
                // Fat grade 2 for any area other than Asia, 1 for Asia.
                bleUser.setFatGrade(2);
            } else {
                bleUser.setFatGrade(1);
            }
            // 是否调整身体年龄
            bleUser.setChangeScaleBodyAge(qnUser.isAdjustBodyAge());
            // 是否支持调整身体年龄
            scale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
            // 是否支持婴儿测量
            scale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
            scale.setSupportVisitorResistanceAdjust(true);
            ScaleVAManagerService.getInstance(appContext).startConnect(appContext, scale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
        } else {
            // wsp协议体脂称
            WspCustomConfig wspCustomConfig = new WspCustomConfig();
            // 是否关闭体脂测量
            wspCustomConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            // 是否长期有效
            wspCustomConfig.setEffectDurable(config.isLongTimeValid());
            // WSP scales get only the fat switch and durability through WspCustomConfig; the
            // service then depends on old or new WSP.
            bleUser.setWspCustomConfig(wspCustomConfig);

            if (device.isOldWspScale()) {
                // 旧wsp秤
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleWspBleService.start(appContext, scale, bleUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isNewWspScale()) {
                // 新版wsp秤
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());
                ScaleNewWspService.start(appContext, scale, bleUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectUserScaleDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectUserScaleDevice--连接不支持的设备!");
                return;
            }
        }


        // 回调成功
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        QNLogUtils.log("QNBleApi-qnsdkX-2.10.2", "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 断开设备连接
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Order: callback, sdkReady, device not null; the actual work and the delayed result come
        // from disconnectByMac.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkReady) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "disconnectDevice--未初始化就调用了此方法");
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (device == null) {
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "disconnectDevice--设置断开的设备为Null");
            return;
        }

        // Only the MAC is used, so any device object with the same MAC disconnects the same
        // connection.
        disconnectByMac(device.getMac(), callback);
    }

    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkReady) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "disconnectDevice--还未初始化就调用了此方法");
            return;
        }

        // An empty or null MAC is rejected here, so disconnectByMac always gets a non-empty
        // string.
        if (TextUtils.isEmpty(mac)) {
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "设置断开的设备mac为Null");
            return;
        }


        disconnectByMac(mac, callback);
    }

    /**
     * 设置连接状态回调；注意这里的返回是回调；需要开启一个广播来实现；
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        // Requires BLE support, an initialised SDK and a listener; nothing is reported to the
        // caller in any case.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkReady) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "setBleConnectionChangeListener--listener==null");
            return;
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "setBleConnectionChangeListener--设置连接状态监听");
        if (connectionReceiver != null) {
            connectionReceiver.setConnectionChangeListener(listener);
            // The current device is passed as well, so a listener set after connecting still gets
            // events for it.
            connectionReceiver.cacheDevice(connectedDevice);
        }
    }

    /**
     * 设置setBleStateListener
     */
    public void setBleStateListener(QNBleStateListener listener) {
        // Unsupported BLE or missing permission is reported to the listener at once as a
        // QNBLEState, and no receiver is registered.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "setBleStateListener--手机设备不支持蓝牙BLE");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        }

        if (!BleUtils.hasBlePermission(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "setBleStateListener--手机未打开蓝牙权限");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }

        // A null listener unregisters and drops the system receiver; a later non-null listener
        // registers a fresh one.
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "setBleStateListener--listener==null");
            if (stateReceiver != null) {
                appContext.unregisterReceiver(stateReceiver);
                stateReceiver = null;
            }
            return;
        }
        if (stateReceiver == null) {
            stateReceiver = new BleStateReceiver();
            appContext.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        stateReceiver.setStateListener(listener);
    }

    /**
     * 设置SDK 实时数据
     */
    public void setDataListener(QNScaleDataListener listener) {
        // Both receivers are rebuilt on every call, with the connected device and user current at
        // this moment; before any connect these are null, so the new DataEventReceiver drops
        // events until a connect supplies them.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        // A null listener removes both receivers, after which every connect method fails with
        // ERROR_MISS_DATA_LISTENER.
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "setDataListener--listener==null");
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
        QNLogUtils.log("QNBleApi-qnsdkX-2.10.2", "setDataListener--设置蓝牙数据监听");
        // The old receivers are unregistered first so one broadcast is not delivered to two
        // listeners.
        if (dataReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataReceiver);
        }
        if (scaleReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleReceiver);
        }
        // Building a DataEventReceiver also installs a new visitor adjustor in the shared
        // EightVisitorAdjustManager, so the latest receiver is the one used there.
        dataReceiver = new DataEventReceiver(connectedDevice, currentUser, listener);
        registerDataReceivers();

        QNLogUtils.log("QNBleApi-qnsdkX-2.10.2", "setDataListener--设置秤事件监听");
        // scaleReceiver gets the same device, user and listener as dataReceiver, so both deliver
        // to one listener.
        scaleReceiver = new ScaleEventReceiver(connectedDevice, currentUser, listener);
        registerScaleReceivers();


    }

    /**
     * 设置厨房秤SDK返回数据
     */
    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        // A null listener unregisters the kitchen receiver; connectBleKitchenDevice then fails
        // with ERROR_MISS_DATA_LISTENER.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "setKitchenDataListener--listener==null");
            if (kitchenReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenReceiver);
                kitchenReceiver = null;
            }
            return;
        }
        QNLogUtils.log("QNBleApi-qnsdkX-2.10.2", "setKitchenDataListener--设置蓝牙数据监听");
        // Replaces the field with a new receiver for kitchen data, connection state and errors.
        kitchenReceiver = new KitchenEventReceiver(listener);
        IntentFilter intentFilter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(kitchenReceiver, intentFilter);
    }

    /**
     * 设置OTA回调
     */
    public void setQNBleOTAListener(QNBleOTAListener listener) {
        // A null listener unregisters the OTA receiver; WSP and user-scale connects with OTA data
        // then fail.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "setQNBleOTAListener--listener==null");
            if (otaReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(otaReceiver);
                otaReceiver = null;
            }
            return;
        }
        QNLogUtils.log("QNBleApi-qnsdkX-2.10.2", "setQNBleOTAListener--设置蓝牙数据监听");
        // Listens for OTA start, upgrading, completed, failed and progress actions, plus errors.
        otaReceiver = new QNBleOTAEventReceiver(listener);
        IntentFilter intentFilter = new IntentFilter("action_ota_start");
        intentFilter.addAction("action_ota_upgrading");
        intentFilter.addAction("action_ota_completed");
        intentFilter.addAction("action_ota_failed");
        intentFilter.addAction("action_ota_progress");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(otaReceiver, intentFilter);
    }

    /**
     * 返回配置
     */
    public QNConfig getConfig() {
        // Returns the shared config; when none is set a new default QNConfig is returned but not
        // stored, so changes to it do not reach ConfigManager.
        QNConfig config = ConfigManager.getInstance().getConfig();
        if (config == null) {
            config = new QNConfig();
        }
        return config;
    }

    //-----------------------------------工具方法-----------------------------------------
    @Deprecated
    public String convertWeightWithTargetUnit(double weight, int qnUnit) {
        // Both converters map the SDK unit to the scale's bit flag first; this one returns
        // formatted text, convertWeight a number.
        return WeightFormatter.formatWithUnit(weight, CodeConverter.toBitFlag(qnUnit));
    }

    public double convertWeight(double weight, int qnUnit) {
        return WeightFormatter.parseForUnit(weight, CodeConverter.toBitFlag(qnUnit));
    }

    /**
     * 构造一个用户对象
     *
     * @param userId
     * @param height
     * @param gender
     * @param birthDate
     * @return
     */
    public QNUser buildUser(@NonNull String userId,
                            int height,
                            @NonNull String gender,
                            @NonNull Date birthDate,
                            @NonNull QNResultCallback callback) {
        // The short overloads fill athlete type 0, no shape or goal, no clothes weight, index 0
        // and secret 0, and end in the full overload, where all checks run.
        return buildUser(userId, height, gender, birthDate, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId,
                            int height,
                            @NonNull String gender,
                            @NonNull Date birthDate,
                            int athleteType,
                            @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDate, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId,
                            int height,
                            @NonNull String gender,
                            @NonNull Date birthDate,
                            @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal,
                            @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDate, 0, userShape, userGoal, 0.0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId,
                            int height,
                            @NonNull String gender,
                            @NonNull Date birthDate,
                            int athleteType,
                            @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal,
                            @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDate, athleteType, userShape, userGoal, 0.0, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId,
                            int height,
                            @NonNull String gender,
                            @NonNull Date birthDate,
                            int athleteType,
                            @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal,
                            double clothesWeight, // 用户衣服重量
                            @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDate, athleteType, userShape, userGoal, clothesWeight, 0, 0, callback);
    }

    public QNUser buildUser(@NonNull String userId,
                            int height,
                            @NonNull String gender,
                            @NonNull Date birthDate,
                            int athleteType,
                            @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal,
                            double clothesWeight, // 用户衣服重量
                            int index, // 用户index
                            int secret,// 用户secret
                            @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthDate, athleteType, userShape, userGoal, clothesWeight, index, secret, null, callback);
    }

    public QNUser buildUser(@NonNull String userId,
                            int height,
                            @NonNull String gender,
                            @NonNull Date birthDate,
                            int athleteType,
                            @NonNull UserShape userShape,
                            @NonNull UserGoal userGoal,
                            double clothesWeight, // 用户衣服重量
                            int index, // 用户index
                            int secret,// 用户secret
                            QNIndicateConfig indicateConfig,// 指示灯配置
                            @NonNull QNResultCallback callback) {

        // Check order: callback, sdkReady, shape, goal, gender, id, birthday, athlete type,
        // shape/goal pair, clothes weight, index, secret; the first failure reports its status and
        // returns null.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildUser--callback==null");
            return null;
        }

        if (!sdkReady) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildUser--还未初始化SDK就调用了此方法");
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        if (userShape == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildUser--userShape==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (userGoal == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildUser--userGoal==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // Gender must be exactly "male" or "female"; "Male" fails with ERROR_USER_GENDER.
        if (gender == null || !(gender.equals("male") || gender.equals("female"))) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildUser--设置gender异常;gender:" + gender);
            currentStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (userId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildUser--userId==null");
            currentStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (birthDate == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildUser--birthDay==null");
            currentStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        } else {
            // A birth date whose computed age is negative, one in the future, fails as
            // ERROR_USER_BIRTHDAY.
            if (DateUtils.getAge(birthDate) < 0) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildUser--设置birthDay异常;birthDay:" + DateUtils.formatDateTime(birthDate));
                currentStatus = CheckStatus.ERROR_USER_BIRTHDAY;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                return null;
            }
        }
        // Athlete type may only be 0 or 1.
        if (!(athleteType == 0 || athleteType == 1)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildUser--模式设置参数异常");
            currentStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // The shape and goal pair must map to an algorithm; -1 means the combination is not
        // allowed.
        int algorithm = UserShapeUtils.getLevel(userShape, userGoal);
        if (algorithm == -1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (clothesWeight < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildUser--" + "clothesWeight小于0:" + clothesWeight);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        // Index and secret only need to be 0 or more here; WSP and user-scale connects later
        // require index 1 to 8 and secret 1 to 9999.
        if (index < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildUser--" + "index:" + index);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        if (secret < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildUser--" + "secret:" + secret);
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // OK is reported only after all checks, and the same user object is returned.
        QNUser qnUser = new QNUser().build(userId, height, gender, birthDate, athleteType, userShape, userGoal, clothesWeight,
                index, secret, indicateConfig);

        QNLogUtils.log("QNBleApi-qnsdkX-2.10.2", "构建用户:" + qnUser);
        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        return qnUser;

    }

    /**
     * 获取设备对象必须在扫描过后才能获取到设备
     *
     * @param bleDevice
     * @param rssi
     * @param scanRecord
     * @return
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice bleDevice,
                                   int rssi,
                                   @NonNull byte[] scanRecord,
                                   @NonNull QNResultCallback callback) {
        // Needs the SDK ready and both inputs; a null result from QNBleDevice.buildDevice means
        // the scan record could not be parsed as a supported device.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildDevice--callback==null");
            return null;
        }
        if (!sdkReady) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildDevice--还未初始化就调用了此方法");
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        if (bleDevice == null || scanRecord == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildDevice--参数为null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        QNBleDevice bleDev = new QNBleDevice();
        // The returned device is the one built from the scan data; no OK result is reported on
        // success, unlike the broadcast and kitchen builders.
        QNBleDevice device = bleDev.buildDevice(bleDevice, rssi, scanRecord);
        if (device == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildDevice--广播数据异常");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        return device;
    }

    /**
     * 给flutter使用，构建一个QNBleDevice
     *
     * @param mac
     * @param btName
     * @return
     */
    @Deprecated
    public QNBleDevice buildFlutterDevice(String mac, String btName) {
        return new QNBleDevice().restore(mac, btName);
    }

    /**
     * 获取广播设备对象； 必须在扫描过后才能获取到设备
     *
     * @param bleDevice
     * @param rssi
     * @param scanRecord
     * @return
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice bleDevice,
                                                     int rssi,
                                                     @NonNull byte[] scanRecord,
                                                     @NonNull QNResultCallback callback) {
        // There is no null test on callback here; the scan record is parsed and the scale type
        // read before the record is checked.
        if (!sdkReady) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildDevice--还未初始化就调用了此方法");
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        ScanRecord scanRecord1 = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(bleDevice, scanRecord1, rssi);
        // The type is computed first but used only after isQNScale and ScanFilter.shouldConnect
        // both accept the result.
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        // 没有搜索到有效的QN数据
        if (!ScaleBleUtils.isQNScale(scanResult) || !ScanFilter.shouldConnect(scanResult)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildBroadcastDevice--参数异常");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // Only single or double broadcast scale types give a device; others end with
        // ERROR_DEVICE_TYPE.
        if (scaleType == ScaleType.SCALE_BROADCAST_DOUBLE || scaleType == ScaleType.SCALE_BROADCAST_SINGLE) {
            QNBleBroadcastDevice broadcastScale = new QNBleBroadcastDevice();
            broadcastScale.buildData(appContext, scanResult);
            currentStatus = CheckStatus.OK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return broadcastScale;
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildBroadcastDevice--不是广播秤");
            currentStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
    }

    /**
     * 获取厨房秤对象
     * 来源扫描出来的结果
     *
     * @return
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice bluetoothDevice,
                                                 int rssi,
                                                 @NonNull byte[] scanRecord,
                                                 @NonNull QNResultCallback callback) {
        // Same flow as buildBroadcastDevice, accepting the two kitchen scale types instead.
        if (!sdkReady) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        ScanRecord scanRecord1 = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(bluetoothDevice, scanRecord1, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        // 没有搜索到有效的QN数据
        if (!ScaleBleUtils.isQNScale(scanResult) || !ScanFilter.shouldConnect(scanResult)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildKitchenDevice--参数异常");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // The boolean passed to buildData tells the two kitchen variants apart: false for the
        // broadcast kind, true for the connectable kind.
        if (scaleType == ScaleType.SCALE_BROADCAST_SINGLE_FOODIET) { // 普通可以连接厨房秤
            QNBleKitchenDevice bleDevice = new QNBleKitchenDevice();
            bleDevice.buildData(scanResult, false);
            currentStatus = CheckStatus.OK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return bleDevice;
        } else if (scaleType == ScaleType.SCALE_BLE_FOODIET) {
            QNBleKitchenDevice bleDevice = new QNBleKitchenDevice();
            bleDevice.buildData(scanResult, true);
            currentStatus = CheckStatus.OK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return bleDevice;
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildKitchenDevice--不是厨房秤");
            currentStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
    }

    /**
     * MACs checked by registerWiFiBleDevice before a registration request; the list is passed into
     * RegisterDeviceTask.
     */
    private List<String> deviceSNList = new ArrayList<>();

    /**
     * 注册双模秤设备；已注册过的设备直接回调成功
     *
     * @param device
     * @param callback
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Type 140 devices are refused first; then only type 100 devices with Wi-Fi support go on
        // to registration.
        if (device.getDeviceType() == 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤：" + status.getMsg());
            return;
        }
        // A MAC already in the list is reported as OK at once without a new request.
        if (device.getDeviceType() == 100 && device.isSupportWifi()) {
            if (deviceSNList.size() > 0) {
                if (deviceSNList.contains(device.getMac())) {
                    // 直接回调
                    // 状态也设置为成功
                    currentStatus = CheckStatus.OK;
                    callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
                    return;
                }
            }

            try {
                // Registration runs as a task with the appId, MAC and model id; its result reaches
                // the callback from the task.
                new RegisterDeviceTask(this, callback, deviceSNList).execute(appId, device.getMac(), device.getModeId());
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "registerWiFiBleDevice--注册请求异常：" + e.toString());
                currentStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            }
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "registerWiFiBleDevice--设备异常，非双模称：" + status.getMsg());
        }

    }

    /**
     * 连接设备并配网
     */
    public void connectDeviceSetWiFi(QNBleDevice bleDevice, QNUser qnUser,
                                     QNWiFiConfig wifiConfig, QNResultCallback callback) {
        // For type 140 a Wi-Fi config whose checkServerVail() is true is refused with
        // ERROR_WIFI_PARAMS before the support check.
        if (bleDevice.getDeviceType() == 140 && wifiConfig.checkServerVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对："
                    + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + wifiConfig.getServeUrl());
            return;
        }
        if (!bleDevice.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectDeviceSetWiFi--设备异常，非双模称：" + status.getMsg());
            return;
        } else {
            // With valid password and SSID the config is stored on connectionReceiver, where
            // connectDevice reads it for type-140 devices, and connectDevice then does all further
            // checks and reporting.
            if (wifiConfig.checkPWDVail() && wifiConfig.checkSSIDVail()) {
                this.connectionReceiver.setWifiConfig(wifiConfig);
                this.connectDevice(bleDevice, qnUser, callback);
            } else {
                CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
                callback.onResult(status.getCode(), status.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectDeviceSetWiFi--参数错误：" + status.getMsg());
            }

        }
    }


    /**
     * =============================================
     * 将SDK内部的日志发送到外部的app上；
     * =============================================
     */
    public void setLogListener(QNLogListener listener) {
        // Each call installs a new external log listener that forwards SDK log lines to the given
        // listener, keeping one log file; a null listener installs one that drops every line.
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public int maxFileSave() {
                // 回调后保留的日志文件数
                return 1;
            }

            @Override
            public void onExternalLog(String log) {
                if (listener != null) {
                    listener.onLog(log);
                }
            }
        });
    }

    /**
     * ===============================================
     * 提供蓝牙连接的方式协议解析方式对外使用
     * 调用该方法在设置好蓝牙连接监听后使用，
     * 需要自己调用connect方法
     * ===============================================
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user, QNBleProtocolDelegate delegate, @NonNull QNResultCallback callback) {
        // Does the same checks and state updates as connectDevice but starts no service; the
        // returned handler gets the scale, user, device and delegate, and the caller drives the
        // connection itself.
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildProtocolHandler---------------");
        if (!sdkReady) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            //回调失败
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildProtocolHandler--device==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        if (user == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildProtocolHandler--user==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        if (delegate == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildProtocolHandler--delegate==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildProtocolHandler--mDataEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        if (scaleReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildProtocolHandler--mScaleEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }

        BleUser bleUser = user.toBleUser(user, device.isUserScale());
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildProtocolHandler--qnUser中的性别设置异常");
            currentStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        // Device and user go to the data and scale receivers; the connection receiver is not
        // updated here, unlike the connect methods.
        this.connectedDevice = device;
        this.currentUser = user;
        if (dataReceiver != null) {
            dataReceiver.addDevice(device);
            dataReceiver.setUser(user);
        }
        if (scaleReceiver != null) {
            scaleReceiver.addDevice(device);
            scaleReceiver.setUser(user);
        }

        // 初始化单位
        QNConfig config = ConfigManager.getInstance().getConfig();
        int unit = CodeConverter.toBitFlag(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        if (config != null) {
            if (config.getHeightUnit() == 0) {
                scaleConfig.setHeightUnit(1);
            } else if (1 == config.getHeightUnit()) {
                scaleConfig.setHeightUnit(2);
            }
        }
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale scale = new BleScale();
        int algorithm = UserShapeUtils.getLevel(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "buildProtocolHandler--匹配算法失败:" + currentStatus.getMsg());
            return null;
        }
        // Algorithm rules match connectDevice except that device method 1 does not force algorithm
        // 1 here.
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getMethod();
        }
        if (user.isSelfhoodValid()) {
            algorithm = user.getSelfhood();
        }
        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setScaleCategory(device.getScaleType());
        scale.setModelId(device.getModeId());
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        // OK is reported before the handler is created and returned.
        QNBleProtocolHandler handler = new QNBleProtocolHandler(scale, bleUser, device, delegate, appContext);
        return handler;
    }

    /**
     * 设置通知信息；
     *
     * @param title 标题
     * @param body  内容
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String body, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "setNotificationInfo--callback==null");
            return;
        }
        // When not ready, currentStatus is reported unchanged instead of ERROR_NOT_INIT_SDK being
        // assigned.
        if (!sdkReady) {
            // 回调失败
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "setNotificationInfo--" + currentStatus.getMsg());
            return;
        }

        this.notificationTitle = title;
        this.notificationContent = body;

        // 回调成功
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
    }

    /**
     * 安卓端的体质计算
     */
    public QNScaleData physiqueCalculation(QNUser user, int areaType, double weightKg, Date measureTime) {
        // Only available when the loaded config enables physique calculation; otherwise returns
        // null with no callback.
        if (!ScaleConfig.isPhysique()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "当前配置不支持体质推算");
            return null;
        }
        BleUser bleUser = user.toBleUser(user, false);
        BleScaleData bleScaleData = new BleScaleData();
        bleScaleData.setWeight(weightKg);
        bleScaleData.setMeasureTime(measureTime);
        // Asian area type uses algorithm 8, every other area 1, with height, age, gender and
        // athlete type from the converted user.
        int algorithm = areaType == QNAreaType.AreaTypeAsia.getCode() ? 8 : 1;
        bleScaleData.initWithSecAthlete(
                algorithm,
                bleUser.getHeight(),
                bleUser.calcAge(),
                bleUser.getGender(),
                bleUser.getAthleteType(),
                BleScaleData.getAdjustProtein());
        QNScaleData qnScaleData = new QNScaleData().convertDataWithPhysiqueCalculation(bleScaleData);
        return qnScaleData;
    }

    /**
     * 后台上传数据生成方法
     *
     * @param user
     * @param modeId
     * @param weightKG
     * @param resistance
     * @param secResistance
     * @param hmacString
     * @return
     */
    public QNScaleData generateScaleData(@NonNull QNUser user, String modeId, double weightKG, int resistance, int secResistance, int heartRate, String hmacString, Date measureTime) {
        // Refused when resistance encryption is on; recalculateScaleData is the counterpart for
        // that case.
        if (ScaleConfig.isEncryptResEnabled()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "启用阻抗加密时不能使用此方法!");
            return null;
        }
        QNScaleStoreData storeData = new QNScaleStoreData();

        // 服务器返回的数据
        String source = NewUtils.jiem(hmacString);
        // The decoded hmac must be JSON with model, weight, time and both resistances; a missing
        // field throws JSONException and returns null.
        if (source == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "hmac 不合法，无法进行解析");
            return null;
        }
        try {
            JSONObject hmacJsonObj = new JSONObject(source);

            String hModel_id = hmacJsonObj.getString("model_id");
            Double hWeight = hmacJsonObj.getDouble("weight");
            Object hMeaureTime = hmacJsonObj.get("measure_time");
            int hResistance_50 = hmacJsonObj.getInt("resistance_50");
            int hResistance_500 = hmacJsonObj.getInt("resistance_500");
            int hHeartRate = hmacJsonObj.optInt("heart_rate");
            String mac = "";
            if (hmacJsonObj.has("mac")) {
                mac = hmacJsonObj.getString("mac");
            }
            int category = 0;
            if (hmacJsonObj.has("category")) {
                category = hmacJsonObj.getInt("category");
            }
            int userScaleFlag = 0;
            if (hmacJsonObj.has("user_scale_flag")) {
                userScaleFlag = hmacJsonObj.getInt("user_scale_flag");
            }

            // Weight may differ from the hmac by at most 0.5 kg: hmac 60.3 against 60.0 passes,
            // 60.6 fails.
            if (Math.abs(hWeight - weightKG) > 0.5) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "体重不一致,weight=" + weightKG + ",hWeight=" + hWeight);
                return null;
            } else {
                String formattedTime;
                // The time is compared in the hmac's own form: a string uses "yyyy-MM-dd HH:mm:ss"
                // in the device time zone, otherwise whole seconds. Example: 1,234,567 ms becomes
                // "1234".
                if (hMeaureTime instanceof String) {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    formattedTime = df.format(measureTime);
                } else {
                    long time = measureTime.getTime();
                    formattedTime = String.valueOf(time / 1000);
                }
                // Checks run in order time, model id, heart rate, resistances; the first mismatch
                // returns null.
                if (!String.valueOf(hMeaureTime).equalsIgnoreCase(formattedTime)) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "上传时间不一致,measureTime=" + formattedTime + ",hMeaureTime=" + hMeaureTime);
                    return null;
                } else if (TextUtils.isEmpty(hModel_id) || !hModel_id.equals(modeId)) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + hModel_id + "modeId： " + modeId);
                    return null;
                } else if (hHeartRate != heartRate) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + hHeartRate);
                    return null;
                } else {
                    // Resistances are ints, so a difference up to 0.5 means they must be equal.
                    if (Math.abs(resistance - hResistance_50) > 0.5 || Math.abs(secResistance - hResistance_500) > 0.5) {
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "阻抗不一致,resistance=" + resistance + ",hResistance_50=" + hResistance_50);
                        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "阻抗不一致,secResistance=" + secResistance + ",hResistance_500=" + hResistance_500);
                        return null;
                    } else {
                        QNBleDevice qnDevice = new QNBleDevice();
                        // The device is rebuilt from the model id and the MAC found in the hmac,
                        // or an empty MAC if absent.
                        qnDevice = qnDevice.restore(modeId, mac);

                        storeData.setUser(user);
                        storeData.setWeight(weightKG);
                        // 阻抗还原
                        double scaledResistance = 1.5 * resistance;
                        // Inner resistances come from the two inputs: with resistance 400 and
                        // secResistance 500, 1.5 × 400 = 600, so 50 kHz is 3 × 500 − 600 = 900 and
                        // 500 kHz is 600 − 500 = 100, each rounded half up through BigDecimal.
                        storeData.setInnerResistance50(new BigDecimal(String.valueOf(secResistance * 3 - scaledResistance)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
                        storeData.setInnerResistance500(new BigDecimal(String.valueOf(scaledResistance - secResistance)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());

                        storeData.setHeartRate(heartRate);
                        storeData.setCategory(category);
                        storeData.setMeasureTime(measureTime);
                        storeData.setUserScaleFlag(userScaleFlag);
                        storeData.setDevice(qnDevice);


                        // The final body data comes from QNScaleStoreData.generateScaleData using
                        // the user and values set above.
                        return storeData.generateScaleData();
                    }

                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }
    }

    //========================================== 中段未归类 ======================================

    /**
     * 检测手机蓝牙状态；
     *
     * @return
     */
    @SuppressLint("MissingPermission")
    public int getCurSystemBleState() {
        // Returns a QNBLEState ordinal, not the enum: unsupported, unauthorised, powered on or
        // off, and Unknown when reading the adapter throws.
        if (!BleUtils.isSupportBLE(appContext)) {
            return QNBLEState.Unsupported.ordinal();
        }

        if (!BleUtils.hasBlePermission(appContext)) {
            return QNBLEState.Unauthiorized.ordinal();
        }

        boolean isOpen = false;
        try {
            isOpen = BleUtils.getBluetoothAdapter(appContext).isEnabled();
            if (isOpen) {
                return QNBLEState.PoweredOn.ordinal();
            } else {
                return QNBLEState.PoweredOff.ordinal();
            }
        } catch (Exception e) {
        }

        return QNBLEState.Unknown.ordinal();

    }

    /**
     * 连接BleKitchenDevice
     * 连接逻辑与体重逻辑不一样
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice device, @NonNull QNResultCallback callback) {
        // Needs a kitchen listener from setKitchenDataListener and passes the Bluetooth checks;
        // the connection is started through ScaleFoodietManager, not a service.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectBleKitchenDevice--callback==null");
            return;
        }

        if (!sdkReady) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectBleKitchenDevice");
            // 回调失败
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectBleKitchenDevice--" + currentStatus.getMsg());
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectBleKitchenDevice--device==null");
            currentStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }

        if (kitchenReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectBleKitchenDevice--mKitchenEventReceiver==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        if (!checkBleEnvironment(callback)) {
            return;
        }
        // The device is remembered so disconnectByMac can match its MAC, and the receiver needs it
        // to attribute data.
        this.kitchenDevice = device;
        kitchenReceiver.setDevice(device);
        // 连接逻辑跟蓝牙的不一样
        BleScale scale = new BleScale();
        scale.setMac(device.getMac());
        scale.setScaleCategory(ScaleType.SCALE_BLE_FOODIET);
        ScaleFoodietManager.getInstance(appContext).startConnect(scale);

        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");

    }

    /**
     * The config is stored in KitchenConfigManager with no check.
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        KitchenConfigManager.getInstance().setConfig(config);
    }

    /**
     * wsp恢复出厂设置
     *
     * @param callback
     */
    public void restoreFactorySettingsCallback(QNResultCallback callback) {
        // The WSP reset's boolean result maps to OK or ERROR_DEVICE_TYPE; no sdkReady or device
        // test is done here.
        boolean resetWSP = ScaleWspBleService.reset(appContext);
        if (!resetWSP) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 切换用户管理秤用户
     *
     * @param callback
     */
    public void switchUserScaleUser(QNUser qnUser, QNResultCallback callback) {
        // Requires a connected device; the user is converted and an algorithm chosen with the same
        // rules as connectDevice.
        if (connectedDevice == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // The result of toBleUser is used without a null test, unlike the connect methods.
        BleUser bleUser = qnUser.toBleUser(qnUser, connectedDevice.isUserScale());
        int algorithm = UserShapeUtils.getLevel(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            currentStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectUserScaleDevice--匹配算法失败:" + currentStatus.getMsg());
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = connectedDevice.getMethod();
        }
        if (qnUser.isSelfhoodValid()) {
            algorithm = qnUser.getSelfhood();
        }
        if (connectedDevice.getMethod() == 1) {
            algorithm = 1;
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "切换到用户 " + qnUser);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "fmf: " + ScaleConfig.followMethodFlag);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "switchUserScaleUser--秤类型:" + connectedDevice.getDeviceType());
        bleUser.setAlgorithm(UserShapeUtils.toIndex(bleUser.getAthleteType(), algorithm));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "switchUserScaleUser--使用算法:" + algorithm + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        if (connectedDevice.isSupportEightElectrodes()) {
            bleUser.setAlgorithm(7);
        }
        // Only the VA service switches users; its boolean result maps to OK or ERROR_DEVICE_TYPE.
        boolean suc = ScaleVAManagerService.getInstance(appContext).switchUser(bleUser);

        if (!suc) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        }

    }

    /**
     * 删除秤中的用户
     *
     * @param indexList
     * @param callback
     */
    public void deleteScaleUsers(List<Integer> indexList, QNResultCallback callback) {
        // The connected device's scale type picks the VA, old WSP or new WSP delete; any other
        // type or no device reports ERROR_DEVICE_TYPE.
        boolean suc = false;
        if (connectedDevice != null) {
            switch (connectedDevice.getScaleType()) {
                case ScaleType.SCALE_BLE_VA:
                case ScaleType.SCALE_BLE_VA_TN:
                case ScaleType.SCALE_BLE_VA_EIGHT:
                    suc = ScaleVAManagerService.getInstance(appContext).deleteUser(indexList);
                    break;
                case ScaleType.SCALE_BLE_DOUBLE_WSP:
                    suc = ScaleWspBleService.deleteUser(appContext, indexList);
                    break;
                case ScaleType.SCALE_BLE_NEW_DOUBLE_WSP:
                    suc = ScaleNewWspService.deleteUser(appContext, indexList);
                    break;
            }
        }
        if (!suc) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 更新用户管理秤识别体重
     *
     * @param identifyWeight
     * @param callback
     */
    public void updateUserScaleIdentifyWeight(double identifyWeight, QNResultCallback callback) {
        // Needs both a user and a device from a connect; VA, old WSP and new WSP are served,
        // anything else reports ERROR_DEVICE_TYPE.
        if (currentUser == null || connectedDevice == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        boolean suc = false;
        if (connectedDevice.isVaScale()) {
            suc = ScaleVAManagerService.getInstance(appContext).identifyWeight(identifyWeight);
        } else if (connectedDevice.isOldWspScale()) {
            suc = ScaleWspBleService.identifyWeight(appContext, identifyWeight);
        } else if (connectedDevice.isNewWspScale()) {
            suc = ScaleNewWspService.identifyWeight(appContext, identifyWeight);
        }
        if (suc) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 设置是否测脂
     *
     * @param isClose
     * @param isDurable
     * @param callback
     */
    public void setFatMeasurementSwitch(boolean isClose, boolean isDurable, QNResultCallback callback) {
        // isClose is inverted into an open flag for each service; normal pregnancy scales that are
        // not new WSP use the BLE service's measure-fat mode, which takes no durability flag.
        if (currentUser == null || connectedDevice == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        boolean suc = false;
        if (connectedDevice.isVaScale()) {
            suc = ScaleVAManagerService.getInstance(appContext).setFatMeasurementSwitch(!isClose, isDurable);
        } else if (connectedDevice.isOldWspScale()) {
            suc = ScaleWspBleService.setFatMeasurementSwitch(appContext, !isClose, isDurable);
        } else if (!connectedDevice.isNewWspScale() && connectedDevice.isNormalPregnantScale()) {
            suc = ScaleBleService.setMeasureFatMode(appContext, !isClose);
        }
        if (suc) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 设置婴儿模式
     *
     * @param isOpen
     * @param callback
     */
    public void setBabyCarryingModelSwitch(boolean isOpen, QNResultCallback callback) {
        // Only VA scales support baby mode; all other devices report ERROR_DEVICE_TYPE.
        if (currentUser == null || connectedDevice == null) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        boolean suc = false;
        if (connectedDevice.isVaScale()) {
            suc = ScaleVAManagerService.getInstance(appContext).setBabyCarryingModelSwitch(isOpen);
        }
        if (suc) {
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * 设置是否忽略广播
     *
     * @param isIgnore
     */
    public void setIgnoreAdvertise(boolean isIgnore) {
        // Passed straight to BleUtils; no state is kept here.
        BleUtils.setIgnoreAdvertise(isIgnore);
    }

    /**
     * 获取初始化文件内的体脂秤型号和内部型号关系
     * 注意，此方法是同步获取数据,在调用此方法之前必须调用 initSdk 方法，否则返回null
     */
    public Map<String, String> readAuthDeviceInfoList(@NonNull QNResultCallback callback) {
        // Builds the map from the loaded ScaleConfig: key "update_time_stamp" for the file
        // timestamp, then each internal model mapped to its public model name.
        if (!sdkReady) {
            currentStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "readAuthDeviceInfoList 还未初始化就调用了此方法");
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return null;
        }
        Map<String, String> deviceInfoMap = new HashMap<>();
        deviceInfoMap.put("update_time_stamp", String.valueOf(ScaleConfig.updateTimeStamp));
        List<FileData.ModelsBean> models = ScaleConfig.models;
        for (int i = 0; i < models.size(); i++) {
            FileData.ModelsBean bean = models.get(i);
            // A repeated internal model keeps the last entry in the list.
            deviceInfoMap.put(bean.getInternalModel(), bean.getModel());
        }
        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        return deviceInfoMap;
    }

    /**
     * 连接围度尺设备
     */
    public void connectRulerDevice(@NonNull QNBleRulerDevice device, @NonNull QNResultCallback callback) {
        // Requires a listener from setBleRulerListener; the device is stored on that receiver so
        // disconnectByMac can match its MAC.
        if (rulerReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "connectRulerDevice--BleRulerListener==null");
            currentStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
            return;
        }
        rulerReceiver.setRulerDevice(device);
        TapeUser user = new TapeUser();
        // The tape user gets an empty id and the device's MAC, model and Bluetooth name; there is
        // no sdkReady check.
        user.setUserId("");
        user.setMac(device.getMac());
        user.setInternalModel(device.getModeId());
        user.setBluetoothName(device.getBluetoothName());
        TapeBleService.start(appContext, user);
        currentStatus = CheckStatus.OK;
        callback.onResult(currentStatus.getCode(), currentStatus.getMsg());
        QNLogUtils.log("QNBleApi-qnsdkX-2.10.2", "connectRulerDevice--蓝牙连接服务开启成功,开始连接");
    }

    public void disconnectRulerDevice(@NonNull QNBleRulerDevice device, @NonNull QNResultCallback callback) {
        // Goes through the MAC overload, so it needs an initialised SDK, and its delayed block
        // also clears connectedDevice.
        disconnectDevice(device.getMac(), callback);
    }

    /**
     * 启用阻抗加密时，使用此方法计算体脂数据
     * 如果不启用加密，不要使用此方法
     *
     * @param user                   用户信息
     * @param encryptedResistance50  加密的50KHz阻抗
     * @param encryptedResistance500 加密的500KHz阻抗
     * @param encryptedImpedanceData hmac数据
     * @param resultCallback         回调
     * @return 计算后的测量数据
     */
    public QNScaleData recalculateScaleData(@NonNull QNUser user,
                                            int encryptedResistance50,
                                            int encryptedResistance500,
                                            String encryptedImpedanceData,
                                            QNResultCallback resultCallback) {
        // Only used when resistance encryption is on; the decoded hmac gives weight, resistances,
        // heart rate and time, and the caller's encrypted values must decrypt to the same
        // resistances.
        if (!ScaleConfig.isEncryptResEnabled()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "未启用阻抗加密时不能使用此方法!");
            CheckStatus status = CheckStatus.SHOULD_ENABLE_RES_ENCRYPT;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        QNScaleStoreData storeData = new QNScaleStoreData();
        // NewUtils.jiem returning null is reported as INVALIDATE_HMAC; later parse errors of any
        // kind are caught below with the same status.
        String hmac = NewUtils.jiem(encryptedImpedanceData);
        if (hmac == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "hmac 不合法，无法进行解析");
            CheckStatus status = CheckStatus.INVALIDATE_HMAC;
            resultCallback.onResult(status.getCode(), status.getMsg());
            return null;
        }
        try {
            JSONObject hmacJsonObj = new JSONObject(hmac);
            String model = hmacJsonObj.getString("model_id");
            String mac = "";
            int category = 0;
            int userScaleFlag = 0;
            Double hmacWeight = hmacJsonObj.getDouble("weight");
            int hmacZ = hmacJsonObj.getInt("resistance_50");
            int hmacZA = hmacJsonObj.getInt("resistance_500");
            int hHeartRate = hmacJsonObj.optInt("heart_rate");
            Object hMeasureTime = hmacJsonObj.get("measure_time");
            if (hmacJsonObj.has("mac")) {
                mac = hmacJsonObj.getString("mac");
            }
            if (hmacJsonObj.has("category")) {
                category = hmacJsonObj.getInt("category");
            }
            if (hmacJsonObj.has("user_scale_flag")) {
                userScaleFlag = hmacJsonObj.getInt("user_scale_flag");
            }
            Date measureTime;
            if (hMeasureTime instanceof String) {
                String strTime = (String) hMeasureTime;
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                measureTime = df.parse(strTime);
            } else {
                // A numeric time is in seconds and multiplied by 1000 for Date; 1234 becomes
                // 1,234,000 ms.
                measureTime = new Date(Long.valueOf(hMeasureTime.toString()) * 1000);
            }
            if (TextUtils.isEmpty(model)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "设备型号为空");
                CheckStatus status = CheckStatus.INVALIDATE_HMAC;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return null;
            }

            double resistance50 = 0;
            double resistance500 = 0;
            BleScaleData bleScaleData = new BleScaleData();
            // A zero from calcCalibrationPublicResistance for either encrypted value means
            // validation failed; otherwise both are decrypted with the hmac weight.
            if (bleScaleData.calcCalibrationPublicResistance(hmacWeight, encryptedResistance50) == 0 || bleScaleData.calcCalibrationPublicResistance(hmacWeight, encryptedResistance500) == 0) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "校验失败");
                CheckStatus status = CheckStatus.DATA_VALIDATION_FAILED;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return null;
            } else {
                resistance50 = bleScaleData.calcDecryptPublicResistance(hmacWeight.doubleValue(), encryptedResistance50);
                resistance500 = bleScaleData.calcDecryptPublicResistance(hmacWeight.doubleValue(), encryptedResistance500);
            }
            // The decrypted values must be within 0.5 of the hmac resistances. Example: decrypted
            // 500.3 against hmac 500 passes, 500.6 fails.
            if (Math.abs(resistance50 - hmacZ) > 0.5 || Math.abs(resistance500 - hmacZA) > 0.5) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "阻抗不一致");
                CheckStatus status = CheckStatus.DATA_VALIDATION_FAILED;
                resultCallback.onResult(status.getCode(), status.getMsg());
                return null;
            }
            QNBleDevice qnDevice = new QNBleDevice();
            qnDevice = qnDevice.restore(model, mac);
            // Unlike generateScaleData, weight, resistances, heart rate and time come from the
            // hmac, not from the caller.
            storeData.setUser(user);
            storeData.setWeight(hmacWeight);
            storeData.setInnerResistance50(hmacZ);
            storeData.setInnerResistance500(hmacZA);
            storeData.setHeartRate(hHeartRate);
            storeData.setCategory(category);
            storeData.setMeasureTime(measureTime);
            storeData.setUserScaleFlag(userScaleFlag);
            storeData.setDevice(qnDevice);
            CheckStatus status = CheckStatus.OK;
            resultCallback.onResult(status.getCode(), status.getMsg());
            // OK is reported just before the data is generated.
            return storeData.generateScaleData();

        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.10.2", "解析hmac出错");
            CheckStatus status = CheckStatus.INVALIDATE_HMAC;
            resultCallback.onResult(status.getCode(), status.getMsg());
        }
        return null;
    }
}
