/*
 * Shows a draggable overlay window with a numbered list of steps; which steps appear depends on
 * Build.MANUFACTURER and the API level. The constructor inflates and measures the layout, builds
 * the overlay LayoutParams, fills in the text and wires up the close button and drag listener.
 * show() adds the view to the WindowManager and dismiss() removes it. The touch listener and
 * moveWindow share layoutParams, and moveWindow bounds the position by the measured size before
 * calling updateViewLayout.
 */
package app.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;

import config.AppConfig;

public class DeveloperGuideWindow {

    private WindowManager.LayoutParams layoutParams;
    private ImageView guideImage;
    /**
     * Natural content size from measure(0,0) in initViews, used only as the drag bounds in
     * moveWindow; it is not the two-thirds-screen window width set in initWindowParams.
     */
    private int guideHeight;
    private int guideWidth;
    private View rootView;
    private TextView guideText;
    private WindowManager windowManager;

    /**
     * initViews must run first because setGuideText and bindListeners read guideText and rootView;
     * the drag listener later reads layoutParams, which initWindowParams creates.
     */
    public DeveloperGuideWindow(Context context) {
        initViews(context);
        initWindowParams(context);
        setGuideText(context);
        bindListeners();
    }

    /**
     * Gets every event from the touch listener except ACTION_DOWN. Only ACTION_MOVE moves the
     * window, to the raw finger point minus the offset stored on ACTION_DOWN. True is returned in
     * all cases, so the root view keeps receiving the gesture.
     */
    private boolean handleTouchMove(float offsetX, float offsetY, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            moveWindow(motionEvent.getRawX() - offsetX, motionEvent.getRawY() - offsetY);
        }
        return true;
    }

    private void setGuideText(Context context) {
        String string = context.getString(R.string.option_guide);
        // loopTime holds how many steps have already been appended, so the steps added above Q
        // continue the numbering.
        int loopTime = 0;
        // Three manufacturer branches each append three steps and differ only in the third one;
        // every other manufacturer gets just the first two.
        if (Build.MANUFACTURER.equals("Xiaomi") ||
            Build.MANUFACTURER.equals("blackshark")) {
            string = string + "\n1、" + context.getString(R.string.mobile_developer_option);
            string = string + "\n2、" + context.getString(R.string.mobile_usb_debugging);
            loopTime = 3;
            string = string + "\n3、" + context.getString(R.string.mobile_usb_debugging_secure);
        } else if (Build.MANUFACTURER.equals("vivo")) {
            string = string + "\n1、" + context.getString(R.string.mobile_developer_option);
            string = string + "\n2、" + context.getString(R.string.mobile_usb_debugging);
            loopTime = 3;
            string = string + "\n3、" + context.getString(R.string.usb_simulation_click);
        } else if (Build.MANUFACTURER.equals("HUAWEI")) {
            string = string + "\n1、" + context.getString(R.string.mobile_developer_option);
            string = string + "\n2、" + context.getString(R.string.mobile_usb_debugging);
            loopTime = 3;
            string = string + "\n3、" + context.getString(R.string.just_charge_mode_allow_adb);
        } else {
            string = string + "\n1、" + context.getString(R.string.mobile_developer_option);
            loopTime = 2;
            string = string + "\n2、" + context.getString(R.string.mobile_usb_debugging);
        }

        // Above Q two more steps follow; for example, the last branch leaves loopTime at 2, so
        // they are numbered 3 and 4.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            string = string + "\n" + (loopTime + 1) + "、" + context.getString(R.string.wifi_connect_adb);

            string = string + "\n" + (loopTime + 2) + "、" + context.getString(R.string.allow_floatview_on_setting);
        }
        guideText.setText(string);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        rootView.findViewById(R.id.tv_developer_page_guide_close)
            .setOnClickListener(DeveloperGuideWindow.this::onCloseClicked);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            private float x = 0;
            private float y = 0;

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Store the offset between the finger's raw screen point and the window origin, so
                // later moves keep the same grab point instead of jumping the window's corner to
                // the finger.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    x = motionEvent.getRawX() - layoutParams.x;
                    y = motionEvent.getRawY() - layoutParams.y;
                } else {
                    return handleTouchMove(x, y, motionEvent);
                }
                return true;
            }
        });
    }

    private void initWindowParams(Context context) {
        this.windowManager = (WindowManager) context.getSystemService(
            Context.WINDOW_SERVICE);
        this.layoutParams = new WindowManager.LayoutParams();
        int sdkInt = Build.VERSION.SDK_INT;
        GeekGamer.addNotchFlag(this.layoutParams);
        if (sdkInt >= 28) {
            WindowLayoutUtils.setCutoutMode(this.layoutParams,
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
        // Overlay windows need TYPE_APPLICATION_OVERLAY from API 26; older releases use
        // TYPE_SYSTEM_ERROR.
        if (sdkInt >= 26) {
            this.layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            this.layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        this.layoutParams.format = PixelFormat.RGBA_8888;
        // The window is not focusable and not touch-modal, so keys and outside touches go to
        // whatever lies behind it.
        this.layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        this.layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // With screenWidth 1080 the width is 720, and show() sets x to 1080/6 = 180, which centres
        // the window horizontally.
        this.layoutParams.width = (AppConfig.screenWidth * 2) / 3;
        this.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    private void initViews(Context context) {
        this.rootView = View.inflate(context, R.layout.developer_pager_guide, null);
        this.guideImage = this.rootView.findViewById(R.id.iv_developer_guild);
        // measure(0,0) uses an unspecified spec, giving the content's natural size before the
        // window is attached.
        this.rootView.measure(0, 0);
        this.guideWidth = this.rootView.getMeasuredWidth();
        this.guideHeight = this.rootView.getMeasuredHeight();
        this.guideText = this.rootView.findViewById(R.id.tv_developer_guild);
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void moveWindow(float x, float y) {
        // A coordinate outside [0, screen size minus measured size) is ignored rather than
        // clamped, so that axis stays at its last valid value. For example, with screenWidth 1080
        // and guideWidth 600, x is accepted from 0 to just under 480. The layout is updated even
        // when neither axis changed.
        if (x < ((float) (AppConfig.screenWidth - this.guideWidth)) && x >= 0.0f) {
            this.layoutParams.x = (int) x;
        }
        if (y < ((float) (AppConfig.screenHeight - this.guideHeight)) && y >= 0.0f) {
            this.layoutParams.y = (int) y;
        }
        windowManager.updateViewLayout(rootView, layoutParams);
    }

    public void dismiss() {
        try {
            // If the view is not attached, removeView throws and the exception is only printed.
            windowManager.removeView(rootView);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void show() {
        try {
            // On API Q or lower the window is never added.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                return;
            }
            // Each show() resets the position to screenWidth/6, 200, so a previously dragged
            // window reopens at the start point.
            this.layoutParams.x = AppConfig.screenWidth / 6;
            this.layoutParams.y = 200;
            windowManager.addView(rootView, layoutParams);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
