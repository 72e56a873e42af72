/*
 * Checks the controller command framing. A frame starts with HEAD, its second byte holds the total
 * length, and its last byte is the low byte of the unsigned sum of every byte before it. The tests
 * check pack, every public static frame or template in CommandCodec and BKPacketBuilder, a toggled
 * touch state, and the GameConfig string round trip.
 */
package x2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

import app.common.GameConfig;

public class ProtocolFramingTest {
    private static void assertFramed(String name, byte[] frame) {
        assertEquals(name, CommandCodec.HEAD, frame[0]);
        assertEquals(name, frame.length, frame[1] & 0xFF);
        assertEquals(name, CommandCodec.checksum(frame, frame.length - 1), frame[frame.length - 1]);
    }

    @Test
    public void packAppendsTheLowByteOfTheUnsignedSum() {
        // 0xA5 + 0x06 + 0x0A + 0xFF + 0x10 = 0x1C4, so the appended checksum is 0xC4; the length
        // byte 6 already counts the checksum still to be added.
        byte[] packed = CommandCodec.pack(new byte[] {(byte) 0xA5, 6, 0x0A, (byte) 0xFF, 0x10});
        assertArrayEquals(new byte[] {(byte) 0xA5, 6, 0x0A, (byte) 0xFF, 0x10, (byte) 0xC4}, packed);
        assertArrayEquals(CommandCodec.pack(CommandCodec.frame), BKPacketBuilder.build(CommandCodec.frame));
    }

    @Test
    public void everyReadyFrameIsWellFormedAndEveryTemplatePacksToOne() throws Exception {
        for (Class<?> type : new Class<?>[] {CommandCodec.class, BKPacketBuilder.class}) {
            for (Field field : type.getFields()) {
                if (field.getType() != byte[].class || !Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                byte[] value = (byte[]) field.get(null);
                // A field whose length byte equals its own length is treated as a finished frame;
                // any other field is a template that pack must turn into one.
                byte[] frame = value[1] == value.length ? value : CommandCodec.pack(value);
                assertFramed(type.getSimpleName() + "." + field.getName(), frame);
            }
        }
        assertEquals(20, CommandCodec.pack(CommandCodec.template).length);
    }

    @Test
    public void rotationToggleKeepsTheChecksumInStep() {
        byte[] state = CommandCodec.touchState.clone();
        // The frame stays valid only when the change to byte 3 adds 1 to the sum and byte 5 is the
        // checksum that takes up that 1.
        state[3] = 1;
        ++state[5];
        assertFramed("touchState", state);
    }

    @Test
    public void gameConfigRoundTripsThroughItsString() {
        GameConfig config = new GameConfig();
        config.packageName = "com.example.game";
        config.configId = 0x40000001;
        config.name = "My \"layout\"";
        // Parsing the output of toString must rebuild a config that prints the same, even with
        // quotes in the name.
        GameConfig back = new GameConfig(config.toString());
        assertEquals(config.toString(), back.toString());
        assertEquals(false, new GameConfig("not a config").valid);
        // The handshake frame has length 4, and its checksum is 0xA5 + 0x04 + 0x01 = 0xAA.
        assertEquals("A5 04 01 AA", HexUtil.toHexString(CommandCodec.handshakeCmd));
    }
}
