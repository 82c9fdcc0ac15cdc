/*
 * Turns scale measurement events into in-process LocalBroadcastManager broadcasts, one action
 * string per kind of event, and nearly all of them carry the device address held by the presenter.
 * Each callback builds an Intent, attaches its payload as extras and sends it through the context
 * given at construction. The measured-data paths first drop readings whose weight is exactly zero.
 * Unless BMI is already present, they also have the bean fill in derived values through generate()
 * before broadcasting. The address can be replaced with setDeviceAddress, and every broadcast sent
 * after that carries the new value.
 */
package com.dravanex.scale.measure;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.ArrayList;
import java.util.List;

public class MeasurePresenter {

    /**
     * Copied into every broadcast except the end-automation one, so receivers can tell which scale
     * an event came from.
     */
    protected String mDeviceAddress;

    /**
     * Used only to obtain the LocalBroadcastManager, so receivers must register with the same
     * application's manager to see these events.
     */
    protected Context mCtx;

    public MeasurePresenter(String deviceAddress, Context ctx) {
        this.mDeviceAddress = deviceAddress;
        this.mCtx = ctx;
    }

    private static final String TAG = "MeasurePresenter";

    /**
     * The state integer is forwarded unchanged, and receivers of the connection-state action
     * interpret it.
     */
    public void onMeasureStateChange(int state) {
        QNLogUtils.log(TAG, "onMeasureStateChange--" + "newState:" + state);
        Intent broadcast;
        broadcast = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        broadcast.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", state);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadcast);
    }

    /**
     * Puts a fixed connection-state value of 1 next to the live weight, so one intent carries
     * both. The unit argument is stored under the EXTRA_LB_PRECISION key.
     */
    public void onGetRealTimeWeight(double weight,double weightLeft,int unit) {
        Intent broadcast;
        broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        broadcast.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE",
                1);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT", weightLeft);
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_LB_PRECISION", unit);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadcast);
    }

    /**
     * A zero-weight reading is dropped first. When height and BMI are both positive, the bean is
     * broadcast as received. Otherwise generate() supplies a new bean, and a null result drops the
     * reading. Example: height 170 with BMI 22.5 skips generation, while height 0 forces it.
     */
    public void onGetData(ScaleMeasuredBean data) {
        if (data.getData().getWeight() == 0) {
            //过滤为0的提交
            QNLogUtils.log("过滤掉为0的那些体重数据");
            return;
        }
        if (data.getData().getHeight() > 0 && data.getData().getBmi() > 0) {
            QNLogUtils.logAndWrite(
                    "CP30C 已经计算过BMI 不再调用算法库"
            );
        } else {
            // Reassigns data so the broadcast below carries the generated bean rather than the
            // input.
            data = data.generate();
            if (data == null) {
                QNLogUtils.logAndWrite("生成的Bean为空");
                return;
            }
            QNLogUtils.logAndWrite("生成的Bean为 " + data.toString());
        }
        Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", data);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadcast);
    }

    /**
     * Uses the same zero-weight filter, but the bean is broadcast exactly as passed, on the same
     * action and extra key as onGetData, so receivers cannot tell the two apart.
     */
    public void onGetDataNoCalc(ScaleMeasuredBean data) {
        if (data.getData().getWeight() == 0) {
            //过滤为0的提交
            QNLogUtils.log("过滤掉为0的那些体重数据");
            return;
        }
        Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", data);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadcast);
    }

    /**
     * Unlike the one-argument overload, this always calls generate(), even when BMI is already
     * set. protocolType is stamped on the generated bean, because the input bean is replaced.
     */
    public void onGetData(ScaleMeasuredBean data, int protocolType) {
        if (data.getData().getWeight() == 0) {
            //过滤为0的提交
            QNLogUtils.log("过滤掉为0的那些体重数据");
            return;
        }
        data = data.generate();
        if (data == null) {
            QNLogUtils.logAndWrite("生成的Bean为空");
            return;
        }
        QNLogUtils.logAndWrite("生成的Bean为 " + data.toString());
        data.setScaleProtocolType(protocolType);
        Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", data);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadcast);
    }

    /**
     * A null or empty list sends nothing. The list must really be an ArrayList, since the cast
     * below throws ClassCastException for any other List type.
     */
    public void onGetStoreData(List<ScaleMeasuredBean> mesuredBeans) {
        if (mesuredBeans == null || mesuredBeans.isEmpty()) {
            return;
        }
        QNLogUtils.log(TAG, "BROADCAST_GET_STORE_DATA--" + "onGetStoreData:"
                + mesuredBeans.size());
        Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS",
                (ArrayList<? extends Parcelable>) mesuredBeans);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadcast);
    }

    public void onGetSupportUnitList(byte[] data) {
        Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_GET_SCALE_SUPPORT_UNIT_LIST");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_SCALE_SUPPORT_UNIT_LIST", data);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadcast);
    }

    public void onError(String message, int code) {
        Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_ERROR");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE", message);
        broadcast.putExtra("com.dravanex.ble.EXTRA_ERROR_CODE", code);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadcast);
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public void setDeviceAddress(String mDeviceAddress) {
        this.mDeviceAddress = mDeviceAddress;
    }

    /**
     * The only broadcast here without the device address extra, so receivers cannot tie the result
     * to a scale.
     */
    public void onEndAutomation(int result) {
        final Intent broadcast = new Intent("com.dravanex.scale.constant.broadcast_action_end_automation");
        broadcast.putExtra("com.dravanex.scale.constant.extra_end_automation", result);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadcast);

    }

    public void onGetSn(String sn) {
        final Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_GET_SN");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_GET_SN", sn);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadcast);
    }

    public void onSetScaleMeasureFatResult(boolean enable) {
        final Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_SET_NORMAL_SCALE_MEASURE_FAT_RESULT", enable);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadcast);
    }
}
