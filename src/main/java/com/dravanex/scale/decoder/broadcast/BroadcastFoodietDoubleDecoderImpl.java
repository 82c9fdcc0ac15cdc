/*
 * Decodes broadcasts from a food scale that pairs one-to-one with a phone, deciding on each frame
 * whether this phone holds the connection before it forwards readings. The scale echoes a MAC
 * string. The phone counts as connected when that string equals this phone's last three MAC octets
 * in reverse order, or equals FFFFFF. Any other value stops advertising, reports a disconnect and
 * drops the frame. When pairing is off, or the phone cannot advertise, each frame connects
 * directly. Otherwise, on Android 5.0 and later, each frame re-advertises the configured unit, and
 * readings reach the FoodMeasureCallback only after isConnect is set.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.decoder.FoodietMeaureDecoder;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.utils.MacUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * 设备ID为125的广播食物秤数据服务类
 */
public class BroadcastFoodietDoubleDecoderImpl extends FoodietMeaureDecoder implements AdvertiseStatusCallback {
    public static final String TAG = BroadcastFoodietDoubleDecoderImpl.class.getSimpleName();

    /**
     * The delay, in milliseconds, between runs of reSendConnectAdvertise.
     */
    private final static long CONNECT_RE_SEND = 3000;
    /**
     * Only ever set to true in this class; readings are forwarded to the callback only while it is
     * true.
     */
    private boolean isConnect = false;
    private boolean useDoubleFunction;

    private Context mCtx;
    /**
     * This handler is static and bound to the main looper, so it is shared by all instances, and
     * the runnables it runs execute on the UI thread.
     */
    private static Handler timeHandler = new Handler(Looper.getMainLooper());
    private FoodMeasureCallback foodMeasureCallback;
    private ScaleInfo mScaleInfo;
    private BroadcastManagerCallbacks broadcastManagerCallbacks;
    private final ArrayList<Integer> mSupportUnitList = new ArrayList<>();

    /**
     * Each run asks the advertise manager to reset its advertisement and then re-posts itself, so
     * it repeats every CONNECT_RE_SEND ms until removeCallbacks clears it.
     */
    private Runnable reSendConnectAdvertise = new Runnable() {
        @Override
        public void run() {
            QNAdvertiseManager.getInstance(BroadcastFoodietDoubleDecoderImpl.this).setResetAdvertise(true);
            timeHandler.postDelayed(this, CONNECT_RE_SEND);
        }
    };

    public BroadcastFoodietDoubleDecoderImpl(Context ctx, BleScale mBleDevice, BleUser mBleUser, Boolean useDoubleFunction,
                                             FoodMeasureCallback callback, BroadcastManagerCallbacks broadcastManagerCallbacks) {
        super(mBleDevice, mBleUser, callback);
        mCtx = ctx;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(mBleDevice.getScaleCategory());
        foodMeasureCallback = callback;
        this.useDoubleFunction = useDoubleFunction;
        this.broadcastManagerCallbacks = broadcastManagerCallbacks;
        mBleState = 0;
    }

    @Override
    public void decodeData(UUID service_uuid, byte[] data) {

    }

    @Override
    public void decodeData(byte[] data, ScanResult scanResult) {
        BaseBroadcastData broadcastData = BaseBroadcastData.buildData(data, 0x7D);
        if (broadcastData == null) {
            return;
        }
        //标记设备类型
        int broadCastDeviceType = data[10] >> 4 & 0x01;
        mScaleInfo.setBroadCastDeviceType(broadCastDeviceType);

        int unit = broadcastData.getUnitType();
        RealScaleInfoListener realScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        if (realScaleInfoListener != null && mScaleInfo != null) {
            //与当前设备单位不一致的时候需要同步到本地
            if (mScaleInfo.getScaleUnit() != unit) {
                mScaleInfo.setScaleUnit(unit);
                realScaleInfoListener.onScaleInfo(mScaleInfo);
            }
        }

        // Builds the match string by joining octets 5, 4 and 3 in that order. This needs the
        // hardware MAC to split on colons into at least six parts.
        String[] mTempPhoneMac = MacUtils.getMacFromHardware().split(":");
        String realMac = mTempPhoneMac[5] + mTempPhoneMac[4] + mTempPhoneMac[3];
        QNLogUtils.logAndWrite(TAG, "scaleMac=" + broadcastData.getAppMac() + ",matchMac=" + realMac + ",phoneMac=" + Arrays.toString(mTempPhoneMac));

        if (useDoubleFunction) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //高于5.0的手机，部分机型无法支持广播
                if (BleUtils.isSupportAdviser(mCtx)) {
                    //秤回传本机MAC或FFFFFF时视为已连接
                    if (broadcastData.getAppMac().equals(realMac) || broadcastData.getAppMac().equals("FFFFFF")) {
                        broadcastManagerCallbacks.onDeviceConnected();
                        isConnect = true;
                        QNLogUtils.logAndWrite("一对一厨房秤已连接");
                    }
                    // This is the complement of the check above: any other echoed MAC stops
                    // advertising, reports a disconnect and returns before re-advertising or
                    // reporting data.
                    if (broadcastData.getAppMac().equals("FFFFFF") || broadcastData.getAppMac().equals(realMac)) {
                    } else {
                        stopAdvertise();
                        QNLogUtils.logAndWrite("一对一厨房秤已被其他设备连接");
                        broadcastManagerCallbacks.onDeviceDisconnected();
                        return;
                    }
                } else {
                    //高于5.0的Android系统但是无法发送广播的手机一对一厨房秤直接连接
                    broadcastManagerCallbacks.onDeviceConnected();
                    isConnect = true;
                    QNLogUtils.logAndWrite("高于5.0的Android系统但是无法发送广播的手机一对一厨房秤直接连接");
                }
            } else {
                //低于5.0的Android系统一对一厨房秤直接连接
                broadcastManagerCallbacks.onDeviceConnected();
                isConnect = true;
                QNLogUtils.logAndWrite("低于5.0的Android系统一对一厨房秤直接连接");
            }

            // Only an exact match with this phone stops the resend runnable; an echoed FFFFFF
            // leaves it running.
            if (broadcastData.getAppMac().equals(realMac)) {
                timeHandler.removeCallbacks(reSendConnectAdvertise);
            }

        } else {
            // With pairing off, every parsed frame is treated as connected.
            broadcastManagerCallbacks.onDeviceConnected();
            isConnect = true;
        }

        double weight = broadcastData.getWeight();
        boolean isPeelEnabled = broadcastData.isPeel();
        boolean isStable = broadcastData.isSteady();
        boolean isNegative = broadcastData.isNegative();
        boolean isOverload = broadcastData.isOverload();
        double weight_radio = broadcastData.getWeightRadio();
        scaleVersion = broadcastData.getScaleVersion();
        // The configured unit is passed unconverted, unlike the conversion in
        // BroadcastDecoderImpl.
        if (useDoubleFunction && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ScaleConfigManager scaleConfigManager = ScaleConfigManager.getInstance();
            BleScaleConfig scaleConfig = scaleConfigManager.getScaleConfig();
            QNAdvertiseManager.getInstance(this).advertiseFoodiet(mCtx, mScale.getMac(), mScale
                    .getModelId(), scaleConfig.getScaleUnit());
        }
        // Readings are dropped until some path above has set isConnect.
        if (!isConnect) {
            return;
        }
        foodMeasureCallback.getFoodScaleData(isPeelEnabled, isNegative, isOverload, weight, scaleVersion, isStable, scanResult, weight_radio, false,
                false, false, mSupportUnitList, 0, 0, false, false, 0, 0);
    }

    /**
     * Below Android 5.0 this returns false without touching the advertise manager.
     */
    public boolean stopAdvertise() {
        boolean isSuccess = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isSuccess = QNAdvertiseManager.getInstance(this).stop(mCtx);
            QNLogUtils.log(TAG, "stopAdvertise:" + isSuccess);
        }
        return isSuccess;
    }

    @Override
    public void onStartSuccess() {

    }

    /**
     * A failed advertising start calls stopAdvertise; a successful start is ignored.
     */
    @Override
    public void onStartFailure() {
        stopAdvertise();
    }
}
