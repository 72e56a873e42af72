package tools;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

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

    /** USB debugging's security settings (input injection, persist.security.adbinput). */
    public boolean isUsbDebuggingSecureEnabled() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Runtime.getRuntime().exec("getprop persist.security.adbinput").getInputStream()))) {
            return "1".equals(in.readLine());
        } catch (IOException e) {
            return false;
        }
    }
}
