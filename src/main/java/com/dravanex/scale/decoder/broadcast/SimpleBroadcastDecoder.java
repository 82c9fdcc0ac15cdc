/*
 * Decodes broadcast scale packets of at least 17 bytes into weight readings, reading a sequence
 * byte, a two-byte weight, an impedance byte and a flag byte. When the flag's unit bits differ
 * from the stored unit, the registered scale-info listener is told. Unsteady packets report
 * real-time weight. Steady packets are delivered as a measured result only when their sequence
 * byte differs from the last steady packet's, tracked across calls in lastSequence.
 */
package com.dravanex.scale.decoder.broadcast;

import static com.dravanex.scale.constant.DecoderConst.STATE_MEASURE_COMPLETED;
import static com.dravanex.scale.constant.DecoderConst.STATE_REAL_TIME;

import android.content.Context;

import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.decoder.BaseScaleDecoder;
import com.dravanex.scale.decoder.ScaleMeasureCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.UUID;

public class SimpleBroadcastDecoder extends BaseScaleDecoder {
  public static final String TAG = SimpleBroadcastDecoder.class.getSimpleName();

  private Context context;

  /**
   * Starts below every byte value, so the first steady packet always counts as new.
   */
  private int lastSequence = Integer.MIN_VALUE;

  private ScaleInfo scaleInfo;

  public SimpleBroadcastDecoder(Context context, BleScale scale, BleUser user,
      ScaleMeasureCallback callback) {
    super(scale, user, callback);
    this.context = context;
    this.scaleInfo = new ScaleInfo();
    scaleInfo.setScaleCategory(scale.getScaleCategory());
  }

  @Override
  public void decodeData(UUID uuid, byte[] data) {
    // Shorter packets are ignored; byte 10 is the highest index read.
    if (data.length < 17) {
      return;
    }
    byte sequence = data[4];
    byte weightH = data[5];
    byte weightL = data[6];
    byte impedance = data[7];
    byte flag = data[10];

    scaleInfo.setBroadCastDeviceType((flag & 0x08) >> 3);
    // Bits 1 and 2 of the flag hold the unit, e.g. flag 0x05 gives (0x05 >> 1) & 3 = 2; a zero
    // code is treated as 1.
    int unit = (data[10] >> 1) & 0x03;
    if (unit == 0) {
      unit = 1;
    }


    RealScaleInfoListener realScaleInfoListener = RealScaleInfoManager.getInstance()
        .getRealScaleInfoListener();
    if (realScaleInfoListener != null && scaleInfo != null) {
      // The stored unit is kept in the converted form, so comparison converts first and the
      // listener fires only on a change.
      boolean unitChanged = (scaleInfo.getScaleUnit() != UnitTransform.broadcastToBle(unit));
      //判断设置单位是否和实际测量单位一致，不一致告知用户让其选择
      if (unitChanged) {
        scaleInfo.setScaleUnit(UnitTransform.broadcastToBle(unit));
        realScaleInfoListener.onScaleInfo(scaleInfo);
      }
    }
    boolean steady = (flag & 0x01) == 1;
    double accuracy = 100;
    double weight = decodeWeight(ConvertUtils.bytes2Int(weightH, weightL),
        accuracy);
    if (steady) {
      BleScaleData baseScaleData = buildData(weight, System.currentTimeMillis(),
          impedance, 0, false);
      ScaleMeasuredBean scaleMeasuredBean = buildBean(baseScaleData, mUser);
      // Repeated steady packets with the same sequence are suppressed, but lastSequence is
      // refreshed either way.
      if (lastSequence != sequence) {
        mCallback.onGetData(scaleMeasuredBean);
        changeMeasureState(STATE_MEASURE_COMPLETED);
      }
      lastSequence = sequence;
    } else {
      mCallback.onGetRealTimeWeight(weight, 0);
      changeMeasureState(STATE_REAL_TIME);
    }
  }

}
