/*
 * Asks the package manager for apps that have a main launcher activity and reads their icons and
 * labels.
 */
package app.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.Vector;

/**
 * The phone's launchable apps.
 */
public final class PackageHelper {
    private PackageHelper() {
    }

    /** The launcher entries, without this app's own when excludeSelf is set. */
    public static Vector<ResolveInfo> queryLaunchableApps(Context context, boolean excludeSelf) {
        // ACTION_MAIN with CATEGORY_LAUNCHER matches what a home screen lists; an app with several
        // launcher activities appears once for each of them.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Vector<ResolveInfo> apps = new Vector<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            // Only the package name is compared, so every launcher activity of this app is
            // dropped.
            if (!excludeSelf || !context.getPackageName().equals(info.activityInfo.packageName)) {
                apps.add(info);
            }
        }
        return apps;
    }

    public static Drawable loadIcon(ResolveInfo info, Context context) {
        return info.loadIcon(context.getPackageManager());
    }

    public static String loadLabel(ResolveInfo info, Context context) {
        PackageManager pm = context.getPackageManager();
        // String.valueOf turns the CharSequence label into a String.
        return String.valueOf(info.loadLabel(pm));
    }
}
