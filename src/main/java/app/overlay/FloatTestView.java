/*
 * Holds a full-screen, non-focusable overlay inflated from floatview_testview, containing a
 * MultiPointView and a close area. The owning Service constructs it, may attach a close listener,
 * then calls show() to reset the MultiPointView and add the window, and hide() to remove it. Both
 * calls only print WindowManager exceptions.
 */
package app.overlay;

import android.app.Service;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamer.widget.MultiPointView;

public class FloatTestView {
    private View closeView;
    private MultiPointView multiPointView;
    private View rootView;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;

    /**
     * The Service supplies both the WindowManager and the inflater; inflating with a null parent
     * leaves sizing to the window LayoutParams built below.
     */
    public FloatTestView(Service service) {
        windowManager = (WindowManager) service.getSystemService(
            Context.WINDOW_SERVICE);
        rootView = LayoutInflater.from(service).inflate(
            R.layout.floatview_testview, null);
        multiPointView = rootView.findViewById(R.id.multi_point_view);
        closeView = rootView.findViewById(R.id.rl_close);
        initLayoutParams();
    }

    private void initLayoutParams() {
        layoutParams = new WindowManager.LayoutParams();
        int sdkInt = Build.VERSION.SDK_INT;
        GeekGamer.addNotchFlag(layoutParams);
        // Short-edges cutout mode exists only from API 28.
        if (sdkInt >= 28) {
            WindowLayoutUtils.setCutoutMode(layoutParams,
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
        //设置气泡window type属性
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        // The window is not focusable, so key input stays with the app behind it; because it is
        // MATCH_PARENT in both directions, it still covers the whole screen and takes every touch
        // inside it.
        layoutParams.flags =
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public void hide() {
        try {
            // Removing a view that is not attached throws; the exception is only printed.
            windowManager.removeView(rootView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCloseListener(View.OnClickListener listener) {
        // A null listener is ignored, leaving any earlier listener on the close view in place.
        if (listener == null) {
            return;
        }
        closeView.setOnClickListener(listener);
    }

    public void show() {
        // The same view instance is reused, so reset runs before every addView and each showing
        // starts from the reset state.
        multiPointView.reset();
        try {
            windowManager.addView(rootView, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
