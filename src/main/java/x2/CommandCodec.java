package x2;

/**
 * The controller protocol's frames. A frame is
 * {@code 0xA5, total length (checksum included), command id, data..., checksum}, where the
 * checksum is the low byte of the unsigned sum of all bytes before it. The frames below that are
 * sent as they are carry their checksum already; the ones the callers change in place are sent
 * through {@link #pack}, which appends it.
 */
public final class CommandCodec {
    private CommandCodec() {
    }

    public static final byte HEAD = (byte) 0xA5;

    // Command ids, byte 2 of a frame
    public static final byte HANDSHAKE = 0x01;
    public static final byte STATUS = 0x02;
    public static final byte VERSION_QUERY = 0x03;
    public static final byte MODE_QUERY = 0x04;
    public static final byte CONFIG_QUERY = 0x05;
    public static final byte LOAD = 0x06;
    public static final byte RESEND = 0x07;
    public static final byte CLOSE_AI = 0x08;
    public static final byte ROTATION = 0x09;
    public static final byte MODE = 0x0A;
    public static final byte START_END = 0x0B;
    public static final byte KEY = 0x0C;
    public static final byte EDIT = 0x0D;
    public static final byte ADD_CONFIG = 0x0E;
    public static final byte CONFIRM = 0x0F;
    public static final byte HANDLE = 0x10;
    public static final byte BLUETOOTH_SETTINGS = 0x11;
    public static final byte OPEN_MCU_BT = 0x12;
    public static final byte TOUCH = 0x13;
    public static final byte SYNC = 0x14;
    public static final byte START_PREPARE = (byte) 0xB7;
    public static final byte START_MIDDLE = (byte) 0xC0;
    public static final byte START_CONFIG = (byte) 0xD0;
    public static final byte MCU_EVENT = (byte) 0x80;
    public static final byte OTA_HEADER = (byte) 0x86;
    public static final byte OTA_END = (byte) 0x87;
    public static final byte OTA_DATA = (byte) 0x88;
    public static final byte CONFIG_DATA = (byte) 0xE5;

    /** The frame with its checksum appended. */
    public static byte[] pack(byte[] frame) {
        byte[] packed = new byte[frame.length + 1];
        System.arraycopy(frame, 0, packed, 0, frame.length);
        packed[frame.length] = checksum(frame, frame.length);
        return packed;
    }

    /** Low byte of the unsigned sum of the first {@code length} bytes. */
    public static byte checksum(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i] & 0xFF;
        }
        return (byte) sum;
    }

    private static byte[] head(byte id, int dataLength) {
        byte[] frame = new byte[3 + dataLength];
        frame[0] = HEAD;
        frame[1] = (byte) (frame.length + 1);
        frame[2] = id;
        return frame;
    }

    private static byte[] frame(byte id, int... data) {
        byte[] frame = head(id, data.length);
        for (int i = 0; i < data.length; i++) {
            frame[3 + i] = (byte) data[i];
        }
        return pack(frame);
    }

    // Sent as they are
    public static final byte[] handshakeCmd = frame(HANDSHAKE);
    public static final byte[] statusCmd = frame(STATUS);
    public static final byte[] versionQueryCmd = frame(VERSION_QUERY);
    public static final byte[] modeQueryCmd = frame(MODE_QUERY);
    public static final byte[] configQueryCmd = frame(CONFIG_QUERY);
    public static final byte[] loadCmd = frame(LOAD);
    public static final byte[] resendCmd = frame(RESEND);
    public static final byte[] closeAiCmd = frame(CLOSE_AI);
    public static final byte[] rotationCmd = frame(ROTATION, 0, 0);
    public static final byte[] initFrame = frame(ROTATION, 0, 0);
    public static final byte[] syncFrame = frame(SYNC);
    public static final byte[] enterEdit = frame(EDIT, 1);
    public static final byte[] exitEdit = frame(EDIT, 0);
    public static final byte[] addConfigCommand = frame(ADD_CONFIG);
    public static final byte[] confirmCommand = frame(CONFIRM);
    public static final byte[] LEFT_HANDLE = frame(HANDLE, 1);
    public static final byte[] RIGHT_HANDLE = frame(HANDLE, 2);
    public static final byte[] BLUETOOTH_SETTINGS_OPEN = frame(BLUETOOTH_SETTINGS);
    public static final byte[] preCmdB7 = frame(START_PREPARE, 0);
    public static final byte[] cmdB7 = frame(START_PREPARE, 1);
    public static final byte[] cmdIntermediate = frame(START_MIDDLE);
    public static final byte[] cmdD0 = frame(START_CONFIG);
    public static final byte[] cmd0B = frame(START_END);
    public static final byte[] endFrame = frame(OTA_END);
    /** Rotation state {landscape flip, 0}; byte 5 is its checksum, kept in step by the callers. */
    public static final byte[] touchState = frame(ROTATION, 0, 0);
    public static final byte[] rotateFrame = frame(ROTATION, 0, 0);

    // Changed in place by the callers, then packed
    public static final byte[] modeCmd = head(MODE, 1);
    public static final byte[] configFrame = head(MODE, 1);
    public static final byte[] keyCmd = head(KEY, 2);
    public static final byte[] openMcuBtCmd = head(OPEN_MCU_BT, 0);
    public static final byte[] rotatePortrait = head(ROTATION, 2);
    public static final byte[] rotatePortraitFlip = new byte[] {HEAD, 6, ROTATION, 1, 0};
    /** {offset, sum high, sum low, length high, length low} of a firmware chunk. */
    public static final byte[] frame = head(OTA_HEADER, 5);
    /** AI touch command: {type, value, sight on, sight value, 0, then 5 pairs of step and strength}. */
    public static final byte[] template = head(TOUCH, 16);

    /** The touch helper's start command. */
    public static final String minitouchInit = "i 0\n";
}
