/*
 * An Android service that runs one scale connection. start() packs a scale and a user into an
 * Intent. onStartCommand stores them with the scale's MAC, creates or re-targets a
 * MeasurePresenter, and then defers to BleProfileService. Once connected, it builds a decoder
 * chosen by scale category and registers it with DecoderAdapterManager. Raw characteristic values
 * from ScaleBleManager flow into that decoder, which calls back here to write to the scale, report
 * weights, measurements and state to the presenter, or send local broadcasts for battery,
 * heart-rate support and model writes. onDestroy undoes the decoder registration, disconnects and
 * resets the presenter.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.adapter.DefaultFatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.FatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.LevelAdapterManager;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.decoder.ble.DoubleDecoderImpl;
import com.dravanex.scale.decoder.ble.QNDecoderCallback;
import com.dravanex.scale.decoder.ble.QNDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

public class ScaleBleService extends BleProfileService implements ScaleBleManager.ScaleBleManagerCallback, QNDecoderCallback {
    private static final String TAG = "ScaleBleService";
    /**
     * Set only by setHoltek during discovery and never cleared in this class, so once true it
     * stays true for the life of the service instance.
     */
    private boolean isHoltek;
    private ScaleBleManager mBleManager;
    private BleScale mScale;
    private BleUser mUser;

    private QNDecoderImpl mDecoder;
    private MeasurePresenter mPresenter;

    /**
     * Returns false when startService returns null or throws. The extra keys must match the ones
     * read back in onStartCommand.
     */
    public static boolean start(Context context, BleScale scale, BleUser user) {
        try {
            Intent intent = new Intent(context, ScaleBleService.class);
            intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
            intent.putExtra("com.dravanex.scale.constant.EXTRA_USER", user);
            return context.startService(intent) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean stop(Context context) {
        try {
            Intent intent = new Intent(context, ScaleBleService.class);
            return context.stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected BleManager initializeManager() {
        // Created once and reused, so later starts share one manager and its discovered
        // characteristics.
        if (mBleManager == null) {
            mBleManager = new ScaleBleManager(getApplicationContext());
        }
        return mBleManager;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is no scale or user to connect with, so the service asks not to
        // be restarted.
        if (intent == null) return START_NOT_STICKY;
        BleUser user = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER");
        BleScale scale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");
        // A start without both extras acts as a stop request: it stops the service if no manager
        // exists yet, or otherwise disconnects the current one.
        if (user == null || scale == null) {
            if (mBleManager == null) {
                stopSelf();
            } else {
                mBleManager.disconnect();
            }
            return START_NOT_STICKY;
        } else {
            mUser = user;
            mScale = scale;
            // mDeviceAddress is set before super.onStartCommand runs, and the presenter is given
            // the same address.
            mDeviceAddress = scale.getMac();
            // The presenter outlives individual starts; a later start only updates its device
            // address.
            if (mPresenter == null) {
                mPresenter = new MeasurePresenter(mDeviceAddress, ScaleBleService.this);
            } else {
                mPresenter.setDeviceAddress(mDeviceAddress);
            }
            return super.onStartCommand(intent, flags, startId);
        }
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // 130: double-weight scale
        if (mScale.getScaleCategory() == 130) {
            mDecoder = new DoubleDecoderImpl(mScale, mUser, ScaleBleService.this);
            // The double decoder is registered twice: as the double adapter here, and as the
            // config adapter below.
            DoubleDecoderImpl decoder = (DoubleDecoderImpl) mDecoder;
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(decoder);
        } else {
            mDecoder = new QNDecoderImpl(mScale, mUser, ScaleBleService.this);
        }
        DecoderAdapterManager.getInstance().setConfigAdapter(mDecoder);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        // Data that arrives before onDeviceConnected or after onDestroy has cleared the decoder is
        // dropped.
        if (mDecoder == null) return;
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
        mDecoder.decode(characteristic);
    }

    @Override
    public void setHoltek() {
        isHoltek = true;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onDestroy() {
        mDecoder = null;
        // Mirrors onDeviceConnected: the config adapter is always cleared, and the double adapter
        // only for category 130.
        DecoderAdapterManager.getInstance().setConfigAdapter(null);
        if (mScale != null && mScale.getScaleCategory() == 130) {
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(null);
        }
        if (mConnected) {
            mBleManager.disconnect();
        }
        mConnected = false;
        if (mPresenter != null) {
            // The presenter is called directly because mConnected is already false here, and
            // onMeasureStateChange would otherwise return early and never pass on the final state
            // 0.
            mPresenter.onMeasureStateChange(0);
        }
        mDeviceAddress = null;
        mPresenter = null;
        QNLogUtils.logAndWrite("秤连接服务onDestroy");
        super.onDestroy();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onWriteScaleData(byte[] data) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
        // ScaleBleManager drops the bytes when no write characteristic is known, so a logged send
        // does not prove a write happened.
        mBleManager.writeScaleData(data);
    }

    @Override
    public boolean isHoltek() {
        return isHoltek;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onWriteBleData(byte[] data) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
        // Goes to the BLE writer when one was found, otherwise to the main write characteristic.
        mBleManager.writeBleData(data);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onWriteModelData(byte[] data) {
        QNLogUtils.logAndWrite("发送型号命令: " + QNLogUtils.byte2hex(data));
        mBleManager.writeModelData(data);
    }


    @Override
    public void onMeasureStateChange(int state) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + state);
        // State changes reported while disconnected are ignored, except the final 0 sent from
        // onDestroy.
        if (!mConnected) return;
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(state);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double real) {
        // Weight, measurement and stored-data callbacks are forwarded only while a presenter
        // exists, which after onDestroy it does not.
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(weight, real);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean scaleBean) {
        if (mPresenter != null) {
            mPresenter.onGetData(scaleBean);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> scaleBeanList) {
        if (mPresenter != null) {
            mPresenter.onGetStoreData(scaleBeanList);
        }
    }

    @Override
    public void onNeedSetFatAndBmiLevel(ScaleMeasuredBean scaleBean) {
        // The levels are computed from the generated bean, not from the one passed in.
        scaleBean = scaleBean.generate();
        ScaleMeasuredBean bean = scaleBean;
        if (mDecoder == null) { return; }

        FatAndBmiLevelAdapter adapter = LevelAdapterManager.getInstance().getLevelAdapter();
        // Falls back to DefaultFatAndBmiLevelAdapter when no level adapter has been registered.
        if (adapter == null) {
            adapter = new DefaultFatAndBmiLevelAdapter();
        }
        if (bean != null) {
            BleScaleData data = bean.getData();
            mDecoder.sendFatAndBmiLevel(data.getBodyfat(), adapter.getBodyfatLevel(data), data.getBmi(), adapter.getBmiLevel(data));
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void readBattery() {
        // Logs false both when there is no manager and when the manager could not start the read.
        boolean isSuc = false;
        if (mBleManager!=null){
            isSuc = mBleManager.readBattery();
        }
        QNLogUtils.log(TAG, "readBattery:"+isSuc);
    }

    @Override
    public void onGetBatteryInfo(int battery) {
        final Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", battery);
        // Delivered through LocalBroadcastManager, so only receivers registered with it in this
        // process see the battery value.
        LocalBroadcastManager.getInstance(ScaleBleService.this).sendBroadcast(broadcast);
    }

    @Override
    public void isHeartRateScale(boolean isHeartScale) {
        // Informs local receivers whether the connected scale supports heart rate.
        Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA");
        broadcast.putExtra("com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA", isHeartScale);
        LocalBroadcastManager.getInstance(ScaleBleService.this).sendBroadcast(broadcast);
    }

    @Override
    public void getWriteScaleModel(String mac, String model) {
        // Passes the scale's MAC and internal model to local receivers.
        Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL");
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_MAC", mac);
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL", model);
        LocalBroadcastManager.getInstance(ScaleBleService.this).sendBroadcast(broadcast);
    }

    @Override
    public void writeScaleModelSuccess() {
        // Sends a broadcast with no extras; the action alone signals that the model write
        // succeeded.
        Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL_SUCCESS");
        LocalBroadcastManager.getInstance(ScaleBleService.this).sendBroadcast(broadcast);
    }

}
