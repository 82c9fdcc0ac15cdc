/*
 * Serves as the single entry point of a Bluetooth body-scale SDK, covering setup, scanning,
 * building users and devices, and connecting. initSdk decrypts and parses a config file on a
 * background task, checks the appId and package name, and may verify online, at most once per 30
 * minutes; the server reply is cached to a local file and read back through the same path. Public
 * calls report through QNResultCallback using the code and message in the shared static
 * checkStatus, and most refuse to run until hasInitSuc is true. Scan, connection and measurement
 * events arrive through LocalBroadcastManager receivers registered here. Callers should run
 * initSdk first, then set the discovery and data listeners, then scan, build a user and connect.
 */
package com.yolanda.health.qnblesdk.out;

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
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.yolanda.health.qnblesdk.bean.FileData;
import com.yolanda.health.qnblesdk.config.QNConfigManager;
import com.yolanda.health.qnblesdk.config.Unit;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.constant.QNUnit;
import com.yolanda.health.qnblesdk.constant.UserGoal;
import com.yolanda.health.qnblesdk.constant.UserShape;
import com.yolanda.health.qnblesdk.listener.BaseBleApi;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.listener.QNBleProtocolDelegate;
import com.yolanda.health.qnblesdk.listener.QNLogListener;
import com.yolanda.health.qnblesdk.listener.QNResultCallback;
import com.yolanda.health.qnblesdk.listener.QNScaleDataListener;
import com.yolanda.health.qnblesdk.receiver.BleEventReceiver;
import com.yolanda.health.qnblesdk.receiver.DataEventReceiver;
import com.yolanda.health.qnblesdk.receiver.DeviceReceiver;
import com.yolanda.health.qnblesdk.utils.QNDateUtils;
import com.yolanda.health.qnblesdk.utils.QNFileDataUtils;
import com.yolanda.health.qnblesdk.utils.QNFileUtils;
import com.yolanda.health.qnblesdk.utils.QNJsonUtils;
import com.yolanda.health.qnblesdk.utils.QNNetUtils;
import com.yolanda.health.qnblesdk.utils.QNNumberUtils;
import com.yolanda.health.qnblesdk.utils.QNScaleUtils;
import com.yolanda.health.qnblesdk.utils.QNSpUtils;
import com.yolanda.health.qnblesdk.utils.SelfMethodUtils;
import com.yolanda.health.qnblesdk.utils.WeakAsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 设备搜索及连接
 */

public class QNBleApi implements BaseBleApi, QNUnit {
    /**
     * Log tag used by most messages written from this class.
     */
    private static final String TAG = "QNBleApi";
    /**
     * 扫描标识
     */
    public static final String SCAN_ID = "qn-sdk-scan";

    /**
     * Shared result slot that every callback reads its code and message from, so the value seen is
     * whatever the last check wrote. It starts as ERROR_NOT_INIT_SDK, so calls made before any
     * init report that status.
     */
    static CheckStatus checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    /**
     * Set to true only in finishCheck, after offlineCheck has produced OK. offlineCheck clears it
     * first, so each new validation starts from false.
     */
    static boolean hasInitSuc = false;

    /**
     * Application context, stored so the singleton never holds an Activity.
     */
    private Context mContext;
    /**
     * Preferences helper; onlineCheck keys the time of the last online check by appId here.
     */
    private QNSpUtils mQNSpUtils;
    /**
     * Handler for the delayed runnables in startBleDeviceDiscovery and disconnectDev.
     */
    private QNHandler mQNHandler;
    /**
     * Notification title and content stored by setNotificationInfo once init has succeeded.
     */
    private String notifyTitle = "";
    private String notifyContent = "";
    /**
     * Holds the init callback while QNAsyncTask runs. doInBackground reads it and onPostExecute
     * clears it.
     */
    private QNResultCallback mInitBack;
    /**
     * appId from the latest initSdk call. decodeFileData compares it ignoring case with the file's
     * appId, and offlineCheck compares it exactly.
     */
    private String mAppId;
    /**
     * Rebuilt from the file's comma-separated package list on each decode. An empty list makes
     * offlineCheck accept any package.
     */
    private List<String> acceptPackageNameList = new ArrayList<>();
    /**
     * User from the last connectDevice or buildProtocolHandler call, passed to a new
     * DataEventReceiver.
     */
    private QNUser mCurUser;
    /**
     * Discovery listener. startBleDeviceDiscovery needs both this and mDeviceReceiver to be
     * non-null.
     */
    private QNBleDeviceDiscoveryListener mScanStatusListener;
    /**
     * Receiver for scan broadcasts; replaced or removed by setBleDeviceDiscoveryListener.
     */
    private DeviceReceiver mDeviceReceiver;
    /**
     * Receiver for adapter and connection broadcasts, created by registerBleReceiver during
     * initSdk.
     */
    private BleEventReceiver mBleEventReceiver;
    /**
     * Receiver for weight, real-time, stored and battery data. connectDevice and
     * buildProtocolHandler refuse to run while it is null.
     */
    private DataEventReceiver mDataEventReceiver;
    /**
     * 已注册的双模秤mac
     */
    private List<String> registerDevice = new ArrayList<>();
    /**
     * 当前连接的设备，默认为null，断开连接后置为null
     */
    private QNBleDevice mCurDevice;

    /**
     * The implicit no-argument Handler constructor binds this handler to the Looper of the thread
     * that first calls getInstance, so posted runnables run on that thread. handleMessage only
     * checks the weak context and does nothing more; the handler is used just for postDelayed.
     */
    private static class QNHandler extends Handler {
        private final WeakReference<Context> contextWeakReference;

        /**
         * A weak reference lets the context be collected even while the handler lives on.
         */
        public QNHandler(Context context) {
            this.contextWeakReference = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextWeakReference.get();
            if (context == null) {
                return;
            }
        }
    }

    /**
     * Runs file loading and validation away from the caller. params[0] is the absolute path of the
     * config file, and the owning QNBleApi is passed into each step by WeakAsyncTask.
     */
    private static class QNAsyncTask extends WeakAsyncTask<String, Integer, Void, QNBleApi> {

        public QNAsyncTask(QNBleApi qnBleUtils) {
            super(qnBleUtils);
        }

        @Override
        protected void onPreExecute(QNBleApi qnBleUtils) {

        }

        @Override
        protected Void doInBackground(QNBleApi qnBleUtils, String... params) {
            // If the path is empty or no init callback is waiting, it only logs, and the caller
            // never gets a result.
            if (TextUtils.isEmpty(params[0]) || qnBleUtils.mInitBack == null) {
                QNLogUtils.logAndWrite("QNAsyncTask", "doInBackground中数据异常:" + params[0]);
                return null;
            }
            // isLocal is false here, so decodeFileData may go online when the file's server type
            // is 0.
            qnBleUtils.loadDataAndCheck(params[0], false, qnBleUtils.mInitBack);
            return null;
        }

        @Override
        protected void onPostExecute(QNBleApi qnBleUtils, Void result) {
            // Clears the stored callback so a finished init does not keep it alive.
            qnBleUtils.mInitBack = null;
        }
    }

    /**
     * Installs a default QNConfig, so getQNConfig stays non-null unless something else replaces
     * it.
     */
    private QNBleApi(Context context) {
        mContext = context.getApplicationContext();
        mQNHandler = new QNHandler(context.getApplicationContext());
        mQNSpUtils = QNSpUtils.initInstance(context.getApplicationContext());
        QNConfigManager.getInstance().setQNConfig(new QNConfig());
    }

    /**
     * SDK单例
     *
     * @param context
     * @return QNBleApi
     */
    public static QNBleApi getInstance(Context context) {
        // Every call goes through the holder, but only the first context is used to create the
        // instance.
        QNBleApiSingletonHolder.init(context.getApplicationContext());
        return QNBleApiSingletonHolder.instance;
    }

    @SuppressLint("StaticFieldLeak")
    private static class QNBleApiSingletonHolder {
        private static QNBleApi instance;

        /**
         * Creates the instance only when none exists. Later calls keep the existing one.
         */
        private static void init(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }

    /**
     * Each call replaces mBleEventReceiver with a fresh instance and registers it for adapter
     * state changes and the connection, error, discovery, ready and timeout actions.
     */
    private void registerBleReceiver() {
        mBleEventReceiver = new BleEventReceiver();
        IntentFilter filterEvent = new IntentFilter();
        filterEvent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filterEvent.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filterEvent.addAction("com.dravanex.ble.BROADCAST_ERROR");
        filterEvent.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        filterEvent.addAction("com.dravanex.ble.DEVICE_READY");
        filterEvent.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mBleEventReceiver, filterEvent);
    }

    /**
     * Precondition: setDataListener assigns mDataEventReceiver just before this call.
     * Connection-state broadcasts go to this receiver as well as to the BLE event receiver.
     */
    private void registerDataReceiver() {
        IntentFilter filterSrv = new IntentFilter();
        filterSrv.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filterSrv.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        filterSrv.addAction("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        filterSrv.addAction("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        filterSrv.addAction("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDataEventReceiver, filterSrv);
    }

    /**
     * 初始化SDK
     *
     * @param appId         设置appId
     * @param firstDataFile 设置硬件配置文件SdkInfo的路径
     * @param callback      初始化结果回调
     */
    @Override
    public void initSdk(@NonNull String appId, @NonNull String firstDataFile, @NonNull QNResultCallback callback) {
        // Checks run in this order: callback, appId, file path, then BLE support. Each failure
        // writes checkStatus and reports it at once, except a null callback, which is only logged.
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

        // Devices without BLE fail here, before anything is stored or any task starts.
        if (!BleUtils.isSupportBLE(mContext)) {
            checkStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }

        // Must be set before the task runs, because decodeFileData and offlineCheck compare
        // against it.
        mAppId = appId;
        try {
            // The result arrives later from the background task. The catch only covers a failure
            // to start the task.
            mInitBack = callback;
            new QNAsyncTask(this).execute(firstDataFile);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "读取文件数据异常：" + e.toString());
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
        //加入蓝牙是否开启或者连接广播
        registerBleReceiver();
    }

    /**
     * Reads a config file and passes its contents to decodeFileData. It is used for the caller's
     * file (isLocal false) and for the cached SDK file (isLocal true). A missing file, a null read
     * and an empty read all report ERROR_FIRST_DATA_FILE_URI.
     */
    private void loadDataAndCheck(@NonNull String firstDataFilePath, boolean isLocal, QNResultCallback callback) {
        boolean isExists = QNFileUtils.isFileExists(mContext, firstDataFilePath);
        if (!isExists) {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFilePath);
            checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        // Synchronous read, which is why initSdk runs this path on QNAsyncTask.
        String data = QNFileUtils.readSyncFileData(mContext, firstDataFilePath);
        QNLogUtils.log(TAG, "initSdk--初始化文件读取数据:" + data + "；isLocal：" + isLocal);
        if (data == null) {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误");
            checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (data.isEmpty()) {
            QNLogUtils.error(TAG, "initSdk--初始化文件读取数据异常,数据为空");
            checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        decodeFileData(data, isLocal, callback);
    }

    /**
     * 初始化SDK
     *
     * @param appId         设置appId
     * @param uri           设置硬件配置文件SdkInfo的uri
     * @param callback      初始化结果回调
     */
    @Override
    public void initSdk(@NonNull String appId, @NonNull URI uri, @NonNull QNResultCallback callback) {
        // Same flow as the path overload, except that the URI is first turned into a file path.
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
        if (uri == null) {
            QNLogUtils.error(TAG, "initSdk--uri为null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        // BLE support is checked before mAppId is stored, so a failed check leaves the previous
        // appId in place.
        if (!BleUtils.isSupportBLE(mContext)) {
            checkStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "initSdk--手机设备不支持蓝牙BLE");
            return;
        }


        mAppId = appId;
        //由uri得到文件路径,设为firstDataFilePath
        try {
            // new File(URI) throws IllegalArgumentException for a URI that is not an absolute,
            // hierarchical file URI. The catch below reports that as ERROR_ILLEGAL_ARGUMENT.
            File firstFile = new File(uri);
            String firstDataFile = firstFile.getAbsolutePath();
            mInitBack = callback;
            new QNAsyncTask(this).execute(firstDataFile);
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "uri异常：" + e.toString());
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
        //加入蓝牙是否开启或者连接广播
        registerBleReceiver();
    }

    /**
     * Decrypts the file text, parses it into FileData, and then checks, in order, the cached-file
     * freshness, the appId, and the package list. It then publishes the data, and either goes
     * online or finishes with the offline check.
     */
    private void decodeFileData(String decodeData, boolean isLocal, QNResultCallback callback) {
        String data = EncryptUtils.decrypt(decodeData);
        QNLogUtils.companyLog(TAG, "decodeFileData：" + data);
        FileData fileData = QNJsonUtils.getFileDataByJsonStr(data);
        if (fileData == null) {
            QNLogUtils.logAndWrite(TAG, "decodeFileData--解析出来的数据异常：" + data);
            checkStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        QNLogUtils.companyLog(TAG, "decodeFileData--fileData：" + fileData);
        // For the cached file only: if the data already loaded is newer, or belongs to another
        // appId, the cached file is ignored and the check finishes with the current state.
        // Example: a loaded timestamp of 200 against a cached value of 100 skips the cache.
        if (isLocal && (QNFileDataUtils.updateTimeStamp > fileData.getUpdateTimeStamp()
                || !QNFileDataUtils.appId.equals(fileData.getAppId()))) {
            finishCheck(callback);
            return;
        }
        // Compared ignoring case here, while offlineCheck compares exactly. So "Abc" passes this
        // step but offlineCheck then reports ERROR_INVALIDATE_APP_ID against a file holding "abc".
        if (!mAppId.equalsIgnoreCase(fileData.getAppId())) {
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        //检查内部包名接入校验
        if (!TextUtils.isEmpty(fileData.getPackageNameArray()) && (!fileData.getPackageNameArray().contains(mContext.getPackageName()))) {
            checkStatus = CheckStatus.ERROR_PACKAGE_NAME;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        // Publishes the parsed data to static state, which offlineCheck reads for the appId.
        QNFileDataUtils.initFileData(fileData);
        //进行联网校验
        boolean isOnline = fileData.getServerType() == 0 && !isLocal;
        // Cleared before refilling, so an old package list never survives a new file.
        acceptPackageNameList.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            acceptPackageNameList.addAll(Arrays.asList(fileData.getPackageNameArray().split(",")));
        }
        // Either branch ends with the callback called, unless a cached-file read fails first, in
        // which case loadDataAndCheck reports that failure instead.
        if (isOnline) {
            QNLogUtils.log("decodeFileData--联网检查配置文件合法性");
            onlineCheck(mAppId, callback);
        } else {
            finishCheck(callback);
            QNLogUtils.log("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * The final step of every successful validation path. It turns checkStatus into hasInitSuc and
     * passes the result on. On success it also installs a default scan config before reporting.
     */
    private void finishCheck(QNResultCallback callback) {
        //本地与联网都要走
        offlineCheck(mAppId);
        if (checkStatus.equals(CheckStatus.OK)) {
            ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
            hasInitSuc = true;
            if (callback != null) {
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
            QNLogUtils.log(TAG, "包名校验成功");
        } else {
            hasInitSuc = false;
            if (callback != null) {
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
            QNLogUtils.log(TAG, "包名校验失败：" + checkStatus.getMsg());
        }
    }

    /**
     * Checks the appId with the server, at most once per 30 minutes per appId. Example: last check
     * at T and now T+10 min gives 600000 < 1800000, so the cached SDK file is read instead; a
     * missing cache then reports ERROR_FIRST_DATA_FILE_URI.
     */
    private void onlineCheck(String appId, QNResultCallback callback) {
        long curTime = System.currentTimeMillis();
        long lastTime = mQNSpUtils.getLong(appId, 0);
        if ((curTime - lastTime) < 30 * 60 * 1000) {//30分钟内只进行一次联网校验
            loadDataAndCheck(QNFileUtils.getSdkFilePath(mContext), true, callback);
            return;
        }
        try {
            // A blocking network call. It is reached from QNAsyncTask, so it does not run on the
            // caller's thread.
            String jsonString = QNNetUtils.syncCheckAppId(appId);
            String json = EncryptUtils.decrypt(jsonString);
            QNLogUtils.companyLog(TAG, "请求结果:", json);
            JSONObject jsonObject = new JSONObject(json);
            String code = jsonObject.getString("code");
            // Server code 50000 rejects the appId outright. 20001 is turned into an exception so
            // the catch falls back to the cache. Any other code is treated as fresh config data.
            if (code.equalsIgnoreCase("50000")) {
                checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            } else if (code.equalsIgnoreCase("20001")) {
                QNLogUtils.logAndWrite(TAG, "请求服务器数据时，服务器提示频繁");
                throw new Exception("请求服务器数据时，服务器提示频繁");
            } else {//更新配置数据
                //更新时间戳
                mQNSpUtils.putLong(appId, System.currentTimeMillis());
                // The timestamp is saved before the write, so a failed write still blocks the next
                // online attempt for 30 minutes. The raw reply, still encrypted, is written so
                // loadDataAndCheck can decrypt it like the original file.
                boolean isSuc = QNFileUtils.writerDataToFile(mContext, jsonString);
                if (!isSuc) {
                    QNLogUtils.logAndWrite(TAG, "写文件到本地时出错");
                    throw new Exception("写文件到本地时出错");
                }
                //重新从本地文件读取数据
                loadDataAndCheck(QNFileUtils.getSdkFilePath(mContext), true, callback);
            }
        } catch (Exception e) {
            // Catches network, JSON and the two errors thrown above alike, then falls back to the
            // cache or to the data already loaded.
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "请求异常" + e.getLocalizedMessage());
            //如果发生异常，检查本地文件是否已经存在,存在用本地的
            boolean hasSdkFile = QNFileUtils.isSdkFileExist(mContext);
            // Without a cache, the check finishes using the data initFileData already published
            // from the caller's file.
            if (!hasSdkFile) {//本地没有缓存文件，直接走兜底措施
                QNLogUtils.log(TAG, "在线模式，请求设备信息没有成功过；initSdk--" + e.toString());
                finishCheck(callback);
                return;
            }
            loadDataAndCheck(QNFileUtils.getSdkFilePath(mContext), true, callback);
        }
    }

    /**
     * The last check shared by all init paths. It never calls the callback; it only sets
     * checkStatus for finishCheck to read. An exact appId match is required. After that, an empty
     * package list gives OK, otherwise the app's package must equal one entry.
     */
    private void offlineCheck(String appId) {
        //最后离线校验appId及包名
        hasInitSuc = false;
        String curAppId = QNFileDataUtils.appId;
        if (appId == null || !appId.equals(curAppId)) {//传入appid是否等于文件中的appId
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        }
        if (acceptPackageNameList.isEmpty()) {
            checkStatus = CheckStatus.OK;
            return;
        }
        String packageName = mContext.getPackageName();
        for (String pn : acceptPackageNameList) {
            if (pn.equals(packageName)) {
                checkStatus = CheckStatus.OK;
                return;
            }
        }
        checkStatus = CheckStatus.ERROR_PACKAGE_NAME;
    }

    /**
     * 开始设备的扫描
     *
     * @param callback 结果回调
     */
    @Override
    public void startBleDeviceDiscovery(@NonNull QNResultCallback callback) {
        // Order: callback, init, listener, then BLE checks. On success the scan and the OK result
        // are deferred 200 ms.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--callback为null");
            return;
        }

        // Reports whatever status left init unfinished, without changing it.
        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        // Needs setBleDeviceDiscoveryListener first. A listener that was later cleared leaves
        // mDeviceReceiver null and fails here.
        if (mScanStatusListener == null || mDeviceReceiver == null) {
            checkStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }

        // checkBle has already reported its own failure to the callback.
        if (!checkBle(callback)) {
            QNLogUtils.log(TAG, "startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }

        // Runs on the handler's thread after 200 ms, so OK is delivered late and on that thread,
        // not on the caller's.
        mQNHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isNotCheckGPS = false;

                QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();

                if (null != qnConfig) {
                    isNotCheckGPS = qnConfig.isNotCheckGPS();
                    // With enhanced broadcast enabled, advertising starts alongside scanning using
                    // the configured unit.
                    if (qnConfig.isEnhanceBleBroadcast()) {
                        advertise(qnConfig);
                    }
                }

                // The overload taking a flag is used only when GPS checks are off. Otherwise the
                // default overload is called.
                if (isNotCheckGPS) {
                    BleScanService.startScan(mContext, SCAN_ID, isNotCheckGPS);
                } else {
                    BleScanService.startScan(mContext, SCAN_ID);
                }
                QNLogUtils.log(TAG, "startBleDeviceDiscovery--开始蓝牙扫描");
                checkStatus = CheckStatus.OK;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
        }, 200);
    }

    /**
     * Advertising is skipped below API 21. Start success and failure callbacks are both empty, so
     * the caller never hears the result. The configured unit is converted to the broadcast form
     * before it is sent.
     */
    private void advertise(QNConfig qnConfig) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {

                }

                @Override
                public void onStartFailure() {

                }
            }).advertise(mContext, "00:00:00:00:00:00", "0000", UnitTransform.bleToBroadcast(qnConfig.getUnit()));
        }
    }

    /**
     * API 21 or higher only, matching advertise. Stops advertising through the same manager.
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
            }).stop(mContext);
        }
    }

    /**
     * Returns true only if every required condition holds. On false it has already written
     * checkStatus and called the callback. Checks run in order: BLE support, adapter enabled, then
     * location permission unless the config disables GPS checks.
     */
    private boolean checkBle(@NonNull QNResultCallback callback) {
        if (!BleUtils.isSupportBLE(mContext)) {
            checkStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "checkBle--不支持蓝牙BLE");
            return false;
        }

        if (!BleUtils.isEnable(mContext)) {
            checkStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "checkBle--没有开启蓝牙");
            return false;
        }

        //配置中可关闭定位检查
        boolean isNotCheckGPS = false;

        QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();

        if (null != qnConfig) {
            isNotCheckGPS = qnConfig.isNotCheckGPS();
        }

        if (!isNotCheckGPS) {
            //有定位权限
            if (!BleUtils.hasLocationPermission(mContext)) {
                checkStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                QNLogUtils.error(TAG, "checkBle--没有定位权限");
                return false;
            }

            //开启定位
            if (!BleUtils.isLocationOpen(mContext)) {
                // A disabled location service is only logged, and true is still returned, so
                // scanning goes ahead and may find nothing.
                QNLogUtils.error(TAG, "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        return true;
    }

    /**
     * 设置扫描的结果监听
     *
     * @param listener 监听
     */
    @Override
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        // A null listener stops scanning and unregisters the receiver. mScanStatusListener keeps
        // its old value, but the null receiver still blocks startBleDeviceDiscovery.
        if (listener == null) {
            if (mDeviceReceiver != null) {
                mDeviceReceiver.stopScan();
                try {
                    LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDeviceReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mDeviceReceiver = null;
            }
            QNLogUtils.error(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }
        // The old receiver is unregistered before it is replaced, so scan events are not delivered
        // twice.
        if (mDeviceReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDeviceReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mScanStatusListener = listener;

        // The receiver gets the handler and context as well as the listener.
        mDeviceReceiver = new DeviceReceiver(listener, mQNHandler, mContext);

        //注册扫描广播
        IntentFilter filterDev = new IntentFilter();
        // Registers for device appearance, scan start, scan stop and scan failure.
        filterDev.addAction("action_device_appear");
        filterDev.addAction("action_start_scan");
        filterDev.addAction("action_stop_scan");
        filterDev.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDeviceReceiver, filterDev);
        QNLogUtils.log(TAG, "setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }

    /**
     * 结束扫描
     *
     * @param callback 结果回调
     */
    @Override
    public void stopBleDeviceDiscovery(QNResultCallback callback) {
        // Has no init check. Advertising stops only if enhanced broadcast is on, matching where
        // startBleDeviceDiscovery started it.
        QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
        if (null != qnConfig) {
            if (qnConfig.isEnhanceBleBroadcast()){
                stopAdvertise();
            }
        }

        if (mDeviceReceiver != null) {
            mDeviceReceiver.stopScan();
            QNLogUtils.log(TAG, "stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        if (callback == null) {
            QNLogUtils.log(TAG, "stopBleDeviceDiscovery--callback==null");
            return;
        }
        // checkStatus is not reset here, so the callback may get an error code left by an earlier
        // call.
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
    }

    /**
     * 连接设备解析数据
     *
     * @param device   设备
     * @param qnUser   用户对象
     * @param callback 连接结果回调
     */
    @Override
    public void connectDevice(@NonNull QNBleDevice device, @NonNull QNUser qnUser, @NonNull QNResultCallback callback) {
        // Check order: callback, init, device and mac, user, data listener, connection state, BLE.
        // After that it builds the scale settings and starts a service. OK means only that the
        // service started, not that the device connected.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--callback==null");
            return;
        }

        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.log(TAG, "connectDevice--" + checkStatus.getMsg());
            return;
        }

        if (device == null || device.getMac() == null || device.getMac().isEmpty()) {//判断device的空，mac的空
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

        // setDataListener must have been called with a non-null listener before connecting.
        if (mDataEventReceiver == null) {
            QNLogUtils.error(TAG, "connectDevice--mDataEventReceiver==null");
            checkStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        // By the inline notes, status 2 means connecting and 1 means connected. Any other value
        // lets the connect go ahead and clears mCurDevice first.
        if (mBleEventReceiver != null) {
            int curStatus = mBleEventReceiver.getCurStatus();
            if (curStatus == 2) {//正在连接，不能再进行连接
                QNLogUtils.error(TAG, "connectDevice--STATE_CONNECTING");
                checkStatus = CheckStatus.ERROR_CONNECT_WHEN_CONNECTING;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            } else if (curStatus == 1) {//已经连接
                QNLogUtils.error(TAG, "connectDevice--STATE_CONNECTED");
                checkStatus = CheckStatus.ERROR_CONNECT_WHEN_HAS_CONNECTED;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            mCurDevice = null;
        }

        if (!checkBle(callback)) {
            return;
        }
        // A null BleUser is reported as a gender error.
        BleUser user = qnUser.getBleUser(qnUser);
        if (user == null) {//合理上这里不应该为null
            QNLogUtils.error("QNUser", "connectDevice--qnUser中的性别设置异常");
            checkStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // Recorded so disconnectDev can check the mac and the receivers can tag their events.
        mCurDevice = device;//记录当前设备及用户，断开连接时需要
        mCurUser = qnUser;
        if (mBleEventReceiver != null) {
            mBleEventReceiver.setCurDevice(device);
        }
        if (mDataEventReceiver != null) {
            mDataEventReceiver.setCurDevice(device);
            mDataEventReceiver.setCurUser(qnUser);
        }
        //设置单位
        QNConfig config = QNConfigManager.getInstance().getQNConfig();
        // A null config falls back to unit 0 before getRealUnit maps it.
        int unit = Unit.getRealUnit(config == null ? 0 : config.getUnit());

        BleScaleConfig bleScaleConfig = new BleScaleConfig();
        bleScaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);

        BleScale scale = new BleScale();
        //匹配算法
        int matchMethod = SelfMethodUtils.matchMethod(qnUser.getUserShape(), qnUser.getUserGoal());
        // -1 means the user's shape and goal have no matching algorithm.
        if (matchMethod == -1) {
            checkStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.log(TAG, "connectDevice--匹配算法失败:" + checkStatus.getMsg());
            return;
        }

        // Results 0 and 10 defer to the algorithm the device itself reports.
        if (matchMethod == 0 || matchMethod == 10) {
            matchMethod = device.getMethod();
        }

        scale.setAlgorithm(matchMethod);//传的算法，要根据device的method
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());
        // Category is chosen in this order: device type 120 gives 121 if it can change units, else
        // 120; then one-to-one gives 124; then WiFi gives 130; otherwise 100.
        QNLogUtils.log(TAG, "connectDevice--秤类型:" + device.getDeviceType());
        //设置当前模式
        if (device.getDeviceType() == 120) {//广播秤
            //是否支持修改单位
            if (device.getSupportChangeUnit()) {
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


        // Broadcast and one-to-one scales run through the broadcast service, with optional
        // advertising. All other scales use the regular BLE connection service.
        if (device.getDeviceType() == 120 || device.getOneToOne()) {//广播秤，广播连接后模式
            boolean isNotCheckGPS = false;

            QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
            if (null != qnConfig) {
                isNotCheckGPS = qnConfig.isNotCheckGPS();
                if (qnConfig.isEnhanceBleBroadcast()) {
                    advertise(qnConfig);
                }
            }
            ScaleBroadcastService.start(mContext, scale, user, isNotCheckGPS);
            QNLogUtils.log(TAG, "connectDevice--开启蓝牙广播秤连接服务");
        } else {//普通秤
            ScaleBleService.start(mContext, scale, user);
            QNLogUtils.log(TAG, "connectDevice--开启蓝牙体脂秤连接服务");
        }

        checkStatus = CheckStatus.OK;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        QNLogUtils.log(TAG, "connectDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 传入设备直接结束连接
     *
     * @param device
     * @param callback
     */
    @Override
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Validates the caller and init, then hands the device's mac to disconnectDev.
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
            QNLogUtils.error(TAG, "disconnectDevice--设置断开的设备为Null");
            return;
        }
        disconnectDev(device.getMac(), callback);
    }

    /**
     * With no current device it reports OK at once. A mac that differs from the current device's
     * is rejected. Otherwise both services are stopped whatever the scale type, and 200 ms later
     * the device is cleared and OK is reported from the handler.
     */
    private void disconnectDev(String mac, QNResultCallback callback) {
        if (mCurDevice == null) {
            QNLogUtils.error(TAG, "disconnectDevice--还没有设置连接设备就调用断开连接");
            checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }


        // An exact, case-sensitive compare with the mac recorded at connect time.
        if (!mac.equals(mCurDevice.getMac())) {
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "disconnectDevice--设置断开的设备不是当前连接的设备");
            return;
        }
        ScaleBleService.stop(mContext);
        ScaleBroadcastService.stop(mContext);
        //重置当前设备为null
        mQNHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCurDevice = null;//断开连接时无论结果如何，都将当前设备置空
                checkStatus = CheckStatus.OK;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            }
        }, 200);

    }

    /**
     * 传入mac地址直接结束连接
     *
     * @param mac
     * @param callback
     */
    @Override
    public void disconnectDevice(@NonNull String mac, @NonNull QNResultCallback callback) {
        // Same as the device overload, except that an empty mac string is rejected before the
        // lookup.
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
     * 连接设备时候设置连接链接状态监听
     *
     * @param listener
     */
    @Override
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        // A null listener is only logged, so any listener set earlier stays active.
        // mBleEventReceiver is created in registerBleReceiver, so initSdk must have run first.
        if (!BleUtils.isSupportBLE(mContext)) {
            QNLogUtils.error(TAG, "setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (listener == null) {
            QNLogUtils.log(TAG, "setBleConnectionChangeListener--listener==null");
            return;
        }
        QNLogUtils.log(TAG, "setBleConnectionChangeListener--设置连接状态监听");
        mBleEventReceiver.setmConnectListener(listener);
        // Passes the current device so connection events match it. This is null if nothing is
        // connected.
        mBleEventReceiver.setCurDevice(mCurDevice);
    }

    /**
     * 连接设备时设置实时测量数据监听，断开连接需要置空
     *
     * @param listener
     */
    @Override
    public void setDataListener(QNScaleDataListener listener) {
        if (!BleUtils.isSupportBLE(mContext)) {
            QNLogUtils.error(TAG, "setDataListener--手机设备不支持蓝牙BLE");
            return;
        }

        // A null listener unregisters the receiver. A non-null call unregisters the old receiver
        // before it registers a new one.
        if (listener == null) {//设为之前需要置空
            QNLogUtils.log(TAG, "setDataListener--listener==null");
            if (mDataEventReceiver != null) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDataEventReceiver);
                mDataEventReceiver = null;
            }
            return;
        }
        QNLogUtils.log(TAG, "setDataListener--设置蓝牙数据监听");
        if (mDataEventReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDataEventReceiver);
        }
        // The new receiver starts with the current device and user. connectDevice and
        // buildProtocolHandler update them later through the setters.
        mDataEventReceiver = new DataEventReceiver(mCurDevice, mCurUser, listener);
        registerDataReceiver();
    }

    /**
     * 获取SDK的配置信息
     *
     * @return
     */
    @Override
    public QNConfig getConfig() {
        // If the manager has no config, a new QNConfig is returned but not stored, so changes to
        // it have no effect.
        QNConfig config = QNConfigManager.getInstance().getQNConfig();
        if (config == null) {
            config = new QNConfig();
        }
        return config;
    }

    /**
     * 用于将原始数据单位转换为指定单位
     *
     * @param weight
     * @param unit
     * @return
     */
    @Override
    public String convertWeightWithTargetUnit(double weight, int unit) {
        // Maps the caller's unit the same way connectDevice does before formatting the value.
        unit = Unit.getRealUnit(unit);//将单位转化
        String value = QNNumberUtils.getValueStrWithUnit(weight, unit);
        return value;
    }

    /**
     * 构建当前用户
     *
     * @param height
     * @param gender male or female
     * @param userId
     * @param birthDay
     * @param callback
     * @return
     */
    @Override
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, @NonNull QNResultCallback callback) {
        // Defaults: athleteType 0, SHAPE_NONE, GOAL_NONE and no clothes weight.
        return buildUser(userId, height, gender, birthDay, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, callback);
    }

    /**
     * 构造当前用户信息
     *
     * @param height
     * @param gender
     * @param userId
     * @param athleteType
     * @param birthDay
     * @param callback
     * @return
     */
    @Override
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull QNResultCallback callback) {
        // Defaults: SHAPE_NONE, GOAL_NONE and no clothes weight.
        return buildUser(userId, height, gender, birthDay, athleteType, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, callback);
    }

    /**
     * 构造当前用户信息
     *
     * @param height
     * @param gender
     * @param userId
     * @param birthDay
     * @param userShape
     * @param userGoal
     * @param callback
     * @return
     */
    @Override
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        // Defaults: athleteType 0 and no clothes weight.
        return buildUser(userId, height, gender, birthDay, 0, userShape, userGoal, 0, callback);
    }

    /**
     * 构造当前用户信息
     *
     * @param height
     * @param gender
     * @param userId
     * @param athleteType
     * @param birthDay
     * @param userShape
     * @param userGoal
     * @param callback
     * @return
     */
    @Override
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, @NonNull QNResultCallback callback) {
        // Default: no clothes weight.
        return buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal, 0, callback);
    }

    @Override
    public QNUser buildUser(@NonNull String userId, int height, @NonNull String gender, @NonNull Date birthDay, int athleteType, @NonNull UserShape userShape, @NonNull UserGoal userGoal, double clothesWeight, @NonNull QNResultCallback callback) {
        // Failures report through the callback and return null. Success returns the user without
        // calling the callback. Order: callback, init, shape, goal, id, height, gender, birthday,
        // athlete type, algorithm match, clothes weight.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--callback==null");
            return null;
        }

        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        if (userShape == null) {
            QNLogUtils.error(TAG, "buildUser--userShape==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        if (userGoal == null) {
            QNLogUtils.error(TAG, "buildUser--userGoal==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        if (userId == null) {
            QNLogUtils.error(TAG, "buildUser--userId==null");
            checkStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        // Inclusive range, so 40 and 240 pass while 39 and 241 fail.
        if (!(height >= 40 && height <= 240)) {//身高异常判断
            checkStatus = CheckStatus.ERROR_USER_HEIGHT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.log(TAG, "buildUser--用户身高设置异常");
            return null;
        }

        // Exact lowercase match, so "Male" is rejected.
        if (gender == null || (!gender.equals("male") && !gender.equals("female"))) {//性别异常判断
            QNLogUtils.error(TAG, "buildUser--设置gender异常;gender:" + gender);
            checkStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        int age = QNDateUtils.calcAge(birthDay);
        // A negative age, such as from a future birthday, is rejected.
        if (age < 0) {
            QNLogUtils.error(TAG, "buildUser--设置birthDay异常;birthDay:" + QNDateUtils.getDateStr(birthDay));
            checkStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        // Ages are clamped to 3–80 and the birthday is rebuilt to match. Example: a 1-year-old is
        // stored with the birthday of a 3-year-old.
        if (age < 3) {
            QNLogUtils.error(TAG, "buildUser--age<3;birthDay:" + QNDateUtils.getDateStr(birthDay));
            age = 3;
            birthDay = QNDateUtils.getDateByAge(age);
        }

        if (age > 80) {
            QNLogUtils.error(TAG, "buildUser--age>80;birthDay:" + QNDateUtils.getDateStr(birthDay));
            age = 80;
            birthDay = QNDateUtils.getDateByAge(age);
        }

        // Only 0 and 1 are accepted.
        if (!(athleteType == 0 || athleteType == 1)) {
            checkStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        //匹配算法
        int matchMethod = SelfMethodUtils.matchMethod(userShape, userGoal);
        // Same rule as connectDevice, checked here so an invalid pair fails early.
        if (matchMethod == -1) {
            QNLogUtils.error(TAG, "buildUser--算法匹配失败:userShape:" + userShape.getCode() + ";userGoal:" + userGoal.getCode());
            checkStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        // Zero is allowed and only negative values fail.
        if (clothesWeight < 0) {
            QNLogUtils.error(TAG, "buildUser--clothesWeight:" + clothesWeight);
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        QNUser qnUser = new QNUser();
        qnUser = qnUser.buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal, clothesWeight);
        QNLogUtils.log(TAG, "构建用户:" + qnUser);
        return qnUser;
    }

    /**
     * 构建当前扫描到的设备
     *
     * @param device
     * @param rssi
     * @param scanRecord 广播数据
     * @param callback
     * @return
     */
    @Override
    public QNBleDevice buildDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // Returns null after reporting on failure. Success returns the device without calling the
        // callback.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--callback==null");
            return null;
        }

        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        if (device == null || scanRecord == null) {
            QNLogUtils.logAndWrite(TAG, "buildDevice--参数为null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        QNBleDevice qnBleDevice = new QNBleDevice();
        qnBleDevice = qnBleDevice.buildDevice(device, rssi, scanRecord);
        // A null result means the scan record could not be parsed into a device.
        if (qnBleDevice == null) {//解析设备异常，当做异常处理
            QNLogUtils.logAndWrite(TAG, "buildDevice--广播数据异常");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        return qnBleDevice;
    }

    /**
     * 构建当前扫描到的broadcast设备
     *
     * @param device
     * @param rssi
     * @param scanRecord
     * @param callback
     * @return
     */
    @Override
    public QNBleBroadcastDevice buildBroadcastDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // Has no null check on callback, and it explicitly sets ERROR_NOT_INIT_SDK rather than
        // reporting the earlier status. Success reports OK as well as returning the device.
        if (!hasInitSuc) {
            checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        // The raw advertising bytes are parsed and wrapped so the scale utilities can inspect
        // them.
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, record, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        // The advertiser must be recognized as a supported scale and must match the SDK's own
        // scale check.
        if (!ScaleBleUtils.isQNScale(scanResult) || !QNScaleUtils.isMatchScale(scanResult)) {
            QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--参数异常");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        // Only types 120 and 121 count as broadcast scales.
        if (scaleType != 121
                && scaleType != 120) {
            QNLogUtils.logAndWrite(TAG, "buildBroadcastDevice--不是广播秤");
            checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        QNBleBroadcastDevice qnBleBroadcastDevice = new QNBleBroadcastDevice();
        qnBleBroadcastDevice.buildData(mContext, scanResult);
        checkStatus = CheckStatus.OK;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        return qnBleBroadcastDevice;
    }

    /**
     * 构建当前扫描到的厨房秤设备
     *
     * @param device
     */
    @Override
    public QNBleKitchenDevice buildKitchenDevice(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord, @NonNull QNResultCallback callback) {
        // Same flow as buildBroadcastDevice, except that only type 123 is accepted.
        if (!hasInitSuc) {
            checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
        ScanResult scanResult = new ScanResult(device, record, rssi);
        int scaleType = ScaleBleUtils.checkScaleType(scanResult);
        if (!ScaleBleUtils.isQNScale(scanResult) || !QNScaleUtils.isMatchScale(scanResult)) {
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--参数异常");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        if (scaleType != 123) {
            QNLogUtils.logAndWrite(TAG, "buildKitchenDevice--不是厨房秤");
            checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        QNBleKitchenDevice qnBleKitchenDevice = new QNBleKitchenDevice();
        qnBleKitchenDevice.buildData(scanResult);
        checkStatus = CheckStatus.OK;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        return qnBleKitchenDevice;
    }

    /**
     * 注册wifi/ble双模秤
     *
     * @param device
     * @param callback
     */
    @Override
    public void registerWiFiBleDevice(@NonNull QNBleDevice device, @NonNull QNResultCallback callback) {
        // Has no init check. The device must be type 100 and support WiFi.
        if (device.getDeviceType() != 100 || !device.isSupportWifi()) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--设备异常，非双模称：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }
        //避免重复请求
        if (registerDevice.size() > 0 && registerDevice.contains(device.getMac())) {
            // A mac already in registerDevice reports OK without a new request.
            checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        try {
            // The task gets the shared list along with the appId, mac and model id. A failure to
            // start it is reported as ERROR_REGISTER_DEVICE.
            new RegisterAsyncTask(this, callback, registerDevice).execute(mAppId, device.getMac(), device.getModeId());
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "registerWiFiBleDevice--注册请求异常：" + e.toString());
            checkStatus = CheckStatus.ERROR_REGISTER_DEVICE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * 配网连接
     *
     * @param device
     * @param user
     * @param wifiConfig
     * @param callback
     */
    @Override
    public void connectDeviceSetWiFi(QNBleDevice device, QNUser user, QNWiFiConfig wifiConfig, QNResultCallback callback) {
        // Checks WiFi support and credentials, then stores the WiFi config on the BLE receiver
        // before connecting. The config stays stored even if connectDevice then fails one of its
        // own checks.
        if (!device.isSupportWifi()) {
            callback.onResult(CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--设备异常，非双模称：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg());
            return;
        }

        //判断密码与ssid
        if (!wifiConfig.checkPWDVail() || !wifiConfig.checkSSIDVail()) {
            callback.onResult(CheckStatus.ERROR_WIFI_PARAMS.getCode(), CheckStatus.ERROR_WIFI_PARAMS.getMsg());
            QNLogUtils.logAndWrite(TAG, "connectDeviceSetWiFi--参数错误：" + CheckStatus.ERROR_WIFI_PARAMS.getMsg());
            return;
        }
        // Assumes initSdk created mBleEventReceiver.
        mBleEventReceiver.setmQnWiFiConfig(wifiConfig);
        connectDevice(device, user, callback);
    }

    /**
     * api日志回调
     * @param qnLogListener
     */
    @Override
    public void setLogListener(QNLogListener qnLogListener) {
        // Each call installs a new external listener. A null qnLogListener gives a listener that
        // drops every log.
        QNExternalLogManager.getInstance().setQnExternalLogListener(new QNExternalLogListener() {
            @Override
            public int maxFileSave() {
                // Passed to the external log manager as the file-save limit.
                return 1;
            }

            @Override
            public void onExternalLog(String log) {
                if (null != qnLogListener) {
                    qnLogListener.onLog(log);
                }
            }
        });
    }

    @Override
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser user, QNBleProtocolDelegate delegate, @NonNull QNResultCallback callback) {
        // Validates like connectDevice but skips the connection-state and BLE checks and starts no
        // service. It returns a handler built from the same scale and user settings, and records
        // the device so disconnectDev accepts its mac.
        QNLogUtils.error("QNBleApi", "buildProtocolHandler---------------");
        if (!hasInitSuc) {
            checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        if (device == null || device.getMac() == null || device.getMac().isEmpty()) {//判断device的空，mac的空
            QNLogUtils.error(TAG, "buildProtocolHandler--device==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        if (user == null) {
            QNLogUtils.error(TAG, "buildProtocolHandler--user==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        if (delegate == null) {
            QNLogUtils.error(TAG, "buildProtocolHandler--delegate==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        if (mDataEventReceiver == null) {
            QNLogUtils.error(TAG, "buildProtocolHandler--mDataEventReceiver==null");
            checkStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }

        BleUser bleUser = user.getBleUser(user);
        if (bleUser == null) {//合理上这里不应该为null
            QNLogUtils.error("QNBleApi", "buildProtocolHandler--qnUser中的性别设置异常");
            checkStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        mCurDevice = device;//记录当前设备及用户，断开连接时需要
        mCurUser = user;
        if (mDataEventReceiver != null) {
            mDataEventReceiver.setCurDevice(device);
            mDataEventReceiver.setCurUser(user);
        }
        //设置单位
        QNConfig config = QNConfigManager.getInstance().getQNConfig();
        int unit = Unit.getRealUnit((null == config) ? 0 : config.getUnit());

        BleScaleConfig bleScaleConfig = new BleScaleConfig();
        bleScaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);

        BleScale scale = new BleScale();
        //匹配算法
        int matchMethod = SelfMethodUtils.matchMethod(user.getUserShape(), user.getUserGoal());
        if (matchMethod == -1) {
            checkStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.log(TAG, "buildProtocolHandler--匹配算法失败:" + checkStatus.getMsg());
            return null;
        }

        if (matchMethod == 0 || matchMethod == 10) {
            matchMethod = device.getMethod();
        }
        scale.setAlgorithm(matchMethod);//传的算法，要根据device的method
        scale.setMac(device.getMac());
        // Only categories 130 and 100 are used here; the broadcast categories are never set.
        if (device.isSupportWifi()) {
            scale.setScaleCategory(130);
        } else {
            scale.setScaleCategory(100);
        }
        scale.setModelId(device.getModeId());
        checkStatus = CheckStatus.OK;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        return new QNBleProtocolHandler(scale, bleUser, delegate, mContext);
    }

    @Override
    public void setNotificationInfo(@NonNull String notifyTitle, @NonNull String notifyContent, @NonNull QNResultCallback callback) {
        // Stores the strings only after init has succeeded, then reports OK without changing
        // checkStatus.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "setNotificationInfo--callback==null");
            return;
        }
        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.log(TAG, "setNotificationInfo--" + checkStatus.getMsg());
            return;
        }
        this.notifyTitle = notifyTitle;
        this.notifyContent = notifyContent;
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
    }

}
