package com.pelriren.geekgamer.Interface;

/**
 * Receives the UDP datagrams of a UdpClient: the floor id byte and the bytes after it.
 */
public interface IUdpReceiver {
    void onReceive(byte floorId, byte[] data);
}
