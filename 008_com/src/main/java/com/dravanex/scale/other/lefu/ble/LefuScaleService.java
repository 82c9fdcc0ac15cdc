/*
 * Runs one shared BLE connection to a scale. connect stores the scale and user, points a
 * MeasurePresenter at the scale's MAC and starts the base service. Once the device connects, a
 * LefuDecoder is built for that scale and user and receives every characteristic update. The
 * decoder's callbacks come back here: measurements go to the presenter and stable weights go out
 * as a local broadcast. onDestroy disconnects, resets the presenter and address and clears the
 * shared instance.
 */
package com.dravanex.scale.other.lefu.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;
import java.util.UUID;

public class LefuScaleService extends BleProfileServiceManager
        implements LefuMeasureCallback, LefuBleManager.LefuBleCallbacks {

    private static final String TAG = LefuScaleService.class.getSimpleName();

    /**
     * Cleared at the end of onDestroy, so the next getInstance constructs a fresh service.
     */
    private static LefuScaleService instance;
    private LefuBleManager bleManager;
    private BleScale scale;
    private BleUser user;
    private LefuDecoder decoder;
    private MeasurePresenter measurePresenter;

    protected static LefuScaleService getInstance(Context context) {
        if (null == instance) {
            instance = new LefuScaleService(context);
        }

        return instance;
    }

    private LefuScaleService(Context c) {
        super(c);
    }

    @Override
    protected BleManager initializeManager() {
        // Built once per service object and returned on later calls, so writeData and onDestroy
        // act on the same link the base class uses.
        if (bleManager == null) {
            bleManager = new LefuBleManager(mContext);
        }
        return bleManager;
    }

    public void connect(Context context, BleScale bleScale, BleUser bleUser) {
        // A missing scale or user aborts the connect. With no manager yet the whole service is
        // torn down; otherwise only the link is dropped and the stored scale, user and presenter
        // stay.
        if (bleUser == null || bleScale == null) {
            if (bleManager == null) {
                QNLogUtils.logAndWrite(TAG, "mBleManager为空断开连接");
                onDestroy();
            } else {
                bleManager.disconnect();
            }
            QNLogUtils.logAndWrite(TAG, "bleUser=" + bleUser + ",bleScale=" + bleScale);
            return;
        }

        this.user = bleUser;
        this.scale = bleScale;
        mDeviceAddress = bleScale.getMac();

        // The presenter is kept across connects and only retargeted to the new MAC.
        if (measurePresenter == null) {
            measurePresenter = new MeasurePresenter(mDeviceAddress, mContext);
        } else {
            measurePresenter.setDeviceAddress(mDeviceAddress);
        }
        super.onStart(mDeviceAddress);
    }

    public void stop() {
        onDestroy();
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // The decoder exists only between connection and onDestroy, so the null check in
        // onCharacteristicUpdate drops updates outside that window.
        decoder = new LefuDecoder(scale, user, this);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onCharacteristicUpdate(BluetoothGattCharacteristic characteristic) {
        if (decoder == null) return;
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
        decoder.decode(characteristic.getUuid(), characteristic.getValue());
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onDestroy() {
        decoder = null;
        // 130 is the code ScaleBleUtils.checkScaleType gives for one advertising variant; for it
        // the shared double decoder adapter is released too.
        if (null != scale && scale.getScaleCategory() == 130) {
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(null);
        }
        if (null != bleManager) {
            if (mConnected){
                bleManager.disconnect();
            }
        }

        // mConnected is cleared before the presenter is told state 0, so that notice is sent to
        // the presenter directly; going through onMeasureStateChange here would drop it.
        mConnected = false;
        if (measurePresenter != null) measurePresenter.onMeasureStateChange(0);
        mDeviceAddress = null;
        measurePresenter = null;
        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
        // Cleared after super.onDestroy so a later getInstance cannot return this torn-down
        // object.
        instance = null;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void writeData(UUID uuid, byte[] contents) {
        // The UUID argument is not used; every write goes through the manager's sendData.
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(contents));
        bleManager.sendData(contents);
    }

    @Override
    public void onMeasureStateChange(int state) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + state);
        // State changes that arrive after disconnect or onDestroy are ignored.
        if (!mConnected) return;

        if (measurePresenter != null) measurePresenter.onMeasureStateChange(state);
    }

    @Override
    public void onGetRealTimeWeight(double weight, double resistance) {
        if (measurePresenter != null) measurePresenter.onGetRealTimeWeight(weight, resistance);
    }

    @Override
    public void onGetData(ScaleMeasuredBean data) {
        if (measurePresenter != null) measurePresenter.onGetData(data);
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> dataList) {
        if (measurePresenter != null) measurePresenter.onGetStoreData(dataList);
    }

    @Override
    public void onWeightDecoded(double weight) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        // The address is null once onDestroy has run.
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", weight);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
