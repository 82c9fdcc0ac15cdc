/*
 * Runs a firmware over-the-air update for a BLE scale. The constructor cuts the firmware into
 * 4096-byte sectors, and postCommandStart sends a 20-byte start command carrying the file size.
 * When the scale accepts, a background thread streams each sector in chunks. Each chunk write
 * waits on binCondition until onCharacteristicWrite reports the write, and after a sector's last
 * chunk the thread takes that sector's reply from binAckQueue, which decodeData fills. A bad
 * sector reply stops the thread; otherwise the end command follows the last sector.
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
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class OTADecoderImpl extends MeasureDecoder implements OTADecoder {

    private static final String TAG = "OTADecoderImpl";

    /**
     * Passes null as the second superclass argument. The sectors are copied from otaFileData here,
     * so later edits to that array's contents do not reach the transfer, but its length still
     * feeds the start command.
     */
    public OTADecoderImpl(BleScale bleScale, byte[] otaFileData, OTADecoderCallback decoderCallback) {
        super(bleScale, null, decoderCallback);
        this.otaFileData = otaFileData;
        this.otaDecoderCallback = decoderCallback;
        initSectors();
    }


    /**
     * Command IDs go little-endian into bytes 0-1 of a command packet; ID 3 only comes back from
     * the scale, as the reply to 1 or 2.
     */
    private static final int COMMAND_ID_START = 1;
    private static final int COMMAND_ID_END = 2;
    private static final int COMMAND_ID_ACK = 3;

    /**
     * Only ACCEPT is acted on; REFUSE or any other status is just logged.
     */
    private static final int COMMAND_ACK_ACCEPT = 0;
    private static final int COMMAND_ACK_REFUSE = 1;

    /**
     * Sector reply status codes, read from bytes 2-3; only BIN_ACK_SUCCESS is compared, so any
     * other value ends the transfer.
     */
    private static final int BIN_ACK_SUCCESS = 0;
    private static final int BIN_ACK_CRC_ERROR = 1;
    private static final int BIN_ACK_SECTOR_INDEX_ERROR = 2;
    private static final int BIN_ACK_PAYLOAD_LENGTH_ERROR = 3;

    /**
     * Unbounded, so a sector reply that arrives before takeSectorAck starts waiting is kept; one
     * element is taken per sector, in order.
     */
    private LinkedBlockingQueue<byte[]> binAckQueue = new LinkedBlockingQueue<>();
    /**
     * The lock and condition pair holds writeOTAFile until the write of its packet is reported.
     */
    private ReentrantLock binLock = new ReentrantLock();
    private Condition binCondition = binLock.newCondition();

    /**
     * Stays 0 until onMtuChanged runs.
     */
    private int packetSize;
    private byte[] otaFileData;
    private ArrayList<byte[]> sectors = new ArrayList<>();

    private OTADecoderCallback otaDecoderCallback;


    private void initSectors() {
        sectors.clear();

        try {
            // 获取OTA文件的内容数据
            ByteArrayInputStream inputStream = new ByteArrayInputStream(otaFileData);
            // A 10000-byte file gives sectors of 4096, 4096 and 1808 bytes; an empty file gives
            // none, so the send thread goes straight to the end command.
            int sectorDataLength = 1024 * 4;

            byte[] sectorData = new byte[sectorDataLength];
            int dataLength;
            while ((dataLength = inputStream.read(sectorData)) != -1) {
                // Copying is needed because sectorData is reused by every read, and it trims the
                // short last sector so that its CRC covers only real bytes.
                byte[] data = Arrays.copyOf(sectorData, dataLength);
                sectors.add(data);
            }

        } catch (IOException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "IOException: " + e.toString());
        }
    }

    /**
     * 解析命令的返回数据
     *
     * @param data
     */
    private void parseCommandPacket(byte[] data) {
        // byte 0-1 命令ID
        int commandId = ((data[0] & 0xff) | (data[1] << 8 & 0xff00));

        // Fields are 16-bit little-endian: bytes 03 00 01 00 00 00 mean an ACK for the start
        // command with status 0, which is accepted.
        QNLogUtils.logAndWrite(TAG, "parseCommandPacket id：" + commandId);
        // 如果是处理回复
        if (commandId == COMMAND_ID_ACK) {
            // byte 2-3 回复命令ID
            int commandAckId = ((data[2] & 0xff) | (data[3] << 8 & 0xff00));
            // byte 4-5 回复状态
            // 为 0 表示回复 “接收命令”，为其它值表示回复 “拒绝命令”
            int ackStatus = ((data[4] & 0xff) | (data[5] << 8 & 0xff00));

            QNLogUtils.logAndWrite(TAG, "parseCommandPacket ackId：" + commandAckId);
            QNLogUtils.logAndWrite(TAG, "parseCommandPacket ackStatus：" + ackStatus);


            // Replies naming any other command ID are ignored.
            switch (commandAckId) {
                case COMMAND_ID_START:
                    // 处理开始OTA指令回复
                    receiveCommandStartAck(ackStatus);
                    break;

                case COMMAND_ID_END:
                    // 处理OTA结束指令回复
                    receiveCommandEndAck(ackStatus);
                    break;
            }
        }
    }

    /**
     * 处理OTA结束指令回复
     *
     * @param ackStatus
     */
    private void receiveCommandEndAck(int ackStatus) {
        // Progress 100 and onEndOTA were already reported in postCommandEnd before this reply can
        // arrive.
        QNLogUtils.logAndWrite(TAG, "receiveCommandEndAck: " + ackStatus);

    }

    /**
     * 处理开始OTA指令回复
     *
     * @param ackStatus
     */
    private void receiveCommandStartAck(int ackStatus) {
        QNLogUtils.logAndWrite(TAG, "receiveCommandStartAck: " + ackStatus);

        // On a refusal nothing more is sent and no callback fires.
        switch (ackStatus) {
            case COMMAND_ACK_ACCEPT:
                // 开始发送OTA数据
                Executors.newSingleThreadExecutor().execute(new Runnable() {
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

                break;
        }
    }


    /**
     * 发送OTA的固件数据
     */
    private void postOTAFileData() throws IOException {
        int sectorCount = sectors.size();

        QNLogUtils.logAndWrite(TAG, "postOTAFileData: sector size = " + sectorCount);


        // 固件结束标识的序号
        int EOF = -1;
        // Each data packet spends 3 header bytes and a sector's last one 2 more for the CRC, so
        // packetSize must already be set by onMtuChanged and be above 5. A change made later does
        // not affect this transfer. E.g. 247 gives 242-byte chunks, and a 4096-byte sector goes as
        // 16 full chunks plus a 224-byte last one.
        int dataLength = packetSize - 5;
        // Reusing one buffer for every chunk works because writeOTAFile copies the read bytes into
        // a new packet.
        byte[] data = new byte[dataLength];

        for (int sectorIndex = 0; sectorIndex < sectorCount; sectorIndex++) {
            byte[] sectorData = sectors.get(sectorIndex);

            ByteArrayInputStream inputStream = new ByteArrayInputStream(sectorData);

            int read;
            // Counts chunks from 0 within a sector and restarts for each sector; the last chunk
            // gets -1 instead.
            int sequence = 0;
            while (true) {
                read = inputStream.read(data);

                QNLogUtils.log(TAG, "postOTAFileData: read的值：" + read);
                if (read == EOF) {
                    break;
                }
                // 单个扇区的数据没有发完
                if (inputStream.available() != 0) {
                    // Bytes left after the read mean this is not the last chunk. With 242-byte
                    // chunks, a 484-byte sector's second read leaves nothing and is sent as the
                    // last; the third read returns -1.
                    boolean wrote = writeOTAFile(data, read, sectorIndex, sequence, 0);
                    sequence++;

                    QNLogUtils.log(TAG, "postOTAFileData: wrote= " + wrote);
                    // Fires once per chunk, for the last chunk too.
                    otaDecoderCallback.onUpgradingOTA();
                } else {
                    // 单个扇区的数据发完了,获取sector CRC进行校验
                    int sectorCRC = OTAPacketParser.crc(sectorData);
                    // The CRC covers the whole sector, not just this chunk.
                    boolean wrote = writeOTAFile(data, read, sectorIndex, EOF, sectorCRC);


                    QNLogUtils.log(TAG, "postOTAFileData: wrote= " + wrote);
                    otaDecoderCallback.onUpgradingOTA();
                }

            }

            // 验证扇区数据回复
            boolean postSectorSuc = takeSectorAck(sectorIndex);

            QNLogUtils.log(TAG, "postOTAFileData: postSectorSuc= " + postSectorSuc);

            // A wrong index or a non-success status returns without sending the end command or any
            // further callback.
            if (!postSectorSuc) {
                // 扇区校验失败，不再发送结束命令
                return;
            } else {
                // Uses the index before it is incremented, so 4 sectors report 0, 25, 50 and 75;
                // 100 is reported in postCommandEnd.
                otaDecoderCallback.onProgressOTA(sectorIndex * 100 / sectorCount);
            }
        }


        // 发送OTA结束命令
        postCommandEnd();
    }


    /**
     * 发送OTA结束命令
     */
    private void postCommandEnd() {
        QNLogUtils.log(TAG, "postCommandEnd");
        // With an empty payload, bytes 2-17 stay zero.
        byte[] otaCommandEndData = fetchCommandPacket(COMMAND_ID_END, new byte[]{});

        QNLogUtils.logAndWrite(TAG, "postCommandEnd: " + ConvertUtils.bytesToHexStr(otaCommandEndData));

        // These callbacks run before the end command is handed out for writing, so the scale has
        // not answered yet.
        otaDecoderCallback.onProgressOTA(100);
        otaDecoderCallback.onEndOTA();
        otaDecoderCallback.onWriteOTAData(OTAConst.UUID_OTA_COMMAND, otaCommandEndData);
    }


    /**
     * 获取sector的回复消息
     *
     * @param index
     * @return
     */
    private boolean takeSectorAck(int index) {
        boolean postSectorSuc;
        try {
            // Blocks until decodeData queues a reply from the receive characteristic.
            byte[] ackData = binAckQueue.take();

            QNLogUtils.log(TAG, "takeSectorAck: Got index: " + index);
            QNLogUtils.log(TAG, "takeSectorAck: Got data: " + ConvertUtils.bytesToHexStr(ackData));

            // Reply bytes 02 00 00 00 mean sector 2 with status 0, which is success.
            int ackIndex = ((ackData[0] & 0xff) | (ackData[1] << 8 & 0xff00));
            if (ackIndex != index) {
                QNLogUtils.log(TAG, "takeSectorAck: Receive error index: " + ackIndex + " expect: " + index);
                return false;
            }
            int indexCode = ((ackData[2] & 0xff) | (ackData[3] << 8 & 0xff00));
            QNLogUtils.log(TAG, "takeSectorAck: index= " + ackIndex + ", status= " + indexCode);

            postSectorSuc = indexCode == BIN_ACK_SUCCESS;
        } catch (InterruptedException e) {
            e.printStackTrace();
            postSectorSuc = false;
            QNLogUtils.logAndWrite(TAG, "takeSectorAck InterruptedException: " + e.toString());
        }

        return postSectorSuc;
    }


    /**
     * 发送固件数据给体脂称
     *
     * @param data       数据内容，长度不能大于MTU-3
     * @param dataLength 数据内容的有效长度
     * @param index      扇区序号
     * @param sequence   扇区中块的序号，-1（即 0xFF）代表这是最后一个块，可以据此进行扇区 CRC 校验
     * @param crc        扇区 CRC
     */
    private boolean writeOTAFile(byte[] data, int dataLength, int index, int sequence, int crc) {
        boolean isSuc = true;

        QNLogUtils.logAndWrite(TAG, "writeOTAFile: dataLength= " + dataLength);
        QNLogUtils.logAndWrite(TAG, "writeOTAFile: index= " + index);
        QNLogUtils.logAndWrite(TAG, "writeOTAFile: sequence= " + sequence);
        QNLogUtils.logAndWrite(TAG, "writeOTAFile: crc= " + crc);
        // The lock is taken before the packet is handed out so that signalWriteOTAFile, which
        // needs the same lock, cannot signal before await starts waiting and releases it.
        binLock.lock();

        // 固件结束标识
        int EOF = -1;

        // The 3 header bytes are a 2-byte index and a 1-byte sequence; a 224-byte last chunk
        // becomes 229 bytes with the CRC.
        int otaDataLength = dataLength + 3;
        // 最后一个块的末尾两字节为 CRC
        if (sequence == EOF) {
            otaDataLength = dataLength + 5;
        }
        byte[] otaData = new byte[otaDataLength];

        // byte 0-1 block index
        otaData[0] = (byte) (index & 0x000000ff);
        // The (byte) cast below turns sequence -1 into 0xFF.
        otaData[1] = (byte) ((index >> 8) & 0x000000ff);
        // byte 2 block sequence
        otaData[2] = (byte) sequence;
        // byte 3-n block data
        System.arraycopy(data, 0, otaData, 3, dataLength);

        // 0xFF 代表这是最后一个块，可以据此进行扇区 CRC 校验
        if (sequence == EOF) {
            // 末尾两字节 CRC
            otaData[otaDataLength - 2] = (byte) (crc & 0x000000ff);
            otaData[otaDataLength - 1] = (byte) ((crc >> 8) & 0x000000ff);
        }

        QNLogUtils.logAndWrite(TAG, "writeOTAFile: otaData= " + ConvertUtils.bytesToHexStr(otaData));
        // The callback owner writes the packet to the receive characteristic.
        otaDecoderCallback.onWriteOTAData(OTAConst.UUID_OTA_RECV, otaData);

        // Waits with no time limit until signalWriteOTAFile runs.
        try {
            // 堵塞等到数据返回
            binCondition.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            QNLogUtils.log(TAG, "writeBin: InterruptedException");
            isSuc = false;
        }
        // Releasing only after the wait means the next chunk is not built until this write is
        // reported.
        binLock.unlock();

        return isSuc;
    }


    /**
     * 解除堵塞的写入
     */
    private void signalWriteOTAFile() {
        // Condition.signal requires holding binLock; it wakes the one waiting writer, and a signal
        // with no waiter is not remembered.
        binLock.lock();
        binCondition.signal();
        binLock.unlock();
    }


    /**
     * OTA的命令
     * OTA命令包封装:handle_id + payload + crc
     * 所有命令数据长度为 20Bytes。其中handle_id 表示命令 ID，长度 2Bytes，payload 表示命令请求数据，
     * crc 是对前 18Bytes 的校验，长度 2Bytes，所有多字节数据都采用小端存储，其余位置补0
     * <p>
     * 命令编号：0x0001 开始OTA命令，payload 为 byte0~3 的 ota file size
     *
     * @param id      命令ID
     * @param payload 数据的载体
     * @return
     */
    private byte[] fetchCommandPacket(int id, byte[] payload) {
        byte[] command = new byte[20];
        // 低字节在前，高字节在后 小端模式
        // byte 0-1 命令ID
        command[0] = (byte) (id & 0x000000ff);
        // The payload must fit in bytes 2-17 to stay clear of the CRC in bytes 18-19.
        command[1] = (byte) (id >> 8 & 0x000000ff);
        // 小于20个byte的数据
        System.arraycopy(payload, 0, command, 2, payload.length);
        // CRC校验
        int crc = OTAPacketParser.crc(command, 0, command.length - 2);
        // byte 18-19
        command[18] = (byte) (crc & 0x000000ff);
        // The CRC is computed over bytes 0-17 and stored low byte first.
        command[19] = (byte) (crc >> 8 & 0x000000ff);

        return command;
    }


    @Override
    public void decodeData(UUID characteristicUUID, byte[] value) {
        // Sector replies are queued rather than handled here because the send thread is waiting
        // for them in takeSectorAck; command replies are handled at once.
        if (OTAConst.UUID_OTA_RECV.equals(characteristicUUID)) {
            // 处理发送固件数据的回复
            this.binAckQueue.add(value);
        } else if (OTAConst.UUID_OTA_PROGRESS.equals(characteristicUUID)) {

        } else if (OTAConst.UUID_OTA_COMMAND.equals(characteristicUUID)) {
            // 处理发送OTA命令的回复
            this.parseCommandPacket(value);
        } else if (OTAConst.UUID_OTA_CUSTOMER.equals(characteristicUUID)) {

        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Only a completed write to the receive characteristic releases writeOTAFile; command
        // writes do not.
        UUID uuid = characteristic.getUuid();

        // 是OTA数据包的回复
        if (OTAConst.UUID_OTA_RECV.equals(uuid)) {
            this.signalWriteOTAFile();
        }
    }

    @Override
    public void decode(UUID characteristicUUID, byte[] value) {
        this.decodeData(characteristicUUID, value);
    }

    @Override
    public void sendFatAndBmiLevel(UUID characteristicUUID, double fatData, int scoreData, double bmiData, int bmiLevel) {

    }

    @Override
    public void onMtuChanged(int mtu) {
        // Stored as given, without subtracting any header size.
        this.packetSize = mtu;
    }

    @Override
    public void postCommandStart() {
        // Sent as 4 little-endian bytes: 10000 (0x2710) becomes 10 27 00 00.
        long fileSize = otaFileData.length;
        // 实际OTA数据的长度
        byte[] param = new byte[4];
        param[0] = (byte) (fileSize & 0x000000ff);
        param[1] = (byte) (fileSize >> 8 & 0x000000ff);
        param[2] = (byte) (fileSize >> 16 & 0x000000ff);
        param[3] = (byte) (fileSize >> 24 & 0x000000ff);
        byte[] command = fetchCommandPacket(COMMAND_ID_START, param);
        QNLogUtils.logAndWrite(TAG, "postCommandStart: " + ConvertUtils.bytesToHexStr(command));

        // After this call nothing more happens until the scale's reply arrives through decodeData.
        otaDecoderCallback.onStartOTA();
        otaDecoderCallback.onWriteOTAData(OTAConst.UUID_OTA_COMMAND, command);
    }


}
