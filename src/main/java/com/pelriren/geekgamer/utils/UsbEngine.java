/*
 * Talks to a USB HID controller in host mode. connect either asks for permission or opens the
 * device, claims a HID interface with an IN and an OUT endpoint, and starts a UsbReader thread.
 * The reader loops over asyncReceive, trims each 64-byte frame to the length held in its second
 * byte, and passes it to the callback on a single-thread executor. connect then blocks in wait on
 * this engine until another thread notifies it, after which it stops the reader and releases the
 * device. Sends go out as bulk transfers on the OUT endpoint under the UsbEngine.class lock.
 */
package com.pelriren.geekgamer.utils;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.SystemClock;

import c3.Logger;

import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import usb.UsbPermissionManager;

import x2.HexUtil;
import config.AppConfig;

public class UsbEngine {

    public final String logTag = "UsbEngine";

    public UsbManager usbManager;
    public UsbDevice device;
    public Context context;
    public AccessoryEngine.AccessoryCallback callback;
    public UsbDeviceConnection connection;
    public UsbInterface usbInterface;
    public UsbEndpoint inEndpoint = null;
    public UsbEndpoint outEndpoint = null;
    public UsbRequest request;
    public Thread readThread;
    /**
     * One worker thread keeps onDataReceived calls in frame order and off the reader thread.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    public UsbEngine(Context context, AccessoryEngine.AccessoryCallback callback) {
        this.context = context;
        this.callback = callback;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbPermissionManager.getInstance().init(this.context);
    }

    private boolean openPort(UsbManager usbManager, UsbDevice device) {
        usbInterface = null;
        // Interfaces are scanned from the highest index down, so the highest-numbered matching
        // interface wins.
        for (int iIf = device.getInterfaceCount() - 1; iIf >= 0; --iIf) {
            UsbInterface usb_interface = device.getInterface(iIf);
            Logger.info(logTag, "openPort: " + iIf + ", class = " + usb_interface.getInterfaceClass() + ", protocol = "
                    + usb_interface.getInterfaceProtocol() + ", subClass = " + usb_interface.getInterfaceSubclass()
                    + ", getName = " + usb_interface.getName() + ", describeContents = "
                    + usb_interface.describeContents() + ", getAlternateSetting = "
                    + usb_interface.getAlternateSetting());

            // Only HID interfaces with subclass 0 and protocol 0 are candidates.
            if (usb_interface.getInterfaceClass() == UsbConstants.USB_CLASS_HID
                    && usb_interface.getInterfaceSubclass() == 0
                    && usb_interface.getInterfaceProtocol() == 0) {
                // Endpoints are reset for each candidate so a partial match from an earlier
                // interface cannot carry over into this one.
                inEndpoint = null;
                outEndpoint = null;

                for (int iEndpoint = 0; iEndpoint < usb_interface.getEndpointCount(); ++iEndpoint) {
                    UsbEndpoint point = usb_interface.getEndpoint(iEndpoint);
                    Logger.info(logTag, "openPort: " + iEndpoint + ", " + point.toString());

                    // If an interface has several endpoints in one direction, the last one listed
                    // is kept.
                    if (point.getDirection() == UsbConstants.USB_DIR_IN) {
                        inEndpoint = point;
                        Logger.info(logTag, "openPort: usbEndpointIn exist");
                    } else if (point.getDirection() == UsbConstants.USB_DIR_OUT) {
                        outEndpoint = point;
                        Logger.info(logTag, "openPort: usbEndpointOut exist");
                    }
                }

                if (inEndpoint != null && outEndpoint != null) {
                    usbInterface = usb_interface;
                    Logger.info(logTag, "openPort: get interface and in/out endpoint success.");
                    break;
                }

            }
        }

        if (usbInterface == null || inEndpoint == null || outEndpoint == null) {
            Logger.info(logTag, "openPort: get interface or in/out endpoint failed !!!");
            return false;
        }

        if (UsbPermissionManager.getInstance().hasPermission(usbManager, device)) {

            connection = usbManager.openDevice(device);

            if (connection == null) {
                Logger.error(logTag, "openPort: openDevice failed !!!");
                return false;
            }

            // Claiming with force true detaches a kernel driver bound to the interface if needed.
            // On failure the connection is closed before returning false.
            if (!connection.claimInterface(usbInterface, true)) {
                connection.close();
                Logger.error(logTag, "openPort: claimInterface failed !!!");
                return false;
            }
        } else {
            Logger.error(logTag, "openPort: no permission !!!");
        }

        return true;
    }

    /**
     * Blocks until an IN transfer completes, then copies up to datas.length bytes into datas.
     * Returns 0 on success and -1 when initialize or queue keeps failing or the wait fails. The request is reused
     * across calls and created only when null.
     */
    public int asyncReceive(byte[] datas) {

        int usbEndpointOutMax, usbEndpointInMax;
        usbEndpointOutMax = outEndpoint.getMaxPacketSize();
        usbEndpointInMax = inEndpoint.getMaxPacketSize();

        Logger.info(logTag, "AsyncReceiveMessage: outMax = " + usbEndpointOutMax);
        Logger.info(logTag, "AsyncReceiveMessage: inMax = " + usbEndpointInMax);

        // A fresh buffer sized to the IN endpoint's max packet is allocated on every call, while
        // the request object is reused.
        ByteBuffer byteBuffer = ByteBuffer.allocate(usbEndpointInMax);

        int waitCount = 0;
        if (request == null) {
            request = new UsbRequest();
            while (true) {
                // initialize is tried up to 7 times, 20 ms apart. After the seventh failure
                // request is reset to null so the next call starts over.
                if (!request.initialize(connection, inEndpoint)) {
                    ++waitCount;
                    if (waitCount > 6) {
                        Logger.info(logTag, "AsyncReceiveMessage: usbRequest.initialize timeout !!!");
                        request = null;
                        return -1;
                    }
                    SystemClock.sleep(20L);
                    continue;
                }
                break;
            }
        }

        // 入队重试计数接续初始化时已用掉的次数
        int queueCount = waitCount;
        // With a reused request queueCount starts at 0, so 11 queue failures end the call. After
        // e.g. 3 failed initializations it starts at 3, and 8 failures end it.
        while (true) {
            if (!request.queue(byteBuffer, usbEndpointInMax)) {
                ++queueCount;

                if (queueCount > 10) {
                    Logger.info(logTag, "AsyncReceiveMessage: usbRequest.queue timeout !!!");
                    return -1;
                }

                SystemClock.sleep(20L);
                continue;
            }
            break;
        }

        Logger.info(logTag, "AsyncReceiveMessage: now to usbConnection.requestWait.");
        // requestWait blocks until any request on the connection completes, and a different
        // request completing is treated as a failure.
        if (connection.requestWait() != request) {
            return -1;
        }
        Logger.info(logTag, "AsyncReceiveMessage: After requestWait.");

        // The whole buffer is copied whatever the actual transfer length. For example, with a
        // 64-byte max packet and a 64-byte datas all 64 bytes are copied, and the caller decides
        // the frame length.
        System.arraycopy(byteBuffer.array(), 0, datas, 0, Math.min(byteBuffer.capacity(), datas.length));
        return 0;
    }

    public void connect(UsbDevice device) {
        Logger.info(logTag, "connect: Enter.");

        if (device == null) {
            Logger.info(logTag, "connect: device is null !!!");
        } else {
            // Without permission, connect only requests it and returns without opening; a later
            // call is needed after the grant.
            if (!UsbPermissionManager.getInstance().hasPermission(usbManager, device)) {
                UsbPermissionManager.getInstance().requestPermission(usbManager, device, context);
                Logger.info(logTag, "connect: No permission, now to request. productId =  " + device.getProductId());
            } else {
                // hostMode keeps a second session from opening while one is active; USBReceiver
                // clears it on detach.
                if (!AppConfig.hostMode) {
                    boolean isOpenPort = openPort(usbManager, device);
                    Logger.info(logTag, "connect: openPort-> " + isOpenPort);

                    if (isOpenPort) {
                        AppConfig.hostMode = true;
                        AppConfig.deviceOpen = true;
                        this.device = device;
                        UsbReader readThread = new UsbReader();

                        this.readThread = new Thread(readThread);
                        this.readThread.start();
                        Logger.info(logTag, "connect: RWThread started.");

                        // Waits until the reader thread is running, plus 10 ms, before reporting
                        // onConnected.
                        while (!this.readThread.isAlive()) {
                            SystemClock.sleep(5L);
                        }
                        SystemClock.sleep(10L);

                        Logger.info(logTag,
                                "connect: RWThread isAlive, now to callback.onConnectionEstablished.");

                        callback.onConnected(null, device);

                        Logger.info(logTag, "connect: execute write.");

                        // Blocks the calling thread for the whole session until USBReceiver's
                        // detach handler notifies this engine.
                        synchronized (this) {
                            try {
                                wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Clearing running ends the reader loop at its next check; after that the
                        // interface is released and the connection closed.
                        readThread.running = false;
                        connection.releaseInterface(usbInterface);
                        connection.close();
                    } else {
                        Logger.info(logTag, "connect: openPort failed !!!");
                    }
                } else {
                    Logger.error(logTag, "connect: !!! VariableData.isHostMode = " + AppConfig.hostMode);
                }
            }
        }

        Logger.info(logTag, "connect: Exit.");
    }

    public void start(UsbDevice device) {
        // Dropped while AppConfig.busy is set; no retry is scheduled here.
        if (AppConfig.busy)
            return;
        connect(device);
    }

    public Vector<UsbDevice> getDevices() {
        return UsbPermissionManager.getInstance().getDevices(usbManager);
    }

    public int sendMultiPackage(byte[][] messages) {
        // An empty array returns 0; otherwise the result is that of the last transfer attempted.
        int result = 0;
        synchronized (UsbEngine.class) {
            for (byte[] message : messages) {
                Logger.info(logTag, "sendMultiPackage: " + HexUtil.toHexString(message));
                // Each packet gets a 500 ms timeout and a 20 ms gap. The loop stops at the first
                // transfer whose result differs from the packet length, e.g. -1 on failure, and
                // returns that result.
                result = connection.bulkTransfer(outEndpoint, message, message.length, 500);
                if (result != message.length)
                    break;
                SystemClock.sleep(20L);
            }
        }
        return result;
    }

    public int sendPackage(byte[] message) {
        Logger.info(logTag, "sendPackage " + HexUtil.toHexString(message));
        synchronized (UsbEngine.class) {
            // Returns the bulkTransfer result, a byte count or a negative value on failure, after
            // a 20 ms pause that also spaces out consecutive sends.
            int result = connection.bulkTransfer(outEndpoint, message, message.length, 500);
            SystemClock.sleep(20L);
            return result;
        }
    }

    class UsbReader implements Runnable {
        /**
         * Cleared by connect when the session ends; the loop also stops when AppConfig.hostMode is
         * false.
         */
        public boolean running = true;

        private void dispatch(byte[] data) {

            callback.onDataReceived(data);
        }

        @Override
        public void run() {
            while (AppConfig.busy) {
                SystemClock.sleep(100L);
            }

            // Reused for every frame; asyncReceive copies up to 64 bytes into it.
            byte[] data = new byte[64];
            while (true) {
                if (!(this.running && AppConfig.hostMode))
                    break;
                Logger.info(logTag, "AsyncReceiveMessage 遍历执行中");

                int status = asyncReceive(data);
                Logger.info(logTag, "AsyncReceiveMessage status = " + status);

                // A failed receive is retried at once, with no delay.
                if (status == -1) {
                    Logger.error(logTag, "AsyncReceiveMessage 接收数据出现异常");
                    continue;
                }

                // The second byte is the frame length counted from byte 0. As a signed byte,
                // values above 127 read as negative and are rejected, so only 0 to 64 pass.
                byte length = data[1];
                if (length < 0 || length > data.length) {
                    Logger.error(logTag, "AsyncReceiveMessage 数据长度异常: " + length);
                    continue;
                }
                // For example, data[1] equal to 8 yields data[0] through data[7]. A fresh array
                // per frame keeps queued dispatches independent of the reused buffer.
                byte[] receivedArray = new byte[length];

                System.arraycopy(data, 0, receivedArray, 0, receivedArray.length);
                Logger.info(logTag, "AsyncReceiveMessage接收的数组 转化后为 " + HexUtil.toHexString(receivedArray));

                executor.execute(() -> dispatch(receivedArray));
            }

            // Dropping the request makes the next asyncReceive initialize a new one for whatever
            // connection is open then.
            request = null;
            Logger.error(logTag, "UsbRunnable: Exit.");
        }
    }
}
