/*
 * Shows the ic_mark image as an overlay window centred on a given screen point, and removes it
 * again. moveTo creates the layout params once, copying the shared top-left bubble params but
 * forcing TOP|START gravity so that x and y count from the top-left corner. It adds the view on
 * the first call and updates its layout after that. The shown flag records whether the view is
 * attached, so hide without a move does nothing.
 */
package app.overlay;

import android.app.Service;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelriren.geekgamer.global.R;

import overlay.OverlayLayouts;

/**
 * A marker at the screen position the controller reports (its config progress pointer).
 */
public class ScreenLayout {
    private final WindowManager windowManager;
    private final ImageView marker;
    private WindowManager.LayoutParams params;
    private boolean shown;

    public ScreenLayout(Service service) {
        windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        marker = new ImageView(service);
        marker.setImageResource(R.mipmap.ic_mark);
    }

    public void moveTo(int x, int y) {
        if (params == null) {
            params = new WindowManager.LayoutParams();
            params.copyFrom(OverlayLayouts.getTopLeftBubbleParams());
            params.gravity = Gravity.TOP | Gravity.START;
        }
        marker.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The offset is half the measured size, so the mark's centre lands on the point: a
        // 40-pixel-wide image asked for x 200 gets params.x 180.
        params.x = x - marker.getMeasuredWidth() / 2;
        params.y = y - marker.getMeasuredHeight() / 2;
        try {
            if (shown) {
                windowManager.updateViewLayout(marker, params);
            } else {
                windowManager.addView(marker, params);
                // Set only after addView returns, so a failed add leaves the next moveTo trying to
                // add again.
                shown = true;
            }
        } catch (RuntimeException ignored) {
        }
    }

    public void hide() {
        if (!shown) {
            return;
        }
        shown = false;
        try {
            windowManager.removeView(marker);
        } catch (RuntimeException ignored) {
        }
    }
}
