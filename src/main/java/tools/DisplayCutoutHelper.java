package tools;

import android.app.Activity;
import android.os.Build;
import android.view.WindowInsets;

public final class DisplayCutoutHelper {
    private DisplayCutoutHelper() {
    }

    /** The screen has a notch or other cutout. */
    public static boolean isCutoutScreen(Activity activity, WindowInsets insets) {
        return Build.VERSION.SDK_INT >= 28 && insets != null && insets.getDisplayCutout() != null;
    }
}
