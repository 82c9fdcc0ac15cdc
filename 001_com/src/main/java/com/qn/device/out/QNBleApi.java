/*
 * Holds one lazily created instance that gates every scale feature behind an initialisation check
 * and reports each outcome through QNResultCallback codes taken from CheckStatus. Initialisation
 * takes a configuration string from a path, asset, URI or the caller, passes it through
 * NewUtils.jiem and FileDataParser, checks the app id and package name, and caches the result in
 * DeviceConfigCache. Depending on the parsed server type and a 30-minute window kept in PrefStore,
 * it may also refresh that string from a server. The static sdkInitialized flag and lastStatus
 * hold the verdict that later calls read. Listener setters create LocalBroadcastManager receivers,
 * which the connect methods require; they hand those receivers the device and user, build a
 * BleScale and BleUser, and start the service chosen by device type, which disconnect later stops
 * by the same rules.
 */
package com.qn.device.out;

import app.config.QNConfigManager;
import app.config.UnitConverter;
import app.receiver.BleConnectionReceiver;
import app.receiver.BluetoothStateReceiver;
import app.receiver.DeviceDiscoveryReceiver;
import app.util.AlgorithmUtils;
import app.util.BaseAsyncTask;
import app.util.BroadcastChecker;
import app.util.CoordinateUtils;
import app.util.DateUtils;
import app.util.DeviceConfigCache;
import app.util.FileDataParser;
import app.util.FileUtils;
import app.util.PrefStore;
import app.util.ServerRequester;
import app.util.WeightFormatter;

import android.Manifest;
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

/**
 * Per-connection state such as receivers, current device, user and WiFi info lives on the single
 * instance. sdkInitialized and lastStatus are static, so every method reads and overwrites one
 * shared gate and one shared last outcome. Most public methods follow the same shape: return
 * silently on a null callback, otherwise set lastStatus and report it through the callback before
 * returning.
 */
public class QNBleApi implements QNUnit {
    /**
     * Scan identifier passed to BleScanService.startScan by startBleDeviceDiscovery, in both the
     * two-argument and the three-argument form.
     */
    public static final String SCAN_ID = "qn-sdk-scan";
    /**
     * Always the application context, taken in the constructor, so the long-lived instance does
     * not keep an Activity or Service reachable.
     */
    private Context appContext;
    /**
     * Set by each initSdk overload just before work starts. InitTask.doInBackground reads it, and
     * onPostExecute clears it; the string overload sets it but calls verifyPackageName with its
     * own callback argument directly.
     */
    private QNResultCallback initCallback;
    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that first calls getInstance. disconnectByMac posts its delayed clear through it, and it is
     * handed to each DeviceDiscoveryReceiver.
     */
    private ContextHandler handler;
    /**
     * Value given to initSdk. decodeFileData compares it with the parsed file ignoring case,
     * checkAppId compares it exactly with DeviceConfigCache.appId, and requestServerData uses it
     * both as the request argument and as the PrefStore key for the last request time.
     */
    private String appId;
    /**
     * Stores, under the app id, the millisecond time of the last server response that was not
     * rejected, which requestServerData compares with the current time.
     */
    private PrefStore prefStore;
    /**
     * Read by the scan, connect, disconnect, build, notification and protocol-handler methods.
     * Only verifyPackageName sets it true, after checkAppId leaves OK, and every checkAppId call
     * first resets it to false.
     */
    static boolean sdkInitialized = false;
    /**
     * Filled from the file's comma-separated package list in decodeFileData. When empty,
     * checkAppId accepts any package name.
     */
    private List<String> packageNames = new ArrayList<>();
    /**
     * Left in place when setBleDeviceDiscoveryListener receives null, which only drops the
     * receiver; startBleDeviceDiscovery therefore checks both fields.
     */
    private QNBleDeviceDiscoveryListener discoveryListener;
    private DeviceDiscoveryReceiver discoveryReceiver;
    /**
     * Created anew by registerCoreReceivers on each initSdk that reaches it. It also carries the
     * WiFi config that connectDeviceSetWiFi stores and connectDevice reads back for type 140.
     */
    private BleConnectionReceiver connectionReceiver;
    /**
     * Registered on the application context rather than LocalBroadcastManager, because
     * ACTION_STATE_CHANGED is a system broadcast that a local manager never delivers.
     */
    private BluetoothStateReceiver bluetoothStateReceiver;
    /**
     * dataReceiver and scaleReceiver are created together by setDataListener. connectDevice,
     * connectWspDevice, connectUserScaleDevice and buildProtocolHandler refuse to run with
     * ERROR_MISS_DATA_LISTENER unless both exist.
     */
    private DataEventReceiver dataReceiver;
    private ScaleEventReceiver scaleReceiver;
    private KitchenEventReceiver kitchenReceiver;
    /**
     * The WSP and user-scale connect methods require it only when their config carries an OTA
     * config; without one, it may be null.
     */
    private OtaEventReceiver otaReceiver;
    /**
     * Device of the most recent connectDevice, connectWspDevice, connectUserScaleDevice or
     * buildProtocolHandler call. stopBleDeviceDiscovery and disconnectByMac read it, and the
     * delayed task in disconnectByMac sets it back to null.
     */
    private QNBleDevice currentDevice;
    private QNUser currentUser;
    /**
     * notificationTitle and notificationContent start empty and are written only by
     * setNotificationInfo.
     */
    private String notificationTitle = "";
    private String notificationContent = "";
    /**
     * MACs already registered for WiFi. The list is shared with WifiRegisterTask, and
     * registerWiFiBleDevice reports OK at once for any MAC already in it.
     */
    private List<String> registeredMacs = new ArrayList<>();
    /**
     * Set by connectBleKitchenDevice and cleared by disconnectByMac when a disconnect names its
     * MAC.
     */
    private QNBleKitchenDevice kitchenDevice;
    /**
     * Starts as ERROR_NOT_INIT_SDK, so a call that reports lastStatus without setting it first,
     * such as setNotificationInfo before init, reports that code.
     */
    static CheckStatus lastStatus= CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * Built by connectWspDevice or connectUserScaleDevice when their config has WiFi settings. It
     * is stored here as well as on the BleScale.
     */
    private WSPWiFIInfo wifiInfo;

    private QNBleApi(Context context) {
        this.appContext = context.getApplicationContext();
        this.handler = new ContextHandler(context.getApplicationContext());
        this.prefStore = PrefStore.getInstance(context.getApplicationContext());
        // Runs once, when the instance is first built, so a default QNConfig is installed at that
        // point. Later getInstance calls do not reset it.
        QNConfigManager.getInstance().setConfig(new QNConfig());
    }

    /**
     * QNBleApi实例
     *
     * @param context 上下文
     * @return QNBleApi实例
     */
    public static QNBleApi getInstance(Context context) {
        // Only the first call builds the instance; later calls ignore their context, so the
        // instance keeps the application context from the first caller.
        InstanceHolder.createInstance(context.getApplicationContext());
        return InstanceHolder.instance;
    }

    /**
     * The lint check is suppressed because a static field holds an object that keeps a Context;
     * the constructor stores only the application context.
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
     * Wraps the path and URI initialisation in a BaseAsyncTask whose argument is this instance.
     * The file check, the optional server refresh and every init callback call all run inside
     * doInBackground.
     */
    private static class InitTask extends BaseAsyncTask<QNBleApi, String, Void> {

        public InitTask(QNBleApi context) {
            super(context);
        }


        @Override
        protected Void doInBackground(QNBleApi context, String... params) {
            // params[0] is the path passed to execute. When it is empty or initCallback has
            // already been cleared, the task only logs and the caller's callback is not invoked
            // from here.
            if (!TextUtils.isEmpty(params[0]) && context.initCallback != null) {
                context.loadFirstDataFile(params[0], false, context.initCallback);
            } else {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + params[0]);
                return null;
            }
            return null;
        }

        @Override
        protected void onPreExecute(QNBleApi context) {

        }

        @Override
        protected void onPostExecute(QNBleApi context, Void o) {
            // Clearing the callback once the work is done means a later task depends on initSdk
            // setting it again.
            context.initCallback = null;
        }


    }

    /**
     * Holds its context weakly. The Runnable that disconnectByMac posts is run directly and does
     * not pass through handleMessage.
     */
    private static class ContextHandler extends Handler {
        private final WeakReference<Context> contextRef;


        public ContextHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        public void handleMessage(Message message) {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
        }
    }


    /**
     * Builds a new connection receiver for the five connection actions on LocalBroadcastManager,
     * and a new Bluetooth state receiver on the real context. The path and URI initSdk overloads
     * call this after trying to start InitTask, whatever the outcome. The string overload calls it
     * only once its parse, app-id and package checks have passed.
     */
    private void registerCoreReceivers() {
        connectionReceiver = new BleConnectionReceiver();
        IntentFilter connectionFilter = new IntentFilter();
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        connectionFilter.addAction("com.dravanex.ble.DEVICE_READY");
        connectionFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(connectionReceiver, connectionFilter);

        bluetoothStateReceiver = new BluetoothStateReceiver();
        IntentFilter btStateFilter = new IntentFilter();
        btStateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Must go through the application context: system broadcasts such as adapter state changes
        // are not delivered by LocalBroadcastManager.
        appContext.registerReceiver(bluetoothStateReceiver, btStateFilter);
    }
    /**
     * Registers whatever dataReceiver currently holds, so it relies on setDataListener having
     * assigned the new receiver just before the call.
     */
    private void registerDataReceivers() {
        IntentFilter dataFilter = new IntentFilter();
        // The connection-state action is in both this filter and the user filter, so one state
        // broadcast reaches the data receiver and the scale receiver.
        dataFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        dataFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        dataFilter.addAction("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        // 蓝牙称重数据监听
        LocalBroadcastManager.getInstance(appContext).registerReceiver(dataReceiver, dataFilter);
    }

    /**
     * Registers scaleReceiver for user register, delete, visit and sync broadcasts, plus the bow
     * location and serial-number broadcasts. Like registerDataReceivers, it relies on the field
     * having just been assigned.
     */
    private void registerUserReceivers() {
        IntentFilter userFilter = new IntentFilter();
        userFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        userFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        userFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");
        userFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        userFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
        userFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        userFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        userFilter.addAction("com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA");
        userFilter.addAction("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        userFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        userFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleReceiver, userFilter);
    }

    /**
     * Every failure here sets ERROR_FIRST_DATA_FILE_URI and reports it. isNetWork is false on the
     * first read of the caller's file and true when rereading the SDK file saved from a server
     * response. That flag controls whether decodeFileData may contact the server again.
     */
    private void loadFirstDataFile(@NonNull String firstDataFilePath, boolean isNetWork, QNResultCallback callback) {
        if (!FileUtils.fileOrAssetExists(appContext, firstDataFilePath)) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.6.3", "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFilePath);
            lastStatus=CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Removes every line feed and then trims both ends, so content wrapped over several lines
        // parses the same as a single line. Carriage returns in the middle of the content are not
        // removed.
        String firstDataFileContent = FileUtils.readFileOrAsset(appContext, firstDataFilePath).replaceAll("\\n", "").trim();
        QNLogUtils.log("QNBleApi-qnsdkX-2.6.3", "initSdk--初始化文件读取数据:" + firstDataFileContent + "；isLocal：" + isNetWork);

        if (firstDataFileContent == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.6.3", "initSdk--初始化文件地址错误");
            lastStatus=CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Content made only of line feeds and spaces, for example, becomes empty after stripping
        // and is rejected here.
        if (firstDataFileContent.isEmpty()) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.6.3", "initSdk--初始化文件读取数据异常,数据为空");
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        decodeFileData(firstDataFileContent, isNetWork, callback);
    }

    /**
     * Runs the content through NewUtils.jiem and FileDataParser. A null parse gives
     * ERROR_INIT_FILE. It then checks app id and package, applies the data to DeviceConfigCache,
     * rebuilds packageNames and chooses between an offline check and a server round trip. Each
     * branch ends by reporting to the callback.
     */
    private void decodeFileData(String firstDataFileContent, boolean isNetWork, QNResultCallback callback) {
        String firstDataFileDecode = NewUtils.jiem(firstDataFileContent);
        QNLogUtils.companyLog("QNBleApi-qnsdkX-2.6.3", "decodeFileData：" + firstDataFileDecode);
        FileData fileData = FileDataParser.parseFileData(firstDataFileDecode);

        if (fileData == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "decodeFileData--解析出来的数据异常：" + firstDataFileDecode);
            lastStatus=CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNLogUtils.companyLog("QNBleApi-qnsdkX-2.6.3", "decodeFileData--fileData：" + fileData);
        // Only for server copies: when the cache's timestamp is newer than the file's, or the
        // cached app id differs, the copy is not applied. Verification then runs on what
        // DeviceConfigCache already holds. Example: cached timestamp 200 and file timestamp 150
        // means the file is ignored.
        if (isNetWork && (DeviceConfigCache.updateTimeStamp > fileData.getUpdateTimeStamp() || !DeviceConfigCache.appId.equals(fileData.getAppId()))) {
            verifyPackageName(callback);
            return;
        }

        // This comparison ignores case. checkAppId later compares appId with
        // DeviceConfigCache.appId exactly.
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            lastStatus=CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // contains runs on the raw comma-separated string, so it matches substrings. For example,
        // the list "com.a.app,com.b" passes for package "com.a" here, and checkAppId then tests
        // the split entries one by one for exact equality.
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(appContext.getPackageName())) {
            lastStatus=CheckStatus.ERROR_PACKAGE_NAME;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Must happen before verifyPackageName, because checkAppId reads the app id from
        // DeviceConfigCache and not from fileData.
        DeviceConfigCache.applyFileData(fileData);

        // The server is contacted only when serverType is 0 and the data did not already come from
        // the server. On that path the callback fires twice: once with the local verdict from
        // verifyPackageName, and again when requestServerData finishes. The reload passes
        // isNetWork true, so needCheckNetwork is then false and the server is contacted at most
        // once per init.
        boolean needCheckNetwork = fileData.getServerType() == 0 && !isNetWork;
        // Cleared before refilling so a re-init does not keep entries from an earlier file. The
        // server-copy early return above skips this, leaving the previous list in place.
        packageNames.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            // Entries are kept exactly as split, with no trimming, so " com.x" with a leading
            // space will not equal "com.x" in checkAppId.
            packageNames.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }
        if (needCheckNetwork) {
            QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
            verifyPackageName(callback);
            requestServerData(appId, callback);
        } else {
            verifyPackageName(callback);
            QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * Runs checkAppId and turns its lastStatus into the sdkInitialized flag. It reports OK or the
     * specific error when a callback is given; with a null callback only the flag and the log
     * change.
     */
    private void verifyPackageName(QNResultCallback callback) {
        checkAppId(appId);
        if (lastStatus == CheckStatus.OK) {
            // The default ScanConfig is installed only on success, before the SDK is marked
            // initialised, so scans started afterwards find it in place.
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkInitialized = true;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log("QNBleApi-qnsdkX-2.6.3", "包名校验成功");
        } else {
            sdkInitialized = false;
            if (callback != null) {
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log("QNBleApi-qnsdkX-2.6.3", "包名校验失败：" + lastStatus.getMsg());
        }
    }

    /**
     * Reuses the stored SDK file when the last accepted server response for this app id is under
     * 1,800,000 ms (30 minutes) old. Example: stored 1,000,000 and now 2,200,000 gives a
     * difference of 1,200,000, so the local file is reread. The PrefStore default of 0 makes the
     * first request always go to the server.
     */
    private void requestServerData(String appId, QNResultCallback callback) {
        if (System.currentTimeMillis() - prefStore.getLong(appId, 0L) < 1800000L) {
            loadFirstDataFile(FileUtils.getSdkFilePath(appContext), true, callback);
        } else {
            try {
                // Runs synchronously on the calling thread; on the path and URI overloads that is
                // inside InitTask.doInBackground.
                String rsp = ServerRequester.request(appId);

                // The response is passed through NewUtils.jiem to read its "code". The raw rsp is
                // what gets written to the SDK file, and loadFirstDataFile applies jiem again when
                // it reads the file back.
                String tmp = NewUtils.jiem(rsp);
                QNLogUtils.companyLog("QNBleApi-qnsdkX-2.6.3", "请求结果:", tmp);

                JSONObject jsonObject = new JSONObject(tmp);
                String code = jsonObject.getString("code");
                // "50000" is reported as ERROR_INVALIDATE_APP_ID, with no file write and no
                // timestamp update. "20001" is turned into an exception so the catch falls back to
                // local data. Any other code is treated as acceptance.
                if (code.equalsIgnoreCase("50000")) {
                    lastStatus=CheckStatus.ERROR_INVALIDATE_APP_ID;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                } else if (code.equalsIgnoreCase("20001")) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "请求服务器数据时，服务器提示频繁");
                    throw new Exception("请求服务器数据时，服务器提示频繁");
                }

                // The timestamp is saved before the file write, so even if the write fails and the
                // catch takes over, the next 30 minutes reuse whatever SDK file already exists.
                prefStore.putLong(appId, System.currentTimeMillis());
                if (!FileUtils.writeSdkFile(appContext,rsp)) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "写文件到本地时出错");
                    throw new Exception("写文件到本地时出错");
                }

                loadFirstDataFile(FileUtils.getSdkFilePath(appContext), true, callback);
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "请求异常" + e.getLocalizedMessage());
                if (!FileUtils.sdkFileExists(appContext)) {
                    QNLogUtils.log("QNBleApi-qnsdkX-2.6.3", "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                    verifyPackageName(callback);
                } else {
                    loadFirstDataFile(FileUtils.getSdkFilePath(appContext), true, callback);
                }
            }
        }
    }


    /**
     * Resetting sdkInitialized first means a failed re-init disables the SDK even after an earlier
     * success. Example: packageNames [com.a, com.b] with current package com.b gives OK, com.c
     * gives ERROR_PACKAGE_NAME, and an empty list gives OK for any package.
     */
    private void checkAppId(String appId) {
        sdkInitialized = false;
        String cacheAppId = DeviceConfigCache.appId;
        if (appId == null || !appId.equals(cacheAppId)) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        }
        if (packageNames.isEmpty()) {
            lastStatus = CheckStatus.OK;
        } else {
            String curPackageName = appContext.getPackageName();
            for (String packageName : packageNames) {
                if (packageName.equals(curPackageName)) {
                    lastStatus = CheckStatus.OK;
                    return;
                }
            }
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
        }
    }

    /**
     * 初始化
     *
     * @param appId         平台申请的APPID
     * @param firstDataFile 手机上保存的初始化文件地址
     * @param callback      初始化结果回调
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFile, @NonNull QNResultCallback callback) {
        // The @NonNull annotations are not enforced at runtime, so nulls are checked by hand. A
        // null callback only logs and leaves lastStatus untouched, since there is no one to report
        // to.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (firstDataFile == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "initSdk--firstDataFile为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // BLE support is checked before appId is stored, so an unsupported phone leaves the
        // previous appId in place.
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        // Stored before the task runs, because decodeFileData and checkAppId on the task path
        // compare against this field.
        this.appId = appId;
        try {
            initCallback = callback;
            // The outcome reaches the caller only through the callback invoked from the task.
            new InitTask(this).execute(firstDataFile);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "读取文件数据异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        // Sits after the try, so the receivers are registered even when starting the task threw
        // and ERROR_ILLEGAL_ARGUMENT was reported.
        registerCoreReceivers();
    }

    /**
     * 初始化
     *
     * @param appId    平台申请的APPID
     * @param uri      手机上保存的初始化文件路径(file://xxx/xxx)
     * @param callback 初始化结果回调
     */
    public void initSdk(@NonNull String appId, @NonNull URI uri, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (uri == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "initSdk--uri为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error("QNBleApi-qnsdkX-2.6.3", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            // new File(URI) throws IllegalArgumentException for a URI that is not an absolute
            // file: URI, or one with an authority, query or fragment. The catch below reports that
            // as ERROR_ILLEGAL_ARGUMENT.
            File newDataFileUri = new File(uri);
            String firstDataFilePath = newDataFileUri.getAbsolutePath();
            initCallback = callback;
            new InitTask(this).execute(firstDataFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "uri异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
        registerCoreReceivers();

    }

    /**
     * 初始化
     *
     * @param appId           平台申请的APPID
     * @param firstDataString 加密过的初始化数据
     * @param isEncrypt       当前未使用
     * @param callback        初始化结果回调
     */
    public void initSdk(String appId, String firstDataString, boolean isEncrypt, QNResultCallback callback) {
        // Works synchronously on the caller's thread and never contacts the server. It does not
        // touch packageNames, so checkAppId uses the list left by an earlier file init; if none
        // was built, the list is empty and any package is accepted.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (TextUtils.isEmpty(firstDataString)) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.6.3", "initSdk--fileContent为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        initCallback = callback;
        // The same line-feed stripping and trimming as loadFirstDataFile is applied before
        // NewUtils.jiem, so wrapped and unwrapped strings parse alike.
        String firstDataFileContent = NewUtils.jiem(firstDataString.replaceAll("\\n", "").trim());
        QNLogUtils.log("QNBleApi-qnsdkX-2.6.3", "decodeFileData：" + firstDataFileContent);
        FileData fileData = FileDataParser.parseFileData(firstDataFileContent);

        if (fileData == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "decodeFileData--解析出来的数据异常：" + firstDataFileContent);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "decodeFileData--APPID异常：" + fileData.getAppId());
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && !fileData.getPackageNameArray().contains(appContext.getPackageName())) {
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "decodeFileData--包名异常：");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        DeviceConfigCache.applyFileData(fileData);
        // verifyPackageName reports OK or the error itself. The receivers are registered
        // afterwards in either case.
        verifyPackageName(callback);
        registerCoreReceivers();
    }

    /**
     * 开始扫描设备
     *
     * @param callback 开始扫描设备结果回调
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        // Check order: callback, init flag, discovery listener and receiver, then Bluetooth
        // availability. Only after all pass does it optionally start the enhanced advertise and
        // then the scan, reporting OK once the start call returns.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "startBleDeviceDiscovery--callback为null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Both are needed because setBleDeviceDiscoveryListener(null) drops the receiver but keeps
        // the listener.
        if (discoveryListener == null || discoveryReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }
        // checkBleAvailable has already set lastStatus and called back, so this path only logs and
        // returns.
        if (!checkBleAvailable(callback)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }

        boolean enableNotGps = false;
        QNConfig config = QNConfigManager.getInstance().getConfig();
        if (config != null) {
            enableNotGps = config.isNotCheckGPS();
            // The enhanced broadcast is started before scanning whenever the config enables it.
            // stopBleDeviceDiscovery stops it under the same config test.
            if (config.isEnhanceBleBroadcast()) {
                startEnhancedAdvertise(config);
            }
        }
        // When both the app's target SDK and the device's SDK exceed 30 (API 31 and up), location
        // is not required, whatever the config says. Example: target 33 on an API 33 phone forces
        // true; target 30 on the same phone leaves the config to decide.
        if (appContext.getApplicationInfo().targetSdkVersion > 30 && Build.VERSION.SDK_INT > 30) {
            enableNotGps = true;
        }
        // The three-argument startScan with true is used only when location is not required;
        // otherwise the two-argument form runs.
        if (enableNotGps) {
            BleScanService.startScan(appContext, SCAN_ID, true);
        } else {
            BleScanService.startScan(appContext, SCAN_ID);
        }
        QNLogUtils.log("QNBleApi-qnsdkX-2.6.3", "startBleDeviceDiscovery--开始蓝牙扫描");
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * BLE advertising needs API 21, so older systems skip it silently. It advertises with the
     * fixed address and id strings shown and the configured unit, converted by
     * UnitTransform.bleToBroadcast.
     */
    private void startEnhancedAdvertise(QNConfig config) {
        if (Build.VERSION.SDK_INT >= 21) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "发送增强广播");
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                }

                @Override
                public void onStartFailure() {

                }
            }).advertise(appContext, "00:00:00:00:00:00", "0000", UnitTransform.bleToBroadcast(config.getUnit()));
        }
    }

    /**
     * Stops advertising under the same API 21 guard as the start.
     */
    private void stopEnhancedAdvertise() {
        if (Build.VERSION.SDK_INT >= 21) {
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                }

                @Override
                public void onStartFailure() {

                }
            }).stop(appContext);
        }
    }

    /**
     * 设置蓝牙扫描监听
     *
     * @param listener QNBleDeviceDiscoveryListener
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        // A null listener stops any running scan through the receiver, unregisters it and drops
        // it. An unregister error is printed and ignored, and the stored listener is kept.
        if (listener == null) {
            if (discoveryReceiver != null) {
                discoveryReceiver.stopScan();
                try {
                    LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                discoveryReceiver = null;
            }
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }
        // When replacing, the old receiver is unregistered first so only one receiver delivers
        // discovery events. Unlike the null path, its scan is not told to stop here.
        if (this.discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.discoveryListener = listener;
        // The new receiver gets the listener, the shared handler and the application context, and
        // listens for device-appear, start, stop and fail actions.
        discoveryReceiver = new DeviceDiscoveryReceiver(listener, handler, appContext);
        IntentFilter discoveryFilter = new IntentFilter();
        discoveryFilter.addAction("action_device_appear");
        discoveryFilter.addAction("action_start_scan");
        discoveryFilter.addAction("action_stop_scan");
        discoveryFilter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(discoveryReceiver, discoveryFilter);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    /**
     * 停止扫描设备
     *
     * @param callback 停止扫描设备结果回调
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        // Stops the enhanced advertise first when the config enables it. Every exit reports the
        // current lastStatus unchanged, so the callback sees whatever code the previous operation
        // left.
        QNConfig config = QNConfigManager.getInstance().getConfig();
        if (config != null && config.isEnhanceBleBroadcast()) {
            stopEnhancedAdvertise();
        }
        if (currentDevice != null) {
            // For a current device of type 120, 121, 123 or 124, only the listener's onStopScan is
            // called and the method returns. The receiver's scan is not stopped on that path.
            if (discoveryListener != null && (currentDevice.getDeviceType() == 124 || currentDevice.getDeviceType() == 121 || currentDevice.getDeviceType() == 120 || currentDevice.getDeviceType() == 123)) {
                discoveryListener.onStopScan();
                if (callback != null) {
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
                return;
            }
        }
        if (discoveryReceiver != null) {
            discoveryReceiver.stopScan();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "stopBleDeviceDiscovery--callback==null");
        } else {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }

    /**
     * 连接设备
     *
     * @param device   要连接的设备，从开始扫描设备回调中获取
     * @param user     要连接的用户
     * @param callback 连接设备结果回调
     */
    public void connectDevice(@NonNull QNBleDevice device, QNUser user, @NonNull QNResultCallback callback) {
        // Checks run in this order: callback, init flag, device and MAC, default user, data and
        // scale receivers, Bluetooth availability, gender, algorithm. Each failure reports its own
        // CheckStatus and starts nothing.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectDevice还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectDevice--" + lastStatus.getMsg());
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // A null user is replaced by a fixed default: id "123456789", height 170, male, born 30
        // years before now via Calendar.add, athlete type 0, no shape or goal, and zero clothes
        // weight, index and secret.
        if (user == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectDevice--qnUser==null,构建默认user");
            user = new QNUser();
            Calendar instance = Calendar.getInstance();
            instance.add(Calendar.YEAR, -30);
            user = user.build("123456789", 170, "male", instance.getTime(), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "构建用户:" + user);
        }

        // setDataListener must have been called first, since it is the only place that creates
        // both receivers.
        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {
            QNLogUtils.error("QNBleApi-qnsdkX-2.6.3", "connectDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }


        if (!checkBleAvailable(callback)) {
            return;
        }
        // A null result is reported as ERROR_USER_GENDER. This is the only check of the user that
        // runs before state is changed.
        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Device and user are stored, and handed to the receivers, before the algorithm check. A
        // later ERROR_USER_SHAPE_GOAL_TYPE therefore leaves them set, even though no service is
        // started.
        currentDevice = device;
        currentUser = user;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(user);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(device);
            scaleReceiver.setUser(user);
        }
        QNConfig config = QNConfigManager.getInstance().getConfig();

        // The configured unit, or 0 when there is no config, is converted to a scale unit and
        // written into the ScaleConfigManager config before any service starts.
        int unit = UnitConverter.toScaleUnit(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale scale = new BleScale();
        // -1 means no algorithm matches the shape and goal and is an error. 0 and 10 are replaced
        // by the device's default algorithm; any other value is used as returned.
        int algorithm = AlgorithmUtils.getAlgorithmType(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        } else if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectDevice--使用算法:" + algorithm);
        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectDevice--秤类型:" + device.getDeviceType());
        // Order matters. Type 120 without one-to-one gives 121 or 120 depending on
        // useAltBroadcastCategory; any one-to-one device gives 124, even if it also supports WiFi;
        // WiFi gives 130; everything else gives 100. The 140 and 127 branches below override this
        // choice.
        if (device.getDeviceType() == 120 && !device.getOneToOne()) {
            if (device.useAltBroadcastCategory()) {
                scale.setScaleCategory(121);
            } else {
                scale.setScaleCategory(120);
            }

        } else if (device.getOneToOne()) {
            scale.setScaleCategory(124);
        } else if (device.isSupportWifi()) {
            scale.setScaleCategory(130);
        } else {
            scale.setScaleCategory(100);
        }

        // Type 120 and one-to-one devices start ScaleBroadcastService. 140 starts the VA or WSP
        // service, 160 the height service, and everything else ScaleBleService; disconnectByMac
        // picks what to stop by the same type tests.
        if (device.getDeviceType() == 120 || device.getOneToOne()) {
            boolean enableNotGps = false;
            QNConfig config1 = QNConfigManager.getInstance().getConfig();
            if (config1 != null) {
                enableNotGps = config1.isNotCheckGPS();
                if (config1.isEnhanceBleBroadcast()) {
                    startEnhancedAdvertise(config1);
                }
                // The config's duration is set to 0 on this path before the broadcast service
                // starts.
                config1.setDuration(0);
            }
            // The location flag here comes only from the config; the API 31 rule used in
            // startBleDeviceDiscovery and checkBleAvailable is not applied.
            ScaleBroadcastService.start(appContext, scale, bleUser,enableNotGps);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectDevice--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == 140) {
            if (connectionReceiver != null) {
                // The WiFi config is the one connectDeviceSetWiFi stored on the connection
                // receiver just before calling connectDevice. The OTA URL and encryption come from
                // a newly built QNUserScaleConfig, so they hold that class's initial values.
                QNWiFiConfig wiFiConfig = connectionReceiver.getWiFiConfig();
                if (wiFiConfig != null) {
                    QNUserScaleConfig userScaleConfig = new QNUserScaleConfig();
                    WSPWiFIInfo wspWiFIInfo = new WSPWiFIInfo();
                    wspWiFIInfo.setWifiName(wiFiConfig.getSsid());
                    wspWiFIInfo.setWifiPassword(wiFiConfig.getPwd());
                    wspWiFIInfo.setServerUrl(wiFiConfig.getServeUrl());
                    wspWiFIInfo.setFotaUrl(userScaleConfig.getOtaUrl());
                    wspWiFIInfo.setEncryptionKey(userScaleConfig.getEncryption());
                    scale.setWspWiFIInfo(wspWiFIInfo);
                }
            }
            // Replaces the category chosen above with the device's own BLE category.
            scale.setScaleCategory(device.getBleScaleCategory());
            scale.setResistanceDisrupt(true);
            // The WSP algorithm is derived from the athlete type and the chosen algorithm.
            // Eight-electrode devices override it with 7 just below.
            bleUser.setAlgorithm(AlgorithmUtils.getWspAlgorithm(bleUser.getAthleteType(),algorithm));
            bleUser.setNeedSyncUserInfo(true);
            bleUser.setVisitorMode(true);
            if (device.isSupportEightElectrodes()) {
                scale.setSupportWSPEight(true);
                bleUser.setAlgorithm(7);
            }
            // VA devices connect through the ScaleVAManagerService instance; other type-140
            // devices start ScaleWspBleService. disconnectByMac makes the same split with
            // isVaScale.
            if (device.isVaScale()) {
                ScaleVAManagerService.getInstance(appContext).startConnect(appContext, scale, bleUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectDevice--开启va蓝牙体脂秤连接服务");
            } else {
                ScaleWspBleService.start(appContext, scale, bleUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectDevice--开启wsp蓝牙体脂秤连接服务");
            }
        } else if (device.isDisabledScaleType()) {
            try {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectDevice--乐福秤连接服务不存在");
            }
        } else if (device.getDeviceType() == 160) {
            HeightScaleBleService.start(appContext, scale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectDevice--开启身高一体机连接服务");

        } else {
            // Category 127 sets algorithm 7 on both the scale and the user and keeps 127 as the
            // category, replacing the 100 or 130 picked above.
            if (device.getBleScaleCategory() == 127) {
                scale.setAlgorithm(7);
                bleUser.setAlgorithm(7);

                scale.setScaleCategory(device.getBleScaleCategory());
            }
            ScaleBleService.start(appContext, scale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectDevice--开启蓝牙体脂秤连接服务");
        }
        // OK means a service start call returned, not that the link is up; connection progress is
        // reported separately through the receivers.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 双模连接设备
     *
     * @param device     要连接的设备，从开始扫描设备回调中获取
     * @param qnWspConfig qnWspConfig
     * @param callback   连接设备结果回调
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig qnWspConfig, QNResultCallback callback) {
        // Accepts only type-140 devices and always starts ScaleWspBleService; unlike
        // connectUserScaleDevice, it does not branch on isVaScale. A null user is allowed and
        // leads to WiFi setup without a registered user.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (qnWspConfig == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }


        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice--设备异常，该方法只支持wsp双模秤："+status.getMsg());
            return;
        }

        // Outside visitor mode, isChange and isRegist may not both be true. For example
        // visitor=false, change=true, regist=true is rejected, while visitor=true with both set
        // passes here.
        if (!qnWspConfig.isVisitor() && qnWspConfig.isChange() && qnWspConfig.isRegist()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {

            QNLogUtils.error("QNBleApi-qnsdkX-2.6.3", "connectWspDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        QNBleOTAConfig qnBleOTAConfig = qnWspConfig.getOtaConfig();
        // An OTA config without an OTA receiver would leave its progress with no listener, so it
        // is refused with ERROR_MISS_DATA_LISTENER.
        if (qnBleOTAConfig != null && otaReceiver == null) {

            QNLogUtils.error("QNBleApi-qnsdkX-2.6.3", "connectWspDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!checkBleAvailable(callback)) {
            return;
        }

        QNUser user = qnWspConfig.getCurUser();
        BleUser bleUser;
        // With no user, a BleUser is built with visitor mode and sync off, index and key -1, and
        // birthday set to now. It is mirrored into a QNUser via fromBleUser, so the shape, goal
        // and flag reads below always have a user.
        if (user == null) {
            BleUser bleUser1 = new BleUser();
            bleUser1.setVisitorMode(false);
            bleUser1.setNeedSyncUserInfo(false);
            bleUser1.setUserIndex(-1);
            bleUser1.setUserKey(-1);
            bleUser1.setBirthday(new Date());
            QNUser user1 = new QNUser();
            user1.fromBleUser(bleUser1);
            user = user1;
            bleUser = bleUser1;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = user.toBleUser(user);
            if (bleUser == null) {
                QNLogUtils.logAndWrite("QNUser", "connectWspDevice--qnUser中的性别设置异常");
                lastStatus = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }

        // Applied after either branch, so a user given in the config and the built-in one both
        // carry these two flags into the BleUser.
        bleUser.setMeasureBodyFat(user.isMeasureFat());
        bleUser.setShowIndicator(user.isIndicateDis());

        // For bow scales, when both coordinates are present they must pass
        // CoordinateUtils.isValid. The converted values are then written back into the caller's
        // qnWspConfig. When one or both are missing, it only logs and continues with the values as
        // given.
        if (device.isBowScale()) {
            //bow秤
            String longitude = qnWspConfig.getLongitude();
            String latitude = qnWspConfig.getLatitude();
            if (!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
                if (CoordinateUtils.isValid(longitude) && CoordinateUtils.isValid(latitude)) {
                    qnWspConfig.setLongitude(CoordinateUtils.convert(longitude));
                    qnWspConfig.setLatitude(CoordinateUtils.convert(latitude));
                } else {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    return;
                }
            } else {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            }


        }

        // Stored before the later secret, index and WiFi checks, so a failure there leaves
        // currentDevice and the receivers pointing at this device, even though no service was
        // started.
        currentDevice = device;
        currentUser = user;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(user);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(device);
            scaleReceiver.setUser(user);
        }
        if (otaReceiver != null) {
            otaReceiver.setDevice(device);
        }
        QNConfig config = QNConfigManager.getInstance().getConfig();

        int unit = UnitConverter.toScaleUnit(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale scale = new BleScale();
        int algorithm = AlgorithmUtils.getAlgorithmType(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        } else if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }

        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());
        scale.setResistanceDisrupt(true);
        scale.setSupportBow(device.isBowScale());
        scale.setLongitude(qnWspConfig.getLongitude());
        scale.setLatitude(qnWspConfig.getLatitude());
        scale.setReadSN(qnWspConfig.isReadSN());
        scale.setDelayScreenOff(qnWspConfig.isDelayScreenOff());
        scale.setSupportWSPReadSN(device.isSupportReadSN());
        if (qnBleOTAConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(qnBleOTAConfig.getOTAData());
            wspOTAInfo.setOTAVer(qnBleOTAConfig.getOTAVer());
            scale.setWspOTAInfo(wspOTAInfo);
        }
        scale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice--秤类型:" + device.getDeviceType());
        // The category is fixed at 131 here, whatever the device reports; the type-140 branch of
        // connectDevice uses getBleScaleCategory instead.
        scale.setScaleCategory(131);
        bleUser.setAlgorithm(AlgorithmUtils.getWspAlgorithm(bleUser.getAthleteType(),algorithm));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice--使用算法:" + algorithm+", 转化后的wsp算法："+bleUser.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
            scale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }

        // Each index is wrapped in a VisitUser and handed to the WspUserDeleteConfig singleton. An
        // empty list leaves any earlier delete list in that singleton as it was.
        if (!qnWspConfig.getDeleteUsers().isEmpty()) {
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer index : qnWspConfig.getDeleteUsers()) {
                VisitUser deleteUser = new VisitUser();
                deleteUser.setUserIndex(index);
                deleteUsers.add(deleteUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }

        // Skipped when the config has no user, so the built-in user keeps index -1. Visitor mode
        // turns on visitor and sync. Regist resets the index to -1 and requires a secret in
        // 1..9999. Otherwise the index must be in 1..8, and isChange turns on sync. Example:
        // secret 0 gives ERROR_WSP_USER_SECRET, and index 9 gives ERROR_WSP_USER_INDEX.
        if (qnWspConfig.getCurUser() != null) {
            if (qnWspConfig.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (qnWspConfig.isRegist()) {
                bleUser.setUserIndex(-1);
                if (qnWspConfig.getCurUser().getSecret() < 1 || qnWspConfig.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice--传入的用户secret错误：" + qnWspConfig.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_SECRET;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                if (qnWspConfig.getCurUser().getIndex() < 1 || qnWspConfig.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice--QNWspConfig中传入的用户index错误：" + qnWspConfig.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_WSP_USER_INDEX;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (qnWspConfig.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }

        // Checks run in order: SSID non-empty, then a server URL from the WiFi config or dataUrl,
        // then otaUrl, then an encryption key of exactly 16 characters. When only dataUrl is set
        // it is copied into the caller's WiFi config. Example: a key "abc" of length 3 is
        // rejected.
        if (qnWspConfig.getWifiConfig() != null) {
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(qnWspConfig.getDataUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice-dataUrl和ServeUrl 均为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnWspConfig.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(qnWspConfig.getDataUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice-将dataUrl赋值给ServeUrl");
                qnWspConfig.getWifiConfig().setServeUrl(qnWspConfig.getDataUrl());
            }
            if (TextUtils.isEmpty(qnWspConfig.getOtaUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }

            if (TextUtils.isEmpty(qnWspConfig.getEncryption())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }

            if (qnWspConfig.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }

            // Kept in the field as well as set on the scale, so the last accepted WiFi settings
            // stay on the instance after the call.
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(qnWspConfig.getEncryption());
            wifiInfo.setFotaUrl(qnWspConfig.getOtaUrl());
            wifiInfo.setServerUrl(qnWspConfig.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(qnWspConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(qnWspConfig.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice-设置的WiFi信息为：ssid=" + qnWspConfig.getWifiConfig().getSsid()
                    + ", serverUrl=" + qnWspConfig.getWifiConfig().getServeUrl() + ", otaUrl=" + qnWspConfig.getOtaUrl());

            scale.setWspWiFIInfo(wifiInfo);
        } else {
            // An explicit null means the WSP service gets no network settings for this connection.
            scale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice-配网信息为空");
        }

        ScaleWspBleService.start(appContext, scale, bleUser);
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice--开启wsp蓝牙体脂秤连接服务");

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log("QNBleApi-qnsdkX-2.6.3", "connectWspDevice--蓝牙连接服务开启成功,开始连接");

    }

    /**
     * 连接用户管理秤
     *
     * @param device   要连接的设备，从开始扫描设备回调中获取
     * @param qnUserScaleConfig qnUserScaleConfig
     * @param callback 连接设备结果回调
     */
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig qnUserScaleConfig, QNResultCallback callback) {
        // Follows connectWspDevice with these differences. Unlisted slots can be deleted through
        // userlist, and there are no bow coordinates. The server URL must be in the WiFi config
        // itself, with no dataUrl fallback, and VA devices go to ScaleVAManagerService.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (qnUserScaleConfig == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectUserScaleDevice--设备异常，该方法只支持用户管理秤："+status.getMsg());
            return;
        }

        if (!qnUserScaleConfig.isVisitor() && qnUserScaleConfig.isChange() && qnUserScaleConfig.isRegist()) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectUserScaleDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleReceiver == null) {

            QNLogUtils.error("QNBleApi-qnsdkX-2.6.3", "connectUserScaleDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        QNBleOTAConfig qnBleOTAConfig = qnUserScaleConfig.getOtaConfig();
        if (qnBleOTAConfig != null && otaReceiver == null) {

            QNLogUtils.error("QNBleApi-qnsdkX-2.6.3", "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!checkBleAvailable(callback)) {
            return;
        }
        QNUser user = qnUserScaleConfig.getCurUser();
        BleUser bleUser;
        if (user == null) {
            BleUser bleUser1 = new BleUser();
            bleUser1.setVisitorMode(false);
            bleUser1.setNeedSyncUserInfo(false);
            bleUser1.setUserIndex(-1);
            bleUser1.setUserKey(-1);
            bleUser1.setBirthday(new Date());
            QNUser user1 = new QNUser();
            user1.fromBleUser(bleUser1);
            user = user1;
            bleUser = bleUser1;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectUserScaleDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = user.toBleUser(user);
            if (bleUser == null) {
                QNLogUtils.logAndWrite("QNUser", "connectUserScaleDevice--qnUser中的性别设置异常");
                lastStatus = CheckStatus.ERROR_USER_GENDER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }
        bleUser.setMeasureBodyFat(user.isMeasureFat());
        bleUser.setShowIndicator(user.isIndicateDis());

        currentDevice = device;
        currentUser = user;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(user);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(device);
            scaleReceiver.setUser(user);
        }
        if (otaReceiver != null) {
            otaReceiver.setDevice(device);
        }
        QNConfig config = QNConfigManager.getInstance().getConfig();

        int unit = UnitConverter.toScaleUnit(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale scale = new BleScale();
        int algorithm = AlgorithmUtils.getAlgorithmType(user.getUserShape(), user.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        } else if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }

        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());
        scale.setResistanceDisrupt(true);
        scale.setSupportBow(device.isBowScale());
        scale.setDelayScreenOff(qnUserScaleConfig.isDelayScreenOff());
        scale.setReadSN(qnUserScaleConfig.isReadSN());
        scale.setSupportWSPReadSN(device.isSupportReadSN());
        if (qnBleOTAConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(qnBleOTAConfig.getOTAData());
            wspOTAInfo.setOTAVer(qnBleOTAConfig.getOTAVer());
            scale.setWspOTAInfo(wspOTAInfo);
        }
        scale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());

        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectUserScaleDevice--秤类型:" + device.getDeviceType());
        scale.setScaleCategory(131);
        bleUser.setAlgorithm(AlgorithmUtils.getWspAlgorithm(bleUser.getAthleteType(),algorithm));
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectUserScaleDevice--使用算法:" + algorithm+", 转化后的用户管理秤算法："+bleUser.getAlgorithm());
        if (device.isSupportEightElectrodes()) {
            scale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }
        // Every slot from 1 to 8 missing from the registered list is queued for deletion. Example:
        // registered indexes [2, 5] queue slots 1, 3, 4, 6, 7 and 8.
        if (qnUserScaleConfig.getUserlist() != null) {
            List<Integer> alreadyRegisterUserIndexArray = new ArrayList<>();
            for (QNUser registerUser : qnUserScaleConfig.getUserlist()) {
                alreadyRegisterUserIndexArray.add(registerUser.getIndex());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "当前已注册用户坑位" + registerUser.getIndex());
            }
            List<Integer> totalUserIndexArray = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8);
            List<Integer> deleteUserIndexArray = new ArrayList<>();
            for (Integer index : totalUserIndexArray) {
                if (!alreadyRegisterUserIndexArray.contains(index)) {
                    deleteUserIndexArray.add(index);
                }
            }
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer index : deleteUserIndexArray) {
                VisitUser deleteUser = new VisitUser();
                deleteUser.setUserIndex(index);
                deleteUsers.add(deleteUser);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "当前需删除的用户坑位" + index);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }
        // A non-empty explicit delete list is set after the userlist one and replaces it
        // completely. Example: userlist [2, 5] with deleteUsers [7] leaves only slot 7 queued.
        if (!qnUserScaleConfig.getDeleteUsers().isEmpty()) {
            List<VisitUser> deleteUsers = new ArrayList<>();
            for (Integer index : qnUserScaleConfig.getDeleteUsers()) {
                VisitUser deleteUser = new VisitUser();
                deleteUser.setUserIndex(index);
                deleteUsers.add(deleteUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUsers);
        }

        if (qnUserScaleConfig.getCurUser() != null) {
            if (qnUserScaleConfig.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (qnUserScaleConfig.isRegist()) {
                bleUser.setUserIndex(-1);
                // Same 1..9999 range as the WSP path, but reported as ERROR_USER_SECRET instead of
                // ERROR_WSP_USER_SECRET.
                if (qnUserScaleConfig.getCurUser().getSecret() < 1 || qnUserScaleConfig.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectUserScaleDevice--传入的用户secret错误：" + qnUserScaleConfig.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_USER_SECRET;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                if (qnUserScaleConfig.getCurUser().getIndex() < 1 || qnUserScaleConfig.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + qnUserScaleConfig.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_USER_INDEX;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
                if (qnUserScaleConfig.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }

        if (qnUserScaleConfig.getWifiConfig() != null) {
            if (TextUtils.isEmpty(qnUserScaleConfig.getWifiConfig().getSsid())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectUserScaleDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // Unlike connectWspDevice, there is no dataUrl fallback here; an empty server URL in
            // the WiFi config is rejected.
            if (TextUtils.isEmpty(qnUserScaleConfig.getWifiConfig().getServeUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectUserScaleDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(qnUserScaleConfig.getOtaUrl())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectUserScaleDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }

            if (TextUtils.isEmpty(qnUserScaleConfig.getEncryption())) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectUserScaleDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }

            if (qnUserScaleConfig.getEncryption().length() != 16) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }

            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(qnUserScaleConfig.getEncryption());
            wifiInfo.setFotaUrl(qnUserScaleConfig.getOtaUrl());
            wifiInfo.setServerUrl(qnUserScaleConfig.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(qnUserScaleConfig.getWifiConfig().getPwd());
            wifiInfo.setWifiName(qnUserScaleConfig.getWifiConfig().getSsid());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectUserScaleDevice-设置的WiFi信息为：ssid=" + qnUserScaleConfig.getWifiConfig().getSsid()
                    + ", serverUrl=" + qnUserScaleConfig.getWifiConfig().getServeUrl() + ", otaUrl=" + qnUserScaleConfig.getOtaUrl());

            scale.setWspWiFIInfo(wifiInfo);
        } else {
            scale.setWspWiFIInfo(null);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectUserScaleDevice-配网信息为空");
        }
        // Same VA or WSP split as the type-140 branch of connectDevice, which disconnectByMac
        // mirrors when stopping.
        if (device.isVaScale()) {
            ScaleVAManagerService.getInstance(appContext).startConnect(appContext, scale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
        } else {
            ScaleWspBleService.start(appContext, scale, bleUser);
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
        }
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log("QNBleApi-qnsdkX-2.6.3", "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");

    }
    /**
     * 断开连接设备
     *
     * @param device    当前断开的设备
     * @param callback  停止连接设备结果回调
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Only the device's MAC is used from here on; the device object itself is not compared
        // with currentDevice.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "disconnectDevice--未初始化就调用了此方法");
            lastStatus=CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (device == null) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "disconnectDevice--设置断开的设备为Null");
            return;
        }
        disconnectByMac(device.getMac(), callback);
    }

    /**
     * A kitchen connection takes precedence: when the MAC equals kitchenDevice's MAC, the kitchen
     * link is stopped. Otherwise the MAC must equal the current device's MAC.
     */
    private void disconnectByMac(String mac, QNResultCallback callback) {
        // The kitchen path still falls through to the delayed task below, so disconnecting the
        // kitchen scale also clears currentDevice about 200 ms later.
        if (kitchenDevice != null && mac.equals(kitchenDevice.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "disconnectDevice--断开蓝牙厨房秤的连接");
            ScaleFoodietManager.getInstance(appContext).stopConnect();
            kitchenDevice = null;
        } else if (currentDevice != null) {
            // A MAC that differs from the current device is refused with ERROR_ILLEGAL_ARGUMENT,
            // and nothing is stopped.
            if (!mac.equals(currentDevice.getMac())) {
                lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "disconnectDevice--设置断开的设备不是当前连接的设备");
                return;
            }
            // Type 120 without one-to-one stops only the broadcast service. 140 stops the VA or
            // WSP link, and 160 the height service. Every other type, including one-to-one devices
            // started through the broadcast service, stops the BLE service, the broadcast service
            // and the kitchen manager together.
            if (currentDevice.getDeviceType() != 120 || currentDevice.getOneToOne()) {
                if (currentDevice.getDeviceType() == 140) {
                    if (currentDevice.isVaScale()) {
                        // va 类型的wsp蓝牙体脂秤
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
            } else {
                ScaleBroadcastService.stop(appContext);
            }

        } else {
            // With no current device and no matching kitchen device, OK is reported at once,
            // without the delay and without stopping anything.
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "disconnectDevice--还没有设置连接设备就调用断开连接");
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "disconnectDevice方法调用");
        // currentDevice is cleared and OK is reported 200 ms later on the handler's thread, so a
        // connect issued in that window is cleared as well. kitchenDevice is cleared above.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the handler's Looper thread, so the callback for a successful disconnect
                // arrives there, not on the caller's thread.
                currentDevice = null;
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }, 200);
    }

    /**
     * 断开连接设备
     *
     * @param mac      当前断开的设备
     * @param callback 停止连接设备结果回调
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        // Unlike the device overload, this one rejects an empty MAC string before the comparisons
        // in disconnectByMac.
        if (TextUtils.isEmpty(mac)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "设置断开的设备mac为Null");
            return;
        }
        disconnectByMac(mac, callback);
    }

    /**
     * Each failing check sets lastStatus and calls back before returning false, so callers just
     * return. The order is BLE support, adapter enabled, then, when location is required,
     * permission. Location services switched off are only logged.
     */
    private boolean checkBleAvailable(@NonNull QNResultCallback callback) {
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "checkBle--不支持蓝牙BLE");
            return false;
        }
        if (!BleUtils.isEnable(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "checkBle--没有开启蓝牙");
            return false;
        }
        boolean enableNotGps = false;
        QNConfig config = QNConfigManager.getInstance().getConfig();
        if (config != null) {
            enableNotGps = config.isNotCheckGPS();
        }
        // Same API 31 rule as startBleDeviceDiscovery: when both target and device SDK exceed 30,
        // the location permission is not required.
        if (appContext.getApplicationInfo().targetSdkVersion > 30 && Build.VERSION.SDK_INT > 30) {
            enableNotGps = true;
        }
        if (!enableNotGps) {
            if (!BleUtils.hasLocationPermission(appContext)) {
                lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "checkBle--没有定位权限");
                return false;
            }
            if (!BleUtils.isLocationOpen(appContext)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    /**
     * 设置蓝牙连接状态监听
     *
     * @param listener QNBleConnectionChangeListener
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        // A null listener only logs and does not clear the current one. The listener can be set
        // only after init has created the connection receiver, and it also receives the current
        // device so a connection already in progress is matched.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "setBleConnectionChangeListener--listener==null");
            return;
        }
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "setBleConnectionChangeListener--设置连接状态监听");
        if (connectionReceiver != null) {
            connectionReceiver.setConnectionChangeListener(listener);
            connectionReceiver.setDevice(currentDevice);
        }
    }

    /**
     * 设置系统蓝牙状态监听
     *
     * @param listener QNBleStateListener
     */
    public void setBleStateListener(QNBleStateListener listener) {
        // Without BLE support or the BLUETOOTH permission, the listener is told the state at once
        // and nothing is registered. A null listener unregisters and drops the system receiver;
        // after that, listeners are ignored until a later initSdk creates a new one.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "setBleStateListener--手机设备不支持蓝牙BLE");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unsupported);
            }
            return;
        } else if (!BleUtils.hasPermission(appContext, Manifest.permission.BLUETOOTH)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "setBleStateListener--手机未打开蓝牙权限");
            if (listener != null) {
                listener.onBleSystemState(QNBLEState.Unauthiorized);
            }
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "setBleStateListener--listener==null");
            if (bluetoothStateReceiver != null) {
                appContext.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
            return;
        }
        if (bluetoothStateReceiver != null) {
            bluetoothStateReceiver.setStateListener(listener);
        }
    }

    /**
     * 设置称重数据监听
     *
     * @param listener QNScaleDataListener
     */
    public void setDataListener(QNScaleDataListener listener) {
        // Does not require init, so data listeners can be set before initSdk. A null listener
        // unregisters and drops both receivers, which makes the connect methods fail with
        // ERROR_MISS_DATA_LISTENER.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "setDataListener--listener==null");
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
        QNLogUtils.log("QNBleApi-qnsdkX-2.6.3", "setDataListener--设置蓝牙数据监听");
        // The receivers are rebuilt on each call after unregistering the previous ones, so
        // only the latest instances stay registered.
        if (dataReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(dataReceiver);
        }
        if (scaleReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleReceiver);
        }
        // Both receivers are built with the current device and user, so a listener set after a
        // connect still matches the connected device.
        dataReceiver = new DataEventReceiver(currentDevice, currentUser, listener);
        registerDataReceivers();
        QNLogUtils.log("QNBleApi-qnsdkX-2.6.3", "setDataListener--设置秤事件监听");
        scaleReceiver = new ScaleEventReceiver(currentDevice, currentUser, listener);
        registerUserReceivers();
    }

    /**
     * 设置厨房秤数据监听
     *
     * @param listener QNBleKitchenDataListener
     */
    public void setKitchenDataListener(QNBleKitchenDataListener listener) {
        // A null listener unregisters and drops the kitchen receiver; connectBleKitchenDevice then
        // refuses with ERROR_MISS_DATA_LISTENER.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "setKitchenDataListener--listener==null");
            if (kitchenReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(kitchenReceiver);
                kitchenReceiver = null;
            }
            return;
        }
        QNLogUtils.log("QNBleApi-qnsdkX-2.6.3", "setKitchenDataListener--设置蓝牙数据监听");
        // Listens for food-scale data plus the shared connection-state and error actions.
        kitchenReceiver = new KitchenEventReceiver(listener);
        IntentFilter filter = new IntentFilter("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(kitchenReceiver, filter);
    }

    /**
     * 蓝牙连接设备时，固件升级监听
     *
     * @param listener QNBleOTAListener
     */
    public void setQNBleOTAListener(QNBleOTAListener listener) {
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }
        // A null listener unregisters and drops the OTA receiver, so later WSP or user-scale
        // connects that carry an OTA config are refused.
        if (listener == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "setQNBleOTAListener--listener==null");
            if (otaReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(otaReceiver);
                otaReceiver = null;
            }
            return;
        }
        QNLogUtils.log("QNBleApi-qnsdkX-2.6.3", "setQNBleOTAListener--设置蓝牙数据监听");
        // Subscribes to the OTA start, upgrading, completed, failed and progress actions, plus the
        // shared error action.
        otaReceiver = new OtaEventReceiver(listener);
        IntentFilter filter = new IntentFilter("action_ota_start");
        filter.addAction("action_ota_upgrading");
        filter.addAction("action_ota_completed");
        filter.addAction("action_ota_failed");
        filter.addAction("action_ota_progress");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(otaReceiver, filter);
    }

    /**
     * 获取当前SDK配置
     *
     * @return QNConfig
     */
    public QNConfig getConfig() {
        // When no config is installed, a fresh QNConfig is returned but not stored in
        // QNConfigManager, so changes made to it are not seen by the connect and scan paths.
        QNConfig config = QNConfigManager.getInstance().getConfig();
        if (config == null) {
            config = new QNConfig();
        }
        return config;
    }

    /**
     * 将从回调中得到的重量（单位千克）转为指定单位的重量
     *
     * @param weight     单位千克的重量
     * @param targetUnit 目标单位，{@link QNUnit}
     * @return 转换后的重量
     */
    public String convertWeightWithTargetUnit(double weight, int targetUnit) {
        // The weight is taken as kilograms, and the target unit is converted with
        // UnitConverter.toScaleUnit, the same conversion connectDevice applies to the configured
        // unit, before formatting.
        return WeightFormatter.format(weight, UnitConverter.toScaleUnit(targetUnit));
    }

    /**
     * 构建 QNUser
     *
     * @param userId   用户id
     * @param height   用户身高
     * @param gender   用户性别 "male"/"female"
     * @param birthday 用户生日
     * @param callback 设置参数结果回调
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, @NonNull QNResultCallback callback) {
        // Every shorter overload delegates to the full one with defaults: athlete type 0,
        // SHAPE_NONE, GOAL_NONE, clothes weight 0, index 0, secret 0 and no indicator config.
        return buildUser(userId, height, gender, birthday, 0, UserShape.SHAPE_NONE,
                UserGoal.GOAL_NONE, 0.0, 0, 0, callback);
    }

    /**
     * 构建 QNUser
     *
     * @param userId      用户id
     * @param height      用户身高
     * @param gender      用户性别 "male"/"female"
     * @param birthday    用户生日
     * @param athleteType 监测模式，0普通模式，1运动员模式
     * @param callback    设置参数结果回调
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType, UserShape.SHAPE_NONE,
                UserGoal.GOAL_NONE, 0.0f, 0, 0, callback);
    }

    /**
     * 构建 QNUser
     *
     * @param userId    用户id
     * @param height    用户身高
     * @param gender    用户性别 "male"/"female"
     * @param birthday  用户生日
     * @param userShape 用户形体
     * @param userGoal  用户目标
     * @param callback  设置参数结果回调
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, 0, userShape, userGoal, 0.0, 0, 0, callback);
    }

    /**
     * 构建 QNUser
     *
     * @param userId      用户id
     * @param height      用户身高
     * @param gender      用户性别 "male"/"female"
     * @param birthday    用户生日
     * @param athleteType 监测模式，0普通模式，1运动员模式
     * @param userShape   用户形体
     * @param userGoal    用户目标
     * @param callback    设置参数结果回调
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, 0.0f, 0, 0, callback);
    }

    /**
     * 构建 QNUser
     *
     * @param userId        用户id
     * @param height        用户身高
     * @param gender        用户性别 "male"/"female"
     * @param birthday      用户生日
     * @param athleteType   监测模式，0普通模式，1运动员模式
     * @param userShape     用户形体
     * @param userGoal      用户目标
     * @param clothesWeight 用户服装重，不能小于0
     * @param callback      设置参数结果回调
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeight, 0, 0, callback);
    }

    /**
     * 构建 QNUser
     *
     * @param userId        用户id
     * @param height        用户身高
     * @param gender        用户性别 "male"/"female"
     * @param birthday      用户生日
     * @param athleteType   监测模式，0普通模式，1运动员模式
     * @param userShape     用户形体
     * @param userGoal      用户目标
     * @param clothesWeight 用户服装重，不能小于0
     * @param index         用户index
     * @param secret        用户secret
     * @param callback      设置参数结果回调
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int index, int secret, @NonNull QNResultCallback callback) {
        return buildUser(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeight, index, secret, null, callback);

    }

    /**
     * 构建 QNUser
     *
     * @param userId         用户id
     * @param height         用户身高
     * @param gender         用户性别 "male"/"female"
     * @param birthday       用户生日
     * @param athleteType    监测模式，0普通模式，1运动员模式
     * @param userShape      用户形体
     * @param userGoal       用户目标
     * @param clothesWeight  用户服装重，不能小于0
     * @param index          用户index
     * @param secret         用户secret
     * @param indicateConfig 用户指标配置
     * @param callback       设置参数结果回调
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthday, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int index, int secret, QNIndicateConfig indicateConfig, @NonNull QNResultCallback callback) {
        // Checks in order: callback, init, shape, goal, gender, userId, birthday, age, athlete
        // type, algorithm, clothes weight, index, secret. Each failure reports its code and
        // returns null. Height is not validated, and an empty userId is accepted since only null
        // is rejected.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildUser--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildUser--还未初始化SDK就调用了此方法");
            lastStatus=CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userShape == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userGoal == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Gender must be exactly "male" or "female"; "Male" or "FEMALE" gives ERROR_USER_GENDER.
        if (gender == null || !(gender.equals("male") || gender.equals("female"))) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildUser--设置gender异常;gender:" + gender);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (userId == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildUser--userId==null");
            lastStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (birthday == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildUser--birthDay==null");
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // A negative age from DateUtils.getAge is reported as ERROR_USER_BIRTHDAY, the same code
        // as a null birthday.
        int age = DateUtils.getAge(birthday);
        if (age < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildUser--设置birthDay异常;birthDay:" + DateUtils.formatDateTime(birthday));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (!(athleteType == 0 || athleteType == 1)) {// athleteType 只允许 0 或 1
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        int algoType = AlgorithmUtils.getAlgorithmType(userShape, userGoal);
        if (algoType == -1) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (clothesWeight < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildUser--clothesWeight小于0:" + clothesWeight);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Index 0 passes here, but connectWspDevice and connectUserScaleDevice later require 1..8
        // for a user that is neither visitor nor registering.
        if (index < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildUser--index:" + index);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (secret < 0) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildUser--secret:" + secret);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // OK is reported through the callback before the built user is returned.
        QNUser user = new QNUser();
        user = user.build(userId, height, gender, birthday, athleteType, userShape, userGoal, clothesWeight, index, secret, indicateConfig);
        QNLogUtils.log("QNBleApi-qnsdkX-2.6.3", "构建用户:" + user);
        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        return user;
    }




    /**
     * 构建QNBleDevice实例
     *
     * @param device       BluetoothDevice
     * @param rssi         rssi
     * @param scanAdvArray 广播数据
     * @param callback     结果回调
     * @return QNBleDevice实例
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanAdvArray, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildDevice--callback==null");
            return null;
        }

        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildDevice--还未初始化就调用了此方法");
            lastStatus=CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Explicit null checks despite @NonNull, as the annotations are not enforced at runtime.
        if (device == null || scanAdvArray == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        QNBleDevice qnBleDevice = new QNBleDevice();
        // fromScanData returns null for advertising data it cannot use. On success the callback is
        // not invoked and lastStatus is left as it was.
        qnBleDevice = qnBleDevice.fromScanData(device, rssi, scanAdvArray);
        if (qnBleDevice == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildDevice--广播数据异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        return qnBleDevice;
    }

    /**
     * flutter构建QNBleDevice实例
     *
     * @param mac     mac
     * @param modelId modelId
     * @return QNBleDevice实例
     */
    public QNBleDevice buildFlutterDevice(String mac, String modelId) {
        // No init or argument checks; the result is whatever fromFlutterData builds from the MAC
        // and model id.
        QNBleDevice qnBleDevice = new QNBleDevice();
        return qnBleDevice.fromFlutterData(mac, modelId);
    }



    /**
     * 构建QNBleBroadcastDevice实例
     *
     * @param device       BluetoothDevice
     * @param rssi         rssi
     * @param scanAdvArray 广播数据
     * @param callback     结果回调
     * @return QNBleBroadcastDevice实例
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanAdvArray, @NonNull QNResultCallback callback) {
        // The callback is used without a null check, unlike buildDevice, so callers must pass one.
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildDevice--还未初始化就调用了此方法");
            lastStatus=CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // The raw advertising bytes are parsed into a ScanRecord and wrapped with the device and
        // RSSI, so the same ScaleBleUtils checks used on scan results can run here.
        ScanRecord scanRecord = ScanRecord.parseFromBytes(scanAdvArray);
        ScanResult scanResult = new ScanResult(device, scanRecord, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult) || !BroadcastChecker.isValidBroadcast(scanResult)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildBroadcastDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Only scale types 120 and 121 produce a broadcast device; a valid QN scale of any other
        // type gives ERROR_DEVICE_TYPE.
        if (scaleType == 121 || scaleType == 120) {
            QNBleBroadcastDevice qnBleDevice = new QNBleBroadcastDevice();
            qnBleDevice.buildData(appContext, scanResult);
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return qnBleDevice;
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildBroadcastDevice--不是广播秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
    }

    /**
     * 构建厨房秤实例
     *
     * @param device       BluetoothDevice
     * @param rssi         rssi
     * @param scanAdvArray 广播数据
     * @param callback     结果回调
     * @return QNBleKitchenDevice实例
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanAdvArray, @NonNull QNResultCallback callback) {
        if (!sdkInitialized) {

            lastStatus=CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }

        ScanRecord scanRecord = ScanRecord.parseFromBytes(scanAdvArray);
        ScanResult scanResult = new ScanResult(device, scanRecord, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult) || !BroadcastChecker.isValidBroadcast(scanResult)) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildKitchenDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Types 123 and 101 both produce a kitchen device and differ only in the boolean passed to
        // buildData; any other type gives ERROR_DEVICE_TYPE.
        if (scaleType == 123) {
            QNBleKitchenDevice qnBleDevice = new QNBleKitchenDevice();
            qnBleDevice.buildData(scanResult,false);
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return qnBleDevice;
        }else if(scaleType==101){
            QNBleKitchenDevice qnBleDevice = new QNBleKitchenDevice();
            qnBleDevice.buildData(scanResult,true);
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return qnBleDevice;
        } else {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildKitchenDevice--不是厨房秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
    }


    /**
     * 注册双模秤
     *
     * @param device QNBleDevice
     * @param callback 注册结果回调
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // No init check. Type 140 is refused, and only type 100 with WiFi support is registered;
        // every other device gives ERROR_DEVICE_TYPE.
        if (device.getDeviceType() == 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤："+status.getMsg());
            return;
        }
        if (device.getDeviceType() == 100 && device.isSupportWifi()) {
            // A MAC already in registeredMacs reports OK without a new request.
            if (registeredMacs.size() > 0 && registeredMacs.contains(device.getMac())) {
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
            try {
                WifiRegisterTask task = new WifiRegisterTask(this, callback, registeredMacs);
                // The task gets the app id, MAC and model id, along with the shared registeredMacs
                // list and the caller's callback; a start failure is reported as
                // ERROR_REGISTER_DEVICE.
                task.execute(appId, device.getMac(), device.getModeId());
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "registerWiFiBleDevice--注册请求异常：" + e.toString());
                lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        } else {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "registerWiFiBleDevice--设备异常，非双模称：" + status.getMsg());
        }
    }

    /**
     * 双模秤连接并配网
     *
     * @param device   QNBleDevice
     * @param qnUser   QNUser
     * @param wiFiConfig 配网信息
     * @param callback 连接设备结果回调
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser qnUser, QNWiFiConfig wiFiConfig, QNResultCallback callback) {
        // No null checks on device or config. A type-140 device for which checkServerVail returns
        // true is refused with ERROR_WIFI_PARAMS, and devices without WiFi support get
        // ERROR_DEVICE_TYPE.
        if (device.getDeviceType()==140&&wiFiConfig.checkServerVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectDeviceSetWiFi--参数错误，是wsp双模秤，但是wifi信息不对："+CheckStatus.ERROR_DEVICE_TYPE.getMsg()+"  serveUrl："+wiFiConfig.getServeUrl());
            return;
        }

        if (!device.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectDeviceSetWiFi--设备异常，非双模称："+status.getMsg());
            return;
        }

        if (wiFiConfig.checkPWDVail() && wiFiConfig.checkSSIDVail()) {

            // The config is parked on the connection receiver so connectDevice's type-140 branch
            // can read it back. This needs the receiver created by initSdk; connectDevice then
            // runs its own full checks.
            connectionReceiver.setWiFiConfig(wiFiConfig);
            connectDevice(device, qnUser, callback);
        } else {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            callback.onResult(status.getCode(), status.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectDeviceSetWiFi--参数错误："+status.getMsg());
        }
    }

    /**
     * sdk日志
     *
     * @param listener 日志回调
     */
    public void setLogListener(QNLogListener listener) {
        // The wrapper is installed even for a null listener, in which case log lines are dropped.
        // maxFileSave is fixed at 1.
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public int maxFileSave() {
                return 1;
            }

            @Override
            public void onExternalLog(String s) {
                if (listener != null) {
                    listener.onLog(s);
                }
            }

        });
    }

    /**
     * 构建 QNBleProtocolHandler 实例
     *
     * @param device   QNBleDevice
     * @param qnUser   QNUser
     * @param delegate QNBleProtocolDelegate
     * @param callback QNResultCallback
     * @return 协议控制手柄
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser qnUser, QNBleProtocolDelegate delegate, @NonNull QNResultCallback callback) {
        // Runs the same user, algorithm and unit steps as connectDevice but starts no service and
        // skips the Bluetooth availability check. Device and user go to the data and scale
        // receivers only, not to the connection receiver.
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3","buildProtocolHandler---------------");
        if (!sdkInitialized) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3","buildProtocolHandler------还未初始化就调用了此方法");
            lastStatus=CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildProtocolHandler--device==null");
            return null;
        }

        if(qnUser==null){
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if(delegate==null){
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (dataReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        BleUser bleUser = qnUser.toBleUser(qnUser);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildProtocolHandler--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }


        currentDevice = device;
        currentUser = qnUser;
        if (dataReceiver != null) {
            dataReceiver.setDevice(device);
            dataReceiver.setUser(qnUser);
        }
        if (scaleReceiver != null) {
            scaleReceiver.setDevice(device);
            scaleReceiver.setUser(qnUser);
        }
        QNConfig config = QNConfigManager.getInstance().getConfig();

        int unit = UnitConverter.toScaleUnit(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale scale = new BleScale();
        int algorithm = AlgorithmUtils.getAlgorithmType(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
            return null;
        } else if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        scale.setAlgorithm(algorithm);
        scale.setMac(device.getMac());
        // Category choice for the handler: type 160 gives 126, WiFi support gives 130, and any
        // other device gives 100.
        if (device.getDeviceType() == 160) {
            //身高一体机
            scale.setScaleCategory(126);
        } else if (device.isSupportWifi()) {
            scale.setScaleCategory(130);
        } else {
            scale.setScaleCategory(100);
        }
        scale.setModelId(device.getModeId());
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        // The handler gets the built scale, BleUser, device, delegate and application context. OK
        // has already been reported by this point.
        return new QNBleProtocolHandler(scale, bleUser, device, delegate, appContext);
    }


    /**
     * 设置通知栏信息
     *
     * @param title 标题
     * @param content 内容
     * @param callback 设置结果回调
     */
    public void setNotificationInfo(@NonNull String title, @NonNull String content,@NonNull QNResultCallback callback) {
        if (callback==null){
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "setNotificationInfo--callback==null");
            return;
        }
        // Before init it reports the current lastStatus, which may be ERROR_NOT_INIT_SDK or the
        // code from a failed initSdk, and stores nothing.
        if (!sdkInitialized) {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "setNotificationInfo--"+lastStatus.getMsg());
            return;
        }
        this.notificationTitle = title;
        this.notificationContent = content;
        lastStatus=CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 体质推算
     *
     * @param user        用户
     * @param unit        区域类型，{@link QNAreaType}
     * @param weightKg    kg单位的体重
     * @param measureTime 测量时间
     * @return 当前配置不支持体质推算时返回null
     */
    public QNScaleData physiqueCalculation(QNUser user, int unit, double weightKg, Date measureTime) {
        // Returns null unless DeviceConfigCache reports the feature enabled.
        if (!DeviceConfigCache.isPhysiqueEnabled()) {

            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "当前配置不支持体质推算");
            return null;
        }
        BleUser bleUser = user.toBleUser(user);
        BleScaleData scaleData = new BleScaleData();
        scaleData.setWeight(weightKg);
        scaleData.setMeasureTime(measureTime);
        // The unit parameter is compared with the QNAreaType Asia code: a match passes 8 to
        // initWithAthlete, any other value passes 1. Height, age, gender and athlete type come
        // from the converted BleUser.
        scaleData.initWithAthlete(unit == QNAreaType.AreaTypeAsia.getCode() ? 8 : 1, bleUser.getHeight(), bleUser.calcAge(), bleUser.getGender(), bleUser.getAthleteType());
        QNScaleData qnScaleData = new QNScaleData();
        return qnScaleData.convertDataWithPhysiqueCalculation(scaleData);
    }


    /**
     * 校验加密数据后，由QNScaleStoreData生成QNScaleData
     *
     * @param qnUser          用户
     * @param modelID         型号id
     * @param weightKg        kg单位的体重
     * @param r50             阻抗
     * @param r500            阻抗
     * @param hr              心率
     * @param content         加密的校验数据
     * @param recordTimestamp 测量时间，需与校验数据中的measure_time一致
     * @return 校验失败时返回null
     */
    public QNScaleData generateScaleData(@NonNull QNUser qnUser, String modelID, double weightKg, int r50, int r500, int hr, String content, Date recordTimestamp) {
        QNScaleStoreData storeData = new QNScaleStoreData();
        // The content is passed through NewUtils.jiem; a null result means nothing can be checked
        // and null is returned. Missing required JSON keys raise JSONException, which also returns
        // null.
        String dataJson = NewUtils.jiem(content);
        String mac = "";
        int category = 0;
        QNLogUtils.error("dataJson=", dataJson);
        if (null == dataJson) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "hmac 不合法，无法进行解析");
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(dataJson);
            String model_id = jsonObject.getString("model_id");
            Double hWeight = jsonObject.getDouble("weight");
            Object hMeaureTime = jsonObject.get("measure_time");
            int hResistance_50 = jsonObject.getInt("resistance_50");
            int hResistance_500 = jsonObject.getInt("resistance_500");
            int hHeartRate = jsonObject.getInt("heart_rate");
            if (jsonObject.has("mac")) {
                mac = jsonObject.getString("mac");
            }
            if (jsonObject.has("category")) {
                category = jsonObject.getInt("category");
            }

            // The unboxed weight must equal weightKg exactly; 70.1 against 70.10000001 fails.
            if (hWeight != weightKg) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "体重不一致,weight=" + weightKg + ",hWeight=" + hWeight);
                return null;
            }
            String tmp = "";
            // A string measure_time is compared with recordTimestamp formatted as "yyyy-MM-dd
            // HH:mm:ss" in the default time zone. A numeric one is compared with whole seconds;
            // for example 12,345,678 ms gives "12345".
            if (hMeaureTime instanceof String) {
                tmp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(recordTimestamp);
            } else {
                tmp = String.valueOf((recordTimestamp.getTime() / 1000));
            }
            if (!String.valueOf(hMeaureTime).equalsIgnoreCase(tmp)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "上传时间不一致,measureTime=" + tmp + ",hMeaureTime=" + hMeaureTime);
                return null;
            }
            if (TextUtils.isEmpty(model_id) || !model_id.equals(modelID)) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + model_id + "modeId： " + modelID);
                return null;
            }
            if (hHeartRate != hr) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "心率不一致,heartRate=" + hr + ",hHeartRate=" + hHeartRate);
                return null;
            }
            // Both sides are ints, so any difference of 1 or more exceeds 0.5 and fails; the
            // values must match exactly.
            if (Math.abs(r50 - hResistance_50) > 0.5 || Math.abs(r500 - hResistance_500) > 0.5) {
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "阻抗不一致,resistance=" + r50 + ",hResistance_50=" + hResistance_50);
                QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "阻抗不一致,secResistance=" + r500 + ",hResistance_500=" + hResistance_500);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }
        QNBleDevice qnBleDevice = new QNBleDevice();
        qnBleDevice = qnBleDevice.fromFlutterData(modelID, mac);
        storeData.setUser(qnUser);
        storeData.setWeight(weightKg);
        // Both values are rebuilt from the given resistances and rounded half up, since 4 is
        // BigDecimal.ROUND_HALF_UP. Building from String.valueOf keeps the double's decimal text.
        // Example: r50 500 and r500 450 give 450*3 - 750 = 600 and 750 - 450 = 300. With r50 501
        // and r500 450, 598.5 rounds to 599 and 301.5 to 302.
        BigDecimal r50B = new BigDecimal(String.valueOf(r500 * 3 - r50 * 1.5));
        storeData.setResistance50(r50B.setScale(0, 4).intValue());
        BigDecimal r500B = new BigDecimal(String.valueOf(r50 * 1.5 - r500));
        storeData.setResistance500(r500B.setScale(0, 4).intValue());
        storeData.setHeartRate(hr);
        storeData.setCategory(category);
        storeData.setDevice(qnBleDevice);
        return storeData.generateScaleData();
    }

    /**
     * 获取当前蓝牙系统服务状态
     *
     * @return 返回 QNBLEState.XXXX.ordinal()
     */
    public int getCurSystemBleState() {
        // Checks BLE support first, then the BLUETOOTH permission, then the adapter's enabled
        // flag, and returns the ordinal of the matching QNBLEState.
        if (!BleUtils.isSupportBLE(appContext)) {
            return QNBLEState.Unsupported.ordinal();
        } else if (!BleUtils.hasPermission(appContext, Manifest.permission.BLUETOOTH)) {
            return QNBLEState.Unauthiorized.ordinal();
        } else if (BleUtils.getBluetoothAdapter(appContext).isEnabled()) {
            return QNBLEState.PoweredOn.ordinal();
        } else if (!BleUtils.getBluetoothAdapter(appContext).isEnabled()) {
            return QNBLEState.PoweredOff.ordinal();
        }
        return QNBLEState.Unknown.ordinal();
    }
    /**
     * 根据设备协议连接厨房秤
     *
     * @param device   要连接的厨房秤
     * @param callback 连接设备结果回调
     */
    public void connectBleKitchenDevice(@NonNull QNBleKitchenDevice device, @NonNull QNResultCallback callback) {
        // Needs init and a kitchen receiver from setKitchenDataListener; currentDevice is left
        // untouched.
        if (callback == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3","connectBleKitchenDevice--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus=CheckStatus.ERROR_NOT_INIT_SDK;
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectBleKitchenDevice");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectBleKitchenDevice--"+lastStatus.getMsg());
            return;
        }

        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3","connectBleKitchenDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (kitchenReceiver == null) {
            QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectBleKitchenDevice--mKitchenEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (!checkBleAvailable(callback)) {
            return;
        }


        // Setting kitchenDevice makes a disconnect call with its MAC stop the kitchen link.
        kitchenDevice = device;
        kitchenReceiver.setDevice(device);
        BleScale scale = new BleScale();
        scale.setMac(device.getMac());
        // The kitchen link always uses category 101 and runs through ScaleFoodietManager, which
        // disconnectByMac stops when the MAC matches.
        scale.setScaleCategory(101);
        ScaleFoodietManager.getInstance(appContext).startConnect(scale);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.logAndWrite("QNBleApi-qnsdkX-2.6.3", "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");

    }

    /**
     * 设置厨房秤上传数据的配置
     * @param config 厨房秤配置
     */
    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        // No init or null check; the config is passed straight to KitchenConfigManager.
        KitchenConfigManager.getInstance().setConfig(config);
    }


    /**
     * 恢复出厂设置WiFi秤执行
     */
    public void restoreFactorySettingsCallback(QNResultCallback callback){
        // No init or null checks. OK is reported as soon as the reset call returns, not when the
        // scale confirms it.
        ScaleWspBleService.reset(appContext);
        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(),status.getMsg());
    }
}
