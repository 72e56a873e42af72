package util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The app's own package, name and version.
 */
public class AppInfo {
    public final String packageName;
    public final String versionName;
    public final long versionCode;

    private AppInfo(String packageName, String versionName, long versionCode) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    public static AppInfo get(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return new AppInfo(info.packageName, info.versionName, info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return new AppInfo(context.getPackageName(), "", 0);
        }
    }
}
