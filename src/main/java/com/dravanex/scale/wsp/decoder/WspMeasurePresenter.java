/*
 * Turns events decoded from a WSP body-fat scale into local broadcasts tagged with the scale's
 * address, and reworks measurement data before it is sent. Final real-time results and offline
 * records of registered users pass through generateFinalData, which runs calcEightData on the
 * scale data and then writes back most metrics saved just before that call, with muscle, protein
 * and water turned into percentages of weight. Offline lists are rebuilt and handed to the
 * parent's onGetStoreData, while real-time data is broadcast directly from onGetData. Each
 * remaining method builds one Intent, adds the device address and any result values, and sends it
 * through LocalBroadcastManager, so only receivers in the same process get it.
 */
package com.dravanex.scale.wsp.decoder;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.util.ArrayList;
import java.util.List;

/**
 * WSP电子秤的测量的业务类
 */
public class WspMeasurePresenter extends MeasurePresenter {

    private static final String TAG = "WspMeasurePresenter";

    /**
     * The parent keeps the address and context, and every method below reads them as
     * mDeviceAddress and mCtx, so each broadcast carries the scale it came from.
     */
    public WspMeasurePresenter(String mDeviceAddress, Context mCtx) {
        super(mDeviceAddress, mCtx);
    }

    // 目前宽屏体脂秤测量通用规则
    private void generateFinalData(ScaleMeasuredBean data) {
        // Works on the bean's own data object: the same BleScaleData is changed and set back, so
        // any caller holding the bean sees the merged values.
        BleScaleData scaleData = data.getData();
        BleUser user = data.getUser();
        // The copy is taken before calcEightData so that the values as decoded from the scale are
        // still at hand afterwards and can be written back field by field below.
        BleScaleData copyScaleData = (BleScaleData) scaleData.clone();

        // Fields not restored below keep whatever calcEightData leaves in them, while the listed
        // fields are overwritten with the copy's values, so this call must come before the
        // setters.
        scaleData.calcEightData(user, false);
        scaleData.setBmi(copyScaleData.getBmi());
        scaleData.setBodyAge(copyScaleData.getBodyAge());
        scaleData.setBodyfat(copyScaleData.getBodyfat());
        scaleData.setBodyShape(copyScaleData.getBodyShape());
        scaleData.setBone(copyScaleData.getBone());
        scaleData.setHeartRate(copyScaleData.getHeartRate());
        scaleData.setHeartIndex(copyScaleData.getHeartIndex());
        // Muscle, protein and water become percentages of weight; e.g. muscle 30.0 with weight
        // 60.0 becomes 30.0 * 100.0 / 60.0 = 50.0. This needs a nonzero weight, which onGetData
        // checks before calling here.
        scaleData.setMuscle(copyScaleData.getMuscle() * 100.0 / copyScaleData.getWeight());
        scaleData.setMuscleMass(copyScaleData.getMuscleMass());
        scaleData.setProtein(copyScaleData.getProtein() * 100.0 / copyScaleData.getWeight());
        scaleData.setWater(copyScaleData.getWater() * 100.0 / copyScaleData.getWeight());
        scaleData.setVisfat(copyScaleData.getVisfat());
        scaleData.setSubfat(copyScaleData.getSubfat());

        data.setData(scaleData);
    }

    public void onGetData(ScaleMeasuredBean data, boolean isFinal, boolean failedSetFat) {
        // A weight of exactly 0 drops the whole reading: it is only logged, and is neither fused
        // nor broadcast.
        if (data.getData().getWeight() == 0) {
            QNLogUtils.log("过滤掉为0的那些体重数据");
            return;
        }

        // 最终数据，并且没有设置体脂失败的情况下，融合计算数据
        if (isFinal && !failedSetFat) {
            // Non-final readings, and final ones whose fat setting failed, are broadcast with the
            // values as received.
            generateFinalData(data);
        }
        QNLogUtils.logAndWrite("WSP最终的测量数据: " + data.toString());

        // Real-time data goes out on its own broadcast instead of through the parent; receivers
        // read the device address and the ScaleMeasuredBean from the extras.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", data);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onGetStoreData(List<ScaleMeasuredBean> dataList, boolean isOffLineData) {

        // 融合并计算所有的离线数据储存，获取一样的结束数据结果
        if (isOffLineData) {
            // A null or empty offline list returns without calling the parent, so nothing is
            // forwarded in that case. Lists that are not offline skip this block and reach the
            // parent unchanged, null included.
            if (dataList == null || dataList.isEmpty()) {
                return;
            }

            List<ScaleMeasuredBean> ScaleMeasuredBeanList = new ArrayList<>();
            for (ScaleMeasuredBean data : dataList) {
                BleUser user = data.getUser();

                // 访客或无效的用户序号不做融合计算
                if (user.getUserIndex() == 255 || user.getUserIndex() <= 0) {
                    ScaleMeasuredBeanList.add(data);
                } else {
                    generateFinalData(data);
                    ScaleMeasuredBeanList.add(data);
                }
            }

            dataList = ScaleMeasuredBeanList;
        }

        // Offline and live store data both end up in the parent's handling, the offline list only
        // after the rework above.
        super.onGetStoreData(dataList);
    }

    /**
     * The result object goes into the Intent as an extra; receivers match on the action string and
     * use the address extra to tell scales apart.
     */
    public void onGetUserRegisterResult(UserRegisterResult result) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA", result);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onGetUserDeleteResult(UserDeleteResult result) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA", result);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onGetUserVisitResult(UserVisitResult result) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA", result);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onGetWIFIConnectStatus(boolean connected) {
        Intent intent = new Intent("com.dravanex.scale.constant.WIFI_CONNECT_STATUS");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WIFI_CONNECT_STATUS", connected);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     *  准备读体重或身体指标指令
     */
    public void onReadyReadWeightAndBodyData() {
        // Carries only the device address and no payload; the action alone marks readiness for the
        // read commands.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onGetUserDefinedDeleteResult(UserDefinedDeleteResult result) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA", result);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 同步用户资料是否成功
     *
     * @param userId    用户对应的id
     * @param userIndex 用户在秤上的index
     * @param result    是否成功, true 成功, false 失败
     */
    public void syncUserInfoComplete(String userId, int userIndex, boolean result) {
        // The user id and the scale index travel together so a receiver can match the result to
        // the user whose info was synced.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_ID", userId);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_INDEX", userIndex);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_RESULT", result);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 获取稳定的体重
     *
     * @param data
     */
    public void onGetStableWeight(Double data) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // A boxed Double matches Intent's Serializable overload rather than the double one, so
        // receivers must read this extra with getSerializableExtra and not getDoubleExtra.
        intent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", data);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 获取电子称位置信息
     *
     * @param status
     */
    public void getScaleLocationResult(boolean status) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WSP_BOW_LOCATION", status);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 电子称的SN字段
     *
     * @param sn
     */
    public void getSNResult(String sn) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_BOW_SN", sn);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 电子称的重置字段
     *
     * @param result
     */
    public void getResetResult(boolean result) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_RESET_RESULT", result);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     *  获取电子秤的实时体重
     * @param realTimeWeight     实时体重
     * @param isPregnant         是否是怀孕状态
     * @param isBabyStatus       是否是带娃状态
     * @param lbPrecision        小数点精度
     * @param weightLeft         带娃后左边的体重
     */
    public void onGetRealTimeWeight(double realTimeWeight, boolean isPregnant, boolean isBabyStatus,
                                    int lbPrecision, double weightLeft) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        // The connection state extra is fixed to STATE_CONNECTED; no link state is passed in or
        // checked before sending.
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", BleProfileService.STATE_CONNECTED);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", realTimeWeight);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_PREGNANT_WOMAN", isPregnant);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_HOLD_BABY", isBabyStatus);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_LB_PRECISION", lbPrecision);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT", weightLeft);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     *  获取WIFI电子秤的WIFI信息
     * @param info
     */
    public void onFetchWifiInfo(WSPWiFIInfo info) {
        // This uses plain action and extra names, unlike the com.dravanex.scale.constant ones, so
        // receivers must register for these exact strings.
        Intent intent = new Intent("broadcast_wsp_wifi_info");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("extra_wsp_wifi_info", info);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 开始固件的升级
     */
    public void onStartOTA() {
        // The OTA broadcasts below use plain action strings and, apart from progress, carry only
        // the device address, so a receiver follows the upgrade state by which action arrives.
        Intent intent = new Intent("action_ota_start");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     *   固件升级的进行
     * @param progress
     */
    public void onProgressOTA(int progress){
        Intent intent = new Intent("action_ota_progress");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // Progress is passed on as given; no range is enforced here.
        intent.putExtra("extra_ota_progress", progress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     *  固件升级完成
     */
    public void onEndOTA() {
        Intent intent = new Intent("action_ota_completed");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 进入bootLoader 准备升级OTA
     */
    public void onUpgradingOTA() {
        Intent intent = new Intent("action_ota_upgrading");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     *  WSP BLE 固件的升级失败
     */
    public void onFailOTA() {
        Intent intent = new Intent("action_ota_failed");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /** 
     * 告知用户获取设备是否支持阈值设置和识别体重
     * 
     * @param isSupportFatControl 是否支持体脂阈值设置
     * @param isSupportIdentifyWeight 是否支持识别体重
     */
    public void getSupportFunction(boolean isSupportFatControl, boolean isSupportIdentifyWeight) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // The action uses the constant prefix but the two extras use plain names, so receivers
        // must read these exact keys.
        intent.putExtra("extra_is_support_control_fat_measurement", isSupportFatControl);
        intent.putExtra("extra_is_support_identify_weight", isSupportIdentifyWeight);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 数据交互开始的广播
     */
    public void onStartInteracting() {
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_ON_START_INTERACTING");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 八电极电阻覆盖完成的广播
     */
    public void onResOverwriteComplete(String measurableResult, boolean resOverwriteComplete) {
        // The measurable-result string is stored under the EIGHT_RES_OVERWRITE_COMPLETE key and
        // the completion flag under EIGHT_RES_OVERWRITE_RESULT, so receivers must read each value
        // by that key.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_EIGHT_RES_OVERWRITE_COMPLETE");
        intent.putExtra("com.dravanex.scale.constant.EIGHT_RES_OVERWRITE_COMPLETE", measurableResult);
        intent.putExtra("com.dravanex.scale.constant.EIGHT_RES_OVERWRITE_RESULT", resOverwriteComplete);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 设置体脂阈值控制的结果
     *
     * @param result 是否成功, true 成功, false 失败
     */
    public void onGetMeasureFatControlResult(boolean result) {
        // The fat-threshold result is sent on the SET_USER_SCALE_CONFIG action and extra, so
        // receivers must listen there and not for a fat-control name.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SET_USER_SCALE_CONFIG_RESULT", result);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 获取识别体重是否成功
     *
     * @param result 是否成功, true 成功, false 失败
     */
    public void onGetIdentifyWeightResult(boolean result) {
        // The identify-weight outcome goes out on the UPDATE_IDENTIFY_WEIGHT action with the flag
        // under EXTRA_UPDATE_IDENTIFY_WEIGHT.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_UPDATE_IDENTIFY_WEIGHT", result);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }
}
