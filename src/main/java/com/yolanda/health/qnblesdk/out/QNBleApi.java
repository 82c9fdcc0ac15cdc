/*
 * Serves as the single entry point an app uses to drive Bluetooth body scales. Initialisation
 * decrypts a configuration file given as a path, a URI or a string. It checks the file's appId and
 * package list, may refresh the file from a server on a background task, and sets the static
 * sdkInitialized flag and lastStatus. Scanning, connecting, disconnecting and building users or
 * devices all check that flag and report through a QNResultCallback, usually with lastStatus.
 * Scale services report back through LocalBroadcastManager to receivers held here, so initSdk,
 * setDataListener and setBleDeviceDiscoveryListener must run before the connect and scan calls
 * that need those receivers.
 */
package com.yolanda.health.qnblesdk.out;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.torvavio.ble.utils.EncryptUtils;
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
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.other.lefu.ble.ScaleLefuBleService;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.yolanda.health.qnblesdk.config.QNConfigManager;
import com.yolanda.health.qnblesdk.config.Unit;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.constant.QNBLEState;
import com.yolanda.health.qnblesdk.constant.QNUnit;
import com.yolanda.health.qnblesdk.constant.UserGoal;
import com.yolanda.health.qnblesdk.constant.UserShape;
import com.yolanda.health.qnblesdk.bean.FileData;
import com.yolanda.health.qnblesdk.receiver.BleEventReceiver;
import com.yolanda.health.qnblesdk.receiver.BleStateReceiver;
import com.yolanda.health.qnblesdk.receiver.DeviceReceiver;
import com.yolanda.health.qnblesdk.support.DateUtils;
import com.yolanda.health.qnblesdk.utils.QNJsonUtils;
import com.yolanda.health.qnblesdk.support.RequestBuilder;
import com.yolanda.health.qnblesdk.support.FileUtils;
import com.yolanda.health.qnblesdk.utils.ConfigPrefs;
import com.yolanda.health.qnblesdk.utils.WeakTargetAsyncTask;
import com.yolanda.health.qnblesdk.utils.QNFileDataUtils;
import com.yolanda.health.qnblesdk.support.ScanResultFilter;
import com.yolanda.health.qnblesdk.support.ShapeGoalUtils;
import com.yolanda.health.qnblesdk.support.WeightUnitUtils;
import com.yolanda.health.qnblesdk.listen.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.listener.QNBleProtocolDelegate;
import com.yolanda.health.qnblesdk.listener.QNBleStateListener;
import com.yolanda.health.qnblesdk.listener.QNLogListener;
import com.yolanda.health.qnblesdk.listen.QNResultCallback;
import com.yolanda.health.qnblesdk.listener.QNScaleDataListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与秤交互的API，调用各种方法实现与秤的交互，设置各种监听器
 */
public class QNBleApi extends com.yolanda.health.qnblesdk.QNBleApi implements QNUnit {
    /**
     * Scan identifier passed to BleScanService.startScan by both scan variants in
     * startBleDeviceDiscovery.
     */
    public static final String SCAN_ID = "qn-sdk-scan";
    private static final String TAG = "QNBleApi";
    /**
     * Static, so it outlives a failed re-initialisation. Only checkPackageAndFinish sets it true,
     * when lastStatus is OK, and checkPackageName clears it at the start of every check. Most
     * public operations return early with lastStatus while it is false.
     */
    static boolean sdkInitialized = false;
    /**
     * Holds the result of the latest check and is what most callbacks report. It starts as
     * not-initialised, so a call made before initSdk reports that. A path that returns without
     * assigning it reports whatever an earlier call left.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    private Context appContext;
    /**
     * ContextHandler uses Handler's no-argument constructor, so it is bound to the looper of the
     * thread that first builds the singleton. Runnables posted by disconnectByMac and work posted
     * by DeviceReceiver run on that thread.
     */
    private ContextHandler mainHandler;
    /**
     * Created by registerConnectionReceivers during initSdk and stays null until an initSdk call
     * gets past its argument checks. The connect methods read its connection state from it and
     * pass it the device and Wi-Fi settings.
     */
    private BleEventReceiver connectionReceiver;
    /**
     * Built only by setDataListener. connectDevice, connectWspDevice and buildProtocolHandler
     * refuse with a missing-data-listener status while this or scaleEventReceiver is null.
     */
    private DataEventReceiver scaleDataReceiver;
    private ScaleEventReceiver scaleEventReceiver;
    /**
     * Set and cleared together with discoveryListener by setBleDeviceDiscoveryListener.
     * startBleDeviceDiscovery needs both of them to be non-null.
     */
    private DeviceReceiver discoveryReceiver;
    /**
     * Assigned when a connect or buildProtocolHandler call passes its validation, and cleared 200
     * ms after a disconnect. While it is set, stopBleDeviceDiscovery does not stop the scan, and
     * disconnectByMac compares the requested MAC with this device's MAC.
     */
    private QNBleDevice connectedDevice;
    private QNUser currentUser;

    private QNBleDeviceDiscoveryListener discoveryListener;
    /**
     * Package names split on commas from the decoded file in decodeAndValidate. When the list is
     * empty, checkPackageName accepts any package.
     */
    private List<String> allowedPackages = new ArrayList<>();
    private String appId;
    /**
     * MACs that RegisterDeviceTask has registered. registerWiFiBleDevice answers OK at once,
     * without a request, when the device's MAC is already listed.
     */
    private List<String> registeredMacs = new ArrayList<>();
    /**
     * Starts empty and is replaced, together with notificationContent, only by setNotificationInfo
     * after initialisation.
     */
    private String notificationTitle = "";
    private String notificationContent = "";
    /**
     * Preference store that maps each appId to the time of its last server request, in
     * milliseconds. requestRemoteInitData reads it to throttle requests.
     */
    private ConfigPrefs configStore;
    private BleStateReceiver bluetoothStateReceiver;
    /**
     * Kept on the instance so that DataFileTask's background step can reach it; onPostTarget
     * clears it after the task.
     */
    private QNResultCallback initCallback;
    /**
     * Built by connectWspDevice only when a Wi-Fi config is supplied, then handed to
     * connectionReceiver.
     */
    private WSPWiFIInfo wifiInfo;

    /**
     * Stores only the application context, so the long-lived singleton does not pin an Activity.
     * It also installs a default QNConfig that later scans and connects read from QNConfigManager.
     */
    private QNBleApi(Context context) {
        appContext = context.getApplicationContext();
        mainHandler = new ContextHandler(context.getApplicationContext());
        configStore = ConfigPrefs.getInstance(context.getApplicationContext());
        QNConfigManager.getInstance().setQNConfig(new QNConfig());
    }

    /**
     * 获取QNBleApi实例
     *
     * @param context 上下文
     */
    public static QNBleApi getInstance(Context context) {
        // The holder builds the instance only on the first call. Later calls return that instance
        // and ignore the context they pass in.
        BleApiHolder.createInstance(context.getApplicationContext());
        return BleApiHolder.instance;
    }

    /**
     * Registers two receivers. The connection-event receiver goes through LocalBroadcastManager
     * for the five connection actions. The Bluetooth on/off receiver goes on the app context,
     * because ACTION_STATE_CHANGED is a system broadcast that LocalBroadcastManager never
     * delivers. Each initSdk call that passes its argument checks calls this again and replaces
     * both fields.
     */
    private void registerConnectionReceivers() {
        connectionReceiver = new BleEventReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        intentFilter.addAction("com.dravanex.ble.DEVICE_READY");
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(connectionReceiver, intentFilter);

        bluetoothStateReceiver = new BleStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        appContext.registerReceiver(bluetoothStateReceiver, filter);
    }

    /**
     * Reads scaleDataReceiver, so setDataListener must assign that field first. The
     * connection-state action is included so the data receiver also sees connects and disconnects
     * alongside weight, real-time, stored and battery data.
     */
    private void registerScaleReceivers() {
        IntentFilter dataIntentFilter = new IntentFilter();
        dataIntentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        dataIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        dataIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        dataIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        dataIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleDataReceiver, dataIntentFilter);
    }

    /**
     * Same pattern as registerScaleReceivers for scaleEventReceiver. Register, delete and visit
     * user events share it with the connection-state action.
     */
    private void registerUserReceivers() {
        IntentFilter userIntentFilter = new IntentFilter();
        userIntentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        userIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        userIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        userIntentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(scaleEventReceiver, userIntentFilter);
    }

    /**
     * Checks the callback, the appId, the path and BLE support, in that order, and each failure
     * returns synchronously. When all pass, the file is read on DataFileTask, so the final result
     * reaches the callback later, possibly from a background thread.
     */
    public void initSdk(@NonNull String appId, @NonNull String firstDataFileUrl, @NonNull QNResultCallback listener) {
        // With no callback, nothing can be reported, so lastStatus is left as it was and no
        // receivers are registered.
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.error(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (firstDataFileUrl == null) {
            QNLogUtils.error(TAG, "initSdk--firstDataFile为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());

            return;
        }
        // 检测蓝牙4.0是否可用
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            initCallback = listener;
            String firstStr = firstDataFileUrl;
            // Reading the file and the possible server request in requestRemoteInitData both run
            // inside the task instead of on the calling thread.
            new DataFileTask(this).execute(firstStr);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "读取文件数据异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }

        //注册连接广播接收器
        registerConnectionReceivers();
    }

    /**
     * Common loader for the path and URI overloads, and for the SDK's own stored copy, where
     * isLocal is true. An unavailable file, unreadable content and empty content all map to the
     * first-data-file URI error; otherwise the text goes to decodeAndValidate.
     */
    private void initFromStoredFile(@NonNull String firstDataFilePath, boolean isLocal, QNResultCallback listener) {
        boolean isfilePath = FileUtils.isFileAvailable(appContext, firstDataFilePath);
        if (!isfilePath) {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFilePath);
            lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
        } else {
            // A null result, meaning missing or unreadable, and an empty string give the same
            // status and differ only in the log line.
            String fileData = FileUtils.readFileContent(appContext, firstDataFilePath);
            QNLogUtils.log(TAG, "initSdk--初始化文件读取数据:" + fileData + "；isLocal：" + isLocal);
            if (fileData == null) {//文件不存在或者读取错误
                QNLogUtils.error(TAG, "initSdk--初始化文件地址错误");
                lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else if (fileData.isEmpty()) {//数据为空
                QNLogUtils.error(TAG, "initSdk--初始化文件读取数据异常,数据为空");
                lastStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            } else {
                decodeAndValidate(fileData, isLocal, listener);
            }
        }
    }

    /**
     * Turns the URI into an absolute file path and then follows the same route as the path
     * overload. new File(URI) throws IllegalArgumentException for URIs that are not absolute file
     * URIs, and the catch block reports that as an illegal argument.
     */
    public void initSdk(@NonNull String appId, @NonNull URI localDataUri, @NonNull QNResultCallback listener) {
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.error(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (localDataUri == null) {
            QNLogUtils.error(TAG, "initSdk--uri为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // 检测蓝牙4.0是否可用
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        try {
            File f = new File(localDataUri);
            String firstStr = f.getAbsolutePath();
            initCallback = listener;
            new DataFileTask(this).execute(firstStr);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "uri异常：" + e.toString());
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }

        //注册连接广播接收器
        registerConnectionReceivers();
    }

    /**
     * 使用加密的文件内容初始化sdk
     */
    public void initSdk(String appId, String fileData, boolean isPrivate, QNResultCallback listener) {
        // Runs the whole decode and validation on the calling thread, with no server check and no
        // stored copy. The package list is tested here on the raw string. checkPackageAndFinish
        // then compares the appId with the loaded data and uses allowedPackages as earlier
        // initialisations left it.
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "initSdk--callback为null");
            return;
        }
        if (appId == null) {
            QNLogUtils.error(TAG, "initSdk--appId为null");
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (TextUtils.isEmpty(fileData)) {
            QNLogUtils.error(TAG, "initSdk--fileContent为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // 检测蓝牙4.0是否可用
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }
        this.appId = appId;
        this.initCallback = listener;

        //解码fileData
        String decodeData = EncryptUtils.decrypt(fileData);
        // The decrypted text is logged before parsing, so a parse failure can be traced to its
        // input.
        QNLogUtils.log(TAG, "decodeFileData：" + decodeData);
        FileData fileModel = QNJsonUtils.getFileDataByJsonStr(decodeData);
        if (fileModel == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + decodeData);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // This comparison ignores case. checkPackageName later compares exactly against the appId
        // loaded by initFileData.
        if (!this.appId.equalsIgnoreCase(fileModel.getAppId())) {//如果appid不匹配，则初始化失败
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // An empty or null package list skips the test. Otherwise the app's package must appear as
        // a substring of the comma-joined list.
        if (!TextUtils.isEmpty(fileModel.getPackageNameArray()) && !fileModel.getPackageNameArray().contains(appContext.getPackageName())) {//如果packageName不匹配，则初始化失败
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // Loads the decoded data into QNFileDataUtils' static fields. checkPackageName reads
        // QNFileDataUtils.appId from there, so this must come before checkPackageAndFinish.
        QNFileDataUtils.initFileData(fileModel);
        checkPackageAndFinish(listener);

        //注册连接广播接收器
        registerConnectionReceivers();
    }

    /**
     * Decrypts the file text, parses it into FileData, and checks the appId and package list. It
     * then loads the data into memory and rebuilds allowedPackages. Finally it either asks the
     * server, which happens only for verifyMode 0 on a file not from local storage, or finishes
     * offline with checkPackageAndFinish.
     */
    private void decodeAndValidate(String fileData, boolean isLocal, QNResultCallback listener) {
        //解码fileData
        String decodeData = EncryptUtils.decrypt(fileData);
        QNLogUtils.companyLog(TAG, "decodeFileData：" + decodeData);
        FileData fileModel = QNJsonUtils.getFileDataByJsonStr(decodeData);
        //解析的数据异常时认为初始化失败
        if (fileModel == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + decodeData);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        QNLogUtils.companyLog(TAG, "decodeFileData--fileData：" + fileModel);
        // For the SDK's own stored copy, a file older than the data already in memory, or one
        // written for another appId, is not applied. The decision then rests on what is already
        // loaded. Example: in-memory version 5 and stored version 4 go straight to
        // checkPackageAndFinish.
        if (isLocal) {
            if (QNFileDataUtils.version > fileModel.getVersion() || !QNFileDataUtils.appId.equals(fileModel.getAppId())) {
                checkPackageAndFinish(listener);
                return;
            }
        }

        if (!appId.equalsIgnoreCase(fileModel.getAppId())) {//如果appid不匹配，则初始化失败
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!TextUtils.isEmpty(fileModel.getPackageNameArray()) && !fileModel.getPackageNameArray().contains(appContext.getPackageName())) {//如果packageName不匹配，则初始化失败
            lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        //获取到需要处理的数据后，先保存到内存中
        QNFileDataUtils.initFileData(fileModel);

        // A stored copy (isLocal true) never triggers another request. This ends the loop in which
        // requestRemoteInitData saves the response and feeds it back through initFromStoredFile
        // with isLocal true.
        boolean needSaveToLocal = false;
        if (fileModel.getVerifyMode() == 0 && !isLocal) needSaveToLocal = true;
        // Cleared before refilling, so a file with no package list leaves the list empty and
        // checkPackageName lets every package through.
        allowedPackages.clear();
        if (!TextUtils.isEmpty(fileModel.getPackageNameArray())) {
            String[] packageGroup = fileModel.getPackageNameArray().split(",");
            allowedPackages.addAll(Arrays.asList(packageGroup));
        }
        //需要联网检查时，先请求服务器，再做包名判定
        if (needSaveToLocal) {
            QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
            // For the path and URI overloads this runs inside DataFileTask's background step, so
            // the blocking request is off the calling thread.
            requestRemoteInitData(appId, listener);
        }
        //否则直接进行包名判定
        else {
            checkPackageAndFinish(listener);
            QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * Final step of every successful initialisation path. It runs checkPackageName, sets
     * sdkInitialized from the result and always reports lastStatus to a non-null listener. On
     * success it also resets the scanner to a default ScanConfig.
     */
    private void checkPackageAndFinish(QNResultCallback listener) {

        checkPackageName(appId);
        if (lastStatus.equals(CheckStatus.OK)) {//包名验证通过
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            sdkInitialized = true;

            if (listener != null) {
                listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log(TAG, "包名校验成功");
        } else {//包名验证失败
            sdkInitialized = false;

            if (listener != null) {
                listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
            QNLogUtils.log(TAG, "包名校验失败：" + lastStatus.getMsg());
        }
    }

    /**
     * 请求服务器判断是否需要更新SDK的初始化文件
     */
    private void requestRemoteInitData(String appId, QNResultCallback listener) {
        //半小时内请求过，则不再向服务器请求数据，直接使用本地文件判断数据的合法性
        long lastUpdateTime = configStore.getLong(appId, 0L);
        // 1 * 30 * 60 * 1000 is 1,800,000 ms, or 30 minutes. Example: a request stored at time T
        // and a new init at T + 600,000 ms gives a difference below the limit, so the stored file
        // is used. The default of 0 means the first init for an appId always asks the server.
        if (System.currentTimeMillis() - lastUpdateTime < 1 * 30 * 60 * 1000) {
            initFromStoredFile(FileUtils.getSdkFilePath(appContext), true, listener);
            return;
        }
        try {
            // The raw encrypted response is what gets saved. The stored file therefore goes back
            // through EncryptUtils.decrypt in decodeAndValidate, just like a file supplied by the
            // app.
            String response = RequestBuilder.initSdk(appId);
            String result = EncryptUtils.decrypt(response);
            QNLogUtils.companyLog(TAG, "请求结果:", result);
            JSONObject responseObject = new JSONObject(result);
            String code = responseObject.getString("code");
            // An invalid-appId answer is final: it is reported with no fallback to the stored
            // file.
            if (code.equalsIgnoreCase("50000")) {//appid无效
                lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            } else if (code.equalsIgnoreCase("20001")) {//判定为频繁请求时
                QNLogUtils.logAndWrite(TAG, "请求服务器数据时，服务器提示频繁");
                // Throwing sends the too-frequent answer into the catch block, which falls back to
                // the stored file or to an offline check.
                throw new Exception("请求服务器数据时，服务器提示频繁");
            } else {//其他状态记录请求时间，并把结果保存到本地文件
                // The timestamp is written before the save. If the save then fails, the next 30
                // minutes still skip the server and read whatever file is stored.
                configStore.putLong(appId, System.currentTimeMillis());
                boolean isSaveSuccess = FileUtils.saveSdkData(appContext, response);
                if (!isSaveSuccess) {
                    QNLogUtils.logAndWrite(TAG, "写文件到本地时出错");
                    throw new Exception("写文件到本地时出错");
                }
                initFromStoredFile(FileUtils.getSdkFilePath(appContext), true, listener);
            }
        } catch (Exception e) {
            // Network errors, decrypt or JSON errors (a missing "code" key throws JSONException),
            // and the two thrown cases above all arrive here.
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "请求异常" + e.getLocalizedMessage());
            //本地没有配置文件时，直接做包名判定
            if (!FileUtils.sdkFileExists(appContext)) {
                QNLogUtils.log(TAG, "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                // With no stored copy, the result rests on the file data already loaded into
                // memory by decodeAndValidate.
                checkPackageAndFinish(listener);
            } else {
                initFromStoredFile(FileUtils.getSdkFilePath(appContext), true, listener);
            }
        }
    }

    /**
     * 检测包名
     */
    private void checkPackageName(String hAppId) {
        // Clears the flag first, so every failing return leaves the SDK uninitialised. hAppId must
        // equal QNFileDataUtils.appId exactly. An empty allowedPackages passes. Otherwise the
        // app's package must equal one entry exactly. Example: list [com.x.app, com.x.demo] with
        // package com.x.demo gives OK; with com.x gives ERROR_PACKAGE_NAME.
        sdkInitialized = false;
        String appId = QNFileDataUtils.appId;
        if (hAppId == null || !hAppId.equals(appId)) {
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        }
        //不用校验包名
        if (allowedPackages.isEmpty()) {
            lastStatus = CheckStatus.OK;
            return;
        }
        String packageName = appContext.getPackageName();
        for (String pkg : allowedPackages) {
            if (pkg.equals(packageName)) {
                lastStatus = CheckStatus.OK;
                return;
            }
        }
        lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
    }

    /**
     * 开始扫描BLE体脂秤设备
     */
    public void startBleDeviceDiscovery(@NonNull QNResultCallback listener) {
        // Checks, in order: callback, initialisation, discovery listener, then Bluetooth
        // readiness. Only after all of them does it start advertising, when enabled, and the scan.
        // Scan results arrive later through discoveryReceiver, not through this callback.
        if (listener == null) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--callback为null");
            return;
        }
        // notify init status failure
        if (!sdkInitialized) {
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // setBleDeviceDiscoveryListener sets both fields, and a null listener there clears the
        // receiver. Without them, scan events would have no one to deliver to, so the scan is
        // refused.
        if (discoveryListener == null || discoveryReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }

        if (!checkBleReady(listener)) {
            QNLogUtils.log(TAG, "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }

        //gps是否需要打开
        boolean notCheckGPS = false;
        QNConfig config = QNConfigManager.getInstance().getQNConfig();
        if (null != config) {
            notCheckGPS = config.isNotCheckGPS();
            //使用蓝牙广播方式接入
            if (config.isEnhanceBleBroadcast()) {
                // Advertising is started before the scan, and only when the shared config enables
                // enhanced broadcast.
                startAdvertise(config);
            }
        }

        // The three-argument startScan is used only when the GPS check is turned off; otherwise
        // the two-argument overload is used.
        if (notCheckGPS) {
            BleScanService.startScan(appContext, SCAN_ID, notCheckGPS);
        } else {
            BleScanService.startScan(appContext, SCAN_ID);
        }
        QNLogUtils.log(TAG, "startBleDeviceDiscovery--开始蓝牙扫描");
        // OK here means only that the scan was requested; failures during the scan arrive as the
        // action_scan_fail broadcast.
        lastStatus = CheckStatus.OK;
        listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 以传入的配置开始扫描，配置交给QNConfigManager后与startBleDeviceDiscovery(listener)相同
     */
    @Override
    public void startBleDeviceDiscovery(QNConfig config, @NonNull QNResultCallback listener) {
        // A null config keeps the current shared QNConfig. A non-null one replaces it for every
        // later scan and connect.
        if (config != null) {
            QNConfigManager.getInstance().setQNConfig(config);
        }
        startBleDeviceDiscovery(listener);
    }

    /**
     * Runs only on API 21 (Lollipop) or later, the level at which Android added BLE advertising.
     * Both status callbacks are empty, so success or failure is not reported. Of the arguments,
     * only the unit, converted by UnitTransform from the config, depends on the caller.
     */
    private void startAdvertise(QNConfig config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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
     * Same API-level gate as startAdvertise. Reached from stopBleDeviceDiscovery when enhanced
     * broadcast is enabled.
     */
    private void stopAdvertise() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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
     * 检测蓝牙是否可用
     */
    private boolean checkBleReady(@NonNull QNResultCallback listener) {
        // Checks BLE support, then that Bluetooth is on, then location permission unless the
        // config turns off the GPS check. Each failure sets lastStatus, reports it through the
        // listener and returns false, so callers only need to return. Location services being off
        // is only logged and still returns true.
        if (!BleUtils.isSupportBLE(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "checkBle--不支持蓝牙BLE");
            return false;
        }
        if (!BleUtils.isEnable(appContext)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "checkBle--没有开启蓝牙");
            return false;
        }

        //gps是否需要打开
        boolean notCheckGPS = false;
        QNConfig config = QNConfigManager.getInstance().getQNConfig();
        if (null != config) {
            notCheckGPS = config.isNotCheckGPS();
        }

        if (!notCheckGPS) {//需要定位权限
            if (!BleUtils.hasLocationPermission(appContext)) {
                lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                listener.onResult(lastStatus.getCode(), lastStatus.getMsg());
                QNLogUtils.error(TAG, "checkBle--没有定位权限");
                return false;
            }
            if (!BleUtils.isLocationOpen(appContext)) {
                QNLogUtils.error(TAG, "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    /**
     * 设置BLE测量设备扫描监听
     */
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        // A null listener stops any scan and unregisters the receiver. discoveryListener keeps its
        // old value, but the null receiver alone makes startBleDeviceDiscovery refuse.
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
            QNLogUtils.error(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }

        // The old receiver is unregistered before a new one is built, so scan events are not
        // delivered twice. Failures while unregistering are only printed.
        if (discoveryReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        discoveryListener = listener;
        // The receiver gets mainHandler and the app context along with the listener. Scan events
        // are therefore handled on the handler's thread.
        discoveryReceiver = new DeviceReceiver(listener, mainHandler, appContext);
        IntentFilter dataIntentFilter = new IntentFilter();
        dataIntentFilter.addAction("action_device_appear");
        dataIntentFilter.addAction("action_start_scan");
        dataIntentFilter.addAction("action_stop_scan");
        dataIntentFilter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(discoveryReceiver, dataIntentFilter);
        QNLogUtils.log(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    /**
     * 终止BLE体脂秤设备的扫描
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {

        // Advertising is stopped first, whenever the shared config enables enhanced broadcast,
        // even if the method returns early below.
        QNConfig config = QNConfigManager.getInstance().getQNConfig();
        if (null != config) {
            if (config.isEnhanceBleBroadcast()) {
                stopAdvertise();
            }
        }

        // With a device set, the scan is not stopped. For device types 124, 121, 120 and 123 the
        // listener gets onStopScan and the callback gets lastStatus. For any other type, neither
        // the listener nor the callback is invoked.
        if (null != connectedDevice) {
            if (null != discoveryListener) {
                if (connectedDevice.getDeviceType() == 124
                        || connectedDevice.getDeviceType() == 121
                        || connectedDevice.getDeviceType() == 120
                        || connectedDevice.getDeviceType() == 123) {
                    discoveryListener.onStopScan();
                    if (callback != null) {
                        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                    }
                }
            }
            return;
        }

        if (null != discoveryReceiver) {
            // The callback below receives the current lastStatus, not a fresh OK, so it repeats
            // the result of the previous operation.
            discoveryReceiver.stopScan();
            QNLogUtils.log(TAG, "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        if (callback == null) {
            QNLogUtils.log(TAG, "stopBleDeviceDiscovery--callback==null");
        } else {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        }
    }


    /**
     * 连接BLE测量设备
     *
     * @param device 选中连接的蓝牙设备
     * @param qnUser SDK测量用户信息
     */
    public void connectDevice(@NonNull QNBleDevice device, @NonNull QNUser qnUser, @NonNull QNResultCallback callback) {


        // Validates the arguments, the listeners, the connection state and Bluetooth readiness. It
        // then records the device and user, sets the unit and the algorithm, picks a scale
        // category and starts one of four connection services. The callback only says whether a
        // service was started; the connection itself is reported through the connection listener.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.log(TAG, "connectDevice--" + lastStatus.getMsg());
            return;
        }
        if (device == null || device.getMac() == null || device.getMac().isEmpty()) {
            QNLogUtils.error(TAG, "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (qnUser == null) {
            QNLogUtils.error(TAG, "connectDevice--qnUser==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleDataReceiver == null) {
            QNLogUtils.error(TAG, "connectDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            QNLogUtils.error(TAG, "connectDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Without connectionReceiver, meaning initSdk never registered it, the busy check is
        // skipped. Any state other than 1 or 2 clears connectedDevice before the new attempt.
        if (null != connectionReceiver) {

            //判断连接状态，2为连接中，1为已连接
            int status = connectionReceiver.getConnectionState();
            if (status == 2) {
                QNLogUtils.error(TAG, "connectDevice--STATE_CONNECTING");
                lastStatus = CheckStatus.ERROR_CONNECT_WHEN_CONNECTING;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            } else if (status == 1) {
                QNLogUtils.error(TAG, "connectDevice--STATE_CONNECTED");
                lastStatus = CheckStatus.ERROR_CONNECT_WHEN_HAS_CONNECTED;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            } else {
                connectedDevice = null;
            }

        }

        //蓝牙权限
        if (!checkBleReady(callback)) {
            return;
        }

        // toBleUser returns null when the user's gender cannot be mapped, which buildUser normally
        // prevents by accepting only male or female.
        BleUser user = qnUser.toBleUser(qnUser);
        if (user == null) {
            QNLogUtils.error("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // The device and user are recorded, and the receivers updated, before the shape-goal
        // check. A failure there leaves them in place.
        connectedDevice = device;
        this.currentUser = qnUser;

        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);
        }

        if (scaleDataReceiver != null) {

            scaleDataReceiver.setDevice(device);
            scaleDataReceiver.setUser(qnUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(qnUser);
        }

        //设置需要使用的单位
        QNConfig config = QNConfigManager.getInstance().getQNConfig();
        // With no config, unit 0 is passed to Unit.getRealUnit. The result is installed globally
        // through ScaleConfigManager, so every scale service reads the same unit.
        int bleUnit = Unit.getRealUnit(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = new BleScaleConfig();
        scaleConfig.setScaleUnit(bleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        //体脂测试配置信息
        BleScale bleScale = new BleScale();
        // -1 means the user's shape and goal have no matching code and the connect is refused. A
        // result of 0 or 10 defers to the device's own protocol; any other value is used as the
        // algorithm directly.
        int protocol = ShapeGoalUtils.computeShapeGoalCode(qnUser.getUserShape(), qnUser.getUserGoal());
        if (protocol == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (protocol == 0 || protocol == 10) {
            protocol = device.getProtocol();
        }
        QNLogUtils.logAndWrite(TAG, "connectDevice--使用算法:" + protocol);
        bleScale.setAlgorithm(protocol);
        //秤信息
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());

        QNLogUtils.logAndWrite(TAG, "connectDevice--秤类型:" + device.getDeviceType());
        // Category choice: type 120 gets broadcast-double when the device needs adjusting,
        // otherwise broadcast-single. Other types get QS1 broadcast-double when special,
        // BLE-double when Wi-Fi capable, otherwise BLE-default. The type-140 branch below
        // overrides this.
        if (device.getDeviceType() == 120) {
            if (device.isNeedsAdjust()) {
                bleScale.setScaleCategory(ScaleType.SCALE_BROADCAST_DOUBLE);
            } else {
                bleScale.setScaleCategory(ScaleType.SCALE_BROADCAST_SINGLE);
            }
        } else  {
            if (device.isSpecial()) {
                bleScale.setScaleCategory(ScaleType.SCALE_BROADCAST_DOUBLE_QS1);
            } else {
                if (device.isSupportWifi()) {
                    bleScale.setScaleCategory(ScaleType.SCALE_BLE_DOUBLE);
                } else {
                    bleScale.setScaleCategory(ScaleType.SCALE_BLE_DEFAULT);
                }

            }
        }

        // Exactly one service starts. Type 120 or special devices go to ScaleBroadcastService,
        // type 140 to the WSP service, devices with checkFlag set to ScaleLefuBleService, and
        // everything else to ScaleBleService. disconnectByMac stops all four because it does not
        // track which one was used.
        if (device.getDeviceType() == 120 || device.isSpecial()) {
            //开启蓝牙广播秤连接服务

            boolean notCheckGPS = false;
            QNConfig mConfig = QNConfigManager.getInstance().getQNConfig();
            if (null != mConfig) {
                notCheckGPS = mConfig.isNotCheckGPS();
                //使用蓝牙广播方式接入
                if (mConfig.isEnhanceBleBroadcast()) {
                    startAdvertise(mConfig);
                }
                // This writes 0 into the shared QNConfig held by QNConfigManager, so the duration
                // stays 0 for every later scan and connect until the config is replaced.
                mConfig.setDuration(0);
            }

            ScaleBroadcastService.start(appContext, bleScale, user, notCheckGPS);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙广播秤连接服务");
        } else if (device.getDeviceType() == 140) {

            // Overrides the category chosen above, because type 140 is neither 120 nor,
            // necessarily, special.
            bleScale.setScaleCategory(ScaleType.SCALE_BLE_DOUBLE_WSP);
            bleScale.setResistanceDisrupt(true);

            // The algorithm already chosen from shape and goal is combined with the device
            // protocol by mapCode. Visitor mode with user sync enabled is always used on this
            // path; connectWspDevice offers the other WSP modes.
            user.setAlgorithm(ShapeGoalUtils.mapCode(user.getAlgorithm(), device.getProtocol()));
            user.setNeedSyncUserInfo(true);
            user.setVisitorMode(true);
            //开启wsp蓝牙体脂秤
            ScaleWspBleService.start(appContext, bleScale, user);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (device.isCheckFlag()) {
            //开启乐福蓝牙秤
            ScaleLefuBleService.start(appContext, bleScale, user);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙乐福秤连接服务");
        } else {
            ScaleBleService.start(appContext, bleScale, user);
            QNLogUtils.logAndWrite(TAG, "connectDevice--开启蓝牙体脂秤连接服务");
        }

        // Reported as soon as the service is started; connection success or failure comes later
        // through the connection receiver.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log(TAG, "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 连接WSP BLE测量设备
     *
     * @param device 选中连接的蓝牙设备
     * @param config 连接wsp秤的配置
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig config, QNResultCallback callback) {

        // WSP-only variant of connectDevice. It validates the device type and the QNWspConfig,
        // then sets visitor, register or existing-user mode, optional user deletions and optional
        // Wi-Fi settings before starting ScaleWspBleService. Several rejections pass a CheckStatus
        // straight to the callback without storing it in lastStatus.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.log(TAG, "connectWspDevice--" + lastStatus.getMsg());
            return;
        }
        if (device == null || device.getMac() == null || device.getMac().isEmpty()) {
            QNLogUtils.error(TAG, "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (config == null) {
            QNLogUtils.error(TAG, "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Only type 140 is accepted. Other scales must use connectDevice.
        if (device.getDeviceType() != 140) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        //实时测量用户不能为null
        if (config.getCurUser() == null) {
            QNLogUtils.logAndWrite(TAG, "connectWspDevice--传入的QNUser为null");
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        } else {
            //如果不是访客用户，isChange和isRegist属性只能一个为true
            if (!config.isVisitor() && config.isChange() && config.isRegist()) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
        }

        if (scaleDataReceiver == null) {
            QNLogUtils.error(TAG, "connectWspDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            QNLogUtils.error(TAG, "connectWspDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (null != connectionReceiver) {

            //判断连接状态，2为连接中，1为已连接
            int status = connectionReceiver.getConnectionState();
            if (status == 2) {
                QNLogUtils.error(TAG, "connectWspDevice--STATE_CONNECTING");
                lastStatus = CheckStatus.ERROR_CONNECT_WHEN_CONNECTING;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            } else if (status == 1) {
                QNLogUtils.error(TAG, "connectWspDevice--STATE_CONNECTED");
                lastStatus = CheckStatus.ERROR_CONNECT_WHEN_HAS_CONNECTED;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            } else {
                connectedDevice = null;
            }

        }

        //蓝牙权限
        if (!checkBleReady(callback)) {
            return;
        }
        QNUser curUser = config.getCurUser();
        BleUser user = curUser.toBleUser(curUser);
        if (user == null) {
            QNLogUtils.error("QNUser", "connectWspDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // The device, user and receivers are committed here. The user index, secret and Wi-Fi
        // checks further down can still reject the call after this point.
        connectedDevice = device;
        currentUser = curUser;
        if (connectionReceiver != null) {
            connectionReceiver.setDevice(device);

        }

        if (scaleDataReceiver != null) {
            scaleDataReceiver.setDevice(device);
            scaleDataReceiver.setUser(curUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(curUser);
        }

        //设置需要使用的单位
        QNConfig curConfig = QNConfigManager.getInstance().getQNConfig();
        int bleUnit = Unit.getRealUnit(curConfig == null ? 0 : curConfig.getUnit());
        BleScaleConfig scaleConfig = new BleScaleConfig();
        scaleConfig.setScaleUnit(bleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        //体脂测试配置信息
        BleScale bleScale = new BleScale();
        int protocol = ShapeGoalUtils.computeShapeGoalCode(curUser.getUserShape(), curUser.getUserGoal());
        if (protocol == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.log(TAG, "connectWspDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (protocol == 0 || protocol == 10) {
            protocol = device.getProtocol();
        }
        bleScale.setAlgorithm(protocol);
        //秤信息
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());
        bleScale.setResistanceDisrupt(true);
        QNLogUtils.log(TAG, "connectWspDevice--秤类型:" + device.getDeviceType());
        bleScale.setScaleCategory(ScaleType.SCALE_BLE_DOUBLE_WSP);
        // Same mapCode step as in connectDevice, applied after the category is fixed to WSP.
        user.setAlgorithm(ShapeGoalUtils.mapCode(user.getAlgorithm(), device.getProtocol()));

        //wsp访客模式/注册/同步配置处理
        if (config.isVisitor()) {
            //访客模式
            user.setVisitorMode(true);
            user.setNeedSyncUserInfo(true);
        } else {
            // Each index to delete becomes a VisitUser carrying only that index. The list is
            // stored in the WspUserDeleteConfig singleton, where the WSP service can read it.
            if (!config.getDeleteUsers().isEmpty()) {
                List<VisitUser> visitUsers = new ArrayList<>();
                for (Integer index : config.getDeleteUsers()) {
                    VisitUser visitUser = new VisitUser();
                    visitUser.setUserIndex(index);
                    visitUsers.add(visitUser);
                }
                WspUserDeleteConfig.getInstance().setDeleteUser(visitUsers);
            }

            if (config.isRegist()) {
                //注册用户
                user.setUserIndex(-1);
                // The secret must lie in 1..9999 inclusive. For example, 0 or 10000 is rejected,
                // while 1 and 9999 pass.
                if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    callback.onResult(CheckStatus.ERROR_WSP_USER_SECRET.getCode(), CheckStatus.ERROR_WSP_USER_SECRET.getMsg());
                    return;
                }

            } else {
                // An existing user's index must lie in 1..8 inclusive; 0 and 9 are rejected.
                if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                    QNLogUtils.logAndWrite(TAG, "connectWspDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                    callback.onResult(CheckStatus.ERROR_WSP_USER_INDEX.getCode(), CheckStatus.ERROR_WSP_USER_INDEX.getMsg());
                    return;
                }

                if (config.isChange()) {
                    //是否需要同步用户信息
                    user.setNeedSyncUserInfo(true);
                }
            }
        }

        //wifi配置信息
        if (null != config.getWifiConfig()) {
            // The Wi-Fi path needs a non-null SSID and non-empty data URL, OTA URL and encryption
            // key. The password is copied without a check.
            if (config.getWifiConfig().getSsid() == null) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-wifi 配置名称为null");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            if (config.getDataUrl().isEmpty()) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-dataUrl 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            if (config.getOtaUrl().isEmpty()) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-otaUrl 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            if (config.getEncryption().isEmpty()) {
                QNLogUtils.logAndWrite(TAG, "connectWspDevice-encryption 为空");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getDataUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            // Given to connectionReceiver rather than the service, so the Wi-Fi details travel
            // with the connection events once the scale is connected.
            connectionReceiver.setWspWifiInfo(wifiInfo);
        }

        //开启wsp蓝牙体脂秤
        ScaleWspBleService.start(appContext, bleScale, user);


        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLogUtils.log(TAG, "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 与设备断开连接
     *
     * @param device 要断开的BLE测量设备
     */
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Checks the callback, initialisation and a non-null device, then hands over to
        // disconnectByMac using the device's MAC.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }

        // notify init status failure and return
        if (!sdkInitialized) {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (null == device) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "disconnectDevice--设置断开的设备为Null");
            return;
        }
        this.disconnectByMac(device.getMac(), callback);
    }

    /**
     * With no recorded device, OK is reported at once. A MAC that differs from the recorded
     * device's MAC is an illegal argument. Otherwise all four connection services are stopped,
     * since any of them may be running. After 200 ms on mainHandler's thread, the device is
     * cleared and OK is reported.
     */
    private void disconnectByMac(String mac, QNResultCallback callback) {
        if (connectedDevice == null) {
            QNLogUtils.error(TAG, "disconnectDevice--还没有设置连接设备就调用断开连接");

            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!mac.equals(connectedDevice.getMac())) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "disconnectDevice--设置断开的设备不是当前连接的设备");
            return;
        }

        //停止连接服务
        ScaleBleService.stop(appContext);
        ScaleBroadcastService.stop(appContext);
        ScaleWspBleService.stop(appContext);
        ScaleLefuBleService.stop(appContext);

        // The delay means connectedDevice is still set for 200 ms after the stop calls. A connect
        // attempt in that window still sees the old device until the runnable clears it.
        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                connectedDevice = null;

                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        }, 200L);
    }

    /**
     * 与设备断开连接
     */
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        // Same flow as the device overload, but rejects a null or empty MAC before calling
        // disconnectByMac.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "disconnectDevice--callback==null");
            return;
        }

        // notify init status failure and return
        if (!sdkInitialized) {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (TextUtils.isEmpty(mac)) {
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.error(TAG, "设置断开的设备mac为Null");
            return;
        }

        this.disconnectByMac(mac, callback);
    }

    /**
     * 设置连接状态
     *
     * @param connectionChangeListener 连接状态监听
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener connectionChangeListener) {
        // Silently ignored, except for a log line, when BLE is unsupported, the SDK is not
        // initialised or the listener is null. A null listener therefore leaves any earlier
        // listener in place.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.error(TAG, "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (!sdkInitialized) {
            QNLogUtils.logAndWrite(TAG, "setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }

        if (null == connectionChangeListener) {
            QNLogUtils.log(TAG, "setBleConnectionChangeListener--listener==null");
            return;
        }

        QNLogUtils.log(TAG, "setBleConnectionChangeListener--设置连接状态监听");
        if (null != connectionReceiver) {
            // The currently recorded device is handed over as well, so a listener set after
            // connectDevice still knows which device its events refer to.
            connectionReceiver.setConnectionChangeListener(connectionChangeListener);
            //设置当前连接的蓝牙设备
            connectionReceiver.setDevice(connectedDevice);
        }

    }

    /**
     * 设置蓝牙设备状态
     *
     * @param stateListener 蓝牙设备状态监听
     */
    public void setBleStateListener(QNBleStateListener stateListener) {
        // Reports Unsupported or Unauthiorized straight to the listener when BLE is missing or the
        // BLUETOOTH permission is not granted. A null listener unregisters the system receiver.
        // Otherwise the receiver is registered if missing and given the listener.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.error(TAG, "setBleStateListener--手机设备不支持蓝牙BLE");
            stateListener.onBleSystemState(QNBLEState.Unsupported);
            return;
        }

        if (!BleUtils.hasPermission(appContext, Manifest.permission.BLUETOOTH)) {
            QNLogUtils.error(TAG, "setBleStateListener--手机未打开蓝牙权限");
            stateListener.onBleSystemState(QNBLEState.Unauthiorized);
            return;
        }

        if (null == stateListener) {
            QNLogUtils.log(TAG, "setBleStateListener--listener==null");
            if (bluetoothStateReceiver != null) {
                // Registered on the app context, not through LocalBroadcastManager, so it must
                // also be unregistered there.
                appContext.unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
            }
            return;
        }
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BleStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            appContext.registerReceiver(bluetoothStateReceiver, filter);
        }
        bluetoothStateReceiver.setStateListener(stateListener);
    }


    /**
     * 设置广播数据监听通知
     *
     * @param listener 广播数据监听
     */
    public void setDataListener(QNScaleDataListener listener) {
        // Must be called before connectDevice, connectWspDevice or buildProtocolHandler, which all
        // refuse while the receivers are missing. Both receivers are rebuilt with the current
        // device and user. A null listener unregisters both and sets them to null.
        if (!BleUtils.isSupportBLE(appContext)) {
            QNLogUtils.error(TAG, "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (null == listener) {
            QNLogUtils.log(TAG, "setDataListener--listener==null");
            if (null != scaleDataReceiver) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleDataReceiver);
                scaleDataReceiver = null;
            }

            if (null != scaleEventReceiver) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleEventReceiver);
                scaleEventReceiver = null;
            }

            return;
        }
        QNLogUtils.log(TAG, "setDataListener--设置蓝牙数据监听");
        // Unregistering old receivers before building new ones keeps each scale broadcast from
        // reaching two listeners.
        if (null != scaleDataReceiver) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleDataReceiver);
        }
        if (null != scaleEventReceiver) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(scaleEventReceiver);
        }
        //判断回调中数据返回
        scaleDataReceiver = new DataEventReceiver(connectedDevice, currentUser, listener);
        // registerScaleReceivers reads scaleDataReceiver, so the assignment on the line before
        // must happen first; the same order applies to scaleEventReceiver below.
        registerScaleReceivers();

        QNLogUtils.log(TAG, "setDataListener--设置秤事件监听");
        //判断回调中数据返回
        scaleEventReceiver = new ScaleEventReceiver(connectedDevice, currentUser, listener);

        registerUserReceivers();

    }

    /**
     * 获取SDK配置
     */
    public QNConfig getConfig() {
        // When no config is stored, a new default is returned without being saved. Changes made to
        // that object do not reach QNConfigManager unless it is passed back, for example through
        // startBleDeviceDiscovery(config, callback).
        QNConfig config = QNConfigManager.getInstance().getQNConfig();
        if (config == null) {
            return new QNConfig();
        }
        return config;
    }

    /**
     * 对体重进行单位换算
     *
     * @param weight 原单位的重量值
     * @param unit   转换后的单位常量
     * @return 单位转换值
     */
    public String convertWeightWithTargetUnit(double weight, int unit) {
        // The public unit constant is mapped by Unit.getRealUnit before formatting, the same
        // mapping connectDevice uses for the scale unit.
        return WeightUnitUtils.formatWithUnit(weight, Unit.getRealUnit(unit));
    }

    /**
     * 创建SDK使用的SDK用户对象
     *
     * @param userId    用户账号ID
     * @param height    用户身高
     * @param gender    用户性别
     * @param birthDay  用户生日
     * @param callback  结果回调
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, @NonNull QNResultCallback callback) {
        // Each shorter overload fills in defaults and delegates to the full one: athleteType 0,
        // SHAPE_NONE, GOAL_NONE, clothesWeight 0, index 0 and secret 0.
        return this.buildUser(userId, height, gender, birthDay, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0,callback);
    }

    /**
     * 创建SDK使用的SDK用户对象
     *
     * @param userId      用户账号ID
     * @param height      用户身高
     * @param gender      用户性别
     * @param birthDay    用户生日
     * @param athleteType 用户是否是运动员
     * @param callback    结果回调
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull QNResultCallback callback) {
        return this.buildUser(userId, height, gender, birthDay, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0,callback);
    }

    /**
     * 创建SDK使用的SDK用户对象
     *
     * @param userId    用户账号ID
     * @param height    用户身高
     * @param gender    用户性别
     * @param birthDay  用户生日
     * @param userShape 用户体型
     * @param userGoal  用户目标
     * @param callback  结果回调
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return this.buildUser(userId, height, gender, birthDay, 0, userShape, userGoal, 0, 0, 0,callback);
    }

    /**
     * 创建SDK使用的SDK用户对象
     *
     * @param userId      用户账号ID
     * @param height      用户身高
     * @param gender      用户性别
     * @param birthDay    用户生日
     * @param athleteType 用户是否是运动员
     * @param userShape   用户体型
     * @param userGoal    用户目标
     * @param callback    结果回调
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        return this.buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal, 0, 0, 0,callback);
    }

    /**
     * 创建SDK使用的SDK用户对象
     *
     * @param userId        用户账号ID
     * @param height        用户身高
     * @param gender        用户性别
     * @param birthDay      用户生日
     * @param athleteType   用户是否是运动员
     * @param userShape     用户体型
     * @param userGoal      用户目标
     * @param clothesWeight 衣服重量
     * @param callback      结果回调
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight,   @NonNull QNResultCallback callback) {
        return this.buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal, clothesWeight, 0, 0,callback);
    }


    /**
     * 创建SDK使用的SDK用户对象
     *
     * @param userId         用户账号ID
     * @param height         用户身高
     * @param gender         用户性别
     * @param birthDay       用户生日
     * @param athleteType    用户是否是运动员
     * @param userShape      用户体型
     * @param userGoal       用户目标
     * @param clothesWeight  衣服重量
     * @param index          用户index
     * @param secret         用户secret
     * @param callback       结果回调
     * @return QNUser
     */
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, int index, int secret, @NonNull QNResultCallback callback) {
        // Each failure reports through the callback and returns null. Success reports OK directly
        // and does not update lastStatus. Index and secret only need to be non-negative here;
        // connectWspDevice applies the narrower WSP ranges.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--callback==null");
            return null;
        }
        // notify init status failure and return
        if (!sdkInitialized) {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userShape == null) {
            QNLogUtils.error(TAG, "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userGoal == null) {
            QNLogUtils.error(TAG, "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Only the exact lowercase strings male and female pass; for example, Male is rejected.
        if (gender == null || !(gender.equals("male") || gender.equals("female"))) {
            QNLogUtils.error(TAG, "buildUser--设置gender异常;gender:" + gender);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userId == null) {
            QNLogUtils.error(TAG, "buildUser--userId==null");
            lastStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // A negative year difference means the birthday lies in the future, which is rejected. A
        // birthday in the current year gives 0 and passes.
        int age = DateUtils.getYearDifference(birthDay);
        if (age < 0) {
            QNLogUtils.error(TAG, "buildUser--设置birthDay异常;birthDay:" + DateUtils.formatDateTime(birthDay));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (athleteType != 0 && athleteType != 1) {
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // The same shape-goal check the connect methods repeat. Failing here stops a user from
        // being built that connectDevice would reject later.
        if (ShapeGoalUtils.computeShapeGoalCode(userShape, userGoal) == -1) {
            QNLogUtils.error(TAG, "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (clothesWeight < 0) {
            QNLogUtils.error(TAG,"buildUser--clothesWeight:"+clothesWeight);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (index < 0) {
            QNLogUtils.error(TAG,"buildUser--index:"+index);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (secret < 0) {
            QNLogUtils.error(TAG,"buildUser--secret:"+secret);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        QNUser user = new QNUser().initialize(userId, height, gender, birthDay, athleteType, userShape, userGoal, clothesWeight,index, secret);
        QNLogUtils.log(TAG, "构建用户:" + user);
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        return user;
    }

    /**
     * 创建SDK使用的QNBleDevice
     *
     * @param callback  结果回调
     */
    public QNBleDevice buildDevice(@NonNull BluetoothDevice bleDevice, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // Unlike the broadcast and kitchen builders, a successful build returns the device without
        // invoking the callback or touching lastStatus.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--callback==null");
            return null;
        }
        // notify init status failure and return
        if (!sdkInitialized) {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (bleDevice == null || scanRecord == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        QNBleDevice device = new QNBleDevice().buildDevice(bleDevice, rssi, scanRecord);
        if (device == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--广播数据异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        return device;
    }

    /**
     * 构建设备
     */
    public QNBleDevice buildFlutterDevice(String mac, String model) {
        // No initialisation or argument checks. The model comes first and the MAC second in the
        // initWithModel call.
        return new QNBleDevice().initWithModel(model,mac);
    }

    /**
     * 创建SDK使用的QNBleBroadcastDevice
     *
     * @param rssi      广播信号
     * @param scanData  广播数据
     * @param callback  结果回调
     */
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice bleDevice, int rssi, @NonNull byte[] scanData, @NonNull QNResultCallback callback) {
        // notify init status failure and return
        if (!sdkInitialized) {
            // Sets lastStatus explicitly to not-initialised instead of reporting whatever status
            // it held.
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // The raw advertisement bytes are parsed into a ScanRecord and wrapped with the device and
        // RSSI. ScaleBleUtils and ScanResultFilter both inspect the same ScanResult that scanning
        // would produce.
        ScanRecord scanRecord = ScanRecord.parseFromBytes(scanData);
        ScanResult result = new ScanResult(bleDevice, scanRecord, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(result);
        if (!ScaleBleUtils.isQNScale(result) || !ScanResultFilter.isQnScale(result)) {
            QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Only the broadcast single and broadcast double types pass; other recognised scales are
        // refused with a device-type error.
        if (scaleType != ScaleType.SCALE_BROADCAST_DOUBLE && scaleType != ScaleType.SCALE_BROADCAST_SINGLE) {
            QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--不是广播秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        QNBleBroadcastDevice device = new QNBleBroadcastDevice();
        device.buildData(appContext, result);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return device;
    }

    /**
     * 创建SDK使用的QNBleKitchenDevice
     *
     * @param rssi      厨房秤信号
     * @param scanData  厨房秤数据
     * @param callback  结果回调
     */
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice bleDevice, int rssi, @NonNull byte[] scanData, @NonNull QNResultCallback callback) {
        // notify init status failure and return
        if (!sdkInitialized) {
            // Same parse-and-filter steps as buildBroadcastDevice, but only
            // SCALE_BROADCAST_SINGLE_FOODIET is accepted as a kitchen device.
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        ScanRecord scanRecord = ScanRecord.parseFromBytes(scanData);
        ScanResult result = new ScanResult(bleDevice, scanRecord, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(result);
        if (!ScaleBleUtils.isQNScale(result) || !ScanResultFilter.isQnScale(result)) {
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        if (scaleType != ScaleType.SCALE_BROADCAST_SINGLE_FOODIET) {
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--不是厨房秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        QNBleKitchenDevice device = new QNBleKitchenDevice();
        device.buildData(result);
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return device;
    }

    /**
     * 注册Wi-Fi双模设备
     */
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {


        // No initialisation check is made. Type 140 is refused, and only type 100 devices that
        // support Wi-Fi continue. Any other device gets ERROR_DEVICE_TYPE.
        if (device.getDeviceType() == 140) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，该方法不支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        if (device.getDeviceType() == 100 && device.isSupportWifi()) {
            // A MAC already in registeredMacs is answered OK without another request.
            // RegisterDeviceTask receives the same list it can add to.
            if (registeredMacs.size() > 0 && registeredMacs.contains(device.getMac())) {
                lastStatus = CheckStatus.OK;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

            RegisterDeviceTask regTask = null;
            try {
                regTask = new RegisterDeviceTask(this, callback, registeredMacs);
                // The request runs on the task. The catch block covers only failures while
                // creating or starting it, and reports them as a registration error.
                regTask.execute(this.appId, device.getMac(), device.getModeId());
            } catch (Exception e) {
                e.printStackTrace();
                QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--注册请求异常：" + e.toString());
                lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            }
        } else {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--设备异常，非双模称：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
        }
    }

    /**
     * 给秤设置Wi-Fi功能
     */
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser qnUser, QNWiFiConfig config, QNResultCallback callback) {
        // Refuses type 140 and devices without Wi-Fi. When the password and SSID are valid, it
        // stores the Wi-Fi config on connectionReceiver and then runs the normal connectDevice.
        if (device.getDeviceType() == 140) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，该方法不支持wsp双模秤：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        if (!device.isSupportWifi()) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，非双模称：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        if (config.checkPWDVail() && config.checkSSIDVail()) {
            // The config is stored before connectDevice validates anything else, so it stays on
            // the receiver even if that connect is then refused.
            connectionReceiver.setWifiConfig(config);
            connectDevice(device, qnUser, callback);
        } else {
            callback.onResult(CheckStatus.ERROR_WIFI_PARAMS.getCode(), CheckStatus.ERROR_WIFI_PARAMS.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误：" + CheckStatus.ERROR_WIFI_PARAMS.getMsg());
        }


    }

    /**
     * Holds QNBleApi through WeakTargetAsyncTask's weak target, so a pending task does not keep
     * the instance alive on its own. All of initFromStoredFile, including the possible server
     * request, runs in the background step, and the init callback is invoked from there.
     */
    private static class DataFileTask extends WeakTargetAsyncTask<String, Integer, Void, QNBleApi> {

        public DataFileTask(QNBleApi context) {
            super(context);
        }


        @Override
        protected void onPreTarget(QNBleApi context) {


        }

        @Override
        protected Void runInBackground(QNBleApi context, String... params) {
            String fileData = params[0];

            // Skips the work when the path is empty or initCallback has already been cleared. In
            // that case it only logs, and the caller is never told.
            if (!TextUtils.isEmpty(fileData) && context.initCallback != null) {
                context.initFromStoredFile(params[0], false, context.initCallback);
            } else {
                QNLogUtils.logAndWrite("QNAsyncTask","doInBackground中数据异常:"+fileData);
            }
            return null;
        }

        @Override
        protected void onPostTarget(QNBleApi context, Void result) {


            // Cleared after the background step, so a later initialisation must supply a new
            // callback through initSdk.
            context.initCallback = null;
        }

    }

    /**
     * Requires initialisation. The title and content are then stored on the instance and OK is
     * reported.
     */
    public void setNotificationInfo(@NonNull String notificationTitle, @NonNull String notificationContent, @NonNull QNResultCallback callback) {
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--callback==null");
            return;
        }
        // notify init status failure and return
        if (!sdkInitialized) {
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.log(TAG, "setNotificationInfo--" + lastStatus.getMsg());
            return;
        }

        this.notificationTitle = notificationTitle;
        this.notificationContent = notificationContent;
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    public void setLogListener(final QNLogListener listener) {

        // The wrapper is installed even when listener is null; in that case logs are just dropped.
        // maxFileSave returns 1 to QNExternalLogManager.
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public int maxFileSave() {
                return 1;
            }

            @Override
            public void onExternalLog(String log) {
                if (null != listener) {
                    listener.onLog(log);
                }
            }
        });
    }


    /**
     * Runs the same argument, listener, gender and shape-goal checks as connectDevice and records
     * the device and user on the receivers. It starts no service and skips the connection-state
     * and Bluetooth checks. The resulting BleScale and BleUser go into a QNBleProtocolHandler that
     * the caller drives through the delegate.
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user, QNBleProtocolDelegate delegate, @NonNull QNResultCallback callback) {
        QNLogUtils.error(TAG, "buildProtocolHandler---------------");
        // notify init status failure and return
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (device == null || device.getMac() == null || device.getMac().isEmpty()) {
            QNLogUtils.error(TAG, "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (user == null) {
            QNLogUtils.error(TAG, "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (delegate == null) {
            QNLogUtils.error(TAG, "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleDataReceiver == null) {
            QNLogUtils.error(TAG, "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleEventReceiver == null) {
            QNLogUtils.error(TAG, "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            QNLogUtils.error(TAG, "buildProtocolHandler--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        connectedDevice = device;
        currentUser = user;
        if (scaleDataReceiver != null) {

            scaleDataReceiver.setDevice(device);
            scaleDataReceiver.setUser(user);
        }

        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(user);
        }

        //设置需要使用的单位
        QNConfig config = QNConfigManager.getInstance().getQNConfig();
        int bleUnit = Unit.getRealUnit(config == null ? 0 : config.getUnit());
        BleScaleConfig scaleConfig = new BleScaleConfig();
        scaleConfig.setScaleUnit(bleUnit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        //体脂测试配置信息
        BleScale bleScale = new BleScale();
        int protocol = ShapeGoalUtils.computeShapeGoalCode(user.getUserShape(), user.getUserGoal());
        if (protocol == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLogUtils.log(TAG, "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
            return null;
        }
        if (protocol == 0 || protocol == 10) {
            protocol = device.getProtocol();
        }
        bleScale.setAlgorithm(protocol);
        //秤信息
        bleScale.setMac(device.getMac());
        // Only BLE-double or BLE-default is chosen here, with no broadcast or WSP categories,
        // because the handler works over BLE.
        if (device.isSupportWifi()) {
            bleScale.setScaleCategory(ScaleType.SCALE_BLE_DOUBLE);
        } else {
            bleScale.setScaleCategory(ScaleType.SCALE_BLE_DEFAULT);
        }
        bleScale.setModelId(device.getModeId());

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        return new QNBleProtocolHandler(bleScale, bleUser, delegate, appContext);
    }

    /**
     * 生成测量结果
     *
     * @param qnUser
     * @param modelId
     * @param weight
     * @param resistance50
     * @param resistance500
     * @param heartRate
     * @param hmac
     * @param measureTime
     * @return 校验不通过时返回null
     */
    public QNScaleData generateScaleData(@NonNull QNUser qnUser, String modelId, double weight, int resistance50, int resistance500, int heartRate, String hmac, Date measureTime) {
        // Decrypts hmac to JSON and requires its model_id, weight, measure_time, heart_rate and
        // both resistances to match the arguments. On success it builds the result through
        // QNScaleStoreData; any mismatch, bad hmac or JSON error gives null.
        QNScaleStoreData storeData = new QNScaleStoreData();
        final String dataJson = EncryptUtils.decrypt(hmac);
        QNLogUtils.error("dataJson=", dataJson);
        if (null == dataJson) {
            QNLogUtils.logAndWrite(TAG, "hmac 不合法，无法进行解析");
            return null;
        }
        String modelIdData;
        double weightData;
        Object measureTimeData;
        int resistanceData;
        int secResistanceData;
        int heartRateData;
        try {
            JSONObject jsonObject = new JSONObject(dataJson);
            modelIdData = jsonObject.getString("model_id");
            weightData = jsonObject.getDouble("weight");
            measureTimeData = jsonObject.get("measure_time");
            resistanceData = jsonObject.getInt("resistance_50");
            secResistanceData = jsonObject.getInt("resistance_500");
            heartRateData = jsonObject.getInt("heart_rate");

            //对比数据
            if (weightData != weight) {
                QNLogUtils.logAndWrite(TAG, "体重不一致,weight=" + weight + ",hWeight=" + weightData);
                return null;
            }


            String measureTimeStr;
            // A string measure_time is compared with measureTime formatted as yyyy-MM-dd HH:mm:ss
            // in the default time zone. Otherwise whole seconds are compared, for example
            // 5,000,123 ms becomes 5000.
            if (measureTimeData instanceof String) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                measureTimeStr = format.format(measureTime);
            } else {
                measureTimeStr = String.valueOf(measureTime.getTime() / 1000);
            }

            if (!String.valueOf(measureTimeData).equalsIgnoreCase(measureTimeStr)) {
                QNLogUtils.logAndWrite(TAG, "上传时间不一致,measureTime=" + measureTimeStr + ",hMeaureTime=" + measureTimeData);
                return null;
            }

            if (TextUtils.isEmpty(modelIdData) || !modelIdData.equals(modelId)) {
                QNLogUtils.logAndWrite(TAG, "服务器返回设备型号为空或者与modelId不一致,hModel_id=" + modelIdData + "modeId： " + modelId);
                return null;
            }

            if (heartRateData != heartRate) {
                QNLogUtils.logAndWrite(TAG, "心率不一致,heartRate=" + heartRate + ",hHeartRate=" + heartRateData);
                return null;
            }

            //阻抗误差在允许范围内（误差范围小于0.5欧姆）
            if (Math.abs(resistance50 - resistanceData) > 0.5 || Math.abs(resistance500 - secResistanceData) > 0.5) {
                QNLogUtils.logAndWrite(TAG, "阻抗不一致,resistance=" + resistance50 + ",hResistance_50=" + resistanceData);
                QNLogUtils.logAndWrite(TAG, "阻抗不一致,secResistance=" + resistance500 + ",hResistance_500=" + secResistanceData);
                return null;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "generateScaleData 加密字符串解析错误:" + e.getMessage());
            return null;
        }

        QNBleDevice bleDevice = new QNBleDevice().initWithModel(modelId, hmac);
        storeData.setUser(qnUser);
        storeData.setWeight(weight);
        // The two resistances are recombined before storing. For resistance50 = 500 and
        // resistance500 = 450, this field gets 3*450 - 1.5*500 = 600 and the next gets 1.5*500 -
        // 450 = 300, each rounded half-up to an int.
        storeData.setResistance50(new BigDecimal(String.valueOf((3 * resistance500 - 1.5 * resistance50))).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        storeData.setResistance500(new BigDecimal(String.valueOf((1.5 * resistance50 - resistance500))).setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
        storeData.setHeartRate(heartRate);
        storeData.setBleDevice(bleDevice);

        return storeData.generateScaleData();

    }

    /**
     * 获取蓝牙当前状态
     * <p>
     * QNBluetoothSystemStateAvailable: 蓝牙可用
     * QNBluetoothSystemStateUnAuthorized: 未授权，此时无法使用
     * QNBluetoothSystemStateUnsupported: 设备不支持，此时无法使用
     * QNBluetoothSystemStatePoweredOff: 蓝牙关闭
     * QNBluetoothSystemStatePoweredUnknown: 其他蓝牙内部状态
     * </p>
     *
     * @return QNBLEState
     */
    public int getCurSystemBleState() {
        // 检测蓝牙4.0是否可用
        if (!BleUtils.isSupportBLE(appContext)) {
            // Returns the QNBLEState ordinal rather than the enum. Checks BLE support, then the
            // BLUETOOTH permission, then the adapter state. Any adapter state other than on or
            // off, such as turning on, maps to Unknown.
            return QNBLEState.Unsupported.ordinal();
        }

        if (!BleUtils.hasPermission(appContext, Manifest.permission.BLUETOOTH)) {
            return QNBLEState.Unauthiorized.ordinal();
        }

        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(appContext);
        if (adapter.getState() == BluetoothAdapter.STATE_ON) {
            return QNBLEState.PoweredOn.ordinal();
        }

        if (adapter.getState() == BluetoothAdapter.STATE_OFF) {
            return QNBLEState.PoweredOff.ordinal();
        }

        return QNBLEState.Unknown.ordinal();
    }

    /**
     * Holds the context only weakly. handleMessage does nothing beyond the null check, so the
     * handler serves just for postDelayed in disconnectByMac and as the thread handle given to
     * DeviceReceiver.
     */
    private static class ContextHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public ContextHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        public void handleMessage(Message msg) {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }


        }
    }

    /**
     * Lazy holder for the singleton. The lint suppression covers the static field that keeps the
     * instance and its application context.
     */
    @SuppressLint("StaticFieldLeak")
    private static class BleApiHolder {
        private static QNBleApi instance;

        /**
         * Builds the instance only while none exists. Its constructor keeps the application
         * context, not the one passed by the first caller.
         */
        private static void createInstance(Context context) {
            if (null == instance) {
                instance = new QNBleApi(context);
            }
        }
    }

}
