/*
 * Validates an encrypted init file for the calling app, then gates Bluetooth scale scanning,
 * connecting and disconnecting behind that validation, through one process-wide instance. initSdk
 * reads the file asynchronously, decrypts and parses it, checks the app id and package name, and
 * registers the parsed data. It then either finishes offline or refreshes the data from a server
 * at most once an hour, storing the response and running the same check on the stored copy. The
 * result lives in the shared checkStatus and hasInitSuc fields, which most later public calls read
 * and report through their callback. The discovery listener must be set before scanning and the
 * data listener before connecting; connect and disconnect requests are sent as Intents to
 * ScaleBleService.
 */
package com.yolanda.health.qnblesdk.out;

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
import com.dravanex.scale.ble.ScaleBleService;
import com.dravanex.scale.model.BleUser;
import com.yolanda.health.qnblesdk.model.InitData;
import com.yolanda.health.qnblesdk.device.BirthdayUtils;
import com.yolanda.health.qnblesdk.device.FileHelper;
import com.yolanda.health.qnblesdk.device.DeviceModelRegistry;
import com.yolanda.health.qnblesdk.device.InitDataParser;
import com.yolanda.health.qnblesdk.device.RequestClient;
import com.yolanda.health.qnblesdk.device.WeightFormatter;
import com.yolanda.health.qnblesdk.device.SpUtils;
import com.yolanda.health.qnblesdk.receiver.ConnectionEventReceiver;
import com.yolanda.health.qnblesdk.receiver.DataEventReceiver;
import com.yolanda.health.qnblesdk.receiver.DeviceEventReceiver;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.constant.QNUnit;
import com.yolanda.health.qnblesdk.listen.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.listen.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.listen.QNDataListener;
import com.yolanda.health.qnblesdk.listen.QNResultCallback;
import com.yolanda.health.qnblesdk.listen.ReadSuccessListener;
import com.yolanda.health.qnblesdk.listen.WriteSuccessListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class QNBleApi extends com.yolanda.health.qnblesdk.QNBleApi {

    /**
     * The same id is passed to BleScanService.startScan and BleScanService.stopScan, so a stop
     * names the scan this class started.
     */
    public static final String SCAN_ID = "qn-sdk-scan";//自定义的特殊的扫描唯一ID
    /**
     * 60 * 60 * 1000 = 3,600,000 ms; onlineCheck skips the server request when the stored request
     * time for the app id is newer than this.
     */
    private static final long ONE_HOUR_MILLS = 60 * 60 * 1000;//指定一小时的毫秒数
    /**
     * Starts as ERROR_NOT_INIT_SDK and is overwritten by every outcome of init, scan, connect,
     * disconnect and buildUser. It therefore holds the result of the latest call, not only of
     * init, and calls that just echo it (such as stopBleDeviceDiscovery) report whatever was set
     * last.
     */
    private CheckStatus checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;//SDK检测状态码，用于回调
    private Context mContext;
    /**
     * Stored before the asynchronous load. decodeFileData compares it with the file's app id
     * ignoring case, and offlineCheck compares it exactly with the registered app id.
     */
    private String mAppId;//检测SDK后SDK的Appid
    private SpUtils mQNSpUtils;
    /**
     * Set to true only in finishCheck when checkStatus is OK, and reset at the start of every
     * offlineCheck. Scan, connect, disconnect-by-device and buildUser test it first.
     */
    private boolean hasInitSuc;//SDK初始化校验是否成功
    /**
     * Rebuilt from the comma-separated package names of the last accepted init data. An empty list
     * lets any package pass offlineCheck.
     */
    private List<String> acceptPackageNameList = new ArrayList<>();//初始化文件中允许使用SDK的包名
    /**
     * Set by connectDevice and handed to a DataEventReceiver created later by setDataListener.
     */
    private QNUser mCurUser;
    /**
     * Set by connectDevice once all checks pass, cleared before a new connect attempt and 200 ms
     * after a disconnect request. New receivers are built with whatever it holds at that moment,
     * which may be null.
     */
    private QNBleDevice mCurDevice;
    /**
     * Replaced by startBleDeviceDiscovery with the caller's or a default config, and by getConfig
     * with the saved one.
     */
    private QNConfig mQNConfig;
    private QNHandler mQNHandler;
    private boolean isScanning;
    private DeviceEventReceiver mDeviceReceiver;
    private DataEventReceiver mDataEventReceiver;
    private ConnectionEventReceiver mBleEventReceiver;
    /**
     * Receives onStartScan when a scan starts and onStopScan from every stopScan call.
     */
    private QNBleDeviceDiscoveryListener mScanStatusListener;
    /**
     * Kept as a single instance because removeCallbacks in stopScan only cancels the same Runnable
     * object that was posted; a new lambda on each call would leave the timed stop pending.
     */
    private Runnable stopAction = () -> stopScan();

    private static final String TAG = "QNBleApi";

    /**
     * Only the application context is kept, so no Activity is held. QNHandler's implicit super()
     * binds the handler to the looper of the thread that first calls getInstance, and delayed
     * stops and disconnect results run on that thread.
     */
    private QNBleApi(Context context) {
        this.mContext = context.getApplicationContext();
        this.mQNHandler = new QNHandler(context);
        this.mQNSpUtils = SpUtils.getInstance(context.getApplicationContext());
    }

    /**
     * The first call creates the instance; later calls reuse it and their context is not used.
     */
    public static QNBleApi getInstance(Context context) {
        //使用静态内部类持有单例
        QNBleApiSingletonHolder.init(context.getApplicationContext());
        return QNBleApiSingletonHolder.instance;
    }

    /**
     * 注册蓝牙连接的状态变化通知
     */
    private void registerBleReceiver() {
        // Listens for adapter state changes plus the scale service's connection, error,
        // services-discovered and device-ready broadcasts. The receiver only gets broadcasts sent
        // through LocalBroadcastManager. setBleConnectionChangeListener unregisters the old
        // receiver before calling this.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        filter.addAction("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        filter.addAction("com.dravanex.ble.DEVICE_READY");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mBleEventReceiver, filter);
    }

    /**
     * 注册数据通知
     */
    private void registerDataReceiver() {
        // Covers real-time weight, real-time measurement data and stored measurement data
        // broadcasts, all delivered to the one DataEventReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravanex.ble.BROADCAST_GET_REAL_TIME_WEIGHT");
        filter.addAction("com.dravanex.ble.BROADCAST_GET_REAL_TIME_DATA");
        filter.addAction("com.dravanex.ble.BROADCAST_GET_STORE_DATA");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDataEventReceiver, filter);
    }

    /**
     * 初始化SDK
     *
     * @param appId             第三方应用的appId
     * @param firstDataFilePath 配置文件的本地地址 ，不可以为空
     * @param callback          回调
     */
    @Override
    public void initSdk(@NonNull String appId, @NonNull String firstDataFilePath, @NonNull final QNResultCallback callback) {
        // A null callback can only be logged, because there is nothing to report the result to.
        // The other checks set checkStatus and report in the order callback, appId, file path.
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
        if (firstDataFilePath == null) {
            QNLogUtils.error(TAG, "initSdk--firstDataFile为null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // Must be set before loadDataAndCheck, because the parsing step that runs after the
        // asynchronous read compares the file's app id against it.
        this.mAppId = appId;
        loadDataAndCheck(firstDataFilePath, false, callback);
    }

    /**
     * 读取初始化文件并校验
     *
     * @param firstDataFilePath 初始化文件的地址
     * @param isLocal           是否为联网获取后保存到本地的文件
     */
    private void loadDataAndCheck(@NonNull String firstDataFilePath, boolean isLocal, QNResultCallback callback) {

        // Shared by initSdk (isLocal false) and the online refresh (isLocal true, pointing at the
        // stored server copy). A missing or unreadable path is reported immediately, before any
        // asynchronous work starts.
        if (!FileHelper.isFileAvailable(mContext, firstDataFilePath)) {
            QNLogUtils.error(TAG, "initSdk--初始化文件地址错误,firstDataFilePath:" + firstDataFilePath);
            checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        // The result is delivered later through readSuc, so every outcome from here on reaches the
        // caller only through the callback, not through a return value.
        FileHelper.readTextAsync(mContext, firstDataFilePath, new ReadSuccessListener() {
            @Override
            public void readSuc(final String fileData) {
                QNLogUtils.log(TAG, "initSdk--初始化文件读取数据:" + fileData + "；isLocal：" + isLocal);

                // A null and an empty read are both reported as ERROR_FIRST_DATA_FILE_URI, since
                // there is nothing to decrypt.
                if (fileData == null) {
                    QNLogUtils.error(TAG, "initSdk--初始化文件地址错误");
                    checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                    callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                    return;
                }
                if (fileData.isEmpty()) {
                    QNLogUtils.error(TAG, "initSdk--初始化文件读取数据异常,数据为空");
                    checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
                    callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                    return;
                }
                decodeFileData(fileData, isLocal, callback);
            }
        });
    }


    /**
     * 初始化SDK
     *
     * @param appId   第三方应用的appId
     * @param xmlPath 配置文件的本地地址 ，不可以为空
     */
    @Override
    public void initSdk(@NonNull String appId, @NonNull URI xmlPath, @NonNull final QNResultCallback callback) {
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
        if (xmlPath == null) {
            QNLogUtils.error(TAG, "initSdk--uri为null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        this.mAppId = appId;

        try {
            String firstDataFilePath = new File(xmlPath).getAbsolutePath();
            loadDataAndCheck(firstDataFilePath, false, callback);
        } catch (Exception exception) {
            exception.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "uri异常：" + exception.toString());
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * 解析文件数据
     */
    private void decodeFileData(String fileData, boolean isLocal, final QNResultCallback callback) {
        // The file content is encrypted text. It is decrypted first and then parsed into InitData,
        // and a null parse result is reported as ERROR_INIT_FILE.
        String decodeStr = EncryptUtils.decrypt(fileData);
        QNLogUtils.log(TAG, "decodeFileData：" + decodeStr);
        InitData InitData = InitDataParser.parse(decodeStr);
        if (InitData == null) {
            QNLogUtils.logAndWrite(TAG, "解析出来的数据异常：" + decodeStr);
            this.checkStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        QNLogUtils.log(TAG, "fileData：" + InitData);

        // For the stored server copy, data already registered wins if it has a higher version or a
        // different app id. For example, registered version 5 and stored version 4 skip
        // re-registration and finish with the current data. Equal versions with the same app id go
        // on and register the stored copy again.
        if (isLocal) {
            // 比较本地保存的文件与当前已加载数据的版本和appId
            if (DeviceModelRegistry.version > InitData.getVersion()
                    || !DeviceModelRegistry.appId.equals(InitData.getAppId())) {
                // 继续使用当前已加载的数据完成检测
                finishCheck(callback);
                return;
            }
        }

        // The comparison ignores case, so an app id of "abc" passes for a file id of "ABC".
        if (!mAppId.equalsIgnoreCase(InitData.getAppId())) {
            this.checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        /*
         * AppId 绑定包名
         */
        if (!TextUtils.isEmpty(InitData.getPackageNames()) && !InitData.getPackageNames().contains(mContext.getPackageName())){
            this.checkStatus = CheckStatus.ERROR_PACKAGE_NAME;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        // Registration happens only after the app id and package checks pass. offlineCheck later
        // compares mAppId with the app id registered here.
        DeviceModelRegistry.register(InitData);
        /*
         *是否联网检测
         */
        boolean needCheckOnline = InitData.getOnlineFlag() == 0 && !isLocal;

        // Only an onlineFlag of 0 on the caller's own file leads to a server request. The stored
        // server copy is loaded with isLocal true, so it never triggers another request. The list
        // is split on commas without trimming: "a.b, c.d" gives " c.d", which never equals a
        // package name in offlineCheck.
        acceptPackageNameList.clear();
        if (!TextUtils.isEmpty(InitData.getPackageNames())) {
            acceptPackageNameList.addAll(Arrays.asList(InitData.getPackageNames().split(",")));
        }

        // The online path ends in finishCheck too, either on a stored copy or on the data just
        // registered.
        if (needCheckOnline) {
            onlineCheck(mAppId, callback);
        } else {
            finishCheck(callback);
        }
    }

    /**
     * 完成数据检测
     */
    private void finishCheck(QNResultCallback callback) {
        // offlineCheck sets checkStatus. Only an OK result marks the SDK initialized and starts
        // the scan service with a default ScanConfig. Both branches report the same status, so the
        // caller sees the code either way.
        offlineCheck(mAppId);

        if (checkStatus.equals(CheckStatus.OK)) {
            hasInitSuc = true;
            BleScanService.startService(mContext, ScanConfig.builder().build());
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
     * 在线检测AppId
     */
    private void onlineCheck(String appId, final QNResultCallback callback) {
        // The last successful request time is stored in preferences under the app id, with 0 when
        // absent, so a first run always requests. For example, a request 30 minutes ago gives
        // 1,800,000 < 3,600,000, and the stored copy is loaded instead.
        long preRequestTime = mQNSpUtils.getLong(appId, 0L);
        long diffTime = System.currentTimeMillis() - preRequestTime;
        // 1小时内请求过则直接读取本地文件，不请求
        if (diffTime < ONE_HOUR_MILLS) {
            loadDataAndCheck(FileHelper.getSdkFilePath(mContext), true, callback);
            return;
        }
        RequestClient.request(appId, new RequestClient.ResponseCallback() {
            @Override
            public void onSuccess(String encryptedStr) {
                // The response is encrypted in the same format as the init file. It is decrypted
                // here only to read its JSON "code" field.
                String xmlStr = EncryptUtils.decrypt(encryptedStr);
                QNLogUtils.log(TAG, "请求结果:", xmlStr);

                try {
                    JSONObject rootData = new JSONObject(xmlStr);
                    String code = rootData.getString("code");
                    // 50000表示appId无效
                    if (code.equalsIgnoreCase("50000")) {
                        checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
                        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                        return;
                    }
                    // 20001表示短时间内，请求次数过于频繁
                    if (code.equalsIgnoreCase("20001")) {
                        QNLogUtils.logAndWrite(TAG, "请求服务器数据时，服务器提示频繁");
                        // Calling onFailure directly reuses the same fallback as a network error:
                        // the stored copy if one exists, otherwise the data already registered.
                        onFailure(new Throwable("请求服务器数据时，服务器提示频繁"));
                        return;
                    }
                    // The timestamp is saved before the write. A failed write still suppresses new
                    // requests for an hour, and within that hour the stored copy on disk is used.
                    mQNSpUtils.putLong(appId, System.currentTimeMillis());

                    // The still-encrypted response is written as-is, so loadDataAndCheck can read
                    // and decrypt it exactly like the original init file.
                    FileHelper.writeTextAsync(mContext, encryptedStr, new WriteSuccessListener() {
                        @Override
                        public void writeSuc(boolean bSuccess) {
                            if (bSuccess) {
                                String firstDataFilePath = FileHelper.getSdkFilePath(mContext);
                                loadDataAndCheck(firstDataFilePath, true, callback);
                            } else {
                                QNLogUtils.logAndWrite(TAG, "写文件到本地时出错");
                                onFailure(new Throwable("写文件到本地时出错"));
                            }
                        }
                    });
                } catch (Exception e) {
                    // A body that is not valid JSON or lacks a "code" field lands here and takes
                    // the same fallback as a network failure.
                    e.printStackTrace();
                    QNLogUtils.logAndWrite(TAG, "请求异常" + e.getLocalizedMessage() + ";请求结果:", xmlStr);
                    onFailure(new Throwable("解析网络数据异常"));
                }
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
                QNLogUtils.logAndWrite(TAG, "initSdk--" + error.getLocalizedMessage());
                // With no stored copy, the check finishes on the init file registered just before
                // the request; otherwise the stored copy is checked with isLocal true.
                if (!FileHelper.sdkFileExists(mContext)) {
                    QNLogUtils.log(TAG, "在线模式，请求设备信息没有成功过；initSdk--" + error.toString());
                    finishCheck(callback);
                } else {
                    loadDataAndCheck(FileHelper.getSdkFilePath(mContext), true, callback);
                }
            }
        });
    }

    /**
     * 离线模式下的校验
     */
    private void offlineCheck(String appId) {
        // The flag is cleared first, so any failing path leaves the SDK uninitialized. The app id
        // must match the registered one exactly. An empty package list accepts any package;
        // otherwise the current package must equal one entry exactly.
        hasInitSuc = false;
        String regAppId = DeviceModelRegistry.appId;

        if (appId == null || !appId.equals(regAppId)) {
            checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            return;
        }

        if (acceptPackageNameList.isEmpty()) {
            checkStatus = CheckStatus.OK;
            return;
        }

        String currentPackageName = mContext.getPackageName();
        for (String packageName : acceptPackageNameList) {
            if (packageName.equals(currentPackageName)) {
                checkStatus = CheckStatus.OK;
                return;
            }
        }
        //包名不对哈
        checkStatus = CheckStatus.ERROR_PACKAGE_NAME;
    }

    /**
     * 开始扫描设备，扫描时长不为0时，到时自动停止扫描
     *
     * @param config   搜索的配置，为null时使用默认配置
     * @param callback 回调
     */
    @Override
    public void startBleDeviceDiscovery(QNConfig config, @NonNull final QNResultCallback callback) {
        // The checks run in this order: callback present, init succeeded, discovery listener set,
        // Bluetooth enabled and location permitted. Only then does the scan start and OK get
        // reported.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "startBleDeviceDiscovery--callback为null");
            return;
        }
        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (mScanStatusListener == null || mDeviceReceiver == null) {
            this.checkStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }
        if (!checkBle(callback)) {
            return;
        }


        // A null config falls back to a default QNConfig. save() persists it, so getConfig later
        // returns it, and the receiver gets it so discovery uses the same settings.
        if (config == null) {
            QNLogUtils.log(TAG, "startBleDeviceDiscovery--config为null");
            config = new QNConfig();
        }
        mQNConfig = config;
        mQNConfig.save();
        if (mDeviceReceiver != null) {
            mDeviceReceiver.setConfig(mQNConfig);
        }

        // 0 means scan until stopped. Any other value below 3000 ms is raised to 3000: 1500
        // becomes 3000, while 5000 stays 5000.
        int duration = this.mQNConfig.getDuration();
        if (duration != 0 && duration < 3000) {
            duration = 3000;//小于3秒的扫描，都按3秒处理
        }
        if (duration != 0) {
            mQNHandler.postDelayed(stopAction, duration);
        }

        BleScanService.startScan(mContext, mDeviceReceiver, SCAN_ID);

        if (mScanStatusListener != null) {
            mScanStatusListener.onStartScan();
        }
        // The unit is saved so connectDevice can read it as the weight unit sent to the scale
        // service. The default there is 1 when no scan has stored one.
        mQNSpUtils.putInt("sp_weight_unit_value", mQNConfig.getUnit());

        checkStatus = CheckStatus.OK;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
    }

    /**
     * Checks Bluetooth first, then location permission. The first failure sets checkStatus,
     * reports it and returns false, so the caller just returns.
     */
    private boolean checkBle(@NonNull QNResultCallback callback) {
        if (!BleUtils.isEnable(mContext)) {
            this.checkStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "没有开启蓝牙");
            return false;
        }
        if (!BleUtils.hasLocationPermission(mContext)) {
            this.checkStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "没有定位权限");
            return false;
        }
        return true;
    }

    /**
     * 设置扫描监听，传null时停止扫描
     */
    @Override
    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener) {
        // With null, the scan is stopped with the receiver that started it before that receiver is
        // dropped. A non-null listener gets a new receiver built with the current config, which is
        // null until a scan or getConfig sets it; startBleDeviceDiscovery passes its config to the
        // receiver before scanning.
        if (listener == null) {
            stopScan();
            mDeviceReceiver = null;
            return;
        }
        this.mScanStatusListener = listener;
        mDeviceReceiver = new DeviceEventReceiver(listener, mQNConfig);
    }

    @Override
    public void stopBleDeviceDiscovery(final QNResultCallback callback) {
        // Does not check init; it always stops the scan and echoes the current checkStatus, which
        // may be an earlier error code.
        stopScan();
        if (callback == null) {
            QNLogUtils.log(TAG, "stopBleDeviceDiscovery--callback==null");
        } else {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
    }

    /**
     * 停止扫描
     */
    private void stopScan() {
        // Also cancels any pending timed stop. onStopScan fires on every call, even when no scan
        // was running.
        BleScanService.stopScan(mContext, mDeviceReceiver, QNBleApi.SCAN_ID);
        if (mScanStatusListener != null) {
            mScanStatusListener.onStopScan();
        }
        mQNHandler.removeCallbacks(stopAction);
    }

    /**
     * 连接设备
     *
     * @param device
     * @param user
     */
    @Override
    public void connectDevice(@NonNull QNBleDevice device, @NonNull final QNUser user, @NonNull final QNResultCallback callback) {
        // The checks run in this order: callback, init, device with a non-empty MAC, user, data
        // listener, connection state, Bluetooth and permission, user gender. Only then is the
        // service started.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "connectDevice--callback==null");
            return;
        }
        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        if (device == null || device.getMac() == null || device.getMac().isEmpty()) {
            QNLogUtils.error(TAG, "connectDevice--device==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (user == null) {
            QNLogUtils.error(TAG, "connectDevice--qnUser==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        if (mDataEventReceiver == null) {
            QNLogUtils.error(TAG, "connectDevice--mDataEventReceiver==null");
            checkStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // The duplicate-connect guard runs only when a connection listener is set, because the
        // state is read from that receiver. The code treats 2 as connecting and 1 as connected;
        // any other state clears the previous device.
        if (mBleEventReceiver != null) {
            final int connectionState = mBleEventReceiver.getConnectionState();
            if (connectionState == 2) {
                QNLogUtils.error(TAG, "connectDevice--STATE_CONNECTING");
                checkStatus = CheckStatus.ERROR_CONNECT_WHEN_CONNECTING;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }
            if (connectionState == 1) {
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

        // A null BleUser is reported as a gender error, matching the log text for that case.
        final BleUser bleUser = user.getBleUser(user);
        if (bleUser == null) {
            QNLogUtils.error("QNUser", "connectDevice--qnUser中的性别设置异常");
            checkStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        mCurDevice = device;
        mCurUser = user;
        // Both receivers are given the device, and the data receiver the user, before the service
        // is started. Receivers created earlier with a null device are updated here.
        if (mBleEventReceiver != null) {
            mBleEventReceiver.setDevice(device);
        }
        if (mDataEventReceiver != null) {
            mDataEventReceiver.setDevice(device);
            mDataEventReceiver.setUser(mCurUser);
        }

        Intent intent = new Intent(mContext, ScaleBleService.class);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", device.getMac());
        intent.putExtra("com.dravanex.ble.EXTRA_USER", bleUser);
        intent.putExtra("com.dravanex.ble.EXTRA_ALGORITHM", device.getMethod());
        // The saved unit (default 1) is mapped by QNUnit.getRealUnit and narrowed to a byte for
        // the service extra.
        intent.putExtra("com.dravanex.ble.EXTRA_UNIT", (byte) QNUnit.getRealUnit(mQNSpUtils.getInt("sp_weight_unit_value", 1)));

        mContext.startService(intent);
        // OK only means the connect request was handed to the service; connection progress arrives
        // through the connection listener.
        checkStatus = CheckStatus.OK;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
    }

    /**
     * 断开连接
     *
     * @param device
     * @param callback
     */
    @Override
    public void disconnectDevice(@NonNull QNBleDevice device, @NonNull final QNResultCallback callback) {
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
     * With no current device there is nothing to disconnect, so OK is reported. A MAC that differs
     * from the current device is rejected as an illegal argument.
     */
    private void disconnectDev(String macAddress, final QNResultCallback callback) {
        if (mCurDevice == null) {
            QNLogUtils.error(TAG, "还没有设置连接设备就调用断开连接");
            checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (!macAddress.equals(mCurDevice.getMac())) {
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogUtils.error(TAG, "设置断开的设备不是当前连接的设备");
            return;
        }
        Intent intent = new Intent(mContext, ScaleBleService.class);
        intent.setAction("com.dravanex.ble.ACTION_DISCONNECTED");
        intent.putExtra("com.dravanex.ble.EXTRA_DISCONNECTED_MAC", macAddress);
        mContext.startService(intent);
        // The device is cleared and OK is reported 200 ms after the disconnect request is sent, on
        // the handler's thread, not when the link is confirmed down.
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
     * 断开连接
     *
     * @param macAddress 蓝牙mac地址
     */
    @Override
    public void disconnectDevice(@NonNull String macAddress, @NonNull final QNResultCallback callback) {
        // Goes straight to disconnectDev, without the init and null-callback checks of the device
        // overload.
        disconnectDev(macAddress, callback);
    }

    /**
     * 设置连接状态监听
     *
     * @param listener
     */
    @Override
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener listener) {
        // With null, the receiver is unregistered and dropped, which also disables the
        // connecting/connected guard in connectDevice. Otherwise the old receiver is unregistered
        // before a new one is registered, so broadcasts are not delivered twice.
        if (listener == null) {
            QNLogUtils.log(TAG, "setBleConnectionChangeListener--listener==null");
            if (mBleEventReceiver != null) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBleEventReceiver);
                mBleEventReceiver = null;
            }
            return;
        }
        if (mCurDevice == null) {
            QNLogUtils.log(TAG, "还没有设置连接设备,就先设置了连接设备的状态监听");
        }
        if (mBleEventReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBleEventReceiver);
        }
        // Built with the current device, which may still be null; connectDevice sets the device
        // later.
        mBleEventReceiver = new ConnectionEventReceiver(listener, mCurDevice);
        registerBleReceiver();
    }

    /**
     * 设置数据回调监听
     *
     * @param listener
     */
    @Override
    public void setDataListener(QNDataListener listener) {
        // Follows the same replace-or-remove pattern as the connection listener. Removing it makes
        // connectDevice fail with ERROR_MISS_DATA_LISTENER.
        if (listener == null) {
            QNLogUtils.log(TAG, "setDataListener--listener==null");
            if (mDataEventReceiver != null) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDataEventReceiver);
                mDataEventReceiver = null;
            }
            return;
        }
        if (mCurDevice == null) {
            QNLogUtils.log(TAG, "还没有设置连接设备,就先设置了调用数据监听");
        }
        if (mDataEventReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDataEventReceiver);
        }
        // Takes the current device and user, possibly null; connectDevice fills both in before
        // starting the service.
        mDataEventReceiver = new DataEventReceiver(mCurDevice, mCurUser, listener);
        registerDataReceiver();
    }

    /**
     * 获取保存的扫描设置
     */
    @Override
    public QNConfig getConfig() {
        // Always reloads from preferences and replaces the held config, so it returns the config
        // last saved by startBleDeviceDiscovery, not one changed in memory afterwards.
        mQNConfig = new QNConfig().getConfigFromSp();
        return mQNConfig;
    }

    /**
     * 做体重的重量转换
     *
     * @param weight
     * @param unit
     */
    @Override
    public String convertWeightWithTargetUnit(double weight, int unit) {
        // The caller's unit code is mapped by QNUnit.getRealUnit before formatting.
        return WeightFormatter.format(weight, QNUnit.getRealUnit(unit));
    }

    /**
     * 构建用户
     * 1》40<=height<=240
     * 2》gender只能为male或者female
     * 3》年龄小于3或大于80时，birthDay会自动调整为3岁或80岁
     *
     * @param user_id  用户ID
     * @param height   用户身高
     * @param gender   用户性别
     * @param birthDay 用户生日
     */
    @Override
    public QNUser buildUser(@NonNull final String user_id, int height, @NonNull String gender, @NonNull Date birthDay, @NonNull final QNResultCallback callback) {
        // A null callback returns null without building a user.
        if (callback == null) {
            QNLogUtils.logAndWrite(TAG, "buildUser--callback==null");
            return null;
        }
        if (!hasInitSuc) {
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
        if (user_id == null) {
            QNLogUtils.error(TAG, "buildUser--userId==null");
            checkStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        // The bounds are inclusive: 40 and 240 pass, while 39 and 241 are rejected.
        if (height < 40 || height > 240) {
            checkStatus = CheckStatus.ERROR_USER_HEIGHT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        // The match is exact and case-sensitive, so "Male" is rejected.
        if (gender == null || !(gender.equals("male") || gender.equals("female"))) {
            QNLogUtils.error(TAG, "buildUser--设置gender异常;gender:" + gender);
            checkStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        }
        // A negative age is an error. An age of 2 is raised to 3 and an age of 85 is lowered to
        // 80, and in both cases the birthday is replaced with one derived from the clamped age.
        int age = BirthdayUtils.getAge(birthDay);
        if (age < 0) {
            QNLogUtils.error(TAG, "buildUser--设置birthDay异常;birthDay:" + BirthdayUtils.toDateString(birthDay));
            checkStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return null;
        } else if (age < 3) {
            QNLogUtils.error(TAG, "buildUser--age<3;birthDay:" + BirthdayUtils.toDateString(birthDay));
            age = 3;
            birthDay = BirthdayUtils.birthdayFromAge(age);
        } else if (age > 80) {
            QNLogUtils.error(TAG, "buildUser--age>80;birthDay:" + BirthdayUtils.toDateString(birthDay));
            age = 80;
            birthDay = BirthdayUtils.birthdayFromAge(age);
        }

        return new QNUser().buildUser(user_id, height, gender, birthDay);
    }

    /**
     * Used only for postDelayed Runnables, which Handler runs directly rather than through
     * handleMessage. The context is held through a WeakReference, so the handler does not keep it
     * alive.
     */
    private static class QNHandler extends Handler {
        private final WeakReference<Context> contextWeakReference;

        public QNHandler(Context context) {
            contextWeakReference = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextWeakReference.get();
            if (contextWeakReference == null || context == null) {
                return;
            }
        }
    }

    /**
     * The instance is created on the first getInstance call and kept for the life of the process.
     */
    private static class QNBleApiSingletonHolder {
        private static QNBleApi instance;

        private static void init(Context context) {
            if (instance == null) {
                instance = new QNBleApi(context);
            }
        }
    }
}
