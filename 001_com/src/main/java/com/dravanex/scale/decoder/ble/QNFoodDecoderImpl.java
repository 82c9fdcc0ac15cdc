/*
 * Decodes frames from a BLE food scale and sends control commands back through
 * callback.writBleData. decodeData branches on the first byte. A 0x10 status frame updates the
 * cached unit, the standby flag, the supported-unit list and the weight ratio, then forwards the
 * status and scaled weight to the callback. A 0x15 frame is acknowledged and reported, and 0x14
 * and 0x18 replies are only logged. setUnit and setStandby read the cached unit and standby flag,
 * so they act on whatever the last 0x10 frame reported, which is 0 and false before any status
 * frame.
 */
package com.dravanex.scale.decoder.ble;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.FoodMeasureBleCallback;
import com.dravanex.scale.decoder.FoodietMeaureDecoder;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.UUID;

public class QNFoodDecoderImpl extends FoodietMeaureDecoder {
    private final String TAG = "QNFoodDecoderImpl";
    //缓存秤端当前单位（蓝牙协议值）
    private int unit;
    /**
     * Multiplier for the raw 16-bit weight, rewritten on each 0x10 frame: 1.0 when bit 4 of byte 8
     * is clear, 0.1 when it is set.
     */
    private double weightRadio;
    protected FoodMeasureBleCallback callback;
    /**
     * Keeps the last unit reported to the RealScaleInfoListener, so the listener is called only
     * when the unit changes.
     */
    private ScaleInfo mScaleInfo;
    //设备是否支持待机
    private boolean isSupportStandby;
    /**
     * Rebuilt from each 14-byte status frame, holding one single-bit value (1, 2, 4, 8 or 16) for
     * each set bit of byte 12, in bit order.
     */
    private final ArrayList<Integer> mSupportUnitList = new ArrayList<>();

    public QNFoodDecoderImpl(BleScale bleScale, BleUser bleUser, FoodMeasureBleCallback callback) {
        super(bleScale, bleUser, callback);
        this.callback = callback;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(bleScale.getScaleCategory());
    }

    @Override
    public void decodeData(UUID uuid, byte[] cmdBytes) {
        // Frames are read by fixed index with no minimum-length check; only a null frame is
        // ignored.
        if (cmdBytes == null) {
            return;
        }
        switch (cmdBytes[0]) {
            case (byte) 0x10:
                //广播数据responce解析
                //低功耗模块方案类型，0x01表示Nordic方案，0x02表示TLRS8232方案，0x03表示合泰BC7601方案，0x04表示杰理AC6368A方案
                int scheme = cmdBytes[6] & 0xff;
                QNLogUtils.logAndWrite(TAG, "\u84dd\u7259\u65b9\u6848\u7c7b\u578b\u4e3a\uff1a" + scheme + ",0x01-Nordic\u65b9\u6848\uff0c0x02-TLRS8232\u65b9\u6848\uff0c0x03-\u5408\u6cf0BC7601\u65b9\u6848\uff0c0x04-\u6770\u7406AC6368A\u65b9\u6848");
                //获取设备当前单位
                unit = cmdBytes[7] & 0xff;
                // Only 14-byte frames carry the unit mask in byte 12, and 13-byte frames carry
                // only the standby bit. Any other length keeps both values from the previous
                // frame.
                if (cmdBytes.length == 14) {
                    isSupportStandby = (cmdBytes[11] & 0x01) == 1;
                    int supportUnit = cmdBytes[12] & 0xff;
                    // Cleared first so the list reflects only the newest mask; for example a mask
                    // of 0x15 (binary 10101) yields [1, 4, 16].
                    mSupportUnitList.clear();
                    boolean supportUnit_jin = (supportUnit & 0x01) == 1;
                    if (supportUnit_jin) {
                        mSupportUnitList.add(1);
                    }
                    boolean supportUnit_lb = (supportUnit >> 1 & 0x01) == 1;
                    if (supportUnit_lb) {
                        mSupportUnitList.add(2);
                    }
                    boolean supportUnit_kg = (supportUnit >> 2 & 0x01) == 1;
                    if (supportUnit_kg) {
                        mSupportUnitList.add(4);
                    }
                    boolean supportUnit_oz = (supportUnit >> 3 & 0x01) == 1;
                    if (supportUnit_oz) {
                        mSupportUnitList.add(8);
                    }
                    boolean supportUnit_G = (supportUnit >> 4 & 0x01) == 1;
                    if (supportUnit_G) {
                        mSupportUnitList.add(16);
                    }
                } else if (cmdBytes.length == 13) {
                    isSupportStandby = (cmdBytes[11] & 0x01) == 1;
                }
                //低功耗模块固件版本号
                int firmVersion = cmdBytes[4] & 0xff;
                int data_8 = cmdBytes[8] & 0xff;
                boolean hasStabilized = (data_8 & 0x01) == 1;
                boolean startPeel = (data_8 >> 1 & 0x01) == 1;
                boolean hasInboil = (data_8 >> 2 & 0x01) == 1;
                boolean hasPeel = (data_8 >> 3 & 0x01) == 1;
                boolean isValueX1 = (data_8 >> 4 & 0x01) == 0;
                if (isValueX1) {
                    weightRadio = 1.d;
                } else {
                    weightRadio = 0.1f;
                }
                // Battery is the two-bit field in bits 5–6, and range is bit 7; both are only
                // logged.
                int batteryNumber = (data_8 >> 5) & 0x03;
                int range = (data_8 >> 7) & 0x01;
                QNLogUtils.logAndWrite(TAG, "batteryNumber=" + batteryNumber + ",weightRadio=" + weightRadio + ",range=" + range);
                // The raw value from bytes 9 and 10 is scaled by the ratio; for example raw 300
                // with ratio 0.1 gives about 30.0, and with ratio 1.0 gives 300.0.
                double weight_double_7006 = ConvertUtils.bytes2Int(cmdBytes[9], cmdBytes[10]) * weightRadio;
                RealScaleInfoListener realScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
                if (realScaleInfoListener != null) {
                    if (mScaleInfo != null) {
                        // The BLE unit code is converted to the app's unit code and compared with
                        // the cached one. When no listener is registered, the cached unit is not
                        // updated at all.
                        boolean hasChangeUnit = false;
                        int scaleUnit = UnitTransform.foodietBleToFoodietProtocol(unit);
                        if (mScaleInfo.getScaleUnit() != scaleUnit) {
                            hasChangeUnit = true;
                            mScaleInfo.setScaleUnit(scaleUnit);
                        }
                        if (hasChangeUnit) {
                            realScaleInfoListener.onScaleInfo(mScaleInfo);
                        }
                    }
                }
                // Sent for every status frame, even when nothing changed, with the current standby
                // flag and the shared unit list.
                callback.getFoodScaleData(hasStabilized, startPeel, hasInboil, weight_double_7006,
                        firmVersion, hasPeel, null, weightRadio, isSupportStandby, mSupportUnitList);
                break;
            case (byte) 0x14:
                //单位回复
                switch (cmdBytes[2]) {
                    case 0:
                        QNLogUtils.logAndWrite(TAG, "\u8bbe\u7f6e\u5931\u8d25");
                        break;
                    case 1:
                        QNLogUtils.logAndWrite(TAG, "\u8bbe\u7f6e\u5355\u4f4d\u6210\u529f");
                        break;
                    case 2:
                        QNLogUtils.logAndWrite(TAG, "\u8bbe\u7f6e\u53bb\u76ae\u6210\u529f");
                        break;
                }
                break;
            case (byte) 0x15:
                //秤端通知去皮
                byte[] peelReplyBytes = CmdBuilder.buildCmd(0x16, cmdBytes[2]);
                callback.writBleData(peelReplyBytes);
                boolean serPeelSuccess = cmdBytes[2] == 1;
                QNLogUtils.logAndWrite(TAG, "\u79e4\u7aef\u901a\u77e5APP\u79e4\u7aef\u542f\u52a8\u53bb\u76ae\u64cd\u4f5c\uff1a" + serPeelSuccess);
                callback.onFetchIsStartPeel(serPeelSuccess);
                break;
            case (byte) 0x18:
                //待机时间设置回复
                boolean backYoLite = cmdBytes[2] == 1;
                QNLogUtils.logAndWrite(TAG, "\u5f85\u673a\u65f6\u95f4\u8bbe\u7f6e\u56de\u590d\uff1a" + backYoLite);
                break;
        }
    }

    /**
     * Sends command 0x13 only when the app's configured unit, in BLE form, differs from the unit
     * the scale last reported. The cached unit is not changed here; it follows the next 0x10
     * frame.
     */
    public void setUnit() {
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        if (scaleConfig == null) {
            return;
        }
        int app_scale_unit = UnitTransform.foodietToBleProtocol(scaleConfig.getScaleUnit());
        if (unit != app_scale_unit) {
            byte[] cmdBytes = CmdBuilder.buildCmd(0x13, app_scale_unit);
            callback.writBleData(cmdBytes);
        }
    }

    /**
     * The value is sent unchanged, and only when the last status frame advertised standby support.
     */
    public void setStandby(int backScaleStandby) {
        QNLogUtils.logAndWrite(TAG, "\u662f\u5426\u652f\u6301setStandby:" + isSupportStandby);
        if (isSupportStandby) {
            byte[] cmdBytes = CmdBuilder.buildCmd(0x17, backScaleStandby);
            callback.writBleData(cmdBytes);
        }
    }

    /**
     * Peel shares command 0x13 with the unit change and turnOff, told apart by the argument (0x20
     * here). A false argument sends nothing.
     */
    public void setPeel(boolean startPeel) {
        QNLogUtils.logAndWrite(TAG, "\u8bbe\u7f6e\u662f\u5426\u53bb\u76ae:" + startPeel);
        if (startPeel) {
            byte[] cmdBytes = CmdBuilder.buildCmd(0x13, 0x20);
            callback.writBleData(cmdBytes);
        }
    }

    /**
     * Sent unconditionally, whatever the cached state.
     */
    public void turnOff() {
        QNLogUtils.logAndWrite(TAG, "\u8bbe\u7f6e\u5173\u673a");
        byte[] cmdBytes = CmdBuilder.buildCmd(0x13, 0x40);
        callback.writBleData(cmdBytes);
    }
}
