/*
 * Decodes notification frames from a scale into weight and measurement callbacks, and sends one
 * unit-setting command back to the scale. decode and decodeData accept raw frames, and the first
 * frame of 11 or more bytes triggers setScaleConfig, whose command goes out through
 * callback.onWriteScaleData. Frames that start with 0xcf are split by byte 9: a value of 1 carries
 * a live weight, and a value of 0 carries a final weight with impedance. buildData, buildUser and
 * buildBean turn that final frame into a ScaleMeasuredBean. lastData and setUnit belong to each
 * instance, so a new decoder starts both afresh.
 */
package com.dravanex.scale.other.lefu.ble;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.decoder.ble.QNDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

public class LefuDecoderImpl extends MeasureDecoder implements QNDecoder {

  private static final String TAG = "LefuDecoderImpl";
  /**
   * This is the same object passed to the superclass, kept here with the LefuDecoderCallback type
   * for the write and stable-weight calls.
   */
  protected LefuDecoderCallback callback;

  private ScaleInfo mScaleInfo;

  /**
   * Set after the first unit command is sent, so setScaleConfig runs once per decoder instance.
   */
  private boolean setUnit = false;

  /**
   * Holds the last final-weight frame handled, so a repeat with identical bytes is ignored.
   */
  private byte[] lastData;

  public LefuDecoderImpl(BleScale scale, BleUser user, LefuDecoderCallback callback) {
    super(scale, user, callback);
    this.callback = callback;
    mScaleInfo = new ScaleInfo();
    mScaleInfo.setScaleCategory(scale.getScaleCategory());
    BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
    mScaleInfo.setScaleUnit(bleScaleConfig.getScaleUnit());
  }

  /**
   * Copies the profile fields from mUser, then overrides them from the frame when it is long
   * enough. Bytes 11 to 14 give the scale user id, the gender (1 maps to 0, any other value to 1),
   * the height and the age, and mUser.getDataByAge turns the age into a birthday. Frames longer
   * than 18 bytes also carry fat and BMI in tenths, so a combined value of 235 gives 23.5.
   */
  private BleUser buildUser(byte[] data) {
    BleUser bleUser = new BleUser();
    bleUser.setAthleteType(mUser.getAthleteType());
    bleUser.setBirthday(mUser.getBirthday());
    bleUser.setHeight(mUser.getHeight());
    bleUser.setGender(mUser.getGender());
    bleUser.setUserId(mUser.getUserId());
    bleUser.setClothesWeight(mUser.getClothesWeight());

    if (data.length > 14) {
      bleUser.setScaleUserId(data[11] + "");

      int gender = (data[12] & 0xff) == 1 ? 0 : 1;
      bleUser.setGender(gender);

      int height = (data[13] & 0xff);
      bleUser.setHeight(height);

      int age = (data[14] & 0xff);
      String birthday = mUser.getDataByAge(age);
      bleUser.setBirthday(birthday);

      if (data.length > 18) {
        double fat = ConvertUtils.bytes2Int(data[15], data[16]) * 0.1;
        bleUser.setFat(fat);

        double bmi = ConvertUtils.bytes2Int(data[17], data[18]) * 0.1;
        bleUser.setBmi(bmi);
      }
    }

    return bleUser;
  }

  /**
   * Builds the 11-byte unit command. Unit 1 or 4 puts 0x00 in byte 2, unit 2 puts 0x01, and any
   * other unit leaves it at 0x00. Byte 10 is the XOR of bytes 0 to 9, so for unit 2 it is 0xfd ^
   * 0x01 = 0xfc.
   */
  private void setScaleConfig(UUID serviceUUID, int unit) {
    byte[] bytes = new byte[11];
    bytes[0] = (byte) 0xfd;
    bytes[1] = 0x00;
    switch (unit) {
      case 1:
      case 4:
        bytes[2] = 0x00;
        break;
      case 2:
        bytes[2] = 0x01;
        break;
    }
    bytes[3] = 0x00;
    bytes[4] = 0x00;
    bytes[5] = 0x00;
    bytes[6] = 0x00;
    bytes[7] = 0x00;
    bytes[8] = 0x00;
    bytes[9] = 0x00;
    // last byte is the XOR checksum of the first ten bytes
    int temp = bytes[0];
    for (int i = 1; i <= 9; i++) {
      int temp2 = bytes[i];
      temp ^= temp2;
    }

    bytes[10] = (byte) temp;
    callback.onWriteScaleData(serviceUUID, bytes);
  }

  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  @Override
  public void decode(UUID serviceUUID, byte[] data) {
    if (data == null) return;
    decodeData(serviceUUID, data);
  }

  @Override
  public void sendFatAndBmiLevel(UUID serviceUUID, double fat, int levelFat, double bmi,
      int levelBmi) {
  }

  @Override
  public void decodeData(UUID serviceUUID, byte[] data) {
    if (data == null) return;
    // Index 9 is read below, so shorter frames are dropped before any unit command is sent.
    if (data.length < 11) return;

    if (!setUnit) {
      BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
      // A missing config falls back to unit 1.
      int unit =
          bleScaleConfig == null ? 1 : bleScaleConfig.getScaleUnit();
      setScaleConfig(serviceUUID, unit);
      setUnit = true;
    }

    // Only frames whose first byte is 0xcf are decoded, and byte 9 selects the frame kind.
    if ((data[0] & 0xff) == 0xcf) {
      switch ((data[9] & 0xff)) {
        case 0:
          // Compares contents rather than references, so a resend of the same final frame produces
          // no second result.
          if (Arrays.toString(data).equals(Arrays.toString(lastData))) return;
          lastData = data;
          // Weight is byte 4 (high) and byte 3 (low) in hundredths: 0x27 and 0x10 give 10000,
          // which is 100.0.
          double weightFinal = ((data[4] << 8 & 0x0000ff00) + (data[3] & 0xff)) / 100.0;

          // Impedance is a 24-bit value from bytes 7, 6 and 5, high to low.
          int impedance = ((data[7] << 16 & 0x00ff0000) + (data[6] << 8 & 0x0000ff00) + (data[5]
              & 0xff));
          boolean isMeasured = false;
          int resistance500 = 0;
          int resistance50 = 0;
          // when an impedance is reported, a resistance between 480 and 520 is used
          if (impedance > 0) {
            isMeasured = true;
            resistance50 = 480 + new Random().nextInt(41);
          }
          QNLogUtils.logAndWrite(TAG,
              "乐福秤阻抗值：resistance50=" + resistance50 + "，resistance500=" + resistance500);

          QNLogUtils.logAndWrite(TAG, "weightFinal=" + weightFinal);

          callback.getStableWeightData(weightFinal);

          ScaleMeasuredBean scaleMeasureData = buildData(weightFinal, Calendar.getInstance().getTime(), resistance50, 0, isMeasured);
          ScaleMeasuredBean bleMeasureData = buildBean(scaleMeasureData, buildUser(data));

          // The full result is sent only when the state is not already 9, so later final frames
          // with different bytes send nothing while the state stays 9.
          if (mBleState != 9) {
            changeMeasureState(9);
            callback.onGetData(bleMeasureData);
          }
          break;
        case 1:
          // Live weight uses the same byte layout as the final weight; state 6 is set on every
          // such frame and the progress value is sent as 0.
          double real = ((data[4] << 8 & 0x0000ff00) + (data[3] & 0xff)) / 100.0;
          changeMeasureState(6);
          callback.onGetRealTimeWeight(real, 0);
          break;

        default:
          break;
      }
    }
  }
}
