/*
 * Shows a full-screen overlay window built from the active_config_dialog layout, placed through
 * the system WindowManager rather than inside an Activity. The constructor inflates the view and
 * builds the window parameters once. After that, show and dismiss add and remove that same view,
 * and each checks the view's parent first, so repeated calls do nothing.
 */
package app.overlay;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
import static android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
import static android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
import static android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;

public class ActiveConfigDialog {
    private View view;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params; //窗口参数

    public ActiveConfigDialog(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        view = View.inflate(context, R.layout.active_config_dialog, null);
        initLayoutParams();
    }

    private void initLayoutParams() {
        params = new WindowManager.LayoutParams();
        int currentAPI = Build.VERSION.SDK_INT;
        GeekGamer.addNotchFlag(params);
        // Cutout mode is only applied from Android P, the level where display cutout modes exist;
        // older levels skip it.
        if (currentAPI >= Build.VERSION_CODES.P)
            WindowLayoutUtils.setCutoutMode(params, LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        // Overlay windows need TYPE_APPLICATION_OVERLAY from Android O on; earlier levels fall
        // back to TYPE_SYSTEM_ERROR.
        if (currentAPI >= Build.VERSION_CODES.O)
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        params.format = PixelFormat.RGBA_8888;
        // The window takes no key focus and is not touch-modal, so key input stays with the app
        // underneath, while FLAG_WATCH_OUTSIDE_TOUCH still reports touches outside the window.
        params.flags = FLAG_NOT_FOCUSABLE |
                FLAG_LAYOUT_INSET_DECOR |
                FLAG_NOT_TOUCH_MODAL |
                FLAG_LAYOUT_IN_SCREEN |
                FLAG_WATCH_OUTSIDE_TOUCH;
        params.gravity = Gravity.CENTER;
        params.width = MATCH_PARENT;
        params.height = MATCH_PARENT;
    }

    public void show() {
        // A parent is present only while the view is attached, so a second show does not add it
        // twice.
        if (view.getParent() == null) {
            windowManager.addView(view, params);
        }
    }

    public void dismiss() {
        if (view.getParent() != null) {
            windowManager.removeView(view);
        }
    }
}
