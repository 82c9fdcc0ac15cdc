/*
 * Connects a VA-type Bluetooth scale to the measurement presenter. A process-wide singleton owns a
 * ScaleVAManager for the link and creates a VADecoder once the device connects. It then relays the
 * decoder's results to a VAMeasurePresenter. Characteristic values go from onReceiveData into the
 * decoder, which calls back into this class, and outgoing bytes go from the decoder through
 * onWriteBleData to the manager. startConnect must run first, because it sets the scale, user and
 * presenter that later callbacks read, and command methods return false until both the manager and
 * the decoder exist.
 */
package com.dravanex.scale.measure.ble.va;

import static com.dravanex.qnble.blemanage.profile.BleProfileService.STATE_DISCONNECTED;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.config.ResistanceAdjustManager;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.ble.va.VADecoder;
import com.dravanex.scale.decoder.ble.va.VADecoderCallback;
import com.dravanex.scale.decoder.ble.va.VADecoderImpl;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.EightResistanceData;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.vaconfig.Buzzer;
import com.dravanex.scale.wsp.model.recieve.OverwriteResistanceData;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.util.List;
import java.util.UUID;

public class ScaleVAManagerService extends BleProfileServiceManager implements ScaleVAManager.ScaleVAManagerCallback,
    VADecoderCallback {

  private static final String TAG = "ScaleBleVAManagerService";

  /**
   * Shared instance. onDestroy and stopConnect both clear it, so the next getInstance call builds
   * a new service with fresh state.
   */
  private static ScaleVAManagerService instance;
  private BleUser mUser;
  private BleScale mScale;
  private ScaleVAManager mVAManager;
  private VAMeasurePresenter mPresenter;
  private VADecoder mDecoder;


  public static ScaleVAManagerService getInstance(Context context) {
    if (instance == null) {
      instance = new ScaleVAManagerService(context);
    }
    return instance;
  }

  private ScaleVAManagerService(Context context) {
    super(context);
  }

  @Override
  protected BleManager initializeManager() {
    // Reuses an existing manager, so repeated initialization hands back the same link object.
    if (mVAManager == null) {
      mVAManager = new ScaleVAManager(mContext);
    }
    return mVAManager;
  }

  public void startConnect(Context context, BleScale bleScale, BleUser bleUser) {
    // With a missing user or scale, no connection is attempted. An existing manager is told to
    // disconnect; without one, the whole service is torn down.
    if (bleUser == null || bleScale == null) {
      if (mVAManager == null) {
        QNLogUtils.logAndWrite(TAG, "mBleManager为空断开连接");
        onDestroy();
      } else {
        mVAManager.disconnect();
      }
      QNLogUtils.logAndWrite(TAG, "bleUser=" + bleUser + ",bleScale=" + bleScale);
      return;
    }
    QNLogUtils.logAndWrite(TAG, "VA秤连接的信息 bleUser=" + bleUser);
    QNLogUtils.logAndWrite(TAG, "VA秤连接的信息 bleScale=" + bleScale);
    this.mUser = bleUser;
    this.mScale = bleScale;
    mDeviceAddress = bleScale.getMac();
    // The presenter survives reconnects and is only pointed at the new MAC address, so its
    // listeners stay in place.
    if (mPresenter == null) {
      mPresenter = new VAMeasurePresenter(mDeviceAddress, mContext);
    } else {
      mPresenter.setDeviceAddress(mDeviceAddress);
    }
    super.onStart(mDeviceAddress);
  }

  public void stopConnect() {
    onDestroy();
    instance = null;
  }

  /**
   * Calls disconnect only while the connected flag is set, then forces the flag to false. The
   * presenter still gets STATE_DISCONNECTED, so the UI sees the end of the session even when no
   * link was up.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();

    if (mVAManager != null) {
      if (mConnected) {
        mVAManager.disconnect();
      }
    }

    mConnected = false;

    if (mPresenter != null) {
      mPresenter.onMeasureStateChange(STATE_DISCONNECTED);
    }
    instance = null;
  }

  /**
   * 连接成功后创建解码器
   */
  @Override
  public void onDeviceConnected() {
    super.onDeviceConnected();
    // A new decoder is built for each connection, bound to the scale and user stored by
    // startConnect, with this service as its callback target.
    mDecoder = new VADecoderImpl(mScale, mUser, this);
  }

  @Override
  public void onDeviceReady() {
    super.onDeviceReady();
  }

  @Override
  public void onReceiveData(BluetoothGattCharacteristic characteristic) {
    // Bytes that arrive before onDeviceConnected has built a decoder are logged and dropped.
    if (mDecoder == null) {
      QNLogUtils.logAndWrite("mDecoder为null 无法解析数据");
      return;
    }
    QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
    mDecoder.decode(characteristic.getUuid(), characteristic.getValue());
  }

  @Override
  public void onMeasureStateChange(int state) {
    QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + state);
    // States that arrive after onDestroy has cleared the flag are ignored, so they cannot replace
    // the STATE_DISCONNECTED already sent to the presenter.
    if (!mConnected) {
      return;
    }

    if (mPresenter != null) {
      mPresenter.onMeasureStateChange(state);
    }
  }

  @Override
  public void onGetRealTimeWeight(double weight, double resistance, boolean stabilized,
      int scaleUnit) {
    if (mPresenter != null) {
      mPresenter.onGetRealTimeWeight(weight, resistance, stabilized, mScale, scaleUnit);
    }
  }

  @Override
  public void onGetRealTimeWeight(double weight, double resistance) {
    // The short form reports the reading as not stabilized, with unit 0.
    onGetRealTimeWeight(weight, resistance, false, 0);
  }

  @Override
  public void onGetData(ScaleMeasuredBean scaleData) {
    onGetData(scaleData, false);
  }

  @Override
  public void onGetStoreData(List<ScaleMeasuredBean> scaleDataList) {
    onGetStoreData(scaleDataList, false);
  }

  @Override
  public void onGetSupportUnitList(byte[] support) {

  }

  @Override
  public void onGetData(ScaleMeasuredBean scaleData, boolean isTourist) {
    if (mPresenter != null) {

      // A reading with resistance, a positive weight and zero body fat has its weight written back
      // to non-eight-electrode scales. For example, resistance50 500, bodyfat 0.00 and weight 70.0
      // triggers identifyWeight(70.0). The reading is forwarded to the presenter in every case.
      if ((scaleData.getData().getResistance50() > 0)
          && scaleData.getData().getBodyfat() == 0.00d
          && scaleData.getData().getWeight() > 0.0d) {

        if (mScale.getScaleCategory() != ScaleType.SCALE_BLE_VA_EIGHT) {
          QNLogUtils.logAndWrite("有阻抗但测脂为0 反写体重 " + scaleData.getData().getWeight());
          identifyWeight(scaleData.getData().getWeight());
        }
      }

      mPresenter.onGetData(scaleData, isTourist, mScale);
    }
  }

  @Override
  public void onGetVATNData(ScaleMeasuredBean scaleData, boolean isTourist) {
    if (mPresenter != null) {
      // 八电极处理
      if (scaleData.isBleElectrodesMeasure()) {
        QNLogUtils.logAndWrite(TAG, "单蓝牙八电极调整之前(VA):" + scaleData);
        ResistanceAdjust resistanceAdjust = ResistanceAdjustManager.getInstance()
            .getAdjustAdapter();
        if (resistanceAdjust != null && scaleData.isBleElectrodesMeasure()) {
          scaleData = resistanceAdjust.eightElectrodesAdjustResistance(scaleData, true, mUser);
        }
        QNLogUtils.logAndWrite(TAG, "单蓝牙八电极调整之后(VA):" + scaleData);
      }
      mPresenter.onGetVATNData(scaleData, isTourist, mScale);
    }
  }

  @Override
  public void onGetStoreData(List<ScaleMeasuredBean> scaleDataList, boolean isTourist) {
    if (mPresenter != null) {
      mPresenter.onGetStoreData(scaleDataList, isTourist, mScale);
    }
  }

  /**
   * Interface for send data
   *
   * @param uuid 特征标识
   * @param data 数据
   */
  @Override
  public void onWriteBleData(UUID uuid, byte[] data) {
    QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
    // The uuid argument is not used; every payload goes through the manager's single write path.
    mVAManager.writeBleData(data);
  }

  /**
   * 注册秤用户 返回结果值
   */
  @Override
  public void onUserRegisterResult(UserRegisterResult userRegisterResult) {
    mPresenter.onUserRegisterResult(userRegisterResult);
  }

  /**
   * 用户访问结果返回值
   */
  @Override
  public void onUserVisitResult(UserVisitResult userVisitResult) {
    mPresenter.onUserVisitResult(userVisitResult);
    // A visit result of 1 counts as success when sync completion is reported for the current
    // user's id and the index returned by the scale.
    mPresenter.syncUserInfoComplete(mUser.getUserId(),
        userVisitResult.getUserIndex(), userVisitResult.getVisitResult() == 1);
  }

  /**
   * 删除秤用户返回值
   *
   * @param userId 用户id
   */
  @Override
  public void onDeleteUserResult(String userId, UserDefinedDeleteResult userDefinedDeleteResult) {
    mPresenter.onDeleteUserResult(userId, userDefinedDeleteResult);
  }

  @Override
  public void onUpdateUserInfoWithoutVisit(int clientUserIndex, boolean isSuccess) {
    mPresenter.onUpdateUserInfoWithoutVisit(clientUserIndex, isSuccess);
  }

  @Override
  public void onGetIdentifyWeightResult(boolean success) {
    mPresenter.onGetIdentifyWeightResult(success);
  }

  @Override
  public void onSetScaleConfigResult(boolean success) {
    mPresenter.onSetScaleConfigResult(success);
  }

  @Override
  public void onSetVaScaleConfigResult(boolean success) {
    mPresenter.onSetVaScaleConfigResult(success);
  }

  @Override
  public void onStartInteracting() {
    mPresenter.onStartInteracting();
  }

  @Override
  public void tryOverwriteResistance(int position) {
    if (!isConnected()) {
      return;
    }

    // Overwrite steps apply only to eight-electrode scales that have pending data from
    // offerOverwriteResistanceData.
    if (mScale.getScaleCategory() != ScaleType.SCALE_BLE_VA_EIGHT
        || null == mOverwriteResistanceData) {
      return;
    }

    // Position 0 or -1 ends the sequence: 0 is reported as completed and -1 as not. The pending
    // data is then cleared, so later calls return early. Any other position, such as 2, asks the
    // decoder to send that packet of the stored resistance data.
    if (position == -1
        || position == 0) {
      mPresenter.onResOverwriteComplete(mOverwriteResistanceData.getCompleteKey(),
          position == 0);
      QNLogUtils.logAndWrite("阻抗反写结束，清除缓存");
      mOverwriteResistanceData = null;
    } else {
      QNLogUtils.logAndWrite("尝试反写第" + position + "包阻抗");
      mDecoder.overwriteResistance(position, mOverwriteResistanceData);
    }
  }

  /**
   * 切换秤端用户
   */
  public boolean switchUser(BleUser user) {
    if (mVAManager == null || mDecoder == null) {
      return false;
    }
    // Sets the connected flag before sending, which lets onMeasureStateChange forward states and
    // lets onDestroy disconnect. The other command methods below follow the same pattern.
    mConnected = true;
    mDecoder.switchUser(user);
    return true;
  }

  public boolean deleteUser(List<Integer> userIndexes) {
    if (mVAManager == null || mDecoder == null) {
      return false;
    }
    mConnected = true;
    mDecoder.deleteUserByIndexes(userIndexes);
    return true;
  }

  public boolean identifyWeight(Double weight) {
    if (mVAManager == null || mDecoder == null) {
      return false;
    }
    mConnected = true;
    return mDecoder.identifyWeight(weight);
  }


  @Override
  public void getStableWeightData(double weight) {
    // Stable weight reaches the presenter only when the current user is in visitor mode.
    if (mUser.isVisitorMode()) {
      if (mPresenter != null) {
        mPresenter.onGetStableWeight(weight);
      }
    }
  }

  public boolean setFatMeasurementSwitch(boolean isOn, boolean isDeviceStore) {
    if (mVAManager == null || mDecoder == null) {
      return false;
    }
    mConnected = true;
    return mDecoder.setFatMeasurementSwitch(isOn, isDeviceStore);
  }

  public boolean setBabyCarryingModelSwitch(boolean isOn) {
    if (mVAManager == null || mDecoder == null) {
      return false;
    }
    mConnected = true;
    return mDecoder.setBabyCarryingModelSwitch(isOn);
  }

  public boolean setBuzzerSwitch(Buzzer buzzer) {
    if (mVAManager == null || mDecoder == null) {
      return false;
    }
    mConnected = true;
    return mDecoder.setBuzzerSwitch(buzzer);
  }

  @Override
  public void getScaleInfo(int scaleVersion, int bleVersion) {
    mPresenter.getScaleInfo(scaleVersion, bleVersion);
  }

  @Override
  public void getHardwareVersion(int version) {
    mPresenter.getHardwareVersion(version);
  }

  @Override
  public void getIsSupportUpdateUserInfoWithoutVisit(
      boolean isSupportUpdateUserInfoWithoutVisit) {
    mPresenter.getIsSupportUpdateUserInfoWithoutVisit(isSupportUpdateUserInfoWithoutVisit);
  }

  @Override
  public void getSupportFunction(boolean isSupportManualSwitchUser,
      boolean isSupportOverwriteResistance) {
    mPresenter.getSupportFunction(isSupportManualSwitchUser, isSupportOverwriteResistance);
  }

  /**
   * Pending resistance overwrite request. offerOverwriteResistanceData sets it, and
   * tryOverwriteResistance clears it once it receives position 0 or -1.
   */
  private OverwriteResistanceData mOverwriteResistanceData;


  public void offerOverwriteResistanceData(EightResistanceData data, String key) {
    if (!isConnected()) {
      return;
    }

    if (mScale.getScaleCategory() != ScaleType.SCALE_BLE_VA_EIGHT || null == mUser) {
      return;
    }

    // Only user indexes 1 through 8 are accepted. For example, index 3 stores the data for slot 3,
    // while 0 or 9 leaves nothing pending.
    if (data != null && mUser.getUserIndex() > 0 && mUser.getUserIndex() < 9) {
      mOverwriteResistanceData = new OverwriteResistanceData(mUser.getUserIndex(), key,
          data);
      QNLogUtils.logAndWrite("向坑位" + mUser.getUserIndex() + " 反写阻抗信息");
      final EightResistanceData resistanceData = mOverwriteResistanceData.getData();

      if (resistanceData != null) {
        // After 300 ms on the inherited handler, the stored weight is sent with identifyWeight.
        mHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            mDecoder.identifyWeight(resistanceData.getWeight());
          }
        }, 300);
      }
    }
  }

  public boolean isResOverwriteScaleConnected() {
    // True only while connected to a scale that reports support for resistance overwrite.
    return isConnected() && mScale != null && mScale.isSupportOverwriteResistance();
  }

  /**
   * Needs an active connection and a scale. Unlike the other command methods, it leaves the
   * connected flag unchanged and returns the decoder's result directly.
   */
  public boolean updateUserInfoWithoutVisit(BleUser user) {
    if (!isConnected()) {
      return false;
    }
    if (mScale == null) {
      return false;
    }
    return mDecoder.updateUserInfoWithoutVisit(user);
  }
}
