package x2;

public final class HexUtil {
    private HexUtil() {
    }

    /** "A5 04 01 AA" for {0xA5, 0x04, 0x01, 0xAA}; "" for null. */
    public static String toHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
