/*
 * Builds a small centered overlay dialog with a title and two text buttons from
 * floatview_dialog_layout, and shows it above other apps through WindowManager. The constructor
 * inflates the views and attaches touch listeners. Callers then chain setTitle, setNegativeButton
 * and setPositiveButton, which each return this, before calling show. Window parameters are
 * rebuilt on every show, and the showing flag is the only record of whether the view is attached.
 * Neither show nor dismiss checks that flag, so callers are expected to call show only while
 * isShowing is false and dismiss only while it is true.
 */
package app.overlay;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static android.view.WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
import static android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
import static android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
import static android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelriren.geekgamer.Interface.IFloatDialogClickEvent;
import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;

public class FloatDialog {
    private View view;
    /**
     * Starts false, becomes true after addView in show and false again after removeView in
     * dismiss.
     */
    private boolean showing;
    private WindowManager windowManager;
    private TextView titleView;
    private TextView negativeView;
    private TextView positiveView;

    public FloatDialog(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        initViews(context);
        setupTouchListeners();
        showing = false;
    }

    private void initViews(Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.floatview_dialog_layout, null);
        titleView = view.findViewById(R.id.tv_dialog_title);
        negativeView = view.findViewById(R.id.tv_dialog_negative);
        positiveView = view.findViewById(R.id.tv_dialog_positive);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListeners() {
        negativeView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                        break;
                    case MotionEvent.ACTION_DOWN:
                        break;
                    default:
                        break;
                }
                // Returning false leaves the touch unconsumed, so the click listener set by
                // setNegativeButton still receives the tap.
                return false;
            }
        });
        positiveView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                        break;
                    case MotionEvent.ACTION_DOWN:
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    public void dismiss() {
        // WindowManager rejects removing a view that is not attached, so this must only follow a
        // successful show.
        windowManager.removeView(view);
        showing = false;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Sets the label from a string resource and routes clicks through dispatchClick, which ignores
     * the clicked view and calls the event's DialogItemClick.
     */
    public FloatDialog setNegativeButton(int resId, IFloatDialogClickEvent event) {
        negativeView.setText(resId);
        negativeView.setOnClickListener(
                v -> FloatDialog.dispatchClick(event, v)
        );
        return this;
    }

    public FloatDialog setPositiveButton(int resId, IFloatDialogClickEvent event) {
        positiveView.setText(resId);
        // Works like the negative button but calls DialogItemClick directly; neither listener
        // dismisses the dialog, so the handler must do that if it wants the dialog closed.
        positiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                event.DialogItemClick();
            }
        });
        return this;
    }

    public FloatDialog setTitle(int resId) {
        titleView.setText(resId);
        return this;
    }

    /**
     * Returns nothing, so unlike setTitle it cannot be chained.
     */
    public void setTitleGravity(int gravity) {
        titleView.setGravity(gravity);
    }

    public void show() {
        // A fresh parameter object is created on each call, so changes to these values take effect
        // on the next show.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        int currentAPI = Build.VERSION.SDK_INT;
        GeekGamer.addNotchFlag(params);
        if (currentAPI >= Build.VERSION_CODES.P)
            WindowLayoutUtils.setCutoutMode(params, LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        if (currentAPI >= Build.VERSION_CODES.O)
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.CENTER;
        // The width is a fixed 600 pixels, not scaled for screen density, while the height follows
        // the content.
        params.width = 600;
        params.height = WRAP_CONTENT;
        params.flags = FLAG_NOT_FOCUSABLE
                | FLAG_NOT_TOUCH_MODAL
                | FLAG_LAYOUT_IN_SCREEN
                | FLAG_LAYOUT_INSET_DECOR
                | FLAG_WATCH_OUTSIDE_TOUCH;
        // WindowManager refuses a view that is already added, so show must not be called twice
        // without a dismiss between.
        windowManager.addView(view, params);
        showing = true;
    }

    private static void dispatchClick(IFloatDialogClickEvent event, View view) {
        event.DialogItemClick();
    }
}
