/*
 * Uploads a firmware image to a scale over BLE in a fixed order. The constructor splits the file
 * into 4096-byte sectors, and postCommandStart sends a start command. When the device's start ack
 * arrives through decodeData as accepted, a worker thread sends each sector as a run of packets.
 * After each packet the worker waits for onCharacteristicWrite to signal binCondition, and after
 * each sector it waits for the device's sector ack, which decodeData queues in binAckQueue. If
 * every sector is acked, an end command follows; otherwise onFailOTA is called.
 */
package com.dravanex.scale.decoder.ble.ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.OTAConst;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.ota.OTAPacketParser;
import com.dravanex.scale.utils.ConvertUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class OTADecoderImpl extends MeasureDecoder implements OTADecoder {

    private static final String TAG = "OTADecoderImpl";

    private static final int COMMAND_ID_START = 0x01;

    private static final int COMMAND_ID_END = 0x02;

    private static final int COMMAND_ID_ACK = 0x03;

    private static final int COMMAND_ACK_ACCEPT = 0x00;

    private static final int COMMAND_ACK_REFUSE = 0x01;

    /**
     * Only BIN_ACK_SUCCESS is compared; any other status in a sector ack fails the upload.
     */
    private static final int BIN_ACK_SUCCESS = 0x00;

    private static final int BIN_ACK_CRC_ERROR = 0x01;

    private static final int BIN_ACK_SECTOR_INDEX_ERROR = 0x02;

    private static final int BIN_ACK_PAYLOAD_LENGTH_ERROR = 0x03;

    private OTADecoderCallback otaDecoderCallback;

    private byte[] otaFileData;

    private int packetSize;

    /**
     * Filled by decodeData on the BLE callback thread and drained by takeSectorAck on the worker
     * thread, one entry per sector; unbounded, so add never blocks.
     */
    private LinkedBlockingQueue<byte[]> binAckQueue = new LinkedBlockingQueue<byte[]>();

    /**
     * Each packet write is issued while this lock is held and the worker then awaits binCondition,
     * so a completion signalled from another thread cannot acquire the lock until await releases
     * it.
     */
    private ReentrantLock binLock = new ReentrantLock();

    private Condition binCondition = binLock.newCondition();

    /**
     * Every entry is 4096 bytes except possibly the last; a 10000-byte file gives 4096, 4096 and
     * 1808.
     */
    private ArrayList<byte[]> sectors = new ArrayList<byte[]>();

    public OTADecoderImpl(BleScale bleScale, byte[] otaFileData, OTADecoderCallback otaDecoderCallback) {
        super(bleScale, null, otaDecoderCallback);
        this.otaFileData = otaFileData;
        this.otaDecoderCallback = otaDecoderCallback;
        initSectors();
    }

    /**
     * An empty file yields no sectors, so the upload loop sends nothing before the end command.
     */
    private void initSectors() {
        sectors.clear();
        byte[] sector;
        int readNum;
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(otaFileData);
            sector = new byte[4096];
            readNum = 0;
            while ((readNum = inputStream.read(sector)) != -1) {
                // The read buffer is reused on each pass, so each sector must be its own copy,
                // trimmed to the bytes actually read.
                byte[] truncatedSector = Arrays.copyOf(sector, readNum);
                sectors.add(truncatedSector);
            }
        } catch (IOException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "IOException: " + e.toString());
        }
    }

    private void parseCommandPacket(byte[] value) {
        // Little-endian 16-bit id from bytes 0 and 1; masking stops a negative byte from
        // sign-extending. Bytes 0x03, 0x00 give 3, an ack, which must then be at least 6 bytes
        // long.
        int id = ((value[1] << 8) & 0xFF00) | (value[0] & 0x00FF);
        QNLogUtils.logAndWrite(TAG, "parseCommandPacket id：" + id);
        if (id == COMMAND_ID_ACK) {
            int ackId = ((value[3] << 8) & 0xFF00) | (value[2] & 0x00FF);
            int ackStatus = ((value[5] << 8) & 0xFF00) | (value[4] & 0x00FF);
            QNLogUtils.logAndWrite(TAG, "parseCommandPacket ackId：" + ackId);
            QNLogUtils.logAndWrite(TAG, "parseCommandPacket ackStatus：" + ackStatus);
            // Acks for any other command id are ignored.
            switch (ackId) {
                case COMMAND_ID_START:
                    receiveCommandStartAck(ackStatus);
                    break;
                case COMMAND_ID_END:
                    receiveCommandEndAck(ackStatus);
                    break;
            }
        }
    }

    private void receiveCommandEndAck(int ackStatus) {
        QNLogUtils.logAndWrite(TAG, "receiveCommandEndAck: " + ackStatus);
    }

    private void receiveCommandStartAck(int ackStatus) {
        QNLogUtils.logAndWrite(TAG, "receiveCommandStartAck: " + ackStatus);
        // A refused or unknown status only logs; no callback reports it.
        if (ackStatus == COMMAND_ACK_ACCEPT) {
            // The upload blocks on locks and the ack queue, so it runs off the BLE callback
            // thread, which must stay free to deliver the signals and acks it waits for.
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        postOTAFileData();
                    } catch (IOException e) {
                        e.printStackTrace();
                        QNLogUtils.logAndWrite(TAG, "receiveCommandStartAck IOException: " + e.toString());
                    }
                }
            });
        }
    }

    private void postOTAFileData() throws IOException {
        int sectorNumber;
        int sectorCount = sectors.size();
        byte[] sectorData;

        QNLogUtils.logAndWrite(TAG, "postOTAFileData: sector size = " + sectorCount);
        // Each packet starts with a 3-byte header (index 2, sequence 1) and the last one of a
        // sector also ends with a 2-byte CRC, so onMtuChanged must have set packetSize above 5
        // before the upload. The buffer is reused, and only readDataLength bytes of it are sent.
        byte[] dataBuffer = new byte[packetSize - 5];
        for (sectorNumber = 0; sectorNumber < sectorCount; sectorNumber++) {
            sectorData = sectors.get(sectorNumber);
            ByteArrayInputStream sectorStream = new ByteArrayInputStream(sectorData);
            int readDataLength, dataSequence = 0x00;

            // Each read takes up to packetSize - 5 bytes. With packetSize 247, a 4096-byte sector
            // goes out as 16 packets of 242 bytes (sequences 0 to 15) plus one packet of 224 bytes
            // marked last.
            while ((readDataLength = sectorStream.read(dataBuffer)) != -1) {
                QNLogUtils.log(TAG, "postOTAFileData: read的值：" + readDataLength);
                // An empty stream after a read means this chunk finished the sector; -1 becomes
                // 0xFF when writeOTAFile casts it to a byte.
                if (sectorStream.available() == 0) {
                    dataSequence = -1; // Data sequence = 0xFF for last data.
                }
                int crcValue = 0;
                if (dataSequence == -1) {
                    // The CRC covers the whole sector, not just this packet, and travels only in
                    // the last packet.
                    crcValue = OTAPacketParser.crc(sectors.get(sectorNumber));
                }
                // The result is only logged; an interrupted wait does not stop the loop.
                boolean wrote = writeOTAFile(dataBuffer, readDataLength, sectorNumber, dataSequence, crcValue);
                dataSequence++;

                QNLogUtils.log(TAG, "postOTAFileData: wrote= " + wrote);
                otaDecoderCallback.onUpgradingOTA();
            }
            // The next sector starts only after the device acks this one. A wrong index or
            // non-success status ends the upload with onFailOTA and no end command.
            boolean postSectorSuc = takeSectorAck(sectorNumber);
            QNLogUtils.log(TAG, "postOTAFileData: postSectorSuc= " + postSectorSuc);
            if (!postSectorSuc) {
                otaDecoderCallback.onFailOTA();
                return;
            }
            // Progress is reported before counting the finished sector: with 3 sectors it reports
            // 0, 33, then 66. The 100 comes from postCommandEnd.
            otaDecoderCallback.onProgressOTA((sectorNumber * 100) / sectorCount);
        }
        postCommandEnd();
    }

    /**
     * With an empty body the end command is a 20-byte packet holding id 2, zeros and a CRC.
     * Progress 100 and onEndOTA fire before the packet is handed over and without waiting for its
     * ack.
     */
    private void postCommandEnd() {
        QNLogUtils.log(TAG, "postCommandEnd");
        byte[] mComandBody = new byte[]{};
        byte[] postPacket = fetchCommandPacket(COMMAND_ID_END, mComandBody);
        QNLogUtils.logAndWrite(TAG, "postCommandEnd: " + ConvertUtils.bytesToHexStr(postPacket));
        otaDecoderCallback.onProgressOTA(100);
        otaDecoderCallback.onEndOTA();
        otaDecoderCallback.onWriteOTAData(OTAConst.UUID_OTA_COMMAND, postPacket);
    }

    private boolean takeSectorAck(int sectorNumber) {
        try {
            // Blocks with no timeout until the device sends a sector ack.
            byte[] takePacket = binAckQueue.take();
            int takeOTAIndex;

            QNLogUtils.log(TAG, "takeSectorAck: Got index: " + sectorNumber);
            QNLogUtils.log(TAG, "takeSectorAck: Got data: " + ConvertUtils.bytesToHexStr(takePacket));

            // Sector index little-endian in bytes 0 and 1, the same order writeOTAFile uses;
            // status follows in bytes 2 and 3.
            takeOTAIndex = ((takePacket[1] << 8) & 0xFF00) | (takePacket[0] & 0x00FF);

            if (takeOTAIndex != sectorNumber) {
                QNLogUtils.log(TAG, "takeSectorAck: Receive error index: "
                        + takeOTAIndex + " expect: " + sectorNumber);
                return false;
            }

            int ackStatus = ((takePacket[3] << 8) & 0xFF00) | (takePacket[2] & 0x00FF);

            QNLogUtils.log(TAG, "takeSectorAck: index= " + takeOTAIndex + ", status= " + ackStatus);

            return ackStatus == BIN_ACK_SUCCESS;
        } catch (InterruptedException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "takeSectorAck InterruptedException: " + e.toString());
            return false;
        }
    }

    /**
     * Returns true once signalWriteOTAFile releases the wait, false if the thread is interrupted.
     */
    private boolean writeOTAFile(byte[] readData, int dataLength, int sectorNumber, int dataSequence, int crcValue) {
        boolean wait;
        QNLogUtils.logAndWrite(TAG, "writeOTAFile: dataLength= " + dataLength);
        QNLogUtils.logAndWrite(TAG, "writeOTAFile: index= " + sectorNumber);
        QNLogUtils.logAndWrite(TAG, "writeOTAFile: sequence= " + dataSequence);
        QNLogUtils.logAndWrite(TAG, "writeOTAFile: crc= " + crcValue);

        binLock.lock();

        int otaPacketLength = 0x00;
        if (dataSequence == -1) {
            // For a last packet carrying 224 bytes, the length is 2 + 1 + 224 + 2 = 229.
            otaPacketLength = dataLength + 5; // index(2)+sequence(1)+data(:)+crc(2)
        } else {
            otaPacketLength = dataLength + 3;
        }
        byte[] otaData = new byte[otaPacketLength];

        otaData[0] = (byte) (sectorNumber & 0xFF);        // Locate index.(LSB)
        otaData[1] = (byte) ((sectorNumber >> 8) & 0xFF); // Locate index.(MSB)
        otaData[2] = (byte) dataSequence;                 // Data sequence.
        System.arraycopy(readData, 0, otaData, 3, dataLength);

        if (dataSequence == -1) {
            // CRC stored low byte first in the final two bytes.
            otaData[otaPacketLength - 2] = (byte) (crcValue & 0xFF);
            otaData[otaPacketLength - 1] = (byte) ((crcValue >> 8) & 0xFF);
        }

        QNLogUtils.logAndWrite(TAG, "writeOTAFile: otaData= " + ConvertUtils.bytesToHexStr(otaData));

        otaDecoderCallback.onWriteOTAData(OTAConst.UUID_OTA_RECV, otaData);

        try {
            // Waits without a timeout for onCharacteristicWrite on the receive characteristic.
            binCondition.await();
            wait = true;
        } catch (InterruptedException e) {
            e.printStackTrace();
            QNLogUtils.log(TAG, "writeBin: InterruptedException");
            wait = false;
        }
        binLock.unlock();
        return wait;
    }

    private void signalWriteOTAFile() {
        binLock.lock();
        binCondition.signal();
        binLock.unlock();
    }

    /**
     * Command packets are always 20 bytes: id in bytes 0 and 1, parameters from byte 2, zero
     * padding, and a CRC over the first 18 bytes in the last two. Parameters must fit in bytes 2
     * to 17.
     */
    private byte[] fetchCommandPacket(int commandNumber, byte[] paramBuffer) {
        byte[] dataPacket = new byte[20];
        dataPacket[0] = (byte) (commandNumber & 0xFF);        // Command ID.(LSB)
        dataPacket[1] = (byte) ((commandNumber >> 8) & 0xFF); // Command ID.(MSB)
        System.arraycopy(paramBuffer, 0, dataPacket, 2, paramBuffer.length);
        int crc = OTAPacketParser.crc(dataPacket, 0, dataPacket.length - 2);
        dataPacket[dataPacket.length - 2] = (byte) (crc & 0xFF);        // CRC.(LSB)
        dataPacket[dataPacket.length - 1] = (byte) ((crc >> 8) & 0xFF); // CRC.(MSB)
        return dataPacket;
    }

    @Override
    public void decodeData(UUID characterUUID, byte[] value) {
        if (OTAConst.UUID_OTA_RECV.equals(characterUUID)) {
            // Receive notifications are sector acks handed to the waiting upload thread.
            binAckQueue.add(value);
        } else if (OTAConst.UUID_OTA_PROGRESS.equals(characterUUID)) {
            // 目前没用
        } else if (OTAConst.UUID_OTA_COMMAND.equals(characterUUID)) {
            parseCommandPacket(value);
        } else if (OTAConst.UUID_OTA_CUSTOMER.equals(characterUUID)) {
            // 目前不用
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt bluetoothGatt,
                                      BluetoothGattCharacteristic gattCharacteristic) {
        UUID characterUUID = gattCharacteristic.getUuid();
        // Only completed writes to the receive characteristic release the upload thread; command
        // writes do not.
        if (OTAConst.UUID_OTA_RECV.equals(characterUUID)) {
            signalWriteOTAFile();
        }
    }

    @Override
    public void decode(UUID characterUUID, byte[] value) {
        decodeData(characterUUID, value);
    }

    @Override
    public void sendFatAndBmiLevel(UUID characterUUID, double fat, int fatLevel,
                                   double bmi, int bmiLevel) {

    }

    @Override
    public void endAutomation() {

    }

    @Override
    public void onMtuChanged(int packetSize) {
        // Used directly as the full packet length, header and CRC included.
        this.packetSize = packetSize;
    }

    @Override
    public void postCommandStart() {
        // The size goes out as 4 little-endian bytes: 10000 (0x2710) becomes 10 27 00 00.
        long size = otaFileData.length;
        byte[] commandBody = new byte[4];
        commandBody[0] = (byte) (size & 0xFF); // File size.(LSB)
        commandBody[1] = (byte) ((size >> 8) & 0xFF);
        commandBody[2] = (byte) ((size >> 16) & 0xFF);
        commandBody[3] = (byte) ((size >> 24) & 0xFF); // File size.(MSB)
        byte[] postPacket = fetchCommandPacket(COMMAND_ID_START, commandBody);
        QNLogUtils.logAndWrite(TAG, "postCommandStart: " + ConvertUtils.bytesToHexStr(postPacket));
        otaDecoderCallback.onStartOTA();
        // Sector data is not sent from here; it starts only when the accepted start ack reaches
        // receiveCommandStartAck.
        otaDecoderCallback.onWriteOTAData(OTAConst.UUID_OTA_COMMAND, postPacket);
    }
}
