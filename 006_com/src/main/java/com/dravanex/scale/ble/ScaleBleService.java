/*
 * Android service that talks to a body scale over BLE through ScaleBleManager and relays decoded
 * results to the app as local broadcasts. A start intent must carry a BleUser, with optional
 * algorithm and unit, before a connection is useful. onDeviceConnected builds a QNDecoder bound to
 * this service. onReceiveData passes raw characteristic bytes to it, and it calls back here with
 * real-time weights, finished measurements, stored records, state changes and bytes to write.
 * Finished measurements get their MAC, method and gender, an optional resistance adjustment, init
 * with the user, and a heart index before they are broadcast. Unit changes can also arrive later
 * through ACTION_BROADCAST_SET_UNIT.
 */
package com.dravanex.scale.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.adapter.DefaultFatBmiLevelProvider;
import com.dravanex.scale.adapter.FatBmiLevelManager;
import com.dravanex.scale.adapter.FatBmiLevelProvider;
import com.dravanex.scale.adapter.ResistanceAdjustAdapter;
import com.dravanex.scale.adapter.ResistanceAdjustManager;
import com.dravanex.scale.command.QNDecoder;
import com.dravanex.scale.command.ScaleCallback;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;

import java.util.ArrayList;
import java.util.List;

/**
 * 秤的蓝牙连接服务
 */

public class ScaleBleService extends BleProfileService implements ScaleCallback, ScaleBleManager.ScaleBleManagerCallback {
  /**
   * These are sent through LocalBroadcastManager, so only receivers in this app process see them.
   */
  public static final String BROADCAST_GET_REAL_TIME_WEIGHT = "com.dravanex.ble.BROADCAST_GET_REAL_TIME_WEIGHT";
  public static final String BROADCAST_GET_REAL_TIME_DATA = "com.dravanex.ble.BROADCAST_GET_REAL_TIME_DATA";
  public static final String BROADCAST_GET_STORE_DATA = "com.dravanex.ble.BROADCAST_GET_STORE_DATA";
  public static final String BROADCAST_GET_BATTERY_DATA = "com.dravanex.ble.BROADCAST_GET_BATTERY_DATA";

  public static final String EXTRA_WEIGHT = "com.dravanex.ble.EXTRA_WEIGHT";
  public static final String EXTRA_USER = "com.dravanex.ble.EXTRA_USER";
  public static final String EXTRA_MEASURED_DATA = "com.dravanex.ble.EXTRA_MEASURED_DATA";
  public static final String EXTRA_STORE_DATA = "com.dravanex.ble.EXTRA_STORE_DATA";
  public static final String EXTRA_ALGORITHM = "com.dravanex.ble.EXTRA_ALGORITHM";
  public static final String EXTRA_UNIT = "com.dravanex.ble.EXTRA_UNIT";
  public static final String EXTRA_BATTERY_DATA = "com.dravanex.ble.EXTRA_BATTERY_DATA";

  /**
   * onMeasureStateChange forwards whatever state the decoder reports in the same connection-state
   * extra that onDestroy fills with 0 and real-time weight broadcasts fill with 1.
   */
  public static final int STATE_START_MEASURE = 5;
  public static final int STATE_REAL_TIME = 6;
  public static final int STATE_BODYFAT = 7;
  public static final int STATE_HEART_RATE = 8;
  public static final int STATE_MEASURE_COMPLETED = 9;
  public static final int STATE_HAS_MEASURE_BODYFAT = 10;

  /**
   * Unit codes are distinct single bits. Both the start intent and the unit broadcast fall back to
   * 1 (kg) when no unit is given.
   */
  public static final byte UNIT_KG = 1;
  public static final byte UNIT_LB = 2;
  public static final byte UNIT_JIN = 4;
  public static final byte UNIT_ST = 8;

  /**
   * Exists only from onDeviceConnected until onDestroy clears it, so every user of it checks for
   * null.
   */
  private QNDecoder dataProcessor;
  private ScaleBleManager bleManager;
  private BleUser user;
  private int algorithm;
  private byte unit;

  /**
   * Set once by the decoder through setHoltek and reported back to it through isHoltek; nothing
   * here clears it.
   */
  private boolean holtekFlag;
  private FatBmiLevelProvider levelProvider;
  private ResistanceAdjustAdapter resistanceAdjuster;

  /**
   * The algorithm default of 4 read in onStartCommand equals DOUBLE_FREQUENCY_V2.
   */
  public static final int SINGLE_FREQUENCY = 2;
  public static final int DOUBLE_FREQUENCY_V1 = 3;
  public static final int DOUBLE_FREQUENCY_V2 = 4;
  public static final int SINGLE_FREQUENCY_V2 = 5;

  public static final String ACTION_BROADCAST_SET_UNIT = "com.dravanex.ble.ACTION_BROADCAST_SET_UNIT";
  public static final String EXTRA_BROADCAST_UNIT = "com.dravanex.ble.EXTRA_BROADCAST_UNIT";

  /**
   * Registered in onCreate and unregistered in onDestroy, so unit changes are heard only while the
   * service lives.
   */
  private BroadcastReceiver unitReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (action == null || action.isEmpty()) {
        return;
      }
      switch (action) {
        case ACTION_BROADCAST_SET_UNIT:
          final int unit = intent.getIntExtra(EXTRA_BROADCAST_UNIT, 1);
          // A unit broadcast that arrives before a device connects is dropped, and the unit from
          // the start intent stays in force. Values 1 to 8 fit the byte cast unchanged.
          if (dataProcessor != null) {
            dataProcessor.setUnit(unit);
            ScaleBleService.this.unit = (byte) unit;
          }
          break;
      }
    }
  };

  public ScaleBleService() {
  }

  @Override
  protected BleManager initializeManager() {
    // Created on the first call and reused after that, so the base service and this class drive
    // the same manager instance.
    if (bleManager == null) {
      bleManager = new ScaleBleManager(getApplicationContext());
    }
    return bleManager;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    final IntentFilter unitIntentFilter = new IntentFilter(ACTION_BROADCAST_SET_UNIT);
    LocalBroadcastManager.getInstance(this).registerReceiver(unitReceiver, unitIntentFilter);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    BleUser user = intent.getParcelableExtra(EXTRA_USER);
    // A start without a user works as a stop request. It disconnects when a manager exists;
    // otherwise the service stops itself.
    if (user == null) {
      if (bleManager == null) {
        stopSelf();
      } else {
        bleManager.disconnect();
      }
      return START_NOT_STICKY;
    }

    // Stored before delegating, so onDeviceConnected and the measurement callbacks find the user,
    // algorithm and unit in place.
    this.user = user;
    algorithm = intent.getIntExtra(EXTRA_ALGORITHM, 4);
    unit = intent.getByteExtra(EXTRA_UNIT, (byte) 1);

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDeviceConnected() {
    super.onDeviceConnected();
    // A fresh decoder is built for each connection, with this service as its callback. It gets the
    // connected address and the current user.
    dataProcessor = new QNDecoder(this);
    dataProcessor.setDeviceName(mDeviceAddress);
    dataProcessor.setUser(user);
  }

  @Override
  public void onReceiveData(BluetoothGattCharacteristic characteristic) {
    // Data that arrives with no decoder (before a connection or after destroy) is ignored.
    if (dataProcessor == null) {
      return;
    }
    QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
    dataProcessor.onCharacteristicChanged(characteristic);
  }

  @Override
  public void setHoltek() {
    this.holtekFlag = true;
  }
  @Override
  public void onDestroy() {

    // Cleared first so that late characteristic data and unit broadcasts stop reaching the
    // decoder.
    dataProcessor = null;
    if (mConnected) {
      bleManager.disconnect();
    }

    mConnected = false;
    // Reports state 0 for the device. The address is read here before it is set to null below.
    Intent intent = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
    intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
    intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    mDeviceAddress = null;

    if (unitReceiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(unitReceiver);
    }
    QNLogUtils.logAndWrite("秤连接服务onDestroy");
    super.onDestroy();
  }

  @Override
  public void onWriteScaleData(byte[] bytes) {
    QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(bytes));
    // Relies on bleManager, which initializeManager creates.
    bleManager.writeScaleData(bytes);
  }

  @Override
  public int getCurUnit() {
    // The stored byte unit code is widened to int for the decoder.
    return unit;
  }

  @Override
  public boolean isHoltek() {
    return this.holtekFlag;
  }

  @Override
  public void onWriteBleData(byte[] bytes) {
    QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(bytes));
    bleManager.writeBleData(bytes);
  }


  /**
   * Not part of either callback interface; it sends model commands through the manager's model
   * write path.
   */
  public void onWriteModelData(byte[] bytes) {
    QNLogUtils.logAndWrite("发送型号命令: " + QNLogUtils.byte2hex(bytes));
    bleManager.writeModelData(bytes);
  }

  @Override
  public void onGetRealTimeWeight(double weight) {
    // Each real-time weight carries connection state 1 along with the device address.
    Intent weightIntent = new Intent(BROADCAST_GET_REAL_TIME_WEIGHT);
    weightIntent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 1);
    weightIntent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
    weightIntent.putExtra(EXTRA_WEIGHT, weight);
    LocalBroadcastManager.getInstance(this).sendBroadcast(weightIntent);
  }

  @Override
  public void onGetData(BleScaleData bleScaleData) {
    // Readings with zero weight are discarded before any field is filled or adjusted.
    if (bleScaleData.getWeight() == 0) {
      QNLogUtils.log("过滤掉为0的那些体重数据");
      return;
    }

    // The raw resistances are copied into the true-resistance fields before the adjuster runs, so
    // the broadcast keeps the unadjusted values.
    bleScaleData.setTrueResistance50(bleScaleData.getResistance50());
    bleScaleData.setTrueResistance500(bleScaleData.getResistance500());

    bleScaleData.setMac(mDeviceAddress);
    bleScaleData.setMethod(algorithm);
    bleScaleData.setGender(user.getGender());
    QNLogUtils.log("ScaleBleService", "onGetData--调整之前:" + bleScaleData);
    // Fetched fresh for each measurement, so a provider installed later applies from the next
    // reading. The adjuster may return a different object, which replaces the data.
    resistanceAdjuster = ResistanceAdjustManager.getInstance().getAdjustAdapter();
    if (resistanceAdjuster != null) {
      bleScaleData = resistanceAdjuster.adjustResistance(bleScaleData);
    }
    QNLogUtils.log("ScaleBleService", "onGetData--调整之后:" + bleScaleData);
    // init runs on the adjusted object with the algorithm and user from the start intent.
    bleScaleData.init(algorithm, user);

    // 心脏指数
    if (bleScaleData.getHeartRate() > 0) {
      bleScaleData.setHeartIndex(bleScaleData.calcHeartIndex(
          user.getHeight(), // 身高,
          user.calcAge(), // 年龄,
          user.getGender(), // 性别,
          bleScaleData.getWeight(),// 体重
          bleScaleData.getHeartRate() // 心率
      ));
    }

    Intent dataIntent = new Intent(BROADCAST_GET_REAL_TIME_DATA);
    dataIntent.putExtra(EXTRA_MEASURED_DATA, bleScaleData);
    dataIntent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
    LocalBroadcastManager.getInstance(this).sendBroadcast(dataIntent);
  }

  @Override
  public void onNeedSetFatAndBmiLevel(BleScaleData bleScaleData) {
    // The data is initialised here with the same algorithm and user so that bodyfat and BMI are
    // available for the level lookup.
    bleScaleData.setMac(mDeviceAddress);
    bleScaleData.init(algorithm, user);
    // With no decoder nothing is sent. Without an installed provider, the default rule gives
    // levels 1 or 2.
    if (dataProcessor != null) {
      levelProvider = FatBmiLevelManager.getInstance().getLevelProvider();
      if (levelProvider == null) {
        levelProvider = new DefaultFatBmiLevelProvider();
      }
      dataProcessor.sendUserInfo(bleScaleData.getBodyfat(),
          levelProvider.getBodyfatLevel(bleScaleData),
          bleScaleData.getBmi(),
          levelProvider.getBmiLevel(bleScaleData));
    }
  }

  @Override
  public void onGetStoreData(List<BleScaleData> bleStoreScaleData) {
    QNLogUtils.log("ScaleBleService", "BROADCAST_GET_STORE_DATA--onGetStoreData:" + bleStoreScaleData.size());
    Intent batchIntent = new Intent(BROADCAST_GET_STORE_DATA);
    // The decoder must pass an ArrayList of parcelable records for this cast to succeed.
    batchIntent.putParcelableArrayListExtra(EXTRA_STORE_DATA, (ArrayList<? extends Parcelable>)
        bleStoreScaleData);
    batchIntent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
    LocalBroadcastManager.getInstance(this).sendBroadcast(batchIntent);
  }

  @Override
  public void onMeasureStateChange(int newState) {
    QNLogUtils.log("ScaleBleService", "onMeasureStateChange--newState:" + newState);
    // State changes after a disconnect are logged but not broadcast.
    if (!mConnected) {
      return;
    }
    Intent stateIntent = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
    stateIntent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", newState);
    stateIntent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
    LocalBroadcastManager.getInstance(this).sendBroadcast(stateIntent);
  }

  @Override
  public void readBattery() {
    // The outcome is only logged; it stays false when no manager exists yet.
    boolean isSuccess = false;
    if (bleManager != null) {
      isSuccess = bleManager.readBattery();
    }
    QNLogUtils.log("ScaleBleService", "readBattery:" + isSuccess);
  }

  @Override
  public void onGetBatteryInfo(int mBatteryData) {
    // Unlike the other broadcasts, battery data carries no device address.
    Intent stateIntent = new Intent(BROADCAST_GET_BATTERY_DATA);
    stateIntent.putExtra(EXTRA_BATTERY_DATA, mBatteryData);
    LocalBroadcastManager.getInstance(this).sendBroadcast(stateIntent);
  }
}
