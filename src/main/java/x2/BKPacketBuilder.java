package x2;

/**
 * The firmware update commands of the controller's Bluetooth chip, framed as CommandCodec frames.
 */
public final class BKPacketBuilder {
    private BKPacketBuilder() {
    }

    public static final byte ENTER_OTA = (byte) 0x81;
    public static final byte ENTER_MCU_UPDATE = (byte) 0x82;
    public static final byte ENTER_SUB_BT_OTA = (byte) 0x83;
    public static final byte STATUS_REQUEST = (byte) 0x84;
    /** The update's start; its end is 0x24, the same frame with the id one higher. */
    public static final byte OTA_START = (byte) 0x23;

    public static byte[] build(byte[] frame) {
        return CommandCodec.pack(frame);
    }

    private static byte[] head(byte id, int dataLength) {
        byte[] frame = new byte[3 + dataLength];
        frame[0] = CommandCodec.HEAD;
        frame[1] = (byte) (frame.length + 1);
        frame[2] = id;
        return frame;
    }

    public static final byte[] enterOta = build(head(ENTER_OTA, 0));
    public static final byte[] enterMcuUpdate = build(head(ENTER_MCU_UPDATE, 0));
    public static final byte[] statusRequest = build(head(STATUS_REQUEST, 0));
    public static final byte[] enterSubBtOta = head(ENTER_SUB_BT_OTA, 0);
    /** {offset, sum high, sum low, length high, length low} of the firmware file. */
    public static final byte[] fileHeader = head(CommandCodec.OTA_HEADER, 5);
    /** {length, 4 bytes little-endian, then the firmware's byte sum}. */
    public static final byte[] otaStart = head(OTA_START, 5);
}
