package stub;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.RandomAccessFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's UsbManager, whose opened accessory is a plain file: while the accessory controller
 * stand-in is attached, the accessory's file is the app's end of its link, so reads wait for the
 * controller as on a phone.
 */
@Implements(UsbManager.class)
public class AccessoryUsbManager extends ShadowUsbManager {
    @Implementation
    @Override
    protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        ParcelFileDescriptor opened = super.openAccessory(accessory);
        FileDescriptor link = UsbController.accessoryLink;
        if (link != null) {
            RandomAccessFile file = ReflectionHelpers.getField(Shadow.extract(opened), "file");
            ReflectionHelpers.setField(RandomAccessFile.class, file, "fd", link);
        }
        return opened;
    }
}
