/*
 * Runs UdpClient against a plain DatagramSocket peer on loopback. It checks that sending fails
 * before connect, that each outgoing datagram is the one-byte id followed by the data, that each
 * incoming datagram reaches the callback split into its first byte and the rest, and that the
 * heartbeat sends a single zero byte.
 */
package udp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import exception.UdpException;

public class UdpClientTest {
    /**
     * Binds an ephemeral port and closes the socket at once, so the returned number is probably
     * free for the client to bind.
     */
    private static int freePort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void sendsAndReceivesFramesOverLoopback() throws Exception {
        BlockingQueue<byte[]> received = new ArrayBlockingQueue<>(4);
        int port = freePort();
        // The callback rejoins the id and the data into one array, so a received frame can be
        // compared whole with what the peer sent.
        UdpClient client = new UdpClient(port, (floorId, data) -> {
            byte[] frame = Arrays.copyOf(new byte[] {floorId}, data.length + 1);
            System.arraycopy(data, 0, frame, 1, data.length);
            received.add(frame);
        });
        // Sending before connect has no peer, so it must throw.
        assertThrows(UdpException.class, () -> client.send((byte) 1, new byte[] {9}));

        try (DatagramSocket peer = new DatagramSocket(0)) {
            // Without this timeout a lost datagram would block receive forever instead of failing
            // the test.
            peer.setSoTimeout(5000);
            client.connect("127.0.0.1", peer.getLocalPort());
            client.send((byte) 3, new byte[] {10, 20});
            DatagramPacket packet = new DatagramPacket(new byte[16], 16);
            peer.receive(packet);
            assertArrayEquals(new byte[] {3, 10, 20}, Arrays.copyOf(packet.getData(), packet.getLength()));

            byte[] reply = {5, 1, 2, 3};
            peer.send(new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(), port));
            // The reply {5, 1, 2, 3} arrives as id 5 with data {1, 2, 3}, which the callback turns
            // back into the same four bytes.
            assertArrayEquals(reply, received.poll(5, TimeUnit.SECONDS));

            // Once the heartbeat starts, the next datagram the peer receives must be the
            // heartbeat, one byte of value 0.
            client.startHeart(20);
            peer.receive(packet);
            assertEquals(1, packet.getLength());
            assertEquals(0, packet.getData()[0]);
        }
    }
}
