/*
 * Sets the display cutout mode on window params; callers do so only on Android 9 or later.
 */
package app.overlay;

import android.view.WindowManager;

public final class WindowLayoutUtils {
    public static void setCutoutMode(WindowManager.LayoutParams layoutParams, int cutoutMode) {
        layoutParams.layoutInDisplayCutoutMode = cutoutMode;
    }
}
