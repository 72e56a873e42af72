package com.epoll;

import com.pelriren.geekgamer.Interface.IUdpReceiver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * Stand-in for the vendor's native epoll UDP client, which is not available: a plain Java
 * DatagramSocket bound to the receive port. Each datagram is the floor id byte followed by the
 * data. Calls answer 1 on success and 0 otherwise, as the native client does for UdpClient.
 */
public class EpollClientImpl {
    private final DatagramSocket socket;
    private volatile InetSocketAddress remote;
    private volatile Thread heart;

    public EpollClientImpl(int receivePort, IUdpReceiver receiver) {
        DatagramSocket s;
        try {
            s = new DatagramSocket(receivePort);
        } catch (SocketException e) {
            s = null;
        }
        socket = s;
        if (socket == null) {
            return;
        }
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[2048];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    return;
                }
                if (packet.getLength() > 0 && receiver != null) {
                    receiver.onReceive(buf[0], Arrays.copyOfRange(buf, 1, packet.getLength()));
                }
            }
        }, "udp-receive-" + receivePort);
        reader.setDaemon(true);
        reader.start();
    }

    public int connect(String ip, int port) {
        if (socket == null) {
            return 0;
        }
        InetSocketAddress address = new InetSocketAddress(ip, port);
        if (address.isUnresolved()) {
            return 0;
        }
        remote = address;
        return 1;
    }

    public int sendData(byte floorId, byte[] bytes) {
        InetSocketAddress to = remote;
        if (socket == null || socket.isClosed() || to == null) {
            return 0;
        }
        byte[] frame = new byte[bytes.length + 1];
        frame[0] = floorId;
        System.arraycopy(bytes, 0, frame, 1, bytes.length);
        try {
            socket.send(new DatagramPacket(frame, frame.length, to));
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    /** Sends an empty frame of floor id 0 every intervalMs milliseconds while the link is up. */
    public int startHeart(int intervalMs) {
        if (remote == null || intervalMs <= 0) {
            return 0;
        }
        if (heart == null) {
            heart = new Thread(() -> {
                while (sendData((byte) 0, new byte[0]) == 1) {
                    try {
                        Thread.sleep(intervalMs);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, "udp-heart");
            heart.setDaemon(true);
            heart.start();
        }
        return 1;
    }
}
