package stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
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
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Supplier;

/**
 * Stand-in for the game controller on a USB cable, on Robolectric's USB shadows: a HID device of
 * vendor 0x413D with one interrupt endpoint each way, attached with permission granted. Frames go
 * to the app as 64-byte reports and come back through the connection the phone opened for the app
 * (handed in by the host); the logic is Controller's.
 */
public class UsbController extends Controller {
    public final UsbDevice device;
    private final Supplier<UsbDeviceConnection> opened;
    private volatile UsbDeviceConnection connection;

    public UsbController(Context context, String model, String firmware, Supplier<UsbDeviceConnection> opened) {
        super(model, firmware);
        this.opened = opened;
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "HID", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {hid});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x413D, 0x2107, 0, 0, 0, "Controller",
                "Controller", "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        Thread reader = new Thread(this::read, "usb-controller");
        reader.setDaemon(true);
        reader.start();
    }

    public boolean linked() {
        return connection != null;
    }

    private void read() {
        try {
            while ((connection = opened.get()) == null) {
                Thread.sleep(20);
            }
            InputStream in = shadowOf(connection).getOutgoingDataStream();
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int n;
            while ((n = in.read(buf)) > 0) {
                pending.write(buf, 0, n);
                byte[] data = pending.toByteArray();
                int used = 0;
                while (data.length - used >= 2 && data.length - used >= (data[used + 1] & 0xFF)) {
                    int len = Math.max(1, data[used + 1] & 0xFF);
                    byte[] frame = new byte[len];
                    System.arraycopy(data, used, frame, 0, len);
                    take(frame);
                    used += len;
                }
                pending.reset();
                pending.write(data, used, data.length - used);
            }
        } catch (IOException | InterruptedException e) {
            // the app closed the link
        }
    }

    /** Sends the frame as a 64-byte report once the app has a read waiting. */
    @Override
    protected void transmit(byte[] frame) {
        byte[] report = new byte[64];
        System.arraycopy(frame, 0, report, 0, frame.length);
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
