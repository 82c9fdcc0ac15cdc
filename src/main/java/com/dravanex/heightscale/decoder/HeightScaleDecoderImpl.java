/*
 * Decodes notification frames from a height-and-weight scale and writes the command frames that
 * answer them through the callback. decodeData branches on the first byte of each frame. The info
 * frame sets capability flags and queues time sync, the stored-record request and the battery
 * read. Weight frames drive the measure states and deliver results. Bar-code pages are buffered
 * until complete. The Wi-Fi, server, OTA-address, encryption-key and QR-code setups are each a
 * chain in which every reply from the scale triggers the next write. Each chain keeps its progress
 * in a counter field and uses mHandler for retries and timeouts.
 */
package com.dravanex.heightscale.decoder;

import static com.dravanex.scale.constant.DecoderConst.NONE_BATTERY_VALUE;
import static com.dravanex.scale.constant.DecoderConst.STATE_BODYFAT;
import static com.dravanex.scale.constant.DecoderConst.STATE_HEART_RATE;
import static com.dravanex.scale.constant.DecoderConst.STATE_MEASURE_COMPLETED;
import static com.dravanex.scale.constant.DecoderConst.STATE_REAL_TIME;
import static com.dravanex.scale.constant.DecoderConst.STATE_START_MEASURE;
import static com.dravanex.scale.constant.DoubleConst.STATE_ENCRYPTION_KEY_ERROR;
import static com.dravanex.scale.constant.DoubleConst.STATE_FOTA_URL_ERROR;
import static com.dravanex.scale.constant.DoubleConst.STATE_SERVER_START;
import static com.dravanex.scale.constant.DoubleConst.STATE_SERVER_URL_ERROR;
import static com.dravanex.scale.constant.DoubleConst.STATE_SET_ENCRYPTION_KEY_SUCCESS;
import static com.dravanex.scale.constant.DoubleConst.STATE_SET_SERVER_FAIL;
import static com.dravanex.scale.constant.DoubleConst.STATE_SET_SERVER_WIFI_CONNECT_FAIL;
import static com.dravanex.scale.constant.DoubleConst.STATE_SET_SERVER_WIFI_CONNECT_SUCCESS;
import static com.dravanex.scale.constant.DoubleConst.STATE_SET_WIFI_FAIL;
import static com.dravanex.scale.constant.DoubleConst.STATE_SET_WIFI_SUC;
import static com.dravanex.scale.constant.DoubleConst.STATE_WIFI_NAME_ERROR;
import static com.dravanex.scale.constant.DoubleConst.STATE_WIFI_SECRET_ERROR;
import static com.dravanex.scale.constant.DoubleConst.STATE_WIFI_START;
import static com.dravanex.scale.constant.ScaleType.SCALE_HEIGHT_CP30C;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import com.dravanex.heightscale.constant.StorageMeaMode;
import com.dravanex.heightscale.constant.UserMode;
import com.dravanex.heightscale.constant.WorkMode;
import com.dravanex.heightscale.model.HeightModeStatus;
import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class HeightScaleDecoderImpl extends MeasureDecoder implements HeightScaleDecoder {
  /**
   * Tag passed to every QNLogUtils call in this class.
   */
  private final static String TAG = "HeightScaleDecoderImpl";
  /**
   * Same object as the callback given to the superclass, kept under its own type so the
   * height-scale callbacks can be called.
   */
  protected HeightScaleDecoderCallBack callback;
  /**
   * Seconds since the epoch, captured when the delayed time-sync command runs.
   */
  private long currentTime = 0;
  /**
   * Divisor passed to decodeWeight, set to 100 or 10 from bit 0 of byte 10 of the info frame. It
   * stays 100 until an info frame arrives.
   */
  private double weightRatio = 100;
  /**
   * Height in tenths of the raw two-byte value, so a raw 1752 becomes 175.2. Overwritten by every
   * 0x23 and 0x10 frame.
   */
  private double height;
  /**
   * Last weight reported in measure state 0, and the moment it arrived. States 1 and 2 use these
   * to decide whether a full resistance measurement happened.
   */
  private double lastRealTimeWeight;
  private long lastRealTimeWeightTime;
  /**
   * Capability flags parsed from byte 10 of the 0x12 info frame. They are false until that frame
   * arrives.
   */
  private boolean isSupportHeart;
  private boolean isSupportBattery;
  private boolean isSupportJin;
  private boolean isSupportSt;
  private boolean isSupportOnlySt;
  /**
   * Number of records the scale reports it has stored, read as a signed byte from byte 13 of the
   * info frame.
   */
  private int storeCount;
  /**
   * Scale type byte from byte 2 of the 0x12 or 0x10 frames, echoed back in commands built with
   * CmdBuilder.
   */
  private int scaleType;
  private ScaleInfo mScaleInfo;
  /**
   * Base delay in milliseconds. It is the retry period of startWifiRunnable, and times 3 plus 300
   * it gives the 1500 ms debounce for measureResistanceAction.
   */
  private static final long INTERVAL_MILLS = 400;

  /**
   * Payloads of bar-code pages in arrival order, cleared when page 1 arrives.
   */
  private ConcurrentLinkedQueue<byte[]> barCodeList = new ConcurrentLinkedQueue<>();

  /**
   * Posted with a delay from measure state 4 in height mode 1, and removed and reposted on each
   * such frame. It therefore runs only after 1500 ms without another one.
   */
  private Runnable measureResistanceAction = new Runnable() {
    @Override
    public void run() {
      // Moves only from STATE_REAL_TIME to STATE_BODYFAT, and only if a nonzero real-time weight
      // was seen and a callback exists.
      if (lastRealTimeWeight != 0 && callback != null) {
        if (mBleState == STATE_REAL_TIME) {
          changeMeasureState(STATE_BODYFAT);
        }
      }
    }
  };

  /**
   * Ensures STATE_START_MEASURE is raised at most once per decoder, on the first info frame seen
   * while mBleState is 1.
   */
  private boolean hasSendStartMeasure;
  /**
   * Stored-history records collected from 0x23 frames and handed over whole once the last index
   * arrives.
   */
  private List<ScaleMeasuredBean> storeList = new ArrayList<>();

  /**
   * Seeds mScaleInfo with the scale category and the configured weight unit. Mac and versions are
   * filled in later from the info frame.
   */
  public HeightScaleDecoderImpl(BleScale scale, BleUser user, HeightScaleDecoderCallBack callBack) {
    super(scale, user, callBack);
    callback = callBack;
    mScaleInfo = new ScaleInfo();
    mScaleInfo.setScaleCategory(scale.getScaleCategory());

    BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
    mScaleInfo.setScaleUnit(config.getScaleUnit());
  }

  /**
   * Maps the app's weight unit onto one the scale reports it supports, then writes command 0x13.
   * For example, unit 4 without jin support falls back to 1. Unit 8 without stone support falls
   * back to 2. Unit 16 becomes 16 only when both bits 1 and 2 were set, otherwise 8 with stone
   * support or 2 without. Any other value becomes 1.
   */
  private void setScaleConfig(final UUID uuid, int unit, int heightUnit) {
    int scaleUnit = 1;
    switch (unit) {
      case 2:
        scaleUnit = 2;
        break;
      case 4:
        if (isSupportJin) {
          scaleUnit = 4;
        } else {
          scaleUnit = 1;
        }
        break;
      case 8:
        if (!isSupportSt) {
          scaleUnit = 2;
        } else {
          scaleUnit = 8;
        }
        break;
      case 16:
        if (isSupportOnlySt) {
          scaleUnit = 16;
        } else if (!isSupportSt) {
          scaleUnit = 2;
        } else {
          scaleUnit = 8;
        }
        break;
      default:
        scaleUnit = 1;
        break;
    }
    // The height unit is sent only for the CP30C category. Every other category sends 0.
    int hUnit = 0;
    switch (mScale.getScaleCategory()) {
      case SCALE_HEIGHT_CP30C:
        hUnit = heightUnit;
        break;
      default:
        break;
    }
    final byte[] bytes =
        CmdBuilder.buildCmd(0x13, scaleType, new int[] {
            scaleUnit, hUnit, 0, 0, 0
        });
    callback.onWriteScaleData(uuid, bytes);
  }

  /**
   * bmi自行计算
   */
  private void onGetDataCalcBmi(ScaleMeasuredBean bean) {
    // For CP30C with positive weight and height, the BMI is computed from weight and height with
    // the height in centimetres. The 1000000 factor converts cm squared to m squared, times 100.
    // Example: 70 kg and 175.0 gives 70000000/175/175 = 2285.71, plus 5 gives 2290.71, divided by
    // 100 and times 10 gives 229.07, truncated to 229, times 0.1 gives 22.9. onGetData is called
    // whatever the category or values.
    double weightKg = bean.getData().getWeight();
    double heightM = bean.getData().getHeight();
    if (weightKg > 0 && heightM > 0) {
      if (mScale.getScaleCategory() == SCALE_HEIGHT_CP30C) {
        QNLogUtils.logAndWrite(TAG, "CP30C 自行计算BMI");
        double bmi = (int) ((weightKg * 1000000 / heightM / heightM + 5) / 100.0 * 10.0) * 0.1;
        bmi = Double.parseDouble(ConvertUtils.splitDecimal(bmi, 1));
        bean.getData().setBmi(bmi);
      }
    }
    callback.onGetData(bean);
  }

  /**
   * Copies selected fields of mUser into a new BleUser for final live results. Stored history
   * records use mUser directly.
   */
  private BleUser buildUser() {
    BleUser user = new BleUser();
    user.setAthleteType(mUser.getAthleteType());
    user.setBirthday(mUser.getBirthday());
    user.setHeight(mUser.getHeight());
    user.setGender(mUser.getGender());
    user.setUserId(mUser.getUserId());
    user.setClothesWeight(mUser.getClothesWeight());
    return user;
  }

  /**
   * Entry point for incoming characteristic data. It drops null frames and delegates to
   * decodeData.
   */
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  @Override
  public void decode(UUID uuid, byte[] bytes) {
    if (bytes == null) return;
    decodeData(uuid, bytes);
  }

  @Override
  public void decodeData(UUID uuid, final byte[] bytes) {
    // Byte 0 is the frame's control code. Each case checks the frame length it needs before
    // reading fixed offsets.
    if (bytes == null) return;
    int control = bytes[0];
    switch (control) {
      case 0x12: {
        // The scale type is taken before the length check, so even a short info frame updates it.
        scaleType = ConvertUtils.byte2Int(bytes[2]);
        if (bytes.length < 15) {
          return;
        }
        storeCount = bytes[13];

        if (!hasSendStartMeasure && mBleState == 1) {
          hasSendStartMeasure = true;
          changeMeasureState(STATE_START_MEASURE);
        }
        // Reads versions and the mac into mScaleInfo and pushes it to a registered
        // RealScaleInfoListener, if any.
        scaleVersion = bytes[9];
        bleVersion = bytes[11];
        mScaleInfo.setMac(mScale.getMac());
        mScaleInfo.setBleVersion(bleVersion);
        mScaleInfo.setScaleVersion(scaleVersion);

        RealScaleInfoListener listener =
            RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        if (listener != null) {
          listener.onScaleInfo(mScaleInfo);
        }

        // Byte 10 is a capability bit field. Example: 0x31 sets bits 0, 4 and 5, giving ratio 100,
        // battery and heart rate. 0x06 sets bits 1 and 2, making jin, stone and stone-only all
        // true.
        weightRatio = (bytes[10] & 1) == 1 ? 100 : 10;
        isSupportBattery = ((bytes[10] >> 4) & 1) == 1;
        isSupportHeart = ((bytes[10] >> 5) & 1) == 1;
        isSupportJin = ((bytes[10] >> 1) & 1) == 1 || ((bytes[10] >> 2) & 1) == 1;
        isSupportSt = ((bytes[10] >> 2) & 1) == 1;
        isSupportOnlySt = ((bytes[10] >> 1) & 1) == 1 && ((bytes[10] >> 2) & 1) == 1;

        // Byte 16 is read only when the frame is longer than 17 bytes. Its bit 2 selects encrypted
        // resistance.
        if (bytes.length > 17) {
          mScale.setUseResistanceEncrypt(((bytes[16] >> 2) & 1) == 1);
        }
        // Flags must be parsed before setScaleConfig, which depends on them. Without a stored
        // config, units default to 1.
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        int weightUnit = scaleConfig == null ? 1 : scaleConfig.getScaleUnit();
        int hUnit = scaleConfig == null ? 1 : scaleConfig.getHeightUnit();
        setScaleConfig(uuid, weightUnit, hUnit);
        //延时同步时间
        mHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            // Runs 300 ms later and sends the current epoch seconds as four bytes, low byte first.
            // For 0x12345678 the payload is 0x78, 0x56, 0x34, 0x12.
            currentTime = System.currentTimeMillis() / 1000;
            int[] timeByte = new int[4];
            for (int i = 0; i < timeByte.length; i++) {
              int offset = 8 * i;
              timeByte[i] = (int) (currentTime >> offset) & 0xff;
            }
            final byte[] bytes =
                CmdBuilder.buildCmd(0x20, scaleType, timeByte);
            callback.onWriteScaleData(uuid, bytes);
          }
        }, 300);

        // Runs 600 ms later and asks for stored records with 0x22, only when the scale reported at
        // least one.
        mHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (storeCount > 0) {
              final byte[] bytes = CmdBuilder.
                  buildCmd(0x22, scaleType);
              callback.onWriteScaleData(uuid, bytes);
            }
          }
        }, 600);

        callback.isHeartRateScale(isSupportHeart);
        // Battery-capable scales get a battery read 100 ms later. Other scales report
        // NONE_BATTERY_VALUE at once.
        if (isSupportBattery) {
          QNLogUtils.log(TAG, "充电款秤");
          mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
              QNLogUtils.log(TAG, "发送读取命令");
              callback.readBattery(uuid);
            }
          }, 100);

        } else {
          callback.onGetBatteryInfo(NONE_BATTERY_VALUE);
        }
      }
      break;
      // Stored-history record. Byte 3 is the record index, bytes 4 to 7 a little-endian timestamp
      // in seconds, bytes 8 and 9 the weight, 10 to 13 two resistances, 14 the heart rate, 15 and
      // 16 the height, and 17 the mode.
      case 0x23: {
        if (bytes.length < 18) {
          return;
        }
        double weightKg = decodeWeight(ConvertUtils.bytes2Int(bytes[8], bytes[9]), weightRatio);
        height = ConvertUtils.bytes2Int(bytes[15], bytes[16]) * 0.1;

        //测量模式
        int measureMode = bytes[17] & 0xFF;

        // A zero-weight record is not stored, but if its index equals storeCount it still triggers
        // delivery of what was collected.
        if (weightKg == 0) {
          if (bytes[3] == storeCount && storeList.size() > 0) {
            callback.onGetStoreData(storeList);
          }
          return;
        }
        // Assembles the four bytes low-first, masking each to avoid sign extension, then converts
        // seconds to milliseconds.
        long timestamp = (long) ((bytes[7] << 24 & 0xff << 24)
            + (bytes[6] << 16 & 0xff << 16) + (bytes[5] << 8 & 0xff << 8)
            + (bytes[4] & 0xff));
        timestamp = timestamp * 1000L;
        QNLogUtils.logAndWrite(TAG, "测量时间戳为：" + timestamp);

        int z1 = fourResTwoByte2Int(bytes[10], bytes[11]);
        int z2 = fourResTwoByte2Int(bytes[12], bytes[13]);
        // Resistance values of 60000 or more are treated as absent and replaced by 0, here and in
        // every live branch.
        if (z1 >= 60000) {
          z1 = 0;
        }
        if (z2 >= 60000) {
          z2 = 0;
        }
        BleScaleData data = buildData(weightKg, new Date(timestamp), z1, z2, false);
        data.setHeight(height);
        data.setHeightMode(measureMode);
        if (isSupportHeart) {
          int heart = bytes[14] & 0xFF;
          data.setHeartRate(heart);
        }
        ScaleMeasuredBean bean = buildBean(data, mUser);
        // Frames of 20 bytes or more also carry a storage measure mode, taken from the same byte
        // 17 used for the height mode.
        if (bytes.length >= 20) {
          byte storageMode = bytes[17];
          StorageMeaMode storageMeaMode = StorageMeaMode.createStorageMeaMode(storageMode);
          bean.setHeightModeStatus(new HeightModeStatus(null, null, storageMeaMode));
        }

        storeList.add(bean);
        QNLogUtils.log(TAG, "storeList:" + storeList.size());
        // Delivery happens when this record's index equals storeCount. With storeCount 3, the list
        // is handed over after the record with index 3.
        if (bytes[3] == storeCount && storeList.size() > 0) {
          callback.onGetStoreData(storeList);
        }

      }
      break;
      // Live measurement frame. Byte 5 is the measure state, bytes 3 and 4 the weight, 6 to 9 the
      // resistances, 10 the heart rate, 11 and 12 the height, and 15 the height mode. User and
      // work modes come from bytes 16 and 17 when the frame has at least 19 bytes.
      case 0x10: {
        if (bytes.length < 16) {
          return;
        }
        scaleType = ConvertUtils.byte2Int(bytes[2]);
        double weightKg = decodeWeight(ConvertUtils.bytes2Int(bytes[3], bytes[4]), weightRatio);

        height = ConvertUtils.bytes2Int(bytes[11], bytes[12]) * 0.1;

        int measureState = bytes[5] & 0xFF;

        //测量模式
        int heightMeasureMode = bytes[15] & 0xFF;

        int z1 = fourResTwoByte2Int(bytes[6], bytes[7]);
        int z2 = fourResTwoByte2Int(bytes[8], bytes[9]);

        HeightModeStatus modeStatus = null;
        if (bytes.length >= 19) {
          //用户模式
          byte userModeCode = bytes[16];
          UserMode userMode = UserMode.createUserMode(userModeCode);
          //工作模式
          byte workModeCode = bytes[17];
          WorkMode workMode = WorkMode.createWorkMode(workModeCode);
          modeStatus = new HeightModeStatus(userMode, workMode, null);
        }

        // State 0 reports real-time weight and records its value and time for the stability check
        // below.
        if (measureState == 0) {
          changeMeasureState(STATE_REAL_TIME);
          lastRealTimeWeight = weightKg;
          lastRealTimeWeightTime = System.currentTimeMillis();
          callback.onGetRealTimeWeight(weightKg, modeStatus);
        } else if (measureState == 1) {//称完，发送关机指令
          // State 1 is a stable weight. The over command is written first, then the result is
          // built.
          final byte[] bytesOver = CmdBuilder.buildOverCmd(scaleType, 0x10);
          callback.onWriteScaleData(uuid, bytesOver);
          if (z1 >= 60000) {
            z1 = 0;
          }
          if (z2 >= 60000) {
            z2 = 0;
          }
          // Full resistance is assumed only if the final weight equals the last real-time weight
          // and at least 4500 ms passed since that real-time frame. Example: 65.3 reported at t
          // and a final 65.3 at t+5000 gives true, while a final 65.4 gives false.
          boolean useResistanceQeight = false;
          if (lastRealTimeWeight == weightKg) {
            if (System.currentTimeMillis() - lastRealTimeWeightTime >= 4500) {
              useResistanceQeight = true;
            }
          }
          QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量：" + useResistanceQeight);
          QNLogUtils.logAndWrite(TAG, "本次01测量时的阻抗：" + "resistance50：" + z1 + "  resistance500：" + z2);
          BleScaleData data = buildData(weightKg, Calendar.getInstance().getTime(), z1, z2, useResistanceQeight);
          data.setHeight(height);
          // A positive height marks the record with height mode 2.
          if (height > 0) {
            data.setHeightMode(2);
          }
          ScaleMeasuredBean bean = buildBean(data, buildUser());
          // Scales without heart rate finish now. Heart-rate scales move to STATE_HEART_RATE and
          // finish on the state 2 frame. The STATE_MEASURE_COMPLETED guard stops a repeated final
          // frame from delivering twice.
          if (!isSupportHeart) {
            if (mBleState != STATE_MEASURE_COMPLETED) {
              changeMeasureState(STATE_MEASURE_COMPLETED);
              bean.setHeightModeStatus(modeStatus);
              onGetDataCalcBmi(bean);
            }
          } else {
            changeMeasureState(STATE_HEART_RATE);
          }
          // Stable weight is reported in both branches, including for heart-rate scales that are
          // still measuring.
          callback.getStableWeightData(weightKg);
        } else if (measureState == 2) {
          // State 2 is the heart-rate result. It is built like state 1, but the heart rate comes
          // from byte 10 and no height mode is set.
          final byte[] bytesOver = CmdBuilder.buildOverCmd(scaleType, 0x10);
          callback.onWriteScaleData(uuid, bytesOver);
          if (z1 >= 60000) {
            z1 = 0;
          }
          if (z2 >= 60000) {
            z2 = 0;
          }
          boolean useResistanceQeight = false;
          if (lastRealTimeWeight == weightKg) {
            if (System.currentTimeMillis() - lastRealTimeWeightTime >= 4500) {
              useResistanceQeight = true;
            }
          }
          QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量：" + useResistanceQeight);
          BleScaleData data = buildData(weightKg, Calendar.getInstance().getTime(), z1, z2, useResistanceQeight);
          data.setHeight(height);
          data.setHeartRate(bytes[10] & 0xFF);
          ScaleMeasuredBean bean = buildBean(data, buildUser());
          if (mBleState != STATE_MEASURE_COMPLETED) {
            changeMeasureState(STATE_MEASURE_COMPLETED);
            bean.setHeightModeStatus(modeStatus);
            onGetDataCalcBmi(bean);
          }
        } else if (measureState == 3) {
          // State 3 reports real-time height as the raw two-byte value, not scaled by 0.1 like the
          // height field.
          int h = ConvertUtils.bytes2Int(bytes[11], bytes[12]);
          QNLogUtils.logAndWrite(TAG, "实时身高为：" + h);
          callback.getRealTimeHeight(h, modeStatus);
        } else if (measureState == 4) {
          // State 4 with height mode 0 finishes a height-and-weight measurement without
          // resistance. The record gets height mode 0 + 1 = 1. A zero height reports failure
          // instead of a result.
          if (heightMeasureMode == 0) {
            final byte[] bytesOver =
                CmdBuilder.buildOverCmd(scaleType, 0x10);
            callback.onWriteScaleData(uuid, bytesOver);
            if (z1 >= 60000) {
              z1 = 0;
            }
            if (z2 >= 60000) {
              z2 = 0;
            }
            QNLogUtils.logAndWrite(TAG, "本次身高体重测量没有完整的阻抗测量");
            QNLogUtils.logAndWrite(TAG, "本次04测量时的阻抗：" + "resistance50：" + z1 + "  resistance500：" + z2);
            BleScaleData data = buildData(weightKg, Calendar.getInstance().getTime(), z1, z2, false);
            data.setHeight(height);
            data.setHeightMode(heightMeasureMode + 1);
            data.setHeartRate(bytes[10] & 0xFF);
            ScaleMeasuredBean bean = buildBean(data, buildUser());

            if (mBleState != STATE_MEASURE_COMPLETED) {
              if (height > 0) {
                changeMeasureState(STATE_MEASURE_COMPLETED);
                bean.setHeightModeStatus(modeStatus);
                onGetDataCalcBmi(bean);
              } else {
                callback.getRealTimeHeightFail(modeStatus);
                QNLogUtils.logAndWrite(TAG, "身高为0，身高一体机测量失败");
              }
            }
          } else if (heightMeasureMode == 1) {
            // State 4 with height mode 1 restarts the resistance debounce, and only for a positive
            // weight.
            HeightScaleDecoderImpl.this.mHandler.removeCallbacks(measureResistanceAction);
            if (weightKg > 0) {
              HeightScaleDecoderImpl.this.mHandler.postDelayed(measureResistanceAction, INTERVAL_MILLS * 3 + 300);
            }
          }
        } else if (measureState == 5) {
          // State 5 is reported as a height measurement failure.
          callback.getRealTimeHeightFail(modeStatus);
          QNLogUtils.logAndWrite(TAG, "身高一体机测量失败");
        }
      }
      break;
      // Bar-code page. Byte 3 is the page count, byte 4 the page number, and the payload runs from
      // byte 5 up to, but not including, the last byte.
      case 0x24:
        if (bytes.length < 6) {
          return;
        }
        int pageCount = ConvertUtils.byte2Int(bytes[3]);
        int pageNum = ConvertUtils.byte2Int(bytes[4]);
        // Page 1 starts a new code, so the leftovers of an earlier incomplete code are dropped.
        if (pageNum == 1) {
          barCodeList.clear();
        }
        byte[] content = new byte[bytes.length - 6];
        System.arraycopy(bytes, 5, content, 0, content.length);
        barCodeList.offer(content);
        // Every page is acknowledged with 0x25, even one that then fails the checks below.
        replyReceiveBarcode(bytes[2], pageNum);
        if (pageCount == 0 || pageNum == 0) {
          QNLogUtils.logAndWrite(TAG, "扫码信息丢失!");
          callback.onGetBarCodeFail();
          return;
        }
        // On the last page, the code is assembled only if exactly pageCount pages are buffered.
        // Example: pages 1 and 3 of 3 leave two entries, so the buffer is cleared and no code is
        // reported.
        if (pageCount == pageNum && pageCount != 0) {
          StringBuilder sb = new StringBuilder();
          if (!barCodeList.isEmpty() && barCodeList.size() == pageCount) {
            List<Byte> list = new ArrayList<>();
            for (int i = 0; i < pageCount; i++) {
              byte[] bytes1 = barCodeList.poll();
              for (byte b : bytes1) {
                list.add(b);
              }
            }
            // Flattens the boxed list back into a primitive byte array for ASCII conversion.
            Byte[] b = new Byte[0];
            byte[] bytes2 = new byte[(b = list.toArray(b)).length];
            for (int i = 0; i < b.length; i++) {
              bytes2[i] = b[i];
            }
            sb.append(ConvertUtils.asciiToStr(bytes2));
          } else {
            barCodeList.clear();
          }
          // An empty result produces no callback.
          if (!TextUtils.isEmpty(sb.toString())) {
            QNLogUtils.logAndWrite(TAG, "条形码信息：" + sb);
            callback.onGetBarCode(sb.toString());
          }
        }
        break;
      // Reply to the Wi-Fi start command 0x60. It stops the retry runnable and restores its retry
      // budget, then either fails or sends the first name chunk.
      case 0x61://设置wifi名字的应答
        intervalNum = 3;
        mHandler.removeCallbacks(startWifiRunnable);
        if (bytes[2] != 1) {
          changeMeasureState(STATE_SET_WIFI_FAIL);
        } else {//成功
          buildWIFICmd(true);
        }
        break;
      case 0x63://发送wifi名字
        // Acknowledgement of a name chunk. mNum 0 means no chunk was sent, so the frame is
        // ignored. Once all chunks are sent, mNum is reset and 0x64 announces the password chunk
        // count.
        if (mWIFINameList != null && mNum != 0) {
          if (mNum == mWIFINameList.size()) {
            QNLogUtils.logAndWrite(TAG, "发送设置wifi名字的命令完成");
            if (mWIFISecretList != null) {
              mNum = 0;
              byte[] cmdByts = CmdBuilder.buildCmd(0x64, mWIFISecretList.size());
              callback.onWriteScaleData(uuid, cmdByts);
            } else {
              changeMeasureState(STATE_SET_WIFI_FAIL);
            }
          } else {
            buildWIFICmd(true);
          }
        }
        break;
      // Reply to 0x64. Success sends the first password chunk.
      case 0x65://设置wifi密码的应答
        if (bytes[2] != 1) {
          changeMeasureState(STATE_SET_WIFI_FAIL);
        } else {//成功
          buildWIFICmd(false);
        }
        break;
      case 0x67://发送wifi密码
        if (mWIFISecretList != null && mNum != 0) {
          // The greater-than test covers an empty password. With no chunks, one payload-less 0x66
          // raises mNum to 1, which exceeds the size 0 and ends the password stage.
          if (mNum == mWIFISecretList.size() || mNum > mWIFISecretList.size()) {
            QNLogUtils.logAndWrite(TAG, "发送设置wifi秘钥命令完成");
            // The password stage ends by raising STATE_SERVER_START and resetting serverNum for
            // the server-address chunks.
            changeMeasureState(STATE_SERVER_START);
            serverNum = 0;

          } else {
            buildWIFICmd(false);
          }
        }
        break;
      // Reply to 0x68, which announces the server address count. Success sends the first 0x6A
      // chunk.
      case 0x69: //启动server设置的应答
        if (bytes[2] != 1) {
          QNLogUtils.logAndWrite(TAG, "server ip设置失败");
          changeMeasureState(STATE_SET_SERVER_FAIL);
        } else {
          buildServerCmd(0);
        }
        break;
      // Acknowledgement of a server chunk. After the last one, serverNum is reset and 0x6E
      // announces the OTA-address chunk count.
      case 0x6B: {//发送服务器地址
        if (serverUrlList != null && serverNum != 0) {
          if (serverNum == serverUrlList.size()) {
            serverNum = 0;
            QNLogUtils.logAndWrite(TAG, "serverURL数据发送完成");
            byte[] bytesServerAndFota = CmdBuilder.buildCmd(0x6E, fotalUrlList.size());
            callback.onWriteScaleData(uuid, bytesServerAndFota);
          } else {
            buildServerCmd(0);
          }
        }
        break;
      }
      // Reply to 0x6E. Success sends the first OTA-address chunk with 0x70.
      case 0x6F: {//启动fota服务器配置的应答
        int re = ConvertUtils.byte2Int(bytes[2]);
        if (re != 1) {
          QNLogUtils.logAndWrite(TAG, "启动fotaurl设置失败");
          changeMeasureState(STATE_SET_SERVER_FAIL);
        } else {
          buildServerCmd(1);
        }
        break;
      }
      // Acknowledgement of an OTA-address chunk. After the last one, the encryption key stored by
      // sendWIFIInfo is sent in a single 0x72 command.
      case 0x71://发送fota域名
        if (fotalUrlList != null && serverNum != 0) {
          if (serverNum == fotalUrlList.size()) {
            serverNum = 0;
            QNLogUtils.logAndWrite(TAG, "fotaurl数据发送完成");
            byte[] encryptionTextByte = ConvertUtils.strToAscii(encryptionKey);
            int[] bytes1 = ConvertUtils.bytes2Ints(encryptionTextByte);
            byte[] itemArray = CmdBuilder.buildCmdOther(0x72, 1, bytes1);
            callback.onWriteScaleData(uuid, itemArray);
          } else {
            buildServerCmd(1);
          }
        }
        break;
      // Reply to the key command, the last step of the chain. Success raises the key-success and
      // Wi-Fi-success states in that order.
      case 0x73:
        if (bytes[2] != 1) {
          QNLogUtils.logAndWrite(TAG, "加密密钥设置失败");
          changeMeasureState(STATE_SET_SERVER_FAIL);
        } else {
          changeMeasureState(STATE_SET_ENCRYPTION_KEY_SUCCESS);
          changeMeasureState(STATE_SET_WIFI_SUC);
          QNLogUtils.logAndWrite(TAG, "加密密钥设置成功");
          QNLogUtils.logAndWrite(TAG, "WIFI服务器配置完成");
          QNLogUtils.logAndWrite(TAG, "秤端配网成功，流程完成");
        }
        break;
      // Report of the scale's network connection. On success it acknowledges with 0x75, then after
      // 100 ms starts the server step with 0x68 and the server chunk count.
      case 0x74:
        if (bytes[2] == 1) {//wifi连接成功
          QNLogUtils.logAndWrite(TAG, "秤端连接网络成功");
          final byte[] bytes1 = CmdBuilder.buildCmd(0x75, 1);
          callback.onWriteScaleData(uuid, bytes1);
          mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
              final byte[] bytes1 = CmdBuilder.buildCmd(0x68, serverUrlList.size());
              callback.onWriteScaleData(uuid, bytes1);
              QNLogUtils.logAndWrite(TAG, "启动服务器配置的命令");
            }
          }, 100);
        } else {
          changeMeasureState(STATE_SET_WIFI_FAIL);
          QNLogUtils.logAndWrite(TAG, "秤端连接网络失败");
        }
        break;
      // Connection status is turned into a state only. No command is written.
      case 0x77:
        if (bytes[2] == 1) {//wifi连接成功
          changeMeasureState(STATE_SET_SERVER_WIFI_CONNECT_SUCCESS);
          QNLogUtils.logAndWrite(TAG, "wifi已成功");
        } else {
          changeMeasureState(STATE_SET_SERVER_WIFI_CONNECT_FAIL);
          QNLogUtils.logAndWrite(TAG, "wifi未连接");
        }
        break;
      // Reply to 0x7E. It cancels the 3000 ms timeout, then raises state 38 on failure or sends
      // the first QR chunk.
      case 0x7F://设置二维码url的回复
        mHandler.removeCallbacks(qrCodeOvertimeRunnable);
        if (bytes[2] != 1) {
          changeMeasureState(38);
          QNLogUtils.logAndWrite(TAG, "发送二维码启动失败");
        } else {
          sendQrCodeUrlData();
        }
        break;
      // Acknowledgement of a QR chunk, where byte 2 is the chunk number received. With three
      // chunks, 1 or 2 sends the next chunk and 3 clears the list and raises state 37.
      case (byte) 0x81:
        if (bytes.length < 3 || mQrCodeList == null) {
          break;
        }
        if (ConvertUtils.byte2Int(bytes[2]) == mQrCodeList.size()) {
          mQrCodeList.clear();
          changeMeasureState(37);
        } else {
          sendQrCodeUrlData();
        }
        break;
    }
  }

  /**
   * Key text kept from sendWIFIInfo until the OTA-address stage finishes.
   */
  private String encryptionKey;
  /**
   * Remaining sends of the Wi-Fi start command 0x60. It is reset to 3 on each new setup and on
   * each 0x61 reply.
   */
  private int intervalNum = 3;
  /**
   * Zero-based index of the next name or password chunk. It is sent as its 1-based successor and
   * reset between the two stages.
   */
  private int mNum;//发送WiFi名字和密码的序号
  //WiFi名字
  private ArrayList<byte[]> mWIFINameList;
  //wifi秘钥
  private ArrayList<byte[]> mWIFISecretList;

  /**
   * Checks the settings, splits them into chunks, stores them in fields for the reply-driven chain
   * in decodeData, and starts it. The return is false with an error state on the first failed
   * check, and true once the start command is posted.
   */
  @Override
  public boolean sendWIFIInfo(HeightScaleWiFIInfo info) {
    String nameText = info.getWifiName();
    String passwordText = info.getWifiPassword();
    String serverUrl = info.getServerUrl();
    String fotaUrl = info.getFotaUrl();
    String encryptionTextString = info.getEncryptionKey();
    QNLogUtils.logAndWrite(TAG, "设置的wifi名称为：" + nameText
        + ",serverUrl:" + serverUrl + ",fotaUrl:" + fotaUrl);
    if (nameText == null) {
      QNLogUtils.logAndWrite(TAG, "WIFI名称为空，不能设置");
      changeMeasureState(STATE_WIFI_NAME_ERROR);
      return false;
    }
    //兼容处理，可能出现密码为空的情况，不做限制
    byte[] secretByte = TextUtils.isEmpty(passwordText) ? new byte[] {} : ConvertUtils.strToAscii(passwordText);
    // The name is Base64-encoded from its platform-charset bytes before ASCII conversion, so a
    // 20-byte name travels as 28 characters.
    byte[] nameByte = ConvertUtils.strToAscii(Base64.encodeToString(nameText.getBytes(), Base64.NO_WRAP));

    // The 32 limit counts the characters of the original name, not the encoded bytes. The 64 limit
    // for the password counts its bytes.
    if (info.getWifiName().length() > 32) {
      QNLogUtils.logAndWrite(TAG, "WIFI名称超过32位");
      changeMeasureState(STATE_WIFI_NAME_ERROR);
      return false;
    }
    if (secretByte.length > 64) {
      QNLogUtils.logAndWrite(TAG, "WIFI密钥超过64位");
      changeMeasureState(STATE_WIFI_SECRET_ERROR);
      return false;
    }
    if (TextUtils.isEmpty(serverUrl)) {
      QNLogUtils.logAndWrite(TAG, "WIFI配置服务器地址为空");
      changeMeasureState(STATE_SERVER_URL_ERROR);
      return false;
    }
    if (TextUtils.isEmpty(fotaUrl)) {
      QNLogUtils.logAndWrite(TAG, "WIFI配置OTA地址为空");
      changeMeasureState(STATE_FOTA_URL_ERROR);
      return false;
    }
    if (TextUtils.isEmpty(encryptionTextString)) {
      QNLogUtils.logAndWrite(TAG, "WIFI配置加密密钥为空");
      changeMeasureState(STATE_ENCRYPTION_KEY_ERROR);
      return false;
    }

    ArrayList<byte[]> wifiNameList = ConvertUtils.splitArray(nameByte, 16, 16);
    // An empty password yields an empty chunk list rather than a split of an empty array.
    ArrayList<byte[]> wifiSecretList = secretByte.length > 0 ? ConvertUtils.splitArray(secretByte, 16, 16) : new ArrayList<byte[]>();

    mWIFINameList = wifiNameList;
    mWIFISecretList = wifiSecretList;
    encryptionKey = encryptionTextString;

    byte[] serverAscii = ConvertUtils.strToAscii(serverUrl);
    byte[] fotaAscii = ConvertUtils.strToAscii(fotaUrl);
    ArrayList<byte[]> serverList = ConvertUtils.splitArray(serverAscii, 16, 16);
    ArrayList<byte[]> fotaList = ConvertUtils.splitArray(fotaAscii, 16, 16);
    serverUrlList = serverList;
    fotalUrlList = fotaList;
    // Progress counters are reset so a second setup starts from the first chunk.
    serverNum = 0;
    intervalNum = 3;
    changeMeasureState(STATE_WIFI_START);
    mHandler.post(startWifiRunnable);
    return true;
  }

  /**
   * Sends 0x60 with the name chunk count and reposts itself every 400 ms. A 0x61 reply removes it.
   * After three sends without a reply, the next run raises STATE_SET_WIFI_FAIL and stops.
   */
  private Runnable startWifiRunnable = new Runnable() {
    @Override
    public void run() {
      if (intervalNum <= 0) {
        QNLogUtils.error(TAG, "已经发送了三次启动wifi配网的命令了");
        changeMeasureState(STATE_SET_WIFI_FAIL);
      } else {
        mNum = 0;
        byte[] byte1 = CmdBuilder.buildCmd(0x60, mWIFINameList.size());
        callback.onWriteScaleData(null, byte1);
        intervalNum--;
        QNLogUtils.logAndWrite(TAG, "发送开启wifi配网命令");
        mHandler.postDelayed(this, INTERVAL_MILLS);
      }
    }
  };

  /**
   * Posted for 3000 ms by sendQrCodeUrl and removed by the 0x7F reply. It raises state 38 if no
   * reply came.
   */
  private Runnable qrCodeOvertimeRunnable = new Runnable() {
    @Override
    public void run() {
      //超时，发送二维码超时
      changeMeasureState(38);
    }
  };

  /**
   * Writes the next name chunk with 0x62 or password chunk with 0x66, using mNum as index and mNum
   * + 1 as sequence number. An empty list sends sequence 1 with no payload. A null list or an
   * index past the end writes nothing.
   */
  private void buildWIFICmd(boolean isName) {
    ArrayList<byte[]> arrayList;
    byte[] byteCmd = null;
    if (isName) {
      int cmd = 0x62;
      arrayList = mWIFINameList;
      QNLogUtils.logAndWrite(TAG, "发送设置wifi名称命令");
      if (arrayList == null) {
        QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令数据异常");
        return;
      }
      if (!arrayList.isEmpty()) {
        if (mNum > arrayList.size() - 1) {
          QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令条数异常");
          return;
        }
        int[] ints = ConvertUtils.bytes2Ints(arrayList.get(mNum));
        byteCmd = CmdBuilder.buildCmd(cmd, ++mNum, ints);
      } else {
        byteCmd = CmdBuilder.buildCmd(cmd, ++mNum);
      }
    } else {
      int cmd = 0x66;
      arrayList = mWIFISecretList;
      QNLogUtils.logAndWrite(TAG, "发送设置wifi密码命令");
      if (arrayList == null) {
        QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令数据异常");
        return;
      }
      if (!arrayList.isEmpty()) {
        if (mNum > arrayList.size() - 1) {
          QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令条数异常");
          return;
        }
        int[] ints = ConvertUtils.bytes2Ints(arrayList.get(mNum));
        byteCmd = CmdBuilder.buildCmd(cmd, ++mNum, ints);
      } else {
        byteCmd = CmdBuilder.buildCmd(cmd, ++mNum);
      }
    }
    callback.onWriteScaleData(null, byteCmd);
  }

  private ArrayList<byte[]> serverUrlList;
  private ArrayList<byte[]> fotalUrlList;
  private int serverNum = 0;

  /**
   * Writes the next server chunk with 0x6A for state 0, or OTA-address chunk with 0x70 otherwise.
   * serverNum is the shared index, and its incremented value is the sequence number. An empty or
   * exhausted list writes nothing.
   */
  private void buildServerCmd(int state) {
    ArrayList<byte[]> arrayList;
    int cmd = 0;
    if (state == 0) {
      cmd = 0x6A;
      arrayList = serverUrlList;
      QNLogUtils.logAndWrite(TAG, "发送设置server URL命令");
    } else {
      cmd = 0x70;
      arrayList = fotalUrlList;
      QNLogUtils.logAndWrite(TAG, "发送设置fota lUrl命令");
    }

    if (arrayList == null || arrayList.isEmpty()) {
      QNLogUtils.logAndWrite(TAG, "构建配置服务器命令数据异常");
      return;
    }
    if (serverNum > arrayList.size() - 1) {
      QNLogUtils.logAndWrite(TAG, "构建配置服务器命令条数异常");
      return;
    }
    final int[] ints = ConvertUtils.bytes2Ints(arrayList.get(serverNum));
    byte[] byteCmd = CmdBuilder.buildCmd(cmd, ++serverNum, ints);
    callback.onWriteScaleData(null, byteCmd);
  }

  /**
   * Acknowledges a bar-code page with 0x25, echoing byte 2 of the page frame and the page number.
   */
  private void replyReceiveBarcode(byte page1, int page2) {
    byte[] bytes = ConvertUtils.cmdWithCntCheckSum(0x25, page1, page2);
    callback.onWriteScaleData(null, bytes);
  }

  /**
   * Count of QR chunks sent so far, which is also the 1-based number of the last chunk sent.
   */
  private int qrCodeSendNum = 0;
  private ArrayList<byte[]> mQrCodeList;

  /**
   * Rejects a null or BAR_CODE mode and an empty URL. Otherwise it splits the URL, raises state
   * 36, arms the 3000 ms timeout and sends 0x7E with the mode code and chunk count. The chunks
   * follow in decodeData as replies arrive.
   */
  @Override
  public boolean sendQrCodeUrl(UserMode userMode, String qrCodeUrl) {
    if (userMode == null || userMode == UserMode.BAR_CODE) {
      QNLogUtils.logAndWrite(TAG, "设置二维码模式错误");
      return false;
    }
    if (TextUtils.isEmpty(qrCodeUrl)) {
      QNLogUtils.logAndWrite(TAG, "设置二维码为空");
      return false;
    }
    QNLogUtils.logAndWrite(TAG, "设置二维码url " + qrCodeUrl);
    byte[] asciiArray = ConvertUtils.strToAscii(qrCodeUrl);
    mQrCodeList = ConvertUtils.splitArray(asciiArray, 16, 16);
    qrCodeSendNum = 0;
    changeMeasureState(36);
    //启动超时
    mHandler.postDelayed(qrCodeOvertimeRunnable, 3000);
    byte[] bytes = ConvertUtils.cmdWithCntCheckSum(0x7E, userMode.getCode(), mQrCodeList.size());
    callback.onWriteScaleData(null, bytes);
    return true;
  }

  /**
   * Sends chunk qrCodeSendNum as number qrCodeSendNum + 1 with 0x80. It does nothing once every
   * chunk has been sent or when no list exists.
   */
  private void sendQrCodeUrlData() {
    if (mQrCodeList == null || qrCodeSendNum >= mQrCodeList.size()) {
      return;
    }
    qrCodeSendNum++;
    byte[] bytes = ConvertUtils.cmdWithCntCheckSum(0x80, qrCodeSendNum,
        mQrCodeList.get(qrCodeSendNum - 1));
    callback.onWriteScaleData(null, bytes);
  }

}
