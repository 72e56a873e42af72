/*
 * Shows a status view, inflated once from floatview_write_status, as an overlay window centred at
 * the top of the screen, and removes it. The shown flag guards both calls: repeated shows add the
 * view once, and a hide without a show does nothing. If addView throws, shown stays false, so a
 * later show tries again.
 */
package app.overlay;

import android.app.Service;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.pelriren.geekgamer.global.R;

import overlay.OverlayLayouts;

/**
 * The overlay's status icon while a config is being written to the controller.
 */
public class SightManager {
    private final WindowManager windowManager;
    private final View statusView;
    private boolean shown;

    public SightManager(Service service) {
        windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // Inflated without a parent, so only the window params passed to addView place it.
        statusView = LayoutInflater.from(service).inflate(R.layout.floatview_write_status, null);
    }

    public void showStatusIcon() {
        if (shown) {
            return;
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(OverlayLayouts.getTopLeftBubbleParams());
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        try {
            windowManager.addView(statusView, params);
            shown = true;
        } catch (RuntimeException e) {
            shown = false;
        }
    }

    public void hideStatusIcon() {
        if (!shown) {
            return;
        }
        shown = false;
        try {
            windowManager.removeView(statusView);
        } catch (RuntimeException ignored) {
        }
    }
}
