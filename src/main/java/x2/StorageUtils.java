package x2;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.UUID;

/**
 * Where the app keeps its files (all in its own storage), and the controller's Bluetooth
 * identifiers that the BLE manager is set up with.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    public static final UUID serviceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID writeUuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID notifyUuid = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    public static final String settingName = "";
    public static final String settingAddress = "";
    public static final boolean isSetting = false;
    public static final String[] supportedModels = {"ZJ", "ZN", "CH", "CJ007", "ZYL"};

    /** Root of the configs: the app's external files folder, or its internal one. */
    public static String getStorageRoot(Context context) {
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }

    public static String getFilesPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getDownloadPath(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return (dir != null ? dir : new File(context.getFilesDir(), "download")).getAbsolutePath();
    }
}
