/*
 * Sends byte arrays to a BLE peripheral on one worker thread and reports progress, totals,
 * completion and failure as Handler messages whose obj is the session index. There are two
 * framings: writeChunks sends checksummed frames plus an end frame, and writeChunkSequence sends a
 * start command, a descriptor and CRC-16 indexed frames. transmit blocks on this object's monitor
 * after each send until pause() or resume() sets signalled. Which of the two released it decides,
 * through paused, whether the second phase of startSending runs.
 */
package ble.transfer;

import android.os.Handler;

import peripheral.PeripheralDevice;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import d0.OtaResponseListener;

import checksum.Crc16;

import config.AimConfig;
import x2.CommandCodec;

public class PacketSender implements OtaResponseListener {
    /**
     * Sent as msg.obj in every handler message so the receiver can look this sender up; set
     * through setSessionIndex before sending.
     */
    private int sessionIndex = 0;
    private boolean sending = false;
    /**
     * Set by pause() and cleared by resume(); after transmit returns, true lets sendWithResponse
     * go on to its second phase.
     */
    private boolean paused;
    /**
     * Handshake flag guarded by this object's monitor: cleared before a send, set by pause() or
     * resume(), and the wait loops in transmit block until it is true.
     */
    private boolean signalled;
    /**
     * A single thread, so queued sendAsync and startSending jobs run one after another and their
     * frames never interleave.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Handler handler;
    /**
     * Frame count of the first phase; the second phase numbers its progress from here, so both
     * phases report one continuous index.
     */
    int pendingCount = 0;
    int dataCount = 0;

    public PacketSender(Handler handler) {
        this.handler = handler;
    }

    // Sends data in 16-byte frames (header, payload, checksum), then the end frame.
    private boolean writeChunks(PeripheralDevice device, cn.com.heaton.blelibrary.ble.BleManager bleDevice, byte[] data) {
        // count is the ceiling of length / 16; e.g. 40 bytes give 3 frames carrying 16, 16 and 8
        // bytes.
        int count;
        if (data.length % 16 == 0) {
            count = data.length / 16;
        } else {
            count = data.length / 16 + 1;
        }
        boolean result = true;
        short ui = 0;
        while (true) {
            if (ui < count) {
                int len = count - ui > 1 ? 16 : data.length - (ui * 16);
                byte[] packet = new byte[len + 3];
                packet[0] = -91;
                // The length byte counts the whole frame including the checksum appended later: a
                // 16-byte payload makes a 19-byte packet, so the byte is 20.
                packet[1] = (byte) (packet.length + 1);
                packet[2] = -120;
                System.arraycopy(data, ui * 16, packet, 3, packet.length - 3);
                // The first failed write stops the loop, and the end frame is then not sent.
                if (!bleDevice.getService().sendBleData(device.getAddress(), appendChecksum(packet))) {
                    result = false;
                    break;
                }
                handler.obtainMessage(1, ui, 0, sessionIndex).sendToTarget();
                ui = (short) (ui + 1);
            } else {
                break;
            }
        }
        // Empty data gives count 0, so only the end frame is written.
        return result ? bleDevice.getService().sendBleData(device.getAddress(), CommandCodec.endFrame) : result;
    }

    // Appends the low byte of the unsigned byte sum.
    public static byte[] appendChecksum(byte[] data) {
        byte[] newData = new byte[data.length + 1];
        System.arraycopy(data, 0, newData, 0, data.length);
        // Example: {1, 2, -1} sums to 1 + 2 + 255 = 258, so the appended byte is 2.
        int cs = 0;
        for (byte b : data) {
            cs += b & 255;
        }
        newData[data.length] = (byte) (cs & 255);
        return newData;
    }

    // Sends a start command, a descriptor with the payload CRC, then indexed 20-byte frames.
    private boolean writeChunkSequence(PeripheralDevice device, cn.com.heaton.blelibrary.ble.BleManager bleDevice, byte[] data, int i) {
        boolean result = false;
        byte[] chunkLength = new byte[4];
        System.arraycopy(data, 8, chunkLength, 0, 4);
        if (!bleDevice.getService().writeOtaData(device.getAddress(), new byte[]{1, 81, 2, 12, 12}, true)) {
            return false;
        }
        // Descriptor layout: bytes 0-3 copy data[4..7], bytes 4-7 copy data[8..11], bytes 8-9 hold
        // the CRC with the low byte first, and bytes 10-11 stay zero.
        byte[] bytes = new byte[12];
        bytes[0] = data[4];
        bytes[1] = data[5];
        bytes[2] = data[6];
        bytes[3] = data[7];
        System.arraycopy(chunkLength, 0, bytes, 4, 4);

        // A word count built from data[7] (high) and data[6] (low), times four, gives the end
        // offset; e.g. 0x01 and 0x00 give 256 * 4 = 1024, so the CRC covers data[16..1024).
        int length = combineBytes(data[7], data[6]) * 4;
        byte[] hashData = Arrays.copyOfRange(data, 16, length);
        int hash = Crc16.compute(hashData, length - 16);
        byte hashByte = (byte) (0xFF & hash);
        bytes[8] = (byte) hashByte;
        hashByte = (byte) (hash >> 8);
        bytes[9] = (byte) hashByte;

        if (!bleDevice.getService().writeOtaData(device.getAddress(), bytes, true)) {
            return false;
        }
        byte[] sendData = new byte[16];
        byte[] dataFrame = new byte[20];
        // packetCount counts whole 16-byte blocks, e.g. 40 bytes give 2.
        int packetCount = data.length / 16;
        short ui = 0;
        while (true) {
            if (ui < packetCount) {
                System.arraycopy(data, ui * 16, sendData, 0, 16);
                // Frame layout: a 2-byte block index with the low byte first, 16 data bytes, then
                // a CRC-16 of those first 18 bytes with the low byte first.
                dataFrame[0] = (byte) (ui & 0xFF);
                dataFrame[1] = (byte) (ui >> 8);
                System.arraycopy(sendData, 0, dataFrame, 2, 16);
                int crc = Crc16.compute(dataFrame, dataFrame.length - 2);
                dataFrame[dataFrame.length - 2] = (byte) (crc & 0xFF);
                dataFrame[dataFrame.length - 1] = (byte) (crc >> 8);
                java.util.Arrays.fill(sendData, (byte) 0);
                if (!bleDevice.getService().writeOtaData(device.getAddress(), dataFrame, false)) {
                    return result;
                }
                // Offsetting by i lets a sequence sent after another phase continue that phase's
                // count.
                handler.obtainMessage(1, i + ui, 0, sessionIndex).sendToTarget();
                ui = (short) (ui + 1);
            } else {
                result = true;
                break;
            }
        }
        return result;
    }

    // Builds a 16-bit value; a set top bit of the high byte sets bit 15.
    private int combineBytes(byte high, byte low) {
        int result;
        int h = 0;
        // Both branches give the unsigned value (high & 0xFF) << 8 | (low & 0xFF); e.g. high -127
        // (0x81) and low 2 give 0x8000 | 0x100 | 2 = 33026.
        if ((high & 128) == 0) {
            h = high << 8;
            result = low & 255;
        } else {
            h = (high & 127) << 8 | (low & 255);
            result = 32768;
        }
        return h | result;
    }


    /**
     * Announces the whole-block total (what 4), runs writeChunkSequence from index 0, then posts
     * failure (3) or completion (2); null data goes straight to completion.
     */
    private void sendData(byte[] data, PeripheralDevice device, cn.com.heaton.blelibrary.ble.BleManager bleDevice) {
        if (data != null) {
            handler.obtainMessage(4, data.length / 16, 0, sessionIndex).sendToTarget();
            sending = true;
            if (!writeChunkSequence(device, bleDevice, data, 0)) {
                sending = false;
                handler.obtainMessage(3, sessionIndex).sendToTarget();
            } else {
                sending = false;
                handler.obtainMessage(2, sessionIndex).sendToTarget();
            }
        } else {
            handler.obtainMessage(2, sessionIndex).sendToTarget();
        }
    }

    /**
     * Runs the two phases queued by startSending. hashData goes through transmit, then highData
     * follows through writeChunkSequence, numbered after pendingCount, but only if transmit
     * returned with paused set.
     */
    private void sendWithResponse(byte[] hashData, PeripheralDevice device, cn.com.heaton.blelibrary.ble.BleManager bleDevice, int sum, byte[] highData) {
        boolean result = false;
        if (hashData != null) {
            result = transmit(device, bleDevice, hashData, sum);
        } else {
            // With no first phase this acts as if pause() had been signalled, so the second phase
            // runs at once.
            this.paused = true;
            result = true;
        }
        if (result) {
            // If resume() released transmit, paused is false here, and neither a second phase nor
            // a completion message follows.
            if (this.paused) {
                this.paused = false;
                if (highData != null) {
                    sending = true;
                    if (!writeChunkSequence(device, bleDevice, highData, pendingCount)) {
                        handler.obtainMessage(3, sessionIndex).sendToTarget();
                    } else {
                        handler.obtainMessage(2, sessionIndex).sendToTarget();
                    }
                } else {
                    handler.obtainMessage(2, sessionIndex).sendToTarget();
                }
            }
        } else {
            handler.obtainMessage(3, sessionIndex).sendToTarget();
        }
        sending = false;
    }

    /**
     * Sums the bytes read as unsigned, e.g. {-1, 1} gives 255 + 1 = 256.
     */
    private int checksum(byte[] data) {
        int sum = 0;
        for (byte item : data) {
            sum += item;
            if (item < 0) {
                sum += 256;
            }
        }
        return sum;
    }

    @Override
    public void onResponse(byte[] key) {
        if (key.length < 4) {
            return;
        }
        // Failure is reported only while a writeChunkSequence phase has sending set.
        if (sending && key[0] == 4 && key[1] == -94 && key[3] == 1) {
            handler.obtainMessage(3, sessionIndex).sendToTarget();
        }
    }

    /**
     * In mode 1, this first fills the shared CommandCodec.frame with the offset byte, the checksum
     * and the length (both high byte first), sends it and waits for a signal. It then writes the
     * data with writeChunks and, if that succeeds, waits again.
     */
    public boolean transmit(PeripheralDevice device, cn.com.heaton.blelibrary.ble.BleManager bleDevice, byte[] data, int offset) {
        if (AimConfig.mode == 1) {
            int crc = checksum(data);
            CommandCodec.frame[3] = (byte) offset;
            CommandCodec.frame[4] = (byte) (crc >> 8);
            CommandCodec.frame[5] = (byte) crc;
            CommandCodec.frame[6] = (byte) (data.length >> 8);
            CommandCodec.frame[7] = (byte) data.length;
            synchronized (this) {
                // Cleared before the send so that a signal left from an earlier exchange cannot
                // release this wait.
                signalled = false;
            }
            bleDevice.getService().sendBleData(device.getAddress(), CommandCodec.pack(CommandCodec.frame));
            synchronized (this) {
                try {
                    while (!signalled) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        synchronized (this) {
            // Cleared again so the signal for the command frame does not also release the wait
            // after the data.
            signalled = false;
        }
        boolean result = writeChunks(device, bleDevice, data);
        if (result) {
            synchronized (this) {
                try {
                    while (!signalled) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public int getSessionIndex() {
        return sessionIndex;
    }


    /**
     * Wakes a waiter in transmit; because paused is cleared, sendWithResponse stops after its
     * first phase.
     */
    public void resume() {
        synchronized (this) {
            this.paused = false;
            signalled = true;
            notify();
        }
    }

    public void pause() {
        synchronized (this) {
            this.paused = true;
            signalled = true;
            notify();
        }
    }

    /**
     * Queues sendData on the worker thread and returns at once.
     */
    public void sendAsync(PeripheralDevice device, cn.com.heaton.blelibrary.ble.BleManager bleDevice, byte[] data) {
        executor.execute(() -> sendData(data, device, bleDevice));
    }

    public void setSessionIndex(int sessionIndex) {
        this.sessionIndex = sessionIndex;
    }

    public void prepare(byte[] data) {
        // Posts the frame total that writeChunks would send, e.g. 33 bytes give 3.
        int count = data.length % 16 == 0 ? data.length / 16 : (data.length / 16) + 1;
        handler.obtainMessage(4, count, 0, sessionIndex).sendToTarget();
    }

    /**
     * Resets both counts and posts their sum as the total, with data counted in whole blocks and
     * highData rounded up. It then queues sendWithResponse with highData as the transmitted first
     * phase and data as the second.
     */
    public void startSending(PeripheralDevice device, cn.com.heaton.blelibrary.ble.BleManager bleDevice, byte[] data, byte[] highData, int prefix) {
        pendingCount = 0;
        dataCount = 0;
        if (highData != null) {
            pendingCount = highData.length % 16 == 0 ? highData.length / 16 : (highData.length / 16) + 1;
        }
        if (data != null) {
            dataCount = data.length / 16;
        }
        handler.obtainMessage(4, dataCount + pendingCount, 0, sessionIndex).sendToTarget();
        executor.execute(() -> sendWithResponse(highData, device, bleDevice, prefix, data));
    }

}
