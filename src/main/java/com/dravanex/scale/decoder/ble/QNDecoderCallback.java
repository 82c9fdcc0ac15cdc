/*
 * Extends the measurement callback with what a BLE decoder needs: writes of built frames to a
 * characteristic picked by UUID, requests to read battery or serial number, boolean queries such
 * as isHoltek and setMeasureFatMode, and result callbacks for battery, serial, versions, stable
 * weight, automation end and fat-mode setting.
 */
package com.dravanex.scale.decoder.ble;

import androidx.annotation.Nullable;

import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.UUID;

public interface QNDecoderCallback extends MeasureCallback {
    void onWriteModelData(UUID uuid, byte[] data);

    void onNeedSetFatAndBmiLevel(UUID uuid, ScaleMeasuredBean mScaleCache);

    boolean setMeasureFatMode(@Nullable Boolean isImpedanceMode);

    void onWriteBleData(UUID uuid, byte[] data);

    void onWriteScaleData(UUID uuid, byte[] data);

    boolean isHoltek();

    void getWriteScaleModel(String mac, String modelId);

    void writeScaleModelSuccess();

    void readBattery(UUID uuid);

    void onGetBatteryInfo(int batteryInfo);

    void readSn();

    void onGetSn(String snStr);

    void isHeartRateScale(boolean isHeartRateScale);

    void getScaleInfo(int scaleVersion, int bleVersion);

    void getStableWeightData(double weight);

    void getHardwareVersion(int version);

    void onEndAutomation(int endStatus);

    void onSetScaleMeasureFatResult(boolean isSuccess);

    void onGetDataNoCalc(ScaleMeasuredBean scaleCache);

    void onGetRealTimeWeight(double weight, double precision, int state);

}
