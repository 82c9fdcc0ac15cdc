/*
 * Drives the Bluetooth connection for this scale type and routes decoded results to a
 * MeasurePresenter. startConnect stores the scale and user and starts connecting.
 * onDeviceConnected then builds a LefuDecoderImpl from them, and onReceiveData feeds it each
 * characteristic value. The decoder calls back here to write commands through ScaleLefuBleManager
 * or to pass weights and results on. One instance is held in a static field until onDestroy, which
 * clears the decoder, disconnects, resets the presenter and drops the instance.
 */
package com.dravanex.scale.other.lefu.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.decoder.ScaleServiceManagerCallBack;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;
import java.util.UUID;

public class ScaleLefuBleServiceManager extends BleProfileServiceManager
    implements ScaleLefuBleManager.ScaleBleManagerCallback, LefuDecoderCallback,
    ScaleServiceManagerCallBack {

  private static final String TAG = ScaleLefuBleServiceManager.class.getSimpleName();
  private static ScaleLefuBleServiceManager instance;
  private LefuDecoderImpl mDecoder;

  /**
   * Creates the instance lazily; after onDestroy clears it, the next call builds a new one.
   */
  protected static ScaleLefuBleServiceManager getInstance(Context context) {
    if (instance == null) {
      instance = new ScaleLefuBleServiceManager(context);
    }
    return instance;
  }

  private ScaleLefuBleServiceManager(Context context) {
    super(context);
  }

  private BleScale mScale;
  private BleUser mUser;
  private MeasurePresenter mPresenter;
  private ScaleLefuBleManager mBleManager;

  /**
   * Creates the manager once and returns that same object on later calls.
   */
  @Override
  protected BleManager initializeManager() {
    if (mBleManager == null) {
      mBleManager = new ScaleLefuBleManager(mContext);
    }
    return mBleManager;
  }

  @Override
  public void startConnect(Context context, BleScale bleScale, BleUser bleUser) {
    // Without both a scale and a user, no connection is attempted, and any existing one is torn
    // down or disconnected.
    if (null == bleUser || null == bleScale) {
      if (null == mBleManager) {
        QNLogUtils.logAndWrite(TAG, "mBleManager为空断开连接");
        onDestroy();
      } else {
        mBleManager.disconnect();
      }

      QNLogUtils.logAndWrite(TAG, "bleUser=" + bleUser + ",bleScale=" + bleScale);
      return;
    }

    mUser = bleUser;
    mScale = bleScale;
    mDeviceAddress = mScale.getMac();
    // The presenter is kept across reconnects with only its address updated, until onDestroy
    // discards it.
    if (mPresenter == null) {
      mPresenter = new MeasurePresenter(mDeviceAddress, mContext);
    } else {
      mPresenter.setDeviceAddress(mDeviceAddress);
    }

    super.onStart(mDeviceAddress);
  }

  @Override
  public void stopConnect() {
    onDestroy();
  }

  @Override
  public void onDeviceConnected() {
    super.onDeviceConnected();
    // The decoder is rebuilt on every connection, so its unit command is sent again each time.
    mDecoder = new LefuDecoderImpl(mScale, mUser, this);
  }

  @Override
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  public void onReceiveData(BluetoothGattCharacteristic characteristic) {
    // Data that arrives before a connection or after onDestroy is ignored.
    if (mDecoder == null) return;
    QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
    mDecoder.decode(characteristic.getUuid(), characteristic.getValue());
  }

  @Override
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  public void onDestroy() {
    // Cleared first so that any further notifications are dropped while teardown runs.
    mDecoder = null;
    // Scale category 130 also clears the shared double decoder adapter.
    if (mScale != null && mScale.getScaleCategory() == 130) {
      DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(null);
    }
    if (mBleManager != null && mConnected) {
      mBleManager.disconnect();
    }

    mConnected = false;
    if (mPresenter != null) {
      // The presenter is told state 0 before it is discarded.
      mPresenter.onMeasureStateChange(0);
    }
    mDeviceAddress = null;
    mPresenter = null;
    QNLogUtils.logAndWrite("秤连接服务onDestroy");

    super.onDestroy();
    // Cleared last so that getInstance builds a fresh manager next time.
    instance = null;
  }

  @Override
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  public void onWriteScaleData(UUID serviceUUID, byte[] bytes) {
    QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(bytes));
    mBleManager.writeScaleData(bytes);
  }

  @Override
  public void onMeasureStateChange(int newState) {
    QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);
    // State changes reported while not connected are dropped.
    if (!mConnected) return;
    if (mPresenter != null) {
      mPresenter.onMeasureStateChange(newState);
    }
  }

  @Override
  public void onGetRealTimeWeight(double weight, double percent) {
    if (mPresenter != null) {
      mPresenter.onGetRealTimeWeight(weight, percent);
    }
  }

  @Override
  public void onGetData(ScaleMeasuredBean data) {
    if (mPresenter != null) {
      mPresenter.onGetData(data);
    }
  }

  @Override
  public void onGetStoreData(List<ScaleMeasuredBean> datas) {
    if (mPresenter != null) {
      mPresenter.onGetStoreData(datas);
    }
  }

  @Override
  public void getStableWeightData(double stableWeight) {
    // Stable weights are broadcast locally, together with the device address, to receivers inside
    // the app.
    final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
    intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
    intent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", stableWeight);
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }
}
