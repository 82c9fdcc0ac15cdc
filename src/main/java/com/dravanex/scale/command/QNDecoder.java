/*
 * Turns notification frames from a scale into weights, measurement states and stored records, and
 * answers the scale with command frames. onCharacteristicChanged dispatches on byte 0 of each
 * frame. A 0x12 frame sets the weight divisor and the capability bits that later weight and unit
 * handling read. Byte 2 of every frame becomes commandType, which every command built here
 * carries. Results and writes go out through ScaleCallback, and delayed work (battery read, time
 * sync, stability check) is posted to a main-looper Handler.
 */
package com.dravanex.scale.command;

import static com.dravanex.scale.constant.DecoderConst.BASE_TIME_2000_YEAR_SECONDS;
import static com.dravanex.scale.constant.DecoderConst.DELAY_PREPARE_MEASURE_FAT;
import static com.dravanex.scale.constant.DecoderConst.MEASURE_FAT_CAST_TIME;
import static com.dravanex.scale.constant.DecoderConst.STATE_BODYFAT;
import static com.dravanex.scale.constant.DecoderConst.STATE_HEART_RATE;
import static com.dravanex.scale.constant.DecoderConst.STATE_MEASURE_COMPLETED;
import static com.dravanex.scale.constant.DecoderConst.STATE_REAL_TIME;
import static com.dravanex.scale.constant.DecoderConst.STATE_START_MEASURE;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 秤数据解码器
 */

public class QNDecoder {

    private ScaleCallback callback;
    private String deviceName;      //设备name
    private int fatLevel;           //fat等级
    private int bmiLevel;           //bmi等级
    /**
     * The divisor stays 100 until a 0x12 frame selects 100 or 10, so weights decoded before that
     * frame use two decimal places.
     */
    private double weightDivisor = 100;     //质量除数，  计算质量时候使用
    private Handler mainHandler;
    /**
     * Holds the time of the last 0x12 frame in milliseconds, or 0 before any arrives; time
     * commands are built from it.
     */
    private long lastSyncTime = 0;      //最后同步时间  默认为 0
    private boolean started;        //设备是否开始
    /**
     * Byte 2 of the most recent frame, reused as the command byte of every frame this class sends.
     */
    private int commandType;
    /**
     * 存储的历史数据
     */
    private List<BleScaleData> storedDataList;
    /**
     * 是否需要设置脂肪和BMI等级
     */
    private boolean needFatBmi;
    private long lastWeightTime;
    private double lastWeight;
    /**
     * Starts at 1, and a 0x12 frame moves to the start-measure state only from this value.
     */
    private int measureState = 1;

    /**
     * Capability bits from byte 10 of the last 0x12 frame. Both stay false until one arrives,
     * which makes sendUnitCommand fall back to 0x01 or 0x02.
     */
    private boolean supportsFatMode;
    private boolean supportsBmiMode;
    private BleUser user;

    public QNDecoder(ScaleCallback callback) {
        this.callback = callback;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.storedDataList = new ArrayList<>();
    }

    /** Bytes 3 and 4 hold index and total: on the last record the list is delivered, and a new one started. */
    private void deliverStoredDataIfLast(byte[] data) {
        // Nothing is delivered when no record was kept, for example when every record in the batch
        // was rejected for a zero weight or a bad time.
        if (data[3] == data[4] && storedDataList.size() > 0) {
            callback.onGetStoreData(storedDataList);
            storedDataList = new ArrayList<>();
        }
    }

    /**
     * 命令类型是否为 0x21
     */
    private boolean isDataComplete() {
        return commandType == 0x21;
    }

    private void setMeasureState(int measureState) {
        // Repeated states are ignored, so onMeasureStateChange fires only on an actual change.
        if (this.measureState == measureState) {
            return;
        }
        this.measureState = measureState;

        if (callback != null) {
            callback.onMeasureStateChange(measureState);
        }
    }


    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        final byte[] data = characteristic.getValue();
        if (data == null) {
            return;
        }
        // 电量
        if (characteristic.getUuid().equals(BleConst.UUID_BATTERY_INFO_READER) && data.length == 1) {
            // The value is read unsigned, so byte 0xFF reports 255 rather than -1.
            int battery = data[0] & 0xFF;
            callback.onGetBatteryInfo(battery);
            return;
        }
        commandType = data[2];

        switch (data[0]) {
            case 0x12:
                //长度不足15则忽略
                if (data.length < 15) {
                    return;
                }
                //只获取一次就行
                if (!started && measureState == 1) {
                    // Only the first 0x12 frame seen in state 1 announces a start; later ones just
                    // refresh the settings below.
                    started = true;
                    setMeasureState(STATE_START_MEASURE);
                }
                fatLevel = data[9];                     //fat等级
                bmiLevel = data[11];                    //bmi等级
                // Bit 0 of byte 10 picks the divisor: when set, raw 6699 becomes 66.99, and when
                // clear, raw 669 becomes 66.9.
                weightDivisor = (data[10] & 0x01) == 1 ? 100.0d : 10.0d;        //除数
                int curUnit = callback.getCurUnit();
                supportsFatMode = (data[10] >> 1 & 0x01) == 1;
                supportsBmiMode = (data[10] >> 2 & 0x01) == 1;
                // The unit is sent again on every 0x12 frame, so the scale follows the caller's
                // current unit using the capability bits just read.
                sendUnitCommand(curUnit);

                /// **************** 附加功能部分 开始 ****************
                //充电
                if (commandType == 0x20) {
                    // The battery read is requested only for commandType 0x20, 100 ms later on the
                    // main thread.
                    QNLogUtils.log("QNDecoderImpl", "充电款秤");
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            QNLogUtils.log("QNDecoderImpl", "发送读取命令");
                            callback.readBattery();
                        }
                    }, 100);
                }
                if (!callback.isHoltek()) {
                    //时间校对
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // This runs 300 ms later and reads lastSyncTime and commandType at
                            // that point, so it sends the time stored just below rather than the
                            // previous sync time.
                            byte[] zeroTimeCommand = ScaleCommand.buildTimeCommand(commandType, lastSyncTime);
                            callback.onWriteBleData(zeroTimeCommand);
                        }
                    }, 300);
                }
                lastSyncTime = System.currentTimeMillis();
                /// **************** 附加功能部分 结束 ****************
                break;
            case 0x10:
                // Bytes 3 and 4 form the weight. Byte 5 selects the path: 0x00 is a real-time
                // reading, 0x01 a final result, and 0x02 a final result with heart rate.
                double weight = toWeight(data[3], data[4]);
                if (data[5] == 0x00) {
                    setMeasureState(STATE_REAL_TIME);
                    lastWeight = weight;
                    lastWeightTime = System.currentTimeMillis();

                    callback.onGetRealTimeWeight(weight);
                    // Each real-time frame cancels the pending stability check and restarts it for
                    // a positive weight. The check therefore fires only after
                    // DELAY_PREPARE_MEASURE_FAT ms with no new real-time frame.
                    mainHandler.removeCallbacks(stableCheckRunnable);
                    if (weight > 0) {
                        mainHandler.postDelayed(stableCheckRunnable, DELAY_PREPARE_MEASURE_FAT);
                    }

                } else if (data[5] == 0x01) {
                    // Frames of type 0x21 get no reply here; every other type gets a 0x1F/0x10
                    // reply.
                    if (!isDataComplete()) {
                        byte[] command = ScaleCommand.buildSimpleCommand(commandType, 0x10);
                        callback.onWriteScaleData(command);
                    }
                    BleScaleData bleScaleData = new BleScaleData();

                    //阻抗50
                    int resistance50 = toUnsignedShort(data[6], data[7]);
                    //阻抗500
                    int resistance500 = toUnsignedShort(data[8], data[9]);
                    // The result counts as measured only if it equals the last real-time weight
                    // and that weight arrived at least MEASURE_FAT_CAST_TIME ms ago.
                    boolean hasMeasured = false;
                    if (lastWeight == weight) {
                        if (System.currentTimeMillis() - lastWeightTime >= MEASURE_FAT_CAST_TIME) {
                            hasMeasured = true;
                            setMeasureState(10);
                        }
                    }
                    bleScaleData.setHasMeasured(hasMeasured);
                    bleScaleData.setWeight(weight);
                    // The time is cut to whole seconds, so 1234567 ms becomes 1234000 ms.
                    bleScaleData.setMeasureTime(new Date(System.currentTimeMillis() / 1000 * 1000));
                    bleScaleData.setResistance50(resistance50);
                    bleScaleData.setResistance500(resistance500);

                    // For types other than 0x21, onGetData fires once per measurement, guarded by
                    // the completed state. A 0x21 type instead sets needFatBmi and asks the caller
                    // for fat and BMI levels.
                    if (!isDataComplete()) {
                        if (measureState != STATE_MEASURE_COMPLETED) {
                            setMeasureState(STATE_MEASURE_COMPLETED);
                            callback.onGetData(bleScaleData);
                        }
                    } else {
                        needFatBmi = true;
                        setMeasureState(STATE_HEART_RATE);
                        callback.onNeedSetFatAndBmiLevel(bleScaleData);
                    }
                } else if (data[5] == 0x02) {
                    // 带心率的数据
                    byte[] command = ScaleCommand.buildSimpleCommand(commandType, 0x10);
                    // Unlike the 0x01 path, this reply is sent whatever the commandType.
                    callback.onWriteScaleData(command);
                    BleScaleData bleScaleData = new BleScaleData();

                    //阻抗50
                    int resistance50 = toUnsignedShort(data[6], data[7]);
                    //阻抗500
                    int resistance500 = toUnsignedShort(data[8], data[9]);
                    bleScaleData.setWeight(weight);
                    bleScaleData.setMeasureTime(new Date(System.currentTimeMillis() / 1000 * 1000));
                    bleScaleData.setResistance50(resistance50);
                    bleScaleData.setResistance500(resistance500);
                    bleScaleData.setHeartRate(data[10] & 0xFF);
                    if (measureState != STATE_MEASURE_COMPLETED) {
                        setMeasureState(STATE_MEASURE_COMPLETED);
                        callback.onGetData(bleScaleData);
                    }
                }

                break;
            case 0x21:
                // A 0x21 frame is answered with a 0x22 frame that carries the current commandType
                // and no data.
                byte[] command = ScaleCommand.buildCommand(0x22, commandType);
                callback.onWriteBleData(command);
                break;

            case 0x14:
                // Only the holtek variant syncs time here, and it does so at once; other scales
                // sync from the 0x12 handler after 300 ms. lastSyncTime is still 0 if no 0x12
                // frame came first.
                if (callback.isHoltek()) {
                    //时间校对
                    byte[] zeroTimeCommand = ScaleCommand.buildTimeCommand(commandType, lastSyncTime);
                    callback.onWriteBleData(zeroTimeCommand);
                }
                break;
            case 0x23:      // 历史数据
                // A zero weight skips the record but still runs the last-record check, so the
                // batch is not left undelivered.
                double historyWeight = toWeight(data[9], data[10]);
                if (historyWeight == 0) {
                    deliverStoredDataIfLast(data);
                    return;
                }

                long historyTimestamp = 0L;
                // Bytes 5 to 8 form a little-endian seconds count, so 0x10, 0x00, 0x00, 0x00 gives
                // 16.
                for (int i = 0; i < 4; i++) {
                    historyTimestamp |= ((long) data[i + 5] & 0x000000FF) << 8 * i;
                }
                long current = System.currentTimeMillis();
                historyTimestamp = (historyTimestamp + BASE_TIME_2000_YEAR_SECONDS) * 1000;

                // Records dated in the future or more than 365 days back are dropped, again with
                // the last-record check.
                if (current < historyTimestamp || (current - historyTimestamp) > 365 * 24 * 60 * 60 * 1000L) {
                    deliverStoredDataIfLast(data);
                    return;
                }
                Date historyDate = new Date(historyTimestamp);
                int measureRes50 = toUnsignedShort(data[11], data[12]);
                int measureRes500 = toUnsignedShort(data[13], data[14]);
                BleScaleData scaleData = new BleScaleData();
                scaleData.setMeasureTime(historyDate);
                scaleData.setWeight(historyWeight);
                scaleData.setResistance50(measureRes50);
                scaleData.setResistance500(measureRes500);
                storedDataList.add(scaleData);
                QNLogUtils.log("QNDecoderImpl", "storeDataList:" + storedDataList.size());
                deliverStoredDataIfLast(data);
                break;
            case (byte) 0x41:
                // Byte 4 is printed before byte 3 in hex, so data[3]=0x02 and data[4]=0x00 give
                // "0002"; the result is only logged.
                String model = String.format("%02X%02X", data[4], data[3]);
                if (model.equalsIgnoreCase("0002") && data[7] == 0x00) {
                    QNLogUtils.log("获取型号:" + model);
                }

                break;

        }
    }


    /**
     * 发送用户资料
     *
     * @param height  身高
     * @param age     年纪
     * @param impdens 阻抗
     * @param sex     性别
     */
    public void sendUserInfo(double height, int age, double impdens, int sex) {
        // Height and impedance are sent in tenths as two bytes, high byte first: 170.5 becomes
        // 1705, sent as 0x06 then 0xA9. Age and sex each go as a single byte.
        int heightData = (int) (height * 10);
        int resistanceData = (int) (impdens * 10);

        byte[] command = ScaleCommand.buildCommand(0x1F, commandType, 0x10, heightData >> 8, heightData & 0xFF,
                age, resistanceData >> 8, resistanceData & 0xFF, sex);
        callback.onWriteScaleData(command);
    }

    private Runnable stableCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // The state moves to STATE_BODYFAT only from STATE_REAL_TIME and only with a non-zero
            // last weight, so a state already set by a final frame is kept.
            if (lastWeight != 0 && callback != null) {
                if (measureState == STATE_REAL_TIME) {
                    setMeasureState(STATE_BODYFAT);
                }
            }
        }
    };

    /**
     * 2个字节转无符号的数据
     *
     * @param high 高字节
     * @param low  低字节
     */
    private int toUnsignedShort(byte high, byte low) {
        return ((high & 0xFF) << 8) + (low & 0xFF);
    }


    /**
     * 发送设置的单位
     *
     * @param unit 单位 0x01,公斤，0x02斤，0x04 标称 0x08，lb
     */
    private void sendUnitCommand(int unit) {
        // Caller units map to scale codes as follows: 2 stays 0x02; 4 becomes 0x04 with
        // supportsFatMode, otherwise 0x01; 8 becomes 0x08 with supportsBmiMode, otherwise 0x02;
        // any other value becomes 0x01.
        switch (unit) {
            case 2:
                unit = 0x02;
                break;
            case 4:
                unit = supportsFatMode ? 0x04 : 0x01;       //如果支持标称则 设置标称，否则设置公斤
                break;
            case 8:
                unit = supportsBmiMode ? 0x08 : 0x02;
                break;
            default:
                unit = 0x01;      //默认公斤
                break;
        }
        byte[] command = ScaleCommand.buildCommand(0x13, commandType,
                unit, 0x10, 0x00, 0x00, 0x00);
        callback.onWriteScaleData(command);
    }

    /**
     * 修改单位则立即修改
     */
    public void setUnit(int curUnit) {
        sendUnitCommand(curUnit);
    }

    private double toWeight(byte high, byte low) {
        int integer = ((high & 0xFF) << 8) + (low & 0xFF);
        double value = integer / weightDivisor;
        // Values over 250 are divided by 10 until they fit, so raw 6699 with divisor 10 gives
        // 669.9 and then 66.99.
        while (value > 250) {//过滤错误数据。除数精度错误
            value = value / 10;
        }
        return value;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setUser(BleUser user) {
        this.user = user;
    }
}
