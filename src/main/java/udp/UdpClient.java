/*
 * Wraps a client whose calls return 1 on success, turning any other result into IOException for
 * connect and into UdpException for send and startHeart.
 */
package udp;

import com.pelriren.geekgamer.Interface.IUdpReceiver;

import com.epoll.EpollClientImpl;

import java.io.IOException;

import exception.UdpException;

public class UdpClient {
    private EpollClientImpl client;

    /**
     * The receive port and receiver are passed straight to the wrapped client.
     */
    public UdpClient(int receivePort, IUdpReceiver udpReceiver){
        client = new EpollClientImpl(receivePort, udpReceiver);
    }

    public void connect(String ip,int port) throws IOException {
        int connect = client.connect(ip,port);
        if(connect != 1){
            throw new IOException("udp connect failed");
        }
    }

    public void send(byte floorId, byte[] bytes) throws UdpException {
        int flag = client.sendData(floorId, bytes);
        if(flag != 1){
          throw new UdpException("the udp remote device is closed");
        }
    }

    /**
     * The argument is passed unchanged to the client's startHeart.
     */
    public void startHeart(int i) throws UdpException {
        int flag = client.startHeart(i);
        if(flag != 1){
            throw new UdpException("the udp remote device is closed");
        }
    }
}
