/*
 * An Android service that connects to a body-fat scale through ScaleBleManager, passes each
 * received characteristic to a ScaleDataProcessor, and republishes decoded results as local
 * broadcasts keyed by the constants below. The start intent supplies the user, algorithm and unit,
 * and a disconnect intent or a missing user ends the session instead. The processor is created on
 * each connection and nulled on destroy. The service's callback methods write commands, answer
 * unit queries, set fat and BMI levels and broadcast weights, measurements, stored records and
 * battery level. A local unit broadcast keeps the processor and the stored unit in step.
 */
package com.dravanex.scale.ble;

import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.ScaleServiceCallback;
import com.dravanex.scale.decoder.ScaleDataProcessor;
import com.dravanex.scale.adapter.DefaultFatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.FatAndBmiLevelAdapter;
import com.dravanex.scale.adapter.LevelAdapterManager;
import com.dravanex.scale.adapter.ResistanceAdjustAdapter;
import com.dravanex.scale.adapter.ResistanceAdjustManager;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理体脂秤数据，并通过本地广播发送测量结果
 */
public class ScaleBleService extends BleProfileService implements ScaleServiceCallback, ScaleBleManager.ScaleBleManagerCallback {

    /**
     * 广播 获取实时体重
     */
    public static final String BROADCAST_GET_REAL_TIME_WEIGHT = "com.dravanex.ble.BROADCAST_GET_REAL_TIME_WEIGHT";
    /**
     * 广播 获取实时全部测量数据
     */
    public static final String BROADCAST_GET_REAL_TIME_DATA = "com.dravanex.ble.BROADCAST_GET_REAL_TIME_DATA";
    public static final String BROADCAST_GET_STORE_DATA = "com.dravanex.ble.BROADCAST_GET_STORE_DATA";
    public static final String BROADCAST_GET_BATTERY_DATA = "com.dravanex.ble.BROADCAST_GET_BATTERY_DATA";

    /**
     * 广播状态 实时体重
     */
    public static final String EXTRA_WEIGHT = "com.dravanex.ble.EXTRA_WEIGHT";
    /**
     * 广播中包含的用户信息
     */
    public static final String EXTRA_USER = "com.dravanex.ble.EXTRA_USER";
    /**
     * 广播中包含的测量数据
     */
    public static final String EXTRA_MEASURED_DATA = "com.dravanex.ble.EXTRA_MEASURED_DATA";
    public static final String EXTRA_STORE_DATA = "com.dravanex.ble.EXTRA_STORE_DATA";

    public static final String EXTRA_ALGORITHM = "com.dravanex.ble.EXTRA_ALGORITHM";
    public static final String EXTRA_UNIT = "com.dravanex.ble.EXTRA_UNIT";

    /**
     * 广播中包含的电池信息
     */
    public static final String EXTRA_BATTERY_DATA = "com.dravanex.ble.EXTRA_BATTERY_DATA";

    /**
     * 属性 断开连接
     */
    public static final String ACTION_DISCONNECTED = "com.dravanex.ble.ACTION_DISCONNECTED";
    public static final String EXTRA_DISCONNECTED_MAC = "com.dravanex.ble.EXTRA_DISCONNECTED_MAC";

    /**
     * 秤上的测量状态 开始测量
     */
    public static final int STATE_START_MEASURE = 0x05;
    /**
     * 秤上的测量状态 实时体重
     */
    public static final int STATE_REAL_TIME = 0x06;
    /**
     * 秤上的测量状态 体脂率
     */
    public static final int STATE_BODYFAT = 0x07;
    /**
     * 秤上的测量状态 心率
     */
    public static final int STATE_HEART_RATE = 0x08;
    /**
     * 秤上的测量状态 测量完成
     */
    public static final int STATE_MEASURE_COMPLETED = 0x09;
    /**
     * 秤上的测量状态 已测量体脂
     */
    public static final int STATE_HAS_MEASURE_BODYFAT = 0xa;

    public static final byte UNIT_KG = 0x01;
    public static final byte UNIT_LB = 0x02;
    public static final byte UNIT_JIN = 0x04;
    public static final byte UNIT_ST = 0x08;

    /**
     * 单频阻抗
     */
    public static final int SINGLE_FREQUENCY = 0x0002;
    /**
     * 双频阻抗
     */
    public static final int DOUBLE_FREQUENCY_V1 = 0x0003;
    /**
     * 双频阻抗
     */
    public static final int DOUBLE_FREQUENCY_V2 = 0x0004;

    /**
     * 单频阻抗
     */
    public static final int SINGLE_FREQUENCY_V2 = 0x0005;

    /**
     * 广播 切换单位
     */
    public static final String ACTION_BROADCAST_SET_UNIT = "com.dravanex.ble.ACTION_BROADCAST_SET_UNIT";
    /**
     * 广播中包含的单位
     */
    public static final String EXTRA_BROADCAST_UNIT = "com.dravanex.ble.EXTRA_BROADCAST_UNIT";

    /**
     * Created on the first initializeManager call and reused after that; every write, battery read
     * and disconnect goes through it.
     */
    private ScaleBleManager scaleManager;

    /**
     * Null until a device connects and again after onDestroy; onReceiveData and
     * onNeedSetFatAndBmiLevel do nothing while it is null.
     */
    private ScaleDataProcessor dataProcessor;

    private FatAndBmiLevelAdapter levelAdapter;
    private ResistanceAdjustAdapter resistanceAdapter;

    /**
     * Replaced by each start intent that carries a user; it feeds data.init, the gender and the
     * heart index in onGetData.
     */
    private BleUser user;
    private int algorithm;
    private byte unit;

    /**
     * 使用holtek的称
     */
    private boolean holtek;

    @Override
    protected BleManager initializeManager() {
        if (scaleManager == null) {
            scaleManager = new ScaleBleManager(getApplicationContext());
        }
        return scaleManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter unitFilter = new IntentFilter(ACTION_BROADCAST_SET_UNIT);
        // Registered in onCreate and unregistered in onDestroy, so unit changes are heard for the
        // whole life of the service.
        LocalBroadcastManager.getInstance(this).registerReceiver(unitReceiver, unitFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String unBindAddress = intent.getStringExtra(EXTRA_DISCONNECTED_MAC);
        if (intent.getAction() != null && intent.getAction().equals(ACTION_DISCONNECTED)) {
            // 地址不匹配时直接停止服务，否则断开连接
            if (mDeviceAddress != null && !mDeviceAddress.equals(unBindAddress)) {
                stopSelf();
            } else {
                if (scaleManager == null) {
                    stopSelf();
                } else {
                    scaleManager.disconnect();
                }
            }
            // START_NOT_STICKY keeps the system from recreating the service for this intent if it
            // is killed.
            return Service.START_NOT_STICKY;
        }

        // With no user, measurements have no profile to attach to, so the session ends the same
        // way as a disconnect.
        BleUser user = intent.getParcelableExtra(EXTRA_USER);
        if (user == null) {
            if (scaleManager == null) {
                stopSelf();
            } else {
                scaleManager.disconnect();
            }
            return Service.START_NOT_STICKY;
        }
        this.user = user;
        // The algorithm defaults to 4 and the unit to UNIT_KG when the intent omits them; both are
        // stored before the base class handles the intent.
        algorithm = intent.getIntExtra(EXTRA_ALGORITHM, 4);
        unit = intent.getByteExtra(EXTRA_UNIT, UNIT_KG);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // 初始化数据解析器
        dataProcessor = new ScaleDataProcessor(this);
        dataProcessor.setDeviceAddress(mDeviceAddress);
        dataProcessor.setUser(user);
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        // Data that arrives before onDeviceConnected has built the processor is dropped.
        if (dataProcessor == null) {
            return;
        }
        final byte[] data = characteristic.getValue();
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(data));

        dataProcessor.decodeData(characteristic);
    }

    @Override
    public void setHoltek() {
        holtek = true;
    }

    @Override
    public void onDestroy() {
        dataProcessor = null;
        // The link is disconnected only while one is up.
        if (mConnected) {
            scaleManager.disconnect();
        }
        if (unitReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(unitReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onWriteScaleData(byte[] data) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
        scaleManager.writeScaleData(data);
    }

    @Override
    public int getCurUnit() {
        return unit;
    }

    @Override
    public boolean isHoltek() {
        return holtek;
    }

    @Override
    public void onWriteBleData(byte[] data) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
        scaleManager.writeBleData(data);
    }

    /**
     * Unlike the other write methods this is not an override; it logs under its own label and uses
     * the manager's model-data write.
     */
    public void onWriteModelData(byte[] data) {
        QNLogUtils.logAndWrite("发送型号命令: " + QNLogUtils.byte2hex(data));
        scaleManager.writeModelData(data);
    }

    @Override
    public void onGetRealTimeWeight(double weight) {
        final Intent broadcast = new Intent(BROADCAST_GET_REAL_TIME_WEIGHT);
        broadcast.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 1);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra(EXTRA_WEIGHT, weight);
        LocalBroadcastManager.getInstance(ScaleBleService.this).sendBroadcast(broadcast);
    }

    @Override
    public void onGetData(BleScaleData data) {
        // A reading with zero weight is discarded before any fields are filled or any broadcast is
        // sent.
        if (data.getWeight() == 0)
        {
            QNLogUtils.log("过滤掉为0的那些体重数据");
            return;
        }
        // The received resistances are copied into the true-resistance fields before the adjuster
        // runs.
        data.setTrueResistance50(data.getResistance50());
        data.setTrueResistance500(data.getResistance500());

        data.setMac(mDeviceAddress);
        data.setMethod(algorithm);
        data.setGender(user.getGender());
        BleUser user = ScaleBleService.this.user;

        //输出调整值之前的值
        QNLogUtils.log("ScaleBleService","onGetData--调整之前:"+data);

        // The adjuster is looked up on every measurement, so one registered on
        // ResistanceAdjustManager applies from the next reading; with none registered, the data
        // goes on unchanged.
        resistanceAdapter=ResistanceAdjustManager.getInstance().getAdjustAdapter();
        if(resistanceAdapter!=null)
        {
            // The adjuster may return a different object, so data is reassigned and everything
            // below works on its result.
            data=resistanceAdapter.adjustResistance(data);
        }

        //输出调整值之后的值
        QNLogUtils.log("ScaleBleService","onGetData--调整之后:"+data);

        // init runs only after adjustment, so it sees the adjusted data.
        data.init(algorithm, user);

        int heartRate = data.getHeartRate();
        // The heart index is computed only for a positive heart rate; zero or a negative rate
        // leaves it unset.
        if (heartRate > 0) {
            int heartIndex = data.calcHeartIndex(user.getHeight(), user.calcAge(), user.getGender(), data.getWeight(), heartRate);
            data.setHeartIndex(heartIndex);
        }

        final Intent broadcast = new Intent(BROADCAST_GET_REAL_TIME_DATA);
        broadcast.putExtra(EXTRA_MEASURED_DATA, data);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(ScaleBleService.this).sendBroadcast(broadcast);
    }

    @Override
    public void onNeedSetFatAndBmiLevel(BleScaleData data) {
        // Fills the same address and init as onGetData, but zero weights are not filtered and no
        // resistance adjustment is applied.
        data.setMac(mDeviceAddress);
        data.init(algorithm, user);
        if (dataProcessor != null) {
            levelAdapter = LevelAdapterManager.getInstance().getLevelAdapter();
            if (levelAdapter == null) {
                // Falls back to the default level adapter whenever none is registered, so levels
                // are always sent while a processor exists.
                levelAdapter = new DefaultFatAndBmiLevelAdapter();
            }
            dataProcessor.setFatAndBmiLevel(data.getBodyfat(), levelAdapter.getBodyfatLevel(data), data.getBmi(), levelAdapter.getBmiLevel(data));
        }
    }

    @Override
    public void onGetStoreData(List<BleScaleData> storeData) {

        QNLogUtils.log("ScaleBleService", "BROADCAST_GET_STORE_DATA--onGetStoreData:" + storeData.size());
        final Intent broadcast = new Intent(BROADCAST_GET_STORE_DATA);
        // The list is sent as passed and must be an ArrayList of Parcelable records at runtime for
        // this cast to succeed.
        broadcast.putParcelableArrayListExtra(EXTRA_STORE_DATA, (ArrayList<? extends Parcelable>) storeData);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(ScaleBleService.this).sendBroadcast(broadcast);
    }

    @Override
    public void onMeasureStateChange(int state) {
        // The measurement state is sent under the connection-state action and the same state extra
        // key that onGetRealTimeWeight fills with 1.
        final Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        broadcast.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", state);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(ScaleBleService.this).sendBroadcast(broadcast);
    }

    @Override
    public void readBattery() {
        boolean readBattery = false;
        if (scaleManager != null) {
            readBattery = scaleManager.readBattery();
        }
        // The result of the battery read request is only logged; the level itself arrives later
        // through onGetBatteryInfo.
        QNLogUtils.log("ScaleBleService", "readBattery:" + readBattery);
    }

    @Override
    public void onGetBatteryInfo(int battery) {
        final Intent broadcast = new Intent(BROADCAST_GET_BATTERY_DATA);
        // Unlike the other broadcasts, this one carries no device address.
        broadcast.putExtra(EXTRA_BATTERY_DATA, battery);
        LocalBroadcastManager.getInstance(ScaleBleService.this).sendBroadcast(broadcast);
    }

    /**
     * 用户在设置里面切换单位，为了同步更新各个地方的单位信息
     */
    private BroadcastReceiver unitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null || action.isEmpty()) {
                return;
            }
            switch (action) {
                case ACTION_BROADCAST_SET_UNIT:
                    // 用户在设置里面切换单位，为了同步更新各个地方的单位信息
                    int unit = intent.getIntExtra(EXTRA_BROADCAST_UNIT, 1);
                    if (dataProcessor != null) {
                        dataProcessor.setUnit(unit);
                        // The stored unit changes only while a processor exists, so a switch made
                        // before a connection is not kept and the start-intent unit stays in use.
                        ScaleBleService.this.unit = (byte) unit;
                    }
                    break;
            }
        }
    };

}
