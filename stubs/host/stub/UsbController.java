package stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.function.Supplier;

import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the game controller on a USB cable, on Robolectric's USB shadows, either as a HID
 * device of vendor 0x413D with one interrupt endpoint each way, attached with permission granted,
 * or as an Android accessory. As a HID device its frames go to the app as 64-byte reports and come
 * back through the connection the phone opened for the app (handed in by the host). As an
 * accessory it is the far end of a local socket that AccessoryUsbManager opens as the accessory's
 * file. The logic is Controller's; the app sends the config head alone over either.
 */
public class UsbController extends Controller {
    /** The app's end of the accessory link while an accessory controller is attached. */
    static volatile FileDescriptor accessoryLink;

    public final UsbDevice device;
    private final Supplier<UsbDeviceConnection> opened;
    private volatile UsbDeviceConnection connection;
    private SocketChannel accessoryEnd;

    public UsbController(Context context, String model, String firmware, Supplier<UsbDeviceConnection> opened) {
        super(model, firmware);
        headAlone = true;
        this.opened = opened;
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "HID", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {hid});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x413D, 0x2107, 0, 0, 0, "Controller",
                "Controller", "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(serial());
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        start(this::read);
    }

    /** The controller attached as an Android accessory, its permission granted. */
    public UsbController(Context context, String model, String firmware) throws IOException {
        super(model, firmware);
        headAlone = true;
        opened = null;
        device = null;
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            SocketChannel app = SocketChannel.open(server.getLocalAddress());
            accessoryEnd = server.accept();
            accessoryLink = ReflectionHelpers.callInstanceMethod(app, "getFD");
        }
        UsbAccessory accessory = new UsbAccessory("Controller", model, "Controller", firmware, "", serial());
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        shadowOf(usb).grantPermission(accessory);
        start(this::readAccessory);
    }

    private static IUsbSerialReader serial() {
        return new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "1";
            }
        };
    }

    private static void start(Runnable reader) {
        Thread thread = new Thread(reader, "usb-controller");
        thread.setDaemon(true);
        thread.start();
    }

    public boolean linked() {
        return connection != null;
    }

    /**
     * Reads the app's HID writes: it waits for the app to claim the interface, and keeps reading
     * when the app thread that wrote last has ended; a released interface is waited for again.
     */
    private void read() {
        Object released = null;
        try {
            while (true) {
                UsbDeviceConnection c = opened.get();
                Object pipe = c == null ? null : ReflectionHelpers.getField(shadowOf(c), "outgoingDataPipedInputStream");
                if (pipe == null || pipe == released) {
                    Thread.sleep(20);
                    continue;
                }
                connection = c;
                InputStream in = shadowOf(c).getOutgoingDataStream();
                ByteArrayOutputStream pending = new ByteArrayOutputStream();
                byte[] buf = new byte[256];
                while (true) {
                    int n;
                    try {
                        n = in.read(buf);
                    } catch (IOException e) {
                        if ("Pipe closed".equals(e.getMessage())) {
                            break;
                        }
                        // "Write end dead", "Pipe broken": the writing thread ended; another writes next
                        Thread.sleep(20);
                        continue;
                    }
                    if (n < 0) {
                        break;
                    }
                    pending.write(buf, 0, n);
                    takeFrames(pending);
                }
                released = pipe;
            }
        } catch (InterruptedException e) {
            // the run ended
        }
    }

    /** Reads the app's accessory writes. */
    private void readAccessory() {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        ByteBuffer buf = ByteBuffer.allocate(256);
        try {
            while (accessoryEnd.read(buf) >= 0) {
                pending.write(buf.array(), 0, buf.position());
                buf.clear();
                takeFrames(pending);
            }
        } catch (IOException e) {
            // the app closed the link
        }
    }

    /**
     * Takes each whole frame the app's bytes hold, passing over what is no frame (a report's
     * padding, the accessory's heartbeat line ends); a frame cut short stays pending.
     */
    private void takeFrames(ByteArrayOutputStream pending) {
        byte[] data = pending.toByteArray();
        int used = 0;
        while (used < data.length) {
            if (data[used] != (byte) 0xA5) {
                used++;
            } else if (data.length - used >= 2 && data.length - used >= (data[used + 1] & 0xFF)) {
                int len = Math.max(2, data[used + 1] & 0xFF);
                byte[] frame = new byte[len];
                System.arraycopy(data, used, frame, 0, len);
                take(frame);
                used += len;
            } else {
                break;
            }
        }
        pending.reset();
        pending.write(data, used, data.length - used);
    }

    /** Sends the frame as a 64-byte report, once the app has a read waiting on the HID link. */
    @Override
    protected void transmit(byte[] frame) {
        byte[] report = new byte[64];
        System.arraycopy(frame, 0, report, 0, frame.length);
        if (accessoryEnd != null) {
            try {
                ByteBuffer out = ByteBuffer.wrap(report);
                while (out.hasRemaining()) {
                    accessoryEnd.write(out);
                }
            } catch (IOException e) {
                // the app closed the link
            }
            return;
        }
        for (int tries = 0; tries < 250 && connection != null; tries++) {
            try {
                shadowOf(connection).writeIncomingData(report);
                return;
            } catch (IllegalStateException noReadWaiting) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
