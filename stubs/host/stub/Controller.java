package stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

/**
 * Stand-in for the game controller's firmware, whatever the link: it keeps every frame the app
 * writes, answers the handshake and the queries, takes a config write (head, name, key frames,
 * end) checking its CRC, takes a Bluetooth chip update, and sends key, mode and pointer frames
 * when a run asks. The link subclasses carry the frames.
 */
public abstract class Controller {
    public final String model;
    public final String firmware;
    /** Every frame the app wrote, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    public volatile int deviceType = 1;
    public volatile int workMode = 1;
    public volatile int handleSide = 1;
    public volatile boolean activated = true;
    public volatile int flags;
    /** The work modes the controller offers, a bit each (direct, mapping, Bluetooth). */
    public volatile int modes = 7;
    /** The Bluetooth name the app last gave the controller. */
    public volatile String name;
    /** CRC of the stored config, 0 while none is stored. */
    public volatile int storedCrc;
    /** The key frames of the last config stored. */
    public final List<byte[]> storedKeys = new CopyOnWriteArrayList<>();

    /** The last firmware image the app sent to the Bluetooth chip in full, or null. */
    public volatile byte[] updatedImage;
    /** The firmware bank the Bluetooth chip runs; an update fills the other one. */
    public volatile char bank = 'B';
    /** Whether the MCU's own update, once the app asks for it, succeeds. */
    public volatile boolean mcuUpdates = true;
    private int otaSum;
    private int otaLength;
    private final ByteArrayOutputStream otaImage = new ByteArrayOutputStream();
    protected final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final List<byte[]> pendingKeys = Collections.synchronizedList(new java.util.ArrayList<>());
    private int pendingCrc;
    /** True where the app sends the config head alone, with no name frame (the USB writer). */
    protected boolean headAlone;

    protected Controller(String model, String firmware) {
        this.model = model;
        this.firmware = firmware;
    }

    /** Carries one frame from the controller to the app. */
    protected abstract void transmit(byte[] frame);

    /** What the app wrote, one write at a time. */
    protected void take(byte[] data) {
        if (otaLength > 0 && !(data.length == 9 && data[0] == (byte) 0xA5 && data[2] == 0x24)) {
            otaImage.write(data, 0, data.length);
            received.add(data);
            return;
        }
        int i = 0;
        while (i + 2 < data.length && data[i] == (byte) 0xA5 && (data[i + 1] & 0xFF) >= 4
                && i + (data[i + 1] & 0xFF) <= data.length) {
            int n = data[i + 1] & 0xFF;
            byte[] frame = new byte[n];
            System.arraycopy(data, i, frame, 0, n);
            received.add(frame);
            answer(frame);
            i += n;
        }
        if (i == 0) {
            received.add(data);
        }
    }

    private void answer(byte[] f) {
        int id = f[2] & 0xFF;
        switch (id) {
            case 0x01: // handshake: the controller reports its version, then its information
            case 0x0B: // end of the USB start sequence: the same report
                sendVersion();
                sendDeviceInfo();
                break;
            case 0x03: // version query
                sendVersion();
                break;
            case 0x04: // mode query
                send(0x04, new byte[] {(byte) workMode});
                break;
            case 0x05: // stored config query
                send(0x05, be32(storedCrc));
                break;
            case 0x0A: // mode flags
                flags = f[3] & 0xFF;
                send(0x0A, new byte[] {(byte) flags});
                break;
            case 0x0C: // switch the work mode, then report the new information
                workMode = f[3];
                sendDeviceInfo();
                break;
            case 0xE5: // rename (subtype 1, then the name)
                if (f[3] == 1) {
                    name = new String(f, 4, f.length - 5, StandardCharsets.UTF_8);
                }
                break;
            case 0x10: // handle side
                handleSide = f[3];
                sendDeviceInfo();
                break;
            case 0x23: // Bluetooth chip update: length (4 bytes, little-endian), then the raw image
                otaLength = (f[3] & 0xFF) | (f[4] & 0xFF) << 8 | (f[5] & 0xFF) << 16 | (f[6] & 0xFF) << 24;
                otaSum = f[7] & 0xFF;
                otaImage.reset();
                break;
            case 0x24: // its end: the image is taken when the whole length arrived and its sum matches
                int sum = 0;
                for (byte b : otaImage.toByteArray()) {
                    sum += b & 0xFF;
                }
                boolean complete = otaImage.size() == otaLength && (sum & 0xFF) == otaSum;
                if (complete) {
                    updatedImage = otaImage.toByteArray();
                }
                otaLength = 0;
                send(0x24, new byte[] {(byte) (complete ? 0 : 1)});
                break;
            case 0x81: // enter the update: the chip restarts as its update target
                enterUpdateMode();
                break;
            case 0x82: // the MCU updates itself and reports the result (1 done, 2 failed)
                send(0x80, new byte[] {(byte) (mcuUpdates ? 1 : 2)});
                break;
            case 0x84: // update status, on the update channel: ready, and the bank the chip runs
                transmitUpdate(frame(0x00, new byte[] {0, (byte) bank}));
                break;
            case 0xC0: // config head (20 bytes; the short 0xC0 is part of the USB start sequence)
                if (f.length != 20) {
                    break;
                }
                pendingKeys.clear();
                pendingCrc = ((f[6] & 0xFF) << 24) | ((f[7] & 0xFF) << 16) | ((f[8] & 0xFF) << 8) | (f[9] & 0xFF);
                if (headAlone) {
                    sendLoadStep(1);
                }
                break;
            case 0xC1: // config name: the head is complete, ask for the keys
                sendLoadStep(1);
                break;
            case 0xC2:
                pendingKeys.add(f);
                break;
            case 0xC3: // end: store the keys when they match the head's CRC
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                synchronized (pendingKeys) {
                    for (byte[] k : pendingKeys) {
                        body.write(k, 0, k.length);
                    }
                }
                body.write(f, 0, f.length);
                CRC32 crc = new CRC32();
                crc.update(body.toByteArray());
                if ((int) crc.getValue() == pendingCrc) {
                    storedKeys.clear();
                    storedKeys.addAll(pendingKeys);
                    storedCrc = pendingCrc;
                    sendLoadStep(2);
                } else {
                    sendLoadStep(4);
                }
                break;
            default:
                break;
        }
    }

    private static byte[] be32(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    public void sendDeviceInfo() {
        byte[] name = model.getBytes(StandardCharsets.US_ASCII);
        byte[] d = new byte[11 + name.length];
        d[0] = (byte) deviceType;
        d[1] = (byte) workMode;
        d[3] = (byte) flags;
        d[5] = (byte) modes;
        d[9] = (byte) (activated ? 1 : 0);
        d[10] = (byte) handleSide;
        System.arraycopy(name, 0, d, 11, name.length);
        send(0x01, d);
    }

    public void sendVersion() {
        byte[] text = firmware.getBytes(StandardCharsets.US_ASCII);
        byte[] v = new byte[1 + text.length];
        v[0] = 1;
        System.arraycopy(text, 0, v, 1, text.length);
        send(0x03, v);
    }

    public void sendLoadStep(int step) {
        send(0x07, new byte[] {(byte) step});
    }

    /** A key: type (0 function, 1 normal, 2 mouse, 3 gamepad), HID code, pressed or released. */
    public void sendKey(int type, int code, boolean pressed) {
        send(0x00, new byte[] {(byte) type, (byte) (code >> 8), (byte) code, (byte) (pressed ? 1 : 0)});
    }

    /** A pointer frame: type (4 pointer, 0 hide), y and x in 0..4095. */
    public void sendPointer(int type, int y, int x) {
        send(0xB3, new byte[] {(byte) type, (byte) (y >> 8), (byte) y, (byte) (x >> 8), (byte) x});
    }

    public void sendSignal(int signal) {
        send(0xB8, new byte[] {(byte) signal});
    }

    /** Restarts as the update target; a link with one advertises it. */
    protected void enterUpdateMode() {
    }

    /** Carries one frame on the update channel; the link's own by default. */
    protected void transmitUpdate(byte[] frame) {
        transmit(frame);
    }

    /** Sends one frame (0xA5, length, id, data, checksum) to the app. */
    public void send(int id, byte[] data) {
        transmit(frame(id, data));
    }

    private static byte[] frame(int id, byte[] data) {
        byte[] f = new byte[4 + data.length];
        f[0] = (byte) 0xA5;
        f[1] = (byte) f.length;
        f[2] = (byte) id;
        System.arraycopy(data, 0, f, 3, data.length);
        int sum = 0;
        for (int i = 0; i < f.length - 1; i++) {
            sum += f[i] & 0xFF;
        }
        f[f.length - 1] = (byte) sum;
        return f;
    }

    /** The last frame the app wrote with this command id, or null. */
    public byte[] last(int id) {
        byte[] found = null;
        for (byte[] f : received) {
            if (f.length > 2 && (f[2] & 0xFF) == id) {
                found = f;
            }
        }
        return found;
    }

    /** True once the app has written a frame with this command id. */
    public boolean got(int id) {
        return last(id) != null;
    }
}
