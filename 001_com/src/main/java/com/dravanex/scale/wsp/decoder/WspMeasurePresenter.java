/*
 * Turns WSP scale events into local broadcasts for one device. Each public method builds an Intent
 * with an action string, adds the inherited mDeviceAddress and any payload, then sends it through
 * LocalBroadcastManager on the inherited mCtx. Weight data is post-processed before it leaves.
 * Final live readings, and finished offline records for user indexes 1 to 254, pass through
 * generateFinalData, which runs calcSpecialtyBodyData and then writes back the scale's own
 * composition values. Muscle, protein and water become a percentage of weight. Stored records then
 * go on to the superclass onGetStoreData.
 */
package com.dravanex.scale.wsp.decoder;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
 * Only onGetStoreData hands data on to the superclass; all the other methods end in a local
 * broadcast.
 */
public class WspMeasurePresenter extends MeasurePresenter {

    private static final String TAG = "WspMeasurePresenter";

    public WspMeasurePresenter(String deviceAddress, Context context) {
        super(deviceAddress, context);
    }

    /**
     * 处理wsp测量完成后的数据成分的赋值问题
     */
    private void generateFinalData(ScaleMeasuredBean measuredData) {
        BleScaleData finalData = measuredData.getData();
        BleUser user = measuredData.getUser();
        // Takes a snapshot before calcSpecialtyBodyData runs, so the fields set below are copied
        // back from the received values. Any field that is not listed keeps what
        // calcSpecialtyBodyData left.
        BleScaleData emptyData = (BleScaleData) finalData.clone();
        finalData.calcSpecialtyBodyData(user);
        finalData.setBmi(emptyData.getBmi());
        finalData.setBodyAge(emptyData.getBodyAge());
        finalData.setBodyfat(emptyData.getBodyfat());
        finalData.setBodyShape(emptyData.getBodyShape());
        finalData.setBone(emptyData.getBone());
        finalData.setHeartRate(emptyData.getHeartRate());
        finalData.setHeartIndex(emptyData.getHeartIndex());
        // Turns the value into a share of weight: for example, muscle 24.0 at weight 60.0 becomes
        // 24.0 * 100 / 60.0 = 40.0. Protein and water below use the same formula.
        finalData.setMuscle((emptyData.getMuscle() * 100.0) / emptyData.getWeight());//单位转换
        finalData.setMuscleMass(emptyData.getMuscleMass());
        finalData.setProtein((emptyData.getProtein() * 100.0) / emptyData.getWeight());//单位转换
        finalData.setWater((emptyData.getWater() * 100.0) / emptyData.getWeight());//单位转换
        finalData.setVisfat(emptyData.getVisfat());
        finalData.setSubfat(emptyData.getSubfat());
        // finalData is the object taken from measuredData.getData() and changed in place, and this
        // stores it back on the bean.
        measuredData.setData(finalData);
    }

    /**
     * isFinal only decides whether composition is post-processed. Interim and final readings go
     * out under the same action.
     */
    public void onGetData(final ScaleMeasuredBean measuredBean, boolean isFinal) {
        // An exact zero weight is dropped, so no broadcast is sent for it at all.
        if (measuredBean.getData().getWeight() == 0) {
            QNLogUtils.log("过滤掉为0的那些体重数据");
            return;
        }
        if (isFinal) {
            //处理成分数据
            generateFinalData(measuredBean);
        }
        //发送实时的测量数据
        QNLogUtils.logAndWrite("WSP最终的测量数据: " + measuredBean.toString());
        // The intent carries no isFinal flag. Receivers get the bean as it stands: processed if
        // the reading was final, raw otherwise.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", measuredBean);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * When isFinish is false, the list reaches the superclass unchanged, whether it is null, empty
     * or full.
     */
    public void onGetStoreData(List<ScaleMeasuredBean> list, boolean isFinish) {
        List<ScaleMeasuredBean> finalData;
        if (isFinish) {
            // A finished batch that is null or empty stops here, and the superclass is not called.
            if (list == null || list.isEmpty()) {
                return;
            }
            //用户编号不为255且大于0的离线数据需要计算成分，所有数据都保留
            finalData = new ArrayList<ScaleMeasuredBean>();
            for (final ScaleMeasuredBean storeData : list) {
                //处理成分数据
                if (storeData.getUser().getUserIndex() != 255 && storeData.getUser().getUserIndex() > 0) {
                    generateFinalData(storeData);
                }
                finalData.add(storeData);
            }
        } else {
            //否则直接使用原本的数据
            finalData = list;
        }
        // The superclass gets every record, whether processed or not, in the original order.
        super.onGetStoreData(finalData);
    }

    /**
     * 注册用户
     */
    public void onGetUserRegisterResult(UserRegisterResult userRegisterResult) {
        // Sends the register result as the payload, next to the device address, like the other
        // result broadcasts.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA", userRegisterResult);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 删除用户
     */
    public void onGetUserDeleteResult(UserDeleteResult userDeleteResult) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA", userDeleteResult);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 访客
     */
    public void onGetUserVisitResult(UserVisitResult userVisitResult) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA", userVisitResult);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * WIFI连接状态
     */
    public void onGetWIFIConnectStatus(boolean isWIFIConnect) {
        // Sends the connection status as a plain boolean extra.
        Intent intent = new Intent("com.dravanex.scale.constant.WIFI_CONNECT_STATUS");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WIFI_CONNECT_STATUS", isWIFIConnect);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }


    /**
     * 准备去读离线重量和身体数据
     */
    public void onReadyReadWeightAndBodyData() {
        // Sends only the device address as a signal, with no payload.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 自定义删除结果
     */
    public void onGetUserDefinedDeleteResult(UserDefinedDeleteResult userDefinedDeleteResult) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA", userDefinedDeleteResult);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 同步用户信息结束
     *
     * @param userID    用户id(user_id，自定义模式)
     * @param userIndex 用户id(user_index，非自定义模式)
     * @param isSuccess 是否成功
     */
    public void syncUserInfoComplete(String userID, int userIndex, boolean isSuccess) {
        // Both identifiers are always sent. The javadoc ties userID to custom mode and userIndex
        // to the other mode, so receivers choose which one applies.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_ID", userID);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_INDEX", userIndex);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_RESULT", isSuccess);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 获取稳定的重量
     *
     * @param weight 稳定的重量
     */
    public void onGetStableWeight(Double weight) {
        // Since weight is a boxed Double, Java chooses the Serializable overload of putExtra, and
        // a null weight is stored as null.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", weight);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 获取是否有定位
     *
     * @param isLocation 是否有定位
     */
    public void getScaleLocationResult(boolean isLocation) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WSP_BOW_LOCATION", isLocation);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 获取称的序列号
     */
    public void getSNResult(String sn) {
        // The serial number string is sent as given, with no check for null or empty.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_BOW_SN", sn);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 获取回实时重量
     */
    public void onGetRealTimeWeight(double realTimeweight, boolean isStablilized, double weightLeft) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        // The connection-state extra is always the fixed value 1 for this broadcast.
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 1);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", realTimeweight);
        // The stable flag goes under the EXTRA_IS_PREGNANT_WOMAN key, so receivers must read
        // stability from that key.
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_PREGNANT_WOMAN", isStablilized);
        // weightLeft goes out as its own extra next to the main weight.
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT", weightLeft);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 获取wifi信息
     */
    public void onFetchWifiInfo(WSPWiFIInfo wspWiFIInfo) {
        // This action and its payload key are plain strings without the com.dravanex prefix, and
        // receivers must register for exactly these names.
        Intent intent = new Intent("broadcast_wsp_wifi_info");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("extra_wsp_wifi_info", wspWiFIInfo);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 发出OTA开始信息
     */
    public void onStartOTA() {
        // The OTA broadcasts are start, progress, upgrading and completed. This class does not
        // check the order in which callers fire them.
        Intent intent = new Intent("action_ota_start");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 发送OTA进度信息
     */
    public void onProgressOTA(int process) {
        Intent intent = new Intent("action_ota_progress");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // The progress value is sent as given, without any range check.
        intent.putExtra("extra_ota_progress", process);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onEndOTA() {
        // Marks completion with the address only, with no success or failure flag.
        Intent intent = new Intent("action_ota_completed");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 发送OTA升级中的广播
     */
    public void onUpgradingOTA() {
        Intent intent = new Intent("action_ota_upgrading");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }
}
