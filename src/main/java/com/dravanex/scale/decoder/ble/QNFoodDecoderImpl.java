/*
 * Decodes notification frames from a food scale and sends commands back through the callback.
 * decodeData switches on the first byte: a status frame (16) updates the stored unit, feature
 * flags and supported-unit list, computes weight and range, reports a changed unit to the
 * RealScaleInfoListener and forwards everything to getFoodScaleData, while other heads acknowledge
 * settings. The command methods build frames with CmdBuilder and depend on that stored state, so
 * setScaleOvertime, setStandby and switchMicroMeasureMode send nothing until a status frame of at
 * least 13 bytes has set the support flags, and setUnit compares against the last reported unit.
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
    protected FoodMeasureBleCallback callback;
    /**
     * Scale factor for the raw weight, chosen on each status frame from bit 4 of byte 8.
     */
    private double weightRadio;
    /**
     * Unit code from byte 7 of the last status frame; it stays 0 until one arrives, and setUnit
     * compares against it.
     */
    private int unit;
    /**
     * Unit codes decoded from byte 12, rebuilt only by frames of at least 14 bytes; the callback
     * gets a copy.
     */
    private final ArrayList<Integer> mSupportUnitList = new ArrayList<>();
    /**
     * The support flags persist across frames and are rewritten only by frames of at least 13
     * bytes.
     */
    private boolean isSupportStandby;
    private boolean isSupportAppPeel;
    private boolean isSupportSetScaleOvertime;
    private boolean isSupportMicroMeasureMode;
    private ScaleInfo mScaleInfo;


    public QNFoodDecoderImpl(BleScale bleScale, BleUser user, FoodMeasureBleCallback callback) {
        super(bleScale, user, callback);
        this.callback = callback;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(bleScale.getScaleCategory());
    }

    @Override
    public void decodeData(UUID uuid, byte[] bleData) {
        // Only null is screened: an empty array throws ArrayIndexOutOfBoundsException at the head
        // read, and the status branch reads up to index 10 unconditionally.
        if (bleData == null) return;
        switch (bleData[0]) {
            case 16:
                /**
                 0x01-Nordic方案，0x02-TLRS8232方案，0x03-合泰BC7601方案，0x04-杰理AC6368A方案
                 */
                int dataCode = bleData[4] & 0xFF;
                int dValueNumber = bleData[5] & 0xFF;
                int schemeType = bleData[6] & 0xFF;
                QNLogUtils.logAndWrite(TAG, "蓝牙方案类型为：" + schemeType + ",0x01-Nordic方案，0x02-TLRS8232方案，0x03-合泰BC7601方案，0x04-杰理AC6368A方案");
                unit = bleData[7] & 0xFF;
                //支持休眠、去皮、设置待机时间、微测量模式这四个支持状态。
                if (bleData.length >= 13) {
                    isSupportStandby = (bleData[11] & 0b00000001) == 1;
                    isSupportAppPeel = ((bleData[11] >> 2) & 0b00000001) == 1;
                    isSupportSetScaleOvertime = ((bleData[11] >> 3) & 0b00000001) == 1;
                    isSupportMicroMeasureMode = ((bleData[11] >> 4) & 0b00000001) == 1;
                }

                // Bits 0 to 4 map to unit codes 1, 2, 4, 8 and 16, so 0b00101 yields [1, 4].
                if (bleData.length >= 14) {
                    int unitList = bleData[12] & 0xFF;

                    mSupportUnitList.clear();
                    if ((unitList & 0b00000001) == 1) {
                        mSupportUnitList.add(1);
                    }
                    if (((unitList >> 1) & 0b00000001) == 1) {
                        mSupportUnitList.add(2);
                    }
                    if (((unitList >> 2) & 0b00000001) == 1) {
                        mSupportUnitList.add(4);
                    }
                    if (((unitList >> 3) & 0b00000001) == 1) {
                        mSupportUnitList.add(8);
                    }
                    if (((unitList >> 4) & 0b00000001) == 1) {
                        mSupportUnitList.add(16);
                    }

                }

                double maxWeightValue;
                if (bleData.length >= 16) {
                    int value = ConvertUtils.bytes2Int(bleData[13], bleData[14]);
                    // The integer division happens before widening to double, so a raw 2001 gives
                    // 1000.0.
                    maxWeightValue = value / 2;
                } else {
                    maxWeightValue = 0;
                }

                // Byte 8 bits: 0 stable, 1 holding, 2 zeroed, 3 over, 4 weight ratio (read below),
                // 5 and 6 battery (only logged), 7 range.
                boolean isStable = ((bleData[8] & 0b00000001) == 1);
                boolean isHolding = ((bleData[8] >> 1) & 0b00000001) == 1;
                boolean isZeroed = ((bleData[8] >> 2) & 0b00000001) == 1;
                boolean isOver = ((bleData[8] >> 3) & 0b00000001) == 1;
                int batteryNumber = (bleData[8] >> 5) & 0b00000011;
                int range = (bleData[8] >> 7) & 0b00000001;
                int rangeBit;
                if (range == 0) {
                    rangeBit = 3;
                } else {
                    rangeBit = 5;
                }
                //byte15 的 bit0、bit1 扩展量程标识
                if (bleData.length >= 17) {
                    // These bits override the 3 or 5 taken from bit 7, and bit 0 wins when both
                    // are set.
                    if ((bleData[15] & 0b00000001) == 1) {
                        rangeBit = 9;
                    } else if (((bleData[15] >> 1) & 0b00000001) == 1) {
                        rangeBit = 10;
                    }
                }

                // With bit 4 set the raw value is in tenths, so raw 1234 gives about 123.4; 0.1f
                // is widened from float, so the product carries float rounding.
                if (((bleData[8] >> 4) & 0b00000001) == 0) {
                    weightRadio = 1;
                } else {
                    weightRadio = 0.1f;
                }
                QNLogUtils.logAndWrite(TAG, "batteryNumber=" + batteryNumber + ",weightRadio=" + weightRadio + ",range=" + range);
                double weight = ConvertUtils.bytes2Int(bleData[9], bleData[10]) * weightRadio;
                RealScaleInfoListener realScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
                // The listener hears only unit changes: the converted unit is compared with the
                // cached ScaleInfo, and the cache is updated before notifying, so repeated frames
                // with one unit notify once.
                if (realScaleInfoListener != null && mScaleInfo != null) {
                    boolean mIsUpdate;
                    int localScaleUnit = UnitTransform.foodietBleToFoodietProtocol(unit);
                    mIsUpdate = mScaleInfo.getScaleUnit() != localScaleUnit;
                    if (mIsUpdate) {
                        mScaleInfo.setScaleUnit(localScaleUnit);
                        realScaleInfoListener.onScaleInfo(mScaleInfo);
                    }
                }
                // Passes dataCode as families, a copy of the unit list so later frames cannot
                // alter what the receiver holds, null as the scan result and a fixed true for
                // isScaleState.
                callback.getFoodScaleData(isStable, isHolding, isZeroed, weight, dataCode, isOver, null, weightRadio, isSupportStandby, true, isSupportAppPeel, new ArrayList<>(mSupportUnitList), maxWeightValue, getCurUnitRatio(bleData), isSupportSetScaleOvertime, isSupportMicroMeasureMode, dValueNumber, rangeBit);

                break;
            case 32:
                boolean overTimeUpdate;
                if (bleData[2] == 1) {
                    overTimeUpdate = true;
                } else {
                    overTimeUpdate = false;
                }
                QNLogUtils.logAndWrite(TAG, "设置秤端待机时间回复：" + overTimeUpdate);
                callback.onSetScaleOvertimeResult(overTimeUpdate);
                break;
            case 24:
                // Head 24 is only logged; no callback reports it.
                boolean isHibernateUpdate;
                if (bleData[2] == 1) {
                    isHibernateUpdate = true;
                } else {
                    isHibernateUpdate = false;
                }
                QNLogUtils.logAndWrite(TAG, "待机时间设置回复：" + isHibernateUpdate);
                break;
            // The echo frame goes out before onFetchIsStartPeel runs; a byte 2 of 1 sends 22, 4,
            // 1, 27.
            case 21:
                // The returned frame acknowledges the peel notification to the scale.
                callback.writBleData(CmdBuilder.buildCmd(22, bleData[2]));
                boolean isPeelUpdate;
                if (bleData[2] == 1) {
                    isPeelUpdate = true;
                } else {
                    isPeelUpdate = false;
                }
                QNLogUtils.logAndWrite(TAG, "秤端通知APP秤端启动去皮操作：" + isPeelUpdate);
                callback.onFetchIsStartPeel(isPeelUpdate);
                break;
            case 20:
                // Byte 2 only picks a log message; head 20 makes no callback.
                if (bleData[2] == 0x00) {
                    QNLogUtils.logAndWrite(TAG, "设置失败");
                } else if (bleData[2] == 0x01) {
                    QNLogUtils.logAndWrite(TAG, "设置单位成功");
                } else if (bleData[2] == 0x02) {
                    QNLogUtils.logAndWrite(TAG, "设置去皮成功");
                }

                break;
            case 34:
                boolean isMicroMeasureModeUpdate;
                if (bleData[2] == 1) {
                    isMicroMeasureModeUpdate = true;
                } else {
                    isMicroMeasureModeUpdate = false;
                }
                QNLogUtils.logAndWrite(TAG, "设置微测量模式回复：" + isMicroMeasureModeUpdate);
                callback.onSwitchMicroMeasureModeResult(isMicroMeasureModeUpdate);
                break;

        }
    }

    /**
     * Starts from bit 4 of byte 8, plus one when the unit code is 8 or 16. If bit 5 of byte 11 is
     * set, bit 6 of byte 11 replaces that value, with 0 and 1 turned into 1 and 2 for those unit
     * codes. Byte 16 of an 18-byte frame overrides everything when it is 0, 1 or 2. For example,
     * unit 8 with bit 4 of byte 8 set gives 2, but byte 11 = 0x20 turns it into 1.
     */
    private int getCurUnitRatio(byte[] bleData) {

        int unitCode = bleData[7] & 0xFF;
        int curUnit = (bleData[8] & 0xFF) >> 4 & 1;
        if (unitCode == 8
                || unitCode == 16
        ) {
            curUnit = curUnit + 1;

        }

        if (bleData.length >= 13) {
            if ((bleData[11] >> 5 & 1) == 1) {
                curUnit = (bleData[11] >> 6) & 1;
                if (unitCode == 8
                        || unitCode == 16
                ) {
                    if (curUnit == 1) {
                        curUnit = 2;
                    } else {
                        curUnit = 1;
                    }
                }
            }
        }

        if (bleData.length >= 18) {
            byte isOzbye = bleData[16];
            if (isOzbye == 0) {
                curUnit = 0;
            } else if (isOzbye == 1) {
                curUnit = 1;
            } else if (isOzbye == 2) {
                curUnit = 2;
            }
        }
        return curUnit;
    }

    /**
     * Sends a head-19 unit command only when the configured unit, converted by UnitTransform,
     * differs from the last reported code; a missing config does nothing.
     */
    public void setUnit() {
        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        if (config == null) {
            return;
        }
        int unitCode = UnitTransform.foodietToBleProtocol(config.getScaleUnit());

        if (unit != unitCode) {
            byte[] unitCmd = CmdBuilder.buildCmd(19, unitCode);
            callback.writBleData(unitCmd);
        }
    }

    /**
     * Only true sends anything, the frame 19, 4, 32, 55; false is just logged.
     */
    public void setPeel(boolean isPeel) {
        QNLogUtils.logAndWrite(TAG, "设置是否去皮:" + isPeel);
        if (isPeel) {
            byte[] byteCMD = CmdBuilder.buildCmd(19, 32);
            callback.writBleData(byteCMD);
        }
    }

    /**
     * Shares head 19 with the unit and peel commands, with type 64: 19, 4, 64, 87.
     */
    public void turnOff() {
        QNLogUtils.logAndWrite(TAG, "设置关机");
        byte[] byteCMD = CmdBuilder.buildCmd(19, 64);
        callback.writBleData(byteCMD);
    }

    /**
     * Prefers the direct timeout: value is doubled and truncated, then sent with the high byte as
     * type and the low byte as data, so 90 gives 25, 5, 0, 180, 210. Otherwise value maps to a
     * standby level, so 150 gives 2; false means neither feature was flagged.
     */
    public boolean setScaleOvertime(double value) {
        if (isSupportSetScaleOvertime) {
            QNLogUtils.logAndWrite(TAG, "设置秤端待机时间 " + value);
            int overTime = Double.valueOf(value * 2).intValue();
            byte[] byteCMD = CmdBuilder.buildCmd(25, (overTime >> 8) & 0xFF, overTime & 0xFF);
            callback.writBleData(byteCMD);
            return true;
        } else if (isSupportStandby) {
            //鉴于之前的状态，对其等级和分钟的映射时间范围进行设置。原120以内、120-210、210以上，对应结果是1、2、3
            int standbyLevel;

            if (value <= 120) {
                standbyLevel = 1;
            } else if (value <= 210) {
                standbyLevel = 2;
            } else {
                standbyLevel = 3;
            }
            setStandby(standbyLevel);
            return true;
        }
        return false;
    }

    /**
     * Sends the level unchanged under head 23, only when standby support was flagged.
     */
    public void setStandby(int index) {
        QNLogUtils.logAndWrite(TAG, "是否支持setStandby:" + isSupportStandby);
        if (isSupportStandby) {
            byte[] byteCMD = CmdBuilder.buildCmd(23, index);
            callback.writBleData(byteCMD);
        }
    }

    /**
     * Head 33 with type 1 to open or 0 to close; the return value tells whether the frame was
     * sent.
     */
    public boolean switchMicroMeasureMode(boolean isOpen) {
        if (isSupportMicroMeasureMode) {
            QNLogUtils.logAndWrite(TAG, "设置微称量模式 isOpen: " + isOpen);
            byte[] byteCMD = CmdBuilder.buildCmd(33, isOpen ? 1 : 0);
            callback.writBleData(byteCMD);
            return true;
        }
        return false;
    }
}
