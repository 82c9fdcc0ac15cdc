/*
 * Turns results reported by a VA scale connection into local broadcasts for receivers in the same
 * process. Each public method builds an Intent with a fixed action string. It attaches the device
 * address inherited from MeasurePresenter plus the method's own values as extras, and sends the
 * Intent through LocalBroadcastManager using the inherited context. Only onGetData and
 * onGetStoreData can drop an event: onGetData filters zero weights and readings that generate()
 * cannot build, and reconciles body fat, while onGetStoreData skips empty lists. The methods share
 * no state beyond the inherited address and context, and need no particular call order.
 */
package com.dravanex.scale.measure.ble.va;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.util.ArrayList;
import java.util.List;

public class VAMeasurePresenter extends MeasurePresenter {

    /**
     * The mac and context go straight to MeasurePresenter and nothing is stored here, so every
     * broadcast below relies on the mDeviceAddress and mCtx fields the superclass holds.
     */
    public VAMeasurePresenter(String mac, Context context) {
        super(mac, context);
    }

    /**
     * 获取到数据
     */
    public void onGetData(final ScaleMeasuredBean scaleData, boolean is18888Screen, BleScale device) {
        // An exact zero weight ends the call before any cloning or broadcast, so a reading of 0
        // never reaches receivers, while a tiny value such as 0.01 still passes through.
        if(scaleData.getData().getWeight() == 0){
            QNLogUtils.log("过滤掉为0的那些体重数据");
            return;
        }

        // The copy keeps the body fat and resistance as received, so the later decision reads them
        // independently of the bean returned by generate().
        BleScaleData originData = (BleScaleData) scaleData.getData().clone();

        // generate() yields the bean that is actually broadcast; when it returns null the call
        // stops silently and receivers hear nothing for this reading.
        ScaleMeasuredBean parseScaleData = scaleData.generate();
        // 没有数据不通知
        if (parseScaleData == null) {
            return;
        }
        // 未修改过的数据
        if(originData.getBodyfat() == 0 && originData.getResistance50() > 0){
            // The generated body fat is kept only when the scale sent a body fat of 0 together
            // with a positive resistance50; otherwise the received value overwrites it. For
            // example, body fat 0 with resistance 500 keeps the generated figure, body fat 22.5
            // writes 22.5 back, and body fat 0 with resistance 0 writes 0 back.
            QNLogUtils.logAndWrite("直接使用计算得出的数据");
        }else{
            // 体脂率使用协议给出的体脂率
            parseScaleData.getData().setBodyfat(originData.getBodyfat());
        }
        // 获取到数据
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        // Uses the same action and extra keys as onGetVATNData, so receivers cannot tell from the
        // intent which path produced the data; here the measured-data extra holds the regenerated
        // bean rather than the incoming one.
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", parseScaleData);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_18888_SCREEN", is18888Screen);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", device);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     *  VA秤注册用户的结果
     * @param registerUserBean
     */
    public void onUserRegisterResult(final UserRegisterResult registerUserBean) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");
        // Each result method from here on attaches its payload object under its own extra key, so
        // receivers must pair each action with its matching key.
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA", registerUserBean);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * VA秤访问用户的结果
     * @param userVisitBean
     */
    public void onUserVisitResult(final UserVisitResult userVisitBean) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA", userVisitBean);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 删除用户的结果
     * @param userDefindDeleteResult
     */
    public void onDeleteUserResult(String userId, UserDefinedDeleteResult userDefindDeleteResult) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA", userDefindDeleteResult);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 不访问用户而修改用户数据的结果
     */
    public void onUpdateUserInfoWithoutVisit(int clientUserIndex, boolean isSuccess) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_VA_UPDATE_USERINFO_WITHOUT_VISIT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_VA_UPDATE_USERINFO_WITHOUT_VISIT_INDEX", clientUserIndex);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_VA_UPDATE_USERINFO_WITHOUT_VISIT_RESULT", isSuccess);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 同步秤上用户到手机完成
     * @param userId
     * @param clientUserIndex
     * @param isSuccess
     */
    public void syncUserInfoComplete(String userId, int clientUserIndex, boolean isSuccess) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // Carries the user id, the client user index and the success flag, whereas
        // onUpdateUserInfoWithoutVisit sends only the index and flag.
        intent.putExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_ID", userId);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_INDEX", clientUserIndex);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_RESULT", isSuccess);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 获取到VA秤数据,外部解析
     * @param scaleData
     */
    public void onGetVATNData(final ScaleMeasuredBean scaleData, boolean is18888Screen, BleScale device) {
        // 获取到体脂秤数据
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        // Unlike onGetData, the bean is forwarded untouched, with no zero-weight filter, no
        // generate() step and no body fat reconciliation.
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", scaleData);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_18888_SCREEN", is18888Screen);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", device);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 获取到VA存储的数据
     * @param va_storeDatas
     */
    public void onGetStoreData(List<ScaleMeasuredBean> va_storeDatas,
                               boolean is18888Screen, BleScale device) {

        // A null or empty list sends nothing, so receivers never get a store-data broadcast
        // without records.
        if (va_storeDatas != null && !va_storeDatas.isEmpty()) {
            final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
            intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);

            intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_18888_SCREEN", is18888Screen);
            intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", device);

            // The raw cast requires the caller to pass an ArrayList; any other List implementation
            // throws ClassCastException here, after the address and flags are attached but before
            // anything is sent.
            intent.putParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS", (ArrayList) va_storeDatas);
            LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
        }
    }

    /**
     * 是否开启自动识别体重
     * @param isIdentifyWeight
     */
    public void onGetIdentifyWeightResult(boolean isIdentifyWeight) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_UPDATE_IDENTIFY_WEIGHT", isIdentifyWeight);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 动作回调体重秤用户配置文件
     */
    public void onSetScaleConfigResult(boolean isSuccess) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SET_USER_SCALE_CONFIG_RESULT", isSuccess);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onSetVaScaleConfigResult(boolean isSuccess){
        // Uses a different action and extra key from onSetScaleConfigResult, so a receiver
        // registered for one of the two config results does not receive the other.
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_SET_VA_SCALE_CONFIG_RESULT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SET_VA_SCALE_CONFIG_RESULT", isSuccess);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }


    public void onGetStableWeight(Double stableWeight) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // The boxed Double matches the Serializable overload of putExtra rather than being
        // unboxed, so a null stableWeight is stored as null instead of throwing.
        intent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", stableWeight);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onStartInteracting(){
        // Uses the ble-prefixed action rather than the scale constant prefix and carries only the
        // device address.
        final Intent intent = new Intent("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onResOverwriteComplete(String errorCode,boolean isSuccess){
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_EIGHT_RES_OVERWRITE_COMPLETE");
        // The error code string and the success flag are stored under separate keys, and a
        // receiver needs both to interpret the outcome.
        intent.putExtra("com.dravanex.scale.constant.EIGHT_RES_OVERWRITE_COMPLETE", errorCode);
        intent.putExtra("com.dravanex.scale.constant.EIGHT_RES_OVERWRITE_RESULT", isSuccess);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void getScaleInfo(int scaleVersion, int bleVersion) {
        // Despite the get prefix, this method and the next three only broadcast values they are
        // handed; the scale and BLE versions travel under OTA-named keys.
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_VA_SCALE_INFO");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_OTA_SCALE_VERSION", scaleVersion);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_OTA_BLE_VERSION", bleVersion);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void getHardwareVersion(int hardwareVersion) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_SCALE_HARDWARE_VERSION");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE_HARDWARE_VERSION", hardwareVersion);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void getIsSupportUpdateUserInfoWithoutVisit(boolean isSupportUpdateUserInfoWithoutVisit) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_UPDATE_USERINFO_WITHOUT_VISIT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // The keys here and in getSupportFunction are bare lowercase strings without the
        // package-style prefix, so receivers must read them under exactly these names.
        intent.putExtra("extra_is_support_update_userinfo_without_visit", isSupportUpdateUserInfoWithoutVisit);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void getSupportFunction(boolean isSupportControlFatMeasurement, boolean isSupportIdentifyWeight) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("extra_is_support_control_fat_measurement", isSupportControlFatMeasurement);
        intent.putExtra("extra_is_support_identify_weight", isSupportIdentifyWeight);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onGetRealTimeWeight(double weight, double leftWeight, boolean is18888Screen, BleScale device,int precisionValue){
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        // Every real-time weight broadcast carries BleProfileService.STATE_CONNECTED as its
        // connection state, whatever the caller's situation.
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", BleProfileService.STATE_CONNECTED);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT", leftWeight);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_18888_SCREEN", is18888Screen);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", device);
        // precisionValue goes in as an int. weight and leftWeight are primitive doubles, so unlike
        // onGetStableWeight they can never arrive as null.
        intent.putExtra("com.dravanex.scale.constant.EXTRA_LB_PRECISION",precisionValue);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }
}
