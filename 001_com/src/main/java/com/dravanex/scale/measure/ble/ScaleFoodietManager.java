/*
 * Runs a singleton Bluetooth session with a food scale. startConnect records the scale, an
 * optional scan result and the address, then starts the base connection; onDeviceConnected creates
 * a QNFoodDecoderImpl, which decodes each non-empty notification. Decoded readings come back
 * through getFoodScaleData and are broadcast locally with the address and the stored scan result,
 * and peel state is broadcast the same way. Peel, unit, standby and power-off requests go to the
 * decoder, which writes its bytes back through writBleData to FoodietBleManager. onDestroy clears
 * the decoder and presenter and drops the singleton.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.FoodMeasureBleCallback;
import com.dravanex.scale.decoder.ble.QNFoodDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 连接食物秤
 */
public class ScaleFoodietManager extends BleProfileServiceManager implements FoodietBleManager.FoodBleCallBack, FoodMeasureBleCallback {
    private static final String TAG = "ScaleFoodManager";

    /**
     * Hold a reference to the singleton instance of this class
     */
    private static ScaleFoodietManager instance;

    private FoodietBleManager foodManager;
    private QNFoodDecoderImpl qnFoodDecoder;
    private MeasurePresenter mPresenter;
    private BleScale mScale;
    /**
     * Set by startConnect (null with the one-argument form) and attached to every food-data
     * broadcast.
     */
    private ScanResult scanResult;

    /**
     * 构造方法
     *
     * @param context
     */
    private ScaleFoodietManager(final Context context) {
        super(context);
    }


    /**
     * 获得唯一实例
     *
     * @param context context
     * @return
     */
    public static ScaleFoodietManager getInstance(final Context context) {
        if (instance == null) {
            instance = new ScaleFoodietManager(context);
        }
        return instance;
    }

    @Override
    protected BleManager initializeManager() {
        if (foodManager == null) {
            foodManager = new FoodietBleManager(mContext);
        }
        return foodManager;
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // The decoder gets a null user and reads mScale, so startConnect must run first. The
        // decoder exists only from connection until onDestroy.
        qnFoodDecoder = new QNFoodDecoderImpl(mScale, null, this);
    }

    /**
     * 测量状态回调
     *
     * @param newState 新状态
     */
    @Override
    public void onMeasureStateChange(final int newState) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);
        // States that arrive after disconnect are dropped before they reach the presenter.
        if (!mConnected) {
            return;
        }
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(newState);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double weightRatio) {

    }

    /**
     * 蓝牙分段称数据
     *
     * @param bean
     */
    @Override
    public void onGetData(final ScaleMeasuredBean bean) {
    }

    /**
     * 蓝牙存储数据
     *
     * @param list
     */
    @Override
    public void onGetStoreData(final List<ScaleMeasuredBean> list) {
    }

    /**
     * 秤连接
     *
     * @param bleScale
     */
    public void startConnect(final BleScale bleScale) {
        // The one-argument form clears any earlier scan result, so later broadcasts carry null for
        // it.
        scanResult = null;
        QNLogUtils.logAndWrite(TAG, "startConnect没有传递scanResult对象");
        // A null scale tears the service down when no manager exists and otherwise only
        // disconnects; no connection starts.
        if (bleScale == null) {
            if (foodManager == null) {
                onDestroy();
            } else {
                foodManager.disconnect();
            }
            QNLogUtils.logAndWrite(TAG, "blescale 为空");
            return;
        }
        mScale = bleScale;
        mDeviceAddress = bleScale.getMac();

        QNLogUtils.logAndWrite(TAG, "连接传入的秤端信息：" + bleScale.toString());
        if (mPresenter == null) {
            mPresenter = new MeasurePresenter(mDeviceAddress, mContext);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }
        super.onStart(mDeviceAddress);
    }

    /**
     * 秤连接
     *
     * @param bleScale 秤
     */
    public void startConnect(final BleScale bleScale, ScanResult scanResult) {
        // The scan result is stored even when bleScale turns out to be null.
        this.scanResult = scanResult;
        if (bleScale == null) {
            if (foodManager == null) {
                onDestroy();
            } else {
                foodManager.disconnect();
            }
            QNLogUtils.logAndWrite(TAG, "blescale 为空");
            return;
        }
        mScale = bleScale;
        mDeviceAddress = bleScale.getMac();

        QNLogUtils.logAndWrite(TAG, "连接传入的秤端信息：" + bleScale.toString());
        if (mPresenter == null) {
            mPresenter = new MeasurePresenter(mDeviceAddress, mContext);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }
        super.onStart(mDeviceAddress);
    }

    /**
     * 蓝牙断开
     */
    public void stopConnect() {
        onDestroy();
    }

    @Override
    public void onDestroy() {
        // The link is marked down, and the presenter gets state 0 before it is released.
        mConnected = false;
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(0);
        }
        mDeviceAddress = null;
        mPresenter = null;
        qnFoodDecoder = null;
        super.onDestroy();
        instance = null;
    }

    @Override
    public void getFoodScaleData(boolean isPeel, boolean isNegative, boolean isOverload, double weight, int scaleVersion, boolean isSteady, ScanResult result, double weightRatio, boolean isStandby, ArrayList<Integer> supportUnitList) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", isPeel);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", isNegative);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", isOverload);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE_VERSION", scaleVersion);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_STEADY", isSteady);
        // This uses the scanResult field from startConnect, not the result parameter passed in.
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA", scanResult);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHTRADIO", weightRatio);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_STANDBY", isStandby);
        intent.putIntegerArrayListExtra("com.dravanex.scale.constant.EXTRA_SUPPORT_UNIT_LIST", supportUnitList);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onScanScale(ScanResult result) {

    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
    }

    /**
     * 收到蓝牙数据
     *
     * @param characteristic
     */
    @Override
    public void onReceiveData(final BluetoothGattCharacteristic characteristic) {
        // Null characteristics and empty payloads are ignored before the decoder is checked.
        if (characteristic == null) {
            return;
        }
        byte[] dataValue = characteristic.getValue();
        if (dataValue == null || dataValue.length == 0) {
            return;
        }
        // No decoder exists before onDeviceConnected or after onDestroy, so data in those windows
        // is dropped.
        if (qnFoodDecoder == null) {
            return;
        } else {
            QNLogUtils.logAndWrite(TAG, "收到秤数据:" + QNLogUtils.byte2hex(dataValue));
        }
        qnFoodDecoder.decodeData(characteristic.getUuid(), characteristic.getValue());
    }

    @Override
    public void writBleData(byte[] command) {
        // Commands are dropped when no manager exists yet.
        if (foodManager != null) {
            foodManager.writeScaleData(command);
        }
    }

    @Override
    public void setStandby(int standbyNumber) {
        // This method and setPeel, setUnit and turnOff call the decoder directly, so they work
        // only between onDeviceConnected and onDestroy.
        qnFoodDecoder.setStandby(standbyNumber);
    }

    public void setPeel(boolean isStartPeel) {
        qnFoodDecoder.setPeel(isStartPeel);
    }

    public void setUnit() {
        qnFoodDecoder.setUnit();
    }

    public void turnOff() {
        qnFoodDecoder.turnOff();
    }

    @Override
    public void onFetchIsStartPeel(boolean isStartPeel) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_FOODIET_BLE_PEEL");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", isStartPeel);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

}
