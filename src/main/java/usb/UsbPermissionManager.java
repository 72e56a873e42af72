package usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.Vector;

/**
 * Asks for the user's permission to use a USB device; the answer comes back to USBReceiver as
 * the app's own USB_PERMISSION broadcast.
 */
public class UsbPermissionManager {
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static UsbPermissionManager instance;
    private Context context;

    public static synchronized UsbPermissionManager getInstance() {
        if (instance == null) {
            instance = new UsbPermissionManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean hasPermission(UsbManager manager, UsbDevice device) {
        return manager.hasPermission(device);
    }

    public void requestPermission(UsbManager manager, UsbDevice device, Context context) {
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
    }

    /** The attached devices. */
    public Vector<UsbDevice> getDevices(UsbManager manager) {
        return new Vector<>(manager.getDeviceList().values());
    }
}
