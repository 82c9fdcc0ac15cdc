/*
 * Coordinates one scale connection. It owns the GATT manager, picks a decoder once the device
 * connects, feeds every received characteristic value to that decoder, and relays the decoder's
 * callbacks either to MeasurePresenter or straight out as local broadcasts; writes the decoder
 * asks for go back through ScaleGattManager. A single static instance is shared: connect stores
 * scale, user and address before the base class starts the link, onDeviceConnected must run before
 * any data is decoded, and onDestroy tears everything down and drops the instance so the next
 * getInstance builds a fresh one.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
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
import java.util.UUID;

public class ScaleMeasureManager extends BleProfileServiceManager implements QNDecoderCallback, ScaleGattManager.ScaleGattCallbacks {

    private static final String TAG = ScaleMeasureManager.class.getSimpleName();
    /**
     * Cleared in onDestroy, so after a stop getInstance creates a new manager whose fields,
     * holtekDetected included, start from their defaults.
     */
    private static ScaleMeasureManager instance;
    private ScaleGattManager gattManager;
    private QNDecoderImpl decoder;
    private MeasurePresenter presenter;
    /**
     * Set by the GATT callback when the UUID_IBT_SERVICES_1 service is found, and reported through
     * isHoltek.
     */
    private boolean holtekDetected;

    private BleScale scale;
    private BleUser user;


    /**
     * Not synchronized; the first caller's context is kept and later contexts are ignored until
     * onDestroy resets the instance.
     */
    protected static ScaleMeasureManager getInstance(final Context context) {
        if (null == instance) {
            instance = new ScaleMeasureManager(context);
        }
        return instance;
    }

    private ScaleMeasureManager(Context context) {
        super(context);
    }

    @Override
    protected BleManager initializeManager() {
        if (gattManager == null) {
            gattManager = new ScaleGattManager(mContext);
        }
        return gattManager;
    }

    /**
     * 开始连接设备
     *
     * @param context context
     */
    public void connect(Context context, BleScale bleScale, BleUser bleUser) {
        // With a missing user or scale nothing is connected: an existing GATT manager is
        // disconnected, otherwise the whole manager is destroyed, which also drops the singleton.
        if (null == bleUser || bleScale == null) {
            if (null == gattManager) {
                QNLogUtils.logAndWrite(TAG, "mBleManager为空断开连接");
                onDestroy();
            } else {
                gattManager.disconnect();
            }
            QNLogUtils.logAndWrite(TAG, "bleUser=" + bleUser + ",bleScale=" + bleScale);
            return;
        }
        this.user = bleUser;
        this.scale = bleScale;

        mDeviceAddress = bleScale.getMac();
        // The presenter survives repeated connect calls; only its address is updated so broadcasts
        // name the current scale.
        if (null == presenter) {
            presenter = new MeasurePresenter(mDeviceAddress, mContext);
        } else {
            presenter.setDeviceAddress(mDeviceAddress);
        }

        // scale and user must be set before this call, because onDeviceConnected reads them to
        // build the decoder.
        super.onStart(mDeviceAddress);


    }

    public void stop() {
        onDestroy();
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // Category 130 gets a DoubleDecoderImpl that is also registered with
        // DecoderAdapterManager, and onDestroy clears that registration; every other category gets
        // a QNDecoderImpl. A new decoder is built on each connection.
        if (scale.getScaleCategory() == 130) {
            decoder = new DoubleDecoderImpl(scale, user, this);
            DoubleDecoderImpl mDoubleDecoder = (DoubleDecoderImpl) decoder;
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(mDoubleDecoder);
        } else {
            decoder = new QNDecoderImpl(scale, user, this);
        }

    }

    @RequiresApi(api = 18)
    @Override
    public void onCharacteristicData(BluetoothGattCharacteristic characteristic) {
        // Data that arrives before onDeviceConnected or after onDestroy finds no decoder and is
        // dropped.
        if (null == decoder) return;
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
        decoder.decode(characteristic.getUuid(), characteristic.getValue());
    }

    @Override
    public void onHoltekDetected() {
        holtekDetected = true;
    }


    @RequiresApi(api = 18)
    @Override
    public void onDestroy() {
        // Order matters: the decoder goes first so late data is dropped, the double-decoder
        // registration is cleared only for category 130, the link is closed only if still
        // connected, and state 0 goes to the presenter directly because this class's own
        // onMeasureStateChange drops states once mConnected is false.
        decoder = null;
        if (null != scale && scale.getScaleCategory() == 130) {
            DecoderAdapterManager.getInstance().setDoubleDecoderAdapter(null);
        }
        if (null != gattManager && mConnected) {
            gattManager.disconnect();

        }
        mConnected = false;
        if (null != presenter) {
            presenter.onMeasureStateChange(0);
        }
        mDeviceAddress = null;
        presenter = null;
        QNLogUtils.logAndWrite("秤连接服务onDestroy");

        super.onDestroy();
        instance = null;
    }

    @RequiresApi(api = 18)
    @Override
    public void onWriteScaleData(UUID service, byte[] data) {
        // The service UUID from the decoder is ignored; ScaleGattManager picks the characteristic
        // itself.
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
        gattManager.sendData(data);
    }

    @Override
    public boolean isHoltek() {
        return holtekDetected;
    }


    @RequiresApi(api = 18)
    @Override
    public void onWriteBleData(UUID service, byte[] data) {
        // Goes to the separate BLE write characteristic when the scale has one, otherwise to the
        // main write characteristic.
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
        gattManager.sendBleData(data);
    }

    @RequiresApi(api = 18)
    @Override
    public void onWriteModelData(UUID service, byte[] data) {
        QNLogUtils.logAndWrite("发送型号命令: " + QNLogUtils.byte2hex(data));
        // Writes the model characteristic, falling back to the main write characteristic when it
        // is absent.
        gattManager.sendModelData(data);
    }

    @Override
    public void onMeasureStateChange(int state) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + state);
        // States reported while not connected are swallowed, so receivers get no decoder states
        // after the link drops.
        if (!mConnected) {
            return;
        }
        if (null != presenter) {
            presenter.onMeasureStateChange(state);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double bodyFatWeight) {
        if (null != presenter) {
            presenter.onGetRealTimeWeight(weight, bodyFatWeight);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean data) {
        if (null != presenter) {
            presenter.onGetData(data);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> storeData) {
        if (null != presenter) {
            presenter.onGetStoreData(storeData);
        }
    }

    @Override
    public void onNeedSetFatAndBmiLevel(UUID service, ScaleMeasuredBean measuredBean) {
        // The bean is generated before the decoder is checked. Levels come from the adapter
        // registered with LevelAdapterManager, or DefaultFatAndBmiLevelAdapter when none is, and
        // body fat and BMI go back to the scale with their levels through the decoder; a null bean
        // or null decoder sends nothing.
        ScaleMeasuredBean bean = measuredBean.generate();
        if (decoder != null) {
            FatAndBmiLevelAdapter levelAdapter = LevelAdapterManager.getInstance().getLevelAdapter();
            if (levelAdapter == null) {
                levelAdapter = new DefaultFatAndBmiLevelAdapter();
            }
            if (bean != null) {
                BleScaleData data = bean.getData();
                decoder.sendFatAndBmiLevel(service, data.getBodyfat(), levelAdapter.getBodyfatLevel(data),
                        data.getBmi(), levelAdapter.getBmiLevel(data));
            }
        }
    }

    @RequiresApi(api = 18)
    @Override
    public void readBattery(UUID service) {
        // The boolean only says whether the read was started and is just logged; the value itself
        // comes back through onCharacteristicRead in ScaleGattManager, which forwards it to
        // onCharacteristicData.
        boolean readBattery = false;
        if (null != gattManager) {
            readBattery = gattManager.readBatteryCharacteristic();
        }
        QNLogUtils.log(TAG, "readBattery:" + readBattery);
    }

    @Override
    public void onGetBatteryInfo(int battery) {
        // The battery, heart-rate support and scale-model broadcasts carry no device address; only
        // the stable-weight broadcast below adds one.
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", battery);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void isHeartRateScale(boolean isHeartRateScale) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA");
        intent.putExtra("com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA", isHeartRateScale);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void getWriteScaleModel(String mac, String ingernalModel) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_MAC", mac);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL", ingernalModel);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void writeScaleModelSuccess() {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL_SUCCESS");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void getStableWeightData(double stableWeight) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);//mac
        intent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", stableWeight);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
