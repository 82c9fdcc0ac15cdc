/*
 * Manages one BLE connection to a food scale and turns its data into local broadcasts.
 * startConnect records the scale and its MAC address, creates or re-points the measure presenter,
 * and hands the address to the base service manager's onStart. When the base reports the device
 * connected, a decoder is built around the scale with this object as its callback. Incoming
 * characteristic values then flow through onReceiveData to that decoder, and the decoded weight
 * and status callbacks are rebroadcast as intents. onDestroy tears down the connection, the
 * presenter and the decoder, and clears the shared instance, so the next getInstance builds a
 * fresh object.
 */
package com.dravanex.scale.measure.ble;

import static com.dravanex.qnble.blemanage.profile.BleProfileService.STATE_DISCONNECTED;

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
 * 蓝牙连接类
 *
 */

public class ScaleFoodietManager extends BleProfileServiceManager implements
    FoodietBleManager.FoodBleCallBack, FoodMeasureBleCallback {

  private static final String TAG = "ScaleFoodManager";
  /**
   * Shared instance, created by the first getInstance call and reset to null by onDestroy.
   */
  private static ScaleFoodietManager instance = null;
  private FoodietBleManager foodManager;
  private BleScale mScale;
  private MeasurePresenter mPresenter;

  private ScanResult scanResult;
  /**
   * Non-null only between onDeviceConnected and onDestroy; the command methods below depend on it.
   */
  private QNFoodDecoderImpl qnFoodDecoder;

  private ScaleFoodietManager(Context context) {
    super(context);
  }

  /**
   * The context is used only when the instance is created; later calls ignore their argument until
   * onDestroy clears the instance.
   */
  public static ScaleFoodietManager getInstance(Context context) {
    if (instance == null) {
      instance = new ScaleFoodietManager(context);
    }
    return instance;
  }

  @Override
  protected BleManager initializeManager() {
    // The same FoodietBleManager is returned each time the base asks, so disconnect calls here
    // reach the manager the base is using.
    if (foodManager == null) {
      foodManager = new FoodietBleManager(mContext);
    }
    return foodManager;
  }

  /**
   * 连接成功
   */
  @Override
  public void onDeviceConnected() {
    super.onDeviceConnected();
    // A new decoder is built for each connection from the mScale that startConnect stored, so
    // startConnect must run before the device connects.
    qnFoodDecoder = new QNFoodDecoderImpl(mScale, null, this);
  }

  @Override
  public void onMeasureStateChange(int state) {
    QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + state);
    // Drops state changes once onDestroy has cleared mConnected; onDestroy reports the disconnect
    // to the presenter itself.
    if (!mConnected) {
      return;
    }

    if (mPresenter != null) {
      mPresenter.onMeasureStateChange(state);
    }
  }

  @Override
  public void onGetRealTimeWeight(double weight, double weightRatio) {

  }

  @Override
  public void onGetData(ScaleMeasuredBean data1) {

  }

  @Override
  public void onGetStoreData(List<ScaleMeasuredBean> list) {

  }

  @Override
  public void onGetSupportUnitList(byte[] list) {

  }

  /**
   * 开始连接
   */
  public void startConnect(BleScale blescale) {
    // Clears any scan result left from an earlier call, so food-data broadcasts for this
    // connection carry a null scan result.
    scanResult = null;
    QNLogUtils.logAndWrite(TAG, "startConnect没有传递scanResult对象");
    // A null scale acts as a stop request: with no BLE manager yet, the whole instance is torn
    // down; otherwise only the link is dropped, and the presenter and instance are kept.
    if (blescale == null) {
      if (foodManager == null) {
        onDestroy();
      } else {
        foodManager.disconnect();
      }
      QNLogUtils.logAndWrite(TAG, "blescale 为空");
      return;
    }
    mScale = blescale;
    mDeviceAddress = blescale.getMac();
    QNLogUtils.logAndWrite(TAG, "连接传入的秤端信息：" + blescale.toString());
    // The presenter is kept across connections and only its address changes.
    if (mPresenter == null) {
      mPresenter = new MeasurePresenter(mDeviceAddress, mContext);
    } else {
      mPresenter.setDeviceAddress(mDeviceAddress);
    }

    super.onStart(mDeviceAddress);
  }

  /**
   * 开始连接（带扫描结果）
   */
  public void startConnect(BleScale scale, ScanResult result) {
    // Kept so that getFoodScaleData can attach it to every broadcast of this connection.
    scanResult = result;
    if (scale == null) {
      if (foodManager == null) {
        onDestroy();
      } else {
        foodManager.disconnect();
      }
      QNLogUtils.logAndWrite(TAG, "blescale 为空");
      return;
    }
    mScale = scale;
    mDeviceAddress = scale.getMac();
    QNLogUtils.logAndWrite(TAG, "连接传入的秤端信息：" + scale.toString());
    if (mPresenter == null) {
      mPresenter = new MeasurePresenter(mDeviceAddress, mContext);
    } else {
      mPresenter.setDeviceAddress(mDeviceAddress);
    }
    super.onStart(mDeviceAddress);
  }

  public void stopConnect() {
    onDestroy();
  }

  @Override
  public void onDestroy() {
    // Cleared first so that state changes arriving while the link drops are ignored by
    // onMeasureStateChange.
    mConnected = false;
    if (foodManager != null) {
      foodManager.disconnect();
    }
    if (mPresenter != null) {
      // The presenter hears about the disconnect directly, before its reference is dropped.
      mPresenter.onMeasureStateChange(STATE_DISCONNECTED);
    }
    mDeviceAddress = null;
    mPresenter = null;
    qnFoodDecoder = null;
    super.onDestroy();
    // Cleared after the base teardown, so getInstance creates a new object with a new BLE manager
    // and decoder.
    instance = null;
  }

  @Override
  public void getFoodScaleData(boolean weightPeeling, boolean weightBelowZero,
      boolean weightOverflow, double weight, int scaleVersion, boolean isStable,
      ScanResult result,
      double weightRatio, boolean isStandby, boolean appSwitchUnit,
      boolean appPeel, ArrayList<Integer> supportUnitList,
      double scaleOvertime,
      int curUnitRatio, boolean isSupportSetScaleOvertime, boolean isSupportMicroMeasureMode,
      int bleVersion, int foodMaxWeight) {
    // Every decoded reading becomes one local broadcast; receivers read each field from the extra
    // keys below.
    Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
    intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
    intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", weightPeeling);
    intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", weightBelowZero);
    intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", weightOverflow);
    intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
    intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE_VERSION", scaleVersion);
    intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_STEADY", isStable);
    // Uses the stored scanResult field from startConnect, not the result parameter of this
    // callback.
    intent.putExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA", scanResult);
    intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHTRADIO", weightRatio);
    intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_STANDBY", isStandby);
    intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_SUPPORT_APP_SWITCH_UNIT", appSwitchUnit);
    intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_SUPPORT_APP_PEEL", appPeel);
    // Sent as an integer list extra so receivers can read it back with the matching list getter.
    intent.putIntegerArrayListExtra("com.dravanex.scale.constant.EXTRA_SUPPORT_UNIT_LIST", supportUnitList);
    intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE_OVERTIME", scaleOvertime);
    intent.putExtra("com.dravanex.scale.constant.EXTRA_CUR_UNIT_RATIO", curUnitRatio);
    intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_SUPPORT_SET_SCALE_OVERTIME", isSupportSetScaleOvertime);
    intent.putExtra("com.dravanex.scale.constant.IS_SUPPORT_MICRO_MEASURE_MODE", isSupportMicroMeasureMode);
    intent.putExtra("com.dravanex.scale.constant.EXTRA_BLE_VERSION", bleVersion);
    intent.putExtra("com.dravanex.scale.constant.FOODIET_MAX_WEIGHT", foodMaxWeight);
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }

  @Override
  public void onScanScale(ScanResult scanResult) {

  }

  @Override
  public void onDeviceReady() {
    super.onDeviceReady();

  }

  @Override
  public void onReceiveData(BluetoothGattCharacteristic characteristic) {
    // Data is dropped without notice when there is no characteristic, when its value is empty, or
    // when no decoder exists before connect or after destroy.
    if (characteristic == null) {
      return;
    }
    byte[] rawAdvData = characteristic.getValue();
    if (rawAdvData == null || rawAdvData.length == 0) {
      return;
    }
    if (qnFoodDecoder == null) {
      return;
    }
    QNLogUtils.logAndWrite(TAG, "收到秤数据:" + QNLogUtils.byte2hex(rawAdvData));
    // The characteristic UUID goes with the bytes so the decoder can tell which characteristic
    // they came from.
    qnFoodDecoder.decodeData(characteristic.getUuid(), characteristic.getValue());
  }

  @Override
  public void writBleData(byte[] data) {
    // Does nothing once the BLE manager has not been created.
    if (foodManager != null) {
      foodManager.writeScaleData(data);
    }
  }

  @Override
  public void setStandby(int mode) {
    // Like setPeel, setUnit and turnOff, this goes to the decoder without a connection check, so
    // it needs onDeviceConnected to have run.
    qnFoodDecoder.setStandby(mode);
  }

  public void setPeel(boolean setPeel) {
    qnFoodDecoder.setPeel(setPeel);
  }

  public boolean setScaleOvertime(double timeLength) {
    // isConnected is checked first; when disconnected it returns false and the decoder is never
    // called.
    return isConnected() && qnFoodDecoder.setScaleOvertime(timeLength);
  }

  public boolean switchMicroMeasureMode(boolean on) {
    // The short-circuit works as in setScaleOvertime: when disconnected it returns false and the
    // decoder is not reached.
    return isConnected() && qnFoodDecoder.switchMicroMeasureMode(on);
  }

  public void setUnit() {
    qnFoodDecoder.setUnit();
  }

  public void turnOff() {
    qnFoodDecoder.turnOff();
  }

  @Override
  public void onFetchIsStartPeel(boolean isStartPeel) {
    //返回是否开启去皮
    Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_FOODIET_BLE_PEEL");
    // Uses the same peel extra key as the food-data broadcast, under a different action.
    intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", isStartPeel);
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }

  @Override
  public void onSetScaleOvertimeResult(boolean isSuccess) {
    // Sends the result of the overtime setting as a boolean extra under its own action.
    Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_SET_SCALE_OVERTIME_RESULT");
    intent.putExtra("com.dravanex.scale.constant.EXTRA_SET_SCALE_OVERTIME_RESULT", isSuccess);
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }

  @Override
  public void onSwitchMicroMeasureModeResult(boolean isSuccess) {
    // Sends the result of the micro-measure switch as a boolean extra under its own action.
    Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_SWITCH_MICRO_MEASURE_MODE_RESULT");
    intent.putExtra("com.dravanex.scale.constant.EXTRA_SWITCH_MICRO_MEASURE_MODE_RESULT", isSuccess);
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }
}
