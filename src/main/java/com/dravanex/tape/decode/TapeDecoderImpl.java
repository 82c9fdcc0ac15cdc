/*
 * Rebuilds 20-byte frames from the tape's notification chunks and turns each valid frame into a
 * TapeMeasureResult. A frame starts with byte 42 and ends with byte 10 at index 19; a chunk that
 * starts a frame is held in frameBuffer until a later chunk supplies the terminator. Decoded
 * results go to the callback, except that a saved value equal to the last saved one within 900 ms
 * is dropped, using the single entry kept in currentData. A frame whose byte 15 is 49 makes the
 * callback disconnect instead.
 */
package com.dravanex.tape.decode;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.tape.model.TapeMeasureResult;
import com.dravanex.tape.model.TapeUser;
import com.dravanex.tape.util.TapeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TapeDecoderImpl implements TapeDecoder {

    private final String TAG = "TapeDecoderImpl";

    private TapeUser tapeUser;
    private TapeDecoderCallback tapeDecoderCallback;
    private TapeMeasureResult tapeMeasureResult;
    /**
     * Bytes of a frame split across chunks; cleared whenever a complete frame is taken or a
     * rebuilt frame fails the check.
     */
    private List<Byte> frameBuffer = new ArrayList<>();
    /**
     * Holds at most one entry: the last saved value in centimetres as a string, mapped to the time
     * it was reported in milliseconds.
     */
    private Map<String, String> currentData = new HashMap<>();

    public TapeDecoderImpl(TapeUser tapeUser, TapeDecoderCallback tapeDecoderCallback) {
        this.tapeUser = tapeUser;
        this.tapeDecoderCallback = tapeDecoderCallback;
        frameBuffer.clear();
    }

    @Override
    public void decode(UUID uuid, byte[] datas) {
        if (null == datas) {
            return;
        }

        byte[] decodeDatas = new byte[0];

        // A whole frame in one chunk is taken as it is and discards any half-built frame.
        if (isValidData(datas)) {
            decodeDatas = new byte[20];
            System.arraycopy(datas, 0, decodeDatas, 0, 20);
            frameBuffer.clear();
        } else {
            // 帧头开始的分包数据先缓存
            if (datas[0] == 42) {
                for (int i = 0; i < datas.length; i++) {
                    frameBuffer.add(datas[i]);
                }
                return;
            }

            // Only the first byte 10 in the chunk counts as the end of the buffered frame.
            int index = indexOf(datas, (byte) 10);

            // A chunk with no byte 10, with it at index 0, or arriving with nothing buffered,
            // leaves nothing to decode and the buffer as it is.
            if (!frameBuffer.isEmpty() && index > 0) {
                for (int i = 0; i <= index; i++) {
                    frameBuffer.add(datas[i]);
                }

                // Example: a 12-byte chunk starting with 42 is buffered, then a 10-byte chunk with
                // byte 10 at index 7 adds 8 bytes, giving 20 bytes that pass the check.
                if (isValidData(frameBuffer)) {
                    decodeDatas = new byte[20];
                    // frameBuffer holds exactly 20 bytes here, so the copy fills decodeDatas.
                    for (int i = 0; i < frameBuffer.size(); i++) {
                        decodeDatas[i] = frameBuffer.get(i);
                    }
                    frameBuffer.clear();
                } else {
                    frameBuffer.clear();
                    return;
                }

                // When the terminator is not the last byte, any remaining bytes that start a new
                // frame are buffered, and the frame just rebuilt is still decoded below.
                if (datas.length > index + 1) {
                    if (datas[index + 1] == 42) {
                        for (int i = index + 1; i < datas.length; i++) {
                            frameBuffer.add(datas[i]);
                        }
                    } else {
                        frameBuffer.clear();
                    }
                }
            }
        }

        // Only a length of 20 means a frame was accepted; the empty array means nothing is ready.
        if (decodeDatas.length == 20) {

            QNLogUtils.logAndWrite("解析的数据：" + QNLogUtils.byte2hex(decodeDatas));

            switch (decodeDatas[0]) {
                case 42:
                    // This check comes before any field is read, so such a frame produces no
                    // result.
                    if (decodeDatas[15] == 49) {
                        tapeDecoderCallback.disConnect();
                        return;
                    }
                    String valueStr;
                    int unit;

                    int typeByte = decodeDatas[18];
                    // Masking with 0xff compares the unsigned byte value.
                    boolean isSave = (decodeDatas[17] & 0xff) == 83;

                    // Bytes 1 to 5 become ten hex digits, since %02X renders each Byte as two
                    // digits even when it is negative; TapeUtils turns the string into a length in
                    // the selected unit.
                    valueStr = String.format("%02X%02X%02X%02X%02X",
                            decodeDatas[1],
                            decodeDatas[2],
                            decodeDatas[3],
                            decodeDatas[4],
                            decodeDatas[5]);

                    // Byte 18 gives the unit: 77 is unit 0, 73 is unit 1 (converted with inchToCm
                    // below), and anything else is logged and treated as unit 0.
                    if (typeByte == 77) {
                        unit = 0;
                    } else if (typeByte == 73) {
                        unit = 1;
                    } else {
                        unit = 0;
                        QNLogUtils.logAndWrite(TAG, "未识别的测量单位");
                    }

                    Date date = Calendar.getInstance().getTime();

                    tapeMeasureResult = new TapeMeasureResult();

                    tapeMeasureResult.setMac(tapeUser.getMac());
                    tapeMeasureResult.setUserId(tapeUser.getUserId());
                    tapeMeasureResult.setInternalModel(tapeUser.getInternalModel());
                    tapeMeasureResult.setBluetoothName(tapeUser.getBluetoothName());

                    tapeMeasureResult.setMeasureDate(date);
                    tapeMeasureResult.setUnit(unit);
                    tapeMeasureResult.setValue(TapeUtils.convertToTapeValue(valueStr, unit));

                    tapeMeasureResult.setSave(isSave);
                    if (isSave) {
                        String key;

                        // The key is always in centimetres, so the same length read in either unit
                        // counts as a repeat.
                        if (unit == 1) {
                            key = String.valueOf(TapeUtils.inchToCm(TapeUtils.convertToTapeValue(valueStr, unit)));
                        } else {
                          key = String.valueOf(TapeUtils.convertToTapeValue(valueStr, unit));
                        }

                        // A first saved value, or one different from the last saved value, is
                        // forwarded and becomes the remembered entry.
                        if (currentData.isEmpty()) {
                            getMeasureData(currentData, key, tapeMeasureResult, date);
                            break;
                        }

                        if (null == currentData.get(key)) {
                            getMeasureData(currentData, key, tapeMeasureResult, date);
                            break;
                        }

                        // The same value again is forwarded only after at least 900 ms: saved at
                        // t, a repeat at t+500 is dropped, while a repeat at t+900 is forwarded
                        // and its time refreshed.
                        if ((date.getTime() - Long.parseLong(currentData.get(key))) >= 900) {
                            getMeasureData(currentData, key, tapeMeasureResult, date);
                            break;
                        } else {
                            QNLogUtils.logAndWrite(TAG, "测量数据为重复数据，丢弃数据");
                        }
                    } else {
                        // Values not marked for saving are forwarded every time and leave the
                        // repeat check untouched.
                        tapeDecoderCallback.onGetMeasureTapeResult(tapeMeasureResult);
                    }
                    break;
                default:
                    QNLogUtils.logAndWrite(TAG, "协议错误，智能卷尺测量失败");
                    break;
            }
        }
    }

    /**
     * Replaces the remembered entry before forwarding, so only the latest saved value is compared
     * against.
     */
    private void getMeasureData(Map<String, String> currentData, String key, TapeMeasureResult tapeMeasureResult,
                                Date date) {
        currentData.clear();
        currentData.put(key, String.valueOf(date.getTime()));
        tapeDecoderCallback.onGetMeasureTapeResult(tapeMeasureResult);
    }

    /**
     * Checks only the length, byte 0 and byte 19.
     */
    private boolean isValidData(byte[] datas) {
        return datas.length == 20
                && datas[0] == 42
                && datas[19] == 10;
    }

    private boolean isValidData(List<Byte> recieveDatas) {
        return recieveDatas.size() == 20
                && recieveDatas.get(0) == 42
                && recieveDatas.get(19) == 10;
    }

    /**
     * Returns the first position of key, or -1 when it is absent or the array is empty.
     */
    private int indexOf(byte[] array, byte key) {
        if (array.length > 0) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] == key) {
                    return i;
                }
            }
        }
        return -1;
    }
}
