/*
 * Shows a full-screen overlay window where the user sizes and moves a rectangular touch area, then
 * stores it in settings. A single shared instance inflates the layout and binds listeners once.
 * show restores the saved rectangle, or a default one, before adding the root view, and hide
 * removes it. Four edge handles resize the rectangle by editing its layout params, and dragging
 * the rectangle moves it. Saving writes "x,y,width,height", messages the supplied handler and
 * hides; mShowing keeps addView and removeView from running twice.
 */
package app.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import c3.Logger;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;

import app.gun.BaseTools;
import app.gun.TouchDragUtils;

import config.SettingsStore;
import config.AppConfig;

public class AiTouchManager {
    /**
     * Lazily created shared instance holding a Context, hence the lint suppression.
     */
    @SuppressLint("StaticFieldLeak")
    private static AiTouchManager mInstance;
    private final Context mContext;
    private final WindowManager mWindowManager;
    private final View mRootView;
    private final View mLlTips;
    private final RelativeLayout mTvArea;
    private final TextView mTvAdCancel;
    private final TextView mTvAdSave;
    private final View mDragIconLeft;
    private final View mDragIconRight;
    private final View mDragIconTop;
    private final View mDragIconBottom;
    private final Handler mHandler;
    private WindowManager.LayoutParams mLayoutParams;
    /**
     * True while mRootView is attached; show and hide test it so each attaches or detaches at most
     * once per cycle.
     */
    private boolean mShowing = false;
    /**
     * The very params object the area view holds; resize and restore mutate it in place and
     * reapply it with setLayoutParams.
     */
    private final ViewGroup.LayoutParams mAreaParams;
    /**
     * Touch position at ACTION_DOWN in the touched handle's own coordinates, the origin for move
     * deltas.
     */
    private float mDownX;
    private float mDownY;

    /**
     * Only the first call's context and handler are kept; later calls return the existing instance
     * and ignore their arguments.
     */
    public static AiTouchManager getInstance(Context context, Handler handler) {
        if (mInstance == null) {
            mInstance = new AiTouchManager(context, handler);
        }

        return mInstance;
    }

    private AiTouchManager(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;

        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        // Inflated without a parent because the root becomes its own window through addView in
        // show.
        mRootView = LayoutInflater.from(mContext).inflate(R.layout.aigun_touch_rect, null);
        mLlTips = mRootView.findViewById(R.id.ll_ai_touch_tips);
        mTvArea = mRootView.findViewById(R.id.tv_ai_touch_area);
        mTvAdCancel = mRootView.findViewById(R.id.tv_ai_touch_ad_cancel);
        mTvAdSave = mRootView.findViewById(R.id.tv_ai_touch_ad_save);
        mDragIconLeft = mRootView.findViewById(R.id.drag_icon_left);
        mDragIconRight = mRootView.findViewById(R.id.drag_icon_right);
        mDragIconTop = mRootView.findViewById(R.id.drag_icon_top);
        mDragIconBottom = mRootView.findViewById(R.id.drag_icon_bottom);
        mShowing = false;
        mAreaParams = mTvArea.getLayoutParams();

        // Window params must exist before show; listeners are bound once since the same views are
        // reused across show and hide.
        initLayoutParams(mContext);
        bindListeners();
    }

    /**
     * Resizes the area from the touched edge handle and always consumes the event. Dragging the
     * left or top edge changes width or height by the delta and shifts the area by the same
     * amount, so the opposite edge stays put. A change leaving a side under 300 px is dropped.
     * Example: width 500, left handle moved 50 right gives width 450 and x grows by 50.
     */
    private Boolean onDragTouch(View view, MotionEvent motionEvent) {
        float x = 0;
        float y = 0;
        // Only DOWN and MOVE set deltas; for other actions x and y stay 0, so the params are
        // reapplied unchanged.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = motionEvent.getX();
                mDownY = motionEvent.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                x = motionEvent.getX() - mDownX;
                y = motionEvent.getY() - mDownY;
                break;
        }

        if (mDragIconLeft == view) {
            if (mAreaParams.width - x >= 300) {
                mAreaParams.width -= x;
                mTvArea.setX(mTvArea.getX() + x);
            }
        } else if (mDragIconRight == view) {
            if (mAreaParams.width + x >= 300) {
                mAreaParams.width += x;
            }
        } else if (mDragIconTop == view) {
            if (mAreaParams.height - y >= 300) {
                mAreaParams.height -= y;
                mTvArea.setY(mTvArea.getY() + y);
            }
        } else if (mDragIconBottom == view) {
            if (mAreaParams.height + y >= 300) {
                mAreaParams.height += y;
            }
        }

        mTvArea.setLayoutParams(mAreaParams);

        return true;
    }

    /**
     * Places the area from the saved "x,y,width,height" string, or by default over the right half
     * of the screen as if landscape. Example on 1080x2400: x 1200, y 50, width 1150, height 980.
     */
    private void restoreTouchArea() {
        String tag = SettingsStore.getInstance(mContext).getString("aiTouchAreaTag", null);
        Logger.debug("AITouchManager", "initAiTouchArea: area-> " + tag);
        if (TextUtils.isEmpty(tag)) {
            Point realScreenSize = BaseTools.getRealScreenSize(mContext);
            int width = Math.min(realScreenSize.x, realScreenSize.y);
            int height = Math.max(realScreenSize.x, realScreenSize.y);
            int halfWidth = height / 2;

            mAreaParams.width = halfWidth - 50;
            mAreaParams.height = width - 100;
            mTvArea.setLayoutParams(mAreaParams);
            mTvArea.setX(halfWidth);
            mTvArea.setY(50);

        } else {
            // Expects the four integers written by onSaveClick; a short or non-numeric string
            // throws, which show catches, leaving the window unadded.
            String[] split = tag.split(",");
            int x = Integer.parseInt(split[0]);
            int y = Integer.parseInt(split[1]);
            int width = Integer.parseInt(split[2]);
            int height = Integer.parseInt(split[3]);

            mTvArea.setX(x);
            mTvArea.setY(y);

            mAreaParams.width = width;
            mAreaParams.height = height;

            mTvArea.setLayoutParams(mAreaParams);
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        // Cancel only hides, so unsaved edits stay on the view until the next show restores from
        // settings.
        mTvAdSave.setOnClickListener(this::onSaveClick);
        mTvAdCancel.setOnClickListener(v -> onCancelClick(v));

        mLlTips.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.debug("AITouchManager", "onTouch: action = " + event.getAction());
                return TouchDragUtils.handleTouchDrag(v, event, AppConfig.screenWidth, AppConfig.screenHeight);
            }
        });
        mTvArea.setOnTouchListener((view, motionEvent) -> onAreaTouch(view, motionEvent));

        // All four handles share onDragTouch, which tells them apart by identity.
        mDragIconLeft.setOnTouchListener((v, event) -> onDragTouch(v, event));
        mDragIconRight.setOnTouchListener((view, motionEvent) -> onDragTouch(view, motionEvent));
        mDragIconTop.setOnTouchListener((view, motionEvent) -> onDragTouch(view, motionEvent));
        mDragIconBottom.setOnTouchListener((view, motionEvent) -> onDragTouch(view, motionEvent));
    }

    @SuppressLint("RtlHardcoded")
    private void initLayoutParams(Context context) {

        mLayoutParams = new WindowManager.LayoutParams();

        //add notch properties
        GeekGamer.addNotchFlag(mLayoutParams);
        //get os sdk version
        int sdkVersion = Build.VERSION.SDK_INT;
        //for android 9
        if (sdkVersion >= Build.VERSION_CODES.P) {
            // On Android 9 and later the window may extend into the display cutout on short edges.
            WindowLayoutUtils.setCutoutMode(mLayoutParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
        if (sdkVersion >= Build.VERSION_CODES.O) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            //TYPE_SYSTEM_ERROR is deprecated from Android 8 on
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }

        /*
         * Deliver keys to the view underneath. Always non-modal.
         */
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Top-left gravity with match-parent size puts the root at the window corner, so the
        // area's x and y are measured from there.
        mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mLayoutParams.format = PixelFormat.RGBA_8888;
        mLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Stores x and y truncated to whole pixels plus the laid-out size, e.g. x 1200.7, y 50,
     * 1150x980 becomes "1200,50,1150,980". Message 88 goes to the handler after the write, then
     * the window hides.
     */
    private void onSaveClick(View v) {
        String area = (int) mTvArea.getX()
                + ","
                + (int) mTvArea.getY()
                + ","
                + mTvArea.getWidth()
                + ","
                + mTvArea.getHeight();

        SettingsStore.getInstance(mContext).putString("aiTouchAreaTag", area);

        mHandler.sendEmptyMessage(88);
        hide();
    }

    private void onCancelClick(View v) {
        hide();
    }

    private static boolean onAreaTouch(View view, MotionEvent motionEvent) {
        return TouchDragUtils.handleTouchDrag(view, motionEvent, AppConfig.screenWidth, AppConfig.screenHeight);
    }

    /**
     * Window-manager failures are printed and swallowed; mShowing then keeps its value.
     */
    public void hide() {
        try {
            if (mShowing) {
                mWindowManager.removeView(mRootView);
                mShowing = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If restoring or attaching throws, mShowing stays false and a later show tries again.
     */
    public void show() {
        try {
            if (!mShowing) {
                restoreTouchArea();
                mWindowManager.addView(mRootView, mLayoutParams);
                mShowing = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
