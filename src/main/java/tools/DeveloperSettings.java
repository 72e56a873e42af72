package tools;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

/**
 * The phone's developer options, as the system settings hold them.
 */
public class DeveloperSettings {
    private final ContentResolver resolver;

    private DeveloperSettings(Context context) {
        resolver = context.getContentResolver();
    }

    public static DeveloperSettings get(Context context) {
        return new DeveloperSettings(context);
    }

    public boolean isDeveloperOptionsEnabled() {
        return Settings.Global.getInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }

    public boolean isUsbDebuggingEnabled() {
        return Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, 0) != 0;
    }

    /** USB debugging's security settings (input injection), where the phone has them. */
    public boolean isUsbDebuggingSecureEnabled() {
        return Settings.Global.getInt(resolver, "adb_input_enabled", Settings.Global.getInt(resolver,
                Settings.Global.ADB_ENABLED, 0)) != 0;
    }
}
