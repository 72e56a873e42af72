package x2;

import java.util.Locale;

/**
 * The phone's region and language, from the system locale.
 */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    /** Region code such as "CN" or "US". */
    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /** Language code such as "zh" or "en". */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
